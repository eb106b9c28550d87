/*
 * Gives subclasses one progress dialog, built in onCreate and dismissed in onDestroy, with show
 * and hide calls that check for null and for the activity's state first. createDialog runs from
 * onCreate, so both getters return null until super.onCreate has run. The String getter sets the
 * message on that same dialog and returns it, and the task variants simply show or hide it.
 */
package com.common;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Base activity that owns one progress dialog, built in onCreate so subclasses can use it at once.
 */
public class BaseProgressActivity extends FragmentActivity {
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so subclass code after super.onCreate finds the dialog; a subclass that
        // overrides createDialog replaces this setup.
        createDialog();
    }

    protected void createDialog() {
        mProgressDialog = new ProgressDialog(this);
        // Back cancels the dialog, but a touch outside it does not.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    public ProgressDialog getmProgressDialog() {
        return mProgressDialog;
    }

    public ProgressDialog getmProgressDialog(String msg) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(msg);
        }
        return mProgressDialog;
    }

    public void showProgressDialog() {
        // Skipped once the activity is finishing, so no dialog is put on a window that is going
        // away.
        if (mProgressDialog != null && !isFinishing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        // Dismisses only a dialog that is showing, so a second call, or a call before any show,
        // does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @SuppressWarnings("rawtypes")
    public void showProgressDialogWithTask(AsyncTask task) {
        showProgressDialog();
    }

    public void hideProgressDialogWithTask() {
        hideProgressDialog();
    }

    /** Hook for subclasses that look up their views. */
    public void initView() {
    }

    public LinearLayout findLinearLayout(int id) {
        return (LinearLayout) findViewById(id);
    }

    public RelativeLayout findRelativeLayout(int id) {
        return (RelativeLayout) findViewById(id);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive the activity's window.
        hideProgressDialog();
        super.onDestroy();
    }
}
