/*
 * Keeps a stored map of known LED devices up to date from broadcasts that report a device as
 * online. Each broadcast carries a MAC and an IP address. The map is keyed by MAC and saved under
 * "online_devices". Every broadcast loads the stored map, updates or creates the entry for that
 * MAC, marks it online and writes the whole map back.
 */
package com.raltanor.fancyhome.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.uitl.SharePersistent;
import com.ixtavia.wifi.bean.LedDeviceBean;

import java.util.HashMap;

public class FancyHomeReceiver extends BroadcastReceiver
{

    private HashMap<String, LedDeviceBean> onlineModels;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        if (intent != null && intent.getAction().equals("android.led.fancyhome.action.online_devices"))
        {
            String[] data = intent.getStringArrayExtra("data");
            // Only a two-element array is accepted, with the MAC at index 0 and the IP at index 1;
            // any other shape is ignored.
            if (data != null && data.length == 2)
            {
                String mac = data[0];
                String ip = data[1];

                // The map is reloaded from storage on each broadcast, overwriting whatever the
                // field held before.
                onlineModels = (HashMap<String, LedDeviceBean>) SharePersistent.getObjectValue(
                        context,
                        "online_devices");

                LedDeviceBean online = null;
                if (onlineModels != null)
                {
                    online = onlineModels.get(mac);
                    if (online != null)
                    {
                        online.setIp(ip);
                        online.setOnline(true);
                    }
                    else
                    {
                        online = new LedDeviceBean(null, mac, ip, true);
                    }
                }
                else
                { // 初始化
                    onlineModels = new HashMap<String, LedDeviceBean>();
                    online = new LedDeviceBean(null, mac, ip, true);
                }

                // put replaces any earlier entry for the same MAC, so one device never appears
                // twice.
                onlineModels.put(mac, online);
                SharePersistent.setObjectValue(context, "online_devices", onlineModels);
            }
        }

    }

}
