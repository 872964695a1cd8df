import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {

   public static TheMidlet midlet;
   public static GameScreen instance;
   
   public static volatile boolean running = true;
   public static volatile boolean running2 = false;   
   public static long lastTickTime;
   
   public static boolean busy;
   public static volatile boolean repaintPending;
   public static boolean drawing;
   
   public static volatile int state;
   public static int nextState = -1;
   public static int counter = 0;
   public static int timerMode = 0;
   public static int currentValue = 0;
   public static String statusText;

   
   public static int frameCounter2;
   public static int screenWidth;  
   public static int screenHeight;
   public static int screenWidth2;
   public static int screenHeight2;

   public static int[] flags;
   public static int[][] levelData;
   public static int mapWidth2 = 0;
   public static int mapHeight = 0;
   public static int tileShift = 0;
   public static int bonus;
   public static int cameraOffsetY;
   public static int camX;
   public static int camY;
   public static int bulletCount = 0;
   public static int[] effectCodes = new int[GameScreen.effectSlotCount];
   public static int[] effectColors = new int[GameScreen.effectSlotCount];
   public static int animFrame = 0;

   public static int ammo;
   public static int effectY;
   public static int effectDeltaX;
   public static int effectDeltaY;
   public static int effectDuration;
   public static int effectFlag;
   public static int effectStep;

   public static Random random;
   public static short[][] sprites;
   public static int animPhase;
   public static int animCounter;
   public static int animIndex;
   public static int animX;
   public static int animY;

   public static Image diskImage;
   public static boolean loading = false;
   public static Image[] spriteFrames;
   public static boolean hasTarget;
   public static int[] keyStates = {
0, 0, 0, 0   };
   public static boolean attackMode = false;
   public static boolean bombPressed = false;
   public static short[][] effects2;
   public static Image dustImage;
   public static Image objectImageB;
   public static Image objectImageC;
   public static int maxEffects = 30;
   public static boolean fastMode;
   public static boolean isTitleScreen;
   public static boolean waitingInput = false;
   public static int[] fontWidths;
   public static int[] fontHeights;
   public static char[] textChars;
   public static char[] hudChars;
   public static int phase;
   public static int textX;
   public static int textY;
   public static int[] choiceIndexes;
   public static Image fadeImage;
   public static byte[] fadeData;
   public static Image coinImage;
   public static int cloudFrame;
   public static final int[][] cursorOffsets = {
      {
         1,
         3
      },
      {
         18,
         9
      },
      {
         7,
         4
      },
      {
         22,
         18
      }
   };
   public static int[] lastValues = {
0, 0   };      
   public static Image helpImage;
   public static Image mapLayer1;
   public static Image gameOverImage;
   public static Image emptyTile;
   public static Image cursorBox;
   public static Image logoImage;
   public static Image mapLayer5;
   public static int pageStart;
   public static int pageEnd;
   public static int currentMenu;
   public static final byte[] hintData = {
      47, 33, 47, 18,  1, 31, 18, 31,
      17, 31, 33, 50, 47, 34, 47, 17,
      33, 47, 50, 63, 50, 63
   };
   public static Image bonusImage1;
   public static Image bonusImage2;
   public static Image bonusImage3;
   public static Image bonusImage4;
   public static int ammo2;
   public static Image fireImage;
   public static Image bombImage;
   public static Image logoOn;
   public static Image bulletImage;
   public static Image enemyImage;
   public static Image bossImage;
   public static Image playerImage;
   public static Image bigPlayerImage;
   public static Image menuLabelB;
   public static Image optionIcon1;
   public static Image optionIcon2;
   public static Image grassImage;
   public static Image optionIcon4;
   public static Image roadImage;
   public static Image bridgeImage;
   public static Image fenceImage;
   public static Image doorImage;
   public static Image valueFrameRight;
   public static int[] highScores;
   public static int animFrame2;
   public static int animTick2;
   public static int cursorX;
   public static int cursorY;
   public static int menuPageOffset = 0;
   public static int menuPageCount = 0;
   public static Image bottomBarImage;
   public static Image bookIcon;
   public static Image[] iconSet;
   public static int menuIndex;
   public static int menuOffset;
   public static int lastMode;
   public static int border;
   /**
    * Paint runs only while running is false and sets it back to true, so each frame draws once
    * until another thread clears the flag again. Some branches also move cursorX, cursorY,
    * menuOffset, effectY and animFrame, so every repaint advances those animations as well as
    * drawing them.
    */
   public void paint(Graphics graphics) {
      if (running) {
         return;
      }
      running2 = true;
      running = true;
      // While drawing is set, only a black screen with text 97 is shown. Effects, markers and the
      // loading icon are skipped.
      if (drawing) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth2, screenHeight2);
         if (hudChars == null) {
            // The text and its layout are built once and then reused on every busy frame.
            hudChars = getText(97);
            fontHeights = layoutText(hudChars, '\0', screenWidth2, 40, 1);
         }
         // The shift binds looser than the minus, so this is (screenWidth2 - width) >> 1, which
         // centres the text. Layout index 5 is used as the text width and index 6 as its height.
         drawTextBox(graphics, screenWidth2 - fontHeights[5] >> 1, screenHeight2 >> 1, -1, 1, hudChars, fontHeights, true, false, false);
         return;
      }
      switch (state) {
         default:
            {
               drawScene(graphics);
               short[] sprite = sprites[0];
               // This is the sprite's world position minus the camera in pixels, shifted by the
               // border. For example, tileShift 4, camX 3, bonus 5, border 1 and sprite x 100 give
               // 100 - 19 - 53 + 16 = 44.
               int scrollX = sprite[1] - 19 - ((camX << tileShift) + bonus) + (border << tileShift);
               // mapHeight and mapWidth2 must be nonzero here, or % throws ArithmeticException. A
               // negative offset stays negative, because Java's % keeps the sign of the dividend.
               int scrollY = (sprite[2] - 19 - ((camY << tileShift) + cameraOffsetY) + (border << tileShift)) % (mapHeight << tileShift);
               int tileX = scrollX % (mapWidth2 << tileShift);
               if (ammo2 > 0) {
                  if (ammo2 > 3000) {
                     // The anchor 20 is Graphics.TOP | Graphics.LEFT, as is 0x14 below. The
                     // thresholds split ammo2 into bands of above 3000, 2001-3000, 1001-2000 and
                     // 1-1000.
                     graphics.drawImage(bonusImage1, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, 20);
                  } else if (ammo2 > 2000) {
                     graphics.drawImage(bonusImage2, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, 20);
                  } else if (ammo2 > 1000) {
                     graphics.drawImage(bonusImage3, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, 20);
                  } else {
                     graphics.drawImage(bonusImage4, (screenWidth2 >> 1) - 16, (screenHeight2 >> 1) - 8, 20);
                  }
               }
               if (flags[10] == 8 && attackMode) {
                  int sx = cursorX - 19 - ((camX << tileShift) + bonus);
                  int sy = cursorY - 19 - ((camY << tileShift) + cameraOffsetY);
                  // Clipping to a 33-pixel window and shifting the strip by 33 or 66 shows one
                  // frame. The frame alternates whenever bit 128 of lastTickTime changes. The
                  // full-screen clip must be restored afterwards, or later drawing is cut off.
                  setClipRect(graphics, sx, sy, 33, bridgeImage.getHeight());
                  // 8192: horizontal flip
                  DirectUtils.getDirectGraphics(graphics)
                  .drawImage(bridgeImage, sx - ((lastTickTime & 128) != 0 ? 33 : 66), sy, 20, 8192);
                  setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                  if (bombPressed) {
                     menuOffset = cursorY + 18;
                     graphics.drawImage(fenceImage, sx + 22, sy + 18, 20);
                  }
               }
               if (flags[10] == 6 && attackMode) {
                  int sx = cursorX - 19 - ((camX << tileShift) + bonus);
                  int sy = cursorY - 19 - ((camY << tileShift) + cameraOffsetY);
                  // 90 is DirectGraphics.ROTATE_90.
                  DirectUtils.getDirectGraphics(graphics).drawImage(spriteFrames[21], sx, sy, 20, 90);
               }
               if (hasTarget) {
                  // keyStates holds two world points, x1, y1, x2, y2, which are converted to
                  // screen space for the line.
                  int lineX1 = keyStates[0] - ((camX << tileShift) + bonus);
                  int lineX2 = keyStates[2] - ((camX << tileShift) + bonus);
                  drawSparkLine(graphics, lineX1, keyStates[1] - ((camY << tileShift) + cameraOffsetY), lineX2, keyStates[3] - ((camY << tileShift) + cameraOffsetY));
               }
               if (state == 14) {
                  if (!waitingInput && counter <= 0) {
                     if (menuIndex == 5) {
                        int moving = 1;
                        if (menuPageOffset == 0) {
                           menuPageOffset = 4;
                           // This runs once, because menuPageOffset = 4 marks it as done.
                           // menuPageCount is the vertical step that closes the gap in as many
                           // steps as the horizontal distance has 4-pixel steps. For example, a
                           // distance of 40 gives 10 steps, and a gap of 30 gives 3. A horizontal
                           // distance from -3 to 3 makes steps 0, and the division then throws
                           // ArithmeticException.
                           int steps = (cursorX - tileX + 19) / menuPageOffset;
                           menuPageCount = (scrollY + 19 - cursorY) / steps;
                        }
                        // Once lastValues[0] reaches 50, the cursor keeps moving left. Past a
                        // quarter of the screen width the fence follows it. After that the fence
                        // stays at a fixed x and sinks 4 per frame to scrollY + 19, and cursorY
                        // reverses direction.
                        if (lastValues[0] >= 50) {
                           setClipRect(graphics, cursorX, cursorY, 33, bridgeImage.getHeight());
                           graphics.drawImage(bridgeImage, cursorX + ((lastTickTime & 128) != 0 ? 0 : -33), cursorY, 20);
                           setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                           if (cursorX > screenWidth2 >> 2) {
                              menuOffset = cursorY + 18;
                              graphics.drawImage(fenceImage, cursorX + 22, cursorY + 18, 20);
                           } else {
                              graphics.drawImage(fenceImage, (screenWidth2 >> 2) + 15, menuOffset, 20);
                              if (menuOffset < scrollY + 19) {
                                 menuOffset += 4;
                              }
                           }
                           cursorX -= 4;
                           if ((lastTickTime & 128) != 0) {
                              cursorY += cursorX > screenWidth2 >> 2 ? menuPageCount : -menuPageCount;
                           }
                           break;
                        }
                        // The sequence is: move left 4 per frame and clamp at tileX + 10, then
                        // descend until cursorY reaches scrollY - 19, then count menuOffset down,
                        // then drift left 1 per frame while rising.
                        if (cursorX > tileX + 10) {
                           menuOffset = 15;
                           cursorX -= 4;
                           if (cursorX < tileX + 10) {
                              cursorX = tileX + 10;
                           }
                           if ((lastTickTime & 128) != 0) {
                              cursorY += menuPageCount;
                           }
                        } else if (cursorX == tileX + 10 && cursorY < scrollY - 19) {
                           if ((lastTickTime & 128) != 0) {
                              cursorY += menuPageCount;
                           }
                        } else if (menuOffset > 0) {
                           setClipRect(graphics, cursorX, cursorY, 33, bridgeImage.getHeight());
                           graphics.drawImage(bridgeImage, cursorX - ((menuOffset & 4) == 0 ? 33 : 66), cursorY, 20);
                           setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                           moving = 0;
                           if ((menuOffset & 7) == 3) {
                              addEffect(0, sprite[1], sprite[2] - 19, 6, 0);
                           }
                           menuOffset--;
                        } else {
                           moving = 1;
                           cursorX--;
                           if ((lastTickTime & 128) != 0) {
                              cursorY -= menuPageCount;
                           }
                        }
                        if (moving != 0) {
                           setClipRect(graphics, cursorX, cursorY, 33, bridgeImage.getHeight());
                           graphics.drawImage(bridgeImage, cursorX + ((lastTickTime & 128) != 0 ? 0 : -33), cursorY, 20);
                           setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                        }
                        break;
                     }
                     int shift = 4;
                     // (screenWidth + 15) >> 4 rounds up, so a partly visible last column is still
                     // filled. A width of 180 gives 12 columns.
                     for (int tx = 0; tx < (screenWidth + 0xF) >> shift; ++tx) {
                        for (int ty = 0; ty < (screenHeight + 0xF) >> shift; ++ty) {
                           graphics.drawImage(roadImage, tx << shift, ty << shift, 20);
                        }
                     }
                     graphics.drawImage(playerImage, (screenWidth2 - playerImage.getWidth()) >> 1, animTick2 + 40, 20);
                     graphics.drawImage(bigPlayerImage, animFrame2 + 65, animTick2 + 80, 20);
                     graphics.drawImage(menuLabelB, animFrame2 + 65 + 5 + 60, animTick2 + 80, 20);
                     graphics.drawImage(optionIcon1, animFrame2 + 10, animTick2 + 120 + 2, 20);
                     graphics.drawImage(optionIcon2, animFrame2 + 10, animTick2 + 120 + 2 + 20, 20);
                     graphics.drawImage(grassImage, animFrame2 + 10, animTick2 + 120 + 2 + 40, 20);
                     graphics.drawImage(optionIcon4, animFrame2 + 10, animTick2 + 120 + 2 + 60, 20);
                     // menuIndex 0-2 highlights its own row and also the fourth row. menuIndex 3
                     // highlights only the fourth row.
                     if (menuIndex < 3) {
                        graphics.setColor(8405120);
                        if (menuIndex == 0) {
                           graphics.fillRect(animFrame2 + 65 - 2, animTick2 + 120 - 2, 60, 18);
                        } else if (menuIndex == 1) {
                           graphics.fillRect(animFrame2 + 65 - 2, animTick2 + 120 - 2 + 20, 60, 18);
                        } else if (menuIndex == 2) {
                           graphics.fillRect(animFrame2 + 65 - 2, animTick2 + 120 - 2 + 40, 60, 18);
                        }
                        graphics.fillRect(animFrame2 + 65 - 2, animTick2 + 120 - 2 + 60, 60, 18);
                     }
                     if (menuIndex == 3) {
                        graphics.setColor(8405120);
                        graphics.fillRect(animFrame2 + 65 - 2, animTick2 + 120 - 2 + 60, 60, 18);
                     }
                     // highScores fills the left column and levelData[flags[10]] the right one.
                     // Each needs at least 4 entries.
                     for (int row = 0; row < 4; row++) {
                        String value = String.valueOf(highScores[row]);
                        int[] widths = layoutText(value.toCharArray(), (char) 0, 60, 30, 1);
                        drawTextBox(graphics, animFrame2 + 65, animTick2 + 120 + row * 20, -1, 1, value.toCharArray(), widths, true, false, false);
                     }
                     int level = flags[10];
                     for (int row = 0; row < 4; row++) {
                        String value = String.valueOf(levelData[level][row]);
                        int[] widths = layoutText(value.toCharArray(), (char) 0, 60, 30, 1);
                        drawTextBox(graphics, animFrame2 + 65 + 60, animTick2 + 120 + row * 20, -1, 1, value.toCharArray(), widths, true, false, false);
                     }
                     if (screenWidth2 <= 176) {
                        graphics.setColor(128);
                        graphics.fillRect(6, screenHeight2 - 6, screenWidth2 - 12, 6);
                        graphics.setColor(0xF0F000);
                        graphics.fillRect(7, screenHeight2 - 4, screenWidth2 - 14, 2);
                        // This is only reached when screenWidth2 <= 176, so the divisor is at
                        // least 16. As animFrame2 goes from 0 down to screenWidth2 - 192, the knob
                        // runs from 7 to screenWidth2 - 15. For example, at width 128 and
                        // animFrame2 -64, x = 7 + 106 = 113.
                        graphics.fillRect(7 + (22 - screenWidth2) * animFrame2 / (192 - screenWidth2), screenHeight2 - 5, 8, 4);
                     }
                     if (screenHeight2 < 160) {
                        graphics.setColor(128);
                        graphics.fillRect(screenWidth2 - 6, 6, 6, screenHeight2 - 12);
                        graphics.setColor(0xF0F000);
                        graphics.fillRect(screenWidth2 - 4, 7, 2, screenHeight2 - 14);
                        // screenHeight2 < 160 keeps the divisor at 1 or more.
                        int barY = (22 - screenHeight2) * animTick2 / (160 - screenHeight2);
                        graphics.fillRect(screenWidth2 - 5, 7 + barY, 4, 8);
                     }
                     break;
                  }
                  if (menuIndex == 6) {
                     drawScrollingBackground(graphics);
                     char[] chars = getText(5);
                     int[] widths = layoutText(chars,  (char) 0, screenWidth2 - 10, 60, 1);
                     graphics.setColor(4210816);
                     graphics.fillRect(5, 45, screenWidth - 10, widths[6] + 10);
                     drawTextBox(graphics, (screenWidth2 - widths[5]) >> 1, 50, -1, 1, chars, widths, true, false, false);
                     break;
                  }
                  int shift = 4;
                  for (int tx = 0; tx < (screenWidth + 0xF) >> shift; ++tx) {
                     for (int ty = 0; ty < (screenHeight + 0xF) >> shift; ++ty) {
                        graphics.drawImage(roadImage, tx << shift, ty << shift, 20);
                     }
                  }
                  graphics.drawImage(playerImage, (screenWidth2 - playerImage.getWidth()) >> 1, animTick2 + 40, 20);
                  if (timerMode == 0) {
                     graphics.drawImage(optionIcon1, animFrame2 + 10, animTick2 + 120 + 2, 20);
                  } else if (timerMode == 1) {
                     graphics.drawImage(optionIcon2, animFrame2 + 10, animTick2 + 120 + 2, 20);
                  } else if (timerMode == 2) {
                     graphics.drawImage(grassImage, animFrame2 + 10, animTick2 + 120 + 2, 20);
                  } else {
                     graphics.drawImage(optionIcon4, animFrame2 + 10, animTick2 + 120 + 2, 20);
                  }
                  // When counter is 1, only the stored score is shown, and it is copied into
                  // currentValue.
                  if (counter == 1) {
                     graphics.drawImage(doorImage, animFrame2 + 65, animTick2 + 80, 20);
                     char[] chars = String.valueOf(highScores[timerMode]).toCharArray();
                     int[] widths = layoutText(chars,  (char) 0, 60, 30, 1);
                     drawTextBox(graphics, animFrame2 + 65 + 8, animTick2 + 120, -1, 1, chars, widths, true, false, false);
                     currentValue = highScores[timerMode];
                  } else {
                     graphics.drawImage(doorImage, animFrame2 + 65, animTick2 + 80, 20);
                     graphics.drawImage(valueFrameRight, animFrame2 + 65 + 60, animTick2 + 80, 20);
                     char[] chars = String.valueOf(currentValue).toCharArray();
                     int[] widths = layoutText(chars,  (char) 0, 60, 30, 1);
                     drawTextBox(graphics, animFrame2 + 65 + 8, animTick2 + 120, -1, 1, chars, widths, true, false, false);
                     char[] chars1 = String.valueOf(highScores[timerMode]).toCharArray();
                     int[] widths1 = layoutText(chars1,  (char) 0, 60, 30, 1);
                     drawTextBox(graphics, animFrame2 + 65 + 60 + 8, animTick2 + 120, -1, 1, chars1, widths1, true, false, false);
                     if (menuIndex == 3 && menuOffset <= 0) {
                        char[] chars2 = getText(9);
                        int[] widths2 = layoutText(chars2,  (char) 0, 90, 30, 1);
                        // In timerMode 2 a lower value is better, and in the other modes a higher
                        // one is. The mark goes under the left column when currentValue is better
                        // and under the right when it is worse. A tie draws no mark.
                        if ((currentValue > highScores[timerMode] && timerMode != 2) || (currentValue < highScores[timerMode] && timerMode == 2)) {
                           drawTextBox(graphics, animFrame2 + 65, animTick2 + 120 + 20, -1, 1, chars2, widths2, true, false, false);
                        } else if ((currentValue < highScores[timerMode] && timerMode != 2) || (currentValue > highScores[timerMode] && timerMode == 2)) {
                           drawTextBox(graphics, animFrame2 + 65 + 60, animTick2 + 120 + 20, -1, 1, chars2, widths2, true, false, false);
                        }
                     }
                     if (screenWidth2 <= 160) {
                        graphics.setColor(128);
                        graphics.fillRect(6, screenHeight2 - 6, screenWidth2 - 12, 6);
                        graphics.setColor(0xF0F000);
                        graphics.fillRect(7, screenHeight2 - 4, screenWidth2 - 14, 2);
                        // This screen scrolls over 176 pixels rather than 192. screenWidth2 <= 160
                        // keeps the divisor at 16 or more.
                        graphics.fillRect(7 + ((22 - screenWidth2) * animFrame2) / (176 - screenWidth2), screenHeight2 - 5, 8, 4);
                     }
                  }
               }
               break;
            }
         case 15:
            if (menuIndex == 0) {
               // nextState other than -1 means a change is pending, and the text page is not
               // drawn.
               if (nextState != -1) {
                  break;
               }
               drawScrollingBackground(graphics);
               char[] chars = getText(8);
               int[] widths = layoutText(chars,  (char) 0, screenWidth - 8, screenHeight, 1);
               graphics.setColor(4210816);
               graphics.fillRect(3, 3, screenWidth - 6, widths[6] + 6);
               drawTextBox(graphics, screenWidth2 - widths[5] >> 1, 4, -1, 0, chars, widths, true, false, false);
            } else {
               drawScrollingBackground(graphics);
               int zero = 0;
               int menuX;
               if (menuOffset == 0) {
                  // menuOffset picks the highlighted row. Values above 3 use iconSet[7], the fifth
                  // row.
                  menuX = screenWidth2 - optionIcon1.getWidth() >> 1;
               } else if (menuOffset == 1) {
                  menuX = screenWidth2 - optionIcon2.getWidth() >> 1;
               } else if (menuOffset == 2) {
                  menuX = screenWidth2 - grassImage.getWidth() >> 1;
               } else if (menuOffset == 3) {
                  menuX = screenWidth2 - optionIcon4.getWidth() >> 1;
               } else {
                  menuX = screenWidth2 - iconSet[7].getWidth() >> 1;
               }
               // rightX mirrors menuX about the screen centre, so the lines and book icons frame
               // the row symmetrically.
               int rightX = screenWidth2 - menuX;
               // Rows are 30 pixels apart starting at 30. For menuOffset 2 the row is at 90, with
               // lines at 87 and 108.
               drawSparkLine(graphics, menuX - 5, 30 * (menuOffset + 1) - 3, rightX + 3, 30 * (menuOffset + 1) - 3);
               drawSparkLine(graphics, menuX - 5, 30 * (menuOffset + 1) + 18, rightX + 3, 30 * (menuOffset + 1) + 18);
               graphics.drawImage(bookIcon, menuX - 5, 30 * (menuOffset + 1) - 5, 20);
               // 8192: horizontal flip
               DirectUtils.getDirectGraphics(graphics).drawImage(bookIcon, rightX, 30 * (menuOffset + 1) - 5, 20, 8192);
               graphics.drawImage(optionIcon1, screenWidth2 - optionIcon1.getWidth() >> 1, 30, 20);
               graphics.drawImage(optionIcon2, screenWidth2 - optionIcon2.getWidth() >> 1, 60, 20);
               graphics.drawImage(grassImage, screenWidth2 - grassImage.getWidth() >> 1, 90, 20);
               graphics.drawImage(optionIcon4, screenWidth2 - optionIcon4.getWidth() >> 1, 120, 20);
               graphics.drawImage(iconSet[7], screenWidth2 - iconSet[7].getWidth() >> 1, 150, 20);
            }
            break;
         case 13:
            {
               drawScrollingBackground(graphics);
               graphics.drawImage(logoImage, screenWidth2 - logoImage.getWidth(), 0, 20);
               graphics.drawImage(bottomBarImage, 0, screenHeight2 - (bottomBarImage.getHeight()), 20);
               graphics.drawImage(helpImage, pageStart, pageEnd, 20);
               int zero = 0;
               int index = 1;
               int itemX = pageStart + 18;
               int itemY = pageEnd + 17;
               int markX = itemX;
               int markY = itemY;
               // Each hintData byte is one path instruction. Bit 0x10 set moves x by 15, or by -15
               // when bit 0x20 is also set. With bit 0x10 clear it moves y by -15, or by 15 when
               // 0x20 is set. A low nibble of 0xF takes one step and draws a level node. Any other
               // low nibble takes that many steps and draws a path dot at each one.
               for (int s = 1; s <= hintData.length; ++s) {
                  byte code = hintData[s - 1];
                  int dx = 0;
                  int dy = 0;
                  if ((code & 0x10) != 0) {
                     dy = (code & 0x20) != 0 ? -15 : 15;
                  } else {
                     dx = (code & 0x20) != 0 ? 15 : -15;
                  }
                  if ((code & 0xF) == 0xF) {
                     itemX += dy;
                     itemY += dx;
                     // Nodes are numbered from 1 in path order. The node equal to currentMenu
                     // blinks on bit 0x100 of lastTickTime. levelData needs a row for every node
                     // the table produces.
                     if (index != currentMenu || (index == currentMenu && (lastTickTime & 0x100) != 0)) {
                        if (levelData[index][11] > 0) {
                           graphics.drawImage(levelData[index][11] == 1 ? mapLayer1 : gameOverImage, itemX, itemY, 20);
                        } else {
                           graphics.drawImage(emptyTile, itemX, itemY, 20);
                        }
                     }
                     // If no node matches currentMenu, the cursor box stays at the path start.
                     if (index == currentMenu) {
                        markX = itemX - 10;
                        markY = itemY - 22;
                     }
                     ++index;
                  } else {
                     for (int n = 0; n < (code & 0xF); ++n) {
                        itemX += dy;
                        itemY += dx;
                        graphics.drawImage(mapLayer5, itemX + 2, itemY + 2, 20);
                     }
                  }
               }
               graphics.drawImage(cursorBox, markX, markY, 20);
               if (statusText == "") {
                  if (currentMenu <= 3) {
                     // currentMenu values 1-3, 4-6 and 7-9 pick texts 112, 113 and 114, each with
                     // a number from 1 to 3. For example, currentMenu 5 shows text 113, text 111
                     // and " 2". Values above 9 show only text 115.
                     statusText = String.valueOf(getText(112)) + "  " + String.valueOf(getText(111)) + " " + currentMenu;
                  } else if (currentMenu <= 6) {
                     statusText = String.valueOf(getText(113)) + "  " + String.valueOf(getText(111)) + " " + (currentMenu - 3);
                  } else if (currentMenu <= 9) {
                     statusText = String.valueOf(getText(114)) + "  " + String.valueOf(getText(111)) + " " + (currentMenu - 6);
                  } else {
                     statusText = String.valueOf(getText(115));
                  }
               }
               drawChars(graphics, 0, statusText.toCharArray(), 0, statusText.length(), 5, screenHeight2 - getFontHeight(0));
               break;
            }
         case 12:
            {
               // With no progress in levelData[0][11] and lastMode not 1, entry 0 is hidden, and
               // nothing is drawn until menuIndex is at least 1.
               int hasProgress = levelData[0][11] == 0 && lastMode != 1 ? 0 : 1;
               if (menuIndex >= (hasProgress != 0 ? 0 : 1)) {
                  drawMenu(graphics, 2);
               }
               break;
            }
         case 11:
            drawMenu(graphics, 1);
            break;
         case 4:
            {
               // Undoing any translation keeps the clip and rectangles in screen coordinates.
               graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
               saveClip(graphics, 0, 0, screenWidth2, screenHeight2);
               // Frame 0 only sets the clip; animFrame 0 means no effect is running.
               if (animFrame == 0) {
                  setClipRect(graphics, ammo, effectY, effectDeltaX, effectDeltaY);
               }
               int offsetX = 0;
               int offsetY = 0;
               if (animFrame != 0) {
                  graphics.setColor(effectColors[0]);
                  switch (effectCodes[0]) {
                     case 14:
                        // Case 14 timeline: frames 1-11 drop the first image by a tenth of the
                        // height each. Frame 20 resets it and places the second image above the
                        // top. Frames 21-30 drop the second image. Frames 61-65 lift both by 5.
                        // After 65 both fall by an eighth of the height. From 74 on the loading
                        // icon is shown.
                        if (animFrame < 12) {
                           effectY += screenHeight2 / 10;
                        } else if (animFrame < 19) {
                           effectY -= screenHeight2 / 40;
                           ammo = ((screenWidth2 - fireImage.getWidth() >> 1) + random.nextInt()) & 0x3;
                        } else if (animFrame == 20) {
                           effectY = 0;
                           ammo = (screenWidth2 - fireImage.getWidth()) >> 1;
                           effectDeltaX = 0;
                           // Screens taller than 320 start the second image 200 pixels above the
                           // top, others 100.
                           if (screenHeight <= 320) {
                              effectDeltaY = -100;
                           } else {
                              effectDeltaY = -200;
                           }
                        }
                        
                        if (animFrame > 65) {
                           effectDeltaY += screenHeight2 >> 3;
                           effectY += screenHeight2 >> 3;
                           if (animFrame >= 74) {
                              loading = true;
                           }
                        } else if (animFrame > 60) {
                           effectDeltaY -= 5;
                           effectY -= 5;
                        }
                        graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                        graphics.drawImage(fireImage, ammo, effectY, 0x14);
                        if (animFrame > 20) {
                           if (animFrame <= 30) {
                              effectDeltaY += screenHeight2 / 10;
                           } else if (animFrame <= 39) {
                              effectDeltaX = random.nextInt() & 0x3;
                              ammo = ((screenWidth2 - fireImage.getWidth() >> 1) + random.nextInt()) & 0x3;
                           } else if (animFrame == 40) {
                              effectY = 0;
                              ammo = (screenWidth2 - fireImage.getWidth()) >> 1;
                              effectDeltaX = 0;
                           }
                           graphics.drawImage(bombImage, ((screenWidth2 - bombImage.getWidth()) >> 1) + effectDeltaX, effectDeltaY, 0x14);
                        }
                        break;
                     case 13:
                        graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                        // The clip is inset by ammo + 3 and effectY + 3 on each side. Images are
                        // drawn for 30 of every 32 frames and alternate every 2 frames.
                        graphics.setClip(ammo + 3, effectY + 3, screenWidth2 - ((ammo + 3) << 1), screenHeight2 - ((effectY + 3) << 1));
                        if ((animFrame & 0x1F) < 0x1E) {
                           if ((animFrame & 0x2) != 0) {
                              graphics.drawImage(fireImage, (ammo + random.nextInt()) & 0x3, (effectY + random.nextInt()) & 0x3, 0x14);
                           } else {
                              graphics.drawImage(bombImage, (ammo + random.nextInt()) & 0x3, (effectY + random.nextInt()) & 0x3, 0x14);
                           }
                        }
                        graphics.setClip(0, 0, screenWidth2, screenHeight2);
                        break;
                     case 12:
                        // bulletCount rises by 16 per frame before frame 60 and falls by 16 after
                        // it.
                        bulletCount += animFrame < 0x3C ? 0x10 : -16;
                        drawSlideTitle(graphics);
                        break;
                     case 11:
                        if (effectFlag == 0) {
                           graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                           drawScreen(graphics, ammo, effectY);
                        }
                        int px = graphics.getClipX() + animFrame * (effectFlag << 1);
                        if (px > screenWidth2) {
                           px = screenWidth2;
                        }
                        int py = graphics.getClipY() + animFrame * (effectStep << 1);
                        if (py > screenHeight2) {
                           py = screenHeight2;
                        }
                        // Green and blue each rise by 4 per frame: animFrame << 10 adds 4 to the
                        // green byte, and animFrame << 2 adds 4 to blue. At frame 24 the colour is
                        // 0xF0F8E0. From frame 26 green would pass 0xFF and carry into red, so
                        // frame 25 and later use a fixed colour.
                        int color = 0xF09880 + (animFrame << 10) + (animFrame << 2);
                        if (animFrame >= 25) {
                           color = 0xF0E8D8;
                        }
                        graphics.setColor(color);
                        graphics.fillRect(screenWidth2 - px - effectDuration, screenHeight2 - py, effectDuration << 1, py + effectDuration);
                        graphics.fillRect(screenWidth2 - px - effectDuration, screenHeight2 - py, px + effectDuration, effectDuration << 1);
                        // Together with the shared step after the switch, this advances animFrame
                        // by two per paint in this case.
                        ++animFrame;
                        // When effectFlag is 1, the sweep restarts once at frame 1 with the flag
                        // cleared.
                        if (effectFlag == 1 && animFrame >= effectDuration - 1) {
                           animFrame = 1;
                           effectFlag = 0;
                        }
                        break;
                     case -3:
                        effectDuration = 2;
                        animFrame = 0;
                        drawScreen(graphics, ammo, effectY);
                        break;
                     default:
                        break;
                  }
                  // The comparison uses animFrame's value before the increment. With
                  // effectDuration 80, frames 1 to 80 are drawn and the next paint resets
                  // animFrame to 0, which ends the effect. Case 14 sets loading at frame 74, so it
                  // needs an effectDuration of at least 74.
                  if ((animFrame++) >= effectDuration) {
                     animFrame = 0;
                  }
               }
               break;
            }
         case 8:
         case 10:
         case 3:
         case 7:
            break;
         case 2:
            drawMenu(graphics, 0);
            break;
         case 0:
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth2, screenHeight2);
            break;
         case 9:
            if (phase <= 2) {
               if (fontWidths == null) {
                  break;
               }
               if (textChars == null) {
                  break;
               }
               graphics.setColor(880533);
               graphics.fillRect(0, 0, screenWidth2, screenHeight2);
               // The text is drawn only when frameCounter2 is -1. The box sits a quarter of the
               // way down the free space.
               if (frameCounter2 != -1) {
                  break;
               }
               saveClip(graphics, 0, 0, screenWidth2, screenHeight2);
               drawTextBox(graphics, 5 + ((screenWidth2 - 10 - fontWidths[5]) >> 1), (screenHeight2 - 4 - fontWidths[6]) >> 2, -1, 1, textChars, fontWidths, true, false, false);
               graphics.setColor(0xFFFFFF);
               int lineY = screenHeight2 - getFontHeight(fontWidths[12]);
               // Phase 2 shows two labels, one at the left edge and one right-aligned.
               // choiceIndexes, when set, replaces texts 2 and 0.
               if (phase == 2) {
                  char[] chars;
                  if (choiceIndexes == null) {
                     chars = getText(2);
                  } else {
                     chars = getText(choiceIndexes[0]);
                  }
                  drawTextBox(graphics, 4, lineY, -1, 0, chars, layoutText(chars,  (char) 0, 50, 30, 1), true, false, false);
                  char[] chars1;
                  if (choiceIndexes == null) {
                     chars1 = getText(0);
                  } else {
                     chars1 = getText(choiceIndexes[1]);
                  }
                  int[] widths = layoutText(chars1,  (char) 0, 50, 30, 1);
                  drawTextBox(graphics, screenWidth2 - widths[5] - 4, lineY, -1, 0, chars1, widths, true, false, false);
               } else {
                  char[] chars = getText(1);
                  drawTextBox(graphics, 4, lineY, -1, 0, chars, layoutText(chars,  (char) 0, 50, 30, 1), true, false, false);
               }
            }
            break;
         case 17:
            {
               int width = enemyImage.getWidth();
               for (int x = 0; x < screenWidth2; x += width) {
                  graphics.drawImage((lastTickTime & 0x80) != 0 ? enemyImage : bossImage, x, 0, 0x14);
               }
               int titleX = (screenWidth2 - logoOn.getWidth()) >> 1;
               if (animPhase == 7) {
                  // In phase 7 the title slides by a share of the screen width. With width 176 and
                  // animCounter 1750 it sits 88 pixels left. At 3500 it is in place.
                  titleX -= (screenWidth2 * (3500 - animCounter)) / 3500;
               }
               graphics.drawImage(spriteFrames[animIndex], animX, animY, 0x14);
               graphics.drawImage((lastTickTime & 0x100) != 0 ? logoOn : bulletImage, titleX, ((screenHeight2 - logoOn.getHeight()) >> 1) + 30, 0x14);
               drawTileRows(graphics, 0, 0, fadeImage, 8, fadeData, 0, fadeData.length, 30);
               setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
               if (textChars != null) {
                  graphics.setColor(0xFFFFFF);
                  graphics.fillRect(14, 18, 27, 19);
                  setClipRect(graphics, 14, 18, 27, 19);
                  // cursorOffsets picks which part of coinImage shows through the 27x19 window, so
                  // cloudFrame must be 0-3.
                  graphics.drawImage(coinImage, 14 - cursorOffsets[cloudFrame][0], 18 - cursorOffsets[cloudFrame][1], 0x14);
                  setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                  drawTextBox(graphics, textX, textY + 2, -1, 1, textChars, fontWidths, true, false, false);
               }
               break;
            }
         case 16:
            saveClip(graphics, 0, 0, screenWidth2, screenHeight2);
            if (fastMode) {
               drawScene(graphics);
            } else {
               drawScrollingBackground(graphics);
            }
            if (isTitleScreen) {
               drawTileRows(graphics, 0, 0, fadeImage, 8, fadeData, 0, fadeData.length, 30);
               setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
               if (textChars != null) {
                  graphics.setColor(0xFFFFFF);
                  graphics.fillRect(14, 18, 27, 19);
                  setClipRect(graphics, 14, 18, 27, 19);
                  graphics.drawImage(coinImage, 14 - cursorOffsets[cloudFrame][0], 18 - cursorOffsets[cloudFrame][1], 0x14);
               }
               setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
            } else {
               int zero = 0;
               if (fontWidths != null) {
                  int unusedShift = fontWidths[6];
               }
               int gridShift = 4;
               // <= draws one extra column and row, which covers sizes that are not multiples of
               // 16.
               for (int gx = 0; gx <= screenWidth2 >> gridShift; ++gx) {
                  for (int gy = 0; gy <= screenHeight2 >> gridShift; ++gy) {
                     graphics.drawImage(roadImage, gx << gridShift, gy << gridShift, 0x14);
                  }
               }
            }
            if (textChars != null && textChars.length > 0 && fontWidths != null) {
               drawTextBox(graphics, textX, textY + 2, -1, 1, textChars, fontWidths, true, false, false);
            }
            break;
         case 5:
            drawLoading(graphics);
            break;
         case 19:
            drawExtraScreen(graphics);
            break;
      }
      // Effects are skipped in state 16. maxEffects must not exceed the length of effects2, and
      // null entries are empty slots.
      if (state != 16) {
         for (int idx = 0; idx < maxEffects; ++idx) {
            short[] effect = null;
            if (effects2 != null) {
               effect = effects2[idx];
            }
            if (effect != null) {
               int ex = effect[1] - ((camX << tileShift) + bonus);
               int ey = effect[2] - ((camY << tileShift) + cameraOffsetY);
               // State 1 draws effects with the same border offset as the scene.
               if (state == 1) {
                  ex += border << tileShift;
                  ey += border << tileShift;
               }
               switch (effect[0]) {
                  case 5:
                     graphics.drawImage(objectImageC, ex, ey, 0x14);
                     break;
                  case 1:
                  case 0:
                     graphics.drawImage(dustImage, ex, ey, 0x14);
                     break;
                  default:
                     graphics.drawImage(objectImageB, ex, ey, 0x14);
                     break;
               }
            }
         }
      }
      if (state == 1) {
         drawMarker(graphics,  10, true);
         drawMarker(graphics, screenWidth2 - 10, false);
      } else if (state == 13) {
         drawMarker(graphics, screenWidth2 - 10, false);
      }
      // This is drawn last so the loading icon stays on top of every state.
      if (loading) {
         graphics.drawImage(diskImage, (screenWidth2 - diskImage.getWidth()) >> 1, (screenHeight2 - diskImage.getHeight()) >> 1, 0x14);
      }
   }
}
