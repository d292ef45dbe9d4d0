/*
 * Loads the library's folders on a worker thread. On the main thread it merges in the saved custom
 * folders, then hands the result to a new FolderListAdapter on ScanSelectFolderActivity. The
 * adapter is stored on the activity as well as set on its list.
 */
package com.cytevia.music.activity.scan;

import android.os.AsyncTask;

import com.cytevia.music.adapter.FolderListAdapter;
import com.cytevia.music.database.MusicDao;
import com.cytevia.music.model.ScanResult;
import com.cytevia.music.util.CustomFolderUtils;

import java.util.Collection;
import java.util.HashMap;

/**
 * Fills the old folder screen's list as CustomFolderActivity.LoadFoldersTask does: the library's
 * folders merged with the saved custom folders, each with its "don't scan" switch.
 */
final class LoadFoldersTask extends AsyncTask<Void, Void, HashMap<String, ScanResult>> {

    private final ScanSelectFolderActivity activity;

    LoadFoldersTask(ScanSelectFolderActivity activity) {
        this.activity = activity;
    }

    @Override
    protected HashMap<String, ScanResult> doInBackground(Void... params) {
        // Returns a map keyed by string; a null result leaves the list without an adapter.
        return MusicDao.getFolders(activity);
    }

    @Override
    protected void onPostExecute(HashMap<String, ScanResult> folders) {
        if (folders != null) {
            // Custom folders are added last, so a custom entry replaces a library entry with the
            // same key.
            folders.putAll(CustomFolderUtils.loadCustomFolders(activity));
            Collection<ScanResult> values = folders.values();
            // The array follows HashMap iteration order, so the list has no set sorting.
            activity.folderAdapter = new FolderListAdapter(activity, values.toArray(new ScanResult[values.size()]));
            activity.folderList.setAdapter(activity.folderAdapter);
        }
    }
}
