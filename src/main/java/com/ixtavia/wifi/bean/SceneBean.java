/*
 * Serializable record of one scene: its name, picture bytes, type, devices keyed by MAC and timer.
 * Equality and the hash come from the name alone, so a scene matches any other scene of the same
 * name in lists and sets even when picture, devices or timer differ.
 */
package com.ixtavia.wifi.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A scene: name, picture bytes, type (0 built-in, 1 custom), its devices keyed by MAC and its
 * timer. Two scenes are the same scene when their names are equal.
 */
public class SceneBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private byte[] img;
    private int sceneType;
    /**
     * Null until setOnlineDevices is called, since neither constructor sets it.
     */
    private HashMap<String, LedDeviceBean> onlineDevices;
    /**
     * Null until setTimer is called.
     */
    private TimerModelBean timer;

    /**
     * Leaves name, img, devices and timer null and the type at 0.
     */
    public SceneBean() {
    }

    public SceneBean(String name, byte[] img, int sceneType) {
        this.name = name;
        this.img = img;
        this.sceneType = sceneType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the array itself, so writing into it changes this scene.
     */
    public byte[] getImg() {
        return img;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public HashMap<String, LedDeviceBean> getOnlineDevices() {
        return onlineDevices;
    }

    public void setOnlineDevices(HashMap<String, LedDeviceBean> onlineDevices) {
        this.onlineDevices = onlineDevices;
    }

    public TimerModelBean getTimer() {
        return timer;
    }

    public void setTimer(TimerModelBean timer) {
        this.timer = timer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SceneBean)) {
            return false;
        }
        String other = ((SceneBean) o).name;
        // Two unnamed scenes are equal, and a named scene never equals an unnamed one.
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal names give equal hashes, and a null name gives 0. Renaming
        // a scene held in a HashSet or used as a HashMap key changes its hash, so remove it before
        // setName and add it back after.
        return name == null ? 0 : name.hashCode();
    }
}
