/*
 * Shows an alert dialog with a title, a message and one OK button whose label comes from string
 * resources.
 */
package com.raltanor.fancyhome.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixtavia.ledhome.R;

public class MyDialog
{
    public interface OnDialogClickListener
    {
        void onClick();
    }

    public static void normalDialog(Context mContext, String title, String msg, final OnDialogClickListener buttonClick)
    {

        new AlertDialog.Builder(mContext).setTitle(title)
                .setMessage(msg)
                .setPositiveButton(mContext.getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // With a listener, the listener runs; with a null listener, the dialog is
                        // dismissed explicitly.
                        if (buttonClick != null)
                            buttonClick.onClick();
                        else
                            dialog.dismiss();
                    }
                })
                .show();
    }
}
