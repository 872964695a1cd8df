import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {

    public static TheMidlet midlet;
    public static Display display;
    public static GameScreen instance;
    public static volatile boolean running2 = false;
    public static volatile Thread gameThread = null;
    public static long lastTickTime;
    public static boolean busy;
    public static volatile boolean repaintPending;
    public static boolean drawing;
    /**
     * hideNotify consumes this flag once.
     */
    public static boolean loaded = false;
    public static volatile int state;
    public static int prevState = -1;
    public static int nextState = -1;
    public static int pendingState = -1;
    public static int counter = 0;
    /**
     * Index 1 is the side 1 total; index 0 is the side 0 total.
     */
    public static int lives = 0;
    public static int width;
    public static int height;
    public static int screenWidth2;
    public static int screenHeight2;
    public static int stage;
    public static int[] flags;
    public static int[][] levelData;
    public static int frameCount;
    public static int cameraY;
    public static boolean cutscene = false;
    public static int mapWidth2 = 45;
    public static int bottomMargin = 6;
    public static int mapWidth = 64;
    public static int mapHeight2 = 64;
    public static int mapOffset = 0;
    public static int mapHeight = 0;
    public static final byte[] dataSeed = {60, 34, 48};
    public static final byte[] textMarks2 = {35, 35, 49};
    public static int tileShift = 0;
    public static int bonus;
    public static int cameraOffsetY;
    public static int camX;
    public static int camY;
    public static int anchorX;
    public static int anchorY;
    public static byte[][] mapData;
    public static byte[] tileMap;
    public static Image background;
    public static int[] effects;
    public static int effectCount;
    public static short[][] sprites;
    public static boolean loading = false;
    public static short[][] frameTable;
    public static boolean hasTarget;
    public static int[] keyStates = new int[]{0, 0, 0, 0};
    public static boolean attackMode = false;
    public static boolean bombPressed = false;
    public static int bombCount = 0;
    public static int heroVelocity;
    public static int budget;
    public static char[] hudChars;
    public static int[] lastValues = new int[2];
    public static int[] accumulated = new int[2];
    public static int[] levels = new int[]{0, 0};
    public static int[] padHeight = new int[]{0, 0};
    public static int[] labelIndex = new int[]{-1, -1};
    public static int dirtyFlag = 0;
    public static int bonusCount = 0;
    public static int[] chanceTable = new int[]{1, 1, 1, 1};
    public static int[] digitHeights = new int[]{1, 1, 1, 1};
    public static int[] layerPos;
    public static int[] layerPos2;
    public static int alarmActive;
    public static int bonusCount2 = 0;
    public static Image helpImage;
    public static Image mapLayer1;
    public static Image gameOverImage;
    public static Image emptyTile;
    public static Image cursorBox;
    public static Image logoImage;
    public static Image mapLayer5;
    public static int currentMenu;
    public static boolean mapLoaded;
    public static Image bonusImage1;
    public static Image bonusImage2;
    public static Image bonusImage3;
    public static Image bonusImage4;
    public static Image fireImage;
    public static Image bombImage;
    public static Image logoOn;
    public static Image bulletImage;
    public static Image enemyImage;
    public static Image bossImage;
    public static Image playerImage;
    public static Image bigPlayerImage;
    public static Image menuLabelB;
    public static Image explosionImage;
    public static Image optionIcon1;
    public static Image optionIcon2;
    public static Image grassImage;
    public static Image optionIcon4;
    public static Image bridgeImage;
    public static Image fenceImage;
    public static Image doorImage;
    public static Image valueFrameRight;
    public static int[] highScores;
    public static int animFrame2;
    public static int animTick2;
    public static int cursorX;
    public static int cursorY;
    public static Image bottomBarImage;
    public static int queuedAction = -1;
    public static int cursorRow2;
    public static int menuIndex;
    public static int menuOffset;
    public static int lastMode;
    public static int menuDirty;
    public static boolean hasSave;
    public static boolean audioEnabled;
    public static boolean musicEnabled;
    public static boolean lightsEnabled;
    public static boolean flashEnabled;
    public static boolean godMode;
    public static boolean bonusRound;
    public static int border;
    public static byte[] actionMap;

    /**
     * Loads map.bin indices 0..5, then menuEx.bin indices 0 and 4. An exception ends loading
     * silently and leaves the remaining images as they were. mapLoaded is cleared here and never
     * set.
     */
    public static final void loadMapImages() {
        try {
            mapLoaded = false;
            openResource("/map.bin");
            helpImage = loadImage("/map.bin", 0);
            cursorBox = loadImage("/map.bin", 1);
            emptyTile = loadImage("/map.bin", 2);
            mapLayer1 = loadImage("/map.bin", 3);
            gameOverImage = loadImage("/map.bin", 4);
            mapLayer5 = loadImage("/map.bin", 5);
            closeResource();
            openResource("/menuEx.bin");
            logoImage = loadImage("/menuEx.bin", 0);
            bottomBarImage = loadImage("/menuEx.bin", 4);
            closeResource();
        } catch (Exception e) {
        }
    }

    /**
     * Nulling the references makes the images collectable. The gc calls request collection before
     * the next load.
     */
    public static final void unloadMapImages() {
        helpImage = null;
        mapLayer1 = null;
        gameOverImage = null;
        emptyTile = null;
        cursorBox = null;
        mapLayer5 = null;
        logoImage = null;
        bottomBarImage = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Loads win.bin indices 0..11 into their fields. An exception stops the rest silently.
     */
    public static final void loadWinImages() {
        try {
            openResource("/win.bin");
            fenceImage = loadImage("/win.bin", 0);
            bridgeImage = loadImage("/win.bin", 1);
            optionIcon2 = loadImage("/win.bin", 2);
            playerImage = loadImage("/win.bin", 3);
            valueFrameRight = loadImage("/win.bin", 4);
            doorImage = loadImage("/win.bin", 5);
            optionIcon4 = loadImage("/win.bin", 6);
            optionIcon1 = loadImage("/win.bin", 7);
            bigPlayerImage = loadImage("/win.bin", 8);
            grassImage = loadImage("/win.bin", 9);
            explosionImage = loadImage("/win.bin", 10);
            menuLabelB = loadImage("/win.bin", 11);
            closeResource();
        } catch (Exception e) {
        }
    }

    public static final void unloadWinImages() {
        playerImage = null;
        bigPlayerImage = null;
        menuLabelB = null;
        explosionImage = null;
        optionIcon1 = null;
        optionIcon2 = null;
        grassImage = null;
        optionIcon4 = null;
        bridgeImage = null;
        fenceImage = null;
        doorImage = null;
        valueFrameRight = null;

        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    // Each intro page has two images stored one after the other
    public static final void loadIntroImages(int level) {
        try {
            if (level <= 4) {
                // Subtraction binds tighter than the shift, so level 3 gives indices 4 and 5.
                // level must be at least 1.
                fireImage = loadImage("/intro.bin", level - 1 << 1);
                bombImage = loadImage("/intro.bin", (level - 1 << 1) + 1);
            } else {
                fireImage = loadImage("/intro.bin", level - 1 << 1);
                bombImage = loadImage("/intro.bin", (level - 1 << 1) + 1);
            }
        } catch (Exception e) {
        }
    }

    public static final void unloadIntroImages() {
        fireImage = null;
        bombImage = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * outro.bin indices 0..3. A failure leaves later images unchanged.
     */
    public static final void loadOutroImages() {
        try {
            openResource("/outro.bin");
            logoOn = loadImage("/outro.bin", 0);
            bulletImage = loadImage("/outro.bin", 1);
            enemyImage = loadImage("/outro.bin", 2);
            bossImage = loadImage("/outro.bin", 3);
            closeResource();
        } catch (Exception e) {
        }
    }

    public static final void unloadOutroImages() {
        logoOn = null;
        bulletImage = null;
        enemyImage = null;
        bossImage = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * start.bin indices 0..3 go to bonusImage3, 2, 1 and 4, in that order.
     */
    public static final void loadStartImages() {
        try {
            openResource("/start.bin");
            bonusImage3 = loadImage("/start.bin", 0);
            bonusImage2 = loadImage("/start.bin", 1);
            bonusImage1 = loadImage("/start.bin", 2);
            bonusImage4 = loadImage("/start.bin", 3);
            closeResource();
        } catch (Exception e) {
        }
    }

    public static final void unloadStartImages() {
        bonusImage1 = null;
        bonusImage2 = null;
        bonusImage3 = null;
        bonusImage4 = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    public static final void addProgress(int side, int amount, int label) {
        // Counts side 1 awards once padHeight[1] has reached 1000, except those with label 5.
        if (side == 1 && padHeight[1] >= 1000 && label != 5) {
            ++bonusCount;
            if (bonusCount == 2) {
                // Every second qualifying award from 2 to 6 resets one layer. The eighth award
                // sets layerPos2[3] instead.
                layerPos[0] = -chanceTable[0] + 1;
            } else if (bonusCount == 4) {
                layerPos[1] = -chanceTable[1] + 1;
            } else if (bonusCount == 6) {
                layerPos[2] = -chanceTable[2] + 1;
            } else if (bonusCount == 8) {
                layerPos2[3] = height + digitHeights[3] - 1;
            }
        }
        // The test fires when this addition carries the side 1 total past a multiple of 1000,
        // assuming non-negative totals. For example, 950 + 500 = 1450 fires. An amount of 2500
        // added to 950 still fires only once, not twice.
        if (side == 1 && (lastValues[side] + accumulated[side]) % 1000 + amount >= 1000) {
            // sprites[0][20] grows by one per crossing but never past sprites[0][21].
            if (sprites[0][20] < sprites[0][21]) {
                sprites[0][20]++;
            }
            alarmActive = 1000;
        }
        if (side == 0) {
            dirtyFlag = 1;
        }
        // Records the label of the latest award. The checks above still see the total before this
        // amount.
        labelIndex[side] = label;
        accumulated[side] += amount;
        // levels is the total divided by 32, but never below 1. For example, 500 gives 15, and 20
        // gives 0, which becomes 1.
        levels[side] = accumulated[side] >> 5;
        if (levels[side] == 0) {
            levels[side] = 1;
        }
    }

    public static void updateMenu() {
        if (menuDirty == 0) {

            menuIndex = 6;
            // With menuIndex 6, this gives -30 + 28 * 6 = 138.
            menuOffset = -30 + 28 * menuIndex;
            nextState = 12;
            // Shifts queuedAction 0..6 onto cases 11..17. Any other value leaves only nextState 12
            // and the menu position set.
            switch (queuedAction + 11) {
                case 11:
                    if (lastMode == 1) {
                        pendingState = 1;
                    } else if (levelData[0][11] == 0) {
                        pendingState = 3;
                    } else {
                        pendingState = 13;
                    }

                    cameraY = 0;
                    frameCount = 0;
                    break;
                case 12:
                    counter = 0;
                    flags[3]++;
                    pendingState = 3;

                    break;
                case 13:
                    if (levelData[1][11] != 0) {
                        if (levelData[currentMenu][11] == 0) {
                            --currentMenu;
                        }
                        flags[4]++;
                        pendingState = 15;
                        animTick2 = 0;
                        animFrame2 = 0;
                        break;
                    }
                    // Taken when levelData[1][11] is zero. nextState 2 replaces the 12 set above.
                    bombCount = 121;
                    nextState = 2;
                    break;
                case 14:
                    nextState = 2;
                    menuDirty = 1;
                    cursorRow2 = 0;
                    break;
                case 15:
                    pendingState = 7;
                    break;
                case 16:
                    pendingState = 8;
                    break;
                case 17:
                    pendingState = 10;
                    break;
            }
            return;
        }
        // In the options menu, actionMap turns the cursor position into an option code.
        switch (actionMap[queuedAction]) {
            case 21:
                musicEnabled = !musicEnabled;
                hasSave = true;
                bonusRound = false;
                if (musicEnabled) {
                    playMusic(true);
                } else {
                    stopMusic();
                }
                break;
            case 22:
                audioEnabled = !audioEnabled;
                hasSave = true;
                bonusRound = false;
                break;
            case 24:
                flashEnabled = !flashEnabled;
                if (flashEnabled) {
                    handleEvent(80, 250);
                }
                break;
            case 25:
                lightsEnabled = !lightsEnabled;
                if (lightsEnabled) {
                    setLightLevel(100);
                } else {
                    turnOffLights();
                }
                break;
            case 26:
                // border cycles 0, 1, 2, 3, then back to 0.
                border = border + 1;
                if (border > 3) {
                    border = 0;
                }
                // The cached background is dropped so it is rebuilt with the new border. Stage
                // 0x14 skips the rebuild here.
                if (background != null) {
                    background = null;

                    System.gc();
                    System.gc();
                    System.gc();
                    System.gc();
                    if (stage != 0x14) {
                        rebuildView(sprites[0][1], sprites[0][2]);
                    }
                }
                break;
            case 27:
                godMode = !godMode;
                break;
            case 28:
                // Leaves the options menu and stores the preferences.
                menuDirty = 0;
                savePrefs();
                break;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Every command starts a new game thread with this canvas shown.
        display.setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();
        playMusic(true);
        // Timing restarts from now, so the time spent away does not count toward the first tick.
        lastTickTime = System.currentTimeMillis();
    }

    public static final void slideSpriteTo(int index, int targetX, int targetY, int step) {
        try {
            // Save current state and switch to slide mode
            int savedState = nextState != -1 ? nextState : state;
            nextState = 18;
            state = 18;
            flushRepaint();

            short[] sprite = sprites[index];
            int distance = Math.abs(sprite[1] - targetX);

            // Time the loop to ensure consistent speed
            long startTime = System.currentTimeMillis();
            // The loop ends on arrival, or when another thread moves state off 18. Only x moves.
            // If step is not positive and the sprite is away from the target, only a state change
            // ends the loop.
            while (state == 18) {
                if (distance <= step) {
                    // The final step snaps exactly onto targetX. For example, x 10 to target 30
                    // with step 8 goes 18, 26, then 30.
                    sprite[1] += targetX > sprite[1] ? distance : -distance;
                    break;
                }

                sprite[1] += targetX > sprite[1] ? step : -step;
                distance -= step;

                // Calculate remaining time and sleep
                long currentTime = System.currentTimeMillis();
                // startTime is reset after every sleep, so the elapsed time covers only this
                // frame's own work. A frame that took 12 ms sleeps 38 ms, which keeps the pace
                // near 50 ms per step.
                long elapsedTime = currentTime - startTime;
                long targetDelay = 50; // 20fps fixed delay
                long remainingDelay = targetDelay - elapsedTime;

                // Always sleep at least 1ms
                if (remainingDelay <= 0) {
                    remainingDelay = 1;
                }
                try {
                    Thread.sleep((int) remainingDelay);
                } catch (Exception e) {
                    // Ignore sleep interruptions
                }
                startTime = System.currentTimeMillis(); // Reset for next frame

                flushRepaint();
                Thread.yield(); // Suggest to VM to schedule another thread
            }

            // Restore state
            state = savedState;
            // prevState is also set to the saved state, and the queued nextState is dropped.
            prevState = savedState;
            nextState = -1;
        } catch (Exception e) {
            // Ignore exceptions
        }
        lastTickTime = System.currentTimeMillis(); // Reset timing
    }

    public static final void kickSprite(int index) {
        // A kick needs speed above 176 in either direction, a positive charge in sprites[0][20],
        // and bit 8 set in sprites[0][19].
        if (Math.abs(heroVelocity) > 176 && sprites[0][20] > 0 && (sprites[0][19] & 8) != 0) {
            // Spawns 16 ahead when moving right, or 48 behind when moving left, and 80 lower.
            int spawnX = sprites[index][1] + (heroVelocity > 0 ? 16 : -48);
            int spawnY = sprites[index][2] + 80;
            // The kicked sprite's slot is cleared and reused by the new type 30 sprite.
            sprites[index] = null;
            heroVelocity = 0;
            short[] sprite;
            (sprite = createSprite(30, spawnX, spawnY, index))[4] = 8;
            sprite[12] = 100;
            sprite[11] = 100;
            sprite[6] = 0;
            sprite[8] = frameTable[sprite[4]][0];
            sprite[9] = frameTable[sprite[4]][1];
            playTrack(3);
            // Converts world coordinates to a row-major tile index, 8 units per tile and mapWidth2
            // columns. With tileShift 0, x 100 and y 200, the index is 25 * 45 + 12 = 1137.
            int pos = (spawnY >> tileShift) / 8 * mapWidth2 + (spawnX >> tileShift) / 8;
            // dataSeed and textMarks2 are indexed by stage. A matching tile is replaced in place.
            if (tileMap[pos] == dataSeed[stage]) {
                tileMap[pos] = textMarks2[stage];
            }

            if (stage >= 1) {
                int effectX = (spawnX >> tileShift) - camX;
                pos = (spawnY >> tileShift) - camY - 2;
                // Packs four byte-sized fields relative to the camera: left x, top y, x + 1 and y
                // + 3. A value outside 0..255 carries into the neighbouring field.
                effects[effectCount] = (effectX << 24) + (pos << 16) + (effectX + 1 << 8) + pos + 3;
                ++effectCount;
            }

            redrawView();
            // The charge is spent only outside godMode, and only after the kick has taken effect.
            if (!godMode) {
                sprite = sprites[0];
                --sprite[20];
            }

            addProgress(1, 500, 6);
        }
    }

    public final void runScene(int scene) {
        switch (scene) {
            case 1:
                showMessage(getText(59), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(28), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(50), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(30), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(54), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(58), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(25), 0, 0, 0, 0, true, true, true, 1);
                break;
            case 2:
                instance.hasTarget = true;

                int idx = 24;
                instance.keyStates[0] = 0xC4 << tileShift;
                instance.keyStates[1] = 0x37 << tileShift;
                instance.keyStates[2] = instance.keyStates[0];
                instance.keyStates[3] = 0x3F << tileShift;

                long startTime = System.currentTimeMillis();
                // 24 frames of +4 move keyStates[1] and [3] by 96. That step is not shifted by
                // tileShift, unlike the starting values.
                while (idx > 0) {
                    flushRepaint();
                    long delay = 50L - (System.currentTimeMillis() - startTime);
                    if (delay <= 0L) {
                        delay = 1L;
                    }
                    try {
                        Thread.sleep((int) delay);
                    } catch (Exception e) {
                    }
                    startTime = System.currentTimeMillis();
                    Thread.yield();
                    --idx;
                    instance.keyStates[1] += 4;
                    instance.keyStates[3] += 4;
                }
                handleEvent(80, 100);

                showMessage(getText(24), 0, 0, 0, 0, true, true, true, 1);

                instance.hasTarget = false;

                // Find the last sprite of type 13
                for (idx = 249; sprites[idx] == null || sprites[idx][0] != 13; --idx) {
                }

                // The scan from slot 249 downward stops only on a type 13 sprite. One must exist,
                // or the index runs below zero.
                short[] target = sprites[idx];

                startTime = System.currentTimeMillis();

                // Raises the top edge by 4 while growing the height by 4, so the bottom edge stays
                // put. It stops within 2 of the frame height from frameTable.
                while (target[9] < frameTable[target[4]][1] - 2) {
                    target[2] -= 4;
                    target[9] += 4;
                    flushRepaint();
                    long delay = 50L - (System.currentTimeMillis() - startTime);
                    if (delay <= 0L) {
                        delay = 1L;
                    }

                    try {
                        Thread.sleep((int) delay);
                    } catch (Exception e) {
                    }

                    startTime = System.currentTimeMillis();
                    Thread.yield();
                }

                target[3] = 0;
                cutscene = false;

                handleEvent(80, 100);

                showMessage(getText(29), 0, 0, 0, 0, true, true, true, 1);
                break;
            case 3:
                showMessage(getText(17), 0, 0, 0, 0, true, true, true, 2);
                showMessage(getText(45), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(18), 0, 0, 0, 0, true, true, true, 2);
                showMessage(getText(40), 0, 0, 0, 0, true, true, true, 1);
                break;
            case 4:
                showMessage(getText(19), 0, 0, 0, 0, true, true, true, 2);
                showMessage(getText(44), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(16), 0, 0, 0, 0, true, true, true, 2);
                break;
            case 5:
                showMessage(getText(47), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(33), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(55), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(27), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(51), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(43), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(48), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(42), 0, 0, 0, 0, true, true, true, 1);
                break;
            case 6:
                showMessage(getText(32), 0, 0, 0, 0, true, true, true, 1);

                cutscene = true;

                // Find the last sprite of type 16
                for (idx = 249; sprites[idx] == null || sprites[idx][0] != 16; --idx) {
                }
                // Same as the type 13 reveal, but for a type 16 sprite. Such a sprite must exist
                // in slots 0..249.
                target = sprites[idx];

                startTime = System.currentTimeMillis();

                while (target[9] < frameTable[target[4]][1] - 2) {
                    target[2] -= 4;
                    target[9] += 4;
                    flushRepaint();
                    long delay = 50L - (System.currentTimeMillis() - startTime);
                    if (delay <= 0L) {
                        delay = 1L;
                    }

                    try {
                        Thread.sleep((int) delay);
                    } catch (Exception e) {
                    }

                    startTime = System.currentTimeMillis();
                    Thread.yield();
                }
                target[3] = 0;
                target[6] = 0;
                cutscene = false;

                handleEvent(80, 100);

                showMessage(getText(26), 0, 0, 0, 0, true, true, true, 1);

                showMessage(getText(76), 0, 0, 0, 0, true, true, true, 1);

                break;
            case 7:
                showMessage(getText(21), 0, 0, 0, 0, true, true, true, 1);

                menuIndex = 5;
                menuOffset = 0;
                instance.cursorX = sprites[0][1] - 60;
                instance.cursorY = sprites[0][2];
                try {
                    // These are the same win.bin indices 0 and 1 as in loadWinImages, so
                    // unloadWinImages also clears them.
                    openResource("/win.bin");
                    fenceImage = loadImage("/win.bin", 0);
                    bridgeImage = loadImage("/win.bin", 1);
                    closeResource();
                } catch (Exception e) {
                }
                attackMode = true;

                startTime = System.currentTimeMillis();

                // The cursor starts 60 left of the player, so 15 frames of +4 bring it level.
                while (cursorX < sprites[0][1]) {
                    cursorX += 4;
                    flushRepaint();
                    long delay = 50L - (System.currentTimeMillis() - startTime);
                    if (delay <= 0L) {
                        delay = 1L;
                    }

                    try {
                        Thread.sleep((int) delay);
                    } catch (Exception e) {
                    }

                    startTime = System.currentTimeMillis();
                    Thread.yield();
                }
                startTime = System.currentTimeMillis();
                bombPressed = true;

                // Then 20 frames of (+4, -3) carry it 80 right and 60 up.
                while (cursorX < sprites[0][1] + 80) {
                    cursorX += 4;
                    cursorY -= 3;
                    flushRepaint();
                    long delay = 50L - (System.currentTimeMillis() - startTime);
                    if (delay <= 0L) {
                        delay = 1L;
                    }

                    try {
                        Thread.sleep((int) delay);
                    } catch (Exception e) {
                    }

                    startTime = System.currentTimeMillis();
                    Thread.yield();
                }

                showMessage(getText(35), 0, 0, 0, 0, true, true, true, 1);
                break;
            case 8:
                showMessage(getText(49), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(37), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(56), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(11), 0, 0, 0, 0, true, true, true, 3);
                showMessage(getText(36), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(15), 0, 0, 0, 0, true, true, true, 3);
                showMessage(getText(23), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(14), 0, 0, 0, 0, true, true, true, 3);
                showMessage(getText(20), 0, 0, 0, 0, true, true, true, 1);
                showMessage(getText(10), 0, 0, 0, 0, true, true, true, 3);
                showMessage(getText(57), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(12), 0, 0, 0, 0, true, true, true, 3);
                showMessage(getText(52), 0, 0, 0, 0, true, true, true, 0);
                showMessage(getText(13), 0, 0, 0, 0, true, true, true, 3);
                showMessage(getText(31), 0, 0, 0, 0, true, true, true, 1);
                break;

            default:
                break;
        }
    }

    public static final void resumeOrNewGame() {
        // A positive counter resets the run's counters and goes to state 14. Otherwise the load
        // message is shown and state 13 is entered.
        if (counter > 0) {
            playTrack(6);
            instance.nextState = 14;
            highScores = new int[4];
            highScores[0] = 0;
            highScores[1] = 0;
            // highScores[2] and bonusCount2 both start at 3600.
            highScores[2] = 3600;
            highScores[3] = 0;
            lastValues[1] = 0;
            lastValues[0] = 0;
            bonusCount2 = 3600;
            budget = 0;
            heroVelocity = 0;
            menuOffset = 0;
            menuIndex = 0;
            animTick2 = 0;
            animFrame2 = 0;
        } else {
            // A bonus round turns both audio and music on before loading.
            if (bonusRound) {
                audioEnabled = true;
                musicEnabled = true;
            }
            char[] loadL = getText(94);
            showMessage(loadL, 0, 0, 0, 0, true, true, true, 1);
            loading = true;

            // Repaints once with loading set, before nextState becomes 13.
            flushRepaint();

            instance.nextState = 13;
            playMusic(true);
        }

    }

    public static void updatePlayer() {
        short[] player = sprites[0];
        if (!godMode) {
            // player[20] is decremented first, so the checks below see the new count.
            --player[20];
        }

        handleEvent(80, 250);
        addEffect(0, player[1], player[2], 2, 0);
        // The mode-2 switch, its 3000 value and the sound play only once. Repeat calls skip them.
        if (player[22] != 2) {
            player[22] = 2;
            player[23] = 3000;
            if (player[20] >= 0) {
                playTrack(4);
            } else {
                boolean savedAudio = audioEnabled;
                // Audio is forced on only for track 6 during a bonus round, then restored.
                if (bonusRound) {
                    audioEnabled = true;
                }
                playTrack(6);
                audioEnabled = savedAudio;
            }
        }
        // The direction is reversed while charges remain. It is zeroed once the count drops below
        // 0.
        heroVelocity = player[20] >= 0 ? -heroVelocity : 0;

        // A non-zero speed is raised to at least 48 in magnitude, so 20 becomes 48 and -5 becomes
        // -48.
        if (heroVelocity > 0 && heroVelocity < 48) {
            heroVelocity = 48;
        } else if (heroVelocity < 0 && heroVelocity > -48) {
            heroVelocity = -48;
        }

        // An arithmetic shift, so 48 gives 3 and -50 gives -4.
        player[13] = (short) (heroVelocity >> 4);
        if (player[20] < 0) {
            budget = 0;
            player[14] = 0;
        }

        // Counted per entry of levelData selected by flags[10].
        levelData[flags[10]][6]++;
    }

    public static final void showPauseMessage() {
        // busy blocks re-entry while the message is up.
        if (busy) {
            return;
        }
        repaintPending = false;
        instance.drawing = true;
        instance.busy = true;

        stopMusic();
        GameScreen.hudChars = null;

        char[] pause = getText(97);

        showMessage(pause, 10, (screenHeight2 >> 1), screenWidth2 - 20, 40, true, false, false, -1);

        // States 2 and 13 resume music with true, and every other state with false.
        if (state != 2 && state != 13) {
            playMusic(false);
        } else {
            playMusic(true);
        }

        // The flags are cleared before flushRepaint, so the repaint runs as a normal frame.
        repaintPending = false;
        instance.busy = false;
        instance.drawing = false;
        flushRepaint();
    }

    public void hideNotify() {
        // The first hide after loaded is set only clears the flag. Later hides mark a repaint
        // pending and stop music.
        if (GameScreen.loaded) {
            GameScreen.loaded = false;
        } else {
            instance.repaintPending = true;
            stopMusic();
        }
    }

    public void showNotify() {
        // Repaints on return only if a hide marked it as needed.
        if (instance.repaintPending) {
            instance.flushRepaint();
        }
    }
}
