/*
 * Application class that registers the crash handler and keeps a static reference to itself, which
 * getApp returns. getApp returns null until onCreate has run. The class also stores the default
 * auto-wifi name in shared preferences under the key "auto_wifi", and builds the numbered
 * scene-image map.
 */
package com.raltanor.fancyhome;

import android.app.Application;
import android.graphics.drawable.Drawable;

import com.common.uitl.SharePersistent;
import com.ixtavia.ledhome.R;
import com.raltanor.fancyhome.utils.CrashHandler;

import java.util.HashMap;

public class SubApp extends Application {
    public boolean isConnect = false;
    private static SubApp app = null;
    private static final String autowifiSaveKey = "auto_wifi";

    @Override
    public void onCreate() {
        super.onCreate();
        // 注册crashHandler
        CrashHandler.getInstance().init(this);
        isConnect = false;
        // The static reference is set last, after the crash handler is ready, so getApp never
        // hands out an instance that is only half set up.
        app = this;
    }

    public void setDefaultAutoWifiName(String name) {
        SharePersistent.savePerference(this, autowifiSaveKey, name);
    }

    public String getDefaultAutoWifiName() {
        return SharePersistent.getPerference(this, autowifiSaveKey);
    }

    public static SubApp getApp() {
        return app;
    }


    public static String tag = "FancyHome";

    /**
     * Builds a fresh map on every call, with keys 1 to 11, each paired with a drawable loaded from
     * resources. For example, key 1 gives bed_room and key 11 gives romantic. The order matches
     * the preset scenes in AddSceneActivity.
     */
    public HashMap<Integer, Drawable> getSceneDrawables() {
        HashMap<Integer, Drawable> map = new HashMap<Integer, Drawable>();
        map.put(1, getDrawableByResId(R.drawable.bed_room));
        map.put(2, getDrawableByResId(R.drawable.living_room));
        map.put(3, getDrawableByResId(R.drawable.wash_room));
        map.put(4, getDrawableByResId(R.drawable.kitchen));
        map.put(5, getDrawableByResId(R.drawable.restaurant));
        map.put(6, getDrawableByResId(R.drawable.work_place));
        map.put(7, getDrawableByResId(R.drawable.study));
        map.put(8, getDrawableByResId(R.drawable.enter));
        map.put(9, getDrawableByResId(R.drawable.sport));
        map.put(10, getDrawableByResId(R.drawable.retting));
        map.put(11, getDrawableByResId(R.drawable.romantic));

        return map;
    }

    private Drawable getDrawableByResId(int resId) {
        return getResources().getDrawable(resId);
    }

}
