/*
 * Lets the user adjust up to five equalizer bands with vertical seek bars and store the levels in
 * settings. The activity binds to the playback service in onCreate and unbinds in onDestroy.
 * initEqualizer takes the Equalizer from playbackService, which must already be set, and maps each
 * band onto a 0..3000 bar centered at 1500. Save writes the levels read back from the equalizer as
 * a comma-separated string, and reset moves the bars back to the center.
 */
package com.cytevia.music.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.service.MusicPlaybackService;
import com.cytevia.music.service.PlaybackController;
import com.cytevia.music.util.LogUtil;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.view.VerticalSeekBar;

/**
 * 音乐均衡处理
 */
public class CustomEffect extends BaseActivity implements
        View.OnClickListener {

    private TextView titleView;
    private Button cancelButton;
    private Button saveButton;
    private Button resetButton;

    // 音效指定为5个频带
    private VerticalSeekBar[] bandSeekBars = new VerticalSeekBar[5];

    PlaybackController playbackService;
    Equalizer equalizer;
    /**
     * Number of bars in use, the smaller of the device's band count and 5. It is 0 until
     * initEqualizer computes it, so resetBands and saveEqualizer touch no band before then.
     */
    int bandCount;

    // 服务监听
    ServiceConnection serviceConnection = new EffectServiceConnection(this);

    // initView
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_view);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        saveButton = (Button) findViewById(R.id.save_button);
        resetButton = (Button) findViewById(R.id.reset_button);

        bandSeekBars[0] = (VerticalSeekBar) findViewById(R.id.seekBar1);
        bandSeekBars[1] = (VerticalSeekBar) findViewById(R.id.seekBar2);
        bandSeekBars[2] = (VerticalSeekBar) findViewById(R.id.seekBar3);
        bandSeekBars[3] = (VerticalSeekBar) findViewById(R.id.seekBar4);
        bandSeekBars[4] = (VerticalSeekBar) findViewById(R.id.seekBar5);

        titleView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        titleView.setText(getResources().getString(R.string.efCustom));
    }

    /**
     * Reads playbackService, so that field must be set before this runs. A band level is shown as
     * level + 1500: -1500 maps to 0, 0 to 1500 and 1500 to 3000.
     */
    final void initEqualizer() {
        equalizer = playbackService.getEqualizer();
        try {
            // With a device reporting 8 bands, only the 5 bars are used. With 3 bands, bars 3 and
            // 4 are left unconfigured.
            bandCount = Math.min(equalizer.getNumberOfBands(),
                    bandSeekBars.length);
            for (short i = 0; i < bandCount; i++) {
                bandSeekBars[i].setMax(3000);
                bandSeekBars[i].setProgress(equalizer.getBandLevel(i) + 1500);
                bandSeekBars[i]
                        .setOnSeekBarChangeListener(new BandSeekBarListener(this, i));
            }
        } catch (Exception e) {
            // Any failure, such as a null equalizer or an unsupported effect, leaves all five bars
            // centered at 1500 with no listener attached.
            LogUtil.error("音效初始化失败,可能是不支持");
            for (short i = 0; i < 5; i++) {
                bandSeekBars[i].setMax(3000);
                bandSeekBars[i].setProgress(1500);
                bandSeekBars[i].setOnSeekBarChangeListener(null);
            }
        }
    }

    /**
     * Moves the bars in use back to 1500, the position that stands for level 0.
     */
    private void resetBands() {
        for (int i = 0; i < bandCount; i++) {
            bandSeekBars[i].setProgress(1500);
        }
    }

    private void saveEqualizer() {
        // 将值保存到配置文件
        try {
            // Builds a comma list with a trailing 0: levels -300, 0 and 200 give "-300,0,200,0",
            // and bandCount 0 gives "0". A failure is only logged, and nothing is saved.
            StringBuilder sb = new StringBuilder();
            for (short i = 0; i < bandCount; i++) {
                sb.append(equalizer.getBandLevel(i)).append(",");
            }
            SettingPrefs.saveEqualizer(this, sb.append("0").toString());
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK to the caller when leaving by the back key, just as tapping the title
        // view does.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                finish();
                break;
            case R.id.save_button:
                saveEqualizer();
                break;
            case R.id.reset_button:
                resetBands();
                break;
            case R.id.title_view:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_effect);

        // Views are found before binding. BIND_AUTO_CREATE creates the service if it is not
        // running, and onDestroy releases this binding.
        initViews();
        // connect the PlaybackService
        bindService(new Intent(this, MusicPlaybackService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.log("connectService in onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect the PlaybackService
        unbindService(serviceConnection);
        LogUtil.log("disConnectService in onDestroy()");
    }

}
