import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * This is the main canvas class, we draw our own graphics onto it.
 *
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static TheMidlet midlet;
    public static Display display;
    public static GameCanvas instance;//game canvas instance

    public static volatile boolean running2 = false;//did we start?

    public static volatile Thread gameThread = null;//game thread
    public static long flags;
    public static boolean pauseMenuOpen;

    public static volatile boolean busy; //our game was paused/resumed?
    public static boolean paused;       //did user press on PAUSE?
    public static boolean debugMode = false;

//----------------------------------------------------------------------------- globals
    public static volatile int state;
    public static int nextState = -1;
    public static int lastScreen = -1;
    public static int hintTimer = 0;

    public static int counter = 0;

    public static int hudX2;
    public static int screenHeight;
    public static int viewHeight;
    public static int screenWidth;
    public static int currentLevel;

    public static int[] flags2;
    public static int[][] levelStats;
//----------------------------------------------------------------------------- game
    public static int progress;
    public static int eventCodes;
    public static int localHudY2;
    public static boolean gameOver = false;
    
    public static int bytesPerRow = 45;
    public static final byte[] fontData;

    public static final byte[] hudSizes;

    public static int tileShift;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int viewX;
    public static int viewY;
    public static int bufferWidth;
    public static int bufferHeight;

    public static int ammoCount;
    public static int cacheMaxY;
    
    public static byte[] mapData;
    public static int cacheOffsetY;
    public static Image backBuffer;
    public static int cacheOffsetX;
    public static short[][] sprites;
    public static boolean finished;
    public static short[][] animInfo;


//----------------------------------------------------------------------------- effects

    public static boolean isWaiting;
    public static int[] fadeOffsets;
    public static boolean awaitingRelease;
    public static boolean isFinalWin;
    public static int inputMode;
    public static int velocityX;
    public static int cameraY;
//----------------------------------------------------------------------------- misc

    public static char[] cachedText;

    public static int[] heroTimersA;
    public static int[] bestScores;
    public static int[] roundScores;
    public static int[] elapsedTimes;
    public static int[] lastActions;
    public static int comboIndex;
    public static final int[] baseOffsets;

    public static final int[] hudOffsetY;

    public static int[] hudX;
    public static int[] hudY;
    public static int bonus;
    public static int lastScore;
    public static int activeIndex;
