/*
 * Builds the music player's playback notification and also serves as the broadcast receiver for
 * the taps on its buttons. The constructor clears old notifications, registers for the button
 * actions and builds the first notification. Below Android N the notification uses two custom
 * RemoteViews layouts. On N and later it uses the standard template, filled from one builder with
 * actions and a MediaStyle. The public update methods write the current track and artwork into the
 * views or builder and then call showNotification, which posts or re-foregrounds under id 273.
 * onReceive turns button broadcasts into binder calls, rebuilds on size or color changes, and
 * cycles the stored desktop lyric toggle.
 */
package com.cytevia.music.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.cytevia.music.R;
import com.cytevia.music.activity.MainActivity;
import com.cytevia.music.model.ArtistImages;
import com.cytevia.music.model.Music;
import com.cytevia.music.util.ImageUtils;
import com.cytevia.music.util.PermissionUtils;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.util.ToastUtils;

/**
 * @desc 通知管理
 */
public final class MusicNotification extends BroadcastReceiver {

    /**
     * Owning service, used as the Context for layouts, preferences and system services, and as the
     * target of the foreground calls.
     */
    private MusicPlaybackService service;

    /**
     * Taken from the service; supplies the current song, the numeric playback state and the
     * playback commands.
     */
    private MusicPlaybackService.PlaybackBinder playbackController;

    /**
     * Its floatingWindow field is the desktop lyric controller changed by the lyric toggle action.
     */
    private MediaSessionManager mediaSessionManager;

    /**
     * Its token is attached to the MediaStyle on N and later.
     */
    private MediaSessionCompat mediaSession;

    private NotificationManager notificationManager;

    /**
     * Used only below N. Both layouts always get the same clicks, icons and text, so the collapsed
     * and expanded forms show the same state.
     */
    private RemoteViews normalView;
    private RemoteViews bigView;
    /**
     * Kept between updates: on N and later every content change goes into it, and notification is
     * rebuilt from it.
     */
    private NotificationCompat.Builder builder;

    /**
     * The instance that showNotification posts, so builder changes show up only after it is
     * rebuilt.
     */
    private Notification notification;

    /**
     * Kept as fields because updateBuilderActions reattaches them each time it rebuilds the action
     * list.
     */
    private PendingIntent prevIntent;
    private PendingIntent nextIntent;
    private PendingIntent playPauseIntent;
    private PendingIntent lyricToggleIntent;

    /**
     * Cached the first time a pre-Lollipop play or pause icon is converted, so later track updates
     * reuse them.
     */
    private Bitmap playBitmap;
    private Bitmap pauseBitmap;

    /**
     * buildNotification runs last because it needs notificationManager for the channel and the
     * service reference for layouts and preferences.
     */
    public MusicNotification(MusicPlaybackService service, MediaSessionCompat mediaSession) {
        this.service = service;
        this.mediaSession = mediaSession;
        this.playbackController = service.binder;
        this.mediaSessionManager = service.mediaSessionHolder;
        this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes any notification this app left posted before new ones are shown.
        this.notificationManager.cancelAll();

        // These action strings must match the ones in the PendingIntents built in
        // buildNotification. The receiver is registered at runtime, so it stays active only until
        // release unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cytevia.music.NOTIFY_PLAY_PAUSE");
        filter.addAction("com.cytevia.music.NOTIFY_PRE");
        filter.addAction("com.cytevia.music.NOTIFY_NEXT");
        filter.addAction("com.cytevia.music.NOTIFY_EXIT");
        filter.addAction("com.cytevia.music.NOTIFY_CLOSE");
        filter.addAction("com.cytevia.music.NOTIFY_LYRIC_TOGGLE");
        filter.addAction("com.cytevia.music.NOTIFY_LYRIC_CLOSE");
        filter.addAction("com.cytevia.music.NOTIFY_LYRIC_LOCK");
        filter.addAction("com.cytevia.music.NOTIFY_INVERSE_COLOR");
        filter.addAction("com.cytevia.music.NOTIFY_SIZE_CHANGE");
        this.service.registerReceiver(this, filter);

        buildNotification();
    }

