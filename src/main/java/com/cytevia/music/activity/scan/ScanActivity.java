/*
 * Hosts the ScanFragment and feeds it new scan requests. An intent that reaches the running
 * activity with a "files" extra replaces the fragment's scanFolders list and starts a scan. Back
 * is ignored until the fragment reports scanFinished, unless no fragment is held.
 */
package com.cytevia.music.activity.scan;

import android.content.Intent;
import android.os.Bundle;

import com.cytevia.music.R;
import com.cytevia.music.activity.BaseActivity;
import com.cytevia.music.ui.local.ScanFragment;

import java.util.ArrayList;

public class ScanActivity extends BaseActivity {

    private ScanFragment scanFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        // The fragment is only created on a fresh start; after recreation the restored one is
        // taken, so onNewIntent and back still reach it.
        if (savedInstanceState == null) {
            scanFragment = new ScanFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content, scanFragment).commit();
        } else {
            scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (scanFragment != null) {
            if (intent.hasExtra("files")) {
                // The extra is the ArrayList of File that ScanCustomFolderActivity puts under
                // "files".
                scanFragment.scanFolders = (ArrayList) intent.getSerializableExtra("files");
                scanFragment.startScan();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While a scan runs, Back does nothing at all, so the screen can't be left mid-scan.
        if (scanFragment == null || scanFragment.scanFinished) {
            super.onBackPressed();
        }
    }
}
