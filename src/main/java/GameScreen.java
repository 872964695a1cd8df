import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas that runs its own update thread and also listens for commands. State
 * lives in static fields, so only the most recently constructed screen, held in instance, is meant
 * to be active.
 */
public class GameScreen extends FullCanvas implements Runnable, CommandListener
{
    public static TheMidlet midlet;
    public static Display display;
    public static GameScreen instance;
    /**
     * Volatile so a write made on one thread is visible to reads on another.
     */
    public static volatile boolean running = true;
    public static volatile boolean quitting = false;
    public static volatile Thread gameThread = null;
    public static long lastTickTime;
    public static boolean busy;
    public static volatile boolean repaintPending;
    public static boolean drawing;
    public static boolean restarting = false;
    public static volatile int state;
    public static int prevState = -1;
    public static int nextState = -1;
    public static int pendingState = -1;
    public static int tickCount = 0;
    public static int subState = 0;
    public static int menuIndex = 0;
    public static String playerName;
    public static int lives = 0;
    public static String statusText;
    public static Command backCommand;
    public static Command okCommand;
    public static int frameCounter;
    public static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int stage;
    public static boolean completed;
    public static boolean resumeFlag = false;
    public static int[] flags;
    public static int[][] levelData;
    public static int layerCount;
    public static int layerIndex;
    public static long frameTime;
    public static int spawnCount;
    public static int bulletCount;
    public static boolean bossActive = false;
    public static int panelWidth = 72;
    public static int panelMargin = 8;
    public static int panelHeight = 45;
    public static int panelPadding = 6;
    public static int mapX = 64;
    public static int mapY = 64;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static final int[] darkColor = {56, 33, 28};
    public static final int[] lightColor = {103, 72, 42};
    public static final int[] shadowColor = {8, 9, 7};
    public static final byte[] panelColor = {60, 34, 48};
    public static final byte[] borderColor = {35, 35, 49};
    public static int tileShift = 0;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static byte[][] tileMap;
    public static byte[] tileFlags;
    public static byte[][] tileLayers;
    public static int tileCount;
    public static boolean mapLoaded;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image backgroundImage;
    public static int backgroundX;
    public static int backgroundY;
    public static int backgroundWidth;
    public static int[] backgroundOffsets;
    public static int layerWidth;
    public static int layerHeight;
    public static Image[] layerImages;
    public static Image layerBuffer;
    public static Graphics layerGraphics;
    /**
     * Entries are percentages of screen height until init rescales them in place to pixels.
     */
    public static short[][] layerTops = {{95, 75, 0, 10, 20}, {75, 50, 0}, {0, 100, 0}};
    public static short[][] layerMargins = {{-40, -30, -25, -25, -25}, {-40, -30, -25}, {-40, -30, -25}};
    public static short[][] layerSpeeds = {{0, 0, 3, 7, 15}, {0, 0, 0}, {0, 0, 0}};
    public static int[] layerScroll = {0, 0, 0, 0, 0};
    public static long lastSpawnTime = 0L;
    public static int enemySlots = 5;
    public static int enemyCount = 0;
    public static int enemyIndex = 0;
    /**
     * Sized from enemySlots when the class loads; changing enemySlots later does not resize these
     * arrays.
     */
    public static int[] enemyX = new int[enemySlots];
    public static int[] enemyY = new int[enemySlots];
    public static int[] enemyType = new int[enemySlots];
    public static int[] enemyState = new int[enemySlots];
    public static int[] hitTimer = new int[enemySlots];
    public static int[] animFrame = new int[enemySlots];
    public static boolean[] enemyActive = new boolean[enemySlots];
    public static int score;
    public static int bonus = 0;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudFrame;
    public static Image hudImage;
    public static int progress;
    public static int progressX;
    public static int progressY;
    public static int progressWidth;
    public static boolean progressVisible;
    public static Random random;
    public static long seedTime = 0L;
    public static int currentSound = -1;
    public static int soundSlots = 10;
    public static byte[][] soundData;
    public static int[] soundLengths = {359, 500, 300, 650, 344, 2300, 3242, 2211};
    public static String sfxPath = "/sfx.bin";
    public static Player[] soundPlayers;
    public static Player currentPlayer;
    public static Player musicPlayer;
    public static int currentMusic = -1;
    public static final String[] musicFiles = {"/joe_gravo.mid",
            "/joe_gravo2.mid",
            "/joe_gravo3.mid",
            "/joe_gravoM.mid"
    };
    public static short[][] objects;
    public static int objectCount;
    public static int playerObject;
    public static int bossObject;
    public static int objectCursor;
    public static int activeObjects;
    public static int removedObjects;
    public static int spawnTimer;
    public static int spawnDelay;
    public static final int[][] frameSets = {{80, 81},
            {55, 56, 57, 58, 60},
            {29, 30},
    };
    public static int[] objectSizes = {64, 16, 116, 116, 116, 16, 16, 0, 0, 0, 24};
    public static int frameIndex = 0;
    public static Image titleImage;
    public static Image logoImage;
    public static Image menuImage;
    public static Image cursorImage;
    public static int titleFrame;
    public static Image splashImage = null;
    public static Image diskImage;
    public static boolean loading = false;
    public static Image[] sprites;
    public static short[][] spriteFrames;
    public static short[][][] animationTable;
    public static Image shadowImage;
    public static int effectX;
    public static int effectY;
    public static int particleCount;
    public static int effectFrame;
    public static int effectTimer;
    public static int effectType;
    public static boolean effectActive;
    public static int[] keyStates = {0, 0, 0, 0};
    public static boolean keyUp = false;
    public static boolean keyDown = false;
    public static boolean keyLeft = false;
    public static boolean keyRight = false;
    public static boolean keyFire = false;
    public static boolean firstFrame = true;
    public static boolean keySoftLeft = false;
    public static boolean keySoftRight = false;
    public static boolean anyKey = false;
    public static int lastKey = 0;
    public static short[][] particles;
    public static Image particleLarge;
    public static Image particleMedium;
    public static Image particleSmall;
    public static int maxParticles = 30;
    public static int particleOriginX;
    public static int particleOriginY;
    public static final byte[][] levelStartTiles = {{83, 14, 21, 56, 23, 24}, {6, 7, 9, 13, 54, 59}, {2, 6, 9, 10, 31, 33}};
    public static final byte[][] levelEndTiles = {{102, 13, 20, 57, 16, 15}, {4, 5, 8, 12, 33, 71}, {1, 5, 7, 8, 34, 41}};
    public static byte[] levelBytes;
    /**
     * No int exceeds the final entry, Integer.MAX_VALUE.
     */
    public static int[] scoreThresholds = {0, 83, 185, 352, 787, Integer.MAX_VALUE};
    /**
     * Twenty (x, y) offset pairs on a circle of radius about 32, spaced 18 degrees apart. They
     * start straight up at (0, -32) and turn clockwise on screen. Unlike its neighbours, this is
     * an instance field.
     */
    public int[] circleOffsets = {0, -32, 9, -30, 18, -25, 25, -18, 30, -9, 32, 0, 30, 9, 25, 18, 18, 25, 9, 30, 0, 32, -9, 30,
            -18, 25, -25, 18, -30, 9, -32, 0, -30, -9, -25, -18, -18, -25, -9, -30};
    public static boolean dialogOpen;
    public static boolean resetRequested;
    public static short[] selection;
    public static int selectionX;
    public static int selectionY;
    public static int selectionWidth;
    public static int selectionHeight;
    public static final byte[] levelOrder =
            {10, 31, 41, 14, 37, 40, 2, 32, 26,
                    6, 28, 4, 7, 19, 1,
                    4, 19, 14, 5,
                    10, 4, 5, 5,
                    24, 13, 0,
                    40, 9, 6, 41, 8, 18, 41};
    public static final int[] speedDelays = {750, 500, 250};
    /**
     * Fixed at class load to 3 * 500 = 1500; later changes to delay do not update it.
     */
    public static int longDelay = 3 * speedDelays[1];
    public static int delay = speedDelays[1];
    public static boolean timerRunning;
    public static boolean timerExpired;
    public static boolean timerPaused = false;
    public static int[] introLines;
    public static int[] loadingLines;
    public static char[] introText;
    public static char[] loadingText;
    public static int textScroll;
    public static int textLine;
    public static int textTimer;
    public static int[] textWidths;
    public static final char[] dashChars = "-".toCharArray();
    public static Image[] iconImages;
    public static String[] names;
    public static int[][] highScores;
    public static short[] scoreTimes;
    public static boolean[] unlocked;
    public static int[][] rankings;
    public static short[] medals;
    public static int rankIndex = 0;
    public static final int[] tipTextIds = {158, 159, 160, 161, 162};
    public static final int[] creditTextIds = {163, 174, 177, 178, 179, 180, 181, 182, 183,
            164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 175,
            176
    };
    public static String messageText;
    public static long messageTime;
    public static final int[] itemTextIds = {106, 105, 108, 104, 103, 107, 109};
    public static char[][] itemTexts;
    public static Image itemImage;
    public static Image itemFrame;
    public static Image itemGlow;
    public static Image[] itemIcons;
    public static Image arrowLeftImage;
    public static Image arrowRightImage;
    public static byte[] itemCounts;
    public static Image hudBackImage;
    public static Image hudLifeImage;
    public static Image hudScoreImage;
    public static Image hudTimeImage;
    public static Image hudBarImage;
    public static Image hudFillImage;
    public static Image hudKeyImage;
    public static Image hudCoinImage;
    public static Image hudStarImage;
    public static Image hudBorderImage;
    public static int itemCount;
    public static final int[][] bonusPairs = {{1, 3}, {18, 9}, {7, 4}, {22, 18}};
    public static final int[] levelMilestones = {7, 14, 20, 27, 36};
    public static int cursorX;
    public static int cursorY;
    public static int cursorBlink = 0;
    public static char[] inputChars;
    public static int inputLength;
    public static int[] fieldX = {0, 0};
    public static int[] fieldY = {0, 0};
    public static int[] fieldWidth = {0, 0};
    public static int[] fieldHeight = {0, 0};
    public static int[] fieldCursor = {-1, -1};
    public static int[] fieldLength = {0, 0};
    public static int[] fieldOffset = {0, 0};
    public static int activeField = 0;
    public static final int[] fieldSizes = {3, 5};
    /**
     * Buffers sized from fieldSizes, holding 3 and 5 characters.
     */
    public static char[][] fieldChars = {new char[fieldSizes[0]], new char[fieldSizes[1]]};
    public static int fieldIndex = 0;
    public static int[] scaleX = {1, 1, 1, 1};
    public static int[] scaleY = {1, 1, 1, 1};
    public static int[] shiftX = {0, 0, 0, 0};
    public static int[] shiftY = {0, 0, 0, 0};
    public static int[] pixelsIn;
    public static int[] pixelsOut;
    public static int[] palette;
    public static int paletteSize;
    public static long flashTime = 0L;
    public static int flashCount = 0;
    public static int flashColor = 0;
    public static int vibrateTime = 0;
    public static Image menuBackground;
    public static Image menuTitle;
    public static Image menuLeft;
    public static Image menuRight;
    public static Image menuUp;
    public static Image menuDown;
    public static Image menuSelect;
    public static int mapScrollX;
    public static int mapScrollY;
    public static int currentLevel;
    public static boolean levelSelected;
    public static final byte[] mapPath = {47, 33, 47, 18, 1, 31, 18, 31, 17, 31, 33, 50, 47, 34, 47, 17, 33, 47, 50, 63, 50,
            63};
    public static Image mapImage;
    public static Image mapMarker;
    public static Image mapLock;
    public static Image mapDone;
    public static int markerFrame;
    public static Image playerStandImage;
    public static Image playerRunImage;
    public static Image playerJumpImage;
    public static Image playerFallImage;
    public static Image playerHitImage;
    public static Image playerDeadImage;
    public static Image playerFlipImage;
    public static Image enemyWalkImage;
    public static Image enemyHitImage;
    public static Image bossBodyImage;
    public static Image bossHeadImage;
    public static Image bossHitImage;
    public static Image bulletImage;
    public static Image coinImage;
    public static Image keyImage;
    public static Image doorImage;
    public static Image spikeImage;
    public static Image platformImage;
    public static Image exitImage;
    public static int[] scenePalette;
    public static int sceneX;
    public static int sceneY;
    public static int sceneWidth;
    public static int sceneHeight;
    public static int sceneFrame = 0;
    public static int sceneTimer = 0;
    public static Image settingsBack;
    public static Image settingsFrame;
    public static Image settingsCursor;
    public static Image settingsArrowLeft;
    public static Image settingsArrowRight;
    public static Image settingsBar;
    public static Image settingsKnob;
    public static int settingsCount = 8;
    public static final String[] settingNames = {"/setting_music", "/setting_sounds", "/setting_volume", "/setting_vibra",
            "/setting_flash", "/setting_size", "/setting_invul", "/setting_back"};
    public static final String[] sizeNames = {"/setting_full", "/setting_1", "/setting_2", "/setting_3"};
    public static final String[] switchNames = {"/setting_on", "/setting_off"};
    public static Image[] settingImages;
    public static Image[] sizeImages;
    public static Image[] switchImages;
    public static Image[] settingIcons;
    public static int menuItem;
    public static int menuTop;
    public static int menuSlide;
    public static int menuOffset;
    public static int menuTimer;
    public static int menuCount;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuSpacing;
    public static int menuHighlight = -1;
    public static int menuX;
    public static int menuY;
    public static int menuAnim;
    public static int pendingBits;
    public static int menuState;
    public static boolean particlesOn;
    public static boolean soundEnabled;
    public static boolean soundsOn;
    public static boolean musicOn;
    public static boolean flashOn;
    public static boolean vibraOn;
    public static boolean invulnerable;
    public static boolean settingsChanged;
    public static int screenSize;
    public static int totalDeaths;
    public static int totalJumps;
    public static int totalTime;
    public static int settingsBits = 160;
    public static int volume = 50;
    public static byte[] recordBuffer;
    /**
     * -6 and -7 are the left and right soft key codes that FullCanvas reports.
     */
    public static int[] softKeys = {-6, -7};
    public static boolean settingsDirty = false;
    public static char[][] textLines;
    public static int[] textOffsets;
    public static DataInputStream resourceStream;
    public static int resourceIndex = -1;
    public static String resourceName;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Quarter sine wave in 91 steps, one per degree from 0 to 90, scaled so that 90 gives 255. For
     * example, index 30 is 127, half of 255 rounded down.
     */
    public static final int[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87,
            91, 95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170,
            173, 177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227,
            229, 231, 232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253,
            254, 254, 254, 254, 254, 255};
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static int fadeTarget;
    public static int fadeMask = 65535;
    public static int[] fadePixels;
    public static byte[] fontWidths;
    public static int fontHeight;
    public static int fontSpacing;
    public static final char[] charMap = ("|$$$}rstuvwxyz{$$$$$$$>?@ABCDEFGHIJKLMNOPQRSTUVW$$$$$$XYZ[\\]^_`abcdefghijklmnopq").toCharArray();

