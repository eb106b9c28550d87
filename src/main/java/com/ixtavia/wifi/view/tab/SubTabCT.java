/*
 * Colour temperature page of MainTabActivity. A seek bar sets the warm and cool values together
 * and a list sets the mode, and both are forwarded to the activity. Each time the page is shown,
 * it calls the activity's isMusic with false.
 */
package com.ixtavia.wifi.view.tab;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.view.frame.SubTabView;

/** Colour temperature tab: warm (cool is the rest of the bar) and modes. */
public class SubTabCT extends SubTabView {

    public SubTabCT(MainTabActivity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        // Must be set before the findViewById calls below, which search inside mContentView.
        mContentView = View.inflate(mActivity, R.layout.sub_tab_ct, null);
        ((SeekBar) findViewById(R.id.seekBarWarm)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Warm and cool always add up to the bar's maximum: with a max of 100 and progress
                // 30, warm is 30 and cool is 70. Since fromUser is not checked, this also fires
                // for changes made from code and on every step of a drag.
                mActivity.setCT(progress, seekBar.getMax() - progress);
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
                // Row 0 is sent as mode 1, the same count-from-1 used for the timer modes.
                mActivity.setCTModel(position + 1);
            }
        });
    }

    @Override
    public void onShow() {
        mActivity.isMusic(false);
    }
}
