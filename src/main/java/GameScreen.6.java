import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

// Drawing of the menu and scrolling background, text and resource loading, clip rectangle handling, and saved settings.
public class GameScreen extends FullCanvas implements Runnable, CommandListener
{
    public static final int LEVEL_MENU = 4;

    public static TheMidlet midlet;
    public static GameScreen instance;

    public static volatile boolean running = true;
    public static volatile boolean running2 = false;
    public static volatile Thread gameThread = null;

    public static long lastTickTime;
    public static boolean busy;

    public static volatile boolean repaintPending;
    public static volatile int state;
    public static int lives = 0;

    public static int frameCounter2;
    public static int frameCount;

    public static int screenWidth;
    public static int screenHeight;
    public static int screenWidth2;
    public static int screenHeight2;

    public static int[][] levelData;
    public static Random random;

    /**
     * Toggles between 0 and 1.
     */
    public static int blinkPhase = 0x0;

    public static Image coinIcon;
    public static Image keyIcon;
    public static Image bottomBarImage;
    public static Image menuButtonImage;
    public static Image hudBadgeImage;
    public static Image hudBadgeTwoImage;
    public static Image bookIcon;
    /**
     * Recomputed by each draw of the options menu.
     */
    public static int menuCount = 8;
    public static Image[] itemImages;
    public static Image[] iconSet;
    public static Image[] sizeIcons;
    public static Image[] invulIcons;

    public static int animPhase2;
    public static int menuAnimOffset;
    public static int menuAnimStartY;
    public static int menuCursorX;
    public static int menuCursorY;
    public static int jitterX;
    public static int jitterY;
    public static int menuHoldTicks;
    public static int animOffset;
    public static int cursorRow2;

    public static int menuOffset;
    public static int lastMode;
    public static int menuDirty; // 0 = main menu, otherwise the options menu

    public static boolean hasSave;
    public static boolean audioEnabled;
    public static boolean musicEnabled;
    public static boolean lightsEnabled;
    public static boolean flashEnabled;
    public static boolean godMode;

    public static int difficulty;
    public static int border;

    // bit mask of the rows shown in the options menu
    public static int menuFlags = 0x00A0;

    /**
     * Kept within 0..100 so it fits the one byte savePrefs stores.
     */
    public static int volume = 50;

    public static char[][] charTable;
    public static int[] indexTable; // start offsets of the chunks in the open resource file

    public static DataInputStream inputStream;
    /**
     * -1 means no file is open.
     */
    public static int streamPosition = -1;
    public static String currentResource;

    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    /**
     * The major axis steps 10 pixels per segment and the minor axis steps proportionally, raised
     * to 5 when under 3. For (0,0) to (100,30), xoffset is 10 and yoffset is 3.
     */
    public static final void drawSparkLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        //obtain necessary offsets
        int xoffset;
        int yoffset;

        if (Math.abs(x1 - x2) < Math.abs(y1 - y2))
        {
            yoffset = (y1 < y2) ? 10 : -10;
            xoffset = (10 * Math.abs(x1 - x2) / Math.abs(y1 - y2));
            if (xoffset < 3)
                xoffset = 5;
            xoffset *= (x1 < x2) ? 1 : -1;
        }
        else
        {
            xoffset = (x1 < x2) ? 10 : -10;
            yoffset = (10 * Math.abs(y1 - y2) / Math.abs(x1 - x2));
            if (yoffset < 3)
                yoffset = 5;

            yoffset *= (y1 < y2) ? 1 : -1;
        }

        //draw spark line
        int tx;
        int ty;

        final int[] colors = new int[]{0x80C0C0, 0x8080FF, 0xC0FFEE};

