package com.ixtavia.wifi.view.frame;

import android.content.Intent;
import android.view.View;

import com.ixtavia.wifi.activity.MainTabActivity;

/**
 * One page of MainTabActivity. The constructor calls initView, which must set mContentView, so
 * subclass fields set there must have no initializers of their own.
 */
public abstract class SubTabView {

    protected MainTabActivity mActivity;
    protected View mContentView;

    public SubTabView(MainTabActivity activity) {
        mActivity = activity;
        initView();
    }

    public abstract void initView();

    /** Called each time the tab's content is put on screen. */
    public abstract void onShow();

    public MainTabActivity getActivity() {
        return mActivity;
    }

    public View findViewById(int id) {
        return mContentView.findViewById(id);
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
