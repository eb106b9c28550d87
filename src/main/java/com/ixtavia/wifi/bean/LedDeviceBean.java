/*
 * Serializable holder for one controller's name, MAC, IP and online flag. The MAC has no setter,
 * so it stays fixed once built, while the name, IP and online state can change. The fixed
 * serialVersionUID keeps stored copies readable across builds as long as the fields stay
 * compatible.
 */
package com.ixtavia.wifi.bean;

import java.io.Serializable;

/**
 * One LED controller: its user-given name, MAC, last known IP and whether it answered the last
 * search.
 */
public class LedDeviceBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String mac;
    private String ip;
    private boolean online;

    public LedDeviceBean(String name, String mac, String ip, boolean online) {
        this.name = name;
        this.mac = mac;
        this.ip = ip;
        this.online = online;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
