package com.raltanor.fancyhome.view.customlistview;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A frame holding one LoadMoreListView whose data is loaded page by page through an
 * ICommViewListener.
 */
public class TotiPotentListView extends FrameLayout {
    private LoadMoreListView mListView;
    private ICommViewListener mListener;

    public interface ICommViewListener {
        /** Runs off the main thread; returns the rows of the page (1 first). */
        List<Object> doInBackGround(int page);

        /** Runs on the main thread with what doInBackGround returned. */
        void callBackListData(List<Object> list);

        void onHeadRefresh();
    }

    public TotiPotentListView(Context context) {
        super(context);
        init(context);
    }

    public TotiPotentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TotiPotentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mListView = new LoadMoreListView(context);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCommViewListener(ICommViewListener listener) {
        mListener = listener;
    }

    public void setListViewDriver(int dividerHeight) {
        mListView.setDividerHeight(dividerHeight);
    }

    public LoadMoreListView getLoadMoreListView() {
        return mListView;
    }

    /**
     * Loads page 1: doInBackGround(1) in the background, then callBackListData on the main
     * thread.
     */
    public void initData() {
        new AsyncTask<Void, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(Void... params) {
                return mListener.doInBackGround(1);
            }

            @Override
            protected void onPostExecute(List<Object> list) {
                mListener.callBackListData(list);
            }
        }.execute();
    }
}
