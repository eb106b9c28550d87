/*
 * A ListView subclass with no behaviour of its own: each constructor passes straight to ListView,
 * and TotiPotentListView builds one in code and hands it out through getLoadMoreListView().
 */
package com.raltanor.fancyhome.view.customlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list held by TotiPotentListView.
 */
public class LoadMoreListView extends ListView {

    public LoadMoreListView(Context context) {
        super(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
