package com.raltanor.fancyhome.view.custom.swipeMenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items one row of SwipeMenuListView reveals, left to right.
 */
public class SwipeMenu {
    final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
