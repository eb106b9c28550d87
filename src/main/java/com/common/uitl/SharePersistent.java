/*
 * Reads and writes values in one private SharedPreferences file named by PREFS_NAME, which is
 * looked up again from the given context on each call. Each write commits synchronously, so it
 * blocks until stored and a later read sees it. Objects are turned into bytes by Java
 * serialization and stored as Base64 text; getObjectValue reverses both steps and gives null when
 * the key is absent or reading fails, so callers cannot tell those two cases apart.
 */
package com.common.uitl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's store: strings, numbers, flags and any Serializable object in one SharedPreferences
 * file.
 */
public class SharePersistent {
    private static final String PREFS_NAME = "fancyhome";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void savePerference(Context context, String key, String value) {
        // commit blocks the calling thread until the file is written.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void savePerference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static String getPerference(Context context, String key) {
        // null when no string is stored under the key.
        return prefs(context).getString(key, null);
    }

    /** The stored number, or 1 (the lowest level) when none is stored. */
    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 1);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /** Stores a Serializable object; null removes the key. */
    public static void setObjectValue(Context context, String key, Object value) {
        if (value == null) {
            prefs(context).edit().remove(key).commit();
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the stream flushes its buffer, so bos holds the whole object before
            // toByteArray reads it.
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(value);
            oos.close();
            // NO_WRAP keeps the text on one line; getObjectValue must decode with the same flag.
            prefs(context).edit().putString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            // A value that cannot be serialized, such as one not implementing Serializable, is
            // logged here and any earlier value under the key stays in place.
            LogUtil.e(PREFS_NAME, "cannot store " + key + ": " + e.getMessage());
        }
    }

    /** The stored object, or null when the key is absent or unreadable. */
    public static Object getObjectValue(Context context, String key) {
        String data = prefs(context).getString(key, null);
        if (data == null) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which the outer
            // catch turns into null.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            try {
                return ois.readObject();
            } finally {
                // Closed in finally so the stream is released whether readObject returns or
                // throws.
                ois.close();
            }
        } catch (Exception e) {
            // A stored class that no longer matches its bytes also ends here and gives null.
            LogUtil.e(PREFS_NAME, "cannot read " + key + ": " + e.getMessage());
            return null;
        }
    }
}
