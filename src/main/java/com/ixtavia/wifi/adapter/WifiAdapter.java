/*
 * Shows a list of Wi-Fi scan results in a ListView, one row per network with its SSID, using the
 * platform one-line list row. The list is held as given rather than copied, so changes made to it
 * appear once notifyDataSetChanged is called.
 */
package com.ixtavia.wifi.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** Rows of scanned Wi-Fi names; an item is its ScanResult. */
public class WifiAdapter extends BaseAdapter {

    private Context mContext;
    private List<ScanResult> mList;

    public WifiAdapter(Context context, List<ScanResult> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the row, not the network, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is offered; simple_list_item_1's root is a
            // TextView, which the cast below relies on.
            convertView = View.inflate(mContext, android.R.layout.simple_list_item_1, null);
        }
        ((TextView) convertView).setText(mList.get(position).SSID);
        return convertView;
    }
}
