/*
 * Gives each list row a menu that is revealed by dragging left. setAdapter wraps the caller's
 * adapter so every row becomes a MenuRow, holding the caller's view and a menu built once from the
 * SwipeMenuCreator. dispatchTouchEvent follows each gesture: a down picks the row and closes any
 * other open row, a mostly horizontal move past the slop takes the gesture from the list and
 * slides the row, and the up snaps the row open or closed. The open row is tracked in mOpenRow.
 */
package com.raltanor.fancyhome.view.custom.swipeMenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixtavia.ledhome.R;

/**
 * A ListView whose rows reveal a menu (built by the SwipeMenuCreator) when dragged to the left.
 * Each adapter row is wrapped in a frame holding the row and, at its right edge, the menu
 * (R.id.swipeMenu, one child view per SwipeMenuItem). A drag past half the menu width leaves
 * the row open; a tap on a menu item calls the OnMenuItemClickListener and closes the row.
 */
public class SwipeMenuListView extends ListView {
    /**
     * Read when a row is bound; rows bound while it is null get no menu until a later bind finds
     * it set.
     */
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuItemClickListener;
    private OnSwipeListener mSwipeListener;
    /**
     * Scaled touch slop in pixels; a horizontal move must exceed it before it counts as a swipe.
     */
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mTouchPosition;
    private MenuRow mTouchRow;
    private MenuRow mOpenRow;
    /**
     * The offset a drag starts from: 0, or -menuWidth when the touched row is the open one, so
     * dragging an open row continues from its open place.
     */
    private float mStartOffset;
    private boolean mSwiping;

    public interface OnMenuItemClickListener {
        /** Returning true keeps the row open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                // pointToPosition gives an adapter position, but getChildAt needs an index among
                // the visible children, hence the subtraction.
                mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
                View child = mTouchPosition == INVALID_POSITION ? null
                        : getChildAt(mTouchPosition - getFirstVisiblePosition());
                // A child that is not a MenuRow gives no touched row, and later moves are then
                // passed to the list.
                mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
                // A touch on another row closes the open one.
                if (mOpenRow != null && mOpenRow != mTouchRow) {
                    closeRow(mOpenRow);
                }
                mStartOffset = mTouchRow != null && mTouchRow == mOpenRow ? -mTouchRow.menuWidth : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Rows without a menu, and touches outside any row, keep the normal list
                // behaviour.
                if (mTouchRow == null || mTouchRow.menuWidth <= 0) {
                    break;
                }
                float dx = ev.getX() - mDownX;
                // A swipe starts once, when the horizontal move passes the slop and beats the
                // vertical one: with a slop of 16, dx -20 and dy 5 start a swipe, but dx -20 and
                // dy 30 do not.
                if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    if (mSwipeListener != null) {
                        mSwipeListener.onSwipeStart(mTouchPosition);
                    }
                    // The list's own press, click and scroll handling stop here.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // With a 200 pixel menu on an open row, the start is -200; a drag of +50 gives
                    // -150, and a drag of -50 gives -250, which setOffset clamps to -200.
                    mTouchRow.setOffset(mStartOffset + dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // More than half the menu must show for the row to stay open: with a 200 pixel
                    // menu, -120 snaps open and -90 closes.
                    if (mTouchRow.content.getTranslationX() < -mTouchRow.menuWidth / 2f) {
                        mTouchRow.setOffset(-mTouchRow.menuWidth);
                        mOpenRow = mTouchRow;
                    } else {
                        closeRow(mTouchRow);
                    }
                    if (mSwipeListener != null) {
                        mSwipeListener.onSwipeEnd(mTouchPosition);
                    }
                    return true;
                }
                break;
        }
        // Downs, moves that are not swipes, and the ends of taps reach the list as usual, so
        // clicks and scrolling still work.
        return super.dispatchTouchEvent(ev);
    }

    private void closeRow(MenuRow row) {
        row.setOffset(0);
        // mOpenRow is cleared only when it is this row, so closing a recycled row does not forget
        // a different open one.
        if (mOpenRow == row) {
            mOpenRow = null;
        }
    }

    /**
     * One list row: the adapter's view and, at the right, the menu.
     */
    private class MenuRow extends FrameLayout {
        /**
         * The adapter's view, kept at index 0 so that the menu added later draws above it.
         */
        View content;
        LinearLayout menuView;
        SwipeMenu menu;
        int menuWidth;
        int position;

        MenuRow(Context context) {
            super(context);
            // Inflated with this row as parent for its layout params but not attached; buildMenu
            // adds it.
            menuView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.swipe_menu, this, false);
        }

        void setContent(View view) {
            if (content != view) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(view, 0);
            }
        }

        void buildMenu() {
            menu = new SwipeMenu();
            // The creator fills a fresh SwipeMenu for this row, and the row keeps it for every
            // later position it shows.
            mMenuCreator.create(menu);
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                ImageView itemView = new ImageView(getContext());
                itemView.setBackgroundDrawable(item.background);
                itemView.setImageDrawable(item.icon);
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is read at tap time, so a recycled row reports the position it
                        // now shows; the row closes when there is no listener or the listener
                        // returns false.
                        if (mMenuItemClickListener == null
                                || !mMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                            closeRow(MenuRow.this);
                        }
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
                // The menu width is the sum of the item widths: items of 90 and 110 pixels give
                // 200.
                menuWidth += item.width;
            }
            addView(menuView);
        }

        /** 0 is closed, -menuWidth fully open. */
        void setOffset(float offset) {
            // Clamped to the range -menuWidth to 0: with a 200 pixel menu, -250 becomes -200 and
            // 30 becomes 0.
            offset = Math.max(-menuWidth, Math.min(0, offset));
            content.setTranslationX(offset);
            // The menu moves with the content, offset by menuWidth: content at -200 puts the menu
            // at 0, and content at -50 puts it at 150.
            menuView.setTranslationX(menuWidth + offset);
            menuView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Wraps each row of the caller's adapter in a MenuRow.
     */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled MenuRow is reused, and its current content is offered to the inner
            // adapter as convertView.
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            row.setContent(mAdapter.getView(position, row.content, row));
            row.position = position;
            if (row.menu == null && mMenuCreator != null) {
                row.buildMenu();
            }
            // Every bind shows the row closed, and clears mOpenRow when that row was the open one.
            closeRow(row);
            return row;
        }
    }
}
