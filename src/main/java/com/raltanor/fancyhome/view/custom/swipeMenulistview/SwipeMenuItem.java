/*
 * Holds one swipe menu button's background, icon and pixel width. SwipeMenuListView reads these
 * directly when it builds a row's menu and adds each width to the row's menu width.
 */
package com.raltanor.fancyhome.view.custom.swipeMenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: background, width in pixels and icon.
 */
public class SwipeMenuItem {
    private Context mContext;
    Drawable background;
    Drawable icon;
    int width;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resId) {
        icon = mContext.getResources().getDrawable(resId);
    }
}
