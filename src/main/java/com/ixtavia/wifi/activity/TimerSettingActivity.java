/*
 * Screen where the user picks an hour and a minute, and for the on-timer a mode, then hands them
 * back to the activity that started it for a result. initView reads the "tag" extra to choose the
 * title and whether the mode spinner shows, and starts both pickers at the current time. The left
 * and right nav texts share one click handler: the right one fills in the result extras before
 * finishing, and the left one only finishes.
 */
package com.ixtavia.wifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtavia.ledhome.R;
import com.raltanor.fancyhome.FancyHomeBaseActivity;

import java.util.Calendar;

/**
 * Picks the time of the on-timer (tag "on", with a mode) or the off-timer (tag "off"). OK returns
 * "hour", "minite", "model" (counted from 1) and "modelText"; back or cancel returns
 * RESULT_CANCELED.
 */
public class TimerSettingActivity extends FancyHomeBaseActivity implements View.OnClickListener {

    private NumberPicker numberPickerHour;
    private NumberPicker numberPickerMinute;
    private Spinner spinnerModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_timer_setting);
        // Any tag other than "on", including a missing one, gives the off-timer screen.
        boolean on = "on".equals(getIntent().getStringExtra("tag"));
        ((TextView) findViewById(R.id.textViewNavCenter)).setText(on ? R.string.timer_on : R.string.timer_off);
        findViewById(R.id.textViewNavLeft).setOnClickListener(this);
        findViewById(R.id.textViewNavRight).setOnClickListener(this);
        Calendar now = Calendar.getInstance();
        numberPickerHour = (NumberPicker) findViewById(R.id.numberPickerHour);
        // The minimum stays at NumberPicker's default of 0, so hours run from 0 to 23.
        numberPickerHour.setMaxValue(23);
        // HOUR_OF_DAY is 0 to 23, matching the picker range; at 14:05 the pickers start at 14 and
        // 5.
        numberPickerHour.setValue(now.get(Calendar.HOUR_OF_DAY));
        numberPickerMinute = (NumberPicker) findViewById(R.id.numberPickerMinute);
        numberPickerMinute.setMaxValue(59);
        numberPickerMinute.setValue(now.get(Calendar.MINUTE));
        spinnerModel = (Spinner) findViewById(R.id.spinnerModel);
        // GONE also frees the spinner's space in the layout, not just its visibility.
        spinnerModel.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textViewNavRight) {
            Intent data = new Intent();
            data.putExtra("hour", numberPickerHour.getValue());
            data.putExtra("minite", numberPickerMinute.getValue());
            // Position 0 is sent as 1, so the first mode in the list is mode 1.
            data.putExtra("model", spinnerModel.getSelectedItemPosition() + 1);
            data.putExtra("modelText", spinnerModel.getSelectedItem().toString());
            // Set before finish so the caller's onActivityResult receives these extras.
            setResult(RESULT_OK, data);
        }
        // Cancel leaves the default result, RESULT_CANCELED, as Back does.
        finish();
    }
}