        int dx;
        int dy;
        for (int i = 0; i < 2; ++i)
        {
            tx = x1;
            // The second strand starts 2 pixels higher than the first.
            ty = y1 - (i << 1);

            // Segments stop once within 20 pixels (Manhattan distance) of the end, and the final
            // segment joins the end point exactly.
            while ((Math.abs(tx - x2) + Math.abs(ty - y2)) > 20)
            {
                // The remainder keeps the sign of nextInt, so jitter is symmetric: -4..4 for an
                // offset of 10 and -1..1 for an offset of 3.
                dx = xoffset + (random.nextInt() % ((Math.abs(xoffset) + 1) >> 1));
                dy = yoffset + (random.nextInt() % ((Math.abs(yoffset) + 1) >> 1));

                // A segment that would leave the endpoints' box widened by 10 pixels is reflected
                // back.
                if (x1 < x2)
                {
                    if (((tx + dx) > (x2 + 10)) ||
                        ((tx + dx) < (x1 - 10)))
                    {
                        dx = -dx;
                    }
                }
                else
                {
                    if ((tx + dx) < (x2 - 10) ||
                        (tx + dx) > (x1 + 10))
                    {
                        dx = -dx;
                    }
                }

                if (y1 < y2)
                {
                    if (((ty + dy) > (y2 + 10)) ||
                        ((ty + dy) < (y1 - 10)))
                    {
                        dy = -dy;
                    }
                }
                else
                {
                    if ((ty + dy) < (y2 - 10) ||
                        (ty + dy) > (y1 + 10))
                    {
                        dy = -dy;
                    }
                }

                // The two coloured edges sit across the main direction: above and below for mostly
                // horizontal lines, left and right otherwise.
                if (Math.abs(xoffset) == 10)
                {
                    g.setColor(colors[0]);
                    g.drawLine(tx,
                               ty + 1,
                               tx + dx,
                               ty + dy + 1);

                    g.setColor(colors[1]);
                    g.drawLine(tx,
                               ty - 1,
                               tx + dx,
                               ty + dy - 1);
                }
                else
                {
                    g.setColor(colors[0]);
                    g.drawLine(tx + 1,
                               ty,
                               tx + dx + 1,
                               ty + dy);

                    g.setColor(colors[1]);
                    g.drawLine(tx - 1,
                               ty,
                               tx + dx - 1,
                               ty + dy);
                }

                g.setColor(colors[2]);
                g.drawLine(tx, ty, tx + dx, ty + dy);

                tx += dx;
                ty += dy;
            }

            if (Math.abs(xoffset) == 10)
            {
                g.setColor(colors[0]);
                g.drawLine(tx,
                           ty + 1,
                           x2,
                           y2 + 1);

                g.setColor(colors[1]);
                g.drawLine(tx,
                           ty - 1,
                           x2,
                           y2 - 1);
            }
            else
            {
                g.setColor(colors[0]);
                g.drawLine(tx + 1,
                           ty,
                           x2 + 1,
                           y2);

                g.setColor(colors[1]);
                g.drawLine(tx - 1,
                           ty,
                           x2 - 1,
                           y2);
            }

            g.setColor(colors[2]);
            g.drawLine(tx, ty, x2, y2);
        }
    }

    public static final void drawScrollingBackground(Graphics g)
    {
        final int s = (hudBadgeImage != null ? hudBadgeImage.getWidth() : 80);

        if (state == LEVEL_MENU || true)
        {
            // The high nibble of animPhase2 counts frames left to wait, and the low bits hold the
            // phase 1 to 4. After each step the count is 4, so the velocity changes every fifth
            // frame.
            if ((animPhase2 & 0xF0) > 0)
                animPhase2 -= 0x10;
            else
            {
                // Phase 1 raises the x speed to 8, phase 2 raises the y speed to 8, phase 3 lowers
                // x to -8, and phase 4 lowers y to -8 and wraps to phase 1. Any other low value,
                // including the starting 0, acts as phase 4.
                if (animPhase2 == 0x01)
                {
                    ++menuAnimOffset;
                    if (menuAnimOffset == 8)
                        ++animPhase2;
                }
                else if (animPhase2 == 0x02)
                {
                    ++menuAnimStartY;
                    if (menuAnimStartY == 8)
                        ++animPhase2;
                }
                else if (animPhase2 == 0x03)
                {
                    --menuAnimOffset;
                    if (menuAnimOffset == -8)
                        ++animPhase2;
                }
                else
                {
                    --menuAnimStartY;
                    if (menuAnimStartY == -8)
                        animPhase2 = 0x01;
                }

                animPhase2 += 0x40; //4 frames in-between
            }

            menuCursorX += menuAnimOffset;
            menuCursorY += menuAnimStartY;

            // Keeps the offset in (-s, 0] so the first tile starts at or left of the screen edge.
            // One correction is enough only while the speed stays within s, and speeds here never
            // exceed 8.
            if (menuCursorX <= -(s))
                menuCursorX += (s);
            else if (menuCursorX > 0)
                menuCursorX -= (s);

            if (menuCursorY <= -(s))
                menuCursorY += (s);
            else if (menuCursorY > 0)
                menuCursorY -= (s);
        }

        // Both images are tiled at hudBadgeImage's width, so hudBadgeTwoImage must have the same
        // width.
        for (int y = menuCursorY; y < screenHeight; y += s)
        {
            for (int x = menuCursorX; x < screenWidth; x += s)
            {
                if (state == LEVEL_MENU)
                {
                    if (hudBadgeTwoImage != null)
                    {
                        g.drawImage(hudBadgeTwoImage,
                                    x,
                                    y,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        // The fallback is a 2x2 checker of 40-pixel squares, matching the fallback
                        // s of 80.
                        g.setColor(0xFFDC94);
                        g.fillRect(x, y, 40, 40);
                        g.fillRect(x + 40, y + 40, 40, 40);

                        g.setColor(0xFFCC66);
                        g.fillRect(x + 40, y, 40, 40);
                        g.fillRect(x, y + 40, 40, 40);
                    }
                }
                else
                {
                    if (hudBadgeImage != null)
                    {
                        g.drawImage(hudBadgeImage,
                                    x,
                                    y,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        g.setColor(0x04B0D3);
                        g.fillRect(x, y, 40, 40);
                        g.fillRect(x + 40, y + 40, 40, 40);

                        g.setColor(0x23A4CE);
                        g.fillRect(x + 40, y, 40, 40);
                        g.fillRect(x, y + 40, 40, 40);
                    }
                }
            }
        }
    }

    public static final void drawMenu(Graphics g, int mode)
    {
        drawScrollingBackground(g);

        int y0 = -30 + ((screenHeight2 + 30 - coinIcon.getHeight() - bottomBarImage.getHeight()) >> 1);
        // With screenWidth2 176, leftX is 4 and columnX is 89, so the 83-pixel item column keeps
        // the same margin on the right as the logo on the left.
        int leftX = (screenWidth2 - 160) >> 2;
        int columnX = screenWidth2 - leftX - 83;

        if (menuDirty == 0)
        {
            if (bookIcon == null)
                return;

            // When showFirst is false, item 0 is skipped and the rows start from item 1.
            boolean showFirst = !(levelData[0][11] == 0 && lastMode != 1);
            int logoY = y0;

            // In mode 1, a cursorRow2 of -1 slides the logo itself.
            if (mode != 1)
                g.drawImage(coinIcon, leftX, logoY, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(coinIcon, cursorRow2 == -1 ? menuOffset : leftX, logoY, Graphics.TOP | Graphics.LEFT);

            g.drawImage(keyIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(bottomBarImage, 0,
                        screenHeight2 - bottomBarImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);

            // Mode 0 shows all 7 items. Other modes show the first cursorRow2 items and then slide
            // in the next one at menuOffset, horizontally in mode 1 and vertically in mode 2.
            int n = (mode == 0) ? 7 : cursorRow2;
            int i = showFirst ? 0 : 1;
            while (i < n)
            {
                int itemX = columnX + ((83 - itemImages[i].getWidth()) >> 1);

                // Flips once per drawn item on frames where the background counter is zero.
                if ((animPhase2 & 0xF0) == 0)
                    blinkPhase = 1 - blinkPhase;

                // menuHoldTicks is the index of the highlighted item; highlighting happens only in
                // mode 0.
                if (i == menuHoldTicks && mode == 0)
                {
                    // selected item: cursor arrows on both sides joined by sparks
                    int rightX = columnX - 5 + ((83 + itemImages[i].getWidth()) >> 1);
                    g.drawImage(itemImages[i], itemX, y0, Graphics.TOP | Graphics.LEFT);

                    // arrowY centres the cursor icon vertically on the item. The mirrored copy at
                    // rightX ends 5 pixels inside the item's right edge.
                    int arrowY = (itemImages[i].getHeight() - bookIcon.getHeight()) / 2;
                    drawSparkLine(g, itemX + 4, y0 + arrowY + 2, rightX, y0 + arrowY);
                    drawSparkLine(g, itemX + 4, y0 + arrowY + bookIcon.getHeight() - 2, rightX, y0 + 28 - 2);

                    g.drawImage(bookIcon, itemX, y0 + arrowY, Graphics.TOP | Graphics.LEFT);
                    DirectUtils.getDirectGraphics(g).drawImage(bookIcon, rightX, y0 + arrowY,
                                                               Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                else
                {
                    // The offsets are -4..4 and -2..2, rerolled every frame, so unselected items
                    // shake.
                    jitterX = random.nextInt() % 5;
                    jitterY = random.nextInt() % 3;
                    g.drawImage(itemImages[i], itemX + jitterX, y0 + jitterY, Graphics.TOP | Graphics.LEFT);
                }

                i++;
                y0 += 28;
            }

            // item sliding in
            if (mode == 1 && n >= 0)
                g.drawImage(itemImages[i], menuOffset, y0, Graphics.TOP | Graphics.LEFT);
            else if (mode == 2)
                g.drawImage(itemImages[i], columnX + ((83 - itemImages[i].getWidth()) >> 1), menuOffset, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            //must find the widest label and the widest value icon
            int maxLabelWidth = 0;
            for (int i = 0; i < iconSet.length; ++i)
            {
                if (iconSet[i].getWidth() > maxLabelWidth)
                    maxLabelWidth = iconSet[i].getWidth();
            }

            int maxIconWidth = 0;
            for (int i = 0; i < invulIcons.length; ++i)
            {
                if (invulIcons[i].getWidth() > maxIconWidth)
                    maxIconWidth = invulIcons[i].getWidth();
            }
            for (int i = 0; i < sizeIcons.length; ++i)
            {
                if (sizeIcons[i].getWidth() > maxIconWidth)
                    maxIconWidth = sizeIcons[i].getWidth();
            }

            // With room for the logo plus the widest label, the widest value and 8 pixels, the
            // logo is shown. x0 is a quarter of the free space, used both as the left margin and
            // as the gap after the logo. For width 176, labels 60, values 30 and logo 40, the free
            // space is 38, x0 is 9 and the labels start at 58. Otherwise there is no logo, and the
            // block is centred with a 4-pixel gap.
            boolean wideCap = (screenWidth2 - maxLabelWidth - maxIconWidth - 8 - coinIcon.getWidth()) > 0;

            int x0;
            int slideX;
            if (wideCap)
            {
                x0 = (screenWidth2 - maxLabelWidth - maxIconWidth - 8 - coinIcon.getWidth()) >> 2;
                slideX = (x0 << 1) + coinIcon.getWidth();
            }
            else
            {
                x0 = (screenWidth2 - maxLabelWidth - 4 - maxIconWidth) >> 1;
                slideX = x0;
            }

            maxLabelWidth += 4;

            if (wideCap)
                g.drawImage(coinIcon, x0, y0, Graphics.TOP | Graphics.LEFT);

            g.drawImage(bottomBarImage, 0,
                        screenHeight2 - bottomBarImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuButtonImage, screenWidth2 - menuButtonImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);

            int topY = y0;
            int cursorRightX = slideX + maxLabelWidth + maxIconWidth;

            // menuCount counts the visible rows including the last one, so animOffset runs from 0
            // to menuCount - 1, with rows 23 pixels apart.
            menuCount = 1;
            int gap2 = 1;

            if ((menuFlags & 0x01) != 0)
            {
                g.drawImage(iconSet[0], slideX, y0, Graphics.TOP | Graphics.LEFT);
                // Icon 0 means on and icon 1 means off. Music and sound show on only when hasSave
                // is also set.
                g.drawImage(invulIcons[hasSave & musicEnabled ? 0 : 1],
                            slideX + maxLabelWidth, y0 + gap2, Graphics.TOP | Graphics.LEFT);
                y0 += 23;
                menuCount++;
            }

            if ((menuFlags & 0x02) != 0)
            {
                g.drawImage(iconSet[1], slideX, y0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(invulIcons[hasSave & audioEnabled ? 0 : 1],
                            slideX + maxLabelWidth, y0 + gap2, Graphics.TOP | Graphics.LEFT);
                y0 += 23;
                menuCount++;
            }

            if ((menuFlags & 0x04) != 0)
            {
                // volume bar
                g.drawImage(iconSet[2], slideX, y0, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xFF8032);
                g.fillRect(slideX + iconSet[2].getWidth() + 8, y0 + 5, 22, 3);

                // The track is 22 pixels long; a volume of 50 puts the knob centre at 11.
                int knobX = slideX + iconSet[2].getWidth() + 8 + volume * 22 / 100;
                g.setColor(0xFFC052);
                g.fillRect(knobX - 2, y0 + 2, 4, 8);

                y0 += 23;
                menuCount++;
            }

            if ((menuFlags & 0x08) != 0)
            {
                g.drawImage(iconSet[3], slideX, y0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(invulIcons[flashEnabled ? 0 : 1],
                            slideX + maxLabelWidth, y0 + 1, Graphics.TOP | Graphics.LEFT);
                y0 += 23;
                menuCount++;
            }

            if ((menuFlags & 0x10) != 0)
            {
                g.drawImage(iconSet[4], slideX, y0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(invulIcons[lightsEnabled ? 0 : 1],
                            slideX + maxLabelWidth, y0 + 1, Graphics.TOP | Graphics.LEFT);
                y0 += 23;
                menuCount++;
            }

            if ((menuFlags & 0x20) != 0)
            {
                g.drawImage(iconSet[5], slideX, y0, Graphics.TOP | Graphics.LEFT);
                // border indexes sizeIcons directly, so it must stay within that array's length,
                // including values restored by loadPrefs.
                g.drawImage(sizeIcons[border],
                            slideX + maxLabelWidth - 1, y0 + gap2, Graphics.TOP | Graphics.LEFT);
                y0 += 23;
                menuCount++;
            }

            if ((menuFlags & 0x40) != 0)
            {
                g.drawImage(iconSet[6], slideX, y0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(invulIcons[godMode ? 0 : 1],
                            slideX + maxLabelWidth, y0 + gap2, Graphics.TOP | Graphics.LEFT);
                y0 += 23;
                menuCount++;
            }

            // the last row has no value icon, so the right arrow sits just after its label
            if (animOffset == menuCount - 1)
                cursorRightX = slideX + iconSet[7].getWidth();

            // last option
            g.drawImage(iconSet[7], slideX, y0, Graphics.TOP | Graphics.LEFT);

            final int gapY = 7;
            g.drawImage(bookIcon, slideX - 5, topY + animOffset * 23 - gapY, Graphics.TOP | Graphics.LEFT);
            DirectUtils.getDirectGraphics(g).drawImage(bookIcon, cursorRightX, topY + animOffset * 23 - gapY,
                                                       Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Layout, with all multi-byte counts little-endian: 2 bytes string count, 2 bytes longest
     * string length, 1 byte range count, then per range a first code, a code count and a 2-byte
     * first char. Then 2 bytes are skipped, followed by a 2-byte count of 2-byte entries that are
     * also skipped, and then the strings.
     */
    public static final void loadText(String filename)
    {
        try
        {
            InputStream din = new ByteArrayInputStream(readBytes(filename, -1));
            int counter;
            int count1;
            int count2;
            int count3;
            char[] charTable2;

            /* read n strings */
            charTable = new char[din.read() & 0x000000FF | (din.read() & 0x000000FF) << 8][];

            int messageMaxLen = din.read() & 0x000000FF | (din.read() & 0x000000FF) << 8;

            // triples of (first code, code count, first char)
            int ranges[] = new int[din.read() * 3];

            for (count1 = 0; count1 < ranges.length; count1 += 3)
            {
                ranges[count1] = din.read() & 0x000000FF;
                ranges[count1 + 1] = din.read() & 0x000000FF;

                ranges[count1 + 2] = (din.read() & 0x000000FF) | ((din.read() & 0x000000FF) << 8);
            }

            din.read();
            din.read();
            counter = din.read() & 0x000000FF | (din.read() & 0x000000FF) << 8;

            for (count1 = 0; count1 < (counter << 1); ++count1)
            {
                din.read();
            }

            charTable2 = new char[messageMaxLen];

            /* read n strings, each terminated by 0xFF, and decode */
            for (count1 = 0; count1 < charTable.length; count1++)
            {
                count2 = 0;
                while ((count3 = din.read() & 0x000000FF) != 0x000000FF)
                {
                    int r;
                    // Finds the first range holding the byte. With range (10, 5, 0x0410), byte 12
                    // decodes to 0x0412.
                    for (r = 0; r < ranges.length && ((count3 < ranges[r]) || (count3 >= (ranges[r] + ranges[r + 1]))); r += 3)
                    {
                    }

                    // A byte in no range, or a string longer than messageMaxLen, throws here. The
                    // catch ends loading and leaves the remaining entries of charTable null.
                    charTable2[count2++] = (char) (count3 - ranges[r] + ranges[r + 2]);
                }

                charTable[count1] = new char[count2];
                System.arraycopy(charTable2, 0, charTable[count1], 0, count2);
            }

            din.close();
        }
        catch (Exception e)
        {
        }
    }

    public static final char[] getText(int n)
    {
        // charTable is allocated before the strings are decoded, so a load that fails partway is
        // not retried.
        if (charTable == null)
        {
            loadText("/text.bin");
        }
        return charTable[n];
    }

    /**
     * A negative index reads the whole file; otherwise one chunk is read through the index table.
     */
    public static final byte[] readBytes(String filename, int index)
    {
        if (index >= 0)
        {
            return readChunk(filename, index);
        }

        return readWholeResource(filename);
    }

    /**
     * Bytes pass through chars 0..255 and back unchanged. A missing resource gives an empty array,
     * which loadImage returns as null.
     */
    public static final byte[] readWholeResource(String filename)
    {
        InputStream is = null;
        StringBuffer sb = null;

        try
        {
            is = (((Object) midlet).getClass()).getResourceAsStream(filename);
            sb = new StringBuffer();

            int len = 0;

            while ((len = is.read()) != -1)
            {
                sb.append((char) len);
            }

            is.close();
        }
        catch (Exception ex)
        {
        }

        byte[] result = new byte[sb.length()];
        int len;

        for (len = result.length - 1; len >= 0; len--)
        {
            result[len] = (byte) sb.charAt(len);
        }

        return result;
    }

    public static final Image loadImage(String filename, int index)
    {
        byte[] image = readBytes(filename, index);

        if (image == null || image.length == 0)
            return null;

        return Image.createImage(image, 0, image.length);
    }

    public static final void openResource(String filename)
    {
        // Asking for the file that is already open does not rewind it; readChunk clears
        // currentResource when it needs a rewind.
        if (filename.equals(currentResource))
            return;

        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }

            currentResource = filename;
            inputStream = new DataInputStream(((Object) midlet).getClass().getResourceAsStream(filename));

            // the first offset is also the size of the index table
            streamPosition =
                inputStream.read() +
                (inputStream.read() << 8) +
                (inputStream.read() << 16) +
                (inputStream.read() << 24);

            // Each entry is a 4-byte little-endian offset. A first value of 12 gives 3 entries:
            // chunk 0 spans 12 to indexTable[1], and chunk 1 spans indexTable[1] to indexTable[2].
            // The table is exactly indexTable[0] bytes long, so after it is read streamPosition
            // equals the bytes consumed.
            indexTable = new int[streamPosition >> 2];

            indexTable[0] = streamPosition;

            for (int i = 1; i < indexTable.length; i++)
            {
                indexTable[i] =
                    inputStream.read() +
                    (inputStream.read() << 8) +
                    (inputStream.read() << 16) +
                    (inputStream.read() << 24);
            }
        }
        catch (Exception e)
        {
        }
    }

    public static final void closeResource()
    {
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }

            inputStream = null;
            indexTable = null;
            currentResource = null;
            streamPosition = -1;
        }
        catch (Exception e)
        {
        }
    }

    public static final void reserved(String filename)
    {
    }

    /**
     * Returns the bytes between indexTable[index] and indexTable[index + 1], or null if anything
     * fails. Valid indices therefore run from 0 to indexTable.length - 2.
     */
    public static final byte[] readChunk(String filename, int index)
    {
        byte data[] = null;

        try
        {
            boolean alreadyOpened = false;
            String lastResource = currentResource;

            // A different file is opened only for this read. alreadyOpened marks that it must be
            // closed afterwards and the previously open file reopened, so a caller streaming one
            // file can read from another in between.
            if (inputStream == null || streamPosition == -1
                || !filename.equals(lastResource))
            {
                openResource(filename);
                alreadyOpened = true;
            }

            int start = indexTable[index];
            int end = indexTable[index + 1];

            // The stream only moves forward, so a chunk behind the current position needs a fresh
            // open. Clearing currentResource stops openResource from returning early on the same
            // name.
            if (start < streamPosition)
            {
                // move to the beginning of file
                currentResource = null;
                openResource(filename);
            }

            // The skip is relative to the current position: from position 40 to a chunk at 100 it
            // skips 60 bytes.
            inputStream.skip(start - streamPosition);

            data = new byte[end - start];

            inputStream.readFully(data);

            // The next call relies on streamPosition equalling the bytes consumed to decide
            // whether to skip or rewind.
            streamPosition = end;

            if (alreadyOpened)
            {
                closeResource();

                // The reopened file is positioned just after its index table, not where it was
                // before this call.
                if (lastResource != null)
                {
                    openResource(lastResource);
                }
            }
        }
        catch (Exception e)
        {
        }

        System.gc();

        return data;
    }

    /**
     * A negative origin shrinks the size so the far edge stays put: x -10 with w 30 becomes x 0
     * with w 20. Negative sizes become 0.
     */
    public static final void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        if (w < 0) { w = 0; }
        if (h < 0) { h = 0; }

        g.setClip(x, y, w, h);
    }

    public static final void saveClip(Graphics g, int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;

        setClipRect(g, x, y, w, h);
    }

    /**
     * Intersects with the stored rectangle, not the Graphics clip, and leaves the stored rectangle
     * unchanged. Stored (0,0,100,100) with (50,80,100,50) gives (50,80,50,20).
     */
    public static final void intersectClip(Graphics g, int x, int y, int w, int h)
    {
        int x0 = Math.max(clipX, x);
        int y0 = Math.max(clipY, y);

        setClipRect(g, x0, y0, Math.min(clipX + clipWidth, x + w) - x0, Math.min(clipY + clipHeight, y + h) - y0);
    }

    /**
     * Entries 0-3 hold the clip the Graphics reports, and entries 4-7 hold the stored rectangle.
     */
    public static final int[] getClipState(Graphics g)
    {
        int[] clip = new int[8];

        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();

        clip[4] = clipX;
        clip[5] = clipY;
        clip[6] = clipWidth;
        clip[7] = clipHeight;

        return clip;
    }

    /**
     * Only entries 0-3 are read, so the stored rectangle becomes the Graphics clip captured
     * earlier.
     */
    public static final void restoreClip(Graphics g, int[] clip)
    {
        saveClip(g, clip[0], clip[1], clip[2], clip[3]);

        setClipRect(g, clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Each open needs its own close, so closing until RecordStoreNotOpenException releases every
     * open. Any other exception just retries.
     */
    public static void closeStore(RecordStore rs)
    {
        boolean closed = false;
        if (rs == null)
            return;
        // close until the store reports it is no longer open
        while (!closed)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (RecordStoreNotOpenException rsnoe)
            {
                closed = true;
            }
            catch (Exception e)
            {
            }
        }
    }

    public static final void savePrefs()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("prefs", true);

            // Deleting and recreating the store keeps the only record at ID 1, which is what
            // loadPrefs reads.
            if (rs.getNumRecords() > 0)
            {
                closeStore(rs);
                RecordStore.deleteRecordStore("prefs");

                rs = RecordStore.openRecordStore("prefs", true);
            }

            // The byte order here must match the reads in loadPrefs.
            byte data[] = new byte[8];
            int index = 0;

            final byte bOne = 0x01;
            final byte bZero = 0x00;

            data[index++] = (lightsEnabled) ? bOne : bZero;
            data[index++] = (flashEnabled) ? bOne : bZero;
            data[index++] = (godMode) ? bOne : bZero;
            data[index++] = (musicEnabled) ? bOne : bZero;
            data[index++] = (audioEnabled) ? bOne : bZero;

            data[index++] = (byte) difficulty;
            data[index++] = (byte) border;
            data[index++] = (byte) volume;

            rs.addRecord(data, 0, data.length);

            closeStore(rs);
        }
        catch (Exception ex)
        {
        }
    }

    public static final void loadPrefs()
    {
        try
        {
            RecordStore rs;
            // With false, a missing store throws, so the defaults stay in place.
            rs = RecordStore.openRecordStore("prefs", false);

            if (rs.getNumRecords() >= 1)
            {
                try
                {
                    byte[] data = rs.getRecord(1);
                    int index = 0;

                    lightsEnabled = (data[index++] == 1);
                    flashEnabled = (data[index++] == 1);
                    godMode = (data[index++] == 1);
                    musicEnabled = (data[index++] == 1);
                    audioEnabled = (data[index++] == 1);

                    // god mode is never restored
                    godMode = false;

                    // Masking reads the bytes back as 0..255, so values saved through the byte
                    // cast survive within that range.
                    difficulty = (data[index++] & 0x000000FF);
                    border = (data[index++] & 0x000000FF);
                    volume = (data[index++] & 0x000000FF);

                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception ex1)
        {
        }
    }

    /**
     * Writes little-endian, the same order openResource reads, and advances index[0] in place.
     * 0x12345678 is written as 78 56 34 12.
     */
    public static final void writeInt(byte[] arr, int[] index, int val)
    {
        arr[index[0]++] = (byte) (val & 0xFF);
        arr[index[0]++] = (byte) ((val >> 8) & 0xFF);
        arr[index[0]++] = (byte) ((val >> 16) & 0xFF);
        arr[index[0]++] = (byte) ((val >> 24) & 0xFF);
    }
}
