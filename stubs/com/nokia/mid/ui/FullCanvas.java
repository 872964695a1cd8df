/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain MIDP 2.0 Canvas
 * that asks for full-screen mode, so the game can run on MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
