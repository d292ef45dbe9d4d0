/*
 * Scan settings screen: a switch whose state is stored as the "scanSmallMusic" preference, and two
 * rows that open CustomFolderActivity and ScanCustomFolderActivity. Both rows share one
 * right-arrow drawable and use this activity as their click listener, which tells them apart by
 * view id.
 */
package com.cytevia.music.activity.scan;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.activity.BaseActivity;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.view.ColorSwitch;

public class ScanCustomActivity extends BaseActivity implements View.OnClickListener {

    TextView selectFolderView;
    TextView customFolderView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_custom);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.scan_set));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        ColorSwitch scanSmallMusicSwitch = findViewById(R.id.scan_small_music);
        // The switch is only unchecked here when the preference is off; when it is on, the state
        // the layout inflates with is kept.
        if (!SettingPrefs.isScanSmallMusic(this)) {
            scanSmallMusicSwitch.setChecked(false);
        }
        // The listener is attached after the initial state is set, so setting that state does not
        // write the preference back.
        scanSmallMusicSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onSmallMusicToggled(scanSmallMusicSwitch, buttonView, isChecked));

        // setCompoundDrawables draws with the drawable's own bounds, so they are set to a 25dp
        // square first; with empty bounds the arrow would not show.
        int size = AppUtils.dpToPx(this, 25);
        Drawable arrowRight = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_right);
        arrowRight.setBounds(0, 0, size, size);
        selectFolderView = findViewById(R.id.scan_select_folder);
        customFolderView = findViewById(R.id.scan_custom_folder);
        selectFolderView.setCompoundDrawables(null, null, arrowRight, null);
        customFolderView.setCompoundDrawables(null, null, arrowRight, null);
        selectFolderView.setOnClickListener(this);
        customFolderView.setOnClickListener(this);
    }

    private void onNavigationClick(View view) {
        finish();
    }

    private void onSmallMusicToggled(ColorSwitch scanSmallMusicSwitch, CompoundButton buttonView, boolean isChecked) {
        // Every toggle is written at once, so the preference always matches the switch.
        SettingPrefs.saveBoolean(this, "scanSmallMusic", isChecked);
        ThemeUtils.tintSwitch(scanSmallMusicSwitch);
    }

    /**
     * Any other view id is ignored; only the two rows register this listener.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.scan_select_folder:
                intent = new Intent(this, CustomFolderActivity.class);
                startActivity(intent);
                break;
            case R.id.scan_custom_folder:
                intent = new Intent(this, ScanCustomFolderActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
