/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulator has no
 * backlight, so setLights only keeps the level asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    static int lights;

    public static void setLights(int num, int level)
    {
        lights = level;
    }
}
