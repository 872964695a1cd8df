/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that draws through the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
