/*
 * Keeps the home-screen widgets in step with playback and turns taps on the widget cover into
 * play/pause, next or previous. The service passes each widget action to onAction. The first call
 * binds a ServiceClient and replays the latest action once connected, while later calls act at
 * once if the client is connected. Song and cover changes redraw one shared RemoteViews with the
 * artist image and push it to every widget id, each with its own cached PendingIntent. Taps are
 * counted with a Timer and a 300 ms window to tell one, two or three taps apart.
 */
package com.cytevia.music.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.cytevia.music.R;
import com.cytevia.music.activity.MainActivity;
import com.cytevia.music.model.ArtistImages;
import com.cytevia.music.model.Music;
import com.cytevia.music.util.ImageUtils;

import java.util.Timer;
import java.util.TimerTask;

public final class WidgetController {

    MusicPlaybackService service;
    ServiceClient playbackManager;
    /**
     * The latest action passed to onAction. onConnected reads it, so actions arriving before the
     * connection completes collapse into the last one.
     */
    String lastAction;
    /**
     * Holds 0 to 2 between taps and goes back to 0 whenever a command is sent.
     */
    int clickCount;
    Timer timer;
    /**
     * Set when the connection was made for an update action and cleared on the first cover change
     * after that.
     */
    boolean widgetUpdatePending;
    MusicNotification notificationHelper;

    private RemoteViews views;
    private AppWidgetManager widgetManager;
    private ComponentName widgetComponent;
    /**
     * Cached PendingIntents keyed by widget id, so each one is built once.
     */
    private SparseArray<PendingIntent> pendingIntents = new SparseArray<>();
    private Intent clickIntent;

    PlaybackAdapter playbackCallback = new PlaybackAdapter() {
        @Override
        public void onSongChanged(Music current, boolean songUpdated) {
            super.onSongChanged(current, songUpdated);
            updateWidgetViews();
        }

        @Override
        public void onCoverChanged(String artist) {
            // After a connect caused by an update action, cancelNotification is called again on
            // the first cover change, and then the flag clears.
            if (widgetUpdatePending) {
                widgetUpdatePending = false;
                notificationHelper.cancelNotification();
            }
            updateWidgetViews();
        }

        // Uses the current artist images from NowPlaying or, when there are none, the default
        // artist bitmap. The same RemoteViews goes to every widget with that widget's click
        // intent; when no widgets exist, nothing is pushed.
        private void updateWidgetViews() {
            ArtistImages artistImages = NowPlaying.getInstance().getCurrent();
            if (artistImages != null) {
                views.setImageViewBitmap(R.id.appwidget_singer_cover,
                        artistImages.smallBitmap);
            } else {
                views.setImageViewBitmap(R.id.appwidget_singer_cover,
                        ImageUtils.getDefaultArtist(service));
            }
            int[] ids = widgetManager.getAppWidgetIds(widgetComponent);
            for (int widgetId : ids) {
                views.setOnClickPendingIntent(R.id.appwidget_singer_cover,
                        getPendingIntent(service, widgetId));
                widgetManager.updateAppWidget(widgetId, views);
            }
        }
    };

    private ServiceClient.ServiceCallback connectionCallback = new ServiceClient.ServiceCallback() {
        @Override
        public void onConnected() {
            playbackManager.addListener(playbackCallback);
            // Draws the current song first, then replays the action that triggered the connection.
            playbackCallback.onSongChanged(playbackManager.getCurrentSong(), false);
            if ("flag_appwidget_event_click".equals(lastAction)) {
                handleClick();
            } else if ("flag_appwidget_event_update".equals(lastAction)) {
                widgetUpdatePending = true;
                notificationHelper.cancelNotification();
            }
        }
    };

    public WidgetController(MusicPlaybackService service, MusicNotification notificationHelper) {
        this.service = service;
        this.notificationHelper = notificationHelper;
        views = new RemoteViews(this.service.getPackageName(), R.layout.appwidget_layout);

        widgetManager = AppWidgetManager.getInstance(this.service);
        widgetComponent = new ComponentName(this.service, GreenMusicWidgetProvider.class);
    }

    public void onAction(String action) {
        lastAction = action;
        // While the client is bound but not yet connected, the action is only stored in
        // lastAction.
        if (playbackManager == null) {
            playbackManager = new ServiceClient(service);
            playbackManager.bind(connectionCallback);
        } else if (playbackManager.connected) {
            if ("flag_appwidget_event_click".equals(action)) {
                handleClick();
            } else {
                // Any action other than a click simply redraws the widgets.
                playbackCallback.onSongChanged(playbackManager.getCurrentSong(), false);
            }
        }
    }

    // One tap toggles playback, two taps skip to the next song, three taps go to the previous one
    final synchronized void handleClick() {
        // Each tap opens a 300 ms window. For taps at 0 and 200 ms, the first timer is cancelled
        // and the second fires at 500 ms, sending NEXT. A third tap within 300 ms of the second
        // sends PRE at once. Taps and timer tasks take turns on this object; a task whose count a
        // later tap has moved on leaves the new timer alone.
        if (playbackManager.getCurrentSong() != null) {
            if (clickCount == 0) {
                clickCount += 1;
                cancelTimer();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (WidgetController.this) {
                            if (clickCount == 1) {
                                cancelTimer();
                                clickCount = 0;
                                // When playing, foreground state and its notification are dropped
                                // before the play/pause broadcast goes out.
                                if (playbackManager.isPlaying()) {
                                    service.stopForeground(true);
                                }
                                service.sendBroadcast(new Intent("com.cytevia.music.NOTIFY_PLAY_PAUSE"));
                            }
                        }
                    }
                }, 300);
            } else if (clickCount == 1) {
                clickCount += 1;
                cancelTimer();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (WidgetController.this) {
                            if (clickCount == 2) {
                                cancelTimer();
                                clickCount = 0;
                                service.sendBroadcast(new Intent("com.cytevia.music.NOTIFY_NEXT"));
                            }
                        }
                    }
                }, 300);
            } else if (clickCount == 2) {
                clickCount += 1;
                cancelTimer();
                clickCount = 0;
                service.sendBroadcast(new Intent("com.cytevia.music.NOTIFY_PRE"));
            }
        } else {
            // With no current song, a tap opens the main screen instead of counting.
            Intent intent = new Intent(service, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            service.startActivity(intent);
        }
    }

    /**
     * Timer.cancel discards tasks not yet run and ends the timer thread, so each tap that needs a
     * delay builds a new Timer.
     */
    final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private PendingIntent getPendingIntent(Context context, int widgetId) {
        PendingIntent pendingIntent = pendingIntents.get(widgetId);
        if (pendingIntent == null) {
            if (clickIntent == null) {
                clickIntent = new Intent(context, MusicPlaybackService.class);
                clickIntent.putExtra("flag_appwidget", true);
                clickIntent.putExtra("flag_appwidget_event", "flag_appwidget_event_click");
            }
            // Each widget id is used as the request code, so every widget gets its own
            // PendingIntent even though they share one intent. That intent carries the click
            // action string that onAction checks for.
            pendingIntent = PendingIntent.getService(context, widgetId,
                    clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntents.put(widgetId, pendingIntent);
        }
        return pendingIntent;
    }
}
