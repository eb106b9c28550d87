package com.common.task;

import com.common.net.NetResult;

import java.util.HashMap;

/**
 * Steps of a BaseTask: before, in the background, and after with its result (null on failure).
 */
public interface NetCallBack {
    void onPreCall();

    NetResult onDoInBack(HashMap<String, String> paramMap);

    void onFinish(NetResult result);
}
