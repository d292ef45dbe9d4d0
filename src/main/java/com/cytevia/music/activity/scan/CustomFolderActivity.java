/*
 * Shows, in a list, the folders known to the music database together with the user's custom
 * folders. LoadFoldersTask reads the database map off the main thread, then on the main thread
 * merges the custom folders into it and hands its values to FolderListAdapter. A null map leaves
 * the list without an adapter.
 */
package com.cytevia.music.activity.scan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.cytevia.music.R;
import com.cytevia.music.activity.BaseActivity;
import com.cytevia.music.adapter.FolderListAdapter;
import com.cytevia.music.database.MusicDao;
import com.cytevia.music.database.MusicManager;
import com.cytevia.music.model.ScanResult;
import com.cytevia.music.util.CustomFolderUtils;

import java.util.Collection;
import java.util.HashMap;

public class CustomFolderActivity extends BaseActivity {

    private ListView folderList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_select_folder);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.scan_unselected_folders));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        folderList = findViewById(R.id.scan_select_folder_list);
        new LoadFoldersTask().execute();
    }

    private void onNavigationClick(View view) {
        finish();
    }

    final class LoadFoldersTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            MusicManager.getInstance();
            // Runs on a background thread, so only the query happens here and all view work waits
            // for onPostExecute.
            return MusicDao.getFolders(CustomFolderActivity.this);
        }

        @Override
        protected final void onPostExecute(Object result) {
            HashMap<String, ScanResult> hashMap = (HashMap<String, ScanResult>) result;
            super.onPostExecute(hashMap);
            if (hashMap != null) {
                // putAll replaces any database entry whose key is also a custom folder key, so a
                // shared key appears once, with the custom value.
                hashMap.putAll(CustomFolderUtils.loadCustomFolders(CustomFolderActivity.this));
                Collection<ScanResult> scanResults = hashMap.values();
                // Row order follows HashMap iteration, not database order or name.
                folderList.setAdapter(new FolderListAdapter(CustomFolderActivity.this, scanResults.toArray(new ScanResult[scanResults.size()])));
            }
        }

    }
}
