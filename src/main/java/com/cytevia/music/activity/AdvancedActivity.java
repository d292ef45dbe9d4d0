/*
 * Shows and edits four advanced settings: language, shake level, immersive status bar and
 * navigation bar tint. Each row reads its current value from SettingPrefs when the screen is
 * built. A choice dialog or switch writes the new value back under a fixed key. It then tells
 * other components by broadcast, or, for language, by starting MainActivity. The two switches are
 * greyed out and get no listener when the platform is older than KitKat or no navigation bar
 * height is found.
 */
package com.cytevia.music.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ScreenUtils;
import com.cytevia.music.view.ColorSwitch;
import com.cytevia.music.view.AlertDialogs;

public class AdvancedActivity extends BaseActivity {
  private TextView languageText;
  private TextView shakeText;
  /**
   * Set to this activity in onCreate, then used by every listener as the Context for prefs,
   * dialogs and intents.
   */
  Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_advanced);
    context = this;
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(getString(R.string.about_advanced));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        finish();
      }
    });

    languageText = (TextView) findViewById(R.id.language);
    // The saved code indexes R.array.language directly, so it must lie within that array; code 1
    // shows the array's second entry.
    int languageCode = SettingPrefs.getLanguageCode(context);
    final String[] stringArray = getResources().getStringArray(R.array.language);
    languageText.setText(stringArray[languageCode]);
    findViewById(R.id.language_setting).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // Read again on each click, not taken from onCreate, so the dialog checks the value saved
        // most recently.
        final int languageCode = SettingPrefs.getLanguageCode(context);
        new AlertDialogs.ThemedAlertBuilder(context)
                .setSingleChoiceItems(R.array.language, languageCode, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    // Picking the item that is already checked only closes the dialog, so nothing
                    // is saved and MainActivity is not started.
                    if (languageCode == which) {
                      dialog.dismiss();
                      return;
                    }
                    SettingPrefs.saveInt(context, "language_code", which);
                    dialog.dismiss();
                    // MainActivity is started only after the new code is saved; this activity is
                    // not finished here and stays on the back stack.
                    startActivity(new Intent(context, MainActivity.class));
                  }
                }).show();
      }
    });
    shakeText = (TextView) findViewById(R.id.shake);
    // Fills the label from the saved level before any click, using the same array lookup as the
    // dialog.
    showShakeLevel(SettingPrefs.getShakeLevel(context));
    findViewById(R.id.shake_setting).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        final int shakeLevel = SettingPrefs.getShakeLevel(context);
        new AlertDialogs.ThemedAlertBuilder(context)
                .setSingleChoiceItems(R.array.shake, shakeLevel, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    // Re-picking the current level closes the dialog without saving or
                    // broadcasting.
                    if (shakeLevel == which) {
                      dialog.dismiss();
                      return;
                    }
                    // The label is updated from the picked index first, then the level is saved,
                    // and only then is the broadcast sent.
                    showShakeLevel(which);
                    SettingPrefs.saveInt(context, "shake_level", which);
                    dialog.dismiss();
                    // Level 0 sends SHAKE_CLOSE and any other level sends SHAKE_OPEN; picking
                    // index 2 therefore sends SHAKE_OPEN.
                    sendBroadcast(new Intent(which == 0 ? "com.cytevia.music.SHAKE_CLOSE" :
                                                 "com.cytevia.music.SHAKE_OPEN"));
                  }
                }).show();
      }
    });

    ColorSwitch advancedImmersive = (ColorSwitch) findViewById(R.id.advanced_immersive);
    ColorSwitch advancedTintNavigation = (ColorSwitch) findViewById(R.id.advanced_tint_navigation);
    // Immersive status is only offered from API 19 on; below that the switch keeps its default
    // checked state and has no listener.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      advancedImmersive.setChecked(SettingPrefs.isStatusImmersive(this));
      advancedImmersive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          SettingPrefs.saveBoolean(context, "status_immersive", isChecked);
          sendBroadcast(new Intent("com.cytevia.music.THEME_CHANGE"));
        }
      });
    } else {
      disableSwitch(advancedImmersive);
    }
    // The y of the nav bar size is used as its height; zero or less means there is no bar to tint.
    int height = ScreenUtils.getNavBarSize(this).y;
    if (height <= 0) {
      disableSwitch(advancedTintNavigation);
    } else {
      advancedTintNavigation.setChecked(SettingPrefs.isTintNavigation(this));
      advancedTintNavigation.setOnCheckedChangeListener(
              new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          SettingPrefs.saveBoolean(context, "tint_navigation", isChecked);
          sendBroadcast(new Intent("com.cytevia.music.NAVIGATION_CHANGE"));
        }
      });
    }
  }

  /**
   * shakeLevel must be a valid index into R.array.shake; it is called from onCreate and from the
   * shake dialog.
   */
  final void showShakeLevel(int shakeLevel) {
    final String[] stringArray = getResources().getStringArray(R.array.shake);
    shakeText.setText(stringArray[shakeLevel]);
  }

  /**
   * Disables the switch and paints its text light grey so it reads as unavailable.
   */
  private static void disableSwitch(ColorSwitch colorSwitch) {
    colorSwitch.setEnabled(false);
    colorSwitch.setTextColor(Color.LTGRAY);
  }
}
