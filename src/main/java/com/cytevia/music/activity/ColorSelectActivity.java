/*
 * Builds the color selection screen. It styles the title bar and labels, then hands this activity
 * to a separate listener for each control: the title as back, the confirm button, the color wheel
 * and the brightness seek bar. The activity keeps no color state of its own beyond these views.
 */
package com.cytevia.music.activity;

import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.view.ColorPickerView;

public class ColorSelectActivity extends BaseActivity {

    View titleBar;
    TextView titleView;
    TextView confirmButton;

    AppCompatSeekBar seekBar;
    ColorPickerView colorPicker;

    private void initViews() {
        titleBar = findViewById(R.id.title_bar);
        titleView = (TextView) findViewById(R.id.title_view);
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        colorPicker = (ColorPickerView) findViewById(R.id.pickerView);
        seekBar = (AppCompatSeekBar) findViewById(R.id.brightSeekBar);

        titleBar.setBackgroundColor(getResources().getColor(R.color.cyan_medium));
        titleView.setText("选择颜色");
        confirmButton.setText("确定");
        confirmButton.setTextSize(16);
        // The confirm button is shown explicitly here rather than left to the layout's default
        // visibility.
        confirmButton.setVisibility(View.VISIBLE);

        titleView.setOnClickListener(new ColorSelectBackListener(this));

        confirmButton.setOnClickListener(new ColorSelectConfirmListener(this));

        // The wheel calls this listener with a packed ARGB color on each drag inside the circle.
        colorPicker.setColorListener(new ColorSelectPickListener(this));

        seekBar.setOnSeekBarChangeListener(new BrightnessSeekBarListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_select);

        initViews();

    }

}