//-----------------------------------------------------------------------------
//------------- images
//-----------------------------------------------------------------------------
//


    // game resources..
    public static Image countdown3Image;
    public static Image countdown2Image;
    public static Image countdown1Image;
    public static Image countdownGoImage;
    public static Image flashImage;
    public static Image flashImageAlt;

    public static Image logoImage;
    public static Image buttonUpImage;
    public static Image buttonDownImage;
    public static Image buttonFocusImage;

    public static Image cachedFrame0;
    public static Image cachedFrame1;
    public static Image cachedFrame2;
    public static Image cachedFrame3;
    public static Image cachedFrame4;
    public static Image cachedFrame5;
    public static Image cachedFrame6;
    public static Image arrowImage;
    public static Image bulletSprite;

    public static Image cachedFrame7;
    public static Image cachedFrame8;

    public static int[] frameTimes;

    public static int frameIndex;
    public static int frameCount;
    public static int animTimer;
    public static int animLoops;
    public static int lastSelection;

    public static int cursorRow;
    public static int stage;
    
    public static int arrowX;

    public static int bonusState;
    public static int activeMenu;
    public static boolean musicOn;
    public static boolean needsMusicStart;
    public static boolean musicOn2;

    public static boolean flashEnabled;
    public static boolean hintsOn;
    public static boolean godMode;
    public static boolean debugHud;
    public static int language;
    public static byte[] saveData;

    /**
     * Drops the win and misc images, then asks for collection several times because System.gc is
     * only a hint to the VM.
     */
    private static void releaseMiscImages() {
        cachedFrame0 = null;
        cachedFrame1 = null;
        cachedFrame2 = null;
        cachedFrame3 = null;
        cachedFrame4 = null;
        cachedFrame5 = null;
        cachedFrame6 = null;
        bulletSprite = null;
        arrowImage = null;
        cachedFrame7 = null;
        cachedFrame8 = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }
    
    /**
     * Each index owns two consecutive entries of intro.bin, so index 1 loads entries 0 and 1 and
     * index 3 loads entries 4 and 5. A failed load is swallowed and the image field keeps its
     * previous value.
     */
    private static void loadIntroFrames(int index) {
        try {
            if (index <= 4) {
                flashImage = loadImage("/intro.bin", (index - 1) << 1);
                flashImageAlt = loadImage("/intro.bin", ((index - 1) << 1) + 1);
            } else {
                flashImage = loadImage("/intro.bin", (index - 1) << 1);
                flashImageAlt = loadImage("/intro.bin", ((index - 1) << 1) + 1);
            }
        } catch (Exception ex) {}
    }

    private static void releaseIntroFrames() {
        flashImage = null;
        flashImageAlt = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }
    
    private static void loadOutroFrames() {
        try {
            openResource("/outro.bin");            
            logoImage = loadImage("/outro.bin", 0);
            
            buttonUpImage = loadImage("/outro.bin", 1);
            buttonDownImage = loadImage("/outro.bin", 2);
            buttonFocusImage = loadImage("/outro.bin", 3);

            closeResource();
        } catch (Exception ex) {}
    }
    
    private static void releaseOutroFrames() {
            logoImage=null;
            
            buttonUpImage=null;
            buttonDownImage=null;
            buttonFocusImage=null;
            
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }
    

    private static void loadStartFrames() {
            try {            
            openResource("/start.bin");
            countdown1Image = loadImage("/start.bin", 0x0);
            countdown2Image = loadImage("/start.bin", 0x1);
            countdown3Image = loadImage("/start.bin", 0x2);
            countdownGoImage = loadImage("/start.bin", 0x3);
            closeResource();
        } catch (Exception ex) {}
        
    }

    private static void releaseStartFrames() {
        countdown3Image = null;
        countdown2Image = null;
        countdown1Image = null;
        countdownGoImage = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Adds points to slot idx and records the action. For slot 1 this also advances the combo,
     * which slides in a HUD element at combos 2, 4, 6 and 8, and awards a bonus whenever the score
     * crosses a multiple of 1000.
     */
    private static void advanceTimer(final int idx, final int points, final int action) {
        if (idx == 1) {
            if (elapsedTimes[1] >= 1000) {
                // Action 5 never advances the combo, even once the elapsed time has passed 1000.
                if (action != 5) {
                    comboIndex++;
                    if (comboIndex == 2) {
                        hudX[0] = -baseOffsets[0] + 1;
                    } else if (comboIndex == 4) {
                        hudX[1] = -baseOffsets[1] + 1;
                    } else if (comboIndex == 6) {
                        hudX[2] = -baseOffsets[2] + 1;
                    } else if (comboIndex == 8) {
                        hudY[3] = screenHeight + hudOffsetY[3] - 1;
                    }
                }
            }
            // 1 UP
            if (idx == 1) {
                // Only the part of the score below the next thousand counts here. For example, a
                // total of 2950 plus 100 points gives 950 + 100 = 1050, which crosses the
                // boundary.
                final int tmptimerScore = (heroTimersA[idx] + bestScores[idx]) % 1000;

                if ((tmptimerScore + points) >= 1000) {
                    // The counter in sprites[0][20] is capped at sprites[0][21], but the bonus is
                    // still set when the cap is reached.
                    if (sprites[0][20] < sprites[0][21]) {
                        sprites[0][20]++;
                    }
                    bonus = 1000;
                }
            }
        }

        lastActions[idx] = action;
        bestScores[idx] += points;
        // The round score is the best score divided by 32 and is kept at least 1, so 500 gives 15
        // and 20 gives 1 instead of 0.
        roundScores[idx] = bestScores[idx] >> 5;
        if (roundScores[idx] == 0) {
            roundScores[idx] = 1;
        }
    }

    /**
     * Acts on the confirmed selection. On the main menu (activeMenu 0) the selection index picks a
     * screen; on the options menu saveData maps the selection to an option code from 21 to 28.
     */
    private static void runScriptStep() {
        // main menu
        if (activeMenu == 0) {
            stage = 6;
            // With stage 6 this places the arrow at 12 + 21 * 6 = 138.
            arrowX = 12 + 21 * stage;
            nextState = 12;
            // The offset of 11 makes selection 0 hit case 11, and any selection outside 0 to 6
            // changes nothing but stage, arrowX and nextState.
            switch (lastSelection + 11) {
            case 11:
                if (bonusState == 1) {
                    lastScreen = 1;
                } else if (levelStats[0][11] == 0) {
                    lastScreen = 3;
                } else {
                    lastScreen = 13;
                }
                localHudY2 = 0;
                progress = 0;
                break;
            case 12:
                hintTimer = 0;
                flags2[3]++;
                lastScreen = 3;
                break;
            case 13:
                if (levelStats[1][11] != 0) {
                    // If the entry at activeIndex has a zero in column 11, the index steps back
                    // one entry before the screen opens.
                    if (levelStats[activeIndex][11] == 0) {
                        activeIndex--;
                    }
                    flags2[4]++;
                    lastScreen = 15;
                } else {
                    inputMode = 121;
                    nextState = 2;
                }
                break;
            case 14:
                nextState = 2;
                activeMenu = 1;
                cursorRow = 0;
                break;
            case 15:
                lastScreen = 7;
                break;
            case 16:
                lastScreen = 8;
                break;
            case 17:
                lastScreen = 10;
                break;
            default:
                break;
            }
            return;
        }
        // options menu
        switch (saveData[lastSelection]) {
        case 21:
            musicOn2 = !musicOn2;
            musicOn = true;
            debugHud = false;
            if (musicOn2) {
                playMidi(true);
                return;
            }
            stopMidi();
            return;
        case 22:
            needsMusicStart = !needsMusicStart;
            musicOn = true;
            debugHud = false;
            return;
        case 24:
            hintsOn = !hintsOn;
            if (hintsOn) {
                vibrateFor(250);
                return;
            }
            break;
        case 25:
            flashEnabled = !flashEnabled;
            if (flashEnabled) {
                lightOn();
                return;
            }
            lightOff();
            return;
        case 26:
            // Language cycles through 0 to 3 and wraps back to 0.
            language++;
            if (language > 3) {
                language = 0;
            }
            // The back buffer is dropped so it is rebuilt with the new language. Level 20 skips
            // the immediate rebuild.
            if (backBuffer != null) {
                backBuffer = null;
                System.gc();
                System.gc();
                System.gc();
                System.gc();
                if (currentLevel != 20) {
                    rebuildView(sprites[0][1], sprites[0][2]);
                    return;
                }
            }
            break;
        case 27:
            godMode = !godMode;
            return;
        case 28:
            activeMenu = 0;
            saveSettings();
            break;
        default:
            break;
        }
    }

    /**
     * Each call starts a new game thread, and flags records the start time.
     */
    public final void commandAction(final Command c, final Displayable d) {
        display.setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();
        playMidi(true);
        flags = System.currentTimeMillis();
    }

    /**
     * Moves a sprite vertically by speed pixels per frame, at about 20 frames per second, until it
     * reaches targetY. It runs while state is 18, so setting state elsewhere ends the slide early.
     * The previous state is restored afterwards.
     */
    private static void slideSpriteTo(final int spriteIdx, final int targetY, final int speed) {
        try {
            // A pending nextState takes priority over the current state, so a queued transition is
            // not lost when the slide finishes.
            final int oldState = nextState != -1 ? nextState : state;
            nextState = 18;
            state = 18;
            repaintNow();

            final short[] sprite;
            int remaining = Math.abs((sprite = sprites[spriteIdx])[1] - targetY);
            long lastTime = System.currentTimeMillis();
            
            while (state == 18) {
                // The last step uses the exact remainder, so the sprite lands on targetY instead
                // of overshooting by up to speed - 1.
                if (remaining <= speed) {
                    sprite[1] += (targetY > sprite[1] ? remaining : -remaining);
                    break;
                }
                sprite[1] += (targetY > sprite[1] ? speed : -speed);
                remaining -= speed;
                long sleepTime;
                // Sleep tops each frame up to 50 ms and is never below 1 ms, so the loop always
                // gives time to other threads even when a frame runs long.
                if ((sleepTime = 50L - (System.currentTimeMillis() - lastTime)) <= 0L) {
                    sleepTime = 1L;
                }
                try {
                    Thread.sleep((int)sleepTime);
                } catch (final Exception ex) {}
                lastTime = System.currentTimeMillis();
                repaintNow();
                Thread.yield();
            }
            state = oldState;
            nextState = -1;
        } catch (final Exception ex) {}
        // Resets the timestamp so time spent in the slide is not counted as game time.
        flags = System.currentTimeMillis();
    }

    /**
     * Fires only when the horizontal speed exceeds 128 in either direction, sprites[0][20] is
     * positive, and bit 8 of sprites[0][19] is set.
     */
    private static void spawnProjectile(final int playerX) {
        if (Math.abs(velocityX) > 128 && sprites[0][20] > 0 && (sprites[0][19] & 8) != 0) {
            final short[] bullet;
            // Position is read from the sprite before its slot is cleared on the next lines.
            final int startX = sprites[playerX][1] + (velocityX > 0 ? (8) : -24);
            final int startY = sprites[playerX][2] + 40;
            sprites[playerX] = null;
            velocityX = 0;
            int tileIdx;
            // Converts the position to an index into mapData, with 8 units per cell and
            // bytesPerRow cells per row. With tileShift 0, startX 100 and startY 80 give column 12
            // and row 10, which is index 10 * 45 + 12 = 462.
            tileIdx = startX >> tileShift;
            tileIdx = tileIdx / 8;
            tileIdx += ((startY >> tileShift) / 8) * bytesPerRow;
            (bullet = createEntity(30, startX, startY, playerX))[4] = 8;
            bullet[12] = 100;
            bullet[11] = 100;
            bullet[6] = 0;
            bullet[8] = animInfo[bullet[4]][0];
            bullet[9] = animInfo[bullet[4]][1];
            // The cell is replaced only when it holds this level's value from fontData, and the
            // tile map is then rebuilt from mapData.
            if (mapData[tileIdx] == fontData[currentLevel]) {
                mapData[tileIdx] = hudSizes[currentLevel];
            }
            buildTileMap();

            if (!godMode) {
                sprites[0][20]--;
            }
            // Each shot adds 500 points to slot 1 as action 6, which also advances the combo.
            advanceTimer(1, 500, 6);
        }
    }

    private static void runCutscene(final int scene) {
        char[] line;
        int index;
        short[] sprite;
        long startTime;
        long sleepTime;
        switch (scene) {
        case 1:
            showMessage(line = getText(59), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(28), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(50), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(30), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(54), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(58), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(25), 0, 0, 0, true, true, true, 1);

            return;
        case 3:
            showMessage(line = getText(17), 0, 0, 0, true, true, true, 2);

            showMessage(line = getText(45), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(18), 0, 0, 0, true, true, true, 2);

            showMessage(line = getText(40), 0, 0, 0, true, true, true, 1);

            return;
        case 4:
            showMessage(line = getText(19), 0, 0, 0, true, true, true, 2);

            showMessage(line = getText(44), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(16), 0, 0, 0, true, true, true, 2);

            return;
        case 5:
            showMessage(line = getText(47), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(33), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(55), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(27), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(51), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(43), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(48), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(42), 0, 0, 0, true, true, true, 1);

            return;
        case 2:
            final int frames = 12;
            isWaiting = true;
            // Sets the starting offsets for a 12-frame animation in which offsets 1 and 3 each
            // move 4 per frame, 48 in total.
            fadeOffsets[0] = (14 * 14) << tileShift;
            fadeOffsets[1] = 55 << tileShift;
            fadeOffsets[2] = fadeOffsets[0];
            fadeOffsets[3] = 63 << tileShift;
            startTime = System.currentTimeMillis();
            for (int q = frames; q > 0; q--) {
                repaintNow();
                if ((sleepTime = 50L - (System.currentTimeMillis() - startTime)) <= 0L) {
                    sleepTime = 1L;
                }
                try {
                    Thread.sleep((int) sleepTime);
                } catch (final Exception ex) {}
                startTime = System.currentTimeMillis();
                Thread.yield();
                fadeOffsets[1] += 4;
                fadeOffsets[3] += 4;
            }
            vibrateFor(100);
            showMessage(line = getText(24), 0, 0, 0, true, true, true, 1);
            isWaiting = false;
            // Searches downward from slot 249 for the sprite of type 13. The loop has no lower
            // bound, so such a sprite must exist, or the search indexes below 0.
            for (index=249; sprites[index]==null||sprites[index][0]!=(12+1); index--);
            sprite = sprites[index];
            startTime = System.currentTimeMillis();
            // Raises the sprite 4 pixels per frame while growing sprite[9] by 4, until it is
            // within 2 of the animation height in animInfo.
            while (sprite[9] < (animInfo[sprite[4]][1] - 2)) {
                sprite[2] -= 4;
                sprite[9] += 4;
                repaintNow();
                if ((sleepTime = 50L - (System.currentTimeMillis() - startTime)) <= 0L) {
                    sleepTime = 1L;
                }
                try {
                    Thread.sleep((int) sleepTime);
                } catch (final Exception ex) {}
                startTime = System.currentTimeMillis();
                Thread.yield();
            }
            sprite[3] = 0;
            // The expression is always false, so this clears gameOver.
            gameOver = !(1 << 1 == 2);
            vibrateFor(100);
            showMessage(line = getText(29), 0, 0, 0, true, true, true, 1);

            return;
        case 7:
            showMessage(line = getText(21), 0, 0, 0, true, true, true, 1);
            stage=5;
            arrowX=0;
            // animTimer starts 60 behind the player's x and advances 4 per frame, which is 15
            // frames. The second loop then runs another 80 units, which is 20 frames, while
            // animLoops drops by 3 each frame for 60 in total.
            animTimer=sprites[0][1]-60;
            animLoops=sprites[0][2];
            
            /* Load Win items*/
                try{
                    openResource("/win.bin");
                    bulletSprite=loadImage("/win.bin", 0);                    
                    arrowImage=loadImage("/win.bin", 1);
                    closeResource();
                    
                }catch(Exception e){}
            awaitingRelease=true;
            startTime=System.currentTimeMillis();
            while( animTimer < (sprites[0][1]) ) {
                animTimer+=4;
                repaintNow();
                if ((sleepTime = 50L - (System.currentTimeMillis() - startTime)) <= 0L) {
                    sleepTime = 1L;
                }
                try {
                    Thread.sleep((int)sleepTime);
                } catch (final Exception ex) {}
                startTime = System.currentTimeMillis();
                Thread.yield();                
            }
            startTime=System.currentTimeMillis();
            isFinalWin=true;
            while( animTimer < (sprites[0][1]+(4*4*5))) {
                animTimer+=4;
                animLoops -=3;
                repaintNow();
                if ((sleepTime = 50L - (System.currentTimeMillis() - startTime)) <= 0L) {
                    sleepTime = 1L;
                }
                try {
                    Thread.sleep((int)sleepTime);
                } catch (final Exception ex) {}
                startTime = System.currentTimeMillis();
                Thread.yield();                
            }
            
            showMessage(line = getText(35), 0, 0, 0, true, true, true, 1);
            
            return;
        case 8:
            showMessage(line = getText(49), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(37), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(56), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(11), 0, 0, 0, true, true, true, 3);

            showMessage(line = getText(36), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(15), 0, 0, 0, true, true, true, 3);

            showMessage(line = getText(23), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(14), 0, 0, 0, true, true, true, 3);

            showMessage(line = getText(20), 0, 0, 0, true, true, true, 1);

            showMessage(line = getText(10), 0, 0, 0, true, true, true, 3);

            showMessage(line = getText(57), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(12), 0, 0, 0, true, true, true, 3);

            showMessage(line = getText(52), 0, 0, 0, true, true, true, 0);

            showMessage(line = getText(13), 0, 0, 0, true, true, true, 3);

            showMessage(line = getText(31), 0, 0, 0, true, true, true, 1);

            return;
        case 6:
            showMessage(line = getText(32), 0, 0, 0, true, true, true, 1);
            gameOver = true;

            // Same unbounded downward search, this time for a sprite of type 16.
            for (index=249; sprites[index]==null||sprites[index][0]!=(12+4); index--);
            sprite = sprites[index];
            startTime = System.currentTimeMillis();
            while (sprite[9] < (animInfo[sprite[4]][1] - 2)) {
                sprite[2] -= 4;
                sprite[9] += 4;
                repaintNow();
                if ((sleepTime = 50L - (System.currentTimeMillis() - startTime)) <= 0L) {
                    sleepTime = 1L;
                }
                try {
                    Thread.sleep((int) sleepTime);
                } catch (final Exception ex) {}
                startTime = System.currentTimeMillis();
                Thread.yield();
            }
            sprite[3] = 0;
            sprite[6] = 0;
            gameOver = !(1 << 1 == 2);
            vibrateFor(100);
            showMessage(line = getText(26), 0, 0, 0, true, true, true, 1);
            showMessage(line = getText(76), 0, 0, 0, true, true, true, 1);
            return;
        }
    }

    private static void restartLevel() {
        if (hintTimer > 0) {
            playSong(6);
            nextState = 14;
            
            frameTimes = new int[4];
            frameTimes[0] = 0;
            frameTimes[1] = 0;
            // 2 * 60 * 30 = 3600, the same value lastScore receives below.
            frameTimes[2] = 2 * 60 * 30;
            frameTimes[3] = 0;

            heroTimersA[1] = 0;
            heroTimersA[0] = 0;
            lastScore = 3600;
            cameraY = 0;
            velocityX = 0;
            arrowX = 0;
            stage = 0;
            frameCount = 0;
            frameIndex = 0;
            return;
        }
        
        if(debugHud){
            needsMusicStart=true;
            musicOn2=true;
        }
        
        showMessage(getText(94), 0, 0, 0, true, true, true, 1);
        finished = true;

        repaintNow();
        nextState = 13;        
                
        playMidi(true);
        
        
    }

    /**
     * Takes one unit from player[20] unless godMode is on, and reverses the horizontal speed. The
     * rest of the reaction runs only when player[22] is not already 2, so repeated hits during
     * that phase do not restart it.
     */
    private static void updatePlayer() {
        final short[] player = sprites[0];
        if (!godMode) {
            player[20]--;
        }
        vibrateFor(250);
        spawnPattern(0, player[1], player[2], 2, 0);
        if (player[22] != 2) {
            player[22] = 2;
            player[23] = 3000;
            if (player[20] < 0) {
                // needsMusicStart is forced on only for this playSong call while debugHud is set,
                // then restored.
                final boolean nl = needsMusicStart;
                if (debugHud) {
                    needsMusicStart = true;
                }
                playSong(6);
                needsMusicStart = nl;
            }
        }
        // Once player[20] goes negative the speed becomes 0. Otherwise the reversed speed is kept
        // at least 48 in magnitude, so player[13] = velocityX >> 4 is at least 3 either way, for
        // example -48 gives -3.
        velocityX = player[20] >= 0 ? -velocityX : 0;
        if (velocityX > 0 && velocityX < 48) {
            velocityX = 48;
        } else if (velocityX < 0 && velocityX > -48) {
            velocityX = -48;
        }
        player[13] = (short) (velocityX >> 4);
        if (player[20] < 0) {
            cameraY = 0;
            player[14] = 0;
        }

        levelStats[flags2[10]][6]++;
    }

    /**
     * pauseMenuOpen keeps nested calls from reopening the menu while the message is showing.
     */
    private static void showPauseMenu() {
        if (!pauseMenuOpen) {
            busy = false;
            paused = true;
            pauseMenuOpen = true;
            stopMidi();
            cachedText = null;
            
            showMessage(getText(97), screenWidth >> 1, viewHeight - 20, 40, true, false, false, -1);
            
            // The argument passed to playMidi when music resumes depends on whether state is 2 or
            // 13.
            if(state==2 || state==13){
                 playMidi(true);
            }else{
                 playMidi(false);
            }
            busy = false;
            pauseMenuOpen = false;
            paused = false;

            repaintNow();
        }   
    }

    public final void hideNotify() {
        // debugMode lets one hide notification pass without pausing. It is cleared so the next one
        // pauses as usual.
        if (debugMode) {
            debugMode = false;
        } else {
            busy = true;
            stopMidi();
        }
    }

    public final void showNotify() {
        // Repaints only after a hide has set busy.
        if (busy) {
            repaintNow();
        }
    }
}
