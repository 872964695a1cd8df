/*
 * Stand-in for the Siemens backlight API, which no registry serves, so that GameCanvas compiles
 * and runs on other phones and emulators. It holds only the two calls GameCanvas makes, and both
 * do nothing.
 */
package com.siemens.mp.game;

public class Light {
    /** Would switch the display backlight on; does nothing here. */
    public static void setLightOn() {
    }

    /** Would switch the display backlight off; does nothing here. */
    public static void setLightOff() {
    }
}
