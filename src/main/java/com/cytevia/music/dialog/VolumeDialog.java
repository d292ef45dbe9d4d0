package com.cytevia.music.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.cytevia.music.R;
import com.cytevia.music.service.VolumeController;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.ThemeUtils;

/**
 * Small dialog near the top of the screen whose seek bar follows the music stream volume.
 */
public final class VolumeDialog extends Dialog {
    private AppCompatSeekBar volumeSeekBar;
    private VolumeController volumeController;

    public VolumeDialog(Context context) {
        super(context, R.style.MediaMenuStyle);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // With TOP gravity, y is the offset from the top edge, here 55dp.
        params.y = AppUtils.dpToPx(getContext(), 55);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_music_menu);
        volumeController = new VolumeController(getContext());
        volumeSeekBar = (AppCompatSeekBar) findViewById(R.id.volume_seekbar);
        // The range is 0 to the stream's max volume, so one progress step equals one volume step.
        volumeSeekBar.setMax(volumeController.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for user drags and for setProgress calls alike, because fromUser is
                // not checked.
                volumeController.setVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                volumeController.setVolume(seekBar.getProgress());
            }
        });
        // The listener is already attached, so this initial setProgress also passes the current
        // level back through setVolume.
        volumeSeekBar.setProgress(volumeController.getVolume());
        applyThemeColor();
    }

    public void applyThemeColor() {
        // getThumb exists only from API 16, so older devices keep the default thumb colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable thumb = volumeSeekBar.getThumb();
            thumb.setColorFilter(ThemeUtils.getCachedThemeColor(getContext()), PorterDuff.Mode.SRC_IN);
        }
        Drawable progressDrawable = volumeSeekBar.getProgressDrawable();
        progressDrawable.setColorFilter(ThemeUtils.getCachedThemeColor(getContext()), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // fall through
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The dialog steps the bar itself, and the bar's listener sets the stream level, so
                // the bar shows the new level at once. The key is consumed, so the system, which
                // would apply it later on its own thread, doesn't step the level again.
                volumeSeekBar.setProgress(volumeController.getVolume() + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1));
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
