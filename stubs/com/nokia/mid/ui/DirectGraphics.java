/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. drawImage maps the
 * flip and rotation manipulations onto MIDP 2.0 Graphics.drawRegion; setARGBColor sets the colour
 * (MIDP Graphics has no alpha, so the alpha byte is dropped).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /** Nokia rotations turn counter-clockwise and follow the flips; drawRegion turns clockwise after its mirror. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int turn = (360 - (manipulation & 0x0FFF) % 360) % 360;
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        if ((manipulation & FLIP_VERTICAL) != 0)
        {
            // a vertical flip is a horizontal one turned by 180 degrees
            mirror = !mirror;
            turn = (turn + 180) % 360;
        }
        int transform = mirror
            ? (turn == 0 ? Sprite.TRANS_MIRROR : turn == 90 ? Sprite.TRANS_MIRROR_ROT90
               : turn == 180 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_MIRROR_ROT270)
            : (turn == 0 ? Sprite.TRANS_NONE : turn == 90 ? Sprite.TRANS_ROT90
               : turn == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_ROT270);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                     anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void setARGBColor(int argb)
    {
        g.setColor(argb & 0xFFFFFF);
    }
}
