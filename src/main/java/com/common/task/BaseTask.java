/*
 * Runs a NetCallBack's three steps as an AsyncTask: onPreCall on the calling thread before the
 * work, onDoInBack on the background thread, and onFinish with that result afterwards.
 */
package com.common.task;

import android.os.AsyncTask;

import com.common.net.NetResult;

import java.util.HashMap;

/**
 * AsyncTask that hands its three steps to a NetCallBack.
 */
public class BaseTask extends AsyncTask<HashMap<String, String>, Void, NetResult> {
    private final NetCallBack callBack;

    public BaseTask(NetCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        callBack.onPreCall();
    }

    @Override
    protected NetResult doInBackground(HashMap<String, String>... params) {
        // Only the first map is passed on; with no argument at all, an empty map takes its place.
        return callBack.onDoInBack(params.length > 0 ? params[0] : new HashMap<String, String>());
    }

    @Override
    protected void onPostExecute(NetResult result) {
        callBack.onFinish(result);
    }
}