    /**
     * A tap on the notification body opens MainActivity as the launcher would. NEW_TASK is needed
     * because the intent starts from a service.
     */
    private static PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Recreates the layouts, intents and builder from scratch, so earlier text, art and actions
     * are lost. That is why onReceive calls updateTrackInfo and updateAlbumArt after rebuilding.
     */
    private void buildNotification() {
        String packageName = service.getPackageName();
        normalView = new RemoteViews(packageName, R.layout.notification_normal);
        bigView = new RemoteViews(packageName, R.layout.notification_big);

        // All the intents share request code 0 but have different actions, so each yields its own
        // PendingIntent. FLAG_UPDATE_CURRENT reuses an existing one with the same action.
        playPauseIntent = PendingIntent.getBroadcast(service, 0,
                new Intent("com.cytevia.music.NOTIFY_PLAY_PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT);
        prevIntent = PendingIntent.getBroadcast(service, 0,
                new Intent("com.cytevia.music.NOTIFY_PRE"), PendingIntent.FLAG_UPDATE_CURRENT);
        nextIntent = PendingIntent.getBroadcast(service, 0,
                new Intent("com.cytevia.music.NOTIFY_NEXT"), PendingIntent.FLAG_UPDATE_CURRENT);
        lyricToggleIntent = PendingIntent.getBroadcast(service, 0,
                new Intent("com.cytevia.music.NOTIFY_LYRIC_TOGGLE"), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent exitIntent = PendingIntent.getBroadcast(service, 0,
                new Intent("com.cytevia.music.NOTIFY_EXIT"), PendingIntent.FLAG_UPDATE_CURRENT);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder = new NotificationCompat.Builder(service, "Default")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Notification.FLAG_ONGOING_EVENT
            builder.setOngoing(true);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setShowWhen(false);
            builder = builder.setSmallIcon(R.drawable.ic_notification);

            builder.setContentIntent(createContentIntent(service));
            builder.setCustomContentView(normalView);
            // Only a stored size of 0 attaches the expanded layout. Any other value leaves the
            // notification with just the collapsed view.
            int size = SettingPrefs.getNotificationSize(service);
            if(size == 0) {
                builder.setCustomBigContentView(bigView);
            }


            normalView.setOnClickPendingIntent(R.id.play_pause_btn, playPauseIntent);
            bigView.setOnClickPendingIntent(R.id.play_pause_btn, playPauseIntent);

            normalView.setOnClickPendingIntent(R.id.prev_btn, prevIntent);
            bigView.setOnClickPendingIntent(R.id.prev_btn, prevIntent);

            normalView.setOnClickPendingIntent(R.id.next_btn, nextIntent);
            bigView.setOnClickPendingIntent(R.id.next_btn, nextIntent);

            normalView.setOnClickPendingIntent(R.id.exit_btn, exitIntent);
            bigView.setOnClickPendingIntent(R.id.exit_btn, exitIntent);

            normalView.setOnClickPendingIntent(R.id.play_lyric_toggle, lyricToggleIntent);
            bigView.setOnClickPendingIntent(R.id.play_lyric_toggle, lyricToggleIntent);

            // Colors the lyric button text from the stored toggle value before the first post.
            updateLyricButton();
            // From Lollipop the icons are set by resource id. On older versions ThemeUtils
            // converts them to bitmaps, which are set instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                normalView.setImageViewResource(R.id.prev_btn, R.drawable.ic_mini_prev);
                bigView.setImageViewResource(R.id.prev_btn, R.drawable.ic_mini_prev);
                normalView.setImageViewResource(R.id.next_btn, R.drawable.ic_mini_next);
                bigView.setImageViewResource(R.id.next_btn, R.drawable.ic_mini_next);
                normalView.setImageViewResource(R.id.exit_btn, R.drawable.ic_close);
                bigView.setImageViewResource(R.id.exit_btn, R.drawable.ic_close);
            } else {
                Bitmap prev = ThemeUtils.drawableToBitmap(service, R.drawable.ic_mini_prev);
                Bitmap next = ThemeUtils.drawableToBitmap(service, R.drawable.ic_mini_next);
                Bitmap exit = ThemeUtils.drawableToBitmap(service, R.drawable.ic_close);
                normalView.setImageViewBitmap(R.id.prev_btn, prev);
                bigView.setImageViewBitmap(R.id.prev_btn, prev);
                normalView.setImageViewBitmap(R.id.next_btn, next);
                bigView.setImageViewBitmap(R.id.next_btn, next);
                normalView.setImageViewBitmap(R.id.exit_btn, exit);
                bigView.setImageViewBitmap(R.id.exit_btn, exit);
            }

            // Reads the text color preference; a value of 0 keeps the layout's own colors.
            updateTextColor();
        } else {
            // No custom views on N and later. Title, text, actions and style are added later by
            // updateTrackInfo through updateBuilderActions.
            builder = new NotificationCompat.Builder(service, "Default");
            builder.setShowWhen(false);
            builder = builder.setColorized(true).setSmallIcon(R.drawable.ic_notification);

            builder.setContentIntent(createContentIntent(service));

            // From Oreo a notification must name an existing channel, and "Default" matches the
            // channel id given to the builder. IMPORTANCE_LOW posts without sound. Creating the
            // channel again on each rebuild is allowed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Default",
                        "Default", NotificationManager.IMPORTANCE_LOW);

                notificationManager.createNotificationChannel(channel);
            }
        }

