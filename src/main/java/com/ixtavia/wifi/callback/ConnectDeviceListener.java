package com.ixtavia.wifi.callback;

/**
 * Told whether a connection attempt to the LED controller succeeded.
 */
public interface ConnectDeviceListener {
    void onConnect(boolean isSuccess);
}
