/*
 * Builds one bottom-bar item from the item_tab layout and ties it to the SubTabView page it stands
 * for. Tab calls setChecked on every item after a tap, which swaps between the two icon resources,
 * and getTabContentView returns the page's content view.
 */
package com.ixtavia.wifi.view.frame;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;

/** One bottom-bar item: icon above label, the checked icon while its tab is selected. */
public class SingleTabInidcatorView {

    private View mView;
    private ImageView mImageView;
    private int mIcon;
    private int mCheckedIcon;
    private SubTabView mSubTab;

    public SingleTabInidcatorView(MainTabActivity activity, int icon, int checkedIcon, int textRes, SubTabView subTab) {
        mIcon = icon;
        mCheckedIcon = checkedIcon;
        mSubTab = subTab;
        mView = View.inflate(activity, R.layout.item_tab, null);
        mImageView = (ImageView) mView.findViewById(R.id.imageViewTab);
        // Starts with the unchecked icon; nothing shows as checked until Tab.check runs.
        mImageView.setImageResource(icon);
        ((TextView) mView.findViewById(R.id.textViewTab)).setText(textRes);
    }

    public void setChecked(boolean checked) {
        mImageView.setImageResource(checked ? mCheckedIcon : mIcon);
    }

    public View getView() {
        return mView;
    }

    public SubTabView getSubTab() {
        return mSubTab;
    }

    public View getTabContentView() {
        // Reads the field directly; the SubTabView constructor fills it through initView, so it is
        // set once the page exists.
        return mSubTab.mContentView;
    }
}
