import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose run method is the game loop. All game state is static, and the loop is
 * driven by state and nextState. A requested transition is applied at the end of each frame.
 */
public class GameScreen extends FullCanvas implements Runnable, CommandListener
{
  public static TheMidlet midlet;
  public static Display display;
  public static GameScreen instance;

  public static volatile boolean running2 = false;
  public static volatile Thread gameThread = null;

  public static long lastTickTime;
  public static boolean busy;
  public static volatile boolean repaintPending;

  public static boolean loaded = false;

  public static volatile int state;
  public static int prevState = -1;
  public static int nextState = -1;
  public static int pendingState = -1;

  public static int counter = 0;
  public static int timerMode = 0;
  public static int currentValue = 0;
  public static String playerName;

  public static String statusText;

  public static int frameCounter2;
  // duration of the last frame in milliseconds
  public static int frameCount;

  public static int screenWidth;
  public static int screenHeight;
  public static int screenWidth2;
  public static int screenHeight2;

  public static int stage;
  public static boolean completed;

  public static int[] flags;
  public static int[][] levelData;

  public static int fps;
  public static int frameCount2;
  public static boolean cutscene = false;

  public static int boardWidth = 72;
  public static int cellSize = 8;
  public static int jumpSpeed = 45;
  public static int bottomMargin = 6;

  public static int mapWidth = 64;
  public static int mapHeight2 = 64;
  public static int mapWidth2 = 0;
  public static int mapHeight = 0;

  public static final byte[] dataSeed =
    {
    60, 34, 48
    };

  public static int tileShift = 0;
  public static int cameraOffsetX;
  public static int cameraOffsetY;
  public static int camX;
  public static int camY;
  public static int anchorX;
  public static int anchorY;
  public static int cacheMaxX;
  public static byte[][] mapData;
  public static int lastTile;
  public static boolean dirty;
  public static int direction;

  public static int layerCount;

  /**
   * Rows by stage, columns by layer; each value is a frame mask.
   */
  public static short[][] tileAnimMasks = {{0, 0, 3, 7, 15}, {0, 0, 0}, {0, 0, 0}};
  public static int[] tileAnimFrames = {0, 0, 0, 0, 0};
  public static long frameCounter = 0L;
  public static int[] keyHistory = new int[GameScreen.keyHistoryLength];
  public static int keyHistoryState = 0;
  public static Image backImage;
  public static int confirmProgress;

  public static Random random;

  public static short[][] sprites;
  public static int spriteIndex;
  public static int animPhase;
  public static int animCounter;
  public static int animIndex;
  public static int animX;
  public static int animY;
  public static int animTick = 0;
  public static int flashTimer2;
  public static boolean loading = false;
  public static Image[] spriteFrames;
  public static short[][] frameTable;
  public static int elapsed;

  public static int alarmTimer;
  public static int blinkTimer;

  public static boolean introPending = true;
  public static boolean attackMode = false;
  public static int bombCount = 0;
  public static short[][] effects2;
  public static int maxEffects = 30;
  // tangent thresholds (scaled by 256) used to snap the hero's heading
  public static int[] angleThresholds = {0, 83, 185, 352, 787, Integer.MAX_VALUE};

  public static boolean autoAim;
  public static int heroVelocity;
  public static int collisionSide;
  public static boolean resultShown = false;
  public static int[] fontWidths;
  public static char[] textChars;
  public static char[] textChars2;
  public static int coinX;
  public static int coinY;
  public static Image coinImage;
  public static int cloudFrame;
  public static int flashTimer = 0;
  public static char[] timeText;
  public static int[] lastValues = {0, 0};
  public static int[] accumulated = {0, 0};
  public static int[] levels = {0, 0};
  public static int[] padHeight = {0, 0};
  public static int[] labelIndex = {-1, -1};
  public static int[] barPosition = {0, 0};
  public static int[] barTarget = {0, 0};
  public static int dirtyFlag = 0;
  public static final int[] digitCounts = {3, 5};
  /**
   * digitCounts must be declared before this line, since static initializers run in order.
   */
  public static char[][] digitBuffers = {new char[digitCounts[0]], new char[digitCounts[1]]};
  public static int bonusCount = 0;
  public static int[] chanceTable = {1, 1, 1, 1};
  public static int[] digitHeights = {1, 1, 1, 1};
  public static int[] layerPos;
  public static int[] layerPos2;
  public static int[] bonusTable;

  public static int alarmActive;
  public static long elapsedMillis2 = 0L;
  public static int bonusCount2 = 0;
  public static int secondsDisplay = 0;
  public static int cooldown = 0;
  public static Image helpImage;
  public static Image logoImage;
  public static int textX;
  public static int textY;
  public static int currentMenu;
  public static int ammo2;
  public static int[] highScores;
  public static int bonus;
  public static int cursorY;
  public static int menuPageOffset = 0;
  public static int menuPageCount = 0;
  public static Image coinIcon;
  public static Image bottomBarImage;
  public static Image hudBadgeTwoImage;
  public static Image[] itemImages;

  public static int menuTimer;
  public static int menuStart;
  public static int queuedAction = -1;
  public static int menuIndex;
  public static int menuOffset;
  public static int lastMode;
  public static boolean hasSave;
  public static boolean audioEnabled;
  public static boolean musicEnabled;
  public static boolean bonusRound;
  public static int border;

