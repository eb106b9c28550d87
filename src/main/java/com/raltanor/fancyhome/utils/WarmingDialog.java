/*
 * Builds a confirm dialog from warming_dialog with a title and OK and cancel buttons, in one of
 * two forms. warmingDialog shows a message under the text_warming title. fillDialog inflates a
 * caller's layout into the content area and hands it back. Each call builds a new Dialog through
 * createDialog and stores it in mDialog before showing it. The listener is read when a button is
 * pressed, so it can be set before or after showing.
 */
package com.raltanor.fancyhome.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixtavia.ledhome.R;

/**
 * Confirm dialog (android.app.Dialog over R.layout.warming_dialog) with an OK and a cancel
 * button. Both dismiss it and then tell the listener.
 */
public class WarmingDialog {
    private Context mContext;
    private Dialog mDialog;
    private OnDialogButtonClickListener mListener;

    public interface OnDialogButtonClickListener {
        void onConfirmClick();

        void onCancelClick();
    }

    public WarmingDialog(Context context) {
        mContext = context;
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Shows the message; null button texts give text_ok and text_cancel.
     */
    public WarmingDialog warmingDialog(String message, String okText, String cancelText) {
        View view = createDialog(mContext.getString(R.string.text_warming), okText, cancelText);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvWarmingMessage);
        tvMessage.setText(message);
        // The message view is made visible only in this form; fillDialog leaves it as the layout
        // sets it.
        tvMessage.setVisibility(View.VISIBLE);
        mDialog.show();
        return this;
    }

    /**
     * Shows the layout under the title and returns the inflated layout.
     */
    public View fillDialog(int layoutRes, String title) {
        View view = createDialog(title, null, null);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.layoutWarmingContent);
        // The container is passed so that the content's layout params are read, but the content is
        // attached only by the next line.
        View contentView = LayoutInflater.from(mContext).inflate(layoutRes, container, false);
        container.addView(contentView);
        mDialog.show();
        return contentView;
    }

    private View createDialog(String title, String okText, String cancelText) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.warming_dialog, null);
        ((TextView) view.findViewById(R.id.tvWarmingTitle)).setText(title);
        Button btnOk = (Button) view.findViewById(R.id.btnWarmingOk);
        btnOk.setText(okText != null ? okText : mContext.getString(R.string.text_ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closed.
                mDialog.dismiss();
                if (mListener != null) {
                    mListener.onConfirmClick();
                }
            }
        });
        Button btnCancel = (Button) view.findViewById(R.id.btnWarmingCancel);
        btnCancel.setText(cancelText != null ? cancelText : mContext.getString(R.string.text_cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (mListener != null) {
                    mListener.onCancelClick();
                }
            }
        });
        // The Dialog is created after the buttons are wired; their click handlers reach it through
        // the field when tapped.
        mDialog = new Dialog(mContext, R.style.dialog_untran);
        mDialog.setContentView(view);
        return view;
    }
}