        // Built right away so showNotification has an instance even before any track update.
        notification = builder.build();
    }

    /**
     * Returns early when no song is loaded or the notification setting is off. If NowPlaying has
     * images but no small bitmap, nothing changes yet the notification is still reposted. Below N
     * the art goes into the artist_bg view of both layouts. From N it becomes the large icon: the
     * small bitmap before O, the large one from O on.
     */
    public void updateAlbumArt() {
        Music music = playbackController.getCurrentSong();
        if(music == null || !SettingPrefs.isNotificationVisible(service)) return;
        ArtistImages images = NowPlaying.getInstance().getCurrent();
        if(images != null) {
            if(images.smallBitmap != null) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    bigView.setImageViewBitmap(R.id.artist_bg, images.smallBitmap);
                    normalView.setImageViewBitmap(R.id.artist_bg, images.smallBitmap);
                } else {
                    builder.setColorized(true);
                    builder.setColor(SettingPrefs.getThemeColor(service));
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        builder.setLargeIcon(images.smallBitmap);
                    } else {
                        builder.setLargeIcon(images.largeBitmap);
                    }
                    // Rebuilt because builder changes do not reach a notification that was already
                    // built.
                    notification = builder.build();
                }
            }
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // With no images, the default artist picture from ImageUtils takes their place in
                // the same targets.
                bigView.setImageViewBitmap(R.id.artist_bg, ImageUtils.getDefaultNotifyArtist(service));
                normalView.setImageViewBitmap(R.id.artist_bg, ImageUtils.getDefaultNotifyArtist(service));
            } else {
                builder.setColorized(true);
                builder.setColor(SettingPrefs.getThemeColor(service));
                builder.setLargeIcon(ImageUtils.getDefaultNotifyArtist(service));
                notification = builder.build();
            }
        }
        showNotification();
    }

    /**
     * Same guard as updateAlbumArt. Below N the text and icons go straight into both layouts. On N
     * and later the builder takes the title and artist, and updateBuilderActions rebuilds the
     * notification.
     */
    public void updateTrackInfo() {
        Music music = playbackController.getCurrentSong();
        if(music != null && SettingPrefs.isNotificationVisible(service)) {
            String artist = music.artist;
            String title = music.title;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                bigView.setTextViewText(R.id.title, title);
                normalView.setTextViewText(R.id.title, title);

                bigView.setTextViewText(R.id.artist, artist);
                normalView.setTextViewText(R.id.artist, artist);

                int play;
                // Only state 4 shows the pause icon; every other state shows play.
                // updateBuilderActions applies the same rule.
                if(playbackController.getState() != 4) {
                    play = R.drawable.ic_mini_play;
                } else {
                    play = R.drawable.ic_mini_pause;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    normalView.setImageViewResource(R.id.play_pause_btn, play);
                    bigView.setImageViewResource(R.id.play_pause_btn, play);
                } else {
                    if(play == R.drawable.ic_mini_pause) {
                        if(pauseBitmap == null) {
                            pauseBitmap = ThemeUtils.drawableToBitmap(service,  R.drawable.ic_mini_pause);
                        }
                        normalView.setImageViewBitmap(R.id.play_pause_btn, pauseBitmap);
                        bigView.setImageViewBitmap(R.id.play_pause_btn, pauseBitmap);
                    } else {
                        if(playBitmap == null) {
                            playBitmap = ThemeUtils.drawableToBitmap(service,  R.drawable.ic_mini_play);
                        }
                        normalView.setImageViewBitmap(R.id.play_pause_btn, playBitmap);
                        bigView.setImageViewBitmap(R.id.play_pause_btn, playBitmap);
                    }
                }
                // Set on the built instance and not on the builder, so the next buildNotification
                // drops it until updateTrackInfo runs again.
                notification.tickerText = title;
            } else {
                builder.setContentTitle(title);
                builder.setContentText(artist);
                // Title and text are set before this call so the rebuild inside it includes them.
                updateBuilderActions();
            }

            showNotification();
        }
    }

    /**
     * On N and later with the setting on, the notification is posted through the manager.
     * Otherwise, below N or with the setting off, startForeground is called. Both paths use id
     * 273, so cancelNotification reaches whichever was used.
     */
    private void showNotification() {
        boolean show = SettingPrefs.isNotificationVisible(service);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && show) {
            notificationManager.notify(273, notification);
        } else {
            service.startForeground(273, notification);
        }
    }

    /**
     * Mirrors showNotification: below N, stopForeground(true) removes the notification with the
     * foreground state; from N on, the id is cancelled.
     */
    public void cancelNotification() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            service.stopForeground(true);
        } else {
            notificationManager.cancel(273);
        }
    }

    /**
     * Unregistering a receiver that is no longer registered throws IllegalArgumentException, so
     * catching it lets release run more than once.
     */
    public void release() {
        cancelNotification();

        try {
            service.unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Setting 1 gives a white title and white artist text at alpha 0x8a. Setting 2 gives black at
     * alpha 0xde for the title and 0x8a for the artist. Any value other than 0, 1 or 2 applies 0x0
     * to both.
     */
    private void updateTextColor() {
        int textColor = SettingPrefs.getNotificationTextColor(service);
        int titleColor = 0x0;
        int artistColor = 0x0;
        switch (textColor) {
            case 0:
                return;
            case 1:
                titleColor = Color.WHITE;
                artistColor = Color.argb(0x8a, 0xff, 0xff, 0xff);
                break;
            case 2:
                titleColor = Color.argb(0xde, 0x00, 0x00, 0x00);
                artistColor = Color.argb(0x8a, 0x00, 0x00, 0x00);
                break;
        }
        bigView.setTextColor(R.id.title, titleColor);
        normalView.setTextColor(R.id.title, titleColor);

        bigView.setTextColor(R.id.artist, artistColor);
        normalView.setTextColor(R.id.artist, artistColor);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if(action == null) {
            return;
        }
        switch (action) {
            case "com.cytevia.music.NOTIFY_PLAY_PAUSE":
                // Decides between pause and play from isPlaying, not from the numeric state used
                // for the icons.
                if(playbackController.isPlaying()) {
                    playbackController.pause();
                } else {
                    playbackController.play();
                }
                break;
            case "com.cytevia.music.NOTIFY_NEXT":
                playbackController.next();
                break;

            case "com.cytevia.music.NOTIFY_PRE":
                playbackController.previous();
                break;

            // buildNotification re-reads the size and text color preferences. With no current song
            // the rebuilt notification is not reposted.
            case "com.cytevia.music.NOTIFY_SIZE_CHANGE":
            case "com.cytevia.music.NOTIFY_INVERSE_COLOR":
                buildNotification();
                if(playbackController.getCurrentSong() == null) break;
                updateTrackInfo();
                updateAlbumArt();
                break;

            case "com.cytevia.music.NOTIFY_EXIT":
                playbackController.exitAfterFinish();
                break;

            case "com.cytevia.music.NOTIFY_CLOSE":
                cancelNotification();
                break;

            // With overlay permission, the stored value moves 0 to 1 and shows the window, 1 to 0
            // and hides it, and 2 to 1 and makes the window take touches again. Without the
            // permission, MainActivity is opened with the draw_overlay extra.
            case "com.cytevia.music.NOTIFY_LYRIC_TOGGLE":
                if(PermissionUtils.canDrawOverlays(context)) {
                    DesktopLyricController lyric = mediaSessionManager.floatingWindow;
                    switch (SettingPrefs.getDesktopLyricToggle(lyric.context)) {
                        case 0:
                            // The window is shown only while the app is not in the foreground, but
                            // the toggle is still saved as 1 either way.
                            if(!AppUtils.isAppInForeground(lyric.context)) {
                                lyric.show();
                            }
                            SettingPrefs.saveInt(lyric.context, "desktop_lyric_toggle", 1);
                            ToastUtils.showToast(lyric.context, lyric.context.getString(R.string.desktop_lyric_open));
                            break;
                        case 1:
                            lyric.hide();
                            SettingPrefs.saveInt(lyric.context, "desktop_lyric_toggle", 0);
                            ToastUtils.showToast(lyric.context, lyric.context.getString(R.string.desktop_lyric_close));
                            break;
                        case 2:
                            // The window flags are changed only if the lyric view is attached,
                            // since updateViewLayout needs an attached view.
                            if(lyric.lyricView != null && lyric.lyricView.isAttachedToWindow()) {
                                // not focusable, not touch modal: the lyric window takes touches again
                                lyric.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                                lyric.windowManager.updateViewLayout(lyric.lyricView, lyric.layoutParams);
                            }
                            SettingPrefs.saveInt(lyric.context, "desktop_lyric_toggle", 1);
                            ToastUtils.showToast(lyric.context, lyric.context.getString(R.string.desktop_lyric_unlock));
                            break;
                    }
                    // Runs after every case, including stored values outside 0 to 2, so the lyric
                    // button always matches the saved value.
                    refreshNotification();
                } else {
                    Intent main = new Intent(context, MainActivity.class);
                    main.putExtra("draw_overlay", true);
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task.
                    // NEW_TASK is required when starting an activity from a receiver context.
                    main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(main);
                }
                break;
            case "com.cytevia.music.NOTIFY_LYRIC_LOCK":
                // Only redraws the lyric button from the stored value and reposts. No setting is
                // changed here.
                refreshNotification();
                break;
            case "com.cytevia.music.NOTIFY_LYRIC_CLOSE":
                break;
        }
    }

    /**
     * Redraws the lyric button and reposts the existing notification without rebuilding the
     * layouts.
     */
    private void refreshNotification() {
        updateLyricButton();
        showNotification();
    }

    /**
     * Below N the toggle value picks the button's text color: 1 and 2 each have their own color,
     * and any other value uses the gray default. On N and later the lyric state is shown by the
     * action icon, so the actions are rebuilt.
     */
    private void updateLyricButton() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            int color;
            switch (SettingPrefs.getDesktopLyricToggle(service)) {
                case 1:
                    color = Color.parseColor("#0489cc");
                    break;
                case 2:
                    color = Color.parseColor("#f76809");
                    break;
                default:
                    color = Color.parseColor("#808080");
                    break;
            }

            normalView.setTextColor(R.id.play_lyric_toggle, color);
            bigView.setTextColor(R.id.play_lyric_toggle, color);
        } else {
            updateBuilderActions();
        }
    }

    /**
     * The action list is cleared first because addAction appends and would otherwise add
     * duplicates on every update. The order is prev 0, play/pause 1, next 2, lyric 3. The
     * notification is ongoing only in state 4, so in any other state it can be swiped away.
     */
    private void updateBuilderActions() {
        builder.mActions.clear();
        builder.addAction(R.drawable.ic_mini_prev, "PREV", prevIntent);
        if(playbackController.getState() == 4 ) {
            builder.setOngoing(true);
            builder.addAction(R.drawable.ic_mini_pause, "PAUSE", playPauseIntent);
        } else {
            builder.setOngoing(false);
            builder.addAction(R.drawable.ic_mini_play, "PLAY", playPauseIntent);
        }
        // Before O the theme color is applied here. From O it is set only in updateAlbumArt.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setColor(SettingPrefs.getThemeColor(service));
        }
        builder.addAction(R.drawable.ic_mini_next, "NEXT", nextIntent);

        switch (SettingPrefs.getDesktopLyricToggle(service)) {
            case 0:
                builder.addAction(R.drawable.ic_notify_lyric_off, "LYRIC", lyricToggleIntent);
                break;
            case 1:
                builder.addAction(R.drawable.ic_notify_lyric_on, "LYRIC", lyricToggleIntent);
                break;
            case 2:
                builder.addAction(R.drawable.ic_notify_lyric_lock, "LYRIC", lyricToggleIntent);
                break;
        }


        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        // Indices 1, 2 and 3 put play/pause, next and the lyric toggle into the collapsed view,
        // leaving prev out.
        mediaStyle.setShowActionsInCompactView(1, 2, 3);
        builder.setStyle(mediaStyle);
        // Rebuilding here means callers only need showNotification to post the change.
        notification = this.builder.build();
    }
}