    /**
     * Each font takes two entries of /font.bin: the glyph image at fontIndex * 2 and its metrics
     * at fontIndex * 2 + 1. The file must already be open through openResource. A failure is
     * printed, and loadGlyph is then not called for that font.
     */
    public static void loadFont(int fontIndex, int[] colors)
    {
        try
        {
            loadGlyph(fontIndex, loadImage("/font.bin", fontIndex * 2), new ByteArrayInputStream(readBytes("/font.bin", fontIndex * 2 + 1)), true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the shared statics, so constructing a second screen points instance and midlet at
     * it.
     */
    public GameScreen(TheMidlet owner, Display screenDisplay)
    {
        midlet = owner;
        display = screenDisplay;
        instance = this;
        state = 0;
        repaintPending = false;
        busy = false;
        drawing = false;
    }

    /**
     * Starts the game thread only when none is registered; stop clears gameThread, so a later call
     * starts a fresh thread. On resume the current state is kept in prevState and replaced with 1,
     * except in states 2 and 16.
     */
    public final synchronized void start2()
    {
        instance = this;
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
            if (resumeFlag)
            {
                resumeFlag = false;
                prevState = state;
                if ((state != 2) && (state != 16))
                {
                    state = 1;
                }
            }
        }
    }

    /**
     * Loads the save, text, fonts, particles, commands and sounds while the loading screen (state
     * 5) is shown, asks whether to enable sound, then enters state 0. The screen size is read
     * before any text is wrapped to canvasWidth. When record 1 cannot be read, noSave fills
     * first-run defaults.
     */
    public final void init()
    {
        RecordStore store = null;
        boolean noSave = false;
        try
        {
            store = RecordStore.openRecordStore("game", true);
            store.getRecord(1);
            readRecordStore(store);
        }
        catch (Exception e)
        {
            readRecordStore(store);
            noSave = true;
        }
        screenWidth = canvasWidth = getWidth();
        screenHeight = canvasHeight = getHeight();
        loadText("/text.bin");

        allocateFonts(3);
        // All three fonts are read between this openResource and the closeResource below.
        openResource("/font.bin");
        // 16711935 is 0xff00ff and 16776960 is 0xffff00, so fonts 0 and 1 receive the same color
        // pair.
        loadFont(0, new int[]
                {
                        0xff00ff,
                        0xffff00
                });
        loadFont(1, new int[]
                {
                        16711935,
                        16776960
                });
        loadFont(2, new int[]
                {
                        16711935,
                        0,
                        16777215,
                        11915263
                });
        closeResource();
        reserved("/font.bin");
        diskImage = loadImage("/disketa.png", -1);
        // Sets music (1), sounds (2), bit 4 and flash (0x10); vibra (8) keeps whatever value it
        // had. From the initial 160 this gives 183, with vibra off.
        settingsBits |= 0x10;
        settingsBits |= 1;
        settingsBits |= 2;
        settingsBits |= 4;
        flags = new int[12];
        for (int i1 = 0; i1 < flags.length; i1++)
        {
            flags[i1] = 0;
        }
        // Column 11 of each row is what init checks to pick the current level and what
        // resetProgress clears.
        levelData = new int[11][];
        for (int i1 = 0; i1 < 11; i1++)
        {
            levelData[i1] = new int[12];
            for (int j = 0; j < 12; j++)
            {
                levelData[i1][j] = 0;
            }
        }
        if (noSave)
        {
            playerName = String.valueOf(getText(137));
            long l1 = System.currentTimeMillis();
            // Splits the 64-bit clock across two ints: the high 32 bits go to flags[0], and the
            // int cast keeps the low 32 bits for flags[1].
            flags[0] = (int) (l1 >> 32);
            flags[1] = (int) (l1 & ~0L);
            // First-run defaults read the bits set above: music 1, sounds 2, flash 0x10, vibra 8.
            soundsOn = (settingsBits & 2) > 0;
            musicOn = (settingsBits & 1) > 0;
            volume = 50;
            flashOn = (settingsBits & 0x10) > 0;
            vibraOn = (settingsBits & 8) > 0;
            invulnerable = false;
            screenSize = 0;
            totalDeaths = 0;
            totalJumps = 0;
            totalTime = 0;
        }
        stage = 20;
        // smallest shift for which 16 >> tileShift is 1
        for (tileShift = 1; 16 >> tileShift > 1; tileShift += 1) {}
        loadSettings();
        for (int k = 0; k < 3; k++)
        {
            // Row k of layerMargins is indexed with the length of layerTops[k], so it must be at
            // least that long.
            for (int j = 0; j < layerTops[k].length; j++)
            {
                // Scales the percentage tables in place to pixels, so this must run only once per
                // process; a second pass would scale values that are already in pixels. With
                // screenHeight 208, 95 becomes 197 and -40 becomes -83, since int division
                // truncates toward zero.
                layerTops[k][j] = ((short) (layerTops[k][j] * screenHeight / 100));
                layerMargins[k][j] = ((short) (layerMargins[k][j] * screenHeight / 100));
            }
        }
        objects = new short[250][];
        // resetProgress updates fields 21 and 19 through objects[0], so this first sprite is
        // expected to be the player at slot 0.
        short[] player = createSprite(0, mapX, mapY, 0);
        player[10] = 0;
        player[12] = 30;
        player[11] = 30;
        player[8] = 56;
        player[9] = 56;
        player[21] = ((short) (invulnerable ? 5 : 1));
        player[19] = ((short) (invulnerable ? 31 : 0));
        cameraY = 0;
        cameraX = 0;
        targetY = 0;
        targetX = 0;
        particles = new short[maxParticles][];
        particlesOn = true;
        particleCount = 0;
        // Particle images are optional: an exception here is ignored, and any image not yet
        // assigned stays null.
        try
        {
            openResource("/particle.bin");
            particleSmall = loadImage("/particle.bin", 0);
            particleMedium = loadImage("/particle.bin", 1);
            particleLarge = loadImage("/particle.bin", 2);
            closeResource();
        }
        catch (Exception e) {}

        initGraphics();
        loadingText = getText(93);
        loadingLines = wrapText(loadingText, '\000', canvasWidth - 16, 80, 1);
        completed = false;
        nextState = 5;
        state = 5;
        progress = 0;
        loading = true;
        // Repaints the loading screen and yields briefly before the heavy loading below starts on
        // this thread.
        flushRepaint();
        try
        {
            Thread.sleep(1L);
        }
        catch (Exception e) {}
        advanceLoading(10);
        // Command types 2 and 4 are Command.BACK and Command.OK.
        backCommand = new Command(String.valueOf(getText(125)), 2, 1);
        okCommand = new Command(String.valueOf(getText(123)), 4, 1);
        advanceLoading(10);
        loadGameData();
        advanceLoading(10);
        // Clears the low 9 bits of flags[11] (511 is 0x1FF) and keeps the rest.
        flags[11] &= ~511;
        pendingBits = 0;
        currentLevel = flags[10];

        // Moves on to the next level when the saved one has a positive column 11. The flags[10] <
        // 10 bound keeps currentLevel within the 11 rows of levelData.
        if ((levelData[currentLevel][11] > 0) && (flags[10] < 10))
        {
            currentLevel += 1;
        }
        for (int j = 0; j < 11; j++)
        {
            if (levelData[j][11] == 0)
            {
                break;
            }
        }
        advanceLoading(10);
        flags[2] += 1;
        random = new Random();
        // A fixed seed makes java.util.Random return the same sequence on every launch.
        random.setSeed(700020007L);
        advanceLoading(10);

        soundData = new byte[soundSlots][];
        advanceLoading(10);
        // Only the length of itemTextIds is used here. Entry j holds text 103 + j, so the entries
        // follow text ids in ascending order, not the order listed in itemTextIds.
        itemTexts = new char[itemTextIds.length][];
        for (int j = 0; j < itemTexts.length; j++)
        {
            itemTexts[j] = getText(103 + j);
        }
        advanceLoading(10);

        openResource(sfxPath);
        soundPlayers = new Player[5];
        // soundData has soundSlots entries, so soundSlots must be at least soundLengths.length (10
        // against 8 here). Only the first 5 sounds get a MIDI player, matching the 5 slots of
        // soundPlayers. A failed player leaves its slot null and loading goes on.
        for (int j = 0; j < soundLengths.length; j++)
        {
            soundData[j] = readBytes(sfxPath, j);
            try
            {
                if (j < 5)
                {
                    ByteArrayInputStream stream = new ByteArrayInputStream(soundData[j]);
                    soundPlayers[j] = Manager.createPlayer(stream, "audio/midi");
                    soundPlayers[j].realize();
                }
            }
            catch (Exception e) {}
        }
        closeResource();
        advanceLoading(10);
        menuTimer = 0;
        menuOffset = 0;
        menuItem = 1;
        menuTop = 0;
        menuSlide = -8;
        resetRequested = false;
        loading = false;
        // Blocks until the player answers; choosing the first option (0) turns sound on.
        soundEnabled = 0 == awaitSelection(getText(83), null, 2, 0);
        introText = getText(93);
        introLines = wrapText(introText, '\000', canvasWidth - 16, 80, 1);
        // With sound on, music and effects follow saved bits 1 and 2. With it off, both are forced
        // off for this run while settingsBits keeps its values.
        if (soundEnabled)
        {
            musicOn = (settingsBits & 1) != 0;
            soundsOn = (settingsBits & 2) != 0;
            connect(true);
        }
        else
        {
            musicOn = false;
            soundsOn = false;
        }
        state = 0;
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Resets campaign progress. If the first level has column 11 set, the player is asked twice.
     * Refusing the first question moves to state 11 and changes nothing. Agreeing to the second
     * also wipes columns 0 to 3 of every level. Otherwise column 11, the player's fields and the
     * saved level are always reset, and state 1 follows.
     */
    public static final void resetProgress()
    {
        if (levelData[0][11] != 0)
        {
            if (0 != awaitSelection(getText(96), null, 2, 0))
            {
                nextState = 11;
                return;
            }
            if (0 == awaitSelection(getText(3), null, 2, 0))
            {
                for (int i = 0; i < levelData.length; i++)
                {
                    levelData[i][1] = 0;
                    levelData[i][3] = 0;
                    levelData[i][0] = 0;
                    levelData[i][2] = 0;
                }
            }
        }
        for (int i = 0; i < levelData.length; i++)
        {
            levelData[i][11] = 0;
        }
        // These are the same values init writes into the player sprite, so keep both places in
        // step.
        objects[0][21] = ((short) (invulnerable ? 5 : 1));
        objects[0][19] = ((short) (invulnerable ? 31 : 0));
        flags[11] = 0;
        currentLevel = 0;
        flags[10] = 0;
        nextState = 1;
    }

    /**
     * Clears gameThread so that the next start2 creates a new thread.
     */
    public final synchronized void stop(boolean force)
    {
        idle();
        turnOffLights();
        gameThread = null;
        if (settingsDirty)
        {
        }
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }
}
