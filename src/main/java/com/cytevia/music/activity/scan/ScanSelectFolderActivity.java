/*
 * Shows the list of folders to choose from for a media scan. initViews styles the title bar, sets
 * the title text and starts a LoadFoldersTask given this activity. Tapping the title closes the
 * screen.
 */
package com.cytevia.music.activity.scan;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.activity.BaseActivity;
import com.cytevia.music.adapter.FolderListAdapter;

public class ScanSelectFolderActivity extends BaseActivity implements
        OnClickListener {

    TextView titleView;
    ListView folderList;
    FolderListAdapter folderAdapter;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_view);
        findViewById(R.id.title_bar).setBackgroundColor(getResources().getColor(R.color.cyan_medium));
        folderList = (ListView) findViewById(R.id.folderList_view);

        titleView.setText(getString(R.string.scanFolder));
        titleView.setOnClickListener(this);
        // Started only after folderList has been found, so the activity passed to the task already
        // holds its list view.
        new LoadFoldersTask(this).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_view:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_select_folder);

        initViews();
    }

}
