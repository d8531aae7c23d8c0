/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The backlight
 * is the phone's own hardware, which the emulator does not have, so this plain stand-in only lets
 * the calls run.
 */
package com.nokia.mid.ui;

/**
 * Nokia's class also has flashLights, startVibra and stopVibra.
 */
public class DeviceControl {

    /** Set light <code>num</code> to <code>level</code> percent; there is no light to set. */
    public static void setLights(int num, int level) {
    }
}
