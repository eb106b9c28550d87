/*
 * Holds a scene's timer settings: the on-timer's hour, minute, mode and mode text, the off-timer's
 * hour and minute, and an enable flag for each. Fields start at false, 0 and null until set.
 * toString prints both timers on one line, e.g. "TimerModelBean [on true 7:30 model 2 Fade, off
 * false 0:0]".
 */
package com.ixtavia.wifi.bean;

import java.io.Serializable;

/**
 * A scene's timers: the on-timer (time, mode and its text) and the off-timer, each with its
 * switch.
 */
public class TimerModelBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Whether the on-timer is enabled.
     */
    private boolean openTurnOn;
    /**
     * Whether the off-timer is enabled.
     */
    private boolean closeTurnOn;
    private int timerOnHour;
    private int timerOnMinute;
    private int timerOffHour;
    private int timerOffMinute;
    /**
     * Counted from 1 when taken from TimerSettingActivity's "model" result.
     */
    private int model;
    /**
     * The mode's label as it appeared in the spinner, kept for display.
     */
    private String modelText;

    public boolean isOpenTurnOn() {
        return openTurnOn;
    }

    public void setOpenTurnOn(boolean openTurnOn) {
        this.openTurnOn = openTurnOn;
    }

    public boolean isCloseTurnOn() {
        return closeTurnOn;
    }

    public void setCloseTurnOn(boolean closeTurnOn) {
        this.closeTurnOn = closeTurnOn;
    }

    public int getTimerOnHour() {
        return timerOnHour;
    }

    public void setTimerOnHour(int timerOnHour) {
        this.timerOnHour = timerOnHour;
    }

    public int getTimerOnMinute() {
        return timerOnMinute;
    }

    public void setTimerOnMinute(int timerOnMinute) {
        this.timerOnMinute = timerOnMinute;
    }

    public int getTimerOffHour() {
        return timerOffHour;
    }

    public void setTimerOffHour(int timerOffHour) {
        this.timerOffHour = timerOffHour;
    }

    public int getTimerOffMinute() {
        return timerOffMinute;
    }

    public void setTimerOffMinute(int timerOffMinute) {
        this.timerOffMinute = timerOffMinute;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getModelText() {
        return modelText;
    }

    public void setModelText(String modelText) {
        this.modelText = modelText;
    }

    @Override
    public String toString() {
        // Numbers are not padded, so 7:05 prints as 7:5.
        return "TimerModelBean [on " + openTurnOn + " " + timerOnHour + ":" + timerOnMinute + " model " + model + " "
                + modelText + ", off " + closeTurnOn + " " + timerOffHour + ":" + timerOffMinute + "]";
    }
}
