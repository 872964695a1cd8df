import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose state lives in static fields. paint() picks what to draw from state,
 * subState and the transition fields, and some branches also advance animation state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static TheMidlet midlet;
    public static GameCanvas instance;
    /**
     * Starts true, so paint draws nothing until this flag is cleared.
     */
    public static volatile boolean paintSuspended = true;
    public static volatile boolean paintRequested = false;
    public static long frameTicks;
    public static boolean optionEnabled;
    public static volatile boolean redrawRequested;
    public static boolean isPaused;
    public static volatile int state;
    public static int pendingCommand = -1;
    public static int compareStage = 0;
    public static int compareIndex = 0;
    public static int compareValue = 0;
    public static int pendingDialog;
    public static int screenWidth;
    public static int screenHeight;
    public static int cW;
    public static int cH;
    public static int[] playerData;
    public static int[][] levelData;
    public static int mapColumns = 0;
    public static int mapRows = 0;
    public static int tileShift;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int scrollTileX;
    public static int scrollTileY;
    public static int fadeLevel;
    public static int[] transitionTypes;
    public static int[] transitionColors;
    public static int transitionFrame;
    public static int transitionX;
    public static int transitionY;
    public static int transitionWidth;
    public static int transitionHeight;
    public static int transitionLength;
    public static int transitionPhase;
    public static int transitionStep;
    public static Random random;
    public static short[][] entities;
    public static int introStage;
    public static int introTimer;
    public static int introFrame;
    public static int introX;
    public static int introY;
    public static Image overlayImage;
    public static boolean showOverlay;
    public static Image[] sprites;
    public static boolean showLine;
    public static int[] lineCoords;
    public static boolean helperVisible;
    public static boolean helperCarrying;
    public static short[][] projectiles;
    public static Image bulletImage;
    public static Image shotImage;
    public static Image itemImage;
    public static int projectileCount;
    public static boolean worldBackground;
    public static boolean showDialog;
    public static boolean compareFinished;
    public static int[] textLayout;
    public static int[] pauseLayout;
    public static char[] dialogText;
    public static char[] pauseText;
    public static int loadingStage;
    public static int textX;
    public static int textY;
    public static int[] softkeyLabels;
    public static Image dialogFrameImage;
    public static byte[] dialogFrameTiles;
    public static Image portraitImage;
    public static int portraitIndex;
    public static final int[][] portraitOffsets;
    public static int[] helperStats;
    public static Image mapImage;
    public static Image levelClearedImage;
    public static Image levelPerfectImage;
    public static Image levelOpenImage;
    public static Image mapCursorImage;
    public static Image pathDotImage;
    public static int mapX;
    public static int mapY;
    public static int selectedLevel;
    public static final byte[] mapPath;
    public static Image countdownImage3;
    public static Image countdownImage2;
    public static Image countdownImage1;
    public static Image countdownGoImage;
    public static int countdownTime;
    public static Image effectImage1;
    public static Image effectImage2;
    public static Image titleImage;
    public static Image titleImageAlt;
    public static Image titleBackground;
    public static Image titleBackgroundAlt;
    public static Image resultTitleImage;
    public static Image columnImage1;
    public static Image columnImage2;
    public static Image labelImage0;
    public static Image labelImage1;
    public static Image labelImage2;
    public static Image labelImage3;
    public static Image helperImage;
    public static Image helperItemImage;
    public static Image scoreImage;
    public static Image targetImage;
    public static int[] statValues;
    public static int panelX;
    public static int panelY;
    public static int helperX;
    public static int helperY;
    public static int helperSpeed;
    public static int helperSlope;
    public static Image selectorImage;
    public static Image[] menuImages;
    public static int subState;
    public static int subCounter;
    public static int gameMode;
    public static int shakeOffset;

    /**
     * Draws one frame per cleared paintSuspended. Any Throwable ends the frame silently, and
     * paintSuspended is left true.
     */
    public final void paint(Graphics graphics) {
        if (paintSuspended) {
            return;
        }
        // Marks that a frame ran and blocks further paints until the flag is cleared again, so
        // repaint requests in the meantime draw nothing.
        paintRequested = true;
        paintSuspended = true;
        try {
            // Pause overrides every state. Its return skips the projectiles, side bars and overlay
            // drawn after the switch.
            if (isPaused) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, cW, cH);
                // Text and layout are built on first use and kept, so later pause frames reuse
                // them.
                if (pauseText == null) {
                    pauseText = getText(97);
                    pauseLayout = layoutText(pauseText, '\0', cW, 40, 1);
                }
                // Shift binds looser than minus, so x is (cW - width) / 2 with layout index 5 as
                // the width. For example, cW 176 and width 60 give 58.
                drawText(graphics, cW - pauseLayout[5] >> 1, cH >> 1, -1, 1, pauseText, pauseLayout, false, false);
                return;
            }
            // A break inside any case still reaches the projectile, side bar and overlay drawing
            // below. Only the pause branch returns early.
            switch (state) {
                case 0:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, cW, cH);
                    break;
                case 2:
                    drawMenuScreen(graphics, 0);
                    break;
                // These states paint nothing here, so whatever was drawn earlier stays on screen
                // apart from the layers added below.
                case 3:
                case 7:
                case 8:
                case 10:
                    break;
                case 4:
                    {
                        // Cancels any translation left on the Graphics, so the coordinates below
                        // are absolute.
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        prepareArea(graphics, 0, 0, cW, cH);
                        // The transition rectangle is used as the clip only when no transition
                        // frame is running.
                        if (transitionFrame == 0) {
                            setClip(graphics, transitionX, transitionY, transitionWidth, transitionHeight);
                        }
                        int unusedX = 0;
                        int unusedY = 0;
                        if (transitionFrame != 0) {
                            graphics.setColor(transitionColors[0]);
                            switch (transitionTypes[0]) {
                                // Resets the frame to 0 every paint, and the shared increment
                                // below then leaves it at 1. The image is therefore redrawn on
                                // each paint while this type is selected.
                                case -3:
                                    transitionLength = 2;
                                    transitionFrame = 0;
                                    drawTransitionImage(graphics, transitionX, transitionY);
                                    break;
                                // This type advances transitionFrame twice per paint: once below
                                // and once in the shared increment after the switch.
                                case 11:
                                    {
                                        if (transitionPhase == 0) {
                                            graphics.fillRect(graphics.getClipX(), graphics.getClipY(),
                                                    graphics.getClipWidth(), graphics.getClipHeight());
                                            drawTransitionImage(graphics, transitionX, transitionY);
                                        }
                                        int sweepX;
                                        // The sweep grows by 2 * transitionPhase px per frame from
                                        // the clip origin and is clamped to the screen. With phase
                                        // 1 and frame 10 it reaches clipX + 20. With phase 0 it
                                        // stays at clipX.
                                        if ((sweepX = graphics.getClipX() + transitionFrame * (transitionPhase << 1)) > cW) {
                                            sweepX = cW;
                                        }
                                        int sweepY;
                                        if ((sweepY = graphics.getClipY() + transitionFrame * (transitionStep << 1)) > cH) {
                                            sweepY = cH;
                                        }
                                        // colour brightens with each frame until it reaches its final value
                                        int sweepColor = 15767680 + (transitionFrame << 10) + (transitionFrame << 2);
                                        // From frame 25 on the colour is fixed rather than still
                                        // growing.
                                        if (transitionFrame >= 25) {
                                            sweepColor = 15788248;
                                        }
                                        graphics.setColor(sweepColor);
                                        // Together with the next rect this draws an L: a vertical
                                        // bar 2 * transitionLength wide and a horizontal bar of
                                        // the same thickness, meeting at the sweep corner.
                                        graphics.fillRect(cW - sweepX - transitionLength, cH - sweepY, transitionLength << 1, sweepY + transitionLength);
                                        graphics.fillRect(cW - sweepX - transitionLength, cH - sweepY, sweepX + transitionLength, transitionLength << 1);
                                        transitionFrame++;
                                        // Phase 1 ends just before transitionLength. Dropping back
                                        // to phase 0 restarts the sweep at frame 1, and the shared
                                        // increment then turns that into 2.
                                        if (transitionPhase == 1 && transitionFrame >= transitionLength - 1) {
                                            transitionFrame = 1;
                                            transitionPhase = 0;
                                        }
                                        break;
                                    }
                                case 12:
                                    // Steps 16 up per paint until frame 60, then 16 down. Frames
                                    // 1–59 add 59 * 16 = 944 in total.
                                    fadeLevel += transitionFrame < 60 ? 16 : -16;
                                    drawFade(graphics);
                                    break;
                                case 13:
                                    graphics.fillRect(0, 0, cW, cH);
                                    // The clip is inset 3 px beyond transitionX/Y on every side.
                                    // Shift binds looser than plus, so the width is cW - 2 *
                                    // (transitionX + 3).
                                    graphics.setClip(transitionX + 3, transitionY + 3, cW - (transitionX + 3 << 1), cH - (transitionY + 3 << 1));
                                    // Frames 30 and 31 of every 32 draw nothing, which gives a
                                    // periodic blink. Bit 1 swaps the two images every two frames,
                                    // and the & 3 jitters each by 0–3 px.
                                    if ((transitionFrame & 0x1f) < 30) {
                                        if ((transitionFrame & 2) != 0) {
                                            graphics.drawImage(effectImage1, transitionX + (random.nextInt() & 3), transitionY + (random.nextInt() & 3), 20);
                                        } else {
                                            graphics.drawImage(effectImage2, transitionX + (random.nextInt() & 3), transitionY + (random.nextInt() & 3), 20);
                                        }
                                    }
                                    // Restores the full clip so the layers drawn after the switch
                                    // are not cut to the inset.
                                    graphics.setClip(0, 0, cW, cH);
                                    break;
                                // A scripted sequence keyed on the frame number. Frames 1–11 move
                                // the image down by cH / 10 each. Frames 12–18 move it up by cH /
                                // 40 with horizontal jitter. Frame 20 re-centres it.
                                case 14:
                                    if (transitionFrame < 12) {
                                        transitionY += cH / 10;
                                    } else if (transitionFrame < 19) {
                                        transitionY -= cH / 40;
                                        transitionX = (cW - effectImage1.getWidth() >> 1) + (random.nextInt() & 3);
                                    } else if (transitionFrame == 20) {
                                        transitionY = 0;
                                        transitionX = cW - effectImage1.getWidth() >> 1;
                                        transitionWidth = 0;
                                        // transitionHeight and transitionWidth are reused from
                                        // here on as the y position and the x jitter of
                                        // effectImage2. Starting at -100 places its top edge 100
                                        // px above the screen.
                                        transitionHeight = -100;
                                    }
                                    // Frames 61–65 lift both images by 5 px. From frame 66 they
                                    // drop by cH / 8 per frame, and the overlay is switched on at
                                    // frame 74.
                                    if (transitionFrame > 65) {
                                        transitionHeight += cH >> 3;
                                        transitionY += cH >> 3;
                                        if (transitionFrame >= 74) {
                                            showOverlay = true;
                                        }
                                    } else if (transitionFrame > 60) {
                                        transitionHeight -= 5;
                                        transitionY -= 5;
                                    }
                                    graphics.fillRect(0, 0, cW, cH);
                                    graphics.drawImage(effectImage1, transitionX, transitionY, 20);
                                    if (transitionFrame > 20) {
                                        if (transitionFrame <= 30) {
                                            // Frames 21–30 lower effectImage2 by cH / 8 each. With
                                            // cH 160 that is 20 px per frame, taking it from -100
                                            // to 100.
                                            transitionHeight += cH / 8;
                                        } else if (transitionFrame <= 39) {
                                            transitionWidth = random.nextInt() & 3;
                                            transitionX = (cW - effectImage1.getWidth() >> 1) + (random.nextInt() & 3);
                                        } else if (transitionFrame == 40) {
                                            transitionY = 0;
                                            transitionX = cW - effectImage1.getWidth() >> 1;
                                            transitionWidth = 0;
                                        }
                                        graphics.drawImage(effectImage2, (cW - effectImage2.getWidth() >> 1) + transitionWidth, transitionHeight, 20);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The post-increment compares the old value. Once it reaches
                            // transitionLength the frame becomes 0, and this block stops running
                            // until a transition sets it again.
                            if (transitionFrame++ >= transitionLength) {
                                transitionFrame = 0;
                            }
                        }
                        break;
                    }
                case 5:
                    drawHelpScreen(graphics);
                    break;
                case 9:
                    // While a dialog is pending, only the background fill is drawn.
                    if (loadingStage <= 2) {
                        graphics.setColor(880533);
                        graphics.fillRect(0, 0, cW, cH);
                        if (pendingDialog != -1) {
                            break;
                        }
                        prepareArea(graphics, 0, 0, cW, cH);
                        // x centres the text between 5 px margins: cW 176 and width 80 give 48. y
                        // is a quarter, not a half, of the space left: (cH - 4 - height) >> 2.
                        drawText(graphics, 5 + (cW - 10 - textLayout[5] >> 1), cH - 4 - textLayout[6] >> 2, -1, 1, dialogText, textLayout, false, false);
                        graphics.setColor(16777215);
                        int softkeyY = cH - 16;
                        // Stage 2 shows two soft-key labels. They default to texts 2 and 0 when
                        // softkeyLabels is null. Stages 0 and 1 show only text 1 on the left.
                        if (loadingStage == 2) {
                            char[] leftLabel;
                            if (softkeyLabels == null) {
                                leftLabel = getText(2);
                            } else {
                                leftLabel = getText(softkeyLabels[0]);
                            }
                            drawText(graphics, 4, softkeyY, -1, 0, leftLabel, layoutText(leftLabel, '\0', 50, 20, 1), false, false);
                            char[] rightLabel;
                            if (softkeyLabels == null) {
                                rightLabel = getText(0);
                            } else {
                                rightLabel = getText(softkeyLabels[1]);
                            }
                            int[] rightLayout = layoutText(rightLabel, '\0', 50, 20, 1);
                            // Right-aligned 4 px from the right edge, using the layout width.
                            drawText(graphics, cW - rightLayout[5] - 4, softkeyY, -1, 0, rightLabel, rightLayout, false, false);
                            break;
                        }
                        char[] label;
                        int[] labelLayout = layoutText(label = getText(1), '\0', 50, 20, 1);
                        drawText(graphics, 4, softkeyY, -1, 0, label, labelLayout, false, false);
                    }
                    break;
                case 11:
                    drawMenuScreen(graphics, 1);
                    break;
                case 12:
                    {
                        // The menu is drawn from subState 0 when levelData[0][11] is nonzero or
                        // gameMode is 1. Otherwise it is drawn only from subState 1.
                        int firstLevelDone = levelData[0][11] == 0 && gameMode != 1 ? 0 : 1;
                        if (subState >= (firstLevelDone != 0 ? 0 : 1)) {
                            drawMenuScreen(graphics, 2);
                        }
                        break;
                    }
                case 13:
                    {
                        drawBackground(graphics);
                        graphics.drawImage(mapImage, mapX, mapY, 20);
                        int unused = 0;
                        int level = 1;
                        // The path starts at a fixed offset inside the map image, and every step
                        // moves 10 px. For example, 0x13 draws three dots stepping 10 px to the
                        // right, and 0x3F places a level node 10 px to the left.
                        int pathX = mapX + 11;
                        int pathY = mapY + 9;
                        int cursorX = pathX;
                        int cursorY = pathY;
                        // each path byte: bit 4 picks the axis, bit 5 the direction, the low nibble the
                        // number of dots (15 marks a level node)
                        for (int step = 1; step <= mapPath.length; step++) {
                            byte segment = mapPath[step - 1];
                            int dy = 0;
                            int dx = 0;
                            if ((segment & 0x10) != 0) {
                                dx = (segment & 0x20) != 0 ? -10 : 10;
                            } else {
                                // On the vertical axis bit 5 means down (+10), while on the
                                // horizontal axis it means left (-10).
                                dy = (segment & 0x20) != 0 ? 10 : -10;
                            }
                            if ((segment & 0xf) == 15) {
                                pathX += dx;
                                pathY += dy;
                                // Level nodes count up from 1, so levelData[0] is never drawn
                                // here. The selected node blinks with bit 8 of frameTicks.
                                if (level != selectedLevel || level == selectedLevel && (frameTicks & 0x100L) != 0L) {
                                    // Column 11 picks the marker: 1 gives the cleared image, above
                                    // 1 the perfect image, and 0 or below the open image.
                                    if (levelData[level][11] > 0) {
                                        graphics.drawImage(levelData[level][11] == 1 ? levelClearedImage : levelPerfectImage, pathX, pathY, 20);
                                    } else {
                                        graphics.drawImage(levelOpenImage, pathX, pathY, 20);
                                    }
                                }
                                // The cursor sits 10 px left of and 22 px above the selected node.
                                // If no node matches selectedLevel, it stays at the path start.
                                if (level == selectedLevel) {
                                    cursorX = pathX - 10;
                                    cursorY = pathY - 22;
                                }
                                level++;
                            } else {
                                for (int dot = 0; dot < (segment & 0xf); dot++) {
                                    pathX += dx;
                                    pathY += dy;
                                    graphics.drawImage(pathDotImage, pathX + 2, pathY + 2, 20);
                                }
                            }
                        }
                        graphics.drawImage(mapCursorImage, cursorX, cursorY, 20);
                        break;
                    }
                case 15:
                    {
                        if (subState == 0) {
                            // While a command is pending, subState 0 draws nothing.
                            if (pendingCommand != -1) {
                                break;
                            }
                            drawBackground(graphics);
                            char[] message;
                            int[] messageLayout = layoutText(message = getText(8), '\0', screenWidth - 8, 120, 1);
                            graphics.setColor(4210816);
                            // The box is 3 px inside the screen and 6 px taller than the laid-out
                            // text (layout index 6).
                            graphics.fillRect(3, 3, screenWidth - 6, messageLayout[6] + 6);
                            drawText(graphics, cW - messageLayout[5] >> 1, 4, -1, 0, message, messageLayout, false, false);
                            break;
                        }
                        drawBackground(graphics);
                        int unused = 0;
                        int selectorLeft;
                        // Rows 0–3 use the four labels, and any other subCounter uses
                        // menuImages[7]. The selector is sized to the label of the chosen row.
                        if (subCounter == 0) {
                            selectorLeft = cW - labelImage0.getWidth() >> 1;
                        } else if (subCounter == 1) {
                            selectorLeft = cW - labelImage1.getWidth() >> 1;
                        } else if (subCounter == 2) {
                            selectorLeft = cW - labelImage2.getWidth() >> 1;
                        } else if (subCounter == 3) {
                            selectorLeft = cW - labelImage3.getWidth() >> 1;
                        } else {
                            selectorLeft = cW - menuImages[7].getWidth() >> 1;
                        }
                        // Mirrors the left margin, e.g. cW 176 and a 60 px label give 58 and 118.
                        int selectorRight = cW - selectorLeft;
                        // Row n sits at y = 20 * (n + 1), matching the label positions drawn
                        // below.
                        drawHighlightLine(graphics, selectorLeft - 5, 20 * (subCounter + 1) - 2, selectorRight + 3, 20 * (subCounter + 1) - 2);
                        drawHighlightLine(graphics, selectorLeft - 5, 20 * (subCounter + 1) + 15, selectorRight + 3, 20 * (subCounter + 1) + 15);
                        graphics.drawImage(selectorImage, selectorLeft - 5, 20 * (subCounter + 1) - 3, 20);
                        // Transform 2 is Sprite.TRANS_MIRROR, so the right cap is the left cap
                        // flipped.
                        graphics.drawRegion(selectorImage, 0, 0, selectorImage.getWidth(), selectorImage.getHeight(), 2, selectorRight, 20 * (subCounter + 1) - 3, 20);
                        graphics.drawImage(labelImage0, cW - labelImage0.getWidth() >> 1, 20, 20);
                        graphics.drawImage(labelImage1, cW - labelImage1.getWidth() >> 1, 40, 20);
                        graphics.drawImage(labelImage2, cW - labelImage2.getWidth() >> 1, 60, 20);
                        graphics.drawImage(labelImage3, cW - labelImage3.getWidth() >> 1, 80, 20);
                        graphics.drawImage(menuImages[7], cW - menuImages[7].getWidth() >> 1, 100, 20);
                        break;
                    }
                case 16:
                    prepareArea(graphics, 0, 0, cW, cH);
                    if (worldBackground) {
                        drawWorld(graphics);
                    } else {
                        drawBackground(graphics);
                    }
                    // The portrait is clipped to a 27 x 19 window at (12, 18). portraitOffsets
                    // shifts the sheet so only the chosen portrait shows through.
                    if (showDialog) {
                        drawTiles(graphics, 4, 13, dialogFrameImage, 8, dialogFrameTiles, 0, dialogFrameTiles.length, 15);
                        setClip(graphics, 0, 0, cW, cH);
                        if (dialogText != null) {
                            graphics.setColor(16777215);
                            graphics.fillRect(12, 18, 27, 19);
                            setClip(graphics, 12, 18, 27, 19);
                            graphics.drawImage(portraitImage, 12 - portraitOffsets[portraitIndex][0], 18 - portraitOffsets[portraitIndex][1], 20);
                        }
                        setClip(graphics, 0, 0, cW, cH);
                    } else {
                        graphics.setColor(2335950);
                        graphics.fillRect(0, 0, cW, cH);
                    }
                    // Text is drawn only with a non-empty text and a layout. Case 17 below checks
                    // only the text.
                    if (dialogText != null && dialogText.length > 0 && textLayout != null) {
                        drawText(graphics, textX, textY - 1, -1, 1, dialogText, textLayout, false, false);
                    }
                    break;
                case 17:
                    {
                        int width = titleBackground.getWidth();
                        // Tiles the background across the full width, switching between the two
                        // images on bit 7 of frameTicks.
                        for (int tileX = 0; tileX < cW; tileX += width) {
                            graphics.drawImage((frameTicks & 0x80L) != 0L ? titleBackground : titleBackgroundAlt, tileX, 0, 20);
                        }
                        int titleX = cW - titleImage.getWidth() >> 1;
                        if (introStage == 7) {
                            // In intro stage 7 the title slides left by a share of cW. At
                            // introTimer 3500 it does not move, and at 0 it is one full width
                            // left. cW 176 and timer 1750 give 88. Multiplying before dividing
                            // keeps the fraction.
                            titleX -= cW * (3500 - introTimer) / 3500;
                        }
                        graphics.drawImage(sprites[introFrame], introX, introY, 20);
                        graphics.drawImage((frameTicks & 0x100L) != 0L ? titleImage : titleImageAlt, titleX, (cH - titleImage.getHeight() >> 1) + 30, 20);
                        drawTiles(graphics, 4, 13, dialogFrameImage, 8, dialogFrameTiles, 0, dialogFrameTiles.length, 15);
                        setClip(graphics, 0, 0, cW, cH);
                        if (dialogText != null) {
                            graphics.setColor(16777215);
                            graphics.fillRect(12, 18, 27, 19);
                            setClip(graphics, 12, 18, 27, 19);
                            graphics.drawImage(portraitImage, 12 - portraitOffsets[portraitIndex][0], 18 - portraitOffsets[portraitIndex][1], 20);
                            setClip(graphics, 0, 0, cW, cH);
                        }
                        if (dialogText != null) {
                            drawText(graphics, textX, textY - 1, -1, 1, dialogText, textLayout, false, false);
                        }
                        break;
                    }
                default:
                    {
                        drawWorld(graphics);
                        short[] player;
                        // World pixels to screen: the scroll is (scrollTile << tileShift) +
                        // scrollOffset, and shake is added. With tileShift 4, tile 3 and offset 5
                        // the scroll is 53, so a player at 100 lands at 100 - 10 - 53 = 37.
                        int playerX = (player = entities[0])[1] - 10 - ((scrollTileX << tileShift) + scrollOffsetX) + (shakeOffset << tileShift);
                        int playerY;
                        // Wraps by the map size in pixels, e.g. 10 rows with tileShift 4 wrap at
                        // 160. Java % keeps the sign, so negative values stay negative.
                        int targetY = (playerY = player[2] - 10 - ((scrollTileY << tileShift) + scrollOffsetY) + (shakeOffset << tileShift)) % (mapRows << tileShift);
                        int targetX = playerX % (mapColumns << tileShift);
                        // Above 3000 it shows 3, above 2000 shows 2, above 1000 shows 1, and then
                        // "go" until countdownTime reaches 0.
                        if (countdownTime > 0) {
                            if (countdownTime > 3000) {
                                graphics.drawImage(countdownImage3, (cW >> 1) - 10, (cH >> 1) - 8, 20);
                            } else if (countdownTime > 2000) {
                                graphics.drawImage(countdownImage2, (cW >> 1) - 10, (cH >> 1) - 8, 20);
                            } else if (countdownTime > 1000) {
                                graphics.drawImage(countdownImage1, (cW >> 1) - 10, (cH >> 1) - 8, 20);
                            } else {
                                graphics.drawImage(countdownGoImage, (cW >> 1) - 16, (cH >> 1) - 8, 20);
                            }
                        }
                        if (playerData[10] == 8 && helperVisible) {
                            int drawX = helperX - 10 - ((scrollTileX << tileShift) + scrollOffsetX);
                            int drawY = helperY - 10 - ((scrollTileY << tileShift) + scrollOffsetY);
                            setClip(graphics, drawX, drawY, 17, helperImage.getHeight());
                            // Frames are 17 px wide and alternate on bit 7 of frameTicks.
                            // Transform 2 mirrors them, and the clip hides the neighbouring frame.
                            graphics.drawRegion(helperImage, (frameTicks & 0x80L) != 0L ? 0 : 17, 0, 17, 13, 2, drawX, drawY, 20);
                            setClip(graphics, 0, 0, cW, cH);
                            if (helperCarrying) {
                                // Paint writes subCounter here. The helper sequence below later
                                // reads it as the y of the dropped item.
                                subCounter = helperY + 9;
                                graphics.drawImage(helperItemImage, drawX + 11, drawY + 9, 20);
                            }
                        }
                        if (playerData[10] == 6 && helperVisible) {
                            int drawX = helperX - 10 - ((scrollTileX << tileShift) + scrollOffsetX);
                            int drawY = helperY - 10 - ((scrollTileY << tileShift) + scrollOffsetY);
                            // Transform 6 is Sprite.TRANS_ROT270.
                            graphics.drawRegion(sprites[21], 0, 0, 13, 20, 6, drawX, drawY, 20);
                        }
                        if (showLine) {
                            int startX = lineCoords[0] - ((scrollTileX << tileShift) + scrollOffsetX);
                            int endX = lineCoords[2] - ((scrollTileX << tileShift) + scrollOffsetX);
                            drawHighlightLine(graphics, startX, lineCoords[1] - ((scrollTileY << tileShift) + scrollOffsetY), endX, lineCoords[3] - ((scrollTileY << tileShift) + scrollOffsetY));
                        }
                        if (state == 14) {
                            // Before the comparison starts, this shows either the helper sequence
                            // (subState 5) or the full two-column results panel.
                            if (!compareFinished && compareStage <= 0) {
                                if (subState == 5) {
                                    int drawHelper = 1;
                                    // Set once per sequence: 4 px per step horizontally, and
                                    // helperSlope px per step vertically. With helperX 150,
                                    // targetX 40, targetY 60 and helperY 0 this gives steps 30 and
                                    // slope 70 / 30 = 2. If steps is 0 the division throws, and
                                    // the catch ends the frame with helperSpeed already 4.
                                    if (helperSpeed == 0) {
                                        helperSpeed = 4;
                                        int steps = (helperX - targetX + 10) / helperSpeed;
                                        helperSlope = (targetY + 10 - helperY) / steps;
                                    }
                                    // Fly-over path. The helper keeps moving left 4 px per paint.
                                    // Once it passes cW / 4, the item is drawn at cW / 4 + 15 and
                                    // falls 4 px per paint until targetY + 10.
                                    if (helperStats[0] >= 50) {
                                        setClip(graphics, helperX, helperY, 17, helperImage.getHeight());
                                        graphics.drawImage(helperImage, helperX + ((frameTicks & 0x80L) != 0L ? 0 : -17), helperY, 20);
                                        setClip(graphics, 0, 0, cW, cH);
                                        if (helperX > cW >> 2) {
                                            subCounter = helperY + 9;
                                            graphics.drawImage(helperItemImage, helperX + 11, helperY + 9, 20);
                                        } else {
                                            graphics.drawImage(helperItemImage, (cW >> 2) + 15, subCounter, 20);
                                            if (subCounter < targetY + 10) {
                                                subCounter += 4;
                                            }
                                        }
                                        helperX -= 4;
                                        if ((frameTicks & 0x80L) != 0L) {
                                            // Vertical steps happen only on paints with bit 7 of
                                            // frameTicks set, and the direction reverses once past
                                            // cW / 4.
                                            helperY += helperX > cW >> 2 ? helperSlope : -helperSlope;
                                        }
                                        break;
                                    }
                                    // Approach path. It moves left 4 px and is clamped to targetX
                                    // + 10, then descends until targetY - 10. subCounter is primed
                                    // to 15 for the hand-over animation.
                                    if (helperX > targetX + 10) {
                                        subCounter = 15;
                                        helperX -= 4;
                                        if (helperX < targetX + 10) {
                                            helperX = targetX + 10;
                                        }
                                        if ((frameTicks & 0x80L) != 0L) {
                                            helperY += helperSlope;
                                        }
                                    } else if (helperX == targetX + 10 && helperY < targetY - 10) {
                                        if ((frameTicks & 0x80L) != 0L) {
                                            helperY += helperSlope;
                                        }
                                    } else if (subCounter > 0) {
                                        setClip(graphics, helperX, helperY, 17, helperImage.getHeight());
                                        graphics.drawImage(helperImage, helperX - ((subCounter & 4) == 0 ? 17 : 34), helperY, 20);
                                        setClip(graphics, 0, 0, cW, cH);
                                        drawHelper = 0;
                                        // Counting down from 15 the low bits equal 3 at 11 and 3,
                                        // so two effects spawn at the player.
                                        if ((subCounter & 7) == 3) {
                                            spawnEffect(0, player[1], player[2] - 10, 6, 0);
                                        }
                                        subCounter--;
                                    } else {
                                        // After the animation the helper leaves 1 px per paint,
                                        // rising by the slope on alternate bit-7 paints.
                                        drawHelper = 1;
                                        helperX--;
                                        if ((frameTicks & 0x80L) != 0L) {
                                            helperY -= helperSlope;
                                        }
                                    }
                                    if (drawHelper != 0) {
                                        setClip(graphics, helperX, helperY, 17, helperImage.getHeight());
                                        graphics.drawImage(helperImage, helperX + ((frameTicks & 0x80L) != 0L ? 0 : -17), helperY, 20);
                                        setClip(graphics, 0, 0, cW, cH);
                                    }
                                    break;
                                }
                                graphics.setColor(2335950);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.drawImage(resultTitleImage, cW - resultTitleImage.getWidth() >> 1, panelY + 8, 20);
                                graphics.drawImage(columnImage1, panelX + 50 + 8, panelY + 40, 20);
                                graphics.drawImage(columnImage2, panelX + 50 + 8 + 40, panelY + 40, 20);
                                graphics.drawImage(labelImage0, panelX + 4, panelY + 70 + 2, 20);
                                graphics.drawImage(labelImage1, panelX + 4, panelY + 70 + 2 + 20, 20);
                                graphics.drawImage(labelImage2, panelX + 4, panelY + 70 + 2 + 40, 20);
                                graphics.drawImage(labelImage3, panelX + 4, panelY + 70 + 2 + 60, 20);
                                // Below subState 3 the current row and the last row are
                                // highlighted. At 3 only the last row is.
                                if (subState < 3) {
                                    graphics.setColor(8405120);
                                    if (subState == 0) {
                                        graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2, 40, 18);
                                    } else if (subState == 1) {
                                        graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2 + 20, 40, 18);
                                    } else if (subState == 2) {
                                        graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2 + 40, 40, 18);
                                    }
                                    graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2 + 60, 40, 18);
                                }
                                if (subState == 3) {
                                    graphics.setColor(8405120);
                                    graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2 + 60, 40, 18);
                                }
                                for (int row = 0; row < 4; row++) {
                                    String value;
                                    int[] valueLayout = layoutText((value = String.valueOf(statValues[row])).toCharArray(), '\0', 40, 30, 1);
                                    drawText(graphics, panelX + 50, panelY + 70 + row * 20, -1, 1, value.toCharArray(), valueLayout, false, false);
                                }
                                int character = playerData[10];
                                // The right column shows levelData for the character index taken
                                // from playerData[10], rows 0–3.
                                for (int row = 0; row < 4; row++) {
                                    String value;
                                    int[] valueLayout = layoutText((value = String.valueOf(levelData[character][row])).toCharArray(), '\0', 40, 30, 1);
                                    drawText(graphics, panelX + 50 + 40, panelY + 70 + row * 20, -1, 1, value.toCharArray(), valueLayout, false,
                                            false);
                                }
                                // scroll bars when the panel does not fit the screen
                                if (cW < 176) {
                                    graphics.setColor(128);
                                    graphics.fillRect(6, cH - 6, cW - 12, 6);
                                    graphics.setColor(15790080);
                                    graphics.fillRect(7, cH - 4, cW - 14, 2);
                                    // The thumb tracks panelX: going from 0 down to cW - 176 moves
                                    // it from x 7 to cW - 15. For example, cW 128 and panelX -48
                                    // give 7 + 106 = 113, ending at cW - 7.
                                    graphics.fillRect(7 + (22 - cW) * panelX / (176 - cW), cH - 5, 8, 4);
                                }
                                if (cH < 160) {
                                    graphics.setColor(128);
                                    graphics.fillRect(cW - 6, 6, 6, cH - 12);
                                    graphics.setColor(15790080);
                                    graphics.fillRect(cW - 4, 7, 2, cH - 14);
                                    // Same mapping vertically: panelY from 0 to cH - 160 moves the
                                    // thumb from 7 to cH - 15.
                                    int thumbY = (22 - cH) * panelY / (160 - cH);
                                    graphics.fillRect(cW - 5, 7 + thumbY, 4, 8);
                                }
                                break;
                            }
                            if (subState == 6) {
                                drawBackground(graphics);
                                char[] message;
                                int[] messageLayout = layoutText(message = getText(5), '\0', cW - 10, 60, 1);
                                graphics.setColor(4210816);
                                graphics.fillRect(5, 45, screenWidth - 10, messageLayout[6] + 10);
                                drawText(graphics, cW - messageLayout[5] >> 1, 50, -1, 1, message, messageLayout, false, false);
                                break;
                            }
                            graphics.setColor(2335950);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(resultTitleImage, cW - resultTitleImage.getWidth() >> 1, panelY + 8, 20);
                            if (compareIndex == 0) {
                                graphics.drawImage(labelImage0, panelX + 4, panelY + 70 + 2, 20);
                            } else if (compareIndex == 1) {
                                graphics.drawImage(labelImage1, panelX + 4, panelY + 70 + 2, 20);
                            } else if (compareIndex == 2) {
                                graphics.drawImage(labelImage2, panelX + 4, panelY + 70 + 2, 20);
                            } else {
                                graphics.drawImage(labelImage3, panelX + 4, panelY + 70 + 2, 20);
                            }
                            // Stage 1 shows only the score column and latches compareValue from
                            // statValues for the later stages.
                            if (compareStage == 1) {
                                graphics.drawImage(scoreImage, panelX + 50, panelY + 40, 20);
                                char[] valueText;
                                int[] valueLayout = layoutText(valueText = String.valueOf(statValues[compareIndex]).toCharArray(), '\0', 40, 30, 1);
                                drawText(graphics, panelX + 50 + 8, panelY + 70, -1, 1, valueText, valueLayout, false, false);
                                compareValue = statValues[compareIndex];
                                break;
                            }
                            graphics.drawImage(scoreImage, panelX + 50, panelY + 40, 20);
                            graphics.drawImage(targetImage, panelX + 50 + 40, panelY + 40, 20);
                            char[] valueText;
                            int[] valueLayout = layoutText(valueText = String.valueOf(compareValue).toCharArray(), '\0', 40, 30, 1);
                            drawText(graphics, panelX + 50 + 8, panelY + 70, -1, 1, valueText, valueLayout, false, false);
                            char[] targetText;
                            int[] targetLayout = layoutText(targetText = String.valueOf(statValues[compareIndex]).toCharArray(), '\0', 40, 30, 1);
                            drawText(graphics, panelX + 50 + 40 + 8, panelY + 70, -1, 1, targetText, targetLayout, false, false);
                            // On a tie neither side gets the text.
                            if (subState == 3 && subCounter <= 0) {
                                char[] winnerText;
                                int[] winnerLayout = layoutText(winnerText = getText(9), '\0', 70, 30, 1);
                                // for index 2 the lower value wins
                                if (compareValue > statValues[compareIndex] && compareIndex != 2 || compareValue < statValues[compareIndex] && compareIndex == 2) {
                                    drawText(graphics, panelX + 50, panelY + 70 + 20, -1, 1, winnerText, winnerLayout, false, false);
                                    break;
                                }
                                if (compareValue < statValues[compareIndex] && compareIndex != 2 || compareValue > statValues[compareIndex] && compareIndex == 2) {
                                    drawText(graphics, panelX + 50 + 40, panelY + 70 + 20, -1, 1, winnerText, winnerLayout, false, false);
                                }
                            }
                        }
                        break;
                    }
            }
            // Projectiles are drawn over every state except 16, including menu states, whenever
            // projectileCount is nonzero. Null slots and a null array are skipped.
            if (state != 16) {
                for (int index = 0; index < projectileCount; index++) {
                    short[] projectile = null;
                    if (projectiles != null) {
                        projectile = projectiles[index];
                    }
                    if (projectile != null) {
                        int drawX = projectile[1] - ((scrollTileX << tileShift) + scrollOffsetX);
                        int drawY = projectile[2] - ((scrollTileY << tileShift) + scrollOffsetY);
                        // Shake applies to projectiles only in state 1, even though the default
                        // case shakes the player in other states too.
                        if (state == 1) {
                            drawX += shakeOffset << tileShift;
                            drawY += shakeOffset << tileShift;
                        }
                        switch (projectile[0]) {
                            case 0:
                            case 1:
                                graphics.drawImage(bulletImage, drawX, drawY, 20);
                                break;
                            case 5:
                                graphics.drawImage(itemImage, drawX, drawY, 20);
                                break;
                            default:
                                graphics.drawImage(shotImage, drawX, drawY, 20);
                                break;
                        }
                    }
                }
            }
            // State 1 draws bars on both edges, 10 px in. The map state draws only the right one.
            if (state == 1) {
                drawSideBar(graphics, 10, true);
                drawSideBar(graphics, cW - 10, false);
            } else if (state == 13) {
                drawSideBar(graphics, cW - 10, false);
            }
            // Drawn last so it sits above everything, centred on the canvas.
            if (showOverlay) {
                graphics.drawImage(overlayImage, cW - overlayImage.getWidth() >> 1, cH - overlayImage.getHeight() >> 1, 20);
            }
            return;
        } catch (Throwable throwable) {
            return;
        }
    }
}
