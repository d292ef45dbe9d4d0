/*
 * Extends BaseFragment with a music-reload broadcast that requestReload sends and every attached
 * instance receives through onReloadReceived. It also gives subclasses a host callback for
 * switching pages and going back. The host activity must implement ReloadCallback, since onAttach
 * casts the context to it. A Handler made in onCreate loses all its pending posts when the view is
 * destroyed.
 */
package com.cytevia.music.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.cytevia.music.util.MusicActions;

/**
 * 支持音乐库改变监听的Fragment
 */
public class MusicReloadFragment extends BaseFragment {
    protected Handler handler;
    protected ReloadCallback callback;
    private ReloadReceiver reloadReceiver;

    public interface ReloadCallback {
        void onFragmentSelected(Fragment fragment);

        void onGoBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement ReloadCallback.
        callback = (ReloadCallback) context;
        reloadReceiver = new ReloadReceiver();
        context.registerReceiver(reloadReceiver, new IntentFilter("com.cytevia.music.RELOAD_MUSIC"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, notifyFragmentChanged and goBack must not be called, since both use
        // callback.
        callback = null;
        getActivity().unregisterReceiver(reloadReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending callback and message, e.g. the delayed first load
        // RankDetailFragment posts.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MusicActions.handleStoragePermissionResult(getContext(), requestCode, resultCode, data);
    }

    /**
     * 发送重新加载音乐库广播
     *
     * @param from 发送方标识
     */
    public final void requestReload(String from) {
        Intent intent = new Intent("com.cytevia.music.RELOAD_MUSIC");
        // The "from" extra lets receivers tell who asked; the sending fragment is registered too,
        // so it also receives its own broadcast.
        intent.putExtra("from", from);
        getActivity().sendBroadcast(intent);
    }

    final class ReloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onReloadReceived(intent);
        }
    }

    /**
     * No-op by default; subclasses override it to react to a reload.
     */
    protected void onReloadReceived(Intent intent) {

    }

    /**
     * 将此fragment通知给主界面
     */
    public final void notifyFragmentChanged(Fragment fragment) {
        callback.onFragmentSelected(fragment);
    }

    public final void goBack() {
        callback.onGoBack();
    }
}
