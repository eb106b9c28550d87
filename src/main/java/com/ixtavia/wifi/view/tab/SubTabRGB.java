/*
 * Builds the colour tab and routes its controls to the host activity. The power toggle sets
 * isLightOpen and calls open or close. The five seek bars share this class as their listener,
 * which tells them apart by identity, so red, green and blue always go out together through setRgb
 * while speed and brightness each go out alone. A tap on the mode list sends a 1-based mode. Each
 * time the tab shows, the speed and brightness bars are set again from the activity's fields.
 */
package com.ixtavia.wifi.view.tab;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.view.frame.SubTabView;

/** Colour tab: power, red/green/blue, colour modes, speed and brightness. */
public class SubTabRGB extends SubTabView implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBarRed;
    private SeekBar seekBarGreen;
    private SeekBar seekBarBlue;
    private SeekBar seekBarSpeed;
    private SeekBar seekBarBrightness;

    public SubTabRGB(MainTabActivity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        mContentView = View.inflate(mActivity, R.layout.sub_tab_rgb, null);
        ToggleButton toggleButtonPower = (ToggleButton) findViewById(R.id.toggleButtonPower);
        // The toggle shows the stored state before its listener is attached, so setting it here
        // does not call open or close.
        toggleButtonPower.setChecked(mActivity.isLightOpen);
        toggleButtonPower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isLightOpen is set before open() and cleared only after close(), so it reads
                // true while either call runs.
                if (isChecked) {
                    mActivity.isLightOpen = true;
                    mActivity.open();
                } else {
                    mActivity.close();
                    mActivity.isLightOpen = false;
                }
            }
        });
        seekBarRed = (SeekBar) findViewById(R.id.seekBarRed);
        seekBarGreen = (SeekBar) findViewById(R.id.seekBarGreen);
        seekBarBlue = (SeekBar) findViewById(R.id.seekBarBlue);
        seekBarSpeed = (SeekBar) findViewById(R.id.seekBarSpeed);
        seekBarBrightness = (SeekBar) findViewById(R.id.seekBarBrightness);
        // The stored values show before the listeners are set, so showing them sends nothing.
        seekBarSpeed.setProgress(mActivity.speed);
        seekBarBrightness.setProgress(mActivity.brightness);
        seekBarRed.setOnSeekBarChangeListener(this);
        seekBarGreen.setOnSeekBarChangeListener(this);
        seekBarBlue.setOnSeekBarChangeListener(this);
        seekBarSpeed.setOnSeekBarChangeListener(this);
        seekBarBrightness.setOnSeekBarChangeListener(this);
        // Mode n of the list is the n-th entry of rgb_modes, counted from 1.
        ((ListView) findViewById(R.id.listViewModes)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mActivity.setRgbMode(position + 1);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == seekBarSpeed) {
            mActivity.setSpeed(progress);
        } else if (seekBar == seekBarBrightness) {
            mActivity.setBrightness(progress);
        } else {
            // Any change to a colour bar sends all three current values: moving red to 120 while
            // green is 30 and blue is 0 calls setRgb(120, 30, 0).
            mActivity.setRgb(seekBarRed.getProgress(), seekBarGreen.getProgress(), seekBarBlue.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onShow() {
        mActivity.isMusic(false);
        // The listeners are attached by now, so a setProgress that changes a bar calls setSpeed or
        // setBrightness through onProgressChanged; an unchanged value calls nothing.
        seekBarSpeed.setProgress(mActivity.speed);
        seekBarBrightness.setProgress(mActivity.brightness);
    }
}
