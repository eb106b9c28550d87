/*
 * Lays out indicator items in a horizontal LinearLayout and keeps one of them checked. addTab
 * gives each item an equal share of the width and a click handler bound to its position. check
 * then updates every item's icon and passes the chosen item to the listener, and it also serves
 * for choosing a tab from code.
 */
package com.ixtavia.wifi.view.frame;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/** The bottom bar: items of equal width; a tap on one checks it. */
public class Tab {

    public interface OnTabClickListener {
        void onClick(SingleTabInidcatorView indicator);
    }

    private LinearLayout mView;
    private ArrayList<SingleTabInidcatorView> mTabs = new ArrayList<SingleTabInidcatorView>();
    private OnTabClickListener mListener;

    public Tab(Context context) {
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void addTab(SingleTabInidcatorView tab) {
        // Taken before the add, so it is this item's position: the first item gets 0, the third 2.
        final int index = mTabs.size();
        mTabs.add(tab);
        // Width 0 with weight 1 splits the bar evenly, so four items take a quarter each.
        mView.addView(tab.getView(), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tab.getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                check(index);
            }
        });
    }

    /** Selects the item at index and tells the listener. */
    public void check(int index) {
        for (int i = 0; i < mTabs.size(); i++) {
            // Unchecks every other item, so only the chosen one shows its checked icon.
            mTabs.get(i).setChecked(i == index);
        }
        // Without a listener, only the icons change.
        if (mListener != null) {
            // index must be a valid position here; otherwise get throws IndexOutOfBoundsException
            // after all items have been unchecked.
            mListener.onClick(mTabs.get(index));
        }
    }

    public ArrayList<SingleTabInidcatorView> getTabs() {
        return mTabs;
    }

    public View getView() {
        return mView;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        mListener = listener;
    }
}
