import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static TheMidlet midlet;
    public static GameCanvas instance;
    public static volatile boolean running = true;
    public static volatile boolean running2 = false;
    public static volatile Thread gameThread = null;
    /**
     * Clock value in milliseconds that keyPressTime is compared against.
     */
    public static long flags;
    public static boolean optionFlag;
    public static volatile int state;
    public static int nextState = -1;
    public static int hintTimer = 0;
    public static int timerMode = 0;
    public static String playerName;
    public static int frameCounter = 0;
    public static String statusText;
    public static int hudX2;
    public static int screenHeight;
    public static int viewHeight;
    public static int screenWidth2;
    public static int screenHeight2;
    public static boolean resourcesLoaded;
    public static int[] flags2;
    public static int[][] levelStats;
    public static int frameCount2;
    public static long keyPressTime;
    /**
     * Last pressed direction for double-tap detection, with bit 0x8000 set while the key is held.
     */
    public static int cameraX;
    /**
     * Direction of a pending double tap, or 0 when none.
     */
    public static int cameraY2;
    public static boolean gameOver = false;
    public static int tickDelay = 45;
    public static int mapWidth = 0;
    public static int cellHeight = 0;
    public static int tileShift;
    public static int viewX;
    public static int viewY;
    public static int scrollOffset;
    public static int loadProgress;
    public static boolean fireHeld;
    public static Random random;
    public static Player midiPlayer;
    public static short[][] sprites;
    public static int spriteIndex;
    public static int animTimer2;
    public static int entityFrom;
    public static int entityTo;
    public static int animStep;
    public static short[][] animInfo;
    public static int heroVx;
    public static int heroDir;
    public static int eventTimer2;
    public static boolean inAir;
    public static boolean jumpBlocked;
    public static boolean awaitingRelease;
    public static int inputMode;
    public static int cursorVisible;
    public static int mapSize;
    public static boolean airborne;
    /**
     * Horizontal speed in sixteenths of a pixel per tick, kept within -192..192 by the hero
     * update.
     */
    public static int velocityX;
    /**
     * Vertical speed in sixteenths of a pixel per tick, at most 256 after gravity.
     */
    public static int cameraY;
    public static int airTime;
    public static boolean gameWon;
    public static int[] heroTimersA;
    public static int lastScore;
    public static int activeIndex;
    public static int bonusTimer;
    public static int[] frameTimes;
    public static int frameIndex;
    public static int frameCount;
    public static int animTimer;
    public static int animLoops;
    public static int menuItemCount;
    public static int firstVisible;
    public static int rowHeight;
    public static int colCount;
    public static int lastSelection;
    public static int cursorRow;
    public static int stage;
    public static int arrowX;
    public static int bonusState;
    public static int activeMenu;
    public static boolean godMode;
    public static int volume;
    public static byte[] saveData;
    public static int[] keyCodes;

    /**
     * Runs one sprite's behaviour when its countdown in sprite[12] expires; sprite[11] is the
     * reload period and sprite[10] the type. Slot 0 is the hero, whose case also updates the
     * visible slot range entityFrom..entityTo and calls updateEntities.
     */
    private void updateSprite(int spriteIdx, int dt)
    {
        final short[] sprite = sprites[spriteIdx];
        final short[] hero = sprites[0];

        int friendIndex;
        int heroX;
        int heroY;

        final short type;
        // A negative type marks an inactive slot; its timer is left untouched.
        if ((type = sprite[10]) < 0)
            return;

        int timer = sprite[12];
        if (timer >= 0)
            timer -= dt;

        if (timer < 0)
        {
            // Adding the period instead of resetting keeps leftover time: stored 20, dt 45 and
            // period 100 give -25, then 75. A timer already below zero is not decremented and
            // fires on this call.
            timer += sprite[11];

            switch (type)
            {
                case 0: //this is our hero
                {
                    if (cursorVisible == 4)
                    {
                        if (mapSize > 0)
                        {
                            // mapSize counts down one step per period, and sprite[17] becomes ten
                            // times the count. At a count of 36, sprite[17] is 360 and x moves by
                            // (36 - 27) >> 1 = 4.
                            sprite[17] = (short)(10 * mapSize);
                            // >> 1 on a negative offset rounds down, so mapSize 20 gives (20 - 27)
                            // >> 1 = -4, not -3.
                            sprite[1] += ((mapSize > 18) ? (mapSize - 27) : 9 - mapSize) >> 1;
                            if (mapSize > 27)
                            {
                                sprite[2] -= (36 - mapSize) >> 1;
                            }
                            else
                            {
                                // Between 10 and 27 the y step is (18 - mapSize + adjust) >> 1,
                                // e.g. 12 gives 3. Below 10 it is half the count.
                                if (mapSize > 9)
                                {
                                    int adjust;
                                    if (mapSize > 18)
                                    {
                                        adjust = 1;
                                    }
                                    else
                                    {
                                        adjust = 0;
                                    }

                                    sprite[2] += (18 - mapSize + adjust) >> 1;
                                }
                                else
                                {
                                    sprite[2] += mapSize >> 1;
                                }
                            }
                            mapSize--;
                        }
                        else
                        {
                            // At zero the two tile groups swap and cursorVisible becomes 1. The
                            // state-3 sequence below mirrors this and ends at 2.
                            setTileGroupFlag(false, 0);
                            setTileGroupFlag(true, 1);
                            cursorVisible = 1;
                            advanceTimer(1, 250, 1);
                        }
                    }
                    else
                    {
                        if (cursorVisible == 3)
                        {
                            if (mapSize > 0)
                            {
                                // Mirror of the state-4 sequence: sprite[17] rises as 370 - 10 *
                                // mapSize and the x offset has the opposite sign.
                                sprite[17] = (short)(370 - 10 * mapSize);
                                sprite[1] += ((mapSize > 18) ? (27 - mapSize) : mapSize - 9) >> 1;
                                if (mapSize > 27)
                                {
                                    sprite[2] -= (36 - mapSize) >> 1;
                                }
                                else
                                {
                                    if (mapSize > 9)
                                    {
                                        int adjust;
                                        if (mapSize > 18)
                                        {
                                            adjust = 1;
                                        }
                                        else
                                        {
                                            adjust = 0;
                                        }

                                        sprite[2] += (18 - mapSize + adjust) >> 1;
                                    }
                                    else
                                    {
                                        sprite[2] += mapSize >> 1;
                                    }
                                }
                                mapSize--;
                            }
                            else
                            {
                                setTileGroupFlag(true, 0);
                                setTileGroupFlag(false, 1);
                                cursorVisible = 2;
                                advanceTimer(1, 250, 1);
                            }
                        }
                        else
                        {
                            final int step = dt;
                            final int accel;
                            // Acceleration per tick is 4, or 5 when dt is 64 or more, and doubles
                            // while airborne.
                            if (dt < 64)
                            {
                                accel = 4;
                            }
                            else
                            {
                                accel = 5;
                            }

                            // When hero[22] is 2, hero[23] counts down by dt. When it runs out, a
                            // negative hero[20] restarts the level instead of clearing hero[22].
                            if (hero[22] == 2)
                            {
                                hero[23] -= dt;
                                if (hero[23] <= 0)
                                {
                                    if (hero[20] >= 0)
                                    {
                                        hero[22] = 0;
                                    }
                                    else
                                    {
                                        restartLevel();
                                    }
                                }
                            }

                            // With hero[20] negative the hero case ends here, skipping movement,
                            // the visible-range update and updateEntities.
                            if (hero[20] < 0)
                            {
                                break;
                            }

                            heroX = hero[1] - 10;
                            heroY = hero[2] - 10;
                            short ammo = hero[20];

                            // cameraY2 holds a double tap from keyPressed (1 left, 2 right, 3 up).
                            // It is cleared below, so each double tap acts once.
                            switch (cameraY2)
                            {
                                case 1:
                                {
                                    // A left double tap while still or moving left dashes at the
                                    // full -192 (12 pixels per tick) and costs one hero[20] unless
                                    // godMode. While moving right, if hero[19] has bit 4, it stops
                                    // the hero instead.
                                    if ((velocityX <= 0) && ((hero[19] & 0x10) != 0) && (ammo > 0))
                                    {
                                        velocityX = -192;
                                        spawnPattern(3, heroX + 21 - 3, heroY + 20, 6, 0);
                                        sprite[13] = (short)(velocityX >> 4);
                                        advanceTimer(1, 30, 0);
                                        if (!godMode)
                                            hero[20]--;
                                    }
                                    else if ((velocityX > 0) && ((hero[19] & 4) != 0))
                                    {
                                        velocityX = 0;
                                        spawnPattern(4, heroX + 21 - 3, heroY + 20, 2, 0);
                                        sprite[13] = (short)(velocityX >> 4);
                                    }
                                    break;
                                }
                                case 2:
                                {
                                    if ((velocityX >= 0) && ((hero[19] & 0x10) != 0) && (ammo > 0))
                                    {
                                        velocityX = 192;
                                        spawnPattern(3, heroX + 3, heroY + 20, 2, 0);
                                        sprite[13] = (short)(velocityX >> 4);
                                        advanceTimer(1, 30, 0);
                                        if (!godMode)
                                            hero[20]--;
                                    }
                                    else if ((velocityX < 0) && ((hero[19] & 4) != 0))
                                    {
                                        velocityX = 0;
                                        spawnPattern(4, heroX + 3, heroY + 20, 6, 0);
                                        sprite[13] = (short)(velocityX >> 4);
                                    }
                                    break;
                                }
                                case 3:
                                {
                                    // An up double tap with hero[19] bit 0 subtracts 192 from the
                                    // current vertical speed and costs one hero[20] unless
                                    // godMode.
                                    if ((ammo > 0) && (hero[19] & 1) != 0)
                                    {
                                        airborne = true;
                                        if (jumpBlocked)
                                            jumpBlocked = false;

                                        cameraY -= 192;
                                        sprite[14] = (short)(cameraY >> 4);
                                        spawnPattern(2, heroX + 0, heroY + 23, 2, 0);
                                        spawnPattern(2, heroX + 8, heroY + 16, 2, 0);
                                        if (!godMode)
                                            hero[20]--;

                                        setEntityState(12);
                                        advanceTimer(1, 30, 3);
                                    }
                                    break;
                                }
                            }

                            cameraY2 = 0;
                            // The sign-aware shift truncates toward zero, so any speed under 16 in
                            // either direction counts as standing still. A plain >> 4 would turn
                            // -8 into -1 and keep the walk animation running.
                            if ((((velocityX < 0) ? -(Math.abs(velocityX) >> 4) : (Math.abs(velocityX) >> 4)) != 0) || (((cameraY < 0) ? -(Math.abs(cameraY) >> 4) : (Math.abs(cameraY) >> 4)) != 0))
                            {
                                if (!airborne && !inAir)
                                {
                                    sprite[3] = 1;
                                }
                            }
                            else
                            {
                                if (heroVx > 3000)
                                {
                                    setEntityState(11);
                                }
                                else
                                {
                                    sprite[3] = 0;
                                }
                            }

                            if (frameCount2 == 1)
                            {
                                // Speeds are in sixteenths of a pixel, and sprite[13] gets the
                                // per-tick pixel step. The ±192 clamp thus allows at most 12
                                // pixels per tick.
                                velocityX -= airborne ? accel << 1 : accel;
                                if (velocityX < -192)
                                {
                                    velocityX = -192;
                                }
                                if (velocityX > 0)
                                    setEntityState(6);
                                else
                                    setEntityState(5);
                                sprite[13] = (short)(velocityX >> 4);
                            }
                            else
                            {
                                if (frameCount2 == 2)
                                {
                                    velocityX += airborne ? accel << 1 : accel;
                                    if (velocityX > 192)
                                    {
                                        velocityX = 192;
                                    }
                                    if (velocityX < 0)
                                        setEntityState(6);
                                    else
                                        setEntityState(5);
                                    sprite[13] = (short)(velocityX >> 4);
                                } else
                                if (frameCount2 == 3)
                                {
                                    // A jump starts only when not airborne. airTime starts at 5,
                                    // so the airborne animation below waits until moveActor next
                                    // returns false.
                                    if (!airborne)
                                    {
                                        // Jumping while inAir clears it and sets jumpBlocked.
                                        if (inAir)
                                        {
                                            inAir = false;
                                            jumpBlocked = true;
                                        }

                                        airborne = true;
                                        airTime = 5;
                                        animStep = 300;
                                        cameraY = -192;
                                        sprite[14] = -12;
                                        if (sprite[3] != 12)
                                            setEntityState(7);
                                    }
                                }
                            }

                            // gravity is halved while airborne
                            cameraY += airborne ? 24 : 48;
                            // Falling speed is capped at 256, i.e. 16 pixels per tick.
                            if (cameraY > 256)
                            {
                                cameraY = 256;
                            }

                            // If this step would take the hero above y 12, the vertical speed is
                            // cut so it lands exactly there. At y 15, cameraY -100 would step by
                            // -6, so cameraY becomes (12 - 15) << 4 = -48, a step of -3.
                            if ((sprite[2] + ((cameraY < 0) ? -(Math.abs(cameraY) >> 4) : (Math.abs(cameraY) >> 4))) < 12)
                            {
                                cameraY = (12 - sprite[2]) << 4;
                            }

                            // Position is advanced in both outcomes. A false result only adds
                            // marking the hero airborne and counting airTime.
                            int notBlocked = moveActor(velocityX, cameraY) ? 1 : 0;

                            if (notBlocked != 0)
                            {
                                sprite[1] += sprite[13];
                                sprite[2] += sprite[14];
                            }
                            else
                            {
                                airborne = true;
                                airTime++;
                                sprite[1] += sprite[13];
                                sprite[2] += sprite[14];
                            }

                            // The hero stays 21 pixels inside the map, whose pixel width is
                            // mapWidth << tileShift. Hitting either edge stops horizontal motion.
                            if (sprite[1] < 21)
                            {
                                sprite[1] = 21;
                                sprite[13] = 0;
                                velocityX = 0;
                            }

                            if (sprite[1] > ((mapWidth << tileShift) - 21))
                            {
                                sprite[1] = (short)((mapWidth << tileShift) - 21);
                                sprite[13] = 0;
                                velocityX = 0;
                            }

                            if (sprite[2] < 12)
                            {
                                sprite[2] = 12;
                                sprite[14] = 0;
                                cameraY = 0;
                            }

                            // Once airTime exceeds 5, the animation shows falling while cameraY is
                            // positive and rising otherwise, unless sprite[3] is 12.
                            if ((airborne) && (airTime > 5))
                            {
                                if (cameraY > 0)
                                    setEntityState(8);
                                else if (sprite[3] != 12)
                                    setEntityState(7);
                            }
                        }
                    }

                    // move the first index of the visible entity range
                    friendIndex = entityFrom;
                    // While moving right or standing still, the scan walks up toward slot 249.
                    // While moving left it walks down and never visits slot 0, which holds the
                    // hero. The sprites table therefore needs at least 250 slots.
                    while ((velocityX < 0 || friendIndex != 249) && (velocityX >= 0 || friendIndex > 1))
                    {
                        if (velocityX < 0)
                            friendIndex--;
                        else
                            friendIndex++;
                        if (sprites[friendIndex] == null)
                            continue;
                        // The margin is 80 pixels beyond the view's left edge. A leftward scan
                        // pulls entityFrom back over every slot still inside it, and a rightward
                        // scan pushes it past slots that fell out of it. Either way the scan stops
                        // at the first non-null slot on the other side, so the range is only
                        // complete when slots are ordered by x.
                        if ((velocityX < 0) && (sprites[friendIndex][1] > ((viewX << tileShift) - 80)))
                        {
                            entityFrom = friendIndex;
                            continue;
                        }
                        if ((velocityX <= 0) || (sprites[friendIndex][1] >= ((viewX << tileShift) - 80)))
                            break;
                        entityFrom = friendIndex;
                    }

                    // move the last index of the visible entity range
                    friendIndex = entityTo;
                    while ((velocityX < 0 || friendIndex != 249) && (velocityX >= 0 || friendIndex > 1))
                    {
                        if (velocityX < 0)
                            friendIndex--;
                        else
                            friendIndex++;
                        if (sprites[friendIndex] == null)
                            continue;

                        // The right edge is the view's left edge in pixels plus screenHeight plus
                        // the same 80-pixel margin.
                        if ((velocityX > 0) && (sprites[friendIndex][1] < ((viewX << tileShift) + screenHeight + 80)))
                            entityTo = friendIndex;
                        else if ((velocityX < 0) && (sprites[friendIndex][1] > ((viewX << tileShift) + screenHeight + 80)))
                            entityTo = friendIndex;
                        else
                            break;
                    }
                    updateEntities();
                    break;
                }
                case 1:
                {
                    // For this type sprite[3] is a phase. Phase 4 sinks the sprite 4 pixels per
                    // call with a fixed delay of 100 while shrinking sprite[9]. At 10 or less, the
                    // slot at spriteIndex is cleared and a new round starts at stage 0 if
                    // hintTimer is positive, else stage 5.
                    if (sprite[3] == 4)
                    {
                        sprite[2] += 4;
                        sprite[9] -= 4;
                        timer = 100;
                        if (sprite[9] <= 10)
                        {
                            sprites[spriteIndex] = null;
                            startNewRound();
                            if (hintTimer > 0)
                            {
                                stage = 0;
                            }
                            else
                            {
                                stage = 5;
                            }

                            arrowX = 0;
                            animTimer = screenWidth2;
                            animLoops = 20;
                            frameCount = 0;
                            frameIndex = 0;
                        }
                        break;
                    }

                    // The other phases cycle 0, 5, 2, 0, waiting 3000, 1500 and 3000. Leaving 0
                    // records the hero's position, and leaving 5 spawns pattern 0 thirty pixels
                    // above the sprite.
                    if (sprite[3] == 5)
                    {
                        sprite[3] = 2;
                        spawnPattern(0, sprite[1], sprite[2] - 30, 6, 0);
                        timer = 1500;
                        break;
                    }

                    if (sprite[3] == 2)
                    {
                        sprite[3] = 0;
                        timer = 3000;
                        break;
                    }

                    if (sprite[3] == 0)
                    {
                        sprite[3] = 5;
                        timer = 3000;
                        int hx = hero[1] - 10;
                        int hy = hero[2] - 10;
                        // The recorded point is the hero offset reduced modulo the map's pixel
                        // width and height.
                        hx %= mapWidth << tileShift;
                        hy %= cellHeight << tileShift;
                        animTimer = hx;
                        animLoops = hy;
                    }
                    break;
                }
                case 2:
                {
                    // Same sinking as type 1, but the next call waits the sprite's own period
                    // instead of 100.
                    if (sprite[3] == 4)
                    {
                        sprite[2] += 4;
                        sprite[9] -= 4;
                        if (sprite[9] <= 10)
                        {
                            sprites[spriteIndex] = null;
                            startNewRound();
                            if (hintTimer > 0)
                            {
                                stage = 0;
                            }
                            else
                            {
                                stage = 5;
                            }
                            arrowX = 0;
                            animTimer = screenWidth2;
                            animLoops = 20;
                            frameCount = 0;
                            frameIndex = 0;
                        }
                        break;
                    }

                    // When sprite[6] is 1, phase 0 moves to 2. Only if the hero is within 200
                    // pixels horizontally does it store a point 20 left of and 10 lower than the
                    // sprite and set awaitingRelease. When sprite[6] is 0, the phase returns to 0
                    // unless it is 3.
                    if (sprite[6] == 1)
                    {
                        if (sprite[3] == 0)
                        {
                            sprite[3] = 2;
                            if (Math.abs(sprite[1] - hero[1]) < 200)
                            {
                                animTimer = sprite[1] - 20;
                                animLoops = sprite[2] + 10;
                                awaitingRelease = true;
                            }
                            timer = 500;
                        }
                    }
                    else
                    {
                        if (sprite[6] == 0)
                        {
                            if (sprite[3] != 3)
                                sprite[3] = 0;
                            timer = 100;
                        }
                    }
                    break;
                }
                case 3:
                {
                    // While sinking, each call spends one heroDir and spawns a type-30 entity at a
                    // random offset of -30..1 horizontally and -40..23 vertically. Masking with &
                    // 0x1F or & 0x3F keeps the offset non-negative even for a negative nextInt.
                    // The slot is cleared when heroDir reaches zero.
                    if (sprite[3] == 4)
                    {
                        heroDir--;
                        short[] spawned = createEntity(30, sprite[1] - 30 + (random.nextInt() & 0x1F),
                                sprite[2] - 40 + (random.nextInt() & 0x3F), spriteIndex);

                        spawned[4] = 8;
                        spawned[12] = 100;
                        spawned[11] = 100;
                        spawned[6] = 0;
                        spawned[8] = animInfo[spawned[4]][0];
                        spawned[9] = animInfo[spawned[4]][1];

                        if (heroDir == 0)
                        {
                            sprites[spriteIndex] = null;
                            startNewRound();
                            if (hintTimer > 0)
                            {
                                stage = 0;
                            }
                            else
                            {
                                stage = 5;
                            }
                            arrowX = 0;
                            animTimer = screenWidth2;
                            animLoops = 20;
                            frameCount = 0;
                            frameIndex = 0;
                        }
                        break;
                    }

                    // With the hero to the left, a sprite whose sprite[5] is 6 steps 4 pixels left
                    // until it reaches sprite[14]. Otherwise eventTimer2 is set to 10000 if it is
                    // zero. The other side mirrors this with sprite[15] and sprite[5] 2. Every
                    // path breaks, so nothing falls through into case 4.
                    if (sprite[1] > hero[1])
                    {
                        if (sprite[5] == 6)
                        {
                            if (sprite[1] > sprite[14])
                            {
                                sprite[1] -= 4;
                            }

                            eventTimer2 = 0;
                            break;
                        }

                        if (eventTimer2 == 0)
                        {
                            eventTimer2 = 10000;
                        }
                        break;
                    }
                    else
                    {
                        if (sprite[5] == 2)
                        {
                            if (sprite[1] < sprite[15])
                            {
                                sprite[1] += 4;
                            }
                            eventTimer2 = 0;
                            break;
                        }

                        if (eventTimer2 != 0)
                        {
                            break;
                        }

                        eventTimer2 = 10000;
                        break;
                    }
                }
                case 4:
                {
                    // Here sprite[3] is the top of the path. The sprite moves 8 pixels per call
                    // between sprite[3] and sprite[3] + 40, with sprite[5] 6 meaning up and 2
                    // down.
                    if (sprite[5] == 6)
                    {
                        sprite[2] -= 8;
                        if (sprite[3] >= sprite[2])
                        {
                            sprite[5] = 2;
                        }
                        break;
                    }
                    sprite[2] += 8;
                    if ((sprite[3] + 40) > sprite[2])
                    {
                        break;
                    }

                    sprite[5] = 6;
                    break;
                }
                case 5:
                {
                    // Same as type 4 on the x axis: 6 pixels per call over sprite[3]..sprite[3] +
                    // 60.
                    if (sprite[5] == 6)
                    {
                        sprite[1] -= 6;
                        if (sprite[3] >= sprite[1])
                        {
                            sprite[5] = 2;
                        }
                        break;
                    }

                    sprite[1] += 6;
                    if ((sprite[3] + 60) > sprite[1])
                    {
                        break;
                    }

                    sprite[5] = 6;
                    break;
                }
                case 7:
                {
                    // There is no turning point: the sprite drifts 4 pixels per call in the
                    // direction given by sprite[5].
                    if (sprite[5] == 6)
                    {
                        sprite[1] -= 4;
                        break;
                    }

                    sprite[1] += 4;
                    break;
                }
                // Other types only have their timer reloaded.
                default:
                {
                    break;
                }
            } /*endswitch*/
        }
        // The timer is written back on every call, including when a case replaced it with a fixed
        // delay, and is narrowed to short.
        sprite[12] = (short)timer;
    }

    private static int toGameAction(int keyCode)
    {
        // Any key listed in keyCodes maps to 0, so it never acts as a game action.
        for (int i = 0; i < keyCodes.length;i++)
        {
            if (keyCode != keyCodes[i])
                continue;

            return 0;
        }
        // Number keys map straight to MIDP game action values (2 up, 4 left, 5 fire, 6 right, 8
        // down) before the device mapping is asked.
        switch (keyCode)
        {
            case KEY_NUM2:
            {
                return 1;
            }
            case KEY_NUM4:
            {
                return 2;
            }
            case KEY_NUM5:
            {
                return 8;
            }
            case KEY_NUM6:
            {
                return 5;
            }
            case KEY_NUM8:
            {
                return 6;
            }
            default:
            {
                // getGameAction throws IllegalArgumentException for a key code the device does not
                // know. That and any other failure yield 0.
                try
                {
                    return ((Canvas)instance).getGameAction(keyCode);
                }
                catch (Exception e)
                {

                }
            }
        } /*endswitch*/
        return 0;
    }

    public final void keyPressed(int keyCode)
    {
        lightOn();
        if (gameOver)
        {
            return;
        }

        // In states 9 and 16, a keyCodes key sets hudX2 to 100 for an even index or 101 for an odd
        // one. Fire, up and down only register while hudX2 is -1, so a pending value blocks them
        // until it is set back.
        if ((state == 9) || (state == 16))
        {
            for (int i = 0; i < keyCodes.length; i++)
            {
                if (keyCode != keyCodes[i])
                    continue;

                hudX2 = 100 + (i % 2);
            }
            if (hudX2 == -1)
            {
                int i = toGameAction(keyCode);
                if (i == FIRE)
                {
                    hudX2 = 0;
                    return;
                }
                if (i == UP)
                {
                    hudX2 = 1;
                    return;
                }
                if (i == DOWN)
                {
                    hudX2 = 2;
                }
            }
            return;
        }

        // In states 1 and 13, an odd-index keyCodes key sets inputMode 4. An even-index one sets
        // inputMode 3 only in state 1; in state 13 it falls through as action 0.
        if (state == 1 || state == 13)
        {
            for (int i = 1; i < keyCodes.length; i += 2)
            {
                if (keyCode != keyCodes[i])
                    continue;

                inputMode = 4;
                return;
            }
            if (state == 1)
            {
                for (int i = 0; i < keyCodes.length; i += 2)
                {
                    if (keyCode != keyCodes[i])
                    {
                        continue;
                    }

                    inputMode = 3;
                    return;
                }
            }
        }
        int i = toGameAction(keyCode);
        // frameCount2 is the held direction read by the hero update: 1 left, 2 right, 3 up or
        // fire, 4 down. keyReleased zeroes it.
        frameCount2 = 0;
        switch (i)
        {
            case LEFT:
            {
                frameCount2 = 1;
                break;
            }
            case RIGHT:
            {
                frameCount2 = 2;
                break;
            }
            case UP:
            {
                frameCount2 = 3;
                break;
            }
            case FIRE:
            {
                frameCount2 = 3;
                break;
            }
            case DOWN:
            {
                frameCount2 = 4;
                break;
            }
        } /*endswitch*/
        // a second press of the same direction within 300 ms counts as a double tap
        if ((frameCount2 != 0) && (frameCount2 == cameraX) && (flags - keyPressTime < 300L))
        {
            cameraY2 = frameCount2;
            // Zeroing cameraX and the press time makes a third tap start a new pair instead of
            // firing again.
            cameraX = 0;
            keyPressTime = 0L;
        }
        else
        {
            // cameraX keeps the last direction with bit 0x8000 set while the key is down. A held
            // or auto-repeating key therefore never equals frameCount2, and only a release
            // followed by a fresh press can register a double tap.
            cameraX = frameCount2 | 0x8000;
            keyPressTime = flags;
        }
        if (i == FIRE)
        {
            fireHeld = true;
        }
        switch (state)
        {
            case 1:
            {
                if (i == FIRE)
                {
                    // Fire cuts a bonusTimer above 100 down to 100.
                    if (bonusTimer > 100)
                    {
                        bonusTimer = 100;
                    }
                }
                break;
            }
            case 2:
            {
                if (i == DOWN)
                {
                    if (activeMenu == 0)
                        colCount++;
                    else
                    {
                        cursorRow++;
                    }
                }
                if (i == UP)
                {
                    if (activeMenu == 0)
                        colCount--;
                    else
                    {
                        cursorRow--;
                    }
                }
                if (activeMenu == 0)
                {
                    // minCol of 1 means entry 0 is allowed, when levelStats[0][11] is non-zero or
                    // bonusState is 1. The list then wraps over 0..6, otherwise over 1..6.
                    int minCol = levelStats[0][11] == 0 && bonusState != 1 ? 0 : 1;
                    if (colCount >= 7)
                    {
                        colCount = minCol != 0 ? 0 : 1;
                    }
                    if (colCount < (minCol != 0 ? 0 : 1))
                    {
                        colCount = 6;
                    }
                    // Keeps the selection inside a window of rowHeight rows from firstVisible;
                    // rowHeight 4 and colCount 5 give firstVisible 2.
                    if (colCount >= firstVisible + rowHeight)
                    {
                        firstVisible = colCount - rowHeight + 1;
                    }
                    else if (colCount < firstVisible)
                    {
                        firstVisible = colCount;
                    }
                }
                else
                {
                    // The volume row is the entry whose saveData code is 23. Left and right step
                    // volume by 10 and keep it within 0..100, the range VolumeControl.setLevel
                    // takes. Any failure to reach the control is ignored. This runs before the
                    // wrap below, so an out-of-range row does nothing here.
                    if (cursorRow >= 0 && cursorRow < menuItemCount)
                    {
                        if (saveData[cursorRow] == 23)
                        {
                            if (i == LEFT)
                            {
                                if (volume >= 10)
                                {
                                    volume -= 10;
                                }
                            }
                            else if (i == RIGHT)
                            {
                                if (volume <= 90)
                                {
                                    volume += 10;
                                }
                            }
                            if (midiPlayer != null)
                            {
                                try
                                {
                                    VolumeControl musicVolume = (VolumeControl)((Controllable)midiPlayer).getControl("VolumeControl");
                                    musicVolume.setLevel(volume);
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        }
                    }
                    if (cursorRow >= menuItemCount)
                    {
                        cursorRow = 0;
                    }
                    if (cursorRow < 0)
                    {
                        cursorRow = menuItemCount - 1;
                    }
                }
                if (i == FIRE)
                {
                    if (activeMenu == 0)
                    {
                        lastSelection = colCount;
                    }
                    else
                    {
                        lastSelection = cursorRow;
                    }
                }
                break;
            }
            case 5:
            {
                if (resourcesLoaded && loadProgress == 100 && i == FIRE)
                {
                    gameThread = null;
                    midlet.continueAfterLoading();
                    return;
                }
                break;
            }
            // Any key in states 7 and 8 sets the status line and requests state 2.
            case 7:
            case 8:
            {
                statusText = new StringBuffer().append(String.valueOf(getText(198))).append(" - ").append(playerName).toString();
                nextState = 2;
                return;
            }
            case 11:
            {
                if (i == FIRE)
                {
                    nextState = 2;
                    arrowX = -60;
                }
                break;
            }
            case 13:
            {
                // The level index never goes below 1. Moving forward needs the current level's
                // levelStats[..][11] above zero, or godMode. While hintTimer is positive, the next
                // level's must also be above zero. statusText is cleared even when the index stays
                // put.
                if ((i == LEFT) || (i == UP))
                {
                    if (activeIndex > 1)
                    {
                        activeIndex--;
                        statusText = "";
                    }
                }
                if ((i == RIGHT) || (i == DOWN))
                {
                    if (activeIndex < levelStats.length - 1)
                    {
                        if ((levelStats[activeIndex][11] > 0) || godMode)
                        {
                            if ((hintTimer == 0) || ((hintTimer > 0) && (levelStats[activeIndex + 1][11] > 0)))
                            {
                                activeIndex++;
                            }
                            statusText = "";
                        }
                    }
                }
                if (i == FIRE)
                {
                    // Level 10 opens only when levels 1 to 9 all have levelStats[..][11] above 1.
                    // The scan stops at the first that does not, and any stop before 10 sets
                    // inputMode 1 instead. Level 10's own value never blocks it.
                    if (activeIndex == 10)
                    {
                        int lvl;
                        for (lvl = 1; lvl <= 10 && levelStats[lvl][11] > 1; lvl++);
                        if (lvl < 10)
                        {
                            inputMode = 1;
                        }
                        else
                        {
                            flags2[10] = activeIndex;
                            nextState = 1;
                        }
                    }
                    else
                    {
                        flags2[10] = activeIndex;
                        nextState = 1;
                    }
                }
                break;
            }
            case 14:
            {
                if (hintTimer == 0)
                {
                    // On screens narrower than 176 or lower than 160, the result view scrolls in
                    // 16-pixel steps. The offset stays between screen size minus 176 (or 160) and
                    // 0; width 128 allows -48..0.
                    if (screenWidth2 < 176)
                    {
                        if (i == LEFT)
                        {
                            frameIndex += 16;
                        }
                        if (i == RIGHT)
                        {
                            frameIndex -= 16;
                        }
                        if (frameIndex > 0)
                        {
                            frameIndex = 0;
                        }
                        if (frameIndex < screenWidth2 - 176)
                        {
                            frameIndex = screenWidth2 - 176;
                        }
                    }
                    if (screenHeight2 < 160)
                    {
                        if (i == UP)
                        {
                            frameCount += 16;
                        }
                        if (i == DOWN)
                        {
                            frameCount -= 16;
                        }
                        if (frameCount > 0)
                        {
                            frameCount = 0;
                        }
                        if (frameCount < screenHeight2 - 160)
                        {
                            frameCount = screenHeight2 - 160;
                        }
                    }
                }
                if (i == FIRE)
                {
                    if (hintTimer == 0)
                    {
                        if (stage == 3 && arrowX < 1)
                        {
                            if (activeIndex == 9) {
                                nextState = 17;

                            } else {
                                stage = 7;
                            }
                        } else {
                            if (activeIndex == 0) {
                                stage = 8;
                            } else {
                                stage = 3;
                                arrowX = 3;
                                frameTimes[0] = heroTimersA[1];
                                frameTimes[1] = heroTimersA[0];
                                frameTimes[2] = lastScore;
                                // This equals 100 * heroTimersA[0] + heroTimersA[1] - 10 *
                                // lastScore; 2, 5 and 3 give 200 + 5 - 30 = 175.
                                frameTimes[3] = 100 * frameTimes[1] + frameTimes[0] - 10 * frameTimes[2];
                            }
                        }
                    } else if (hintTimer == 1) {
                        // With hintTimer 1, hintTimer becomes 2 and the same level reloads, unless
                        // at stage 3 with arrowX at most 1. At 2 or more, hintTimer resets to 0,
                        // the game is marked won and state 11 follows.
                        if (stage == 3 && arrowX <= 1) {
                            stage = 6;
                        }  else {
                            hintTimer++;
                            loadLevel(activeIndex);
                            loadStartFrames();
                            nextState = 1;
                        }
                    } else {
                        hintTimer = 0;
                        gameWon = true;
                        statusText = new StringBuffer().append(String.valueOf(getText(198))).append(" - ").append(playerName).toString();
                        bonusState = 13;
                        nextState = 11;
                    }
                }
                break;
            }
            case 15:
            {
                // The first key at stage 0 only advances to stage 1. After that arrowX moves over
                // 0..4. Row 4 leaves for state 11; rows 0..3 start state 13 with hintTimer 1 and
                // timerMode set to the row.
                if (stage == 0)
                {
                    stage++;
                } else {
                    if (i == UP)
                    {
                        if (arrowX > 0)
                        {
                            arrowX--;
                        }
                    }
                    if (i == DOWN)
                    {
                        if (arrowX < 4)
                        {
                            arrowX++;
                        }
                    }
                    if (i == FIRE)
                    {
                        if (arrowX == 4)
                        {
                            statusText = new StringBuffer().append(String.valueOf(getText(198))).append(" - ").append(playerName).toString();
                            nextState = 11;
                        }
                        else
                        {
                            nextState = 13;
                            hintTimer = 1;
                            timerMode = arrowX;
                        }
                    }
                }
                break;
            }
            case 17:
            {
                // Any key in state 17 zeroes animTimer2.
                animTimer2 = 0;
            }
        } /* endswitch */
    }

    public final void keyReleased(int keyCode)
    {
        lightOn();
        frameCount2 = 0;
        // Clearing the 0x8000 held bit leaves the released direction in cameraX, so the next press
        // of that direction within 300 ms counts as a double tap.
        cameraX &= 0x7fff;
    }

    /**
     * Paints synchronously: serviceRepaints blocks until the queued paint finishes, and running is
     * false only for that span. Calls made while running2 is set do nothing.
     */
    private static void repaintNow()
    {

        if (running2)
        {
            return;
        }

        running = false;
        ((Canvas)instance).repaint();
        ((Canvas)instance).serviceRepaints();

        running = true;
        running2 = false;
    }
}
