/*
 * Lets the user pick a theme colour, shows it in a preview image, and applies it when the
 * toolbar's confirm item is tapped. The picker starts on the saved theme colour. Every change goes
 * through setPreviewColor, which records selectedColor and fills the preview. selectedColor is
 * kept in the instance state, so a pending pick survives recreation. Confirming with a pick saves
 * the colour, resets the theme cache and skin, and finishes; backing out or confirming with no
 * pick finishes without applying anything.
 */
package com.cytevia.music.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.cytevia.music.R;
import com.cytevia.music.util.ImageUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.view.ColorPicker;

public class ColorActivity extends BaseActivity {

    /**
     * Gets a flat ColorDrawable of the current pick; it is assigned in onCreate before the restore
     * step can call setPreviewColor.
     */
    private ImageView previewView;
    /**
     * 0 (transparent) is the "nothing picked yet" marker: the picker only gives opaque colours.
     * Save, restore and confirm all test against it, so only a real pick gets applied.
     */
    private int selectedColor = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_color", selectedColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_colorselect_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.select_color));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_right_action);
        toolbar.getMenu().findItem(R.id.right_action).setTitle(getString(R.string.action_ok));
        toolbar.getMenu().findItem(R.id.right_action).setIcon(R.drawable.ic_done);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        ColorPicker colorPicker = (ColorPicker) findViewById(R.id.colorPickerView);
        colorPicker.setColor(SettingPrefs.getThemeColor(this));
        colorPicker.setOnColorChangedListener(this::setPreviewColor);
        previewView = (ImageView) findViewById(R.id.artist_default_bg);

        if (savedInstanceState != null) {
            selectedColor = savedInstanceState.getInt("selected_color", 0);
            // The preview is restored only for a real pick; a saved 0 leaves the preview as the
            // layout set it.
            if (selectedColor != 0) {
                setPreviewColor(selectedColor);
            }
        }
    }

    private void onNavigationClick(View v) {
        finish();
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.right_action) {
            if (selectedColor != 0) {
                ThemeUtils.resetCache();
                SettingPrefs.saveInt(ColorActivity.this, "theme_color", selectedColor);
                // The skin name is the colour as a decimal int, so opaque red 0xFFFF0000 is stored
                // as "-65536".
                SettingPrefs.saveString(ColorActivity.this, "skin_checked_name", String.valueOf(selectedColor));
                ImageUtils.resetSkin(ColorActivity.this);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sendBroadcast(new Intent("com.cytevia.music.NOTIFY_LYRIC_LOCK"));
                }

                // RESULT_OK is set only when a colour was applied; otherwise the caller gets the
                // default RESULT_CANCELED.
                setResult(RESULT_OK);
            }
            finish();
        }
        return false;
    }

    private void setPreviewColor(int color) {
        selectedColor = color;
        previewView.setImageDrawable(new ColorDrawable(color));
    }
}
