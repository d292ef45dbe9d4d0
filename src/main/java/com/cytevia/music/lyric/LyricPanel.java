/*
 * Base for the pages of the lyric screen, letting each ask the host whether it is the page in
 * view. The attached callback is kept as a PanelListener and dropped on detach, so isPanelActive
 * returns false while detached.
 */
package com.cytevia.music.lyric;

import android.content.Context;

import com.cytevia.music.search.MusicReloadFragment;

public class LyricPanel extends MusicReloadFragment {
    public PanelListener listener;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host's callback must implement PanelListener, or this cast fails on attach.
        listener = (PanelListener) callback;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * 当前 Panel 是否激活且正在显示
     *
     * @param index 对应页码
     */
    public final boolean isPanelActive(int index) {
        return listener != null && listener.isReady() && listener.currentPanel() == index;
    }

    public interface PanelListener extends ReloadCallback {
        boolean isReady();

        /**
         * Get the current active Panel
         */
        int currentPanel();
    }
}
