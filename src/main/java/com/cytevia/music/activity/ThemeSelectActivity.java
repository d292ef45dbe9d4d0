/*
 * Lets the user pick a theme color and previews it on the toolbar, navigation bar and status bar
 * views. Every picker change goes through applyColor, which records the color in selectedColor.
 * The OK action saves selectedColor as "theme_color" and broadcasts the change, but only if
 * something was picked. selectedColor is kept across recreation through the saved instance state.
 */
package com.cytevia.music.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.cytevia.music.R;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.view.ColorPicker;

public class ThemeSelectActivity extends BaseActivity {
  /**
   * 0 (transparent) means nothing picked yet; the picker only gives opaque colors.
   */
  int selectedColor = 0;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored so that, after recreation, onCreate can restore both the pending choice and its
    // preview.
    outState.putInt("selected_color", this.selectedColor);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_colorselect_layout);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(getString(R.string.select_color));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    toolbar.inflateMenu(R.menu.menu_right_action);
    toolbar.getMenu().findItem(R.id.right_action).setTitle(getString(R.string.action_ok));
    toolbar.getMenu().findItem(R.id.right_action).setIcon(R.drawable.ic_done);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.right_action:
            // With nothing picked, OK just closes the screen and the saved theme is left
            // unchanged.
            if (selectedColor != 0) {
              // The ThemeUtils cache is reset before the new color is saved and THEME_CHANGE is
              // sent.
              ThemeUtils.resetCache();
              SettingPrefs.saveInt(ThemeSelectActivity.this, "theme_color", selectedColor);
              sendBroadcast(new Intent("com.cytevia.music.THEME_CHANGE"));
              // The lyric lock notice is sent only on API 24 and up.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sendBroadcast(new Intent("com.cytevia.music.NOTIFY_LYRIC_LOCK"));
              }
            }
            finish();
            break;
        }
        return false;
      }
    });

    ColorPicker picker = (ColorPicker) findViewById(R.id.colorPickerView);
    // The picker starts at the saved color, and selectedColor stays 0 until the user moves it.
    picker.setColor(SettingPrefs.getThemeColor(this));
    picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
      @Override
      public final void onColorChanged(int color) {
        applyColor(color);
      }
    });
    // A restored value of 0 means nothing had been picked, so the preview is only re-applied for a
    // real color.
    if (savedInstanceState != null) {
      this.selectedColor = savedInstanceState.getInt("selected_color", 0);
      if (this.selectedColor != 0) {
        applyColor(this.selectedColor);
      }
    }
  }

  /**
   * The status bar gets the exact color when immersive mode is on, or ThemeUtils.darkenColor of it
   * when off; the toolbar and navigation bar always get the exact color.
   */
  final void applyColor(int color) {
    this.selectedColor = color;
    ThemeUtils.setViewBackgroundColor(findViewById(R.id.navigationBar), color);
    ThemeUtils.setViewBackgroundColor(findViewById(R.id.toolbar), color);
    if (SettingPrefs.isStatusImmersive(this)) {
      ThemeUtils.setViewBackgroundColor(findViewById(R.id.statusbar), color);
    } else {
      ThemeUtils.setViewBackgroundColor(findViewById(R.id.statusbar), ThemeUtils.darkenColor(color));
    }
  }
}
