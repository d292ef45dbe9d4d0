/*
 * Screen with a back button and one scan button whose action depends on two flags: before a scan
 * it starts a ScanTask built with this activity, during a scan it ignores presses, and once the
 * scan has finished it closes the screen. Both the back key and the back button leave the screen,
 * except that the back key does nothing while scanning is true.
 */
package com.cytevia.music.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevia.music.R;

public class ScanActivity extends BaseActivity implements View.OnClickListener {

    TextView backButton;
    ImageView scanIcon;
    ImageView checkIcon;
    LinearLayout scanButton;
    TextView statusText;
    TextView countText;

    /**
     * Both flags start false and are read by onClick and onBackPressed.
     */
    boolean scanning = false;
    boolean scanFinished = false;

    private void initViews() {
        backButton = (TextView) findViewById(R.id.activity_scan_back);
        scanIcon = (ImageView) findViewById(R.id.activity_scan_scan_icon);
        checkIcon = (ImageView) findViewById(R.id.activity_scan_check_icon);
        scanButton = (LinearLayout) findViewById(R.id.activity_scan_scan_button);
        statusText = (TextView) findViewById(R.id.activity_scan_status);
        countText = (TextView) findViewById(R.id.activity_scan_count);

        backButton.setTextColor(Color.BLACK);
        backButton.setText(getResources().getString(R.string.back));
        backButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Ignoring the back key while scanning keeps the activity open until the scan ends; the
        // on-screen back button still finishes it at any time.
        if (!scanning) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.activity_scan_back:
                finish();
                break;
            case R.id.activity_scan_scan_button:
                // Once a scan has finished, the same button acts as a close button.
                if (scanFinished) {
                    finish();
                } else if (!scanning) {
                    // The scanning check stops repeated taps from starting a second task.
                    new ScanTask(ScanActivity.this).execute();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        initViews();
    }
}
