/*
 * Caches the default display's pixel width and height in static fields when getInstance is first
 * called with an Activity. The static getters return 0 until that call.
 */
package com.raltanor.fancyhome.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenUtils
{
    private static int        width  = 0;

    private static int        height = 0;

    private static ScreenUtils instance = null;

    private ScreenUtils(Activity context)
    {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);//获取尺寸

        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    @SuppressWarnings("deprecation")
    public static ScreenUtils getInstance(Activity context)
    {
        // Later calls ignore their Activity, so the stored sizes stay those of the first
        // measurement, even after the screen rotates.
        if (instance == null)
        {
            instance = new ScreenUtils(context);
        }

        return instance;
    }

    public static int getWidth()
    {
        return width;
    }

    public static int getHeight()
    {
        return height;
    }
}
