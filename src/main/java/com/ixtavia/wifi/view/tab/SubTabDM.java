/*
 * Builds the dimming tab from sub_tab_dm and hands its controls to the host activity. Every change
 * of the dim bar passes the bar's progress to setDim, and a tap on the mode list passes a 1-based
 * mode to setDimModel. Showing the tab calls isMusic(false) on the activity.
 */
package com.ixtavia.wifi.view.tab;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.view.frame.SubTabView;

/** Dimming tab: level and dimming modes. */
public class SubTabDM extends SubTabView {

    public SubTabDM(MainTabActivity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        mContentView = View.inflate(mActivity, R.layout.sub_tab_dm, null);
        ((SeekBar) findViewById(R.id.seekBarDim)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Called on every progress change with the bar's raw progress, whether or not
                // fromUser is set.
                mActivity.setDim(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ((ListView) findViewById(R.id.listViewModes)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List position 0 becomes mode 1, and position 2 becomes mode 3.
                mActivity.setDimModel(position + 1);
            }
        });
    }

    @Override
    public void onShow() {
        mActivity.isMusic(false);
    }
}
