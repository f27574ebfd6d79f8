package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (served by no registry). The emulator has no
 * backlight, so setting the lights does nothing.
 */
public class DeviceControl {

    /**
     * Both arguments are ignored here, unlike Nokia's DeviceControl, which sets the brightness of
     * the given light.
     */
    public static void setLights(int num, int level) {
    }
}
