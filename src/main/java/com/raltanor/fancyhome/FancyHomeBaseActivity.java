/*
 * Base activity that ties a progress dialog to a running AsyncTask, so that closing the dialog
 * also stops the work. showProgressDialogWithTask records the task and then shows the dialog. The
 * cancel listener installed in onCreate and hideProgressDialogWithTask both cancel that recorded
 * task unless it is already cancelled. A second dialog, built here on first use by showDialogSelf,
 * is kept in a field. It is hidden between uses and dismissed in onDestroy.
 */
package com.raltanor.fancyhome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.common.BaseProgressActivity;
import com.common.task.BaseTask;
import com.ixtavia.ledhome.R;

public class FancyHomeBaseActivity extends BaseProgressActivity {
    @SuppressWarnings("rawtypes")
    private AsyncTask mTaskRunning;
    private boolean needReCreate = false;
    private Dialog selfDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener reads mTaskRunning when the dialog is cancelled, not when it is installed,
        // so it always cancels the task registered last by showProgressDialogWithTask.
        getmProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTaskRunning != null && !mTaskRunning.isCancelled())
                    mTaskRunning.cancel(true);
            }
        }

        );
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("rawtypes")
    public void showProgressDialogWithTask(AsyncTask runningTask, String msg) {
        // The task must be stored before the dialog appears, because a cancel arriving right after
        // show must already see it.
        mTaskRunning = runningTask;
        this.showProgressDialog(msg);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showProgressDialog(String msg) {
        Dialog dlg = getmProgressDialog(msg);
        if (dlg != null) {
            dlg.show();
        } else {
            // When no dialog comes back, createDialog builds one and the lookup is repeated before
            // showing.
            createDialog();
            getmProgressDialog(msg).show();
        }

    }

    /**
     * The message is changed by hiding the dialog and showing it again with the new text.
     */
    public void setMsg(String msg) {
        hideProgressDialog();
        showProgressDialog(msg);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void hideProgressDialogWithTask() {
        // cancel(true) lets AsyncTask interrupt the worker thread. hideProgressDialogWithTask
        // therefore stops the work as well as closing the dialog.
        if (mTaskRunning != null && !mTaskRunning.isCancelled())
            mTaskRunning.cancel(true);
        this.hideProgressDialog();

    }

    /**
     * The dialog is built only on the first call and reused later. Each call sets a new cancel
     * listener, so cancelling targets the task passed last.
     */
    public void showDialogSelf(final BaseTask task) {
        if (selfDialog == null) {
            selfDialog = new Dialog(this, R.style.dialog);
            View v = View.inflate(this, R.layout.dialog_progress, null);

            selfDialog.setContentView(v);
            selfDialog.setCancelable(true);
        }
        selfDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (task != null && !task.isCancelled())
                    task.cancel(true);
            }
        });
        selfDialog.show();
    }

    public void hideDialogSelf() {
        if (selfDialog != null) {
            // hide keeps the dialog object so the next showDialogSelf reuses it. Only onDestroy
            // dismisses it, before the window goes away.
            selfDialog.hide();
        }

    }

    @Override
    protected void onDestroy() {
        if (selfDialog != null) {
            selfDialog.dismiss();
        }
        super.onDestroy();
    }

}
