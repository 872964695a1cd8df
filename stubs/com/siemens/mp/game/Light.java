package com.siemens.mp.game;

/**
 * Stand-in for the Siemens backlight API, so that code calling it compiles and runs on other
 * phones and emulators. It holds only the two calls GameCanvas makes, and both do nothing.
 */
public class Light {
    /** Would switch the display backlight on; does nothing here. */
    public static void setLightOn() {
    }

    /** Would switch the display backlight off; does nothing here. */
    public static void setLightOff() {
    }
}