  public final void run()
  {
    short[][] spriteTable = sprites;
    short[] hero = spriteTable != null ? spriteTable[0] : null;
    // Frames start only once this canvas is current; the request is repeated every 20 ms.
    while (display.getCurrent() != this)
    {
      display.setCurrent(this);
      try {Thread.sleep(20L);} catch (Exception ee) {}
    }

    Thread thisThread = Thread.currentThread();
    prevState = state;

    try
    {
      // The loop runs only while this thread is gameThread, so replacing or clearing gameThread
      // stops it after the current frame.
      while (thisThread == gameThread)
      {
        int time5;
        frameCount = time5 = (int)(System.currentTimeMillis() - lastTickTime);
        int sleepUntil = 1;
        lastTickTime = System.currentTimeMillis();

        switch (state)
        {
          case 0:
            initGame();
            // initGame may switch state, in which case this setup is skipped and the new state
            // runs next frame.
            if (state != 0) break;

            // sprites is read again because it may be built by initGame.
            spriteTable = sprites;
            hero = spriteTable[0];

            statusText = String.valueOf(getText(196));

            enqueueTransition(0, 50, 12, false, 11, -1, -1, -1);
            enqueueTransition(2, 50, 13, true, 11, -16777216, -1, -1);
            enqueueTransition(1, 50, 14, true, 11, -16777216, -1, -1);
            loadArchive("/intro.bin");

            textChars = null;
            textChars2 = null;
            break;

          case 1:
          {
            // While ammo2 is positive, the rest of the gameplay update is skipped. It counts down
            // in ms, and its expiry re-arms introPending so the intro message can show again.
            if (ammo2 > 0)
            {
              if (currentMenu == 0 && introPending)
              {
                showMessage(getText(22), 0, 0, 0, 0, true, true, true, 1);
                introPending = false;
              }
              else
              if (currentMenu == 4 && (flags[11] & 0x4) == 0)
              {
                runScene(3);
                // Bit 0x4 of flags[11] records that scene 3 has run; the scene plays only while
                // the bit is clear.
                flags[11] |= 0x4;
              }

              ammo2 -= time5;
              if (ammo2 <= 0)
              {
                introPending = true;
              }

              frameCount2 = 0;
              break;
            }
            // In countdown mode (counter > 0, timerMode not 2), elapsedMillis2 counts down, and
            // the round ends once 200 ms or less remain.
            if (counter > 0 && timerMode != 2 && elapsedMillis2 <= 200L)
            {
              endRound();
              menuOffset = 0;
              menuIndex = 0;
            }

            // bombCount is a one-shot request consumed here and cleared whatever its value.
            if (bombCount != 0)
            {
              if (bombCount == 3)
              {
                // Only a 0 answer leaves for state 13; otherwise play continues.
                if (0 == showDialog(getText(95), null, 2, 0))
                {
                  loading = true;
                  flushRepaint();
                  if (bonusRound)
                  {
                    audioEnabled = true;
                    musicEnabled = true;
                  }
                  nextState = 13;
                }
              } else
              if (bombCount == 4)
              {
                statusText = String.valueOf(getText(198)) + " - " + playerName;
                loading = true;
                flushRepaint();
                nextState = 11;
                lastMode = state;
                if (state == 1 && hasSave && musicEnabled)
                {
                  playMusic(true);
                }
              }
              bombCount = 0;
            }

            // elapsed counts idle time only while hero[3] is 0 or 11, and wraps to 0 after 5000
            // ms.
            if (hero[3] != 0 && hero[3] != 11)
            {
              elapsed = 0;
            } else
            {
              elapsed += time5;
              if (elapsed > 5000)
              {
                elapsed = 0;
              }
            }

            int spriteLen = spriteTable.length;
            // The static spriteIndex is the loop counter, so it equals spriteLen after the loop.
            for (spriteIndex = 0; spriteIndex < spriteLen; spriteIndex++)
            {
              short[] spr = spriteTable[spriteIndex];
              if (spr == null)
              {
                continue;
              }
              updateSprite(spriteIndex, time5);

              int animId = spr[4];
              // The hero in state 5 or above uses animation spr[3] + 5 instead of spr[4]; for
              // example, state 7 plays animation 12.
              if (spriteIndex == 0 && spr[3] >= 5)
              {
                animId = spr[3] + 5;
              }

              // Frame index -1 marks a finished one-shot animation, which stays frozen. Animation
              // 0 always plays; negative ids never advance.
              if ((animId > 0 && spr[6] != -1) || animId == 0)
              {
                // spr[7] is the time left on the current frame. An expired frame adds the next
                // duration to the overshoot, so timing does not drift with frame length. A
                // negative stored value advances without subtracting this frame's time.
                short animTimer = spr[7];
                if (animTimer >= 0)
                {
                  animTimer -= time5;
                }
                if (animTimer < 0)
                {
                  spr[6]++;
                  // A frameTable row holds (length - 3) / 2 frames, with frame k's duration at 4 +
                  // 2k. Entries 0 and 1 are copied into new cloud sprites. Example: length 9 gives
                  // 3 frames, with durations at 4, 6 and 8.
                  if (spr[6] >= ((frameTable[animId].length - 3) >> 1))
                  {
                    // Types 6 and 3 in stage 0 stop with frame index -1, type 30 is removed from
                    // the table when done, and all others loop.
                    if ((spr[0] != 6 && spr[0] != 3) || stage != 0)
                    {
                      if (spr[0] == 30)
                      {
                        spriteTable[spriteIndex] = null;
                      } else
                      {
                        spr[6] = 0;
                        animTimer += frameTable[animId][4];
                      }
                    } else
                    {
                      spr[6] = -1;
                    }
                  } else
                  {
                    animTimer += frameTable[animId][4 + (spr[6] << 1)];
                  }

                  if (spriteIndex == 0)
                  {
                    // heading of the hero from its velocity, snapped to 18 degree steps
                    short sx = spr[15];
                    // ax takes |sy| with the sign of sx, and ay takes |sx| with the sign of sy, so
                    // the magnitudes swap while the signs stay. For example, sx = -3, sy = 5 gives
                    // ax = -5, ay = 3.
                    int sat = sx < 0 ? -1 : 1;
                    short sy = spr[16];
                    int say = sy < 0 ? -1 : 1;
                    int ax = sat * Math.abs(sy);
                    int ay = say * Math.abs(sx);
                    int angle = 0;
                    // With auto-aim and spr[13] zero, the previous target heading is kept.
                    if (autoAim && spr[13] == 0)
                    {
                      angle = spr[18];
                    } else
                    if (!autoAim && ax == 0 && ay == 0)
                    {
                      // When standing still without auto-aim, the heading comes from
                      // collisionSide: 4 gives 0, 1 gives 270, 2 gives 90, and any other value
                      // gives 0.
                      if (collisionSide == 4)
                      {
                        angle = 0;
                      } else
                      if (collisionSide == 1)
                      {
                        angle = 270;
                      } else
                      if (collisionSide == 2)
                      {
                        angle = 90;
                      }
                    } else
                    if (spr[13] != 0 && (ax != 0 || ay != 0))
                    {
                      if (ax == 0)
                      {
                        angle = ay >= 0 ? 0 : 180;
                      } else
                      if (ay != 0)
                      {
                        boolean xn = false, yn = false;
                        int[] angles = angleThresholds;
                        int nx = ax;
                        int ny = ay;
                        if (nx < 0)
                        {
                          xn = true;
                          nx = -nx;
                        }
                        if (ny < 0)
                        {
                          yn = true;
                          ny = -ny;
                        }
                        // thresh is the x/y ratio times 256, compared against angleThresholds to
                        // pick an 18 degree sector. The heading is 18 * index, plus 18 when thresh
                        // lies nearer the lower threshold. Example: nx = ny gives 256, which falls
                        // between 185 and 352 (index 2); 256 - 185 = 71 is less than 352 - 256 =
                        // 96, so the angle is 54.
                        int thresh = 256 * nx / ny;
                        int maxIndex = angles.length - 1;
                        int index = 0;
                        while (index < maxIndex)
                        {
                          // The last threshold is Integer.MAX_VALUE, so any non-negative thresh
                          // finds a bracket; a thresh of 787 or more yields 72 or 90.
                          if (angles[index] > thresh || angles[index + 1] <= thresh)
                          {
                            index++;
                            continue;
                          }
                          angle = 18 * index;
                          if (thresh - angles[index] < angles[index + 1] - thresh)
                          {
                            angle += 18;
                          }
                          break;
                        }
                        // A negative x mirrors the angle to 360 - angle, with 0 staying 0. A
                        // negative y then turns it by 180. Results stay in 0..359.
                        if (xn)
                        {
                          angle = (-angle + 360) % 360;
                        }
                        if (yn)
                        {
                          angle = (angle + 180) % 360;
                        }
                      } else
                      {
                        angle = 90 * (ax > 0 ? 1 : 3);
                      }
                    } else
                    {
                      ax = 0;
                      ay = -32;
                    }

                    // spr[18] holds the target heading; spr[17] holds the shown heading, which
                    // turns toward it.
                    spr[18] = (short)angle;

                    short currentAngle = spr[17];

                    if (angle != currentAngle)
                    {
                      // Both headings are mapped into -179..180, and the turn follows the sign of
                      // their difference in that range. It moves 20 degrees per frame while they
                      // are more than 20 apart, else 5. If a step passes the target, the heading
                      // snaps to it. Example: current 350 (-10), target 20 turns to 10, then 15,
                      // then 20.
                      int a1 = currentAngle > 180 ? currentAngle - 360 : (int)currentAngle;
                      int a2 = angle > 180 ? angle - 360 : angle;

                      int da = a2 - a1;
                      if (da < 0)
                      {
                        da = -da;
                      }

                      int rotStep = da > 20 ? 20 : 5;
                      if (a2 <= a1)
                      {
                        rotStep = -rotStep;
                      }

                      int newAngle = a1 + rotStep;
                      if (newAngle < 0)
                      {
                        newAngle += 360;
                      } else
                      if (newAngle >= 360)
                      {
                        newAngle -= 360;
                      }

                      int remaining = a2 - (newAngle > 180 ? newAngle - 360 : newAngle);
                      if ((rotStep > 0 && remaining < 0)
                      || (rotStep < 0 && remaining > 0))
                      {
                        newAngle = angle;
                      }

                      spr[17] = (short)newAngle;
                    }
                  }
                }

                spr[7] = animTimer;
              }
            }

            // When alarmTimer expires in stage 2, the type 23 sprite gets state 7 and animation
            // 25. Such a sprite must exist, since findSpriteType's result is used directly as an
            // index.
            if (stage == 2 && alarmTimer > 0)
            {
              alarmTimer -= time5;
              if (alarmTimer <= 0)
              {
                int alarmId = findSpriteType(23, 0);
                spriteTable[alarmId][3] = 7;
                spriteTable[alarmId][4] = 25;
              }
            }
            // flags[10] holds the level id. In level 8 with attackMode, bonus rises 4 per frame,
            // not per ms; at 5000 the level ends through state 13.
            if (flags[10] == 8 && attackMode)
            {
              bonus += 4;

              if (bonus >= 5000)
              {
                showMessage(getText(34), 0, 0, 0, 0, true, true, true, 1);

                loading = true;
                flushRepaint();

                attackMode = false;
                bonus = 0;
                nextState = 13;
              }
            }
            // In level 6, bonus falls 4 per frame, and attackMode ends at 3300 or below.
            if (flags[10] == 6 && attackMode)
            {
              bonus -= 4;

              if (bonus <= 3300)
              {
                attackMode = false;
                bonus = 0;
                cursorY = 0;
              }
            }
            // In level 3, moveHero runs under four conditions: a type 13 sprite in state 2 is
            // within screenWidth horizontally and 160 px vertically, the hero is within 19 px of
            // the point (bonus, cursorY), and hero[22] is 0.
            if (flags[10] == 3)
            {
              int carId = findSpriteType(13, 0);
              if (carId != -1 && spriteTable[carId][3] == 2 && Math.abs(spriteTable[carId][1] - hero[1]) < screenWidth
              && Math.abs(spriteTable[carId][2] - hero[2]) < 160
              && Math.abs(hero[1] - bonus) <= 19
              && Math.abs(hero[2] - cursorY) <= 19
              && spriteTable[0][22] == 0)
              {
                moveHero();
              }
            }

            // When blinkTimer expires, the type 17 sprite's spr[5] flips between 2 and 6, once per
            // expiry.
            if (blinkTimer > 0)
            {
              blinkTimer -= time5;
              if (blinkTimer <= 0)
              {
                int mutantId = findSpriteType(17, 0);
                if (spriteTable[mutantId][5] == 2)
                {
                  spriteTable[mutantId][5] = 6;
                } else
                {
                  spriteTable[mutantId][5] = 2;
                }
              }
            }

            if (flashTimer2 > 0)
            {
              flashTimer2 -= time5;
            }
            // animTick grows by heroVelocity / 16 + 1 per frame, e.g. by 3 at velocity 32. A
            // result of 0 or below is bumped by one.
            animTick += (heroVelocity >> 4) + 1;
            if (animTick <= 0)
            {
              animTick++;
            }

            int oldCamX = camX;
            int oldCameraX = cameraOffsetX;

            // lastTile is read as an eight-way direction clockwise from up: 0 up, 1 up-right, 2
            // right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left. A negative value means
            // no scroll. The third argument tells scrollView that the sub-tile offset would reach
            // 0 or 16.
            if (lastTile >= 0)
            {
              if (lastTile < 2 || lastTile == 7)
              {
                scrollView(0, -direction, (cameraOffsetY - direction) <= 0);
              }
              if (lastTile > 0 && lastTile < 4)
              {
                scrollView(direction, 0, (cameraOffsetX + direction) >= 16);
              }
              if ((lastTile > 2) && (lastTile < 6))
              {
                scrollView(0, direction, (cameraOffsetY + direction) >= 16);
              }
              if (lastTile > 4)
              {
                scrollView(-direction, 0, (cameraOffsetX - direction) <= 0);
              }
            }

            // hero[13] at or above 1 sets hero[5] to 2, and at or below -1 sets it to 6; 0 keeps
            // the last value. dirty remembers which was set.
            if (dirty && hero[13] >= 1)
            {
              hero[5] = 2;
              dirty = false;
            }
            else
            if (!dirty && hero[13] <= -1)
            {
              hero[5] = 6;
              dirty = true;
            }

            // tile animation counters
            frameCounter += 1L;
            // A mask of 2^n - 1 advances the layer's frame every 2^n ticks (3 every 4th, 15 every
            // 16th), and 0 keeps it still. Frames wrap at 240. tileAnimMasks[stage] needs at least
            // layerCount entries.
            for (int layer = 0; layer < layerCount; layer++)
            {
              if (tileAnimMasks[stage][layer] != 0)
              {
                if ((frameCounter & tileAnimMasks[stage][layer]) == 0L)
                {
                  tileAnimFrames[layer]++;
                }
                if (tileAnimFrames[layer] >= 240)
                {
                  tileAnimFrames[layer] = 0;
                }
              }
            }

            // Hero position relative to the camera, whose world position is (camX << tileShift) +
            // cameraOffsetX. The modulo needs mapWidth2 and mapHeight to be non-zero, so both must
            // be set before this state runs; they start at 0.
            int hx = hero[1] - 19 - ((camX << tileShift) + cameraOffsetX);
            int hy = (hero[2] - 19 - ((camY << tileShift) + cameraOffsetY)) % (mapHeight << tileShift);
            int wrappedX = hx % (mapWidth2 << tileShift);
            int sx;
            // dirty selects which side of the screen the camera keeps ahead of the hero; sx is how
            // far the view is from that target.
            if (dirty)
            {
              sx = 38 + wrappedX - (cacheMaxX - cacheMaxX / 4) * 16;
            }
            else
            {
              sx = wrappedX - cacheMaxX / 4 * 16;
            }
            // `border << tileShift + 1` shifts by tileShift + 1, since + binds tighter than <<, so
            // it is twice border in pixels. For example, border 1 with tileShift 4 gives 32.
            int sy = hy - (screenHeight - (border << tileShift + 1)) / 2;
            // direction is the camera speed and also the step of the lastTile scrolling above.
            // From 0 it restarts at 1. When it is faster than both remaining distances, it halves
            // below 8 or drops by 4. When a distance exceeds four times the speed, it doubles
            // below 8 or grows by 4, up to 16: 1, 2, 4, 8, 12, 16.
            if (direction == 0)
            {
                direction++;
            }
            else
            if (direction > Math.abs(sx) && direction > Math.abs(sy))
            {
                if (direction < 8)
                {
                    direction >>= 1;
                }
                else
                {
                    direction -= 4;
                }
            }
            else
            if (direction < 16
            && (((direction << 2) < Math.abs(sx))
            || ((direction << 2) < Math.abs(sy))))
            {
                if (direction < 8)
                {
                    direction <<= 1;
                }
                else
                {
                    direction += 4;
                }
            }

            if (sx != 0 || sy != 0)
            {
                scrollSmoothly(sx, sy, 1, direction, direction);
            }

            // flashTimer eases toward |heroVelocity| by 10 per frame without overshooting; for
            // example, from 0 toward 25 it goes 10, 20, 25.
            int dd = Math.abs(heroVelocity);
            if (dd < flashTimer)
            {
                flashTimer -= 10;
                if (dd > flashTimer)
                {
                    flashTimer = dd;
                }
            }
            else
            if (dd > flashTimer)
            {
                flashTimer += 10;
                if (dd < flashTimer)
                {
                    flashTimer = dd;
                }
            }

            if (counter > 0 && timerMode != 2)
            {
              elapsedMillis2 -= (long)time5;
            } else
            {
              elapsedMillis2 += (long)time5;
            }
            // >> 10 divides by 1024, so 61440 ms shows as 01:00. Minute digits are rewritten only
            // when the minute changes, and index 2 is not touched here.
            int secondsSinceStart = (int)(elapsedMillis2 >> 10);
            if (secondsSinceStart != bonusCount2)
            {
              int minutes = secondsSinceStart / 60;
              int seconds = secondsSinceStart - minutes * 60;

              if (cooldown != minutes)
              {
                timeText[0] = (char)('0' + (minutes / 10));
                timeText[1] = (char)('0' + (minutes % 10));
                cooldown = minutes;
              }
              timeText[3] = (char)('0' + (seconds / 10));
              timeText[4] = (char)('0' + (seconds % 10));
              secondsDisplay = seconds;
              bonusCount2 = secondsSinceStart;
            }
            if (alarmActive > 0)
            {
              alarmActive -= time5;
            }
            // Each of the two counters moves levels[bar] per frame from accumulated into
            // lastValues, holding padHeight at 2000 ms. A bar below -1 first slides in at time5 /
            // 4 px. Once drained, padHeight decays and the bar slides back to barTarget.
            for (int bar = 0; bar < 2; bar++)
            {
              if (accumulated[bar] > 0)
              {
                padHeight[bar] = 2000;
                if (barPosition[bar] < -1)
                {
                  barPosition[bar] += (time5 >> 2);

                  if (barPosition[bar] > 0)
                  {
                    barPosition[bar] = 0;
                  }
                } else
                {
                  if (levels[bar] < accumulated[bar])
                  {
                    lastValues[bar] += levels[bar];
                    accumulated[bar] -= levels[bar];
                  } else
                  {
                    lastValues[bar] += accumulated[bar];
                    accumulated[bar] = 0;
                    labelIndex[bar] = -1;
                  }

                  // digits are stored as glyph codes starting at 'A'
                  int value = lastValues[bar];
                  // Digits are written right-aligned and padded with 'A'. Digits beyond
                  // digitCounts[bar] places are dropped, e.g. 1234 in 3 places shows 234.
                  for (int digit = digitCounts[bar] - 1; digit >= 0; digit--)
                  {
                    if (value > 0)
                    {
                      digitBuffers[bar][digit] = (char)('A' + (value % 10));
                      value /= 10;
                    } else
                    {
                      digitBuffers[bar][digit] = 'A';
                    }
                  }
                }
              } else
              {
                if (padHeight[bar] > 0)
                {
                  padHeight[bar] -= time5;
                }

                if (padHeight[bar] < 0)
                {
                  padHeight[bar] = 0;
                }

                if (padHeight[bar] == 0 && barPosition[bar] > barTarget[bar])
                {
                  barPosition[bar] -= (time5 >> 2);
                  if (barPosition[bar] < barTarget[bar])
                  {
                    barPosition[bar] = barTarget[bar];
                  }
                }

                // Only bar 1's hold time resets bonusCount, checked in the idle branch of either
                // bar.
                if (padHeight[1] < 1000)
                {
                  bonusCount = 0;
                }
              }
            }
            // Once started, dirtyFlag counts ms while bar 0 rests at 0, and resets after 512.
            if (barPosition[0] == 0)
            {
              if (dirtyFlag > 0)
              {
                dirtyFlag += time5;
              }

              if (dirtyFlag >= 512)
              {
                dirtyFlag = 0;
              }
            }

            // Layers 0 to 2 move right by time5 >> shift px per frame, at least 1. The shift is 8
            // minus a quarter of the distance from centred, floored at 2. It is forced to 2 while
            // the next layer is on screen, or for layer 2 while layer 3 rises. Example: a 50 ms
            // frame moves 1 px at shift 8 and 12 px at shift 2. Reaching the right edge parks the
            // layer at -chanceTable[layer], which fails the > test, so it stays still until set
            // elsewhere.
            for (int layer = 0; layer < 3; layer++)
            {
              if (layerPos[layer] > -chanceTable[layer])
              {
                bonusTable[layer] = 8 - (Math.abs(((screenWidth - chanceTable[layer]) >> 1) - layerPos[layer]) >> 2);

                if (bonusTable[layer] < 2
                || (layer < 2 && layerPos[layer + 1] > -chanceTable[layer + 1])
                || (layer == 2 && layerPos2[3] < screenHeight + digitHeights[3]))
                {
                  bonusTable[layer] = 2;
                }
                int step = time5 >> bonusTable[layer];
                if (step < 1)
                {
                  step = 1;
                }
                layerPos[layer] += step;
                if (layerPos[layer] >= screenWidth + chanceTable[layer])
                {
                  layerPos[layer] = -chanceTable[layer];
                }
              }
            }

            // Layer 3 rises with a shift of 10 minus a quarter of its distance from screenHeight -
            // digitHeights[3] - 12, floored at 3. `digitHeights[3] + 12 << 2` is (digitHeights[3]
            // + 12) * 4, so with digitHeights[3] = 1 it wraps back below the screen once at or
            // above screenHeight - 52.
            if (layerPos2[3] < screenHeight + digitHeights[3])
            {
              bonusTable[3] = 10 - (Math.abs(screenHeight - digitHeights[3] - 12 - layerPos2[3]) >> 2);
              if (bonusTable[3] < 3)
              {
                bonusTable[3] = 3;
              }
              int step1 = time5 >> bonusTable[3];
              if (step1 < 1)
              {
                step1 = 1;
              }
              layerPos2[3] -= step1;
              if (layerPos2[3] <= screenHeight - (digitHeights[3] + 12 << 2))
              {
                layerPos2[3] = screenHeight + digitHeights[3];
              }
            }

            break;
          }

          case 2:
            // Every 50 ms, menuOffset steps by 10 while below 5, then settles at 5; from -60 that
            // is seven steps to 10, then 5. It holds while leaving for state 12.
            menuTimer -= time5;
            if (menuTimer <= 0 && nextState != 12)
            {
              if (menuOffset < 5)
              {
                menuOffset += 10;
              } else
              {
                menuOffset = 5;
              }
              menuTimer = 50;
            }

            if (bombCount != 0)
            {
              if (bombCount == 121)
              {
                showMessage(getText(121), 5, 5, screenWidth2 - 10, screenHeight2 - 10, true, false, false, -1);
              }
              bombCount = 0;
            }

            if (queuedAction != -1)
            {
              updateMenu();
              queuedAction = -1;
            }
            break;

          case 3:
            updateLoading();
            break;

          case 4:
            // Acts when keyHistory[0] is 13 and the low 5 bits of keyHistoryState reach 30. When
            // the higher bits are 2 or less, they pick handleKeySequence 2 to 4.
            if (keyHistory[0] == 13 && (keyHistoryState & 0x1f) >= 30)
            {
              clearKeyHistory();
              if (keyHistoryState >> 5 <= 2)
              {
                handleKeySequence((keyHistoryState >> 5) + 2);
              }
            }
            updateSplash(time5);
            break;

          case 5:
            // confirmProgress climbs 2 per frame and lays out the text when it hits exactly 100,
            // 50 frames from 0.
            if (completed && confirmProgress < 100)
            {
              confirmProgress += 2;
              if (confirmProgress == 100)
              {
                textChars = getText(92);
                fontWidths = layoutText(textChars, '\0', screenWidth2 - 8, 80, 1);
              }
              flushRepaint();
            }
            break;

          case 7:
          {
            showMessage(getText(84), 3, 5, screenWidth2 - 6, screenHeight2 - 10, true, false, false, -1);
            // hero[19] is a bit mask: each of bits 1 to 0x10 adds its own message, and 0 shows one
            // message instead.
            if (hero[19] == 0)
            {
              showMessage(getText(85), 3, 5, screenWidth2 - 6, screenHeight2 - 10, true, false, false, -1);
            } else
            {
              if ((hero[19] & 1) != 0)
              {
                showMessage(getText(86), 3, 5, screenWidth2 - 6, screenHeight2 - 10, true, false, false, -1);
              }
              if ((hero[19] & 2) != 0)
              {
                showMessage(getText(87), 3, 5, screenWidth2 - 6, screenHeight2 - 10, true, false, false, -1);
              }
              if ((hero[19] & 4) != 0)
              {
                showMessage(getText(88), 3, 5, screenWidth2 - 6, screenHeight2 - 10, true, false, false, -1);
              }
              if ((hero[19] & 8) != 0)
              {
                showMessage(getText(89), 3, 5, screenWidth2 - 6, screenHeight2 - 10, true, false, false, -1);
              }
              if ((hero[19] & 0x10) != 0)
              {
                showMessage(getText(90), 3, 5, screenWidth2 - 6, screenHeight2 - 10, true, false, false, -1);
              }
            }
            showMessage(getText(101), 3, 5, screenWidth2 - 6, screenHeight2 - 10, true, false, false, -1);
            statusText = String.valueOf(getText(198)) + " - " + playerName;
            nextState = 2;
            break;
          }

          case 8:
          {
            showMessage(getText(80), 5, 5, screenWidth2 - 10, screenHeight2 - 10, true, false, false, -1);
            statusText = String.valueOf(getText(198)) + " - " + playerName;
            nextState = 2;
            break;
          }

          case 10:
            // gameThread is cleared before quitting so no further frame runs; the return skips the
            // frame end.
            saveProgress(1);
            gameThread = null;
            midlet.quit();
            return;

          case 11:
            hudBadgeTwoImage = null;
            backImage = null;

            menuTimer -= time5;
            if (menuTimer <= 0)
            {
              // The first menu item is skipped when levelData[0][11] is 0 and the last mode was
              // not 1.
              int hasLevels = levelData[0][11] == 0 && lastMode != 1 ? 0 : 1;
              menuTimer = 50;
              // Each button starts from the side given by the parity of its row, and every 50 ms
              // tick moves it 30 px. Once it passes its position, two effects are spawned at its
              // ends in world coordinates. After button 6, the menu hands over to state 2 with
              // menuOffset -60.
              if (menuIndex == -1)
              {
                menuOffset += 10;
                if (menuOffset >= 5)
                {
                  menuIndex = hasLevels != 0 ? 0 : 1;
                  menuOffset = ((-30 + (screenHeight2 + 30 - coinIcon.getHeight() - bottomBarImage.getHeight() >> 1)) / 28 & 1) != 0
                      ? -30 : screenWidth + 30;
                  menuStart = menuIndex;
                }
                break;
              }

              // `screenHeight2 + 30 - ... >> 1` halves the whole difference, since >> binds looser
              // than + and -. Example: screenHeight2 208, icon 20 and bar 30 give (208 + 30 - 50)
              // >> 1 = 94, so the first button is at 64 and each next one 28 lower.
              int firstButtonY = -30 + (screenHeight2 + 30 - coinIcon.getHeight() - bottomBarImage.getHeight() >> 1);
              // Example: screenWidth2 176 gives 176 - 4 - 83 = 89 as the left edge of the 83 px
              // button column.
              int leftBorder = screenWidth2 - (screenWidth2 - 160 >> 2) - 83;
              int buttonY = firstButtonY + 28 * (menuIndex + (hasLevels != 0 ? 0 : -1));

              // buttons slide in alternately from the left and the right
              boolean rowStartLeft = (buttonY / 28 & 1) != 0;
              int buttonStartX = leftBorder + (83 - itemImages[menuIndex].getWidth() >> 1);
              int buttonEndX = leftBorder + (83 + itemImages[menuIndex].getWidth() >> 1);
              if ((rowStartLeft && buttonStartX > menuOffset) || (!rowStartLeft && buttonStartX < menuOffset))
              {
                menuOffset += rowStartLeft ? 30 : -30;
                break;
              }
              addEffect(0, (rowStartLeft ? buttonStartX : buttonEndX - 10) + ((camX << tileShift) + cameraOffsetX), buttonY + ((camY << tileShift) + cameraOffsetY), 6, 0);
              addEffect(3, (rowStartLeft ? buttonEndX - 10 : buttonStartX) + ((camX << tileShift) + cameraOffsetX), buttonY + ((camY << tileShift) + cameraOffsetY), 6, 0);

              if (!rowStartLeft)
              {
                menuOffset = -30;
              } else
              {
                menuOffset = screenWidth + 30;
              }

              if (menuIndex < 6)
              {
                menuIndex++;
                break;
              }
              nextState = 2;
              menuOffset = -60;
            }
            break;

          case 12:
            menuTimer -= time5;
            if (menuTimer <= 0)
            {
              menuTimer = 50;
              if (screenHeight > menuOffset)
              {
                // Buttons leave downward, faster for lower indexes and taller screens. For
                // example, index 2 with screenHeight2 208 moves (7 + 6 - 2) * 5 = 55 px per tick.
                menuOffset += (7 + (screenHeight2 >> 5) - menuIndex) * 5;
                break;
              }
              menuOffset = -30 + (screenHeight2 + 30 - coinIcon.getHeight() - bottomBarImage.getHeight() >> 1) + 28 * menuIndex;

              int hasLevels2 = levelData[0][11] == 0 && lastMode != 1 ? 0 : 1;
              if (menuIndex > (hasLevels2 != 0 ? 0 : 1))
              {
                menuIndex--;
                break;
              }
              statusText = String.valueOf(getText(196));
              // menuIndex ends one below the first shown button.
              menuIndex--;

              // Quitting first loads the hud image and queues a transition instead of switching at
              // once.
              if (pendingState == 10)
              {
                hudBadgeTwoImage = loadImage("/hud.bin", 15);
                enqueueTransition(0, 50, 12, false, 10, -1, -1, -1);
                break;
              }
              nextState = pendingState;
            }
            break;

          case 13:
            if (bombCount != 0)
            {
              if (bombCount == 1)
              {
                showMessage(getText(81), 0, 0, 0, 0, true, true, true, 0);
              } else
              if (bombCount == 4)
              {
                loading = true;
                flushRepaint();
                unloadMapImages();
                statusText = String.valueOf(getText(198)) + " - " + playerName;
                nextState = 11;

                lastMode = state;
                if (state == 1 && hasSave && musicEnabled)
                {
                  playMusic(true);
                }
              }

              bombCount = 0;
            }
            break;

          case 14:
            // For currentMenu 0, the level is recorded at once without the score tally, then
            // currentMenu advances.
            if (currentMenu == 0)
            {
              if (introPending)
              {
                introPending = false;
                showMessage(getText(53), 10, 10, screenWidth2 - 20, screenHeight2 - 20, true, true, true, 0);
                showMessage(getText(46), 10, 10, screenWidth2 - 20, screenHeight2 - 20, true, true, true, 1);
              }
              cutscene = true;
              frameCounter2 = -1;
              int levelId = flags[10];
              levelData[levelId][5]++;
              levelData[levelId][4] += bonusCount2;
              // The rating only rises: 1 when lastValues[0] is below 50, 2 otherwise, and a stored
              // 2 is left as is.
              if (levelData[levelId][11] < 2)
              {
                levelData[levelId][11] = lastValues[0] < 50 ? 1 : 2;
              }
              loading = true;
              flushRepaint();
              saveProgress(1);
              nextState = 13;
              currentMenu++;
              break;
            }
            if (menuIndex == 5)
            {
              if (bonus <= -30)
              {
                menuIndex--;
                menuOffset = 30;
                if (lastValues[0] < 50)
                {
                  showMessage(getText(99), 0, 0, 0, 0, true, true, true, 1);
                }
              }
              break;
            }
            if (menuIndex == 7)
            {
              loading = true;
              flushRepaint();
              nextState = 13;
              if (currentMenu < 10)
              {
                currentMenu++;
              }
              break;
            }
            if (menuOffset >= 0)
            {
              menuOffset--;
            }
            // count the result values down into the total score
            if (menuIndex < 3 && menuOffset <= 0)
            {
              menuOffset = 4;
              // Each 4-frame tick moves half of the remaining value, rounded up, into
              // highScores[3], weighted by 1, 100 or -10. For example, 5 moves 3, 1, 1, and the
              // next tick, which moves 0, advances menuIndex. The total is floored at 0.
              int total = (highScores[menuIndex] + 1) >> 1;
              highScores[menuIndex] -= total;
              if (menuIndex == 1)
              {
                total *= 100;
              } else
              if (menuIndex == 2)
              {
                total *= -10;
              }
              highScores[3] += total;
              if (highScores[3] < 0)
              {
                highScores[3] = 0;
              }
              if (total == 0)
              {
                menuIndex++;
              }
              if (menuIndex == 3)
              {
                menuOffset = 30;
              }
              playTrack(1);
            }

            if (menuIndex == 4 && menuOffset == 0)
            {
              menuIndex = 0;
              menuOffset = 4;
            }
            if (menuIndex == 3)
            {
              if (menuOffset > 1)
              {
                menuOffset--;
              }
              if (menuOffset == 1)
              {
                int levelId = flags[10];
                highScores[0] = lastValues[1];
                highScores[1] = lastValues[0];
                highScores[2] = bonusCount2;
                levelData[levelId][5]++;
                levelData[levelId][4] += highScores[2];
                if (levelData[levelId][11] < 2)
                {
                  levelData[levelId][11] = lastValues[0] < 50 ? 1 : 2;
                }
                // The stored best is replaced only by a higher total, and only when counter is 0.
                if (highScores[3] > levelData[levelId][3] && counter == 0)
                {
                  levelData[levelId][0] = highScores[0];
                  levelData[levelId][1] = highScores[1];
                  levelData[levelId][2] = highScores[2];
                  levelData[levelId][3] = highScores[3];
                }
                if (bonusRound)
                {
                  audioEnabled = true;
                  musicEnabled = true;
                }
                playMusic(true);
                saveProgress(1);

                menuPageOffset = 0;
                menuPageCount = 0;
              }
            }
            break;

          case 15:
            // When arriving from gameplay, a non-zero answer goes to the menu; otherwise lastMode
            // is cleared so the question is not asked again.
            if (lastMode == 1)
            {
              if (0 != showDialog(getText(82), null, 2, 0))
              {
                nextState = 11;
                break;
              }
              lastMode = 0;
            }
            break;

          case 17:
            animCounter -= time5;
            // Every 3500 ms the next of 8 text pages (ids 139 to 146) shows, with alternating
            // images. After the eighth, it leaves for state 13.
            if (animCounter < 0)
            {
              animCounter = 3500;
              animPhase++;
              if (animPhase >= 8)
              {
                animPhase = 7;
                animCounter = 0;

                loading = true;
                flushRepaint();
                nextState = 13;
                break;
              }
              if ((animPhase & 0x1) == 0)
              {
                cloudFrame = 1;
                coinImage = spriteFrames[0];
              } else
              {
                cloudFrame = 0;
                coinImage = spriteFrames[29];
              }
              textChars = getText(139 + animPhase);
              fontWidths = layoutText(textChars, '\0', 208, 50, 1);
            }

            animX += 6;
            animY += random.nextInt() > 0 ? 2 : -2;
            // The flyer crosses at 6 px per frame and cycles animIndex through 6, 7, 19, 21, 26.
            if (animX > screenWidth2 + 60)
            {
              animX = -60;
              animY = random.nextInt();
              if (animIndex == 6)
              {
                animIndex = 7;
              } else
              if (animIndex == 7)
              {
                animIndex = 19;
              } else
              if (animIndex == 19)
              {
                animIndex = 21;
              } else
              if (animIndex == 21)
              {
                animIndex = 26;
              } else
              {
                animIndex = 6;
              }
              animY = (screenHeight2 >> 1) + 30;
            }
            break;

          default:
            break;
        }

        // Effect layout: [1] and [2] are the position, [3] the x step, [4] the y step (subtracted,
        // so positive moves up), [5] the ms to live, and [6] the motion. Motion 1 adds gravity;
        // motion 2 damps both steps toward 0. Type 5 turns into a cloud sprite on expiry.
        // maxEffects must not exceed effects2.length.
        for (int i = 0; i < maxEffects; i++)
        {
          short[] effect = effects2[i];
          if (effect != null)
          {
            effect[5] -= time5;
            if (effect[5] <= 0)
            {
              if (effect[0] == 5)
              {
                short[] cloudEffect = createSprite(5, effect[1], effect[2], effect[7]);
                cloudEffect[4] = 4;
                cloudEffect[12] = 100;
                cloudEffect[11] = 100;
                cloudEffect[6] = 0;
                cloudEffect[8] = frameTable[cloudEffect[4]][0];
                cloudEffect[9] = frameTable[cloudEffect[4]][1];
              }
              effects2[i] = null;
            } else
            {
              effect[1] += effect[3];
              effect[2] -= effect[4];

              switch (effect[6])
              {
                case 1:
                  effect[4]--;
                  break;

                case 2:
                  if (effect[6] == 2)
                  {
                    if (effect[3] < 0)
                    {
                      effect[3]++;
                    } else
                    {
                      effect[3]--;
                    }

                    if (effect[4] < 0)
                    {
                      effect[4]++;
                      break;
                    }
                    effect[4]--;
                  }
                  break;

                default:
                  break;
              }
            }
          }
        }

        prevState = state;

        // Leaving a state releases its images. Leaving loading state 13 or 3 for gameplay loads
        // level currentMenu and, when sound and music are both on, asks which to keep.
        if (nextState >= 0)
        {
          if (state != 13 && state != 3)
          {
            if (state == 12)
            {
              if (nextState != 7 && nextState != 8 && nextState != 15)
              {
                releaseMenuImages();
              }
              if (nextState == 1 && hasSave && musicEnabled)
              {
                playMusic(false);
                loading = false;
              }
            } else
            if (state != 14 && state != 15)
            {
              if (state == 17)
              {
                unloadOutroImages();
              }
            } else
            {
              unloadWinImages();
            }
          } else
          {
            unloadMapImages();
            if (nextState == 1)
            {
              loadStartImages();

              loadLevel(currentMenu);
              bonusRound = false;
              if (hasSave && musicEnabled && audioEnabled)
              {
                // bonusRound records that one option was turned off for this run, so later exits
                // switch both back on.
                bonusRound = true;
                int[] choices = {128, 132};
                if (0 == showDialog(getText(100), choices, 2, 0))
                {
                  audioEnabled = false;
                } else
                {
                  musicEnabled = false;
                  stopMusic();
                }
              }
              if (hasSave && musicEnabled)
              {
                playMusic(false);
              }
              loading = false;
            }
          }
          // Setup for the entered state runs after the old state's teardown.
          state = nextState;
          nextState = -1;
          switch (state)
          {
            case 11:
              statusText = String.valueOf(getText(198)) + " - " + playerName;
              loadMenuImages();
              loading = false;
              resultShown = false;
              break;
            case 13:
              statusText = "";
              releaseAssets();
              loadMapImages();

              textX = (screenWidth2 - helpImage.getWidth()) >> 1;
              textY = logoImage.getHeight() + ((screenHeight2 - helpImage.getHeight() - 67) >> 1);
              if (bonusRound)
              {
                audioEnabled = true;
                musicEnabled = true;
              }
              playMusic(true);
              loading = false;
              cutscene = false;
              break;
            case 14:
              loadWinImages();
              loadFont2();
              bonusCount2 = highScores[2];
              break;
            case 15:
              menuOffset = 0;
              menuIndex = 0;
              loadFont2();
              break;
            case 17:
              animCounter = 3500;
              animPhase = 0;

              coinX = 20;
              coinY = 47;
              animX = screenWidth2 + 60;
              animY = screenHeight2 >> 1;
              animIndex = 2;
              cloudFrame = 1;
              coinImage = spriteFrames[0];
              textChars = getText(139);
              fontWidths = layoutText(textChars, '\0', 208, 50, 1);

              loadOutroImages();
              break;
            default:
              break;
          }
        }

        if (repaintPending)
        {
          tick2();
          // Resetting lastTickTime keeps tick2's time out of the next frame's time5.
          lastTickTime = System.currentTimeMillis();
        }
        flushRepaint();

        if (sleepUntil != 0)
        {
          // Frames are paced to 50 ms: 30 ms of work sleeps 20, and an overrun still sleeps 1 ms.
          long sleepTime = 50L - (System.currentTimeMillis() - lastTickTime);
          if (sleepTime <= 0L)
          {
            sleepTime = 1L;
          }
          try
          {
            Thread.sleep((int)sleepTime);
          } catch (Exception ie) {}
        } else
        {
          Thread.yield();
        }

        Thread.yield();

        // Below 10000 bytes free, garbage collection is requested.
        if (Runtime.getRuntime().freeMemory() < 10000L)
        {
          System.gc();
          System.gc();
          System.gc();
          System.gc();
        }
      }
      return;
    }
    catch (Exception e)
    {
      // Any exception ends the loop, and a game in state 1 is set to move to state 2.
      gameThread = null;
      if (state == 1)
      {
        nextState = 2;
      }
      return;
    }
  }
}
