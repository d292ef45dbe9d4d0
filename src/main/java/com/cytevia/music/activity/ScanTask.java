/*
 * Runs MusicManager.scanMusic on a worker thread for ScanActivity. Before the scan it sets the
 * activity's scanning flag, clears the count and starts the icon spinning. After the scan it stops
 * the icon, shows the check mark and the number of songs found, sets the flags, and broadcasts
 * RELOAD_MUSIC.
 */
package com.cytevia.music.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.cytevia.music.R;
import com.cytevia.music.database.MusicManager;

/**
 * The old scan screen's scan: runs MusicManager.scanMusic over MediaStore off the main thread
 * while the icon turns, then shows the song count and tells other screens to reload.
 */
final class ScanTask extends AsyncTask<Void, Void, Integer> {

    private final ScanActivity activity;

    ScanTask(ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The flag is set on the main thread before the background work starts, so the activity
        // sees it as soon as execute returns.
        activity.scanning = true;
        activity.statusText.setText(activity.getString(R.string.scan_tips));
        activity.countText.setText("");
        activity.scanIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // The only step off the main thread; the count it returns is what onPostExecute receives.
        return MusicManager.getInstance().scanMusic(activity);
    }

    @Override
    protected void onPostExecute(Integer count) {
        activity.scanIcon.clearAnimation();
        activity.checkIcon.setVisibility(View.VISIBLE);
        activity.statusText.setText(activity.getString(R.string.scan_finish));
        // The count fills the placeholder in scan_result_info.
        activity.countText.setText(activity.getString(R.string.scan_result_info, count));
        activity.scanning = false;
        // scanning is cleared and scanFinished set before the broadcast, so any screen reacting to
        // it finds the scan already marked done.
        activity.scanFinished = true;
        activity.sendBroadcast(new Intent("com.cytevia.music.RELOAD_MUSIC"));
    }
}
