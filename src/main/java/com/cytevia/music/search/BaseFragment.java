package com.cytevia.music.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cytevia.music.R;
import com.cytevia.music.util.ImageUtils;
import com.cytevia.music.util.ScreenUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.SystemBarUtils;

/**
 * Base page that listens for theme and navigation broadcasts while attached and builds its view
 * through a two-argument onCreateView hook. After the view exists it pads for the navigation bar,
 * runs initViews and refreshes the skin background. A theme broadcast reruns that same initView
 * step on the current view. setUserVisibleHint turns visibility changes into onVisible,
 * onInvisible and a single onFirstVisible tracked by loaded.
 */
public class BaseFragment extends Fragment {
    private ThemeChangeReceiver themeReceiver;
    private NavigationChangeReceiver navigationReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        themeReceiver = new ThemeChangeReceiver();
        // Registered with the attaching context. onDetach() unregisters both receivers.
        context.registerReceiver(themeReceiver, new IntentFilter("com.cytevia.music.THEME_CHANGE"));

        navigationReceiver = new NavigationChangeReceiver();
        context.registerReceiver(navigationReceiver, new IntentFilter("com.cytevia.music.NAVIGATION_CHANGE"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (themeReceiver != null) {
            // Unregisters through getActivity(), while onAttach registered with the context passed
            // to it.
            getActivity().unregisterReceiver(themeReceiver);
        }
        if (navigationReceiver != null) {
            getActivity().unregisterReceiver(navigationReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates to the two-argument form and drops the saved-state Bundle.
        return onCreateView(inflater, container);
    }

    /**
     * Builds this page's view; subclasses override this two-argument form.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Returning null means no view, and the framework then does not call onViewCreated.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ScreenUtils.applyNavBarPadding(getContext(), view.findViewById(R.id.navigationBar));
        initView(view);
    }


    /**
     * A null view is ignored, which covers a theme broadcast arriving before the view is created
     * or after it is destroyed.
     */
    public final void initView(View view) {
        if (view == null) {
            return;
        }
        initViews(view);
        setDefaultBackground(view);
    }

    protected void initViews(View view) {

    }

    /**
     * Only layouts that contain artist_default_bg get the skin bitmap; others are left unchanged.
     */
    private static void setDefaultBackground(View rootView) {
        ImageView defaultBg = (ImageView) rootView.findViewById(R.id.artist_default_bg);
        if (defaultBg != null) {
            defaultBg.setImageBitmap(ImageUtils.getSkinBackground(rootView.getContext()));
        }
    }

    public void onVisible() {

    }

    public void onInvisible() {

    }

    /**
     * Set once onFirstVisible has run; subclasses can read it.
     */
    protected boolean loaded;

    /**
     * onVisible and onInvisible fire on every change. onFirstVisible runs at most once and only
     * while isAdded() returns true. If isAdded() is false, loaded stays false and the next visible
     * call tries again.
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onVisible();
            if (!loaded && isAdded()) {
                onFirstVisible();
                loaded = true;
                return;
            }
        } else {
            onInvisible();
        }
    }

    protected void onFirstVisible() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Hides the system UI only when the tint-navigation setting is on and the device is in
     * landscape.
     */
    public void adjustForLandscape() {
        if (SettingPrefs.isTintNavigation(getContext())
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SystemBarUtils.hideSystemUi(getActivity());
        }
    }

    final class ThemeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the page on a theme change; getView() returns null when no view exists, and
            // initView then does nothing.
            initView(getView());
        }
    }

    final class NavigationChangeReceiver extends BroadcastReceiver {

        /**
         * Registered and unregistered with the theme receiver, but ignores every broadcast it
         * gets.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
