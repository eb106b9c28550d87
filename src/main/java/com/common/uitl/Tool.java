package com.common.uitl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

public class Tool {
    /** The protocol byte of one frame value (0x00 to 0xFF). */
    public static byte[] int2bytearray(int value) {
        return new byte[] { (byte) (value & 0xFF) };
    }

    public static void ToastShow(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ToastShow(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** Opens the system Wi-Fi settings. */
    public static void startWifi(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
