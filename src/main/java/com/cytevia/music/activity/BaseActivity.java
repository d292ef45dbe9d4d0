/*
 * Applies the user's chosen language before the activity is built, then keeps each subclass
 * screen's toolbar, status bar, navigation padding and default background in step with app-wide
 * broadcasts. Three receivers registered in onCreate and released in onDestroy react to finish,
 * theme and navigation broadcasts. The finish receiver stores the broadcast as the activity's
 * intent so finish() can tell a broadcast close from a normal one. Resume and stop send foreground
 * and background broadcasts, and subclasses hook in through onBarsApplied and onNavigationChanged
 * once they call setContentView(int).
 */
package com.cytevia.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.b.b.b_2;
import com.cytevia.music.R;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.ImageUtils;
import com.cytevia.music.util.ScreenUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.SystemBarUtils;
import com.cytevia.music.util.ThemeUtils;

import java.util.Locale;

@SuppressWarnings("Convert2Lambda")
public class BaseActivity extends AppCompatActivity {

    /**
     * Built once per activity and reused for every broadcast sent from onResume and onStop.
     */
    private Intent backgroundIntent = new Intent("com.cytevia.music.APP_IN_BACKGROUND");
    private Intent foregroundIntent = new Intent("com.cytevia.music.APP_IN_FOREGROUND");

    /**
     * Assigned in onCreate; the null checks in onDestroy skip any receiver that was never
     * assigned.
     */
    private FinishReceiver finishReceiver;
    private ThemeReceiver themeReceiver;
    private NavigationReceiver navigationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language setting
        Locale locale;
        // Codes 1 to 3 pick a fixed locale, while 0 and any other value fall back to the device
        // default, so a stored 2 gives Traditional Chinese.
        int language = SettingPrefs.getLanguageCode(this);
        switch (language) {
            case 0:
                locale = Locale.getDefault();
                break;
            case 1:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case 3:
                locale = Locale.ENGLISH;
                break;
            default:
                locale = Locale.getDefault();
                break;
        }
        // The resource configuration is changed before super.onCreate so that layouts and strings
        // loaded afterwards resolve in the chosen locale.
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, dm);

        super.onCreate(savedInstanceState);
        // Each receiver listens for one app-specific action and stays registered for the whole
        // lifetime of the activity, including while it is stopped.
        finishReceiver = new FinishReceiver();
        registerReceiver(finishReceiver, new IntentFilter("com.cytevia.music.ACTIVITY_FINISH"));
        themeReceiver = new ThemeReceiver();
        registerReceiver(themeReceiver, new IntentFilter("com.cytevia.music.THEME_CHANGE"));
        navigationReceiver = new NavigationReceiver();
        registerReceiver(navigationReceiver, new IntentFilter("com.cytevia.music.NAVIGATION_CHANGE"));
    }

    @Override
    public void onResume() {
        super.onResume();
        b_2.b(this);
        sendBroadcast(foregroundIntent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // When one screen of this app stops while another takes over, the app stays in the
        // foreground, so the background broadcast goes out only when isAppInForeground reports
        // false.
        if (!AppUtils.isAppInForeground(this)) {
            sendBroadcast(backgroundIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        b_2.a(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Views are looked up only after the layout is inflated, and only this overload runs the
        // bar setup.
        super.setContentView(layoutResID);
        updateNavigationBar();
        setupBars();
        SystemBarUtils.setupSystemBars(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SystemBarUtils.setupSystemBars(this);
        updateNavigationBar();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        SystemBarUtils.setupSystemBars(this);
        // The system bars are reset in both directions, but navigation padding is reapplied only
        // when leaving multi-window mode.
        if (!isInMultiWindowMode) {
            updateNavigationBar();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gained or lost, and hides the system UI only when navigation
        // tinting is on and the screen is landscape.
        if (SettingPrefs.isTintNavigation(this) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            SystemBarUtils.hideSystemUi(this);
        }
    }

    private void updateNavigationBar() {
        ScreenUtils.applyNavBarPadding(this, findViewById(R.id.navigationBar));
    }

    /**
     * The toolbar and status bar colors are set first, then the subclass hook runs, then the
     * default background is reloaded; ThemeReceiver replays this whole sequence.
     */
    public final void setupBars(){
        ThemeUtils.setViewBackgroundColor(findViewById(R.id.toolbar), 0);
        ThemeUtils.setViewBackgroundColor(findViewById(R.id.statusbar), 0);
        onBarsApplied();
        setDefaultBackground();
    }

    protected void onBarsApplied(){
    }

    /**
     * Only layouts that contain artist_default_bg get the skin background; others are left
     * untouched.
     */
    private void setDefaultBackground() {
        final ImageView defaultBackground = (ImageView) findViewById(R.id.artist_default_bg);
        if (defaultBackground != null){
            defaultBackground.setImageBitmap(ImageUtils.getSkinBackground(this));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // FinishReceiver replaces the intent with the finish broadcast, so screens closed by that
        // broadcast skip the left_to_right exit animation while other finishes keep it.
        if (!"com.cytevia.music.ACTIVITY_FINISH".equals(getIntent().getAction())) {
            overridePendingTransition(0, R.anim.left_to_right);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        if (themeReceiver != null) {
            unregisterReceiver(themeReceiver);
        }
        if (navigationReceiver != null) {
            unregisterReceiver(navigationReceiver);
        }
    }

    /**
     * Hook for subclasses, called after the system bars and navigation padding have been
     * reapplied.
     */
    protected void onNavigationChanged(){ }

    final class NavigationReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The screen that registered this receiver (the host hands the receiver its base
            // context, not the activity).
            SystemBarUtils.setupSystemBars(BaseActivity.this);
            updateNavigationBar();
            onNavigationChanged();
        }
    }

    final class ThemeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            setupBars();
        }
    }

    final class FinishReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Storing the broadcast as the activity intent is what lets finish() detect this case.
            setIntent(intent);
            finish();
        }
    }
}
