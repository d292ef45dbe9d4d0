/*
 * Runs a music scan from a button and shows its progress and result. A tap starts ScanTask, which
 * marks the scan as running. When scanFolders is set, the task scans each File in it with a
 * MusicScanner; when that list is null, it runs MusicManager's full-library scan instead. Each
 * scanned file name appears on the result line. When the scan ends, the button is relabeled and
 * the found count is shown and kept in fields, so a view recreated on the retained fragment shows
 * them again, and a RELOAD_MUSIC broadcast goes out. A second tap on the relabeled button closes
 * the activity.
 */
package com.cytevia.music.ui.local;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.activity.scan.ScanCustomActivity;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.model.ScanResult;
import com.cytevia.music.service.MusicScanner;
import com.cytevia.music.search.BaseFragment;
import com.cytevia.music.util.CustomFolderUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public final class ScanFragment extends BaseFragment implements View.OnClickListener {

    private Button scanButton;
    private ImageView scanningIcon;

    private TextView resultView;

    /**
     * Set on the worker thread when a folder scan starts; onDestroyView uses it to stop a running
     * scan.
     */
    private MusicScanner scanner;
    private ScanTask scanTask;

    /**
     * The entries to scan; null selects the manager's full-library scan.
     */
    public ArrayList<File> scanFolders;

    private Toolbar toolbar;

    /**
     * Null until a scan finishes; after that, onViewCreated restores both texts.
     */
    private String finishText;
    private String resultText;

    /**
     * False from a scan's start until it ends or is cancelled, and button taps are ignored during
     * that time.
     */
    public boolean scanFinished = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the running task, the scanner and the result texts across a rotation.
        setRetainInstance(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.nav_menu_scan_music));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_right_action);
        toolbar.getMenu().findItem(R.id.right_action).setTitle(getString(R.string.custom));
        toolbar.getMenu().findItem(R.id.right_action).setIcon(R.drawable.ic_settings);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        scanningIcon = (ImageView) view.findViewById(R.id.scanning);
        scanButton = (Button) view.findViewById(R.id.scan_btn);
        resultView = (TextView) view.findViewById(R.id.scan_result_info);
        // TextUtils.isEmpty is true for null, so nothing is restored before the first finished
        // scan.
        if (!TextUtils.isEmpty(finishText)) {
            scanButton.setText(finishText);
            resultView.setText(resultText);
        }
        scanButton.setOnClickListener(this);
    }

    private void onNavigationClick(View view) {
        getActivity().finish();
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.right_action) {
            startActivity(new Intent(getActivity(), ScanCustomActivity.class));
        }
        return false;
    }

    @Override
    public final void initViews(View view) {
        super.initViews(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan_btn) {
            if(scanFinished) {
                // The button label holds the state. After a scan it reads scan_finish, and a tap
                // then closes the screen instead of scanning again.
                if (scanButton.getText().toString().equals(getString(R.string.scan_finish))) {
                    getActivity().finish();
                } else {
                    startScan();
                }
            }
        }
    }

    public void startScan() {
        scanTask = new ScanTask();
        scanTask.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a running scan is stopped, and not when the view goes with a rotation: the
        // retained fragment gets the recreated view and shows the result there. cancel(false)
        // does not interrupt the thread, and AsyncTask then skips onPostExecute.
        if (scanTask != null && scanner != null && !scanFinished
                && !getActivity().isChangingConfigurations()) {
            scanner.stopped = true;
            scanTask.cancel(false);
        }
    }

    final class ScanTask extends AsyncTask<Void, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scanFinished = false;
            scanButton.setText(getString(R.string.scan_tips));
            resultView.setText("");
            scanningIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int count = 0;
            if (scanFolders != null) {
                scanner = new MusicScanner(getContext());
                // The listener is called on the worker thread; publishFile hands each name to the
                // main thread through publishProgress.
                scanner.listener = this::publishFile;
                MusicScanner musicScanner = scanner;
                List<File> folders = scanFolders;
                musicScanner.stopped = false;
                // collect the paths of the checked custom folders
                Collection<ScanResult> folderInfos = CustomFolderUtils.loadCustomFolders(musicScanner.context).values();
                musicScanner.excludedDirs = new HashSet<>(folderInfos.size());
                for (ScanResult folderInfo : folderInfos) {
                    if (folderInfo.selected) {
                        musicScanner.excludedDirs.add(folderInfo.path);
                    }
                }
                // stopped is checked between the picked entries here and between files inside
                // scanDirectory.
                for (File file : folders) {
                    if (musicScanner.stopped) {
                        break;
                    }
                    musicScanner.scanDirectory(file);
                }
                try {
                    // The retriever is released after the last entry, and also after a stop, and
                    // then dropped.
                    musicScanner.retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                musicScanner.retriever = null;
                // A stopped scan saves nothing and returns 0. Otherwise the count is whatever
                // addMusics reports for the collected songs.
                if (!musicScanner.stopped) {
                    count = MusicManager.getInstance().addMusics(musicScanner.context, musicScanner.songs);
                }
            } else {
                count = MusicManager.getInstance().scanMusic(getContext());
            }
            return count;
        }

        private void publishFile(File file) {
            publishProgress(file.getName());
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The custom action stays disabled while names arrive; onPostExecute enables it again.
            toolbar.getMenu().findItem(R.id.right_action).setEnabled(false);
            resultView.setText(values[0]);
        }

        /**
         * A scan cancelled with the view (see onDestroyView) has ended too, so the button and Back
         * work again.
         */
        @Override
        protected void onCancelled(Integer count) {
            scanFinished = true;
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Skipped when the fragment was detached in the meantime, so no text is stored and no
            // broadcast is sent.
            if (isAdded()) {
                scanningIcon.clearAnimation();
                scanFinished = true;
                toolbar.getMenu().findItem(R.id.right_action).setEnabled(true);
                finishText = getString(R.string.scan_finish);
                scanButton.setText(finishText);

                // For example, a count of 12 fills scan_result_info with 12; the text is kept for
                // a recreated view.
                resultText = getString(R.string.scan_result_info, count);
                resultView.setText(resultText);

                // Other screens listening for this action reload their music lists.
                getContext().sendBroadcast(new Intent("com.cytevia.music.RELOAD_MUSIC"));
            }
        }
    }
}
