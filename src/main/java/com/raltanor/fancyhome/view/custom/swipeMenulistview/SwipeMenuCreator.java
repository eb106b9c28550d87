package com.raltanor.fancyhome.view.custom.swipeMenulistview;

/**
 * Fills the menu a row of SwipeMenuListView reveals.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
