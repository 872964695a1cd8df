import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Full-screen game canvas that runs its own update thread and also listens for commands. State
 * lives in static fields, so only the most recently constructed screen, held in instance, is meant
 * to be active.
 * <p>
 * Full-screen canvas whose run method is the game loop. All game state is static, and the loop is
 * driven by state and nextState. A requested transition is applied at the end of each frame.
 * </p>
 * <p>
 * Among its duties are playing the sound effects and moving the hero through
 * the tile map with collision probing.
 * </p>
 */
// Drawing of the menu and scrolling background, text and resource loading, clip rectangle handling, and saved settings.
public class GameScreen extends FullCanvas implements Runnable, CommandListener
{
    public static TheMidlet midlet;
    public static Display display;
    public static GameScreen instance;
    /**
     * Volatile so a write made on one thread is visible to reads on another.
     */
    public static volatile boolean paintSuspended = true;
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
    public static int dialogAnswer;
    // duration of the last frame in milliseconds
    public static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int stage;
    public static boolean completed;
    public static boolean resumeFlag = false;
    // Game variables
    /**
     * flags[11] holds the one-shot bits tested in updateSprites, from 0x1 up to 0x100000.
     */
    public static int[] flags;
    public static int[][] levelData;
    public static int layerCount;
    public static int layerIndex;
    public static long frameTime;
    public static int spawnCount;
    public static int revealEdge;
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
    public static byte[][] mapData;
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
    public static int maxEnemies = 5;
    public static int enemyCount = 0;
    public static int enemyIndex = 0;
    /**
     * Sized from enemySlots when the class loads; changing enemySlots later does not resize these
     * arrays.
     */
    public static int[] queueScreens = new int[enemySlots];
    public static int[] hitTimer = new int[enemySlots];
    public static boolean[] enemyActive = new boolean[enemySlots];
    public static int[] queueDurations = new int[enemySlots];
    public static int[] effectCodes = new int[enemySlots];
    public static int[] queueColors = new int[enemySlots];
    public static int[] enemyType = new int[enemySlots];
    public static int[] enemyState = new int[enemySlots];
    public static boolean[] queueSkippable = new boolean[enemySlots];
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
    /**
     * Play length of each sound in milliseconds, indexed by sound; playSound compares the time
     * since the last start against it, so any index passed there must be below 8.
     */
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
    public static short[][] sprites;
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
    public static Image[] spriteFrames;
    public static short[][] frameTable;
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
    public static int[][]   glyphRects;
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
    public static Image portraitImage;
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
    /**
     * Recomputed by each draw of the options menu.
     */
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
    // bit mask of the rows shown in the options menu
    public static int settingsBits = 160;
    /**
     * Kept within 0..100 so it fits the one byte savePrefs stores.
     */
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
    public static byte[] dataStream;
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
    public final synchronized void start()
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
                if ((state != 2) && (state != GAME_STATE_MESSAGE))
                {
                    state = 1;
                }
            }
        }
    }

    /**
     * Loads the save, text, fonts, particles, commands and sounds while the loading screen (state
     * 5) is shown, asks whether to enable sound, then enters state 0. The screen size is read
     * before any text is wrapped to screenWidth2. When record 1 cannot be read, noSave fills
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
            closeStore(store);
        }
        catch (Exception e)
        {
            closeStore(store);
            noSave = true;
        }
        screenWidth = screenWidth2 = getWidth();
        screenHeight = screenHeight2 = getHeight();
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
        menuFlags |= 0x10;
        menuFlags |= 1;
        menuFlags |= 2;
        menuFlags |= 4;
        flags = new int[12];
        for (int i = 0; i < flags.length; i++)
        {
            flags[i] = 0;
        }
        // Column 11 of each row is what init checks to pick the current level and what
        // resetProgress clears.
        levelData = new int[11][];
        for (int i = 0; i < 11; i++)
        {
            levelData[i] = new int[12];
            for (int j = 0; j < 12; j++)
            {
                levelData[i][j] = 0;
            }
        }
        if (noSave)
        {
            playerName = String.valueOf(getText(137));
            long now = System.currentTimeMillis();
            // Splits the 64-bit clock across two ints: the high 32 bits go to flags[0], and the
            // int cast keeps the low 32 bits for flags[1].
            flags[0] = (int) (now >> 32);
            flags[1] = (int) (now & ~0L);
            // First-run defaults read the bits set above: music 1, sounds 2, flash 0x10, vibra 8.
            audioEnabled = (menuFlags & 2) > 0;
            musicEnabled = (menuFlags & 1) > 0;
            volume = 50;
            lightsEnabled = (menuFlags & 0x10) > 0;
            vibraOn = (menuFlags & 8) > 0;
            godMode = false;
            border = 0;
            totalDeaths = 0;
            totalJumps = 0;
            totalTime = 0;
        }
        stage = 20;
        // smallest shift for which 16 >> tileShift is 1
        for (tileShift = 1; 16 >> tileShift > 1; tileShift += 1) {}
        loadAppProperties();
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
        sprites = new short[250][];
        // resetProgress updates fields 21 and 19 through sprites[0], so this first sprite is
        // expected to be the player at slot 0.
        short[] player = createSprite(0, mapX, mapY, 0);
        player[10] = 0;
        player[12] = 30;
        player[11] = 30;
        player[8] = 56;
        player[9] = 56;
        player[21] = ((short) (godMode ? 5 : 1));
        player[19] = ((short) (godMode ? 31 : 0));
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        camY = 0;
        camX = 0;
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

        loadHudImages();
        screenText = getText(93);
        screenTextLayout = layoutText(screenText, '\000', screenWidth2 - 16, 80, 1);
        completed = false;
        nextState = 5;
        state = 5;
        confirmProgress = 0;
        loading = true;
        // Repaints the loading screen and yields briefly before the heavy loading below starts on
        // this thread.
        flushRepaint();
        try
        {
            Thread.sleep(1L);
        }
        catch (Exception e) {}
        addProgress(10);
        backCommand = new Command(String.valueOf(getText(125)), Command.BACK, 1);
        okCommand = new Command(String.valueOf(getText(123)), Command.OK, 1);
        addProgress(10);
        loadProgress();
        addProgress(10);
        // Clears the low 9 bits of flags[11] (511 is 0x1FF) and keeps the rest.
        flags[11] &= ~511;
        lastMode = 0;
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
        addProgress(10);
        flags[2] += 1;
        random = new Random();
        // A fixed seed makes java.util.Random return the same sequence on every launch.
        random.setSeed(700020007L);
        addProgress(10);

        soundData = new byte[soundSlots][];
        addProgress(10);
        // Only the length of itemTextIds is used here. Entry j holds text 103 + j, so the entries
        // follow text ids in ascending order, not the order listed in itemTextIds.
        itemTexts = new char[itemTextIds.length][];
        for (int j = 0; j < itemTexts.length; j++)
        {
            itemTexts[j] = getText(103 + j);
        }
        addProgress(10);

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
        addProgress(10);
        bgScrollY = 0;
        bgScrollX = 0;
        bgPhase = 1;
        bgSpeedX = 0;
        bgSpeedY = -8;
        restartFlag = false;
        loading = false;
        // Blocks until the player answers; choosing the first option (0) turns sound on.
        soundEnabled = 0 == awaitSelection(getText(83), null, 2, 0);
        textChars = getText(93);
        textLayout = layoutText(textChars, '\000', screenWidth2 - 16, 80, 1);
        // With sound on, music and effects follow saved bits 1 and 2. With it off, both are forced
        // off for this run while menuFlags keeps its values.
        if (soundEnabled)
        {
            musicEnabled = (menuFlags & 1) != 0;
            audioEnabled = (menuFlags & 2) != 0;
            playMusic(true);
        }
        else
        {
            musicEnabled = false;
            audioEnabled = false;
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
        sprites[0][21] = ((short) (godMode ? 5 : 1));
        sprites[0][19] = ((short) (godMode ? 31 : 0));
        flags[11] = 0;
        currentLevel = 0;
        flags[10] = 0;
        nextState = 1;
    }

    /**
     * Clears gameThread so that the next start creates a new thread.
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

  public static volatile boolean paintInProgress = false;

  /**
   * hideNotify consumes this flag once.
   */
  public static boolean loaded = false;

  public static int duelRound = 0;
  public static int duelCriterion = 0;
  public static int currentValue = 0;
  public static int screenWidth2;
  public static int screenHeight2;

  public static int fps;
  public static int frameCount2;
  public static boolean cutscene = false;

  public static int blockCount = 72;
  public static int cellSize = 8;
  // Map width in 8x8 tile blocks
  public static int mapBlocksWide = 45;
  public static int mapBlocksHigh = 6;

  public static int mapWidth = 64;
  public static int mapHeight2 = 64;
  public static int mapWidth2 = 0;
  public static int mapHeight = 0;

  public static final byte[] breakableBlocks =
    {
    60, 34, 48
    };
  public static int cameraOffsetX;
  public static int cameraOffsetY;
  public static int camX;
  public static int camY;
  public static int anchorX;
  public static int anchorY;
  public static int cacheMaxX;
  public static int lastTile;
  public static boolean facingLeft;
  public static int direction;

  /**
   * Rows by stage, columns by layer; each value is a frame mask.
   */
  public static short[][] tileAnimMasks = {{0, 0, 3, 7, 15}, {0, 0, 0}, {0, 0, 0}};
  public static int[] tileAnimFrames = {0, 0, 0, 0, 0};
  public static int keyHistoryState = 0;
  public static long frameCounter = 0L;
  public static Image backImage;
  public static int confirmProgress;
  public static int spriteIndex;
  public static int animPhase;
  public static int animCounter;
  public static int animIndex;
  public static int animX;
  public static int animY;
  public static int animTick = 0;
  public static int flashTimer2;
  public static int idleTime;

  public static int alarmTimer;
  public static int blinkTimer;

  public static boolean introPending = true;
  public static boolean chaseActive = false;
  public static int bombCount = 0;
  public static short[][] effects2;
  public static int maxEffects = 30;
  // tangent thresholds (scaled by 256) used to snap the hero's heading
  public static int[] angleThresholds = {0, 83, 185, 352, 787, Integer.MAX_VALUE};

  public static boolean inAir;
  public static int heroVelocity;
  public static int collisionSide;
  public static boolean resultShown = false;
  public static int[] textLayout;
  public static char[] textChars;
  public static char[] textChars2;
  public static int coinX;
  public static int coinY;
  public static int portraitId;
  public static int flashTimer = 0;
  public static char[] timeText;
  public static int[] lastValues = {0, 0};
  public static int[] accumulated = {0, 0};
  public static int[] counterSteps = {0, 0};
  public static int[] counterHoldTimes = {0, 0};
  public static int[] labelIndex = {-1, -1};
  public static int[] barPosition = {0, 0};
  public static int[] barTarget = {0, 0};
  public static int dirtyFlag = 0;
  /**
   * One character buffer per counter, 3 and 5 characters long. loadHudImages fills both with
   * 'A'.
   */
  public static final int[] digitCounts = {3, 5};
  /**
   * digitCounts must be declared before this line, since static initializers run in order.
   */
  public static char[][] digitBuffers = {new char[digitCounts[0]], new char[digitCounts[1]]};
  public static int bonusCount = 0;
  /**
   * Widths and heights of bannerImages, defaulting to 1, so layout arithmetic still has values if
   * loading stops early.
   */
  public static int[] bannerWidths = {1, 1, 1, 1};
  public static int[] bannerHeights = {1, 1, 1, 1};
  public static int[] bannerX;
  public static int[] bannerY;
  public static int[] bannerShifts;

  public static int alarmActive;
  public static long clockMillis = 0L;
  public static int clockTotalSeconds = 0;
  public static int secondsDisplay = 0;
  public static int clockMinutes = 0;
  public static Image helpImage;
  public static int textX;
  public static int textY;
  public static int currentMenu;
  public static int ammo2;
  public static int[] resultValues;
  public static int menuPageOffset = 0;
  public static int menuPageCount = 0;
  public static Image menuLogo;
  public static Image bottomBarImage;
  public static Image transitionBgTile;
  public static Image[] itemImages;
  public static int menuStart;
  public static int queuedAction = -1;
  public static int lastMode;
  public static boolean hasSave;
  public static boolean audioEnabled;
  public static boolean musicEnabled;
  public static boolean soundMutedForLevel;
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
        int delta;
        frameCount = delta = (int)(System.currentTimeMillis() - lastTickTime);
        int sleepAfterFrame = 1;
        lastTickTime = System.currentTimeMillis();

        switch (state)
        {
          case 0:
            init();
            // init may switch state, in which case this setup is skipped and the new state
            // runs next frame.
            if (state != 0) break;

            // sprites is read again because it may be built by init.
            spriteTable = sprites;
            hero = spriteTable[0];

            statusText = String.valueOf(getText(196));

            enqueueTransition(0, 50, 12, false, 11, -1, -1, -1);
            enqueueTransition(2, 50, 13, true, 11, -16777216, -1, -1);
            enqueueTransition(1, 50, 14, true, 11, -16777216, -1, -1);
            openResource("/intro.bin");

            textChars = null;
            screenText = null;
            break;

          case 1:
          {
            // While startTimer is positive, the rest of the gameplay update is skipped. It counts down
            // in ms, and its expiry re-arms introPending so the intro message can show again.
            if (startTimer > 0)
            {
              if (currentLevel == 0 && introPending)
              {
                showMessage(getText(22), 0, 0, 0, 0, true, true, true, 1);
                introPending = false;
              }
              else
              if (currentLevel == 4 && (flags[11] & 0x4) == 0)
              {
                runScene(3);
                // Bit 0x4 of flags[11] records that scene 3 has run; the scene plays only while
                // the bit is clear.
                flags[11] |= 0x4;
              }

              startTimer -= delta;
              if (startTimer <= 0)
              {
                introPending = true;
              }

              moveDirection = 0;
              break;
            }
            // In countdown mode (duelRound > 0, duelCriterion not 2), clockMillis counts down, and
            // the round ends once 200 ms or less remain.
            if (duelRound > 0 && duelCriterion != 2 && clockMillis <= 200L)
            {
              endRound();
              menuOffset = 0;
              menuIndex = 0;
            }

            // pendingAction is a one-shot request consumed here and cleared whatever its value.
            if (pendingAction != 0)
            {
              if (pendingAction == 3)
              {
                // Only a 0 answer leaves for state 13; otherwise play continues.
                if (0 == awaitSelection(getText(95), null, 2, 0))
                {
                  loading = true;
                  flushRepaint();
                  if (soundMutedForLevel)
                  {
                    audioEnabled = true;
                    musicEnabled = true;
                  }
                  nextState = 13;
                }
              } else
              if (pendingAction == 4)
              {
                statusText = String.valueOf(getText(198)) + " - " + playerName;
                loading = true;
                flushRepaint();
                nextState = 11;
                lastMode = state;
                if (state == 1 && soundEnabled && musicEnabled)
                {
                  playMusic(true);
                }
              }
              pendingAction = 0;
            }

            // idleTime counts idle time only while hero[3] is 0 or 11, and wraps to 0 after 5000
            // ms.
            if (hero[3] != 0 && hero[3] != 11)
            {
              idleTime = 0;
            } else
            {
              idleTime += delta;
              if (idleTime > 5000)
              {
                idleTime = 0;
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
              updateSprite(spriteIndex, delta);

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
                  animTimer -= delta;
                }
                if (animTimer < 0)
                {
                  spr[6]++;
                  // A frameTable row holds (length - 3) / 2 frames, with frame k's duration at 4 +
                  // 2k. Entries 0 and 1 are copied into new sprites. Example: length 9 gives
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
                    // heading of the hero from the surface slope collisionAt left in spr[15] and
                    // spr[16], snapped to 18 degree steps
                    short slopeX = spr[15];
                    // ax takes |slopeY| with the sign of slopeX, and ay takes |slopeX| with the sign of
                    // slopeY, so the magnitudes swap while the signs stay. For example, slopeX = -3,
                    // slopeY = 5 gives ax = -5, ay = 3.
                    int signX = slopeX < 0 ? -1 : 1;
                    short slopeY = spr[16];
                    int signY = slopeY < 0 ? -1 : 1;
                    int ax = signX * Math.abs(slopeY);
                    int ay = signY * Math.abs(slopeX);
                    int angle = 0;
                    // With auto-aim and spr[13] zero, the previous target heading is kept.
                    if (inAir && spr[13] == 0)
                    {
                      angle = spr[18];
                    } else
                    if (!inAir && ax == 0 && ay == 0)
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
                        boolean negX = false, negY = false;
                        int[] angles = angleThresholds;
                        int nx = ax;
                        int ny = ay;
                        if (nx < 0)
                        {
                          negX = true;
                          nx = -nx;
                        }
                        if (ny < 0)
                        {
                          negY = true;
                          ny = -ny;
                        }
                        // ratio is the x/y ratio times 256, compared against angleThresholds to
                        // pick an 18 degree sector. The heading is 18 * index, plus 18 when ratio
                        // lies nearer the upper threshold. Example: nx = ny gives 256, which falls
                        // between 185 and 352 (index 2); 256 - 185 = 71 is less than 352 - 256 =
                        // 96, so the angle is 36.
                        int ratio = 256 * nx / ny;
                        int maxIndex = angles.length - 1;
                        int index = 0;
                        while (index < maxIndex)
                        {
                          // The last threshold is Integer.MAX_VALUE, so any non-negative ratio
                          // finds a bracket; a ratio of 787 or more yields 72.
                          if (angles[index] > ratio || angles[index + 1] <= ratio)
                          {
                            index++;
                            continue;
                          }
                          angle = 18 * index;
                          if (ratio - angles[index] > angles[index + 1] - ratio)
                          {
                            angle += 18;
                          }
                          break;
                        }
                        // A negative x mirrors the angle to 360 - angle, with 0 staying 0. A
                        // negative y then turns it by 180. Results stay in 0..359.
                        if (negX)
                        {
                          angle = (-angle + 360) % 360;
                        }
                        if (negY)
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
                      int fromAngle = currentAngle > 180 ? currentAngle - 360 : currentAngle;
                      int toAngle = angle > 180 ? angle - 360 : angle;

                      int gap = toAngle - fromAngle;
                      if (gap < 0)
                      {
                        gap = -gap;
                      }

                      int rotStep = gap > 20 ? 20 : 5;
                      if (toAngle <= fromAngle)
                      {
                        rotStep = -rotStep;
                      }

                      int newAngle = fromAngle + rotStep;
                      if (newAngle < 0)
                      {
                        newAngle += 360;
                      } else
                      if (newAngle >= 360)
                      {
                        newAngle -= 360;
                      }

                      int remaining = toAngle - (newAngle > 180 ? newAngle - 360 : newAngle);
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
              alarmTimer -= delta;
              if (alarmTimer <= 0)
              {
                int switchId = findSpriteType(23, 0);
                spriteTable[switchId][3] = 7;
                spriteTable[switchId][4] = 25;
              }
            }
            // flags[10] holds the level id. In level 8 with chaseActive, cursorX rises 4 per frame,
            // not per ms; at 5000 the level ends through state 13.
            if (flags[10] == 8 && chaseActive)
            {
              cursorX += 4;

              if (cursorX >= 5000)
              {
                showMessage(getText(34), 0, 0, 0, 0, true, true, true, 1);

                loading = true;
                flushRepaint();

                chaseActive = false;
                cursorX = 0;
                nextState = 13;
              }
            }
            // In level 6, cursorX falls 4 per frame, and chaseActive ends at 3300 or below.
            if (flags[10] == 6 && chaseActive)
            {
              cursorX -= 4;

              if (cursorX <= 3300)
              {
                chaseActive = false;
                cursorX = 0;
                cursorY = 0;
              }
            }
            // In level 3, hurtPlayer runs under four conditions: a type 13 sprite in state 2 is
            // within screenWidth horizontally and 160 px vertically, the hero is within 19 px of
            // the point (cursorX, cursorY), and hero[22] is 0.
            if (flags[10] == 3)
            {
              int bossId = findSpriteType(13, 0);
              if (bossId != -1 && spriteTable[bossId][3] == 2 && Math.abs(spriteTable[bossId][1] - hero[1]) < screenWidth
              && Math.abs(spriteTable[bossId][2] - hero[2]) < 160
              && Math.abs(hero[1] - cursorX) <= 19
              && Math.abs(hero[2] - cursorY) <= 19
              && spriteTable[0][22] == 0)
              {
                hurtPlayer();
              }
            }

            // When blinkTimer expires, the type 17 sprite's spr[5] flips between 2 and 6, once per
            // expiry.
            if (blinkTimer > 0)
            {
              blinkTimer -= delta;
              if (blinkTimer <= 0)
              {
                int bossId = findSpriteType(17, 0);
                if (spriteTable[bossId][5] == 2)
                {
                  spriteTable[bossId][5] = 6;
                } else
                {
                  spriteTable[bossId][5] = 2;
                }
              }
            }

            if (flashTimer2 > 0)
            {
              flashTimer2 -= delta;
            }
            // animTick grows by heroVelocity / 16 + 1 per frame, e.g. by 3 at velocity 32. A
            // result of 0 or below is bumped by one.
            animTick += (heroVelocity >> 4) + 1;
            if (animTick <= 0)
            {
              animTick++;
            }

            // lastTile is read as an eight-way direction clockwise from up: 0 up, 1 up-right, 2
            // right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left. A negative value means
            // no scroll. The third argument tells scrollView that the sub-tile offset would reach
            // 0 or 16.
            if (lastTile >= 0)
            {
              if (lastTile < 2 || lastTile == 7)
              {
                scrollView(0, -scrollSpeed, (cameraOffsetY - scrollSpeed) <= 0);
              }
              if (lastTile > 0 && lastTile < 4)
              {
                scrollView(scrollSpeed, 0, (cameraOffsetX + scrollSpeed) >= 16);
              }
              if ((lastTile > 2) && (lastTile < 6))
              {
                scrollView(0, scrollSpeed, (cameraOffsetY + scrollSpeed) >= 16);
              }
              if (lastTile > 4)
              {
                scrollView(-scrollSpeed, 0, (cameraOffsetX - scrollSpeed) <= 0);
              }
            }

            // hero[13] at or above 1 sets hero[5] to 2, and at or below -1 sets it to 6; 0 keeps
            // the last value. facingLeft remembers which was set.
            if (facingLeft && hero[13] >= 1)
            {
              hero[5] = 2;
              facingLeft = false;
            }
            else
            if (!facingLeft && hero[13] <= -1)
            {
              hero[5] = 6;
              facingLeft = true;
            }

            // parallax layer x offsets
            frameCounter += 1L;
            // A mask of 2^n - 1 advances the layer's x offset by 1 every 2^n ticks (3 every 4th, 15 every
            // 16th), and 0 keeps it still. Offsets wrap at 240. layerSpeeds[stage] needs at least
            // layerCount entries.
            for (int layer = 0; layer < layerCount; layer++)
            {
              if (layerSpeeds[stage][layer] != 0)
              {
                if ((frameCounter & layerSpeeds[stage][layer]) == 0L)
                {
                  layerScroll[layer]++;
                }
                if (layerScroll[layer] >= 240)
                {
                  layerScroll[layer] = 0;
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
            // facingLeft selects which side of the screen the camera keeps ahead of the hero; sx is how
            // far the view is from that target.
            if (facingLeft)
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
            // scrollSpeed is the camera speed and also the step of the lastTile scrolling above.
            // From 0 it restarts at 1. When it is faster than both remaining distances, it halves
            // below 8 or drops by 4. When a distance exceeds four times the speed, it doubles
            // below 8 or grows by 4, up to 16: 1, 2, 4, 8, 12, 16.
            if (scrollSpeed == 0)
            {
                scrollSpeed++;
            }
            else
            if (scrollSpeed > Math.abs(sx) && scrollSpeed > Math.abs(sy))
            {
                if (scrollSpeed < 8)
                {
                    scrollSpeed >>= 1;
                }
                else
                {
                    scrollSpeed -= 4;
                }
            }
            else
            if (scrollSpeed < 16
            && (((scrollSpeed << 2) < Math.abs(sx))
            || ((scrollSpeed << 2) < Math.abs(sy))))
            {
                if (scrollSpeed < 8)
                {
                    scrollSpeed <<= 1;
                }
                else
                {
                    scrollSpeed += 4;
                }
            }

            if (sx != 0 || sy != 0)
            {
                scrollSmoothly(sx, sy, 1, scrollSpeed, scrollSpeed);
            }

            // flashTimer eases toward |heroVelocity| by 10 per frame without overshooting; for
            // example, from 0 toward 25 it goes 10, 20, 25.
            int absVelocity = Math.abs(heroVelocity);
            if (absVelocity < flashTimer)
            {
                flashTimer -= 10;
                if (absVelocity > flashTimer)
                {
                    flashTimer = absVelocity;
                }
            }
            else
            if (absVelocity > flashTimer)
            {
                flashTimer += 10;
                if (absVelocity < flashTimer)
                {
                    flashTimer = absVelocity;
                }
            }

            if (duelRound > 0 && duelCriterion != 2)
            {
              clockMillis -= delta;
            } else
            {
              clockMillis += delta;
            }
            // >> 10 divides by 1024, so 61440 ms shows as 01:00. Minute digits are rewritten only
            // when the minute changes, and index 2 is not touched here.
            int clockSeconds = (int)(clockMillis >> 10);
            if (clockSeconds != clockTotalSeconds)
            {
              int minutes = clockSeconds / 60;
              int seconds = clockSeconds - minutes * 60;

              if (clockMinutes != minutes)
              {
                timeText[0] = (char)('0' + (minutes / 10));
                timeText[1] = (char)('0' + (minutes % 10));
                clockMinutes = minutes;
              }
              timeText[3] = (char)('0' + (seconds / 10));
              timeText[4] = (char)('0' + (seconds % 10));
              secondsDisplay = seconds;
              clockTotalSeconds = clockSeconds;
            }
            if (alarmActive > 0)
            {
              alarmActive -= delta;
            }
            // Each of the two counters moves counterSteps[bar] per frame from accumulated into
            // lastValues, holding counterHoldTimes at 2000 ms. A bar below -1 first slides in at delta /
            // 4 px. Once drained, counterHoldTimes decays and the bar slides back to barTarget.
            for (int bar = 0; bar < 2; bar++)
            {
              if (accumulated[bar] > 0)
              {
                counterHoldTimes[bar] = 2000;
                if (barPosition[bar] < -1)
                {
                  barPosition[bar] += (delta >> 2);

                  if (barPosition[bar] > 0)
                  {
                    barPosition[bar] = 0;
                  }
                } else
                {
                  if (counterSteps[bar] < accumulated[bar])
                  {
                    lastValues[bar] += counterSteps[bar];
                    accumulated[bar] -= counterSteps[bar];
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
                if (counterHoldTimes[bar] > 0)
                {
                  counterHoldTimes[bar] -= delta;
                }

                if (counterHoldTimes[bar] < 0)
                {
                  counterHoldTimes[bar] = 0;
                }

                if (counterHoldTimes[bar] == 0 && barPosition[bar] > barTarget[bar])
                {
                  barPosition[bar] -= (delta >> 2);
                  if (barPosition[bar] < barTarget[bar])
                  {
                    barPosition[bar] = barTarget[bar];
                  }
                }

                // Only bar 1's hold time resets bonusCount, checked in the idle branch of either
                // bar.
                if (counterHoldTimes[1] < 1000)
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
                dirtyFlag += delta;
              }

              if (dirtyFlag >= 512)
              {
                dirtyFlag = 0;
              }
            }

            // Layers 0 to 2 move right by delta >> shift px per frame, at least 1. The shift is 8
            // minus a quarter of the distance from centred, floored at 2. It is forced to 2 while
            // the next layer is on screen, or for layer 2 while layer 3 rises. Example: a 50 ms
            // frame moves 1 px at shift 8 and 12 px at shift 2. Reaching the right edge parks the
            // layer at -bannerWidths[layer], which fails the > test, so it stays still until set
            // elsewhere.
            for (int layer = 0; layer < 3; layer++)
            {
              if (bannerX[layer] > -bannerWidths[layer])
              {
                bannerShifts[layer] = 8 - (Math.abs(((screenWidth - bannerWidths[layer]) >> 1) - bannerX[layer]) >> 2);

                if (bannerShifts[layer] < 2
                || (layer < 2 && bannerX[layer + 1] > -bannerWidths[layer + 1])
                || (layer == 2 && bannerY[3] < screenHeight + bannerHeights[3]))
                {
                  bannerShifts[layer] = 2;
                }
                int step = delta >> bannerShifts[layer];
                if (step < 1)
                {
                  step = 1;
                }
                bannerX[layer] += step;
                if (bannerX[layer] >= screenWidth + bannerWidths[layer])
                {
                  bannerX[layer] = -bannerWidths[layer];
                }
              }
            }

            // Layer 3 rises with a shift of 10 minus a quarter of its distance from screenHeight -
            // bannerHeights[3] - 12, floored at 3. `bannerHeights[3] + 12 << 2` is (bannerHeights[3]
            // + 12) * 4, so with bannerHeights[3] = 1 it wraps back below the screen once at or
            // above screenHeight - 52.
            if (bannerY[3] < screenHeight + bannerHeights[3])
            {
              bannerShifts[3] = 10 - (Math.abs(screenHeight - bannerHeights[3] - 12 - bannerY[3]) >> 2);
              if (bannerShifts[3] < 3)
              {
                bannerShifts[3] = 3;
              }
              int step = delta >> bannerShifts[3];
              if (step < 1)
              {
                step = 1;
              }
              bannerY[3] -= step;
              if (bannerY[3] <= screenHeight - (bannerHeights[3] + 12 << 2))
              {
                bannerY[3] = screenHeight + bannerHeights[3];
              }
            }

            break;
          }

          case 2:
            // Every 50 ms, menuOffset steps by 10 while below 5, then settles at 5; from -60 that
            // is seven steps to 10, then 5. It holds while leaving for state 12.
            menuTimer -= delta;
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

            if (pendingAction != 0)
            {
              if (pendingAction == 121)
              {
                showMessage(getText(121), 5, 5, screenWidth2 - 10, screenHeight2 - 10, true, false, false, -1);
              }
              pendingAction = 0;
            }

            if (queuedAction != -1)
            {
              updateMenu();
              queuedAction = -1;
            }
            break;

          case 3:
            resetProgress();
            break;

          case 4:
            // Acts when effectCodes[0] is 13 and the low 5 bits of animFrame reach 30. When
            // the higher bits are 2 or less, they pick loadIntroImages 2 to 4.
            if (effectCodes[0] == 13 && (animFrame & 0x1f) >= 30)
            {
              unloadIntroImages();
              if (animFrame >> 5 <= 2)
              {
                loadIntroImages((animFrame >> 5) + 2);
              }
            }
            tick(delta);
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
                textLayout = layoutText(textChars, '\0', screenWidth2 - 8, 80, 1);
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
            transitionBgTile = null;
            backImage = null;

            menuTimer -= delta;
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
                  menuOffset = ((-30 + (screenHeight2 + 30 - menuLogo.getHeight() - bottomBarImage.getHeight() >> 1)) / 28 & 1) != 0
                      ? -30 : screenWidth + 30;
                  mainMenuCursor = menuIndex;
                }
                break;
              }

              // `screenHeight2 + 30 - ... >> 1` halves the whole difference, since >> binds looser
              // than + and -. Example: screenHeight2 208, icon 20 and bar 30 give (208 + 30 - 50)
              // >> 1 = 94, so the first button is at 64 and each next one 28 lower.
              int firstButtonY = -30 + (screenHeight2 + 30 - menuLogo.getHeight() - bottomBarImage.getHeight() >> 1);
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
            menuTimer -= delta;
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
              menuOffset = -30 + (screenHeight2 + 30 - menuLogo.getHeight() - bottomBarImage.getHeight() >> 1) + 28 * menuIndex;

              int hasLevels = levelData[0][11] == 0 && lastMode != 1 ? 0 : 1;
              if (menuIndex > (hasLevels != 0 ? 0 : 1))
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
                transitionBgTile = loadImage("/hud.bin", 15);
                enqueueTransition(0, 50, 12, false, 10, -1, -1, -1);
                break;
              }
              nextState = pendingState;
            }
            break;

          case 13:
            if (pendingAction != 0)
            {
              if (pendingAction == 1)
              {
                showMessage(getText(81), 0, 0, 0, 0, true, true, true, 0);
              } else
              if (pendingAction == 4)
              {
                loading = true;
                flushRepaint();
                unloadMapImages();
                statusText = String.valueOf(getText(198)) + " - " + playerName;
                nextState = 11;

                lastMode = state;
                if (state == 1 && soundEnabled && musicEnabled)
                {
                  playMusic(true);
                }
              }

              pendingAction = 0;
            }
            break;

          case 14:
            // For currentLevel 0, the level is recorded at once without the score tally, then
            // currentLevel advances.
            if (currentLevel == 0)
            {
              if (introPending)
              {
                introPending = false;
                showMessage(getText(53), 10, 10, screenWidth2 - 20, screenHeight2 - 20, true, true, true, 0);
                showMessage(getText(46), 10, 10, screenWidth2 - 20, screenHeight2 - 20, true, true, true, 1);
              }
              cutscene = true;
              dialogAnswer = -1;
              int levelId = flags[10];
              levelData[levelId][5]++;
              levelData[levelId][4] += clockTotalSeconds;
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
              currentLevel++;
              break;
            }
            if (menuIndex == 5)
            {
              if (cursorX <= -30)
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
              if (currentLevel < 10)
              {
                currentLevel++;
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
              // resultValues[3], weighted by 1, 100 or -10. For example, 5 moves 3, 1, 1, and the
              // next tick, which moves 0, advances menuIndex. The total is floored at 0.
              int moved = (resultValues[menuIndex] + 1) >> 1;
              resultValues[menuIndex] -= moved;
              if (menuIndex == 1)
              {
                moved *= 100;
              } else
              if (menuIndex == 2)
              {
                moved *= -10;
              }
              resultValues[3] += moved;
              if (resultValues[3] < 0)
              {
                resultValues[3] = 0;
              }
              if (moved == 0)
              {
                menuIndex++;
              }
              if (menuIndex == 3)
              {
                menuOffset = 30;
              }
              playSound(1);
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
                resultValues[0] = lastValues[1];
                resultValues[1] = lastValues[0];
                resultValues[2] = clockTotalSeconds;
                levelData[levelId][5]++;
                levelData[levelId][4] += resultValues[2];
                if (levelData[levelId][11] < 2)
                {
                  levelData[levelId][11] = lastValues[0] < 50 ? 1 : 2;
                }
                // The stored best is replaced only by a higher total, and only when duelRound is 0.
                if (resultValues[3] > levelData[levelId][3] && duelRound == 0)
                {
                  levelData[levelId][0] = resultValues[0];
                  levelData[levelId][1] = resultValues[1];
                  levelData[levelId][2] = resultValues[2];
                  levelData[levelId][3] = resultValues[3];
                }
                if (soundMutedForLevel)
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
              if (0 != awaitSelection(getText(82), null, 2, 0))
              {
                nextState = 11;
                break;
              }
              lastMode = 0;
            }
            break;

          case 17:
            animCounter -= delta;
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
                portraitId = 1;
                portraitImage = spriteFrames[0];
              } else
              {
                portraitId = 0;
                portraitImage = spriteFrames[29];
              }
              textChars = getText(139 + animPhase);
              textLayout = layoutText(textChars, '\0', 208, 50, 1);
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
        // motion 2 damps both steps toward 0. Type 5 turns into a type 5 sprite with animation 4
        // on expiry. maxParticles must not exceed particles.length.
        for (int i = 0; i < maxParticles; i++)
        {
          short[] effect = particles[i];
          if (effect != null)
          {
            effect[5] -= delta;
            if (effect[5] <= 0)
            {
              if (effect[0] == 5)
              {
                short[] coin = createSprite(5, effect[1], effect[2], effect[7]);
                coin[4] = 4;
                coin[12] = 100;
                coin[11] = 100;
                coin[6] = 0;
                coin[8] = frameTable[coin[4]][0];
                coin[9] = frameTable[coin[4]][1];
              }
              particles[i] = null;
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
        // level currentLevel and, when sound and music are both on, asks which to keep.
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
              if (nextState == 1 && soundEnabled && musicEnabled)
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

              loadLevel(currentLevel);
              soundMutedForLevel = false;
              if (soundEnabled && musicEnabled && audioEnabled)
              {
                // soundMutedForLevel records that one option was turned off for this run, so later exits
                // switch both back on.
                soundMutedForLevel = true;
                int[] choices = {128, 132};
                if (0 == awaitSelection(getText(100), choices, 2, 0))
                {
                  audioEnabled = false;
                } else
                {
                  musicEnabled = false;
                  stopMusic();
                }
              }
              if (soundEnabled && musicEnabled)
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
              waitingInput = false;
              break;
            case 13:
              statusText = "";
              releaseAssets();
              loadMapImages();

              pageStart = (screenWidth2 - mapImage.getWidth()) >> 1;
              pageEnd = logoImage.getHeight() + ((screenHeight2 - mapImage.getHeight() - 67) >> 1);
              if (soundMutedForLevel)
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
              loadWinImages();
              clockTotalSeconds = resultValues[2];
              break;
            case 15:
              menuOffset = 0;
              menuIndex = 0;
              loadWinImages();
              break;
            case 17:
              animCounter = 3500;
              animPhase = 0;

              textX = 20;
              textY = 47;
              animX = screenWidth2 + 60;
              animY = screenHeight2 >> 1;
              animIndex = 2;
              portraitId = 1;
              portraitImage = spriteFrames[0];
              textChars = getText(139);
              textLayout = layoutText(textChars, '\0', 208, 50, 1);

              loadOutroImages();
              break;
            default:
              break;
          }
        }

        if (repaintPending)
        {
          showPauseMessage();
          // Resetting lastTickTime keeps showPauseMessage's time out of the next frame's delta.
          lastTickTime = System.currentTimeMillis();
        }
        flushRepaint();

        if (sleepAfterFrame != 0)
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
	
	// =========================================================================
	//  Game code
	// =========================================================================

	public final void updateSprite(int index, int delta) {
		short[] sprite = sprites[index];
		short[] hero = sprites[0];
		// Based on sprite's type:
		final short type = sprite[10];
		// Sprites with a negative type are skipped entirely, and their timer is left as it is.
		if (type < 0) return;
		// Check timer:
		int nextTimer = sprite[12];
		if (nextTimer >= 0) {
			nextTimer -= delta;
		}
		// The period in sprite[11] is added to the overshoot, so lateness carries over. For
		// example, a timer of 30, a delta of 50 and a period of 100 give -20 + 100 = 80.
		if (nextTimer < 0) { // Timed out.
			nextTimer += sprite[11];
			switch (type) {
			// Hero:
			case 0:
				if (loopState == 4) {
					if (loopTicks > 0) {
						if (loopTicks > 18) {
							sprite[17] = (short) (10 * loopTicks);
						} else {
							sprite[17] = (short) (10 * loopTicks);
						}
						if (loopTicks > 18) {
							sprite[1] += (loopTicks - 27);
						} else {
							sprite[1] += (9 - loopTicks);
						}
						// Vertical arc in three bands of loopTicks. Above 27 the sprite rises by
						// 36 - loopTicks; from 10 to 27 it moves down by 18 - loopTicks; at 9 or
						// less it moves down by loopTicks.
						if (loopTicks > 27) {
							sprite[2] -= (36 - loopTicks);
						} else if (loopTicks > 9) {
							sprite[2] += (18 - loopTicks);
						} else {
							sprite[2] += loopTicks;
						}
						if (loopTicks > 18) {
							sprite[17] -= 15;
						}
						loopTicks -= 1;
					} else {
						setTileFlags(false, 0);
						setTileFlags(true, 1);
						loopState = 1;
						addProgress(1, 250, 1);
					}
				} else if (loopState == 3) {
					if (loopTicks > 0) {
						sprite[17] = (short) (370 - 10 * loopTicks);
						if (loopTicks > 18) {
							sprite[1] += (27 - loopTicks);
						} else {
							sprite[1] += (loopTicks - 9);
						}
						if (loopTicks > 27) {
							sprite[2] -= (36 - loopTicks);
						} else if (loopTicks > 9) {
							sprite[2] += (18 - loopTicks);
						} else {
							sprite[2] += loopTicks;
						}
						loopTicks -= 1;
					} else {
						setTileFlags(true, 0);
						setTileFlags(false, 1);
						loopState = 2;
						addProgress(1, 250, 1);
					}
				} else {				
					int accel;
					// Ticks of 64 ms or longer accelerate by 5 instead of 4.
					if (delta < 64) {
						accel = 4;
					}
					else {
						accel = 5;
					}
					// Count down the hero's timed state.
					if (hero[22] == 2) {
						hero[23] -= delta;
						if (hero[23] <= 0) {
							// When the timed state runs out, play resumes only if hero[20] is
							// still non-negative.
							if (hero[20] >= 0) {
								hero[22] = 0;
							} else {
								// Game over.
								resumeOrNewGame();
							}
						}
					}
					// A negative hero[20] freezes all hero movement from here on.
					if (hero[20] < 0) {
						break;
					}
					int heroLeft = hero[1] - 19;
					int heroTop = hero[2] - 19;
					final short health = hero[20];
					if (doubleTapDirection == 1) {
						if (heroVelocity <= 0
								&& (hero[19] & 16) != 0
								&& health > 0) {
							heroVelocity = -256;
							addEffect(3, heroLeft + 38 - 6, heroTop
									+ 40, 6, 0);
							// Velocities are kept in 1/16 pixel units, so -256 >> 4 gives a step
							// of -16 px per tick.
							sprite[13] = (short) (heroVelocity >> 4);
							addProgress(1, 30, 0);
							if (!godMode) {
								hero[20] -= 1;
							}
						} else if (heroVelocity > 0
								&& (hero[19] & 4) != 0) {
							heroVelocity = 0;
							addEffect(4, heroLeft + 38 - 6, heroTop
									+ 40, 2, 0);
							sprite[13] = (short) (heroVelocity >> 4);
						}
					} else if (doubleTapDirection == 2) {
						if (heroVelocity >= 0
								&& (hero[19] & 16) != 0
								&& health > 0) {
							heroVelocity = 256;
							addEffect(3, heroLeft + 6, heroTop + 40, 2, 0);
							sprite[13] = (short) (heroVelocity >> 4);
							addProgress(1, 30, 0);
							if (!godMode) {
								hero[20] -= 1;
							}
						} else if (heroVelocity < 0
								&& (hero[19] & 4) != 0) {
							heroVelocity = 0;
							addEffect(4, heroLeft + 6, heroTop + 40, 6, 0);
							sprite[13] = (short) (heroVelocity >> 4);
						}
					} else if (doubleTapDirection == 3) {
						if (health > 0 && (hero[19] & 1) != 0) {
							inAir = true;
							if (disabled) {
								disabled = false;
							}
							velocityY -= 256;
							sprite[14] = (short) (velocityY >> 4);
							addEffect(2, heroLeft + 7, heroTop + 50, 2, 0);
							addEffect(2, heroLeft + 25, heroTop + 40, 2, 0);
							if (!godMode) {
								hero[20] -= 1;
							}
							setPlayerState(12);
							addProgress(1, 30, 3);
						}
					}
					// A double tap is used at most once, on the next timed-out tick.
					doubleTapDirection = 0;

					// Both axes truncate toward zero. A velocity of -20 gives -(20 >> 4) = -1, not
					// -20 >> 4 = -2.
					int stepX = (heroVelocity < 0 ? -(Math.abs(heroVelocity) >> 4) : Math.abs(heroVelocity) >> 4);
					int stepY = (velocityY < 0 ? -(Math.abs(velocityY) >> 4) : Math
							.abs(velocityY) >> 4);
					if (stepX == 0 && stepY == 0) {
						// Over 3000 ms of idleTime without movement switches to the idle state.
						if (idleTime > 3000) { // Show idle animation.
							setPlayerState(11);
						}
						else {
							sprite[3] = 0;
						}
					} else if (inAir || onPushTile) {
						// Keep the jump animation.
					} else {
						sprite[3] = 1;
					}
					if (moveDirection == 1) {
						// While inAir is set, acceleration doubles to 8 or 10 per tick. Speed
						// is capped at 256.
						heroVelocity -= inAir ? accel << 1 : accel;
						if (heroVelocity < -256) {
							heroVelocity = -256;
						}
						// Pushing against the current velocity selects state 6, and moving with it
						// selects state 5.
						if (heroVelocity > 0) {
							setPlayerState(6);
						} else {
							setPlayerState(5);
						}
						sprite[13] = (short) (heroVelocity >> 4);
					} else if (moveDirection == 2) {
						heroVelocity += inAir ? accel << 1 : accel;
						if (heroVelocity > 256) {
							heroVelocity = 256;
						}
						if (heroVelocity < 0) {
							setPlayerState(6);
						} else {
							setPlayerState(5);
						}
						sprite[13] = (short) (heroVelocity >> 4);
					} else if (moveDirection == 3 && !inAir) {
						if (onPushTile) {
							onPushTile = false;
							disabled = true;
						}
						inAir = true;
						airTime = 5;
						_levelcount = 300;
						// A jump sets velocityY to -256, which is a step of -16, matching
						// sprite[14].
						velocityY = -256;
						sprite[14] = -16;
						if (sprite[3] != 12) {
							setPlayerState(7);
						}
					}
					// Gravity is 24 per tick while inAir is set and 48 otherwise. Falling is
					// capped at 256, a step of 16 px.
					velocityY += (inAir ? 24 : 48);
					if (velocityY > 256) {
						velocityY = 256;
					}
					// This keeps y from going above 21. For example, at y = 25 with velocityY
					// -256, velocityY becomes (21 - 25) << 4 = -64, a step of -4.
					if (sprite[2]
							+ (velocityY < 0 ? -(Math.abs(velocityY) >> 4) : Math
									.abs(velocityY) >> 4) < 2 * 9 + 3) {
						velocityY = ((2 * 9 + 3) - sprite[2]) << 4;
					}
					// All else being equal, move sprite.
					if (moveHero(sprite[1], sprite[2], heroVelocity, velocityY)) {
						sprite[1] += sprite[13];
						sprite[2] += sprite[14];
					} else {
						inAir = true;
						airTime += 1;
						sprite[1] += sprite[13];
						sprite[2] += sprite[14];
					}
					// Keeps x within [38, map width in pixels - 38] and y at 21 or more, zeroing
					// the matching velocity on contact.
					if (sprite[1] < 2 * 19) {
						sprite[1] = 2 * 19;
						sprite[13] = 0;
						heroVelocity = 0;
					}
					if (sprite[1] > (mapWidth2 << tileShift) - 2 * 19) {
						sprite[1] = (short) ((mapWidth2 << tileShift) - 2 * 19);
						sprite[13] = 0;
						heroVelocity = 0;
					}
					if (sprite[2] < 2 * 9 + 3) {
						sprite[2] = 2 * 9 + 3;
						sprite[14] = 0;
						velocityY = 0;
					}
					// Update sprite movement animation data.
					if (inAir && airTime > 5) { // Are we in mid-air?
						if (velocityY > 0) { // and falling?
							setPlayerState(8);
						} else {
							// State 12 from an upward double tap is not overwritten.
							if (sprite[3] != 12) {
								setPlayerState(7);
							}
						}
					}
				}
				// Track the range of sprites around the visible area.
				int slot = firstSpriteIndex;
				// Walks firstSpriteIndex through sprite indices 1 to 249 in the direction of heroVelocity. Null
				// slots are skipped, and the walk stops at the first sprite beyond 80 px left of
				// the screen. With heroVelocity at 0 nothing changes. sprites needs at least 250
				// slots.
				while ((heroVelocity < 0 || slot != 249)
						&& (heroVelocity >= 0 || slot > 1)) {
					if (sprites[heroVelocity < 0 ? --slot : ++slot] == null) {
						continue;
					}
					if (heroVelocity < 0
							&& sprites[slot][1] > (camX << tileShift)
									- 80) {
						firstSpriteIndex = slot;
					} else if (heroVelocity > 0
							&& sprites[slot][1] < (camX << tileShift)
									- 80) {
						firstSpriteIndex = slot;
					} else {
						break;
					}
				}
				// Same walk for the right bound, 80 px past screenHeight.
				slot = lastSpriteIndex;
				while ((heroVelocity < 0 || slot != 249)
						&& (heroVelocity >= 0 || slot > 1)) {
					if (sprites[heroVelocity < 0 ? --slot : ++slot] == null) {
						continue;
					}
					if (heroVelocity > 0
							&& sprites[slot][1] < (camX << tileShift)
									+ screenHeight + 80) {
						lastSpriteIndex = slot;
					} else if (heroVelocity < 0
							&& sprites[slot][1] > (camX << tileShift)
									+ screenHeight + 80) {
						lastSpriteIndex = slot;
					} else {
						break;
					}
				}
				updateSprites();
				break;
			case 1:
				// State 4 sinks 4 px per 100 ms tick. The sprite is removed and the round ends
				// once sprite[9] is 20 or less.
				if (sprite[3] == 4) {
					sprite[2] += 4;
					sprite[9] -= 4;
					nextTimer = 100;
					if (sprite[9] <= 0 + 20) {
						sprites[spriteIndex] = null;
						endRound();
						if (duelRound > 0) {
							menuIndex = 0;
						} else {
							menuIndex = 5;
						}
						menuOffset = 0;
						cursorX = screenWidth2;
						cursorY = 20;
						resultsScrollY = 0;
						resultsScrollX = 0;
					}
				} else if (sprite[3] == 5) {
					sprite[3] = 2;
					addEffect(0, sprite[1], sprite[2] - 30,
							6, 0);
					nextTimer = 1500;
				} else if (sprite[3] == 2) {
					sprite[3] = 0;
					nextTimer = 3000;
				} else if (sprite[3] == 0) {
					// The cycle runs 0 to 5 to 2 to 0, with 3000, 1500 and 3000 ms timers.
					sprite[3] = 5;
					nextTimer = 3000;
					int heroLeft = (hero[1] - 19);
					// The scroll target is the hero position wrapped to the map size in pixels.
					int heroTop = (hero[2] - 19) % (mapHeight << tileShift);
					cursorX = heroLeft % (mapWidth2 << tileShift);
					cursorY = heroTop;
				}
				break;
			case 2:
				// Same as case 1, but the tick period comes from sprite[11].
				if (sprite[3] == 4) {
					sprite[2] += 4;
					sprite[9] -= 4;
					if (sprite[9] <= 0 + 20) {
						sprites[spriteIndex] = null;
						endRound();
						if (duelRound > 0) {
							menuIndex = 0;
						} else {
							menuIndex = 5;
						}
						menuOffset = 0;
						cursorX = screenWidth2;
						cursorY = 20;
						resultsScrollY = 0;
						resultsScrollX = 0;
					}
				} else if (sprite[6] == 1 && sprite[3] == 0) {
					sprite[3] = 2;
					// Within 200 px of the hero horizontally.
					if (Math.abs(sprite[1] - hero[1]) < 5 * 40) {
						cursorX = sprite[1] - 40;
						cursorY = sprite[2] + 10;
						chaseActive = true;
					}
					nextTimer = 500;
				} else if (sprite[6] == 0) {
					if (sprite[3] != 3) {
						sprite[3] = 0;
					}
					nextTimer = 100;
				}
				break;
			case 3:
				if (sprite[3] == 4) {
					// The round ends only when explosionsLeft reaches exactly 0, so it must be
					// positive on entering state 4.
					explosionsLeft--;
					// The & mask keeps the offsets non-negative even for negative ints: x spans
					// -30 to +1 and y spans -40 to +23.
					short[] explosion = createSprite(30, sprite[1]
							- 30 + (random.nextInt() & 31), sprite[2]
							- 40 + (random.nextInt() & 63), spriteIndex);
					explosion[4] = 8;
					explosion[11] = explosion[12] = 100;
					explosion[6] = 0;
					explosion[8] = frameTable[explosion[4]][0];
					explosion[9] = frameTable[explosion[4]][1];
					if (explosionsLeft == 0) {
						sprites[spriteIndex] = null;
						endRound();
						if (duelRound > 0) {
							menuIndex = 0;
						} else {
							menuIndex = 5;
						}
						menuOffset = 0;
						cursorX = screenWidth2;
						cursorY = 20;
						resultsScrollY = 0;
						resultsScrollX = 0;
					}
				} else {
					if (sprite[1] > hero[1]) {
						if (sprite[5] == 6) {
							// sprite[14] and sprite[15] are the left and right limits. The sprite
							// only walks while facing the hero.
							if (sprite[1] > sprite[14]) {
								sprite[1] -= 4;
							}
							flashTimer = 0;
						} else if (flashTimer == 0) {
							flashTimer = 10000;
						}
					} else {
						if (sprite[5] == 2) {
							if (sprite[1] < sprite[15]) {
								sprite[1] += 4;
							}
							flashTimer = 0;
						} else if (flashTimer == 0) {
							flashTimer = 10000;
						}
					}
				}
				break;
			// Moves up and down:
			case 4:
				// Patrols in 8 px steps between sprite[3] and sprite[3] + 80, and may overshoot by
				// up to 7 px.
				if (sprite[5] == 6) {
					sprite[2] -= 8;
					if (sprite[3] >= sprite[2]) {
						sprite[5] = 2;
					}
				} else {
					sprite[2] += 8;
					if (sprite[3] + 4 * 20 <= sprite[2]) {
						sprite[5] = 6;
					}
				}
				break;
			// Moves left and right:
			case 5:
				// Patrols in 6 px steps between sprite[3] and sprite[3] + 60.
				if (sprite[5] == 6) {
					sprite[1] -= 6;
					if (sprite[3] >= sprite[1]) {
						sprite[5] = 2;
					}
				} else {
					sprite[1] += 6;
					if (sprite[3] + 3 * 20 <= sprite[1]) {
						sprite[5] = 6;
					}
				}
				break;
			// Moves straight in its direction:
			case 7:
				if (sprite[5] == 6) {
					sprite[1] -= 4;
				} else {
					sprite[1] += 4;
				}
				break;
			}
		}
		// The timer is written back on every call, including calls where it did not time out.
		sprite[12] = (short) nextTimer;
	}

	public static final int toGameAction(int keyCode) {
		// Soft keys map to 0 so they never act as game actions.
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCode == keyCodes[i]) {
				return 0;
			}
		}
		switch (keyCode) {
		case KEY_NUM2:
			return UP;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM5:
			return FIRE;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM8:
			return DOWN;
		default:
		}
		try {
			// getGameAction throws on key codes it does not know, and those map to 0.
			return ((Canvas) instance).getGameAction(keyCode);
		} catch (Exception exception) {
			return 0;
		}
	}

	public final void keyPressed(int key) {
		setLightLevel(100);
		if (cutscene) {
			return;
		}
		lastKey = key;
		if (state == 9 || state == GAME_STATE_MESSAGE) {
			for (int i = 0; i < keyCodes.length; i++) {
				if (key == keyCodes[i]) {
					// An even keyCodes index gives 100, and an odd one gives 101.
					dialogAnswer = 100 + (i % 2);
				}
			}
			// -1 means no choice has been made yet.
			if (dialogAnswer == -1) {
				int action = toGameAction(key);
				switch (action) {
				case FIRE:
					dialogAnswer = 0;
					break;
				case UP:
					dialogAnswer = 1;
					break;
				case DOWN:
					dialogAnswer = 2;
					break;
				}
			}
			return;
		}
		if (state == 1 || state == 13) {
			// Odd indices (the right soft key) work in both states. Even indices work only in
			// state 1.
			for (int i = 1; i < keyCodes.length; i += 2) {
				if (key == keyCodes[i]) {
					pendingAction = 4;
					return;
				}
			}
			for (int i = 0; i < keyCodes.length; i += 2) {
				if (key == keyCodes[i] && state == 1) {
					pendingAction = 3;
					return;
				}
			}
		}
		int action = toGameAction(key);
		moveDirection = 0;
		switch (action) {
		case LEFT:
			moveDirection = 1;
			break;
		case RIGHT:
			moveDirection = 2;
			break;
		case UP:
		case FIRE:
			moveDirection = 3;
			break;
		case DOWN:
			moveDirection = 4;
			break;
		default:
		}
		// A second press of the same direction within 300 ms counts as a double tap.
		if (moveDirection != 0 && moveDirection == moveNormal
				&& lastTickTime - lastPressTime < 300L) {
			doubleTapDirection = moveDirection;
			// Resetting here makes a third press start a new pair.
			moveNormal = 0;
			lastPressTime = 0L;
		} else {
			moveNormal = moveDirection | 0x8000;
			lastPressTime = lastTickTime;
		}
		if (action == FIRE) {
			fireRequested = true;
		}
		switch (state) {
		case 1:
			if (action == FIRE && startTimer > 100) {
				startTimer = 100;
			}
			break;
		case 13:
			if ((action == LEFT || action == UP) && currentLevel > 1) {
				currentLevel--;
				statusText = "";
			}
			if ((action == RIGHT || action == DOWN)
					&& currentLevel < levelData.length - 1
					&& (levelData[currentLevel][11] > 0 || godMode)) {
				// While duelRound is positive, the next level also needs levelData[...][11] above 0.
				if (duelRound == 0 || duelRound > 0
						&& levelData[currentLevel + 1][11] > 0) {
					currentLevel++;
				}
				statusText = "";
			}
			if (action == FIRE) {
				if (currentLevel == 10) {
					int i = 1;
					// Only levels 1 to 9 are checked. Any level with a value of 1 or less leaves i
					// below 10.
					for (i = 1; i <= 10; i++) {
						if (levelData[i][11] <= 1) {
							break;
						}
					}
					if (i < 10) {
						pendingAction = 1;
						break;
					}
					flags[10] = currentLevel;
					nextState = 1;
				} else {
					flags[10] = currentLevel;
					nextState = 1;
				}
			}
			break;
		case 2:
			if (action == DOWN) {
				if (subMenu == 0) {
					mainMenuCursor++;
				} else {
					optionCursor++;
				}
			}
			if (action == UP) {
				if (subMenu == 0) {
					mainMenuCursor--;
				} else {
					optionCursor--;
				}
			}
			if (subMenu == 0) {
				// Entry 0 is skippable only when levelData[0][11] is 0 and lastMode is
				// not 1.
				int continueShown = levelData[0][11] == 0
						&& lastMode != 1 ? 0 : 1;
				if (mainMenuCursor >= 7) {
					mainMenuCursor = continueShown != 0 ? 0 : 1;
				}
				if (mainMenuCursor < (continueShown != 0 ? 0 : 1)) {
					mainMenuCursor = 6;
				}
			} else {
				if (optionCursor >= 0
						&& optionCursor < menuCount
						&& actionMap[optionCursor] == 23) {
					if (action == LEFT) {
						// Keeps the volume within 0 to 100 in steps of 10. Volume errors are
						// ignored.
						if (volume >= 10) {
							volume -= 10;
						}
					} else if (action == RIGHT && volume <= 90) {
						volume += 10;
					}
					if (music != null) {
						try {
							((VolumeControl) ((Controllable) music)
									.getControl("VolumeControl"))
									.setLevel(volume);
						} catch (Exception exception) {
						}
					}
				}
				// Wraps only after the range check above has guarded the actionMap index.
				if (optionCursor >= menuCount) {
					optionCursor = 0;
				}
				if (optionCursor < 0) {
					optionCursor = menuCount - 1;
				}
			}
			if (action == FIRE) {
				if (subMenu == 0) {
					queuedAction = mainMenuCursor;
				} else {
					queuedAction = optionCursor;
				}
			}
			break;
		case 11:
			if (action == FIRE) {
				nextState = 2;
				menuOffset = -3 * 20;
			}
			break;
		case 15:
			// The first key press here only advances menuIndex.
			if (menuIndex == 0) {
				menuIndex++;
				break;
			}
			if (action == UP && menuOffset > 0) {
				menuOffset--;
			}
			if (action == DOWN && menuOffset < 4) {
				menuOffset++;
			}
			if (action == FIRE) {
				if (menuOffset == 4) {
					statusText = new StringBuffer()
							.append(String.valueOf(getText(198)))
							.append(" - ").append(playerName)
							.toString();
					nextState = 11;
					break;
				}
				nextState = 13;
				duelRound = 1;
				duelCriterion = menuOffset;
			}
			break;
		case 7:
		case 8:
			statusText = new StringBuffer()
					.append(String.valueOf(getText(198))).append(" - ")
					.append(playerName).toString();
			nextState = 2;
			break;
		case 5:
			if (completed && confirmProgress == 100) {
				if (action == FIRE) {
					gameThread = null;
					midlet.quit();
				}
			}
			break;
		case 14:
			if (duelRound == 0) {
				if (screenWidth2 <= 176) {
					if (action == LEFT) {
						resultsScrollX += 16;
					}
					if (action == RIGHT) {
						resultsScrollX -= 16;
					}
					if (resultsScrollX > 0) {
						resultsScrollX = 0;
					}
					// Limits resultsScrollX to [screenWidth2 - 192, 0]. A 128 px screen gives [-64,
					// 0].
					if (resultsScrollX < screenWidth2 - 2 * 96) {
						resultsScrollX = screenWidth2 - 2 * 96;
					}
				}
				if (screenHeight2 < 160) {
					if (action == UP) {
						resultsScrollY += 16;
					}
					if (action == DOWN) {
						resultsScrollY -= 16;
					}
					if (resultsScrollY > 0) {
						resultsScrollY = 0;
					}
					if (resultsScrollY < screenHeight2 - 160) {
						resultsScrollY = screenHeight2
								- 160;
					}
				}
			} else if (duelRound == 2) {
				if (screenWidth2 <= 160) {
					if (action == LEFT) {
						resultsScrollX += 16;
					}
					if (action == RIGHT) {
						resultsScrollX -= 16;
					}
					if (resultsScrollX > 0) {
						resultsScrollX = 0;
					}
					if (resultsScrollX < screenWidth2 - 2 * 88) {
						resultsScrollX = screenWidth2 - 2 * 88;
					}
				}
			}
			if (action == FIRE) {
				if (duelRound == 0) {
					if (menuIndex == 3 && menuOffset < 1) {
						if (currentLevel == 9) {
							nextState = 17;
						} else {
							menuIndex = 7;
						}
					} else if (currentLevel == 0) {
						menuIndex = 8;
					} else {
						menuIndex = 3;
						menuOffset = 3;
						resultValues[0] = lastValues[1];
						resultValues[1] = lastValues[0];
						resultValues[2] = clockTotalSeconds;
						// For example, 500 + 100 * 3 - 10 * 2 = 780. Note that lastValues is read
						// in reverse order.
						resultValues[3] = (resultValues[0] + 100
								* resultValues[1] - 10 * resultValues[2]);
					}
				} else if (duelRound == 1) {
					if (menuIndex == 3 && menuOffset <= 1) {
						menuIndex = 6;
					} else {
						duelRound++;
						loadLevel(currentLevel);
						loadStartImages();
						nextState = 1;
					}
				} else {
					duelRound = 0;
					waitingInput = true;
					statusText = new StringBuffer()
							.append(String.valueOf(getText(198)))
							.append(" - ").append(playerName)
							.toString();
					lastMode = 13;
					nextState = 11;
				}
			}
			break;
		case 17:
			animCounter = 0;
			break;
		}

	}

	public final void keyReleased(int key) {
		setLightLevel(100);
		// Any release stops movement, even if another key is still held.
		moveDirection = 0;
		lastKey = 0;
		moveNormal &= 0x7fff;
	}

	// =========================================================================
	//  Purely UI code
	// =========================================================================

	public static final void flushRepaint() {
		if (paintInProgress) {
			return;
		}
		// paintSuspended is false only while the synchronous repaint is serviced.
		paintSuspended = false;
		((Canvas) instance).repaint();
		((Canvas) instance).serviceRepaints();
		paintSuspended = true;
		paintInProgress = false;
	}
	public static volatile boolean gameStarted = false;
	public static volatile Thread thread = null;
	public static int counter2 = 0;
	public static int counter3 = 0;
	public static int nextValue;
	public static int viewWidth;
	public static boolean animTimer;
	public static int moveDirection;
	public static long lastPressTime;
	public static int moveNormal;
	public static int doubleTapDirection;
	public static boolean disabled = false;
	public static int cameraTileY;
	public static int mapScreenX;
	public static int tileOffset;
	public static int loadProgress;
	public static boolean actionFlag;

	public static Player music;
	public static int currentSpriteIndex;
	public static int endingCounter;
	public static int lightningTimer2;
	public static int _levelcount;
	public static int explosionsLeft;
	public static boolean onPushTile = false;
	public static boolean invertY = false;
	public static boolean invertX = false;
	public static int pendingAction = 0;
	public static int loopState;
	public static int loopTicks;
	public static boolean edgeFlags;
	public static int velocityX;
	public static int velocityY;
	public static int _leveltime;
	public static boolean choiceSubType = false;
	public static int ammo;
	public static int[] tmpHighScores;
	public static int scrollOffset;
	public static int scrollOffsetY;
	public static int optionCount = 8;
	public static int mainMenuCursor;
	public static int pendingMenuAction = -1;
	public static int optionCursor;
	public static int menuSelection;
	public static int scrollSpeed;
	public static int lastProgressIndex;
	public static int subMenu;
	public static boolean ignoreImpacts;
	public static int pendingValue = 50;
	public static byte[] optionTypes;
	/**
	 * Even and odd indices are told apart by the handlers above.
	 */
	/**
	 * These are defaults. loadAppProperties replaces them with SoftkeyL and SoftkeyR when those
	 * properties are present.
	 */
	public static int keyCodes[] = { -6, -7 }; // Left and right soft keys
   public static int animFrame = 0;
   public static int effectDeltaX;
   public static int effectDeltaY;
   public static int effectDuration;
   public static int effectFlag;
   public static int effectStep;
   public static boolean hasTarget;
   public static boolean bombPressed = false;
   public static Image dustImage;
   public static Image objectImageB;
   public static Image objectImageC;
   public static boolean fastMode;
   public static boolean isTitleScreen;
   public static boolean waitingInput = false;
   public static int[] screenTextLayout;
   public static char[] screenText;
   public static int phase;
   public static int[] choiceIndexes;
   public static Image fadeImage;
   public static byte[] fadeData;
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
   public static Image levelClearedImage;
   public static Image levelPerfectImage;
   public static Image levelOpenImage;
   public static Image mapCursorImage;
   public static Image pathDotImage;
   public static int pageStart;
   public static int pageEnd;
   public static final byte[] hintData = {
      47, 33, 47, 18,  1, 31, 18, 31,
      17, 31, 33, 50, 47, 34, 47, 17,
      33, 47, 50, 63, 50, 63
   };
   public static Image countdown3Image;
   public static Image countdown2Image;
   public static Image countdown1Image;
   public static Image countdownGoImage;
   public static Image introImage1;
   public static Image introImage2;
   public static Image logoOn;
   public static Image enemyImage;
   public static Image bossImage;
   public static Image playerImage;
   public static Image columnImage1;
   public static Image columnImage2;
   public static Image labelImage0;
   public static Image labelImage1;
   public static Image labelImage2;
   public static Image labelImage3;
   public static Image roadImage;
   public static Image helperImage;
   public static Image helperItemImage;
   public static Image valueFrameRight;
   public static int resultsScrollX;
   public static int resultsScrollY;
   public static Image cursorIcon;
   public static Image[] optionLabels;
   /**
    * Paint runs only while paintSuspended is false and sets it back to true, so each frame draws once
    * until another thread clears the flag again. Some branches also move cursorX, cursorY,
    * menuOffset, effectY and animFrame, so every repaint advances those animations as well as
    * drawing them.
    */
   public void paint(Graphics graphics) {
      if (paintSuspended) {
         return;
      }
      paintInProgress = true;
      paintSuspended = true;
      // While drawing is set, only a black screen with text 97 is shown. Effects, markers and the
      // loading icon are skipped.
      if (drawing) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth2, screenHeight2);
         if (screenText == null) {
            // The text and its layout are built once and then reused on every busy frame.
            screenText = getText(97);
            screenTextLayout = layoutText(screenText, '\0', screenWidth2, 40, 1);
         }
         // The shift binds looser than the minus, so this is (screenWidth2 - width) >> 1, which
         // centres the text. Layout index 5 is used as the text width and index 6 as its height.
         drawTextBox(graphics, screenWidth2 - screenTextLayout[5] >> 1, screenHeight2 >> 1, -1, 1, screenText, screenTextLayout, true, false, false);
         return;
      }
      switch (state) {
         default:
            {
               drawScene(graphics);
               short[] sprite = sprites[0];
               // This is the sprite's world position minus the camera in pixels, shifted by the
               // border. For example, tileShift 4, camX 3, cameraOffsetX 5, border 1 and sprite x 100 give
               // 100 - 19 - 53 + 16 = 44.
               int rawHeroX = sprite[1] - 19 - ((camX << tileShift) + cameraOffsetX) + (border << tileShift);
               // mapHeight and mapWidth2 must be nonzero here, or % throws ArithmeticException. A
               // negative offset stays negative, because Java's % keeps the sign of the dividend.
               int heroY = (sprite[2] - 19 - ((camY << tileShift) + cameraOffsetY) + (border << tileShift)) % (mapHeight << tileShift);
               int heroX = rawHeroX % (mapWidth2 << tileShift);
               if (startTimer > 0) {
                  if (startTimer > 3000) {
                     // The thresholds split startTimer into bands of above 3000, 2001-3000,
                     // 1001-2000 and 1-1000.
                     graphics.drawImage(countdown3Image, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                  } else if (startTimer > 2000) {
                     graphics.drawImage(countdown2Image, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                  } else if (startTimer > 1000) {
                     graphics.drawImage(countdown1Image, (screenWidth2 >> 1) - 10, (screenHeight2 >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawImage(countdownGoImage, (screenWidth2 >> 1) - 16, (screenHeight2 >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                  }
               }
               if (flags[10] == 8 && chaseActive) {
                  int sx = cursorX - 19 - ((camX << tileShift) + cameraOffsetX);
                  int sy = cursorY - 19 - ((camY << tileShift) + cameraOffsetY);
                  // Clipping to a 33-pixel window and shifting the strip by 33 or 66 shows one
                  // frame. The frame alternates whenever bit 128 of lastTickTime changes. The
                  // full-screen clip must be restored afterwards, or later drawing is cut off.
                  setClipRect(graphics, sx, sy, 33, helperImage.getHeight());
                  DirectUtils.getDirectGraphics(graphics)
                  .drawImage(helperImage, sx - ((lastTickTime & 128) != 0 ? 33 : 66), sy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                  setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                  if (bombPressed) {
                     menuOffset = cursorY + 18;
                     graphics.drawImage(helperItemImage, sx + 22, sy + 18, Graphics.TOP | Graphics.LEFT);
                  }
               }
               if (flags[10] == 6 && chaseActive) {
                  int sx = cursorX - 19 - ((camX << tileShift) + cameraOffsetX);
                  int sy = cursorY - 19 - ((camY << tileShift) + cameraOffsetY);
                  // 90 is DirectGraphics.ROTATE_90.
                  DirectUtils.getDirectGraphics(graphics).drawImage(spriteFrames[21], sx, sy, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
               }
               if (hasTarget) {
                  // keyStates holds two world points, x1, y1, x2, y2, which are converted to
                  // screen space for the line.
                  int lineX1 = keyStates[0] - ((camX << tileShift) + cameraOffsetX);
                  int lineX2 = keyStates[2] - ((camX << tileShift) + cameraOffsetX);
                  drawSparkLine(graphics, lineX1, keyStates[1] - ((camY << tileShift) + cameraOffsetY), lineX2, keyStates[3] - ((camY << tileShift) + cameraOffsetY));
               }
               if (state == 14) {
                  if (!waitingInput && duelRound <= 0) {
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
                           int steps = (cursorX - heroX + 19) / menuPageOffset;
                           menuPageCount = (heroY + 19 - cursorY) / steps;
                        }
                        // Once lastValues[0] reaches 50, the cursor keeps moving left. Past a
                        // quarter of the screen width the fence follows it. After that the fence
                        // stays at a fixed x and sinks 4 per frame to heroY + 19, and cursorY
                        // reverses direction.
                        if (lastValues[0] >= 50) {
                           setClipRect(graphics, cursorX, cursorY, 33, helperImage.getHeight());
                           graphics.drawImage(helperImage, cursorX + ((lastTickTime & 128) != 0 ? 0 : -33), cursorY, Graphics.TOP | Graphics.LEFT);
                           setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                           if (cursorX > screenWidth2 >> 2) {
                              menuOffset = cursorY + 18;
                              graphics.drawImage(helperItemImage, cursorX + 22, cursorY + 18, Graphics.TOP | Graphics.LEFT);
                           } else {
                              graphics.drawImage(helperItemImage, (screenWidth2 >> 2) + 15, menuOffset, Graphics.TOP | Graphics.LEFT);
                              if (menuOffset < heroY + 19) {
                                 menuOffset += 4;
                              }
                           }
                           cursorX -= 4;
                           if ((lastTickTime & 128) != 0) {
                              cursorY += cursorX > screenWidth2 >> 2 ? menuPageCount : -menuPageCount;
                           }
                           break;
                        }
                        // The sequence is: move left 4 per frame and clamp at heroX + 10, then
                        // descend until cursorY reaches heroY - 19, then count menuOffset down,
                        // then drift left 1 per frame while rising.
                        if (cursorX > heroX + 10) {
                           menuOffset = 15;
                           cursorX -= 4;
                           if (cursorX < heroX + 10) {
                              cursorX = heroX + 10;
                           }
                           if ((lastTickTime & 128) != 0) {
                              cursorY += menuPageCount;
                           }
                        } else if (cursorX == heroX + 10 && cursorY < heroY - 19) {
                           if ((lastTickTime & 128) != 0) {
                              cursorY += menuPageCount;
                           }
                        } else if (menuOffset > 0) {
                           setClipRect(graphics, cursorX, cursorY, 33, helperImage.getHeight());
                           graphics.drawImage(helperImage, cursorX - ((menuOffset & 4) == 0 ? 33 : 66), cursorY, Graphics.TOP | Graphics.LEFT);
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
                           setClipRect(graphics, cursorX, cursorY, 33, helperImage.getHeight());
                           graphics.drawImage(helperImage, cursorX + ((lastTickTime & 128) != 0 ? 0 : -33), cursorY, Graphics.TOP | Graphics.LEFT);
                           setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                        }
                        break;
                     }
                     int shift = 4;
                     // (screenWidth + 15) >> 4 rounds up, so a partly visible last column is still
                     // filled. A width of 180 gives 12 columns.
                     for (int tx = 0; tx < (screenWidth + 0xF) >> shift; ++tx) {
                        for (int ty = 0; ty < (screenHeight + 0xF) >> shift; ++ty) {
                           graphics.drawImage(roadImage, tx << shift, ty << shift, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                     graphics.drawImage(playerImage, (screenWidth2 - playerImage.getWidth()) >> 1, resultsScrollY + 40, Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(columnImage1, resultsScrollX + 65, resultsScrollY + 80, Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(columnImage2, resultsScrollX + 65 + 5 + 60, resultsScrollY + 80, Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(labelImage0, resultsScrollX + 10, resultsScrollY + 120 + 2, Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(labelImage1, resultsScrollX + 10, resultsScrollY + 120 + 2 + 20, Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(labelImage2, resultsScrollX + 10, resultsScrollY + 120 + 2 + 40, Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(labelImage3, resultsScrollX + 10, resultsScrollY + 120 + 2 + 60, Graphics.TOP | Graphics.LEFT);
                     // menuIndex 0-2 highlights its own row and also the fourth row. menuIndex 3
                     // highlights only the fourth row.
                     if (menuIndex < 3) {
                        graphics.setColor(8405120);
                        if (menuIndex == 0) {
                           graphics.fillRect(resultsScrollX + 65 - 2, resultsScrollY + 120 - 2, 60, 18);
                        } else if (menuIndex == 1) {
                           graphics.fillRect(resultsScrollX + 65 - 2, resultsScrollY + 120 - 2 + 20, 60, 18);
                        } else if (menuIndex == 2) {
                           graphics.fillRect(resultsScrollX + 65 - 2, resultsScrollY + 120 - 2 + 40, 60, 18);
                        }
                        graphics.fillRect(resultsScrollX + 65 - 2, resultsScrollY + 120 - 2 + 60, 60, 18);
                     }
                     if (menuIndex == 3) {
                        graphics.setColor(8405120);
                        graphics.fillRect(resultsScrollX + 65 - 2, resultsScrollY + 120 - 2 + 60, 60, 18);
                     }
                     // resultValues fills the left column and levelData[flags[10]] the right one.
                     // Each needs at least 4 entries.
                     for (int row = 0; row < 4; row++) {
                        String value = String.valueOf(resultValues[row]);
                        int[] widths = layoutText(value.toCharArray(), (char) 0, 60, 30, 1);
                        drawTextBox(graphics, resultsScrollX + 65, resultsScrollY + 120 + row * 20, -1, 1, value.toCharArray(), widths, true, false, false);
                     }
                     int level = flags[10];
                     for (int row = 0; row < 4; row++) {
                        String value = String.valueOf(levelData[level][row]);
                        int[] widths = layoutText(value.toCharArray(), (char) 0, 60, 30, 1);
                        drawTextBox(graphics, resultsScrollX + 65 + 60, resultsScrollY + 120 + row * 20, -1, 1, value.toCharArray(), widths, true, false, false);
                     }
                     if (screenWidth2 <= 176) {
                        graphics.setColor(128);
                        graphics.fillRect(6, screenHeight2 - 6, screenWidth2 - 12, 6);
                        graphics.setColor(0xF0F000);
                        graphics.fillRect(7, screenHeight2 - 4, screenWidth2 - 14, 2);
                        // This is only reached when screenWidth2 <= 176, so the divisor is at
                        // least 16. As resultsScrollX goes from 0 down to screenWidth2 - 192, the knob
                        // runs from 7 to screenWidth2 - 15. For example, at width 128 and
                        // resultsScrollX -64, x = 7 + 106 = 113.
                        graphics.fillRect(7 + (22 - screenWidth2) * resultsScrollX / (192 - screenWidth2), screenHeight2 - 5, 8, 4);
                     }
                     if (screenHeight2 < 160) {
                        graphics.setColor(128);
                        graphics.fillRect(screenWidth2 - 6, 6, 6, screenHeight2 - 12);
                        graphics.setColor(0xF0F000);
                        graphics.fillRect(screenWidth2 - 4, 7, 2, screenHeight2 - 14);
                        // screenHeight2 < 160 keeps the divisor at 1 or more.
                        int barY = (22 - screenHeight2) * resultsScrollY / (160 - screenHeight2);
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
                        graphics.drawImage(roadImage, tx << shift, ty << shift, Graphics.TOP | Graphics.LEFT);
                     }
                  }
                  graphics.drawImage(playerImage, (screenWidth2 - playerImage.getWidth()) >> 1, resultsScrollY + 40, Graphics.TOP | Graphics.LEFT);
                  if (duelCriterion == 0) {
                     graphics.drawImage(labelImage0, resultsScrollX + 10, resultsScrollY + 120 + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (duelCriterion == 1) {
                     graphics.drawImage(labelImage1, resultsScrollX + 10, resultsScrollY + 120 + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (duelCriterion == 2) {
                     graphics.drawImage(labelImage2, resultsScrollX + 10, resultsScrollY + 120 + 2, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawImage(labelImage3, resultsScrollX + 10, resultsScrollY + 120 + 2, Graphics.TOP | Graphics.LEFT);
                  }
                  // When duelRound is 1, only the stored score is shown, and it is copied into
                  // currentValue.
                  if (duelRound == 1) {
                     graphics.drawImage(doorImage, resultsScrollX + 65, resultsScrollY + 80, Graphics.TOP | Graphics.LEFT);
                     char[] chars = String.valueOf(resultValues[duelCriterion]).toCharArray();
                     int[] widths = layoutText(chars,  (char) 0, 60, 30, 1);
                     drawTextBox(graphics, resultsScrollX + 65 + 8, resultsScrollY + 120, -1, 1, chars, widths, true, false, false);
                     currentValue = resultValues[duelCriterion];
                  } else {
                     graphics.drawImage(doorImage, resultsScrollX + 65, resultsScrollY + 80, Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(valueFrameRight, resultsScrollX + 65 + 60, resultsScrollY + 80, Graphics.TOP | Graphics.LEFT);
                     char[] chars = String.valueOf(currentValue).toCharArray();
                     int[] widths = layoutText(chars,  (char) 0, 60, 30, 1);
                     drawTextBox(graphics, resultsScrollX + 65 + 8, resultsScrollY + 120, -1, 1, chars, widths, true, false, false);
                     char[] rightChars = String.valueOf(resultValues[duelCriterion]).toCharArray();
                     int[] rightWidths = layoutText(rightChars,  (char) 0, 60, 30, 1);
                     drawTextBox(graphics, resultsScrollX + 65 + 60 + 8, resultsScrollY + 120, -1, 1, rightChars, rightWidths, true, false, false);
                     if (menuIndex == 3 && menuOffset <= 0) {
                        char[] markChars = getText(9);
                        int[] markWidths = layoutText(markChars,  (char) 0, 90, 30, 1);
                        // In duelCriterion 2 a lower value is better, and in the other modes a higher
                        // one is. The mark goes under the left column when currentValue is better
                        // and under the right when it is worse. A tie draws no mark.
                        if ((currentValue > resultValues[duelCriterion] && duelCriterion != 2) || (currentValue < resultValues[duelCriterion] && duelCriterion == 2)) {
                           drawTextBox(graphics, resultsScrollX + 65, resultsScrollY + 120 + 20, -1, 1, markChars, markWidths, true, false, false);
                        } else if ((currentValue < resultValues[duelCriterion] && duelCriterion != 2) || (currentValue > resultValues[duelCriterion] && duelCriterion == 2)) {
                           drawTextBox(graphics, resultsScrollX + 65 + 60, resultsScrollY + 120 + 20, -1, 1, markChars, markWidths, true, false, false);
                        }
                     }
                     if (screenWidth2 <= 160) {
                        graphics.setColor(128);
                        graphics.fillRect(6, screenHeight2 - 6, screenWidth2 - 12, 6);
                        graphics.setColor(0xF0F000);
                        graphics.fillRect(7, screenHeight2 - 4, screenWidth2 - 14, 2);
                        // This screen scrolls over 176 pixels rather than 192. screenWidth2 <= 160
                        // keeps the divisor at 16 or more.
                        graphics.fillRect(7 + ((22 - screenWidth2) * resultsScrollX) / (176 - screenWidth2), screenHeight2 - 5, 8, 4);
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
               int menuX;
               if (menuOffset == 0) {
                  // menuOffset picks the highlighted row. Values above 3 use optionLabels[7], the fifth
                  // row.
                  menuX = screenWidth2 - labelImage0.getWidth() >> 1;
               } else if (menuOffset == 1) {
                  menuX = screenWidth2 - labelImage1.getWidth() >> 1;
               } else if (menuOffset == 2) {
                  menuX = screenWidth2 - labelImage2.getWidth() >> 1;
               } else if (menuOffset == 3) {
                  menuX = screenWidth2 - labelImage3.getWidth() >> 1;
               } else {
                  menuX = screenWidth2 - optionLabels[7].getWidth() >> 1;
               }
               // rightX mirrors menuX about the screen centre, so the lines and book icons frame
               // the row symmetrically.
               int rightX = screenWidth2 - menuX;
               // Rows are 30 pixels apart starting at 30. For menuOffset 2 the row is at 90, with
               // lines at 87 and 108.
               drawSparkLine(graphics, menuX - 5, 30 * (menuOffset + 1) - 3, rightX + 3, 30 * (menuOffset + 1) - 3);
               drawSparkLine(graphics, menuX - 5, 30 * (menuOffset + 1) + 18, rightX + 3, 30 * (menuOffset + 1) + 18);
               graphics.drawImage(cursorIcon, menuX - 5, 30 * (menuOffset + 1) - 5, Graphics.TOP | Graphics.LEFT);
               DirectUtils.getDirectGraphics(graphics).drawImage(cursorIcon, rightX, 30 * (menuOffset + 1) - 5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
               graphics.drawImage(labelImage0, screenWidth2 - labelImage0.getWidth() >> 1, 30, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(labelImage1, screenWidth2 - labelImage1.getWidth() >> 1, 60, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(labelImage2, screenWidth2 - labelImage2.getWidth() >> 1, 90, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(labelImage3, screenWidth2 - labelImage3.getWidth() >> 1, 120, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(optionLabels[7], screenWidth2 - optionLabels[7].getWidth() >> 1, 150, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 13:
            {
               drawScrollingBackground(graphics);
               graphics.drawImage(logoImage, screenWidth2 - logoImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(bottomBarImage, 0, screenHeight2 - (bottomBarImage.getHeight()), Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(mapImage, pageStart, pageEnd, Graphics.TOP | Graphics.LEFT);
               int node = 1;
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
                  int stepY = 0;
                  int stepX = 0;
                  if ((code & 0x10) != 0) {
                     stepX = (code & 0x20) != 0 ? -15 : 15;
                  } else {
                     stepY = (code & 0x20) != 0 ? 15 : -15;
                  }
                  if ((code & 0xF) == 0xF) {
                     itemX += stepX;
                     itemY += stepY;
                     // Nodes are numbered from 1 in path order. The node equal to currentLevel
                     // blinks on bit 0x100 of lastTickTime. levelData needs a row for every node
                     // the table produces.
                     if (node != currentLevel || (node == currentLevel && (lastTickTime & 0x100) != 0)) {
                        if (levelData[node][11] > 0) {
                           graphics.drawImage(levelData[node][11] == 1 ? levelClearedImage : levelPerfectImage, itemX, itemY, Graphics.TOP | Graphics.LEFT);
                        } else {
                           graphics.drawImage(levelOpenImage, itemX, itemY, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                     // If no node matches currentLevel, the cursor box stays at the path start.
                     if (node == currentLevel) {
                        markX = itemX - 10;
                        markY = itemY - 22;
                     }
                     ++node;
                  } else {
                     for (int n = 0; n < (code & 0xF); ++n) {
                        itemX += stepX;
                        itemY += stepY;
                        graphics.drawImage(pathDotImage, itemX + 2, itemY + 2, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               }
               graphics.drawImage(mapCursorImage, markX, markY, Graphics.TOP | Graphics.LEFT);
               if (statusText == "") {
                  if (currentLevel <= 3) {
                     // currentLevel values 1-3, 4-6 and 7-9 pick texts 112, 113 and 114, each with
                     // a number from 1 to 3. For example, currentLevel 5 shows text 113, text 111
                     // and " 2". Values above 9 show only text 115.
                     statusText = String.valueOf(getText(112)) + "  " + String.valueOf(getText(111)) + " " + currentLevel;
                  } else if (currentLevel <= 6) {
                     statusText = String.valueOf(getText(113)) + "  " + String.valueOf(getText(111)) + " " + (currentLevel - 3);
                  } else if (currentLevel <= 9) {
                     statusText = String.valueOf(getText(114)) + "  " + String.valueOf(getText(111)) + " " + (currentLevel - 6);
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
               int continueShown = levelData[0][11] == 0 && lastMode != 1 ? 0 : 1;
               if (menuIndex >= (continueShown != 0 ? 0 : 1)) {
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
                  setClipRect(graphics, effectX, effectY, effectDeltaX, effectDeltaY);
               }
               if (animFrame != 0) {
                  graphics.setColor(queueColors[0]);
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
                           effectX = (screenWidth2 - introImage1.getWidth() >> 1) + (random.nextInt() & 0x3);
                        } else if (animFrame == 20) {
                           effectY = 0;
                           effectX = (screenWidth2 - introImage1.getWidth()) >> 1;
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
                        graphics.drawImage(introImage1, effectX, effectY, Graphics.TOP | Graphics.LEFT);
                        if (animFrame > 20) {
                           if (animFrame <= 30) {
                              effectDeltaY += screenHeight2 / 10;
                           } else if (animFrame <= 39) {
                              effectDeltaX = random.nextInt() & 0x3;
                              effectX = (screenWidth2 - introImage1.getWidth() >> 1) + (random.nextInt() & 0x3);
                           } else if (animFrame == 40) {
                              effectY = 0;
                              effectX = (screenWidth2 - introImage1.getWidth()) >> 1;
                              effectDeltaX = 0;
                           }
                           graphics.drawImage(introImage2, ((screenWidth2 - introImage2.getWidth()) >> 1) + effectDeltaX, effectDeltaY, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                     case 13:
                        graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                        // The clip is inset by effectX + 3 and effectY + 3 on each side. Images are
                        // drawn for 30 of every 32 frames and alternate every 2 frames.
                        graphics.setClip(effectX + 3, effectY + 3, screenWidth2 - ((effectX + 3) << 1), screenHeight2 - ((effectY + 3) << 1));
                        if ((animFrame & 0x1F) < 0x1E) {
                           if ((animFrame & 0x2) != 0) {
                              graphics.drawImage(introImage1, effectX + (random.nextInt() & 0x3), effectY + (random.nextInt() & 0x3), Graphics.TOP | Graphics.LEFT);
                           } else {
                              graphics.drawImage(introImage2, effectX + (random.nextInt() & 0x3), effectY + (random.nextInt() & 0x3), Graphics.TOP | Graphics.LEFT);
                           }
                        }
                        graphics.setClip(0, 0, screenWidth2, screenHeight2);
                        break;
                     case 12:
                        // revealEdge rises by 16 per frame before frame 60 and falls by 16 after
                        // it.
                        revealEdge += animFrame < 0x3C ? 0x10 : -16;
                        drawSlideTitle(graphics);
                        break;
                     case 11:
                        if (effectFlag == 0) {
                           graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                           drawScreen(graphics, effectX, effectY);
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
                        drawScreen(graphics, effectX, effectY);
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
               if (textLayout == null) {
                  break;
               }
               if (textChars == null) {
                  break;
               }
               graphics.setColor(880533);
               graphics.fillRect(0, 0, screenWidth2, screenHeight2);
               // The text is drawn only when dialogAnswer is -1. The box sits a quarter of the
               // way down the free space.
               if (dialogAnswer != -1) {
                  break;
               }
               saveClip(graphics, 0, 0, screenWidth2, screenHeight2);
               drawTextBox(graphics, 5 + ((screenWidth2 - 10 - textLayout[5]) >> 1), (screenHeight2 - 4 - textLayout[6]) >> 2, -1, 1, textChars, textLayout, true, false, false);
               graphics.setColor(0xFFFFFF);
               int lineY = screenHeight2 - getFontHeight(textLayout[12]);
               // Phase 2 shows two labels, one at the left edge and one right-aligned.
               // choiceIndexes, when set, replaces texts 2 and 0.
               if (phase == 2) {
                  char[] leftChars;
                  if (choiceIndexes == null) {
                     leftChars = getText(2);
                  } else {
                     leftChars = getText(choiceIndexes[0]);
                  }
                  drawTextBox(graphics, 4, lineY, -1, 0, leftChars, layoutText(leftChars,  (char) 0, 50, 30, 1), true, false, false);
                  char[] rightChars;
                  if (choiceIndexes == null) {
                     rightChars = getText(0);
                  } else {
                     rightChars = getText(choiceIndexes[1]);
                  }
                  int[] widths = layoutText(rightChars,  (char) 0, 50, 30, 1);
                  drawTextBox(graphics, screenWidth2 - widths[5] - 4, lineY, -1, 0, rightChars, widths, true, false, false);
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
                  graphics.drawImage((lastTickTime & 0x80) != 0 ? enemyImage : bossImage, x, 0, Graphics.TOP | Graphics.LEFT);
               }
               int titleX = (screenWidth2 - logoOn.getWidth()) >> 1;
               if (animPhase == 7) {
                  // In phase 7 the title slides by a share of the screen width. With width 176 and
                  // animCounter 1750 it sits 88 pixels left. At 3500 it is in place.
                  titleX -= (screenWidth2 * (3500 - animCounter)) / 3500;
               }
               graphics.drawImage(spriteFrames[animIndex], animX, animY, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage((lastTickTime & 0x100) != 0 ? logoOn : bulletImage, titleX, ((screenHeight2 - logoOn.getHeight()) >> 1) + 30, Graphics.TOP | Graphics.LEFT);
               drawTileRows(graphics, 0, 0, fadeImage, 8, fadeData, 0, fadeData.length, 30);
               setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
               if (textChars != null) {
                  graphics.setColor(0xFFFFFF);
                  graphics.fillRect(14, 18, 27, 19);
                  setClipRect(graphics, 14, 18, 27, 19);
                  // cursorOffsets picks which part of portraitImage shows through the 27x19 window, so
                  // portraitId must be 0-3.
                  graphics.drawImage(portraitImage, 14 - cursorOffsets[portraitId][0], 18 - cursorOffsets[portraitId][1], Graphics.TOP | Graphics.LEFT);
                  setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
                  drawTextBox(graphics, textX, textY + 2, -1, 1, textChars, textLayout, true, false, false);
               }
               break;
            }
         case GAME_STATE_MESSAGE:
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
                  graphics.drawImage(portraitImage, 14 - cursorOffsets[portraitId][0], 18 - cursorOffsets[portraitId][1], Graphics.TOP | Graphics.LEFT);
               }
               setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
            } else {
               if (textLayout != null) {
                  int unusedShift = textLayout[6];
               }
               int gridShift = 4;
               // <= draws one extra column and row, which covers sizes that are not multiples of
               // 16.
               for (int gx = 0; gx <= screenWidth2 >> gridShift; ++gx) {
                  for (int gy = 0; gy <= screenHeight2 >> gridShift; ++gy) {
                     graphics.drawImage(roadImage, gx << gridShift, gy << gridShift, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
            if (textChars != null && textChars.length > 0 && textLayout != null) {
               drawTextBox(graphics, textX, textY + 2, -1, 1, textChars, textLayout, true, false, false);
            }
            break;
         case 5:
            drawLoading(graphics);
            break;
         case 19:
            drawLevelLoading(graphics);
            break;
      }
      // Effects are skipped in state 16. maxParticles must not exceed the length of particles, and
      // null entries are empty slots.
      if (state != GAME_STATE_MESSAGE) {
         for (int idx = 0; idx < maxParticles; ++idx) {
            short[] effect = null;
            if (particles != null) {
               effect = particles[idx];
            }
            if (effect != null) {
               int ex = effect[1] - ((camX << tileShift) + cameraOffsetX);
               int ey = effect[2] - ((camY << tileShift) + cameraOffsetY);
               // State 1 draws effects with the same border offset as the scene.
               if (state == 1) {
                  ex += border << tileShift;
                  ey += border << tileShift;
               }
               switch (effect[0]) {
                  case 5:
                     graphics.drawImage(particleSmall, ex, ey, Graphics.TOP | Graphics.LEFT);
                     break;
                  case 1:
                  case 0:
                     graphics.drawImage(particleLarge, ex, ey, Graphics.TOP | Graphics.LEFT);
                     break;
                  default:
                     graphics.drawImage(particleMedium, ex, ey, Graphics.TOP | Graphics.LEFT);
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
         graphics.drawImage(diskImage, (screenWidth2 - diskImage.getWidth()) >> 1, (screenHeight2 - diskImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
      }
   }
	public static final int[] tileLimits = {0x38,0x21,0x1c};
	public static byte[][] spriteData;
	public static int cacheMaxY;
	public static Image  background;
	public static Image tileSheet;
	public static int cacheOffsetX, cacheOffsetY;
	public static int[] effects;
	public static int regionCount;
	public static Image[] frameImages;
	public static Image bgImage;
	public static Graphics screenGraphics;//SPRITE LAYERS
	public static short[][] layerOffsets = {{95, 75, 0, 10, 20},{75, 50, 0}, {0, 100, 0}};
	public static short[][] parallaxSlope = {{-40, -30, -25, -25, -25},{-40, -30, -25}, {-40, -30, -25}};
	/**
	 * These are used as the x offsets of the parallax layers when they are drawn. scrollView sets
	 * them from the camera position.
	 */
	public static int[] blinkCounters = {0, 0, 0, 0, 0};
	public static int firstSpriteIndex, lastSpriteIndex;

	public static int[] bottomStripOffsets={64,16,116,116,116,16,16,0,0,0,24};
	public static Image alphaImage;
	public static Image alphaImageAlt;

	public static Image buttonImage;
	public static Image bgImage2;
	public static Image gaugeImage;

	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int budget; 
	
	public static final int[] keyCodes2={106,105,108,104,103,107,109};
	public static char[][] textTable;

	public static Image cloudImage;
	public static Image hudLeftRightImage;
	public static Image speedBarImage;
	public static Image[] bannerImages;
	public static Image carImage, boxImage;
	public static Image hudPartSevenImage;

	public final static int[] bubbleSizes={7,14,20,27,36};
	public static int clockX, speedBarX;
	public static int clockTextX;
		public static int[] countTable={0,0,0,0};
		public static int[] hitTable={0,0,0,0};
	
	public static boolean lightsEnabled;

	public static final void drawMarker(Graphics g, int centerX, boolean full) {
		int bottomY = screenHeight2;
		int topY = bottomY - 10;
		g.setColor(0x9ED0FF);
		// The full marker is a crossed square raised 1 px; otherwise a triangle points down to
		// bottomY.
		if (full) {
			topY--;
			g.fillRect(centerX - 5, topY, 10, 10);
			g.setColor(0x31228B);
			g.drawRect(centerX - 5, topY, 10, 10);
			g.drawLine(centerX - 5, topY, centerX + 5, topY + 10);
			g.drawLine(centerX + 5, topY, centerX - 5, topY + 10);
		} else {
			g.fillTriangle(centerX - 5, topY, centerX + 5, topY, centerX, bottomY);
			g.setColor(0x31228B);
			g.drawLine(centerX, bottomY, centerX - 5, topY);
			g.drawLine(centerX, bottomY, centerX + 5, topY);
			g.drawLine(centerX - 5, topY, centerX + 5, topY);
		}
	}

	public static final void drawScene(Graphics g)
	{
		// Screen offset of the wraparound seam in the cached background; the four draws below fill
		// the pieces on either side of it.
		int topLeftX = anchorX - cacheOffsetX * 16 - cameraOffsetX;
		int topLeftY = anchorY - cacheOffsetY * 16 - cameraOffsetY;
		int innerX = border << tileShift;
		int innerY = border << tileShift;
		// Clamped so that clipW and clipH never go negative.
		if (topLeftX > screenWidth - (innerX << 1)) {
			topLeftX = screenWidth - (innerX << 1);
		}
		if (topLeftY > screenHeight - (innerY << 1)) {
			topLeftY = screenHeight - (innerY << 1);
		}
		int clipW = screenWidth - (innerX << 1) - topLeftX;
		int clipH = screenHeight - (innerY << 1) - topLeftY;
		g.setColor(0);
		// Everything outside the play area stays black.
		g.fillRect(0,0,screenWidth,screenHeight);
		// the cached background wraps around, so it is drawn in up to four pieces
		if (topLeftX > 0 && topLeftY > 0) {
			setClipRect(g, innerX, innerY, topLeftX, topLeftY);
			g.drawImage(background, innerX - cacheOffsetX * 16 - cameraOffsetX, innerY - cacheOffsetY * 16 - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		if (topLeftX > 0 && clipH > 0) {
			setClipRect(g, innerX, innerY + topLeftY, topLeftX, clipH);
			g.drawImage(background, innerX - cacheOffsetX * 16 - cameraOffsetX, innerY + topLeftY, Graphics.TOP | Graphics.LEFT);
		}
		if (clipW > 0 && topLeftY > 0) {
			setClipRect(g, innerX + topLeftX, innerY, clipW, topLeftY);
			g.drawImage(background, innerX + topLeftX, innerY - cacheOffsetY * 16 - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		if (clipW > 0 && clipH > 0) {
			setClipRect(g, innerX + topLeftX, innerY + topLeftY, clipW, clipH);
			g.drawImage(background, innerX + topLeftX, innerY + topLeftY, Graphics.TOP | Graphics.LEFT);
		}
		setClipRect(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
		short[] hero = sprites[0];
		int heroPx = (hero[1] - 19) - ((camX << tileShift) + cameraOffsetX);
		int heroPyWrap = ((hero[2] - 19) - ((camY << tileShift) + cameraOffsetY)) % (mapHeight << tileShift);
		int heroPxWrap = heroPx % (mapWidth2 << tileShift);
		if (stage == 0) {
			screenGraphics.setColor(0x83ECFF);
		} else if (stage == 1) {
			screenGraphics.setColor(0x562640);
		} else {
			screenGraphics.setColor(0xC5C4B4);
		}
		screenGraphics.fillRect(0, 0, screenWidth - (innerX << 1), screenHeight - (innerY << 1));
		for (int i = layerCount - 1; i >= 0; i--) {
			// Base offset plus slope scaled by how far down the map the camera is; e.g. stage 0,
			// layer 0, halfway down: 95 + (-40 / 2) = 75. mapHeight must be nonzero here.
			int layerY = layerOffsets[stage][i] + (parallaxSlope[stage][i] * (camY << tileShift)) / (mapHeight << tileShift);
			screenGraphics.drawImage(frameImages[i], -layerScroll[i], layerY, Graphics.TOP | Graphics.LEFT);
			// Layer strips are 240 px wide, so once scrolled past 240 minus the visible width a
			// second copy is drawn at 240 - scroll to close the gap.
			if (layerScroll[i] > 240 - screenWidth + (innerX << 1)) {
				screenGraphics.drawImage(frameImages[i], 240 - layerScroll[i], layerY, Graphics.TOP | Graphics.LEFT);
			}
			// Screens wider than one strip need further copies, one per extra 240 px.
			if (screenWidth > 240) {
				int rem = screenWidth - (innerX << 1) - 240;
				int offset = 480;
				while (layerScroll[i] > 240 - rem) {
					screenGraphics.drawImage(frameImages[i], offset - layerScroll[i], layerY, Graphics.TOP | Graphics.LEFT);
					rem -= 240;
					offset += 240;
				}
			}
		}
		int regionIndex = 0;
		saveClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
		while (regionIndex < regionCount) {
			// packed tile rectangle: x1, y1, x2, y2 one byte each
			int pack = regions[regionIndex];
			// The shift is arithmetic, so an x1 of 128 or more comes out negative.
			int x1 = pack >> 24;
			int y1 = (pack >> 16) & 0xFF;
			int x2 = (pack >> 8) & 0xFF;
			int y2 = pack & 0xFF;
			// Rectangles that start right of or below the visible area are skipped.
			if (((x1 << tileShift) - cameraOffsetX < screenWidth) && ((y1 << tileShift) - cameraOffsetY < screenHeight)) {
				intersectClip(g, (x1 << tileShift) - cameraOffsetX + innerX, (y1 << tileShift) - cameraOffsetY + innerY,
						((x2 - x1 + 1) << tileShift), ((y2 - y1 + 1) << tileShift));
				g.drawImage(bgImage, innerX, innerY, Graphics.TOP | Graphics.LEFT);
			}
			regionIndex++;
		}
		// Any exception ends the tile pass silently; sprites and HUD are still drawn.
		try {
			int cols = tileSheet.getWidth() / 16;
			int mapRow = camY;
			int mapCol = camX;
			saveClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
			for (int row = 0; row <= cacheMaxY; row++) {
				int idx = (mapRow) * mapWidth2 + mapCol;
				for (int col = 0; col <= cacheMaxX; col++) {
					int cellX = (col + cacheOffsetX);
					// The cache is a ring of cacheMaxX + 1 columns; e.g. cacheMaxX 11, offset 5,
					// col 8 gives 13, which wraps to 1.
					if (cellX > cacheMaxX) {
						cellX = cellX - cacheMaxX - 1;
					}
					int cellY = (row + cacheOffsetY);
					if (cellY > cacheMaxY) {
						cellY = cellY - cacheMaxY - 1;
					}
					byte id = tileData[cellX][cellY];
					// Id 0 is empty, and ids above the stage limit are not drawn from the tile
					// sheet.
					if ((id <= tileLimits[stage]) && (id != 0)) {
						intersectClip(g, (col * 16 - cameraOffsetX) + innerX, (row * 16 - cameraOffsetY) + innerY, 16, 16);
						// Shifts the sheet so cell (id % cols, id / cols) lands in the 16x16 clip;
						// with 8 columns, id 10 is column 2, row 1.
						g.drawImage(tileSheet, (col - (id % cols)) * 16 - cameraOffsetX + innerX, (row - (id / cols)) * 16 - cameraOffsetY + innerY, Graphics.TOP | Graphics.LEFT);
					}
					idx++;
					if ((idx % mapWidth2) == 0) {
						idx -= mapWidth2;
					}
				}
				mapRow++;
				if (mapRow >= mapHeight) {
					mapRow = 0;
				}
			}
			saveClip(g, 0, 0, screenWidth2, screenHeight2);
		} catch (Exception e) {
		}
		saveClip(g, 0, 0, screenWidth, screenHeight);
		saveClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
		spriteIndex = 0;
		while (spriteIndex <= lastSpriteIndex) {
			short[] spr=sprites[spriteIndex];
			if(spr!=null){
			int xBias=0;
			int yBias=0;
			int rotation=0;
			int frame=spr[4];
			if(spriteIndex==0&&(spr[3] >= 5)){
			frame=spr[3]+5;
			}
			// the hero blinks while spr[22] is 2
			if(spriteIndex!=0||spr[22]!=2||(lastTickTime&128)!=0){
    		if(frame >= 0){
    		int firstPartEntry=3;
    		Image frameImg=spriteFrames[frame];
			short[][] parts=animationTable[frame];
    		short[] frameInfo=frameTable[frame];
    		// Facing 6 draws the frame with DirectGraphics horizontal flip.
    		int mirrored=(spr[5]==6?1:0);

    		// Determine sub-frame and source coordinates
    		int partIndex=0;
    		int xm=0,
    		ym=0
    		;
    		int partW, partH, xs, ys;
    				if(spriteIndex==0&&(frame==0)){
						partW=spr[8];
						partH=spr[9];
						ys=0;
						xs=0;
					}else{
			    		// frameInfo holds width and height first; sub-frame indices start at entry
			    		// 3, two entries per spr[6] step, and negative spr[6] uses the first.
			    		if(spr[6]>=0)	partIndex=frameInfo[firstPartEntry+(spr[6]<<1)];else partIndex=frameInfo[firstPartEntry];
						partW=parts[partIndex][2];
						partH=parts[partIndex][3];
						xs=parts[partIndex][0];
						ys=parts[partIndex][1];
						xm=parts[partIndex][4];
						ym=parts[partIndex][5];
					}
        	// Centres the frame on spr[1], spr[2] in world pixels, then converts to screen space.
        	int x=spr[1] -(frameInfo[0]>>1) -((camX << tileShift) + cameraOffsetX)+innerX;
        	int y=spr[2] -(frameInfo[1]>>1) -((camY << tileShift) + cameraOffsetY)+innerY;
    		if(spr.length>17&&frame==0){
    		int angle=spr[17];

        	// Tilts 15 degrees when spr[15] has the same sign as heroVelocity.
        	if((spr[15]<0)&&(heroVelocity<0))angle+=15;
    		if((spr[15]>0)&&(heroVelocity>0))angle+=-15;

        	if(!(mirrored==0)){
        	// Mirrored sprites turn the other way; 360 - 0 gives 360, which is folded back to 0.
        	angle=360-angle;
        	if(angle>=360)angle=0;
        	}
        	// The +14 moves each quadrant boundary 14 degrees lower, so 80 becomes 94 and is drawn
        	// with the 90-degree quadrant's rotation; angle/15 then picks a step of 0 to 5 for the
        	// shift.
        	angle+=14;
        	
        	if(angle>=360)angle-=360;
        	if(angle>=270){
        	angle-=270;
        	rotation=90;
        	yBias=0-frameImg.getWidth()+partW;
        	ys=-partW*(angle/15);
        	}else if(angle>=180){
        	angle-=180;
        	rotation=180;
        	int shift=partW*(angle/15);
        	if(!(mirrored==0))xs=shift;else{xBias=0-frameImg.getWidth()+partW;xs=-shift;}
        	}else if(angle>=90){
        	angle-=90;
        	rotation=270;
        	ys=partW*(angle/15);
        	}else{
        	rotation=0;
        	int shift=partW*(angle/15);
        	if(!(mirrored==0)){xBias=0-frameImg.getWidth()+partW;xs=-shift;}else xs=shift;
        	}	
    		}
    		if(!(mirrored==0)){
    		xm=0-(xm);
    		if(partW<frameInfo[0]&&frame==12)xBias-=(frameInfo[0]-partW);
    		if(frame==0x10){
    		if(partIndex==0)xBias=0-partW;else xBias=partW;
    		}
    		}
    		// Types 13 and 16 take their clip height from spr[9] instead of the sub-frame.
    		if(spr[0]==13||spr[0]==16){
    		partH=spr[9];
    		}
        	// Clips to one sub-frame so only that cell of the strip shows.
        	intersectClip(g, (xm+x), (ym+y), (partW),(partH));
        	DirectUtils.getDirectGraphics(g)
        	.drawImage(frameImg, (xBias-xs+xm+x), (yBias-ys+ym+y), Graphics.TOP | Graphics.LEFT, (mirrored==0x1?DirectGraphics.FLIP_HORIZONTAL:0)|rotation);
			if(spriteIndex==0){
			intersectClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
			}
			// Spark lines are drawn only for type 13 within a screen width horizontally and 160 px
			// vertically of the hero.
			if(spr[0]==13&&(Math.abs(spr[1]-hero[1]) < screenWidth)
						&& (Math.abs(spr[2]-hero[2]) < 160))
			{
				int rx = spr[1]-((camX << tileShift) + cameraOffsetX), 
				ry = spr[2]-((camY << tileShift) + cameraOffsetY);
					if((spr[3] == 5 || spr[3] == 2))
					{
					drawSparkLine(g, rx-47,ry+2,rx,ry-30);
					drawSparkLine(g, rx+46,ry,rx,ry-30);
					if((spr[3] == 2))
					drawSparkLine(g, rx,ry-30,cursorX-((camX << tileShift) + cameraOffsetX), cursorY-((camY << tileShift) + cameraOffsetY));
					}
			}
			}
    	}
			// Once the hero has been drawn, or skipped while it blinks, the loop resumes at
			// firstSpriteIndex, so sprites 1 to firstSpriteIndex - 1 are not drawn in that pass.
			if(spriteIndex==0)
			{
			spriteIndex=firstSpriteIndex-1;
			}
        }
			spriteIndex++;
		}
		saveClip(g, innerX, innerY, screenWidth2 - (innerX << 1), screenHeight2 - (innerY << 1));
		if(flashTimer2>0){
        int 
        x=(hero[1]-19)-((camX << tileShift) + cameraOffsetX),
        y=(hero[2]-21)-((camY << tileShift) + cameraOffsetY);
        if(hero[5]==6){
		x-=7;
		g.drawImage((flashTimer2&128)!=0?buttonImage:bgImage2, x+7+innerX, (y+40)+innerY, Graphics.TOP | Graphics.LEFT);
		g.drawImage((flashTimer2&128)!=0?buttonImage:bgImage2, x+25+innerX, (y+50)+innerY, Graphics.TOP | Graphics.LEFT);
		}else {
		g.drawImage((flashTimer2&128)!=0?buttonImage:bgImage2, x+7+innerX, (y+50)+innerY, Graphics.TOP | Graphics.LEFT);
		g.drawImage((flashTimer2&128)!=0?buttonImage:bgImage2, x+25+innerX, (y+40)+innerY, Graphics.TOP | Graphics.LEFT);
		}
        }
		// Height of the bottom strip: camera bottom in pixels, minus mapBlocksHigh rows of 8 scaled
		// by tileShift, plus a per-level offset.
		int windowH = (camY << tileShift) + cameraOffsetY + screenHeight -
						(mapBlocksHigh * 8 << tileShift)+bottomStripOffsets[currentLevel]-(innerY);
		
		if(windowH>0&&(currentLevel<=6||(currentLevel==10))) {
			// scrolling strip along the bottom of the screen
			int stripWidth = currentLevel>3&&!(currentLevel==10)?alphaImageAlt.getWidth():alphaImage.getWidth();
			// Reduces animTick into [0, stripWidth); Java division truncates toward zero, so with
			// stripWidth 40, 95 becomes 15 and -5 stays -5 until the next line makes it 35.
			animTick+=-stripWidth*(animTick/stripWidth);
			if(animTick<0)animTick+=stripWidth;
			for(int i=-animTick;i<screenWidth;i+=stripWidth)
			g.drawImage(currentLevel>3&&!(currentLevel==10)?alphaImageAlt:alphaImage, i,screenHeight-windowH,Graphics.TOP | Graphics.LEFT);
			}
		if (loopState == 1) {
			int gaugeX = cameraTargetX - ((camX << tileShift) + (cameraOffsetX)) + ((innerX));
			int gaugeY = cameraTargetY - ((camY << tileShift) + (cameraOffsetY)) + ((innerY));
			g.drawImage(gaugeImage, gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		}
		saveClip(g, 0, 0, screenWidth2, screenHeight2);
		for (int idx = 0 ; idx < 3; idx++) {
			// Drawn while any part is still right of the left edge.
			if (bannerX[idx] > -bannerWidths[idx]) {
				setClipRect(g, bannerX[idx], bannerY[idx], bannerWidths[idx], bannerHeights[idx]);
				g.drawImage(bannerImages[idx], bannerX[idx] - countTable[idx], bannerY[idx] - hitTable[idx], 0);
				setClipRect(g, 0, 0, screenWidth, screenHeight);
			}
		}
		if (bannerY[3] > -bannerHeights[3]) {
			int clampY = bannerY[3];
			int maxClamp = screenHeight - bannerHeights[3] - 12;
			// mirror the position above the limit so it bounces back
			if (clampY < maxClamp) {
				clampY = (maxClamp << 1) - clampY;
			}
			setClipRect(g, bannerX[3], clampY, bannerWidths[3], bannerHeights[3]);
			g.drawImage(bannerImages[3], bannerX[3] - countTable[3], clampY - hitTable[3], 0);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
		}
		
		g.drawImage(cloudImage, clockX, 0,0);
		if(duelRound>0&&duelCriterion!=2&&clockMillis<10000L&&(lastTickTime&256)!=0){//Timer
		g.setColor(0xF08080);
		g.fillRect(clockTextX-2, 6, 30, 12);
		}
		drawChars(g,2,timeText,0,timeText.length,clockTextX,8);
		// Size index is flashTimer / 64 - 1, capped at 4; flashTimer 200 gives index 2, a 40 px
		// wide bar.
		int bubble = flashTimer >> 6;
		if (bubble > 0) {
			if (--bubble > 4) {
				bubble = 4;
			}
			setClipRect(g, ((screenWidth >> 1) - bubbleSizes[bubble]), 1, (bubbleSizes[bubble]<<1),4);
			g.drawImage(speedBarImage, speedBarX, 1, 0);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
		}
		
		short curHp = hero[20];
		short maxHp = hero[21];
		// Shift binds looser than minus, so this is (screenHeight - maxHp * iconHeight) / 2, which
		// centres the icon column; e.g. 208 - 4 * 12 = 160, so it starts at 80.
		int iconY = screenHeight - (maxHp * cursorImage.getHeight()) >> 1;
		for (int idx = 1; idx <= maxHp ; idx++) {
			// Slots below curHp are full; the slot at curHp blinks while alarmActive is set; slots
			// above are empty.
			if (idx < curHp) {
				g.drawImage(cursorImage, 2, iconY, 0);
			} else if (curHp == idx && idx > 0) {
				if (alarmActive > 0) {
					if ((lastTickTime & 128) > 0L) {
						g.drawImage(hudPartSevenImage, 2, iconY, 0);
					} else {
						g.drawImage(cursorImage, 2, iconY, 0);
					}
				} else {
					g.drawImage(cursorImage, 2, iconY, 0);
				}
			} else {
				g.drawImage(boxImage, 2, iconY, 0);
			}
			iconY += cursorImage.getHeight();
		}
		if (stage == 2) {
			if (alarmTimer > 0) {
				// Shown in units of 1024; an alarmTimer of 5120 reads "5".
				String timerStr = String.valueOf(alarmTimer >> 10);
				g.setColor(0x4B58B8);
				int timerWidth = measureString(2, timerStr);
				g.fillRect((screenWidth - 17), 38, timerWidth+4, 16);
				drawChars(g,2, timerStr.toCharArray(), 0, timerStr.length(), (screenWidth - 15), 41);
			}
		}
		
		if (barPosition[1] > barTarget[1]) {
			g.drawImage(hudLeftRightImage, (screenWidth - 61 - (barPosition[1]-1)), 3, 0);
			drawChars(g,2,digitBuffers[1],0,digitCounts[1], (screenWidth - 61 - (barPosition[1]-1)) + 18, 5);			
			if (labelIndex[1] != -1) {
				g.setColor(0x4B58B8);
				// itemTextIds holds 103 to 109, so subtracting 103 gives a itemTexts row from 0 to
				// 6.
				char[] label = itemTexts[itemTextIds[labelIndex[1]]-103];
				int width = measureText(0, label, 0, label.length);
				g.fillRect((screenWidth - width - (4)), 17, (width+4), 12);
				drawChars(g,0, label, 0, label.length, screenWidth - (width + 2), 20);
			}
		}
		if (barPosition[0] > barTarget[0]) {
			g.drawImage(hudLeftRightImage, (barPosition[0] - 18 - 1), 3, 0);
			setClipRect(g, barPosition[0]+1, 3, 19, 16);
				// carImage frames are 19 px apart; dirtyFlag / 64 picks the frame, e.g. 130 shifts
				// by 38.
				g.drawImage(carImage, (barPosition[0]+1 - (20-1)*(dirtyFlag>>6)), 3, 0);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
			drawChars(g,2,digitBuffers[0],0,digitCounts[0], barPosition[0] + 19, 5);// printing digits
		}
	}

	public static final void drawTileRows(Graphics g,int x,int y,Image img,int tileSize,byte[] tiles,int start,int count,int width){
		int rows = count / width;
		int yy = 0;
		int cols = img.getWidth() / tileSize;
		for ( int j = 0; j < rows; j++){
			int xx = 0;
			for ( int k = 0; k < width; k++){
				g.setClip(x + xx, y + yy, tileSize, tileSize);
				// Bytes are masked to 0 to 255; count / width whole rows are drawn and any
				// leftover entries are ignored.
				int tile = tiles[start++]&0x00FF;
				g.drawImage(img, x + xx-(tileSize*(tile%cols)), y + yy-(tileSize*(tile/cols)), Graphics.TOP | Graphics.LEFT);
				xx += tileSize;
			}
			yy += tileSize;
		}
		intersectClip(g, 0, 0, screenWidth2, screenHeight2);
	}

	public static final void vibrate(int par, int eventDuration){
	}

	public static final void idle(){
	}

	public static final void setLightLevel(int level){
		// Does nothing unless lights are enabled; exceptions from DeviceControl are ignored.
		if(!lightsEnabled)return;
		try{
			DeviceControl.setLights(0,level);
		}catch(Exception e){}
	}
	/**
	 * Ignores lightsEnabled, so lights are switched off either way.
	 */
	public static final void turnOffLights(){
		try{
			DeviceControl.setLights(0,0);
		}catch(Exception e){}
	}

	/**
	 * Blocks the caller for about dur ms, jittering by 0 to 7 px every 10 ms; offsets above 8
	 * jitter downward. The original offsets are restored afterwards.
	 */
	public static final void shakeScreen(int dur){
		vibrate(80,(dur>>1));
		int baseX=cameraOffsetX;
		int baseY=cameraOffsetY;
		for(;dur>0;dur-=10){
			int jitter=random.nextInt()&7;
			cameraOffsetX=baseX+(baseX>8?-jitter:jitter);
			cameraOffsetY=baseY+(baseY>8?-jitter:jitter);
			flushRepaint();
			try{
				Thread.sleep(10L);
			}catch(Exception e){}
		}
		cameraOffsetX=baseX;
		cameraOffsetY=baseY;
	}
	public static final void endRound(){
	setPlayerState(10);
	nextState=14;
	// Only positive accumulated amounts are folded into the totals.
	if(accumulated[0]>0){
		lastValues[0]+=accumulated[0];
		accumulated[0]=0;
	}
	if(accumulated[1]>0){
		lastValues[1]+=accumulated[1];
		accumulated[1]=0;
	}
	// Order is second total, first total, clockTotalSeconds, then 0.
	resultValues=new int[]{lastValues[1],lastValues[0],clockTotalSeconds,0};
	heroVelocity=0;
	velocityY=0;
	playSound(5);
	}
    public static final int GAME_STATE_TRANSITION = 4;

    /**
     * Toggles between 0 and 1.
     */
    public static int blinkPhase = 0x0;
    public static Image keyIcon;
    public static Image menuButtonImage;
    public static Image menuBgTile;
    public static Image[] sizeIcons;
    public static Image[] onOffIcons;

    public static int bgPhase;
    public static int bgSpeedX;
    public static int bgSpeedY;
    public static int bgScrollX;
    public static int bgScrollY;
    public static int jitterX;
    public static int jitterY;
    public static int menuHoldTicks;
    public static int animOffset;
    public static int cursorRow2;
    public static int menuDirty;
    public static boolean flashEnabled;
    public static boolean godMode;

    public static int difficulty;

    /**
     * 160 sets bits 5 and 7, so loadMenuImages builds actionMap as {26, 28}, followed by six
     * zeros.
     */
    // bit mask of the rows shown in the options menu
    public static int menuFlags = 0x00A0;

    public static char[][] charTable;
    public static int[] indexTable; // start offsets of the chunks in the open resource file

    public static DataInputStream inputStream;
    /**
     * -1 means no file is open.
     */
    public static int streamPosition = -1;
    public static String currentResource;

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
        final int tileSize = (menuBgTile != null ? menuBgTile.getWidth() : 80);

        if (state == GAME_STATE_TRANSITION || true)
        {
            // The high nibble of bgPhase counts frames left to wait, and the low bits hold the
            // phase 1 to 4. After each step the count is 4, so the velocity changes every fifth
            // frame.
            if ((bgPhase & 0xF0) > 0)
                bgPhase -= 0x10;
            else
            {
                // Phase 1 raises the x speed to 8, phase 2 raises the y speed to 8, phase 3 lowers
                // x to -8, and phase 4 lowers y to -8 and wraps to phase 1. Any other low value,
                // including the starting 0, acts as phase 4.
                if (bgPhase == 0x01)
                {
                    ++bgSpeedX;
                    if (bgSpeedX == 8)
                        ++bgPhase;
                }
                else if (bgPhase == 0x02)
                {
                    ++bgSpeedY;
                    if (bgSpeedY == 8)
                        ++bgPhase;
                }
                else if (bgPhase == 0x03)
                {
                    --bgSpeedX;
                    if (bgSpeedX == -8)
                        ++bgPhase;
                }
                else
                {
                    --bgSpeedY;
                    if (bgSpeedY == -8)
                        bgPhase = 0x01;
                }

                bgPhase += 0x40; //4 frames in-between
            }

            bgScrollX += bgSpeedX;
            bgScrollY += bgSpeedY;

            // Keeps the offset in (-tileSize, 0] so the first tile starts at or left of the screen
            // edge. One correction is enough only while the speed stays within tileSize, and speeds
            // here never exceed 8.
            if (bgScrollX <= -(tileSize))
                bgScrollX += (tileSize);
            else if (bgScrollX > 0)
                bgScrollX -= (tileSize);

            if (bgScrollY <= -(tileSize))
                bgScrollY += (tileSize);
            else if (bgScrollY > 0)
                bgScrollY -= (tileSize);
        }

        // Both images are tiled at menuBgTile's width, so transitionBgTile must have the same
        // width.
        for (int y = bgScrollY; y < screenHeight; y += tileSize)
        {
            for (int x = bgScrollX; x < screenWidth; x += tileSize)
            {
                if (state == GAME_STATE_TRANSITION)
                {
                    if (transitionBgTile != null)
                    {
                        g.drawImage(transitionBgTile,
                                    x,
                                    y,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        // The fallback is a 2x2 checker of 40-pixel squares, matching the fallback
                        // tileSize of 80.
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
                    if (menuBgTile != null)
                    {
                        g.drawImage(menuBgTile,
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

        int rowY = -30 + ((screenHeight2 + 30 - menuLogo.getHeight() - bottomBarImage.getHeight()) >> 1);
        // With screenWidth2 176, leftX is 4 and columnX is 89, so the 83-pixel item column keeps
        // the same margin on the right as the logo on the left.
        int leftX = (screenWidth2 - 160) >> 2;
        int columnX = screenWidth2 - leftX - 83;

        if (subMenu == 0)
        {
            if (cursorIcon == null)
                return;

            // When showFirst is false, item 0 is skipped and the rows start from item 1.
            boolean showFirst = !(levelData[0][11] == 0 && lastMode != 1);
            int logoY = rowY;

            // In mode 1, a menuIndex of -1 slides the logo itself.
            if (mode != 1)
                g.drawImage(menuLogo, leftX, logoY, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(menuLogo, menuIndex == -1 ? menuOffset : leftX, logoY, Graphics.TOP | Graphics.LEFT);

            g.drawImage(keyIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(bottomBarImage, 0,
                        screenHeight2 - bottomBarImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);

            // Mode 0 shows all 7 items. Other modes show the first menuIndex items and then slide
            // in the next one at menuOffset, horizontally in mode 1 and vertically in mode 2.
            int itemsShown = (mode == 0) ? 7 : menuIndex;
            int i = showFirst ? 0 : 1;
            while (i < itemsShown)
            {
                int itemX = columnX + ((83 - itemImages[i].getWidth()) >> 1);

                // Flips once per drawn item on frames where the background counter is zero.
                if ((bgPhase & 0xF0) == 0)
                    blinkPhase = 1 - blinkPhase;

                // mainMenuCursor is the index of the highlighted item; highlighting happens only in
                // mode 0.
                if (i == mainMenuCursor && mode == 0)
                {
                    // selected item: cursor arrows on both sides joined by sparks
                    int rightX = columnX - 5 + ((83 + itemImages[i].getWidth()) >> 1);
                    g.drawImage(itemImages[i], itemX, rowY, Graphics.TOP | Graphics.LEFT);

                    // arrowY centres the cursor icon vertically on the item. The mirrored copy at
                    // rightX starts 5 pixels inside the item's right edge.
                    int arrowY = (itemImages[i].getHeight() - cursorIcon.getHeight()) / 2;
                    drawSparkLine(g, itemX + 4, rowY + arrowY + 2, rightX, rowY + arrowY);
                    drawSparkLine(g, itemX + 4, rowY + arrowY + cursorIcon.getHeight() - 2, rightX, rowY + 28 - 2);

                    g.drawImage(cursorIcon, itemX, rowY + arrowY, Graphics.TOP | Graphics.LEFT);
                    DirectUtils.getDirectGraphics(g).drawImage(cursorIcon, rightX, rowY + arrowY,
                                                               Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                else
                {
                    // The offsets are -4..4 and -2..2, rerolled every frame, so unselected items
                    // shake.
                    jitterX = random.nextInt() % 5;
                    jitterY = random.nextInt() % 3;
                    g.drawImage(itemImages[i], itemX + jitterX, rowY + jitterY, Graphics.TOP | Graphics.LEFT);
                }

                i++;
                rowY += 28;
            }

            // item sliding in
            if (mode == 1 && itemsShown >= 0)
                g.drawImage(itemImages[i], menuOffset, rowY, Graphics.TOP | Graphics.LEFT);
            else if (mode == 2)
                g.drawImage(itemImages[i], columnX + ((83 - itemImages[i].getWidth()) >> 1), menuOffset, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            //must find the widest label and the widest value icon
            int maxLabelWidth = 0;
            for (int i = 0; i < optionLabels.length; ++i)
            {
                if (optionLabels[i].getWidth() > maxLabelWidth)
                    maxLabelWidth = optionLabels[i].getWidth();
            }

            int maxIconWidth = 0;
            for (int i = 0; i < onOffIcons.length; ++i)
            {
                if (onOffIcons[i].getWidth() > maxIconWidth)
                    maxIconWidth = onOffIcons[i].getWidth();
            }
            for (int i = 0; i < sizeIcons.length; ++i)
            {
                if (sizeIcons[i].getWidth() > maxIconWidth)
                    maxIconWidth = sizeIcons[i].getWidth();
            }

            // With room for the logo plus the widest label, the widest value and 8 pixels, the
            // logo is shown. marginX is a quarter of the free space, used both as the left margin
            // and as the gap after the logo. For width 176, labels 60, values 30 and logo 40, the
            // free space is 38, marginX is 9 and the labels start at 58. Otherwise there is no
            // logo, and the block is centred with a 4-pixel gap.
            boolean showLogo = (screenWidth2 - maxLabelWidth - maxIconWidth - 8 - menuLogo.getWidth()) > 0;

            int marginX;
            int labelX;
            if (showLogo)
            {
                marginX = (screenWidth2 - maxLabelWidth - maxIconWidth - 8 - menuLogo.getWidth()) >> 2;
                labelX = (marginX << 1) + menuLogo.getWidth();
            }
            else
            {
                marginX = (screenWidth2 - maxLabelWidth - 4 - maxIconWidth) >> 1;
                labelX = marginX;
            }

            maxLabelWidth += 4;

            if (showLogo)
                g.drawImage(menuLogo, marginX, rowY, Graphics.TOP | Graphics.LEFT);

            g.drawImage(bottomBarImage, 0,
                        screenHeight2 - bottomBarImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuButtonImage, screenWidth2 - menuButtonImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);

            int topY = rowY;
            int cursorRightX = labelX + maxLabelWidth + maxIconWidth;

            // menuCount counts the visible rows including the last one, so optionCursor runs from 0
            // to menuCount - 1, with rows 23 pixels apart.
            menuCount = 1;
            int valueOffsetY = 1;

            if ((menuFlags & 0x01) != 0)
            {
                g.drawImage(optionLabels[0], labelX, rowY, Graphics.TOP | Graphics.LEFT);
                // Icon 0 means on and icon 1 means off. Music and sound show on only when soundEnabled
                // is also set.
                g.drawImage(onOffIcons[soundEnabled & musicEnabled ? 0 : 1],
                            labelX + maxLabelWidth, rowY + valueOffsetY, Graphics.TOP | Graphics.LEFT);
                rowY += 23;
                menuCount++;
            }

            if ((menuFlags & 0x02) != 0)
            {
                g.drawImage(optionLabels[1], labelX, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(onOffIcons[soundEnabled & audioEnabled ? 0 : 1],
                            labelX + maxLabelWidth, rowY + valueOffsetY, Graphics.TOP | Graphics.LEFT);
                rowY += 23;
                menuCount++;
            }

            if ((menuFlags & 0x04) != 0)
            {
                // volume bar
                g.drawImage(optionLabels[2], labelX, rowY, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xFF8032);
                g.fillRect(labelX + optionLabels[2].getWidth() + 8, rowY + 5, 22, 3);

                // The track is 22 pixels long; a volume of 50 puts the knob centre at 11.
                int knobX = labelX + optionLabels[2].getWidth() + 8 + volume * 22 / 100;
                g.setColor(0xFFC052);
                g.fillRect(knobX - 2, rowY + 2, 4, 8);

                rowY += 23;
                menuCount++;
            }

            if ((menuFlags & 0x08) != 0)
            {
                g.drawImage(optionLabels[3], labelX, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(onOffIcons[vibraOn ? 0 : 1],
                            labelX + maxLabelWidth, rowY + 1, Graphics.TOP | Graphics.LEFT);
                rowY += 23;
                menuCount++;
            }

            if ((menuFlags & 0x10) != 0)
            {
                g.drawImage(optionLabels[4], labelX, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(onOffIcons[lightsEnabled ? 0 : 1],
                            labelX + maxLabelWidth, rowY + 1, Graphics.TOP | Graphics.LEFT);
                rowY += 23;
                menuCount++;
            }

            if ((menuFlags & 0x20) != 0)
            {
                g.drawImage(optionLabels[5], labelX, rowY, Graphics.TOP | Graphics.LEFT);
                // border indexes sizeIcons directly, so it must stay within that array's length,
                // including values restored by loadPrefs.
                g.drawImage(sizeIcons[border],
                            labelX + maxLabelWidth - 1, rowY + valueOffsetY, Graphics.TOP | Graphics.LEFT);
                rowY += 23;
                menuCount++;
            }

            if ((menuFlags & 0x40) != 0)
            {
                g.drawImage(optionLabels[6], labelX, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(onOffIcons[godMode ? 0 : 1],
                            labelX + maxLabelWidth, rowY + valueOffsetY, Graphics.TOP | Graphics.LEFT);
                rowY += 23;
                menuCount++;
            }

            // the last row has no value icon, so the right arrow sits just after its label
            if (optionCursor == menuCount - 1)
                cursorRightX = labelX + optionLabels[7].getWidth();

            // last option
            g.drawImage(optionLabels[7], labelX, rowY, Graphics.TOP | Graphics.LEFT);

            final int gapY = 7;
            g.drawImage(cursorIcon, labelX - 5, topY + optionCursor * 23 - gapY, Graphics.TOP | Graphics.LEFT);
            DirectUtils.getDirectGraphics(g).drawImage(cursorIcon, cursorRightX, topY + optionCursor * 23 - gapY,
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
            int skipCount;
            int i;
            int len;
            int code;
            char[] buffer;

            /* read n strings */
            charTable = new char[din.read() & 0x000000FF | (din.read() & 0x000000FF) << 8][];

            int messageMaxLen = din.read() & 0x000000FF | (din.read() & 0x000000FF) << 8;

            // triples of (first code, code count, first char)
            int ranges[] = new int[din.read() * 3];

            for (i = 0; i < ranges.length; i += 3)
            {
                ranges[i] = din.read() & 0x000000FF;
                ranges[i + 1] = din.read() & 0x000000FF;

                ranges[i + 2] = (din.read() & 0x000000FF) | ((din.read() & 0x000000FF) << 8);
            }

            din.read();
            din.read();
            skipCount = din.read() & 0x000000FF | (din.read() & 0x000000FF) << 8;

            for (i = 0; i < (skipCount << 1); ++i)
            {
                din.read();
            }

            buffer = new char[messageMaxLen];

            /* read n strings, each terminated by 0xFF, and decode */
            for (i = 0; i < charTable.length; i++)
            {
                len = 0;
                while ((code = din.read() & 0x000000FF) != 0x000000FF)
                {
                    int r;
                    // Finds the first range holding the byte. With range (10, 5, 0x0410), byte 12
                    // decodes to 0x0412.
                    for (r = 0; r < ranges.length && ((code < ranges[r]) || (code >= (ranges[r] + ranges[r + 1]))); r += 3)
                    {
                    }

                    // A byte in no range, or a string longer than messageMaxLen, throws here. The
                    // catch ends loading and leaves the remaining entries of charTable null.
                    buffer[len++] = (char) (code - ranges[r] + ranges[r + 2]);
                }

                charTable[i] = new char[len];
                System.arraycopy(buffer, 0, charTable[i], 0, len);
            }

            din.close();
        }
        catch (Exception e)
        {
        }
    }

    public static final char[] getText(int id)
    {
        // charTable is allocated before the strings are decoded, so a load that fails partway is
        // not retried.
        if (charTable == null)
        {
            loadText("/text.bin");
        }
        return charTable[id];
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
            is = (midlet.getClass()).getResourceAsStream(filename);
            sb = new StringBuffer();

            int b = 0;

            while ((b = is.read()) != -1)
            {
                sb.append((char) b);
            }

            is.close();
        }
        catch (Exception ex)
        {
        }

        byte[] result = new byte[sb.length()];
        int i;

        for (i = result.length - 1; i >= 0; i--)
        {
            result[i] = (byte) sb.charAt(i);
        }

        return result;
    }

    public static final Image loadImage(String filename, int index)
    {
        byte[] data = readBytes(filename, index);

        if (data == null || data.length == 0)
            return null;

        return Image.createImage(data, 0, data.length);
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
            inputStream = new DataInputStream(midlet.getClass().getResourceAsStream(filename));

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
            boolean openedHere = false;
            String lastResource = currentResource;

            // A different file is opened only for this read. openedHere marks that it must be
            // closed afterwards and the previously open file reopened, so a caller streaming one
            // file can read from another in between.
            if (inputStream == null || streamPosition == -1
                || !filename.equals(lastResource))
            {
                openResource(filename);
                openedHere = true;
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
            inputStream.skipBytes(start - streamPosition);

            data = new byte[end - start];

            inputStream.readFully(data);

            // The next call relies on streamPosition equalling the bytes consumed to decide
            // whether to skip or rewind.
            streamPosition = end;

            if (openedHere)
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
            data[index++] = (vibraOn) ? bOne : bZero;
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
                    vibraOn = (data[index++] == 1);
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
        catch (Exception ex)
        {
        }
    }

    /**
     * Writes little-endian, the same order openResource reads, and advances index[0] in place.
     * 0x12345678 is written as 78 56 34 12.
     */
    public static final void writeInt(byte[] buffer, int[] index, int value)
    {
        buffer[index[0]++] = (byte) (value & 0xFF);
        buffer[index[0]++] = (byte) ((value >> 8) & 0xFF);
        buffer[index[0]++] = (byte) ((value >> 16) & 0xFF);
        buffer[index[0]++] = (byte) ((value >> 24) & 0xFF);
    }
   public static boolean gameActive;
   // Highest tile index per stage that is grouped into regions
   public static final int[] regionTileLimit = {56, 33, 28};
   // Tiles per row in the tile sheet, per stage
   public static final int[] tileSheetColumns = {8, 9, 7};
   public static byte[] blockIndex;
   public static byte[][] tileData;
   public static boolean cameraDirty;
   public static int[] regions;
   /**
    * Per-stage y offsets of the parallax layers. Stage 0 has five entries and the others three, so
    * layerCount must not exceed the row length for the current stage.
    */
   public static short[][] layerOffsetsY = {{95, 75, 0, 10, 20}, {75, 50, 0}, {0, 100, 0}};
   public static int borderTiles;

   /**
    * Writes flags, levelData, the name, lives and two sprite values into one record. loadProgress
    * reads them back in exactly this order. A mode other than 1 leaves the store empty instead.
    */
   public static final void saveProgress(int mode) {
      RecordStore store = null;
      // All fields must fit in 700 bytes. An overflow throws here, outside the try, so it leaves
      // this method.
      byte[] buffer = new byte[700];
      int[] position = new int[]{0};

      // Totals over the first 11 levels of levelData columns 6, 5 and 4.
      flags[7] = flags[5] = flags[6] = flags[9] = 0;

      for(int level = 0; level < 11; ++level) {
         flags[7] += levelData[level][6];
         flags[5] += levelData[level][5];
         flags[9] += levelData[level][4];
      }

      // This is an integer average, so a sum of 50 gives 4.
      flags[6] = flags[5] / 11;

      for(int i = 0; i < flags.length; ++i) {
         writeInt(buffer, position, flags[i]);
      }

      for(int i = 0; i < levelData.length; ++i) {
         for(int j = 0; j < levelData[i].length; ++j) {
            writeInt(buffer, position, levelData[i][j]);
         }
      }

      // The length is stored in one byte and read back as 0..255, so a name longer than 255 would
      // not round-trip.
      buffer[position[0]++] = (byte)playerName.length();
      char[] nameChars = playerName.toCharArray();

      for(int i = 0; i < playerName.length(); ++i) {
         // Only the low 8 bits of each char are kept.
         buffer[position[0]++] = (byte)nameChars[i];
      }

      writeInt(buffer, position, lives);
      // Without sprites, the defaults 0 and 1 are written.
      buffer[position[0]++] = sprites != null ? (byte)sprites[0][19] : 0;
      buffer[position[0]++] = sprites != null ? (byte)sprites[0][21] : 1;

      try {
         store = RecordStore.openRecordStore("game", true);
         // The store is deleted and recreated so the save is its only record and gets ID 1, which
         // loadRecord reads.
         if (store.getNumRecords() > 0) {
            closeStore(store);
            RecordStore.deleteRecordStore("game");
            store = RecordStore.openRecordStore("game", true);
         }

         // This path returns before savePrefs, so prefs are not saved when the progress is
         // cleared.
         if (mode != 1) {
            musicOn = false;
            store.closeRecordStore();
            return;
         }

         store.addRecord(buffer, 0, position[0]);
         closeStore(store);
         musicOn = true;
      } catch (Exception e) {
         closeStore(store);
      }

      // Also reached after a store failure.
      savePrefs();
   }

   public static final byte[] loadRecord() {
      RecordStore store = null;

      try {
         // Because of the create flag, a missing store is created empty. getRecord(1) then throws
         // and null is returned.
         store = RecordStore.openRecordStore("game", true);
         byte[] record = store.getRecord(1);
         closeStore(store);
         musicOn = true;
         return record;
      } catch (Exception e) {
         closeStore(store);
         return null;
      }
   }

   /**
    * Reads four bytes low byte first and advances the shared position by 4.
    */
   public static final int readInt(byte[] data, int[] position) {
      return data[position[0]++] & 255 | (data[position[0]++] & 255) << 8 | (data[position[0]++] & 255) << 16 | (data[position[0]++] & 255) << 24;
   }

   /**
    * Fields must be read in the order saveProgress wrote them. A missing record makes data null,
    * so data.length throws and -1 is returned. Fields read before a failure stay overwritten.
    * loadPrefs runs in both cases.
    */
   public static final int loadProgress() {
      boolean failed = false;

      try {
         byte[] data = loadRecord();
         int length = data.length;
         int[] position = new int[]{0};

         for(int i = 0; i < flags.length; ++i) {
            flags[i] = readInt(data, position);
         }

         for(int i = 0; i < levelData.length; ++i) {
            for(int j = 0; j < levelData[i].length; ++j) {
               levelData[i][j] = readInt(data, position);
            }
         }

         int nameLength = data[position[0]++] & 255;
         StringBuffer name = new StringBuffer(nameLength);

         for(int i = 0; i < nameLength; ++i) {
            name.append((char)data[position[0]++]);
         }

         playerName = name.toString();
         lives = readInt(data, position);
         // The bytes are masked, so these values come back as 0..255.
         sprites[0][19] = (short)(data[position[0]++] & 255);
         sprites[0][21] = (short)(data[position[0]++] & 255);
      } catch (Exception e) {
         failed = true;
      }

      loadPrefs();
      return failed ? -1 : 0;
   }

   /**
    * A non-numeric property throws NumberFormatException, which is not caught here.
    */
   public static final void loadAppProperties() {
      String musicVolume = ((MIDlet)midlet).getAppProperty("MusicVolume");
      if (musicVolume != null) {
         volume = Integer.parseInt(musicVolume);
      }

      String leftSoftKey = ((MIDlet)midlet).getAppProperty("SoftkeyL");
      if (leftSoftKey != null) {
         keyCodes[0] = Integer.parseInt(leftSoftKey);
      }

      String rightSoftKey = ((MIDlet)midlet).getAppProperty("SoftkeyR");
      if (rightSoftKey != null) {
         keyCodes[1] = Integer.parseInt(rightSoftKey);
      }
   }

   // Integer square root by Newton's method, starting from a power-of-two estimate
   public static final int intSqrt(int value) {
      // Also returns 1 for 0 and for negative input.
      if (value <= 1) {
         return 1;
      }

      // This picks a shift so that 1 << shift is at least the root. For 100, rest 99 gives shift
      // 3, then 99 >> 4 = 6 > 3 gives shift 4, so the estimate is 16.
      int shift = 1;
      int rest = value - 1;
      if (rest > 65535) {
         shift += 8;
         rest >>= 16;
      }

      if (rest > 255) {
         shift += 4;
         rest >>= 8;
      }

      if (rest > 15) {
         shift += 2;
         rest >>= 4;
      }

      if (rest > 3) {
         shift++;
      }

      int estimate = 1 << shift;
      int next = estimate + (value >> shift) >> 1;
      // The loop ends once the estimate stops shrinking, which gives the floor root. For 100: 16,
      // then 11, then 10, and 10 is returned.
      while(next < estimate) {
         estimate = next;
         next = estimate + value / estimate >> 1;
      }

      return estimate;
   }

   // The map is stored as 8x8 tile blocks
   public static final int tileAt(int index) {
      // index is row * mapWidth2 + column. Rows past the map wrap vertically. A small negative
      // index gives a negative column, which wraps to the end of row 0.
      int row = index / mapWidth2;
      int column = index % mapWidth2;
      if (row >= mapHeight) {
         row %= mapHeight;
      }

      if (column < 0) {
         column += mapWidth2;
      }

      // With mapBlocksWide 45, row 10 and column 19 give block 1 * 45 + 2 = 47 and byte 2 * 8 + 3 = 19
      // within it.
      int block = row / 8 * mapBlocksWide + column / 8;
      return mapData[blockMap[block]][row % 8 * 8 + column % 8] & 255;
   }

   /**
    * Refills every cell of the tile buffer and resets the ring offsets to 0, so buffer cell (c, r)
    * again shows map tile (camX + c, camY + r).
    */
   public static final void redrawView() {
      cacheOffsetY = cacheOffsetX = 0;
      if (background == null) {
         background = Image.createImage((cacheMaxX + 1) * 16, (cacheMaxY + 1) * 16);
         bufferGraphics = background.getGraphics();
      }

      // Layers are drawn from the highest index down, so layer 0 ends on top.
      for(int layer = layerCount - 1; layer >= 0; --layer) {
         screenGraphics.drawImage(frameImages[layer], layerScroll[layer], layerOffsetsY[stage][layer], Graphics.TOP | Graphics.LEFT);
      }

      if (tileData != null) {
         tileData = null;
      }

      tileData = new byte[cacheMaxX + 1][];

      for(int column = 0; column <= cacheMaxX; ++column) {
         tileData[column] = new byte[cacheMaxY + 1];
      }

      for(int row = 0; row <= cacheMaxY; ++row) {
         int index = (camY + row) * mapWidth2 + camX;
         if (index >= mapWidth2 * mapHeight) {
            index -= mapWidth2 * mapHeight;
         }

         for(int column = 0; column <= cacheMaxX; ++column) {
            int tile = tileAt(index);
            tileData[column][row] = (byte)tile;
            // The clip limits the draw to one cell. The whole sheet is drawn shifted so that the
            // wanted tile lands in that cell. Positions use 1 << tileShift pixels per tile while
            // the clip and buffer use 16, so tileShift must be 4.
            setClipRect(bufferGraphics, column << tileShift, row << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, Graphics.TOP | Graphics.LEFT);
            ++index;
            if (index >= mapWidth2 * mapHeight) {
               index -= mapWidth2 * mapHeight;
            }
         }
      }

      setClipRect(bufferGraphics, 0, 0, cacheMaxX, cacheMaxY);
   }

   /**
    * Centres the camera on pixel (x, y), resets all scroll state and redraws the buffer. Any
    * exception ends the MIDlet.
    */
   public static final void rebuildView(int x, int y) {
      regions = new int[100];
      lastTile = -1;

      try {
         // This is the screen width in 16-pixel tiles, rounded up, minus the border on both sides.
         // A width of 176 with no border gives 11.
         cacheMaxX = (screenWidth + 16 - 1) / 16 - (border << 1);
         cacheMaxY = (screenHeight + 16 - 1) / 16 - (border << 1);
         camX = x >> tileShift;
         // Shifting by tileShift + 1 converts half the width to tiles, so 176 gives 5 when
         // tileShift is 4.
         camX -= screenWidth2 >> tileShift + 1;
         if (camX < 0) {
            camX = 0;
         }

         // The upper clamp runs last, so it wins when the map is narrower than the view.
         if (camX + cacheMaxX > mapWidth2) {
            camX = mapWidth2 - cacheMaxX;
         }

         camY = y >> tileShift;
         camY -= screenHeight2 >> tileShift + 1;
         if (camY < 0) {
            camY = 0;
         }

         if (camY + cacheMaxY > mapHeight) {
            camY = mapHeight - cacheMaxY;
         }

         cacheOffsetY = cacheOffsetX = 0;
         scrollSpeed = 1;
         regionCount = 0;
         cameraDirty = false;
         cameraOffsetY = 0;
         cameraOffsetX = 0;
         // The image is created only once. Later calls reuse its first size.
         if (background == null) {
            background = Image.createImage((cacheMaxX + 1) * 16, (cacheMaxY + 1) * 16);
         }

         bufferGraphics = background.getGraphics();
         anchorX = background.getWidth();
         anchorY = background.getHeight();
         // The border is removed from both sides: border tiles each.
         bgImage = Image.createImage(screenWidth - (border << tileShift + 1), screenHeight - (border << tileShift + 1));
         screenGraphics = bgImage.getGraphics();

         for(int layer = layerCount - 1; layer >= 0; --layer) {
            screenGraphics.drawImage(frameImages[layer], layerScroll[layer], layerOffsetsY[stage][layer], Graphics.TOP | Graphics.LEFT);
         }

         bufferGraphics.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         if (tileData != null) {
            tileData = null;
         }

         tileData = new byte[cacheMaxX + 1][];

         for(int column = 0; column <= cacheMaxX; ++column) {
            tileData[column] = new byte[cacheMaxY + 1];
         }

         // These bounds are exclusive. The last column and row are filled separately below.
         for(int row = 0; row < cacheMaxY; ++row) {
            int index = (camY + row) * mapWidth2 + camX;
            if (index >= mapWidth2 * mapHeight) {
               index -= mapWidth2 * mapHeight;
            }

            for(int column = 0; column < cacheMaxX; ++column) {
               int tile = tileAt(index);
               tileData[column][row] = (byte)tile;
               setClipRect(bufferGraphics, column << tileShift, row << tileShift, 16, 16);
               bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, Graphics.TOP | Graphics.LEFT);
               ++index;
               if (index >= mapWidth2 * mapHeight) {
                  index -= mapWidth2 * mapHeight;
               }
            }
         }

         computeRegions();
         // The right edge column wraps horizontally around the map.
         int edgeColumn = (camX + cacheMaxX) % mapWidth2;
         int rightIndex = camY * mapWidth2 + edgeColumn;

         for(int row = 0; row <= cacheMaxY; ++row) {
            int tile = tileAt(rightIndex);
            tileData[cacheMaxX][row] = (byte)tile;
            setClipRect(bufferGraphics, cacheMaxX << tileShift, row << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (cacheMaxX - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, Graphics.TOP | Graphics.LEFT);
            rightIndex += mapWidth2;
            if (rightIndex >= mapWidth2 * mapHeight) {
               rightIndex -= mapWidth2 * mapHeight;
            }
         }

         // The bottom row wraps vertically around the map.
         int bottomIndex = (camY + cacheMaxY) % mapHeight * mapWidth2 + camX;

         for(int column = 0; column <= cacheMaxX; ++column) {
            int tile = tileAt(bottomIndex);
            tileData[column][cacheMaxY] = (byte)tile;
            setClipRect(bufferGraphics, column << tileShift, cacheMaxY << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (cacheMaxY - tile / tileSheetColumns[stage]) << tileShift, Graphics.TOP | Graphics.LEFT);
            ++bottomIndex;
            // On reaching the end of a map row, the index steps back to the start of the same row.
            if (bottomIndex % mapWidth2 == 0) {
               bottomIndex -= mapWidth2;
            }
         }

         setClipRect(bufferGraphics, 0, 0, cacheMaxX, cacheMaxY);
      } catch (Exception e) {
         midlet.destroyApp(false);
         ((MIDlet)midlet).notifyDestroyed();
      }

   }

   /**
    * Scrolls by (dx, dy) in steps of at most stepX and stepY, alternating x then y. A step is cut
    * to the remaining distance so the last step lands exactly. A step of 0 with a distance left
    * never shrinks that distance, so only maxSteps ends the loop.
    */
   public final void scrollSmoothly(int dx, int dy, int maxSteps, int stepX, int stepY) {
      if (stepX > Math.abs(dx)) {
         stepX = Math.abs(dx);
      }

      if (stepY > Math.abs(dy)) {
         stepY = Math.abs(dy);
      }

      while(dx != 0 || dy != 0) {
         if (dx != 0) {
            // A crossing happens when the sub-tile offset would reach 16 or drop to 0. For
            // example, cameraOffsetX 12 plus step 4 gives 16.
            this.scrollView(dx > 0 ? stepX : -stepX, 0, dx < 0 ? cameraOffsetX - stepX <= 0 : cameraOffsetX + stepX >= 16);
            dx += dx > 0 ? -stepX : stepX;
            if (stepX > Math.abs(dx)) {
               stepX = Math.abs(dx);
            }
         }

         if (dy != 0) {
            this.scrollView(0, dy > 0 ? stepY : -stepY, dy < 0 ? cameraOffsetY - stepY <= 0 : cameraOffsetY + stepY >= 16);
            dy += dy > 0 ? -stepY : stepY;
            if (stepY > Math.abs(dy)) {
               stepY = Math.abs(dy);
            }
         }

         // A maxSteps of 0 or less never hits 0 here, so the loop runs until the whole distance is
         // covered.
         if (--maxSteps == 0) {
            break;
         }
      }

   }

   /**
    * tileData and the background form a ring. cacheOffsetX and cacheOffsetY are the slots of the
    * leftmost column and top row. On a tile crossing, only the newly exposed column or row is
    * drawn, into the slot that just scrolled off.
    */
   public void scrollView(int dx, int dy, boolean crossesTile) {
      if (crossesTile) {
         try {
            if (dx > 0) {
               // At a map edge this returns before the offsets and parallax are updated.
               if (camX + cacheMaxX + 1 >= mapWidth2) {
                  return;
               }

               ++camX;
               int edgeColumn = (camX + cacheMaxX) % mapWidth2;
               int index = camY * mapWidth2 + edgeColumn;
               int row = cacheOffsetY;
               updateSegments(1, 0, index);

               for(int i = 0; i <= cacheMaxY; ++i) {
                  int tile = tileAt(index);
                  tileData[cacheOffsetX][row] = (byte)tile;
                  setClipRect(bufferGraphics, cacheOffsetX << tileShift, row << tileShift, 16, 16);
                  bufferGraphics.drawImage(tileSheet, (cacheOffsetX - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, Graphics.TOP | Graphics.LEFT);
                  index += mapWidth2;
                  if (index >= mapWidth2 * mapHeight) {
                     index -= mapWidth2 * mapHeight;
                  }

                  ++row;
                  if (row > cacheMaxY) {
                     row = 0;
                  }
               }

               ++cacheOffsetX;
               cacheOffsetX %= cacheMaxX + 1;
               // This equals cameraOffsetX + dx - 16. For example, 14 + 4 gives 2.
               cameraOffsetX -= 16 - dx;
            } else if (dx < 0) {
               if (camX <= 0) {
                  return;
               }

               --camX;
               --cacheOffsetX;
               if (cacheOffsetX < 0) {
                  cacheOffsetX += cacheMaxX + 1;
               }

               int row = cacheOffsetY;
               int index = camY * mapWidth2 + camX;
               updateSegments(-1, 0, index);

               for(int i = 0; i <= cacheMaxY; ++i) {
                  int tile = tileAt(index);
                  tileData[cacheOffsetX][row] = (byte)tile;
                  setClipRect(bufferGraphics, cacheOffsetX << tileShift, row << tileShift, 16, 16);
                  bufferGraphics.drawImage(tileSheet, (cacheOffsetX - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, Graphics.TOP | Graphics.LEFT);
                  index += mapWidth2;
                  if (index >= mapWidth2 * mapHeight) {
                     index -= mapWidth2 * mapHeight;
                  }

                  ++row;
                  if (row > cacheMaxY) {
                     row = 0;
                  }
               }

               // This equals cameraOffsetX + dx + 16. For example, 2 - 4 gives 14.
               cameraOffsetX += 16 + dx;
            } else if (dy > 0) {
               if (camY + cacheMaxY + 1 >= mapHeight) {
                  return;
               }

               ++camY;
               int index = (camY + cacheMaxY) % mapHeight * mapWidth2 + camX;
               int column = cacheOffsetX;
               updateSegments(0, 1, index);

               for(int i = 0; i <= cacheMaxX; ++i) {
                  int tile = tileAt(index);
                  tileData[column][cacheOffsetY] = (byte)tile;
                  setClipRect(bufferGraphics, column << tileShift, cacheOffsetY << tileShift, 16, 16);
                  bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (cacheOffsetY - tile / tileSheetColumns[stage]) << tileShift, Graphics.TOP | Graphics.LEFT);
                  ++index;
                  // On reaching the end of a map row, the index steps back to the start of the
                  // same row.
                  if (index % mapWidth2 == 0) {
                     index -= mapWidth2;
                  }

                  ++column;
                  if (column > cacheMaxX) {
                     column = 0;
                  }
               }

               ++cacheOffsetY;
               cacheOffsetY %= cacheMaxY + 1;
               cameraOffsetY -= 16 - dy;
            } else if (dy < 0) {
               if (camY <= 0) {
                  return;
               }

               --camY;
               --cacheOffsetY;
               if (cacheOffsetY < 0) {
                  cacheOffsetY += cacheMaxY + 1;
               }

               int index = camY * mapWidth2 + camX;
               int column = cacheOffsetX;
               updateSegments(0, -1, index);

               for(int i = 0; i <= cacheMaxX; ++i) {
                  int tile = tileAt(index);
                  tileData[column][cacheOffsetY] = (byte)tile;
                  setClipRect(bufferGraphics, column << tileShift, cacheOffsetY << tileShift, 16, 16);
                  bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (cacheOffsetY - tile / tileSheetColumns[stage]) << tileShift, Graphics.TOP | Graphics.LEFT);
                  ++index;
                  if (index % mapWidth2 == 0) {
                     index -= mapWidth2;
                  }

                  ++column;
                  if (column > cacheMaxX) {
                     column = 0;
                  }
               }

               cameraOffsetY += 16 + dy;
            }
         } catch (Exception e) {
         }
      } else {
         // Within a tile only the pixel offsets move. No tiles are redrawn.
         cameraOffsetX += dx;
         cameraOffsetY += dy;
      }

      // Parallax layers scroll at fractions of the camera position
      int scrollX = (camX << tileShift) + cameraOffsetX;
      // The layers move at 1/2, 1/4 and 1/8 of the pixel position, each wrapped at 240. Position
      // 1000 gives 20, 10 and 125.
      layerScroll[0] = (scrollX >> 1) % 240;
      layerScroll[1] = (scrollX >> 2) % 240;
      if (stage > 0) {
         layerScroll[2] = (scrollX >> 3) % 240;
      }

   }

   // Groups the visible tiles up to the stage's limit into rectangles, each packed as
   // left << 24 | top << 16 | right << 8 | bottom.
   public static final void computeRegions() {
      // One bit per cell. For example, 12 columns need 2 bytes per row.
      int bytesPerRow = (cacheMaxX + 1 + 7) / 8;
      byte[] visited = new byte[bytesPerRow * (cacheMaxY + 1)];

      for(int i = 0; i < visited.length; ++i) {
         visited[i] = 0;
      }

      // regions holds 100 entries from rebuildView. More regions than that throws.
      regionCount = 0;

      for(int row = 0; row <= cacheMaxY; ++row) {
         int index = (camY + row) * mapWidth2 + camX;
         if (index >= mapWidth2 * mapHeight) {
            index -= mapWidth2 * mapHeight;
         }

         for(int column = 0; column <= cacheMaxX; ++column) {
            if ((visited[row * bytesPerRow + column / 8] & 1 << column % 8) == 0) {
               int scan = index;
               // Only tiles up to the stage limit start a region. Other cells are just marked
               // visited.
               if (tileAt(index % (mapWidth2 * mapHeight)) <= regionTileLimit[stage]) {
                  int rowStart = scan / mapWidth2 * mapWidth2 + camX;
                  int scanRow = scan / mapWidth2 - camY;

                  while(tileAt(scan % (mapWidth2 * mapHeight)) <= regionTileLimit[stage] && scan - rowStart <= cacheMaxX && (visited[(scanRow < 0 ? scanRow + mapHeight : scanRow) * bytesPerRow + (scan - rowStart) / 8] & 1 << (scan - rowStart) % 8) == 0) {
                     ++scan;
                     scanRow = scan / mapWidth2 - camY;
                  }

                  int right = scan - rowStart - 1;

                  int bottom;
                  for(bottom = row + 1; bottom <= cacheMaxY; ++bottom) {
                     int lineScan = (bottom + camY) * mapWidth2 + column + camX;
                     int lineStart = lineScan / mapWidth2 * mapWidth2 + camX;
                     int lineRow = lineScan / mapWidth2 - camY;

                     while(tileAt(lineScan % (mapWidth2 * mapHeight)) <= regionTileLimit[stage] && lineScan - lineStart <= right && (visited[(lineRow < 0 ? lineRow + mapHeight : lineRow) * bytesPerRow + (lineScan - lineStart) / 8] & 1 << (lineScan - lineStart) % 8) == 0) {
                        ++lineScan;
                        lineRow = lineScan / mapWidth2 - camY;
                     }

                     if (lineScan - lineStart <= right) {
                        break;
                     }
                  }

                  --bottom;
                  int columnScan = index;
                  int columnRow = columnScan / mapWidth2 - camY;

                  while(tileAt(columnScan % (mapWidth2 * mapHeight)) <= regionTileLimit[stage] && (columnRow < 0 ? columnRow + mapHeight : columnRow) <= cacheMaxY && (visited[(columnRow < 0 ? columnRow + mapHeight : columnRow) * bytesPerRow + (column >> 3)] & 1 << column % 8) == 0) {
                     columnScan += mapWidth2;
                     columnRow = columnScan / mapWidth2 - camY;
                  }

                  int altBottom = columnScan / mapWidth2 - camY - 1;
                  if (altBottom < 0) {
                     altBottom = 0;
                  }

                  int altRight;
                  for(altRight = column + 1; altRight <= cacheMaxX; ++altRight) {
                     int downScan = (row + camY) * mapWidth2 + altRight + camX;
                     int downRow = downScan / mapWidth2 - camY;

                     while(tileAt(downScan % (mapWidth2 * mapHeight)) <= regionTileLimit[stage] && (downRow < 0 ? downRow + mapHeight : downRow) <= altBottom && (visited[(downRow < 0 ? downRow + mapHeight : downRow) * bytesPerRow + (altRight >> 3)] & 1 << altRight % 8) == 0) {
                        downScan += mapWidth2;
                        downRow = downScan / mapWidth2 - camY;
                     }

                     if (downScan / mapWidth2 - camY <= altBottom) {
                        break;
                     }
                  }

                  --altRight;
                  // Keep whichever of the two candidate rectangles covers more tiles
                  if ((right - column + 1) * (bottom - row + 1) < (altRight - column + 1) * (altBottom - row + 1)) {
                     right = altRight;
                     bottom = altBottom;
                  }

                  // Each coordinate must fit in a byte. Column 3, row 2, right 7 and bottom 5 pack
                  // to 0x03020705.
                  regions[regionCount] = (column << 24) + (row << 16) + (right << 8) + bottom;
                  ++regionCount;

                  for(int markRow = row; markRow <= bottom; ++markRow) {
                     for(int markColumn = column; markColumn <= right; ++markColumn) {
                        visited[markRow * bytesPerRow + markColumn / 8] |= 1 << markColumn % 8;
                     }
                  }
               } else {
                  visited[row * bytesPerRow + column / 8] |= 1 << column % 8;
               }
            }

            ++index;
            if (index >= mapWidth2 * mapHeight) {
               index -= mapWidth2 * mapHeight;
            }
         }
      }

   }
	public static int framewait = 0;
	public static final int eatTiles[] = new int[] { 56, 33, 28 };
	public static int queueCount = 0;
	public static int queuedState;
	public static int transitionScreen;
	public static boolean fireRequested;
	public static int musicTrack = -1;

	public static final int tipPrefixIds[] = { 158, 159, 160, 161, 162 };
	public static final int tipBodyIds[] = { 163, 174, 177, 178, 179, 180, 181, 182, 183, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 175, 176 };
	public static String tipText;
	public static long tipChosenAt;
	public static Image heartImage;
	public static Image hudSlotTwoImage;
	public static Image arrowImage;
	public static Image barImage;
	public static Image barFill;
	public static Image cornerImage;
	/**
	 * Настройки
	 */ 
	public static boolean soundon;
	public static int soundlevel = 50;

	/**
	 * Обновление списка отрезков при сдвиге карты
	 */ 
	private final void updateSegments(int dx, int dy, int firstTile) {
		// Each int packs one run of cells: x1 in bits 24-31, y1 in bits 16-23, x2 in bits 8-15, y2
		// in bits 0-7. For example, x1=3, y1=2, x2=5, y2=4 is (3<<24)|(2<<16)|(5<<8)|4.
		int segments[] = regions;
		// Sized max(cacheMaxX, cacheMaxY)+2 so the end marker at index cacheMax+1 still fits for
		// either direction.
		byte covered[] = new byte[cacheMaxY > cacheMaxX ? cacheMaxY + 2 : cacheMaxX + 2];
		// Indices of runs that became empty during this shift, in ascending order, reused below
		// for the new runs.
		byte[] freeSlots = new byte[20];
		int freeCount = 0;
		int reused = 0;
		// For dx>0 every run moves one column left and the new column at x=cacheMaxX is scanned.
		// The other three branches mirror this for the other edges.
		if (dx > 0) {
			for (int t = 0; t < regionCount; t++) {
				// x1 is the top byte, so it is read without a mask.
				int x1 = segments[t] >> 24;
				int x2 = segments[t] >> 8 & 0xff;
				if (x1 == 0 || x2 == cacheMaxX) {
					if (x1 == 0) {
						// A run only one column wide, lying in column 0, leaves the cache
						// entirely, so its slot is freed.
						if (x1 == x2) {
							freeSlots[freeCount] = (byte) t;
							freeCount++;
						} else if (x2 != cacheMaxX) {
							segments[t] &= 0xff00ff;
							segments[t] |= (x2 - 1) << 8;
						}
					}
					// A run touching the incoming edge is kept wide only if every tile beside it
					// in the new column is at most eatTiles[stage]. Otherwise it shifts like the
					// others.
					if (x2 == cacheMaxX) {
						int passable = 1;
						int y1 = segments[t] >> 16 & 0xff;
						int y2 = segments[t] & 0xff;
						int tile = firstTile + y1 * mapWidth2;
						// Tile indices wrap vertically, treating the map as a torus of
						// mapWidth2*mapHeight tiles.
						if (tile >= mapWidth2 * mapHeight) {
							tile -= mapWidth2 * mapHeight;
						}
						for (int y = y1; y <= y2; y++) {
							if (tileAt(tile) > eatTiles[stage]) {
								passable = 0;
							}
							tile += mapWidth2;
							if (tile >= mapWidth2 * mapHeight) {
								tile -= mapWidth2 * mapHeight;
							}
						}

						if (passable != 0) {
							for (int y = y1; y <= y2; y++) {
								// Rows already served by an extended run are marked so no second
								// run is created for them.
								covered[y] = 1;
							}
							if (x1 > 0) {
								segments[t] &= 0xffffff;
								segments[t] |= (x1 - 1) << 24;
							}
						} else {
							segments[t] &= 0xff00ff;
							segments[t] |= (x1 > 0 ? x1 - 1 : x1) << 24;
							segments[t] |= (x2 - 1) << 8;
						}
					}
				} else {
					segments[t] &= 0xff00ff;
					segments[t] |= (x1 - 1) << 24;
					segments[t] |= (x2 - 1) << 8;
				}
			}

			int runStart = -1;
			// End marker: forces any run still open at the last row to be closed and stored.
			covered[cacheMaxY + 1] = 1;
			for (int i = 0, tile = firstTile; i <= cacheMaxY + 1; i++) {
				if (covered[i] != 0 || tileAt(tile) > eatTiles[stage]) {
					if (runStart >= 0) {
						// A new run is one column wide at x=cacheMaxX, spanning rows
						// runStart..i-1.
						int segment = (cacheMaxX << 24) + (runStart << 16)
								+ (cacheMaxX << 8) + i - 1;
						// Freed slots are filled first so regionCount grows only when they are
						// used up.
						if (reused < freeCount) {
							segments[freeSlots[reused]] = segment;
							reused++;
						} else {
							segments[regionCount] = segment;
							regionCount++;
						}
						runStart = -1;
					}
				} else if (runStart < 0) {
					runStart = i;
				}
				tile += mapWidth2;
				if (tile >= mapWidth2 * mapHeight) {
					tile -= mapWidth2 * mapHeight;
				}
			}

		} else if (dx < 0) {
			for (int t = 0; t < regionCount; t++) {
				int x1 = segments[t] >> 24;
				int x2 = segments[t] >> 8 & 0xff;
				if (x2 == cacheMaxX || x1 == 0) {
					if (x2 == cacheMaxX) {
						if (x1 == x2) {
							freeSlots[freeCount] = (byte) t;
							freeCount++;
						} else if (x1 != 0) {
							segments[t] &= 0xffffff;
							segments[t] |= (x1 + 1) << 24;
						}
					}
					if (x1 == 0) {
						int passable = 1;
						int y1 = segments[t] >> 16 & 0xff;
						int y2 = segments[t] & 0xff;
						int tile = firstTile + y1 * mapWidth2;
						if (tile >= mapWidth2 * mapHeight) {
							tile -= mapWidth2 * mapHeight;
						}
						for (int y = y1; y <= y2; y++) {
							if (tileAt(tile) > eatTiles[stage]) {
								passable = 0;
							}
							tile += mapWidth2;
							if (tile >= mapWidth2 * mapHeight) {
								tile -= mapWidth2 * mapHeight;
							}
						}

						if (passable != 0) {
							for (int y = y1; y <= y2; y++) {
								covered[y] = 1;
							}
							if (x2 < cacheMaxX) {
								segments[t] &= ~0xff00;
								segments[t] |= (x2 + 1) << 8;
							}
						} else {
							segments[t] &= 0xff00ff;
							segments[t] |= (x1 + 1) << 24;
							segments[t] |= (x2 < cacheMaxX ? x2 + 1 : x2) << 8;
						}
					}
				} else {
					segments[t] &= 0xff00ff;
					segments[t] |= (x1 + 1) << 24;
					segments[t] |= (x2 + 1) << 8;
				}
			}

			int runStart = -1;
			covered[cacheMaxY + 1] = 1;
			for (int i = 0, tile = firstTile; i <= cacheMaxY + 1; i++) {
				if (covered[i] != 0 || tileAt(tile) > eatTiles[stage]) {
					if (runStart >= 0) {
						// A new run on the left edge has x1=x2=0, so only the row bytes are set.
						int segment = (runStart << 16) + i - 1;
						if (reused < freeCount) {
							segments[freeSlots[reused]] = segment;
							reused++;
						} else {
							segments[regionCount] = segment;
							regionCount++;
						}
						runStart = -1;
					}
				} else if (runStart < 0) {
					runStart = i;
				}
				tile += mapWidth2;
				if (tile >= mapWidth2 * mapHeight) {
					tile -= mapWidth2 * mapHeight;
				}
			}

		} else if (dy > 0) {
			for (int t = 0; t < regionCount; t++) {
				int y1 = segments[t] >> 16 & 0xff;
				int y2 = segments[t] & 0xff;
				if (y2 != cacheMaxY && y1 != 0) {
					segments[t] &= ~0xff00ff;
					segments[t] |= (y1 - 1) << 16;
					segments[t] |= y2 - 1;
				} else {
					if (y1 == 0) {
						if (y1 == y2) {
							freeSlots[freeCount] = (byte) t;
							freeCount++;
						} else if (y2 != cacheMaxY) {
							segments[t] &= ~0xff00ff;
							segments[t] |= y2 - 1;
						}
					}
					if (y2 == cacheMaxY) {
						int passable = 1;
						int x1 = segments[t] >> 24;
						int x2 = segments[t] >> 8 & 0xff;
						int tile = firstTile + x1;
						// If adding x1 crossed into the next map row, step back one row so the
						// scan wraps within the row.
						if (tile % mapWidth2 < x1) {
							tile -= mapWidth2;
						}
						for (int x = x1; x <= x2; x++) {
							if (tileAt(tile) > eatTiles[stage]) {
								passable = 0;
							}
							tile++;
							// Horizontal wrap: leaving the last column returns to the start of the
							// same row.
							if (tile % mapWidth2 == 0) {
								tile -= mapWidth2;
							}
						}

						if (passable != 0) {
							for (int x = x1; x <= x2; x++) {
								covered[x] = 1;
							}
							if (y1 > 0) {
								segments[t] &= ~0xff0000;
								segments[t] |= (y1 - 1) << 16;
							}
						} else {
							segments[t] &= ~0xff00ff;
							segments[t] |= (y1 > 0 ? y1 - 1 : y1) << 16;
							segments[t] |= y2 - 1;
						}
					}
				}
			}

			int runStart = -1;
			covered[cacheMaxX + 1] = 1;
			for (int i = 0, tile = firstTile; i <= cacheMaxX + 1; i++) {
				if (covered[i] != 0 || tileAt(tile) > eatTiles[stage]) {
					if (runStart >= 0) {
						int segment = (runStart << 24) + (cacheMaxY << 16)
								+ ((i - 1) << 8) + cacheMaxY;
						if (reused < freeCount) {
							segments[freeSlots[reused]] = segment;
							reused++;
						} else {
							segments[regionCount] = segment;
							regionCount++;
						}
						runStart = -1;
					}
				} else if (runStart < 0) {
					runStart = i;
				}
				tile++;
				if (tile % mapWidth2 == 0) {
					tile -= mapWidth2;
				}
			}

		} else {
			for (int t = 0; t < regionCount; t++) {
				int y1 = segments[t] >> 16 & 0xff;
				int y2 = segments[t] & 0xff;
				if (y2 == cacheMaxY || y1 == 0) {
					if (y2 == cacheMaxY) {
						if (y1 == y2) {
							freeSlots[freeCount] = (byte) t;
							freeCount++;
						} else if (y1 != 0) {
							segments[t] &= ~0xff0000;
							segments[t] |= (y1 + 1) << 16;
						}
					}
					if (y1 == 0) {
						int passable = 1;
						int x1 = segments[t] >> 24;
						int x2 = segments[t] >> 8 & 0xff;
						int tile = firstTile + x1;
						if (tile % mapWidth2 < x1) {
							tile -= mapWidth2;
						}
						for (int x = x1; x <= x2; x++) {
							if (tileAt(tile) > eatTiles[stage]) {
								passable = 0;
							}
							tile++;
							if (tile % mapWidth2 == 0) {
								tile -= mapWidth2;
							}
						}

						if (passable != 0) {
							for (int x = x1; x <= x2; x++) {
								covered[x] = 1;
							}
							if (y2 < cacheMaxY) {
								segments[t] &= ~0xff;
								segments[t] |= y2 + 1;
							}
						} else {
							segments[t] &= ~0xff00ff;
							segments[t] |= (y1 + 1) << 16;
							segments[t] |= y2 < cacheMaxY ? y2 + 1 : y2;
						}
					}
				} else {
					segments[t] &= ~0xff00ff;
					segments[t] |= (y1 + 1) << 16;
					segments[t] |= y2 + 1;
				}
			}

			int runStart = -1;
			covered[cacheMaxX + 1] = 1;
			for (int i = 0, tile = firstTile; i <= cacheMaxX + 1; i++) {
				if (covered[i] != 0 || tileAt(tile) > eatTiles[stage]) {
					if (runStart >= 0) {
						int segment = (runStart << 24) + ((i - 1) << 8);
						if (reused < freeCount) {
							segments[freeSlots[reused]] = segment;
							reused++;
						} else {
							segments[regionCount] = segment;
							regionCount++;
						}
						runStart = -1;
					}
				} else if (runStart < 0) {
					runStart = i;
				}
				tile++;
				if (tile % mapWidth2 == 0) {
					tile -= mapWidth2;
				}
			}

		}
		// Freed slots that got no new run are filled with the last run and the count shrinks.
		// Going from the highest freed index down means a slot past the new end is never copied
		// into.
		for (; reused < freeCount; freeCount--) {
			if (freeSlots[freeCount - 1] < regionCount - 1) {
				segments[freeSlots[freeCount - 1]] = segments[regionCount - 1];
			}
			regionCount--;
		}

	}

	/**
	 * Ставим в очередь переход экрана
	 */ 
	public static final void enqueueTransition(int screen, int duration, int code, boolean skippable, int targetState, int color, int type, int state) {
		// When the queue is full the entry is dropped, but nextState and queuedState are still set.
		if (queueCount < enemySlots) {
			queueScreens[queueCount] = screen;
			effectCodes[queueCount] = code;
			queueDurations[queueCount] = duration;
			queueColors[queueCount] = color;
			enemyType[queueCount] = type;
			enemyState[queueCount] = state;
			queueSkippable[queueCount] = skippable;
			queueCount++;
			// The first entry is shown at once. Init=true shows the head without removing it.
			if (queueCount == 1)
				advanceQueue(true);
		}
		nextState = 4;
		// queuedState holds the state copied into nextState once the queue drains.
		queuedState = targetState;

	}

	/**
	 * Пауза между кадрами и продвижение очереди по таймеру
	 */ 
	public static final void tick(int elapsed) {
		// The countdown and skip handling run only when nothing is shown, when fire is pressed on
		// a skippable entry (queueSkippable[0]), or when the head code is -3.
		if (animFrame == 0 || ((fireRequested && queueSkippable[0])) || (effectCodes[0] == -3)) {
			boolean advance = false;
			confirmProgress -= elapsed;
			if (confirmProgress < 0) {
				// Timeout: the countdown is rearmed to 30000 and the queue advances.
				confirmProgress = 30000;
				advance = true;
			}
			if (fireRequested && queueSkippable[0])
				advance = true;
			if (fireRequested && queueScreens[0] == 1) {
				loading = true;
				flushRepaint();
			}
			fireRequested = false;
			if (advance)
				advanceQueue(false);
			else {
				flushRepaint();
				try {
					Thread.sleep(1L);
				} catch (Exception exception) {
				}
			}
		} else {
			flushRepaint();
			// Paces frames to about 60 ms. It sleeps only when more than 10 ms remain.
			if (60 - elapsed > 10)
				try {
					Thread.sleep(60 - elapsed);
				} catch (Exception e) {
				}
		}
	}
	public static final void advanceQueue(boolean init) {
		animFrame = 0;
		flushRepaint();
		if (!init) {
			// Drops the head by shifting all parallel arrays down one slot.
			for (int i = 0; i < queueCount - 1; i++) {
				queueScreens[i] = queueScreens[i + 1];
				effectCodes[i] = effectCodes[i + 1];
				queueDurations[i] = queueDurations[i + 1];
				queueColors[i] = queueColors[i + 1];
				enemyType[i] = enemyType[i + 1];
				enemyState[i] = enemyState[i + 1];
				queueSkippable[i] = queueSkippable[i + 1];
			}

			queueCount--;
		}
		if (queueCount > 0) {
			setScreen(queueScreens[0], effectCodes[0]);
			// queueDurations of an entry is its duration, counted down by tick in the same units as
			// elapsed.
			confirmProgress = queueDurations[0];
			animFrame = 1;
		}
		if (queueCount == 0) {
			animFrame = 0;
			// After draining, the state saved in queuedState takes effect and queuedState is reset to -1.
			queueCount = 0;
			nextState = queuedState;
			queuedState = -1;
			flushRepaint();
		}
	}

	public final void addProgress(int amount) {
		confirmProgress += amount;
		flushRepaint();
	}

	/**
	 * Экран загрузки
	 */ 
	public static final void drawLoading(Graphics graphics) {
		graphics.setColor(0x25463);
		graphics.fillRect(0, 0, screenWidth2, screenHeight2);
		// The bar is drawn only while confirmProgress is below 100. With screenWidth2=176 and
		// progress 50, barEnd=152*50/100+12=88, giving stripes at x=14,18,...,86.
		if (confirmProgress < 100) {
			graphics.setColor(0xFFFF80);
			int barY = screenHeight2 - (screenHeight2 >> 2);
			graphics.fillRect(10, barY - 10, screenWidth2 - 20, 20);
			graphics.setColor(0x25463);
			graphics.fillRect(12, barY - 8, screenWidth2 - 24, 16);
			graphics.setColor(0xFFFF80);
			int barEnd = (screenWidth2 - 24) * confirmProgress / 100;
			barEnd += 12;
			for (int x = 14; x < barEnd; x += 4)
				graphics.fillRect(x, barY - 6, 2, 12);

		}
		drawTextBox(graphics, 5 + (screenWidth2 - 10 - screenTextLayout[5] >> 1), 8,
				-1, 1, screenText, screenTextLayout, true, true, false);
	}

	public static final void drawLevelLoading(Graphics graphics) {
		drawScrollingBackground(graphics);
		graphics.setColor(0x90DAE8);
		graphics.fillRect(0, 0, 60, 62);
		graphics.fillRect(screenWidth2 - 116, 0, 116, 42);
		int space = 26;
		int stripOffset = 12;
		int boxY = 62 + (screenHeight2 - 62 - space - 78 >> 1);
		graphics.fillRect(14, boxY, screenWidth2 - 28, 78);
		graphics.fillRect(0, screenHeight2 - space, screenWidth2, space);
		graphics.setColor(0xffffff);
		graphics.fillRect(3, 3, 54, 56);
		graphics.setColor(0x000000);
		graphics.fillRect(3, screenHeight2 - stripOffset - 11, screenWidth2 - 6, 20);
		graphics.setColor(0x25463);
		graphics.fillRect(screenWidth2 - 113, 3, 110, 36);
		graphics.fillRect(17, boxY + 3, screenWidth2 - 34, 72);
		// The title layout is built once and cached in textChars/textLayout.
		if (textChars == null) {
			textChars = getText(147);
			textLayout = layoutText(textChars, '\0', 110, 40, 1);
		}
		drawTextBox(graphics, screenWidth2 - 58, 8, -1, 9, textChars,
				textLayout, true, true, false);
		long now = System.currentTimeMillis();
		// Bit 8 of the clock toggles every 256 ms, alternating the two images.
		if ((now & 256L) != 0L)
			graphics.drawImage(heartImage, 8, 10, Graphics.TOP | Graphics.LEFT);
		else
			graphics.drawImage(hudSlotTwoImage, 8, 10, Graphics.TOP | Graphics.LEFT);
		// Every 3 s a new line is made from one random tipPrefixIds text and one random tipBodyIds
		// text. While tipChosenAt is 0 the first call builds it before it is drawn.
		if (now - tipChosenAt > 3000L) {
			tipText = null;
			tipChosenAt = now;
			// nextInt() may be negative, so the remainder is shifted back into 0..length-1.
			int first = random.nextInt() % tipPrefixIds.length;
			if (first < 0)
				first += tipPrefixIds.length;
			tipText = String.valueOf(getText(tipPrefixIds[first])) + " ";
			int second = random.nextInt() % tipBodyIds.length;
			if (second < 0)
				second += tipBodyIds.length;
			tipText += String.valueOf(getText(tipBodyIds[second]));
			screenTextLayout = layoutText(tipText.toCharArray(), '\0', 120, 70,
					1);
		}
		drawTextBox(graphics, screenWidth2 >> 1, boxY + 15, -1, 9,
				tipText.toCharArray(), screenTextLayout, true, false, false);
		int margin = 3;
		graphics.drawImage(cornerImage, screenWidth2 - cornerImage.getWidth(),
				screenHeight2 - cornerImage.getHeight() - margin, Graphics.TOP | Graphics.LEFT);
		int fill = ((screenWidth2 - cornerImage.getWidth() - arrowImage.getWidth() - barImage
				.getWidth()) - margin)
				* confirmProgress / 100;
		// The start is offset by fill % width so the last tile ends exactly at fillEnd, where
		// barImage is placed.
		int fillX = (arrowImage.getWidth() - barFill.getWidth())
				+ fill % barFill.getWidth();
		int fillEnd = fill + arrowImage.getWidth();
		int barMargin = 4;
		for (; fillX < fillEnd; fillX += barFill.getWidth())
			graphics.drawImage(barFill, fillX, screenHeight2 - barMargin
					- (arrowImage.getHeight() + barFill.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(arrowImage, 3, screenHeight2 - arrowImage.getHeight()
				- barMargin, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(barImage, fillEnd, screenHeight2 - barImage.getHeight()
				- barMargin, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Анимация появления заставки
	 */ 
	public static final void drawSlideTitle(Graphics graphics) {
		try {
			int boxWidth = backImage.getWidth() + 20;
			int height = backImage.getHeight();
			int left = screenWidth2 - boxWidth >> 1;
			int top = screenHeight2 - height >> 1;
			drawScrollingBackground(graphics);
			// revealEdge is the moving reveal edge. The image is fully shown left of it, then in
			// six strips spaced 16 px apart whose widths go 12, 10, ..., 2.
			int edge = revealEdge;
			int textX = screenWidth2 - graphics.getFont().stringWidth(statusText)
					>> 1;
			if (left < edge) {
				setClipRect(graphics, left, top - 10, edge - left < boxWidth ? edge - left : boxWidth,
						height + 50);
				graphics.drawImage(backImage, left + 10, top, Graphics.TOP | Graphics.LEFT);
			}
			for (int step = 0; step < 6; step++) {
				if (edge >= left && edge < left + boxWidth) {
					setClipRect(graphics, edge, top - 10, 2 + (5 - step << 1),
							height + 50);
					graphics.drawImage(backImage, left + 10, top, Graphics.TOP | Graphics.LEFT);
				}
				edge += 16;
			}

			setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
		} catch (Exception exception) {
		}
	}

	/**
	 * Отрисовка текущего экрана
	 */ 
	public static final void drawScreen(Graphics graphics, int x, int y) {
		switch (transitionScreen) {
		case -3:
			drawLevelLoading(graphics);
			break;

		case -2:
			if (backImage != null)
				graphics.drawImage(backImage, x, y, Graphics.TOP | Graphics.LEFT);
			break;

		default:
			break;
		}
	}

	public static final void setScreen(int screen, int code) {
		// The old image is dropped and memory collected before the new screen loads its resources.
		if (screen != transitionScreen) {
			backImage = null;
			System.gc();
		}
		transitionScreen = screen;
		switch (transitionScreen) {
		case -3:
			transitionScreen = -3;
			break;

		case 0:
			try {
				backImage = loadImage("/nos.png", -1);
			} catch (Exception ex) {
			}
			// The reveal edge starts 240 px left of the screen.
			revealEdge = -240;
			effectDuration = 120;
			break;

		case 1:
			loadIntroImages(5);
			closeResource();
			effectX = screenWidth2 - introImage1.getWidth() >> 1;
			effectY = (screenHeight2 / 10) - screenHeight2;
			effectDuration = 75;
			break;

		case 2:
			openResource("/intro.bin");
			loadIntroImages(1);
			effectX = screenWidth2 - introImage1.getWidth() >> 1;
			effectY = screenHeight2 - introImage1.getHeight() >> 1;
			effectDuration = 127;
			break;
			
		case 11:
			effectDuration = Math.min(screenWidth2 >> 3, screenHeight2 >> 3);
			// Cell count needed to cover half the width, rounded up. At 176x208 the cell is
			// min(22,26)=22, effectFlag=(88+21)/22=4 and effectStep=(104+21)/22=5, then
			// effectDuration becomes 26.
			effectFlag = ((screenWidth2 >> 1) + effectDuration - 1)
					/ effectDuration;
			effectStep = ((screenHeight2 >> 1) + effectDuration - 1)
					/ effectDuration;
			effectDuration = Math.max(screenWidth2 >> 3, screenHeight2 >> 3);

			break;

		default:
			break;
		}
		// Any screen with a background image centers it, overriding the offsets set above.
		if (backImage != null) {
			effectDeltaX = backImage.getWidth();
			effectDeltaY = backImage.getHeight();
			effectX = screenWidth2 - effectDeltaX >> 1;
			effectY = screenHeight2 - effectDeltaY >> 1;
		}
	}

	/**
	 * Воспроизведение
	 */ 
	public static final void playMusic(boolean menu) {
		if (!musicEnabled)
			return;
		loading = true;
		flushRepaint();
		// Track 3 is the menu tune; stage picks one of the first three.
		int track = menu ? 3 : stage;
		if (musicTrack == track) {
			loading = false;
			return;
		}
		stopMusic();
		// Until a level is loaded stage is 20, which has no track: that lookup fails in here too.
		try {
		ByteArrayInputStream stream = new ByteArrayInputStream(readBytes(
				musicFiles[track], -1));
			music = Manager.createPlayer(stream, "audio/midi");
			music.realize();
			music.prefetch();
			music.setLoopCount(-1);
			VolumeControl volumeControl = (VolumeControl) ((Controllable) music)
					.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			music.start();
			volumeControl.setLevel(volume);
			musicTrack = track;
		} catch (Exception exception) {
			// On failure no track is recorded, so the next call tries to load it again.
			musicTrack = -1;
		}
		loading = false;
		flushRepaint();
	}
	/**
	 * Остановка
	 */ 
	public static final void stopMusic() {
		stopSound();
		if (music != null) {
			try {
				Player player = music;
				// The player is stopped, then deallocated, before being closed.
				if (player.getState() == Player.STARTED)
					player.stop();
				if (player.getState() == Player.PREFETCHED)
					player.deallocate();
				player.close();
			} catch (Exception exception) {
			}
			// Cleared even if closing threw, so a later call never reuses a broken player.
			music = null;
			System.gc();
			System.gc();
			System.gc();
			System.gc();
		}
		// Forgetting the track makes the next playMusic reload it even if it is the same one.
		musicTrack = -1;
	}
    public static long lastPlayTime = 0L;
    public static int currentTrack = -1;
    public static byte[][] midiData;
    public static Player[] midiPlayers;
    public static final int[][] doorTiles = new int[][] { { 80, 81 }, { 55, 56, 57, 58, 60 },
            { 29, 30 } };
    public static boolean hasKey = false;
    public static boolean blockedFlag = false;
    public static boolean effectPlayed = false;
    public static boolean restartFlag;
    public static short[] tileTypes;
    public static int airTime;
    /**
     * Read triplet by triplet by findContactPoint, fillContactFlags and probeCollision; the
     * length, 33, also fixes the size of the contact-flag scratch array.
     */
    // Hero probe points as (direction mask, x offset, y offset) triplets.
    public static final byte[] probePoints = new byte[] { 10, 31, 41, 14, 37, 40, 2, 32, 26, 6, 28, 4, 7, 19, 1, 4, 19,
            14, 5, 10, 4, 5, 5, 24, 13, 0, 40, 9, 6, 41, 8, 18, 41 };

    /**
     * Stops the sound that is playing and releases the one-shot MIDI player.
     */
    public static final void stopSound() {
        // Only the preloaded players 0-4 are kept; they are stopped and deallocated for reuse,
        // never closed.
        if (currentSound != -1 && currentSound < 5) {
            try {
                Player player = soundPlayers[currentSound];
                // stop() drops a started player to PREFETCHED, so the second check then
                // deallocates it.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
            } catch (Exception e) {}
        }
        if (currentPlayer != null) {
            Player player = currentPlayer;
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
            } catch (Exception e) {}
            // The one-shot player is closed even if stopping failed, since playSound builds a new
            // one for every play.
            try {
                player.close();
            } catch (Exception e) {}
        }
        // Reset regardless of any failure above, so the next playSound sees no sound in progress.
        currentSound = -1;
        currentPlayer = null;
    }

    /**
     * Plays the given sound once. Sounds 0-4 use the preloaded players; higher ones
     * get a fresh MIDI player built from their bytes.
     * A sound that is still playing is only cut off by one with a higher index.
     * 
     * @param index Sound index
     */
    public static final void playSound(int index) {
        if (!audioEnabled || !soundEnabled) {
            return;
        }
        // Example: sound 1 lasts 500 ms; 300 ms after it starts, playSound(0) is dropped while
        // playSound(3) cuts it off. Once 500 ms pass, any index stops it.
        if (currentSound >= 0) {
            long played = System.currentTimeMillis() - lastPlayTime;
            if (played < soundLengths[currentSound]) {
                if (index > currentSound) {
                    stopSound();
                } else {
                    return;
                }
            } else {
                stopSound();
            }
        }
        try {
            if (index < 5) {
                Player player = soundPlayers[index];
                // Only a REALIZED player is prefetched; one already prefetched is started as it
                // is.
                if (player.getState() == Player.REALIZED) {
                    try { player.prefetch(); } catch (Exception e) {}
                }
                player.setLoopCount(1);
                VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                volumeControl.setLevel(volume);
                player.start();
                volumeControl.setLevel(volume);
            } else {
                // soundData must hold bytes at this index; the player is kept in currentPlayer so
                // stopSound can close it.
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index]);
                currentPlayer = Manager.createPlayer(stream, "audio/midi");
                currentPlayer.realize();
                if (currentPlayer.getState() == Player.REALIZED) {
                    currentPlayer.prefetch();
                }
                VolumeControl volumeControl = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
                volumeControl.setLevel(volume);
                currentPlayer.setLoopCount(1);
                currentPlayer.start();
                volumeControl.setLevel(volume);
            }
        } catch (Exception e) {}
        // Recorded even if playback threw, so the length and priority check still applies to this
        // index.
        currentSound = index;
        lastPlayTime = System.currentTimeMillis();
    }

    /**
     * Returns the index of the first hero probe point that lies inside the box of
     * the given sprite, or -1 if none does.
     */
    public static final int findContactPoint(int slot) {
        byte[] probes = probePoints;
        short[] target = sprites[slot];
        // Uses sprites[0] regardless of spriteIndex, unlike fillContactFlags.
        short[] player = sprites[0];
        int h = target[9];
        int w = target[8];
        int ty = target[2];
        int tx = target[1];
        // Target types 8 (in stage 0 only), 2 and 1 get a box extended 8 pixels upward.
        if ((target[0] == 8 && stage == 0) || target[0] == 2 || target[0] == 1) {
            ty -= 8;
            h += 8;
        }
        // Quick rejection against a 38 by 42 area from the hero's position before any single point
        // is tested.
        if (player[1] > tx + w) {
            return -1;
        }
        if (player[2] > ty + h) {
            return -1;
        }
        if (player[1] + 38 < tx) {
            return -1;
        }
        if (player[2] + 42 < ty) {
            return -1;
        }
        // i runs 32, 29, ... 2, so i / 3 gives 10 down to 0, and the highest matching point is
        // returned.
        for (int i = probes.length - 1; i > 0; i -= 3) {
            int cx = player[1] + probes[i - 1];
            // Probe y is shifted 17 pixels up here; all tests are strict, so points on an edge
            // count as outside.
            int cy = player[2] - 19 + 2 + probes[i];
            if (cx > tx && cx < tx + w && cy > ty && cy < ty + h) {
                return i / 3;
            }
        }
        return -1;
    }

    /**
     * Marks in flags[0..10] which probe points of the current sprite lie inside the
     * box of the given sprite.
     */
    public static final void fillContactFlags(int slot, int[] flags) {
        byte[] probes = probePoints;
        short[] target = sprites[slot];
        short[] player = sprites[spriteIndex];
        int h = target[9];
        int w = target[8];
        int ty = target[2];
        int tx = target[1];
        if ((target[0] == 8 && stage == 0) || target[0] == 2 || target[0] == 1) {
            ty -= 8;
            h += 8;
        }
        int point = 10;
        for (int i = probes.length - 1; i > 0; i -= 3) {
            // flags[10] belongs to the last triplet and flags[0] to the first; every entry is
            // cleared before it is tested.
            flags[point] = 0;
            int cx = player[1] + probes[i - 1];
            int cy = player[2] + probes[i];
            if (cx > tx && cx < tx + w && cy > ty && cy < ty + h) {
                flags[point] = 1;
            }
            point--;
        }
    }

    /**
     * Tests the probe points facing the current movement at the given position and
     * returns the collision flags of the first blocked one; on shape 1, the full solid tile, it
     * also sets collisionSide.
     */
    public static final byte probeCollision(int px, int py) {
        byte result = 0;
        byte[] probes = probePoints;
        int[][] doors = doorTiles;
        int i = 0;
        // Starts false on every probe; moveHero reads it afterward.
        blockedFlag = false;
        for (i = probes.length - 1; i > 0; i -= 3) {
            // The triplet starting at index 12 is also checked against the stage's door tiles,
            // only in stages 0 and 1.
            if (stage <= 1 && i - 2 == 12) {
                // The shift applies to the summed position, as + binds tighter than >>; the tile
                // column is one less than that cell.
                int tx = (px + probes[i - 1] >> tileShift) - 1;
                int ty = (py + probes[i] >> tileShift) - 1;
                int tile = tileAt(ty * mapWidth2 + tx);
                boolean isDoorTile = false;
                for (int d = 0; d < doors[stage].length; d++) {
                    if (tile == doors[stage][d]) {
                        isDoorTile = true;
                        break;
                    }
                }
                // Touching a door ends the probe with no collision; hurtPlayer runs with godMode
                // off, and the flag is restored afterward.
                if (isDoorTile) {
                    sprites[0][20] = 0;
                    boolean savedGodMode = godMode;
                    godMode = false;
                    hurtPlayer();
                    godMode = savedGodMode;
                    return 0;
                }
            }
            // The first byte of a triplet is a direction mask; only points matching the sign of
            // heroVelocity or velocityY are tested, so with both zero nothing blocks.
            byte mask = probes[i - 2];
            if ((heroVelocity > 0 && (mask & 2) != 0)
                    || (heroVelocity < 0 && (mask & 1) != 0)
                    || (velocityY > 0 && (mask & 8) != 0)
                    || (velocityY < 0 && (mask & 4) != 0)) {
                result = collisionAt(px + probes[i - 1], py + probes[i]);
                if (result != 0) {
                    break;
                }
            }
        }
        // i still indexes the blocking triplet because the loop broke on it; this work is done
        // only when the low nibble is 1.
        if ((result & 0xf) == 1) {
            int crossX;
            short[] sprite = sprites[spriteIndex];
            int ax = sprite[1] + probes[i - 1];
            int ay = sprite[2] + probes[i];
            // Cells are 16 units wide: position 37 gives subX 5 and cellX 32.
            int subX = (px + probes[i - 1]) & 0xf;
            int subY = (py + probes[i]) & 0xf;
            int cellX = px + probes[i - 1] - subX;
            int cellY = py + probes[i] - subY;
            int dx = px + probes[i - 1] - ax;
            int dy = py + probes[i] - ay;
            collisionSide = heroVelocity < 0 ? 2 : 1;
            if (velocityY < 0) {
                if (dy != 0 && cellY <= ay) {
                    // crossX is the x offset at which the line from the sprite's current probe
                    // point to the tested one reaches the cell's lower edge; if that lands inside
                    // the cell, the side is 8.
                    crossX = (dx * (cellY + 16 - ay)) / dy;
                    if (crossX + ax < cellX + 16 && crossX + ax >= cellX) {
                        collisionSide = 8;
                    }
                    int leftBlocked = 1;
                    int rightBlocked = 1;
                    int tileX = cellX >> tileShift;
                    int tileY = cellY >> tileShift;
                    if (tileX > 0) {
                        // 16128 is 0x3F00, so this takes bits 8-13 of the neighbour's tile type;
                        // values with bit 4 or 5 then set count as open.
                        leftBlocked = (tileTypes[tileAt((tileY * mapWidth2) + (tileX - 1))] & 16128) >> 8;
                    }
                    if ((leftBlocked & 48) != 0) {
                        leftBlocked = 0;
                    }
                    if (tileX < mapWidth2 - 1) {
                        rightBlocked = (tileTypes[tileAt((tileY * mapWidth2) + (tileX + 1))] & 16128) >> 8;
                    }
                    if ((rightBlocked & 48) != 0) {
                        rightBlocked = 0;
                    }
                    if (leftBlocked != 0 && rightBlocked != 0) {
                        collisionSide = 8;
                    }
                }
            } else if (dy != 0 && cellY >= ay) {
                // Same as above but against the cell's upper edge, giving side 4.
                crossX = (dx * (cellY - ay)) / dy;
                if (crossX + ax < cellX + 16 && crossX + ax >= cellX) {
                    collisionSide = 4;
                }
                int leftBlocked = 1;
                int rightBlocked = 1;
                int tileX = cellX >> tileShift;
                int tileY = cellY >> tileShift;
                if (tileX > 0) {
                    leftBlocked = (tileTypes[tileAt((tileY * mapWidth2) + (tileX - 1))] & 16128) >> 8;
                }
                // Here neighbours with bits 4-5 count as open only while hasKey is false.
                if ((leftBlocked & 48) != 0 && !hasKey) {
                    leftBlocked = 0;
                }
                if (tileX < mapWidth2 - 1) {
                    rightBlocked = (tileTypes[tileAt((tileY * mapWidth2) + (tileX + 1))] & 16128) >> 8;
                }
                if ((rightBlocked & 48) != 0 && !hasKey) {
                    rightBlocked = 0;
                }
                if (leftBlocked != 0 && rightBlocked != 0) {
                    collisionSide = 4;
                }
            }
        }
        return result;
    }

    /**
     * Moves the hero by (dx, dy) in 1/16 pixel units, sliding along or climbing
     * over blocking tiles. Stores the resulting step in the hero's sprite and
     * returns whether a collision was resolved.
     */
    public static final boolean moveHero(int x, int y, int dx, int dy) {
        byte result = 0;
        boolean airborne = inAir;
        boolean resolved = false;
        int outDx = dx;
        int outDy = dy;
        // Manhattan length of the move in 1/16 pixels.
        int speed = Math.abs(dx) + Math.abs(dy);
        // 48 sixteenths, that is 3 pixels.
        int climbStep = 48;
        short[] hero = sprites[spriteIndex];
        short posX = hero[1];
        short posY = hero[2];
        // Cleared before any probe; the push and stepDiv logic below read them afterward.
        hero[15] = 0;
        hero[16] = 0;
        int savedDx = 0;
        // Shifts the magnitude so the pixel step rounds toward zero: dx = -37 gives -2, not -3.
        int stepX = dx < 0 ? -(Math.abs(dx) >> 4) : (Math.abs(dx) >> 4);
        int stepY = dy < 0 ? -(Math.abs(dy) >> 4) : (Math.abs(dy) >> 4);
        byte hit;
        // probeCollision picks probe points from heroVelocity and velocityY, which still hold the
        // previous move until the end of this method.
        if ((hit = probeCollision(posX + stepX, posY + stepY)) != 0) {
            resolved = true;
            if (inAir) {
                int finalDx = 0;
                int finalDy = 0;
                if (hero[15] != 0 || hero[16] != 0 || ((hit & 0xf) == 1 && collisionSide == 4)) {
                    airborne = false;
                    if (stepY > 6) {
                        restartFlag = true;
                    }
                }
                savedDx = outDx;
                int halfX = stepX < 0 ? -(Math.abs(stepX) >> 1) : (Math.abs(stepX) >> 1);
                int halfY = stepY < 0 ? -(Math.abs(stepY) >> 1) : (Math.abs(stepY) >> 1);
                // Binary search for the furthest free position along the step.
                while (halfX != 0 || halfY != 0) {
                    // The step shrinks while blocked and grows while free; finalDx and finalDy
                    // keep the last free step, or 0 if none was free. Example: stepX 10 goes to 5,
                    // then 7 or 3.
                    stepX += hit != 0 ? -halfX : halfX;
                    stepY += hit != 0 ? -halfY : halfY;
                    halfX = halfX < 0 ? -(Math.abs(halfX) >> 1) : (Math.abs(halfX) >> 1);
                    halfY = halfY < 0 ? -(Math.abs(halfY) >> 1) : (Math.abs(halfY) >> 1);
                    hit = probeCollision(posX + stepX, posY + stepY);
                    if (hit == 0) {
                        finalDx = stepX;
                        finalDy = stepY;
                    } else {
                        result = hit;
                    }
                }
                // Back to 1/16 units; the sub-pixel part of the original move is dropped.
                outDx = finalDx << 4;
                outDy = finalDy << 4;
            } else {
                int slid = 0;
                int finalDx = 0;
                int finalDy = 0;
                int climbDy = dy;
                // Moves with dy of at least 48 first try a sideways shift of speed minus 48 at the
                // same height.
                if (dy >= climbStep) {
                    int fallbackDx;
                    if (dx < 0) {
                        fallbackDx = climbStep - speed;
                    } else if (dx > 0) {
                        fallbackDx = speed - climbStep;
                    } else {
                        fallbackDx = 0;
                    }
                    byte probe;
                    if ((probe = probeCollision(posX + (fallbackDx < 0 ? -(Math.abs(fallbackDx) >> 4) : (Math.abs(fallbackDx) >> 4)), posY)) != 0) {
                        climbDy = dy;
                    } else {
                        // Halves dy while x takes what is left of speed beyond 48; the search
                        // stops once the half is 2 or less.
                        int half = dy >> 1;
                        climbDy = 0;
                        while (half > 2) {
                            climbDy += probe == 0 ? half : -half;
                            int tryDx;
                            if (dx < 0) {
                                tryDx = -Math.abs(climbDy - speed + climbStep);
                            } else if (dx > 0) {
                                tryDx = Math.abs(speed - climbDy - climbStep);
                            } else {
                                tryDx = 0;
                            }
                            half >>= 1;
                            if ((probe = probeCollision(posX + (tryDx < 0 ? -(Math.abs(tryDx) >> 4) : (Math.abs(tryDx) >> 4)),
                                    posY + (climbDy < 0 ? -(Math.abs(climbDy) >> 4) : (Math.abs(climbDy) >> 4)))) == 0) {
                                finalDx = tryDx;
                                finalDy = climbDy;
                            } else {
                                result = probe;
                            }
                        }
                        slid = 1;
                    }
                }
                if (slid == 0) {
                    byte probe;
                    // Probes one pixel sideways, raised by the size of the move, to choose between
                    // stepping up and sliding.
                    if ((probe = probeCollision(posX + (dx >= 0 ? 1 : -1), posY - ((Math.abs(dx) + Math.abs(climbDy - climbStep)) >> 4) + 1)) != 0) {
                        if (climbDy < 0 && Math.abs(climbDy - climbStep) > Math.abs(dx)) {
                            finalDy = climbDy - climbStep;
                            if (probeCollision(posX, posY + (finalDy < 0 ? -(Math.abs(finalDy) >> 4) : (Math.abs(finalDy) >> 4))) != 0) {
                                finalDy = 0;
                            } else {
                                // The free upward step is extended by 60 more units, and the hero
                                // is marked as in the air.
                                finalDy -= 60;
                                addProgress(1, 100, 2);
                                airborne = true;
                            }
                        } else {
                            finalDy = 0;
                        }
                        finalDx = 0;
                    } else {
                        // x and y share totalDist: as tryDx grows toward totalDist, tryDy rises
                        // from -totalDist to 0.
                        int totalDist = Math.abs(dx) + Math.abs(climbDy - climbStep);
                        int half = totalDist >> 1;
                        if (dx < 0) {
                            half = -half;
                        }
                        int tryDx = 0;
                        while (Math.abs(half) > 2) {
                            tryDx += probe == 0 ? half : -half;
                            int tryDy = Math.abs(tryDx) - totalDist;
                            // >> on a negative half rounds toward minus infinity: -5 becomes -3,
                            // then -2, which ends the loop.
                            half >>= 1;
                            if ((probe = probeCollision(posX + (tryDx < 0 ? -(Math.abs(tryDx) >> 4) : (Math.abs(tryDx) >> 4)),
                                    posY + (tryDy < 0 ? -(Math.abs(tryDy) >> 4) : (Math.abs(tryDy) >> 4)))) == 0) {
                                finalDx = tryDx;
                                finalDy = tryDy;
                            } else {
                                result = probe;
                            }
                        }
                    }
                }
                outDx = finalDx;
                outDy = finalDy;
            }
        }
        hero[13] = (short) (outDx < 0 ? -(Math.abs(outDx) >> 4) : (Math.abs(outDx) >> 4));
        hero[14] = (short) (outDy < 0 ? -(Math.abs(outDy) >> 4) : (Math.abs(outDy) >> 4));
        // Pulls the hero down at most 2 pixels, stopping at the first blocked one.
        int groundProbe = 2;
        if (resolved && !airborne) {
            do {
                if (probeCollision(posX + hero[13], posY + 1 + hero[14]) != 0) {
                    break;
                }
                hero[14]++;
            } while (--groundProbe != 0);
        }
        if ((result & 0xf) > 1) {
            int push;
            // The push grows with hero[16] relative to |hero[15]|: twice or more gives 8, equal or
            // more gives 4, at least half gives 2, and less gives 1, signed like hero[15].
            // Example: hero[15] = -6 and hero[16] = 13 give -8.
            if (hero[16] >= Math.abs(hero[15])) {
                push = 4;
                if (hero[16] >= (Math.abs(hero[15]) << 1)) {
                    push = 8;
                }
            } else {
                push = 2;
                if ((hero[16] << 1) < Math.abs(hero[15])) {
                    push = 1;
                }
            }
            if (hero[15] < 0) {
                push = -push;
            }
            outDx += push;
        }
        if (inAir && !airborne) {
            inAir = false;
            resolved = true;
            int savedStepX = (savedDx < 0) ? -(Math.abs(savedDx) >> 4) : (Math.abs(savedDx) >> 4);
            if (probeCollision(posX + savedStepX, posY - (speed >> 4)) == 0) {
                outDx = savedDx;
            }
            // With airTime below 5, the original dx is kept and dy is reduced by 24 or 48.
            if (airTime < 5) {
                outDy = dy < 24 ? dy - 24 : dy - climbStep;
                outDx = dx;
            } else if ((result & 0xf) > 1) {
                int stepDiv = 2;
                if (hero[15] != 0 && hero[16] != 0) {
                    int shifted = (hero[15] < 0
                            ? -(Math.abs(hero[15]) >> stepDiv)
                            : (Math.abs(hero[15]) >> stepDiv));
                    // Raises stepDiv until hero[16] reaches |hero[15]| shifted by it: hero[15] =
                    // 40 and hero[16] = 3 give 10, 5, 2, so stepDiv is 4.
                    while (hero[16] < Math.abs(shifted)) {
                        stepDiv++;
                        shifted = (hero[15] < 0
                                ? -(Math.abs(hero[15]) >> stepDiv)
                                : (Math.abs(hero[15]) >> stepDiv));
                    }
                }
                if (dx >= 0 && (dx != 0 || hero[15] >= 0)) {
                    outDx += (dy < 0) ? -(Math.abs(dy) >> stepDiv) : (Math.abs(dy) >> stepDiv);
                } else {
                    outDx -= (dy < 0) ? -(Math.abs(dy) >> stepDiv) : (Math.abs(dy) >> stepDiv);
                }
                outDy = (dy < 0) ? -(Math.abs(dy) >> 2) : (Math.abs(dy) >> 2);
            } else {
                outDy = 0;
            }
            airTime = 0;
        }
        // blockedFlag turns into disabled only once the vertical step is at least -24.
        if (blockedFlag && outDy + 24 >= 0) {
            blockedFlag = false;
            disabled = true;
        }
        if ((result & 0x30) != 0) {
            addProgress(1, 1, 5);
            // Faster moves test a lower bit of lastTickTime, so the sound repeats more often:
            // |outDx| 130 gives phase 2 and mask 32.
            int phase = Math.abs(outDx) >> 6;
            if ((lastTickTime & (128 >> phase)) != 0L) {
                // effectPlayed limits the effect to the first tick of each run of set bits, while
                // the sound plays on every such tick.
                if (!effectPlayed) {
                    addEffect(1, sprites[0][1] + (outDx > 0 ? -19 : 19), sprites[0][2] + 19, 6, 0);
                }
                effectPlayed = true;
                playSound(0);
            } else {
                effectPlayed = false;
            }
            setPlayerState(9);
            if (!onPushTile) {
                onPushTile = true;
            }
            // Bit 4 forces at least 20 units to the right, and bit 5 at least 20 to the left.
            if ((result & 0x30) == 16) {
                outDx = (outDx > 20) ? outDx : 20;
            } else if ((result & 0x30) == 32) {
                outDx = (outDx < -20) ? outDx : -20;
            }
        } else {
            onPushTile = false;
        }
        if (airborne && !inAir) {
            inAir = true;
        }
        if (disabled && !inAir) {
            disabled = false;
        }
        // Stored for the next call's probe selection in probeCollision.
        heroVelocity = outDx;
        velocityY = outDy;
        return resolved;
    }
    public static final byte[][] letterTable = {{0x53,0xE,0x15,0x38,0x17,0x18},{0x6,0x7,0x9,0xD,0x36,0x3B},{0x2,0x6,0x9,0xA,0x1F,0x21}};
    public static final byte[][] letterTable2 = {{0x66,0xD,0x14,0x39,0x10,0xF},{0x4,0x5,0x8,0xC,0x21,0x47},{0x1,0x5,0x7,0x8,0x22,0x29}};
    public static byte[] savedTileShapes;
    /**
     * Fixed at class load to 3 * 500 = 1500; later changes to laneHeight do not update it.
     */
    public static int    baseLeading = (3 * speedDelays[1]);
    public static int    laneHeight = speedDelays[1];
    
    public static Image[]   glyphImages;
   public static String[]  fontCharSets;
   public static short[]   fontMetrics;
   public static boolean[] fontCompact;
    public static int[][]   glyphWidths;
    public static short[]   fontLineInfo;



   public static final byte collisionAt(int x, int y) {
      // Tile coordinates are one less than the shifted pixel, so map column 0 starts at pixel 1 <<
      // tileShift.
      int tileX = (x >> tileShift) - 1;
      int tileY = (y >> tileShift) - 1;
      int blockType = 0;
      
      if (tileX - camX >= 0 && tileX - camX <= cacheMaxX && tileY - camY >= 0 && tileY - camY <= cacheMaxY) {
         int cacheCol = tileX - camX + cacheOffsetX;
         int cacheRow = tileY - camY + cacheOffsetY;
         // The cached window is a ring buffer: the position relative to camX/camY is shifted by
         // the cache offset and wrapped once. For example, cacheMaxX 15, offset 10 and column 8
         // past camX give 18, which wraps to 2. Tiles outside the window come from tileAt.
         if (cacheCol > cacheMaxX) cacheCol -= (cacheMaxX + 1);
         if (cacheRow > cacheMaxY) cacheRow -= (cacheMaxY + 1);
         blockType = tileData[cacheCol][cacheRow];
      } else {
         blockType = tileAt(tileY * mapWidth2 + tileX);
      }
      
      // In stage 2, tiles 0x1D and 0x1E never collide. Touching them calls hurtPlayer while
      // sprites[0][22] is zero and nextState is not 13.
      if (stage == 2 && (blockType == 0x1D || blockType == 0x1E)) {
         if (sprites[0][22] == 0 && nextState != 13) {
            hurtPlayer();
         }
         return 0;
      }
      
      // These are offsets inside the cell, always 0..15.
      int localX = x & 0xF;
      int localY = y & 0xF;
      
      // slope edge heights packed in the tile's two low nibbles
      int edgeHigh = (tileTypes[blockType] & 0xF0) >> 4;
      int edgeLow = tileTypes[blockType] & 0xF;
      short[] sprite = sprites[spriteIndex];
      
      // Bits 8-11 of a tile type hold the shape and bits 12-13 a condition. For example, 0x1243
      // gives shape 2, condition 0x10, edgeHigh 4, edgeLow 3.
      byte type = (byte)((tileTypes[blockType] & 0x3F00) >> 8);
      byte condition = (byte)(type & 0x30);
      
      // The velocityY test comes first, so blockedFlag is raised whether or not the key is held.
      // Conditional tiles collide only while falling (velocityY above 0), with the key held, and disabled unset.
      if (condition > 0 && velocityY <= 0) {
         blockedFlag = true;
         return 0;
      } else if (condition > 0 && (!hasKey || disabled)) {
         return 0;
      }
      
      type = (byte)(type & 0xF);
      
      // The result is 0 for no collision, otherwise the shape number; only shapes 1 and 4 carry
      // the condition bits back, and shapes 14 and 15 return as they are. Shapes 2, 4, 6, 8, 9, 10
      // and 13 may write slots 15 and 16 of the current sprite array; the other shapes leave those
      // slots unchanged.
      switch (type) {
          case 0:
              break;
          case 1:
              type |= condition;
              break;
          case 2:
              // The test is cross-multiplied to stay in integers. Shape 2 is open inside the
              // triangle with legs edgeLow along x and edgeHigh along y. For example, legs 8 and 8
              // at (2,2) give 48 > 16, so no hit. Shape 3 is solid only inside that triangle.
              if (edgeLow > localX && edgeHigh > localY && edgeLow * (edgeHigh - localY) > localX * edgeHigh) {
                 return 0;
              }
              sprite[15] = (short)(byte)(-edgeLow);
              sprite[16] = (short)(byte)edgeHigh;
              break;
          case 3:
              if (edgeLow < localX || edgeHigh < localY || edgeLow * (edgeHigh - localY) < localX * edgeHigh) {
                 return 0;
              }
              break;
          case 4:
              if (edgeLow > localY || edgeHigh > localY) {
                 if ((edgeLow - edgeHigh) * localX > (localY - edgeHigh) * 15) {
                    return 0;
                 }
              }
              sprite[15] = (short)(edgeHigh > edgeLow ? -16 : 16);
              sprite[16] = (short)(Math.abs(edgeHigh - edgeLow) & 255);
              type |= condition;
              break;
          case 5:
              if (edgeLow < localY && edgeHigh < localY || (edgeLow - edgeHigh) * localX < (localY - edgeHigh) * 15) {
                 return 0;
              }
              break;
          case 6:
              if (edgeHigh > localY || edgeLow < localX || (edgeHigh - 15) * localX < (edgeHigh - localY) * edgeLow) {
                 return 0;
              }
              sprite[15] = (short)(edgeLow & 0xFF);
              sprite[16] = (short)((15 - edgeHigh) & 255);
              break;
          case 7:
              if (edgeHigh < localY && edgeLow > localX && (edgeHigh - 15) * localX > (edgeHigh - localY) * edgeLow) {
                 return 0;
              }
              break;
          case 8:
              if (edgeHigh < localX || edgeLow < localX) {
                 if (edgeHigh >= edgeLow || 15 * (localX - edgeLow) > (15 - localY) * (edgeHigh - edgeLow)) {
                    if (edgeHigh <= edgeLow || 15 * (localX - edgeLow) < (15 - localY) * (edgeHigh - edgeLow)) {
                       return 0;
                    }
                 }
              }
              
              if (edgeLow > edgeHigh) {
                 sprite[15] = (short)((edgeLow - edgeHigh) & 255);
                 sprite[16] = 15;
              }
              break;
          case 9:
              if (edgeHigh > localX && edgeLow > localX
                    || edgeHigh < edgeLow && 15 * (localX - edgeLow) >= (15 - localY) * (edgeHigh - edgeLow)
                    || edgeHigh > edgeLow && 15 * (localX - edgeLow) <= (15 - localY) * (edgeHigh - edgeLow)) {
                 return 0;
              }
              if (edgeHigh > edgeLow) {
                 sprite[15] = (short)(byte)(edgeLow - edgeHigh);
                 sprite[16] = 15;
              }
              break;
          case 10:
              if (edgeHigh < localX && edgeLow > localY && edgeLow * (15 - localX) < (edgeLow - localY) * (15 - edgeHigh)) {
                 return 0;
              }
              sprite[15] = (short)((15 - edgeHigh) & 255);
              sprite[16] = (short)(edgeLow & 255);
              break;
          case 11:
             if (edgeHigh > localX || edgeLow < localY || edgeLow * (15 - localX) > (edgeLow - localY) * (15 - edgeHigh)) {
                return 0;
             }
             break;
          case 12:
              if (edgeHigh < localX && edgeLow < localY && (edgeLow - 15) * (localX - edgeHigh) < (localY - 15) * (15 - edgeHigh)) {
                 return 0;
              }
              break;
          case 13:
              // Shape 13 collides only inside its region; every other point falls through to
              // return 0.
              if (edgeHigh <= localX && edgeLow <= localY && (edgeLow - 15) * (localX - edgeHigh) <= (localY - 15) * (15 - edgeHigh)) {
                 sprite[15] = (short)(byte)(edgeHigh - 15);
                 sprite[16] = (short)(edgeLow & 255);
                 break;
              }
              return 0;
      }

      return type;
   }
   
   /**
    * Clearing keeps only the low byte, which drops the shape and condition bits so those tiles
    * stop colliding. Setting ORs a savedTileShapes value into the high byte, so a tile must be cleared
    * before a different value is set. Group 0 uses letterTable with the first six savedTileShapes;
    * otherwise letterTable2 uses the bytes after them. stage selects a row, so it must be 0..2.
    */
   public static final void setTileFlags(boolean clear, int group) {
      if (group == 0) {
         for (int j = 0; j < letterTable[stage].length; j++) {
            if (clear) {
                tileTypes[letterTable[stage][j]] &= 255;
            } else {
                tileTypes[letterTable[stage][j]] |= (short)(savedTileShapes[j] << 8);
            }
         }
      } else {
         for (int j = 0; j < letterTable2[stage].length; j++) {
            if (clear) {
                tileTypes[letterTable2[stage][j]] &= 255;
            } else {
                tileTypes[letterTable2[stage][j]] |= (short)(savedTileShapes[letterTable[stage].length + j] << 8);
            }
         }
      }
   }
   
   /**
    * This replaces every loaded font, and later font ids must be below count.
    */
   public static final void allocateFonts(int count) {
      glyphImages   = new Image[count];
       fontCharSets   = new String[count];
       glyphRects    = new int[count][];
       fontMetrics   = new short[count];
      fontCompact   = new boolean[count];
       glyphWidths   = new int[count][];
       fontLineInfo = new short[count];
   }
   
   /**
    * Stream layout: glyph count, compact flag, metrics (space width in the high byte, gap in the
    * low), line info, then for each glyph a char, a second char only when non-compact and the
    * first is 128 or above, a packed rect and a packed width. A read failure is swallowed and
    * leaves the font partly filled. The stream is closed only after a full read with close set.
    */
   public static final void loadGlyph(int fontId, Image font, InputStream in, boolean close) {
       glyphImages[fontId] = font;
      DataInputStream dis = new DataInputStream(in);

      try {
         short count = dis.readShort();
         fontCompact[fontId] = dis.readBoolean();
         fontMetrics[fontId] = dis.readShort();
         fontLineInfo[fontId] = dis.readShort();
         int[] widths = glyphWidths[fontId] = new int[count];
         int shift = fontCompact[fontId] ? 0 : 1;
         // In non-compact fonts each glyph owns two adjacent slots, so indexOf(...) >> 1 maps
         // either slot to the glyph index. Below 128 the second slot is the upper-case form, so
         // both cases share one glyph.
         char[] charSet = new char[count << shift];
         int[] rects = glyphRects[fontId] = new int[count];

         for (int j = 0; j < count; j++) {
            charSet[j << shift] = dis.readChar();
            if (shift > 0) {
               if (charSet[j << shift] < 128) {
                  charSet[(j << shift) + 1] = Character.toUpperCase(charSet[j << shift]);
               } else {
                  charSet[(j << shift) + 1] = dis.readChar();
               }
            }

            rects[j] = dis.readInt();
            widths[j] = dis.readInt();
         }

         fontCharSets[fontId] = String.valueOf(charSet);
         if (close) {
            dis.close();
         }
      } catch (Exception e) {}
   }
   
   public static final int measureText(int fontId, char[] text, int startIndex, int length) {
      int total = 0;
      String charSet = fontCharSets[fontId];
      int[] widths = glyphWidths[fontId];
      int spaceWidth = fontMetrics[fontId] >>> 8;
      int gap = fontMetrics[fontId] & 255;
      int shift = (!fontCompact[fontId] ? 1 : 0) != 0 ? 1 : 0;

      for (int i = startIndex + length - 1; i >= startIndex; i--) {
         char ch = text[i];
         // The arithmetic shift keeps -1 from indexOf at -1, so unknown characters fail the glyph
         // >= 0 test. Of those, only the space adds width.
         int glyph = charSet.indexOf(ch) >> shift;
         if (glyph >= 0) {
            total += ((widths[glyph] & 0xFF00) >>> 8) + gap;
         } else if (ch == 32) {
            total += spaceWidth + gap;
         }
      }

      // The gap is added after every glyph but belongs only between glyphs, so one gap is taken
      // back. An empty range returns -gap.
      return total - gap;
   }
   
   public static final int charWidth(int fontId, char ch) {
      int total = 0;
      String charSet = fontCharSets[fontId];
      int[] widths = glyphWidths[fontId];
      int spaceWidth = fontMetrics[fontId] >>> 8;
      int gap = fontMetrics[fontId] & 255;
      int shift = (!fontCompact[fontId] ? 1 : 0) != 0 ? 1 : 0;
      int glyph = charSet.indexOf(ch) >> shift;
      if (glyph >= 0) {
         // Unlike measureText, this result includes the trailing gap.
         total += ((widths[glyph] & 0xFF00) >>> 8) + gap;
      } else if (ch == 32) {
         total += spaceWidth + gap;
      }

      return total;
   }
   
   public static final int getFontHeight(int fontId) {
      // For example, line info 0x0C02 gives 12 - 2 + 2 = 12 pixels.
      return (fontLineInfo[fontId] >>> 8) - (fontLineInfo[fontId] & 255) + 2;
   }
   
   public static final void drawChars(Graphics g, int fontId, char[] text, int startIndex, int length, int x, int y) {
      String charSet = fontCharSets[fontId];
      int[] rects = glyphRects[fontId];
      int[] widths = glyphWidths[fontId];
      int spaceWidth = fontMetrics[fontId] >>> 8;
      int gap = fontMetrics[fontId] & 255;
      Image sheet = glyphImages[fontId];
      int nonCompact = !fontCompact[fontId] ? 1 : 0;
      int end = startIndex + length;
      int shift = nonCompact != 0 ? 1 : 0;
      int[] clip = getClipState(g);

      for (int i = startIndex; i < end; i++) {
         char ch = text[i];
         int glyph = charSet.indexOf(ch) >> shift;
         if (glyph >= 0) {
            int rect = rects[glyph];
            int place = widths[glyph];
            // widths packs x offset, y offset and advance in its top three bytes. rects packs
            // source x, source y, width and height. The whole image is drawn shifted so the
            // glyph's cell lands at (x+offsetX, y+offsetY), and the clip hides the rest. For
            // example, source (40,10) size 6x8, offsets (1,2), pen (100,50) give clip 101,52,6,8
            // and the image at 61,42.
            int offsetX = (place >>> 24) & 255;
            int offsetY = (place >>> 16) & 255;
            int drawX = x - ((rect >>> 24) & 255) + offsetX;
            int drawY = y - ((rect >>> 16) & 255) + offsetY;
            intersectClip(g, x + offsetX, y + offsetY, (rect >>> 8) & 255, rect & 255);
            int advance = (place >>> 8) & 255;
            g.drawImage(sheet, drawX, drawY, 0);
            x += advance + gap;
         } else if (ch == 32) {
            x += spaceWidth + gap;
         }
      }

      // This restores the clip saved before the loop, since intersectClip narrows it for every
      // glyph.
      restoreClip(g, clip);
   }
   
   public static final int measureString(int fontId, String text) {
      char[] chars = text.toCharArray();
      return measureText(fontId, chars, 0, chars.length);
   }
   
   public static final int[] layoutText(char[] text, char splitChar, int width, int height, int fontId) {
      int charCount = text.length;
      int linesNeeded = 0;
      int maxWidth = 0;
      int[] linePositions = new int[60];
      boolean autoWrap = splitChar == 0;
      // One scan covers the box width divided by the width of 'i', or four times that when
      // splitting on a given character. For example, width 150 with 'i' at 5 including the gap
      // gives 30.
      int charsPerLine = Math.max(width / charWidth(fontId, 'i') * (autoWrap ? 1 : 4), 1);
      int index = 0;
      int totalChars = text.length;
      
      // At most 60 lines are kept, and text beyond them is dropped.
      for (; charCount >= 0 && linesNeeded < 60; linesNeeded++) {
         int lineWidth = 0;
         boolean wrapped = false;
         charCount = Math.min(charsPerLine, totalChars - index);
         int wrapPoint = -1;
         int splitPoint = -1;
         int markerPos = -1;
         int escapePos = -1;
         int spacePos = -1;
         
         if (charCount <= 0) {
            break;
         }
         
         for (int charPos = 0; charPos < charCount && splitPoint == -1 && escapePos == -1; charPos++) {
             if (lineWidth <= width) {
                 wrapPoint = charPos + 1;
             } else if (autoWrap && spacePos >= 0) {
                 break;
             }
             
             char ch = text[index + charPos];
             if (ch == ' ') {
                 spacePos = charPos;
             } else if (escapePos == -1 && ch == '\\') {
                 escapePos = charPos;
             } else if (markerPos == -1 && ch == '~') {
                 markerPos = charPos;
             } else if (markerPos == -1 && ch == '_') {
                 markerPos = charPos;
             } else if (!autoWrap && splitPoint == -1 && ch == splitChar) {
                 splitPoint = charPos;
             } else if (splitPoint == -1 && charPos == charCount - 1 && index + charCount == text.length) {
                 splitPoint = charPos + 1;
             } else if (ch == '|') {
                 // This writes into the caller's array, so '|' stays a space afterwards.
                 text[index + charPos] = ' ';
                 ch = ' ';
             }
             
             lineWidth += charWidth(fontId, ch);
         }
         
         // Later assignments win. A '~' or '_' marker outranks the split character, which outranks
         // a backslash, which outranks the last space.
         if (spacePos > -1) charCount = spacePos;
         if (escapePos > -1) charCount = escapePos;
         if (splitPoint > -1) charCount = splitPoint;
         if (markerPos > -1) charCount = markerPos;
         
         int skip = 1;
         if (autoWrap && wrapPoint < charCount) {
            // A mid-word cut keeps three fewer characters. skip 0 makes the next line
            // resume at the cut character instead of skipping it as a delimiter.
            charCount = wrapPoint - 3;
            skip = 0;
            wrapped = true;
         }
         
         int measuredWidth = measureText(fontId, text, index, charCount);
         if (measuredWidth > maxWidth) {
            maxWidth = measuredWidth;
         }
         
         // Each entry packs the start index in the high 16 bits, the length in the low 15 bits,
         // and 0x8000 when the line was cut mid-word. For example, start 40, length 12, wrapped
         // gives 0x0028800C.
         linePositions[linesNeeded] = (index << 16) + charCount + (wrapped ? 0x8000 : 0);
         index += (charCount + skip);
      }
      
      // Header slots: 0 total lines, 1 lines that fit, 2 lines on the current page, 3 that page's
      // first line, 4 next line to draw, 5 widest line, 6 total height, 7 page height, 9 page
      // counter, 12 font id, 13 leading. Line entries start at 14.
      int[] result = new int[linesNeeded + 14];
      int fontHeight = getFontHeight(fontId);
      int availableLines = height / fontHeight;
      result[0] = linesNeeded;
      result[1] = availableLines;
      result[3] = -1;
      result[4] = 0;
      result[5] = maxWidth;
      result[6] = linesNeeded * fontHeight;
      result[10] = availableLines * fontHeight / Math.max(linesNeeded, 1);
      result[11] = availableLines * fontHeight % Math.max(linesNeeded, 1);
      result[9] = -1;
      result[8] = 0;
      result[12] = fontId;
      System.arraycopy(linePositions, 0, result, 14, linesNeeded);
      computeLayout(text, result);
      return result;
   }
   
   public static final void computeLayout(char[] text, int[] layout) {
      // Once every line has been drawn there is nothing to do; otherwise the page starts at the
      // next undrawn line.
      if (layout[4] >= layout[0]) return;
      int firstLine = layout[3] = layout[4];
      int visibleLines = layout[1];
      if (visibleLines > layout[0] - firstLine) {
         visibleLines = layout[0] - firstLine;
      }
      
      int count = 0;
      int extraLeading = 0;
      layout[13] = baseLeading;
      int maxWidth = 0;
      
      while (count < visibleLines) {
         int lineIdx = 14 + firstLine + count;
         int lineStart = layout[lineIdx] >>> 16;
         int lineLength = layout[lineIdx] & 32767;
         int lastBreak = lineStart;
         
         int lineWidth = measureText(layout[12], text, lineStart, lineLength);
         if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
         }
         
         // Each space-separated run spanning more than three positions adds laneHeight to the
         // leading in slot 13.
         for (int i = lineStart; i < lineStart + lineLength; i++) {
            if (text[i] == ' ') {
               if (i - lastBreak > 3) {
                  extraLeading++;
               }
               lastBreak = i;
            }
         }
         
         if (lineStart + lineLength - lastBreak > 3) {
            extraLeading++;
         }
         
         count++;
         if (text.length <= lineStart + lineLength) {
            continue;
         }
         
         // '_' resets that count. Both '~' and '_' end the page, matching where drawTextBox stops.
         char next = text[lineStart + lineLength];
         if (next == '_') {
            extraLeading = 0;
         }
         
         if (next == '~' || next == '_') {
            break;
         }
      }
      
      layout[2] = count;
      layout[13] += extraLeading * laneHeight;
      layout[7] = count * getFontHeight(layout[12]);
      layout[5] = maxWidth;
      layout[9]++;
   }

   public static final boolean isLayoutComplete(int[] layout) {
      return layout[4] == layout[0];
   }
   
   public static final void drawTextBox(Graphics g, int x, int y, int color, int alignment, char[] text, int[] layout, boolean autoAdvance, boolean darkBg, boolean isFastMode) {
      int fontHeight = getFontHeight(layout[12]);
      int lineIdx = 14 + layout[3];
      int width = layout[5];
      
      // Bits 2-3 make x the right edge (4) or centre (8) of the box, and bits 4-5 do the same for
      // y. Bits 0-1 align each line inside the box.
      switch (alignment & 12) {
          case 4: x -= layout[5]; break;
          case 8: x -= layout[5] >> 1; break;
      }
      
      switch (alignment & 48) {
          case 16: y -= layout[7]; break;
          case 32: y -= layout[7] >> 1; break;
      }
      
      int bottom = y + layout[7];
      if (color != -1) {
         if (darkBg) {
            if (isFastMode) {
               g.setColor(4210752);
               g.fillRect(x + 2, y + 2, width + 4, bottom - y + 4);
            }
            // A zero alpha byte is made opaque. darkBg adds a 0x404040 shadow in fast mode and a
            // black border, and moves the text one pixel in.
            if ((color & 0xFF000000) == 0) {
               color |= 0xFF000000;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.setARGBColor(color);
            g.fillRect(x, y, width + 2, bottom - y + 2);
         } else {
            if ((color & 0xFF000000) == 0) {
               color |= 0xFF000000;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.setARGBColor(color);
            g.fillRect(x, y, width, bottom - y);
         }
         if (darkBg) {
            g.setColor(0);
            g.drawRect(x - 1, y - 1, width + 3, bottom - y + 3);
            x++;
            y++;
            bottom++;
         }
      }
      
      while (lineIdx < layout.length && y + fontHeight <= bottom) {
         int startIndex = layout[lineIdx] >>> 16;
         int length = layout[lineIdx] & 65535;
         boolean cutMidWord = false;
         if (length >>> 15 == 1) {
            length &= 32767;
            cutMidWord = true;
         }
         
         int lineWidth = measureText(layout[12], text, startIndex, length);
         int xOffset = 0;
         
         switch (alignment & 3) {
             case 1: xOffset = width - lineWidth >> 1; break;
             case 2: xOffset = width - lineWidth; break;
         }
         
         // Lines wider than the box start at its left edge.
         if (xOffset < 0) {
             xOffset = 0;
         }
         
         drawChars(g, layout[12], text, startIndex, length, x + xOffset, y);
         // A line cut mid-word gets a trailing dash.
         if (cutMidWord) {
            drawChars(g, layout[12], dashChars, 0, 1, x + xOffset + lineWidth, y);
         }
         
         y += fontHeight;
         // Advancing slot 4 makes the next computeLayout start after the last drawn line.
         layout[4] = ++lineIdx - 14;
         
         if (text.length <= startIndex + length) {
            continue;
         }
         
         char terminator = text[startIndex + length];
         switch (terminator) {
             case '~':
             case '_':
                 return;
             default:
                 break;
         }
      }
   }

  
  /**
   * This blocks the calling thread in state 9 until state or dialogAnswer changes. It returns 0
   * for dialogAnswer 0 and dialogAnswer - 100 for 100 and above, only while dialogPhase is at
   * most 2. Otherwise, or on an exception, it returns -1. A selection restores the earlier state,
   * where a pending nextState wins over state.
   */
  public static final int awaitSelection(char[] text, int[] choices, int dialogPhase, int currentValue2) {
    int result = -1;
    
    try {
      int previousState = nextState != -1 ? nextState : state;
      fastMode = (previousState == 1);
      choiceIndexes = choices;
      textChars = text;
      textLayout = layoutText(text, (char)0, screenWidth2 - 10, screenHeight2 - 10, 1);
      nextState = 9;
      state     = 9;
      phase     = dialogPhase;
      dialogAnswer = -1;
      flushRepaint();
      lastTickTime = System.currentTimeMillis();
      while (state == 9) {
        try {
          // The sleep and yield give other threads time to change state or dialogAnswer.
          Thread.sleep(1);
        } catch (Exception e2) {}
        
        Thread.yield();
        
        // After a repaint request the layout is rebuilt for the current screen size, and a
        // dialogAnswer value set in the same pass is dropped.
        if (repaintPending) {
           showPauseMessage();
           lastTickTime = System.currentTimeMillis();
           dialogAnswer = -1;
           textChars = text;
           textLayout   = layoutText(text, (char)0, screenWidth2 - 10, screenHeight2 - 10, 1);
        }
        
        if (dialogAnswer != -1) {
          if (dialogPhase <= 2 && (dialogAnswer >= 100 || dialogAnswer == 0)) {
            result = dialogAnswer == 0 ? 0 : dialogAnswer - 100; // Selected option index
            flushRepaint();
            nextState = previousState;
            state     = previousState;
          }
          // Values outside the accepted set are discarded.
          dialogAnswer = -1;
        }
      
        flushRepaint();
      }
    } catch (Exception e2){}
    
      lastTickTime = System.currentTimeMillis();
        
    return result;
  }
    // Constants
    private static final int GAME_STATE_PLAY = 1;
    private static final int GAME_STATE_MESSAGE = 16;
    private static final int POLY_TABLE_SIZE = 6;

    public static Image joeImage = null;
    public static int pngPos;
    public static int chunkStart;
    public static int bitBytePos;
    public static int bitPos;

    public static int pngBlockSize = 0xFFFF;

    public static int[] crcTable;
    public static int dataPos;
    public static int dataArrayIndex;

    public static final int showMessage(char[] chars, int x, int y, int width, int height,
            boolean skippable, boolean autoAdvance, boolean titleMode, int portrait) {
        try {
            int returnState = nextState != -1 ? nextState : state;
            fastMode = returnState == GAME_STATE_PLAY || returnState == 14;
            isTitleScreen = titleMode;
            portraitId = portrait;
            loading = true;
            nextState = GAME_STATE_MESSAGE;
            state = GAME_STATE_MESSAGE;
            textChars = null;
            textLayout = null;
            flushRepaint();
            if (titleMode) {
                textChars = chars;
                textLayout = layoutText(chars, '\u0000', 208, 50, 1);
                textLayout[4] = textLayout[0];
                textX = 16 + (208 - textLayout[5] >> 1);
                textY = 47;
                switch (portrait) {
                    case 0:
                        if (stage == 2) {
                            portraitImage = spriteFrames[29];
                        } else {
                            portraitImage = loadImage("/l3.bin", 8);
                        }
                        break;
                    case 1:
                        portraitImage = spriteFrames[0];
                        break;
                    case 2:
                        portraitImage = spriteFrames[28];
                        break;
                    case 3:
                        portraitImage = spriteFrames[24];
                        break;
                    default:
                        break;
                }
            } else {
                textChars = chars;
                textLayout = layoutText(chars, '\u0000', width, height, 1);
                textX = screenWidth2 - textLayout[5] >> 1;
                textY = y;
            }

            int delay = textLayout[13];
            dialogAnswer = -1;
            paintInProgress = false;
            loading = false;
            flushRepaint();

            long lastTime = System.currentTimeMillis();

            while (state == GAME_STATE_MESSAGE) {
                try {
                    Thread.sleep(1L);
                } catch (Exception ignored) {
                }

                Thread.yield();
                if (drawing) {
                    flushRepaint();
                }

                if (delay >= 0) {
                    delay = (int) (delay - (System.currentTimeMillis() - lastTime));
                    lastTime = System.currentTimeMillis();
                }

                if (repaintPending && !drawing) {
                    int[] savedFontWidths = textLayout;
                    char[] savedTextChars = textChars;
                    Image savedCoinImage = portraitImage;
                    showPauseMessage();
                    lastTickTime = System.currentTimeMillis();
                    textLayout = savedFontWidths;
                    textChars = savedTextChars;
                    portraitImage = savedCoinImage;
                    fastMode = returnState == GAME_STATE_PLAY || returnState == 14;
                    isTitleScreen = titleMode;
                    portraitId = portrait;
                    if (titleMode) {
                        textX = 16 + (208 - textLayout[5] >> 1);
                        textY = 47;
                    } else {
                        textX = screenWidth2 - textLayout[5] >> 1;
                        textY = y;
                    }
                }

                if (autoAdvance && delay <= 0
                        || dialogAnswer == 0 && skippable && textLayout[13] - delay > 350) {
                    if (!isLayoutComplete(textLayout) && !drawing) {
                        computeLayout(textChars, textLayout);
                        delay = textLayout[13];
                        if (titleMode) {
                            textX = 16 + (208 - textLayout[5] >> 1);
                            textY = 47;
                        } else {
                            textX = screenWidth2 - textLayout[5] >> 1;
                            textY = y;
                        }

                        flushRepaint();
                    } else {
                        nextState = returnState;
                        state = returnState;
                        textChars = null;
                        textLayout = null;
                        dialogAnswer = -1;
                        // the loop condition cannot end the loop when the message state is the return state
                        if (state == GAME_STATE_MESSAGE) {
                            break;
                        }
                    }
                }

                dialogAnswer = -1;
            }
        } catch (Exception ignored) {
        }

        portraitImage = null;
        lastTickTime = System.currentTimeMillis();
        return 0;
    }

    // Builds a paletted PNG holding the sprite followed by rotated copies of it, side by side
    public static final Image rotateImage(byte[] palette, int paletteOffset, int paletteLength,
            int w, int h, byte[] pixels, int pixelOffset, int angleStep, int frames) {
        int size = intSqrt(w * w + h * h);
        int rowWidth = size * frames;
        byte[] png = encodePng(palette, paletteOffset, paletteLength, rowWidth, size);
        int dataStart = pngPos;
        int half = size >> 1;
        int halfW = w >> 1;
        int halfH = h >> 1;
        bitBytePos = pixelOffset;
        bitPos = 7;
        int bitsPerPixel = 1;
        int marginX = size - w >> 1;
        int marginY = size - h >> 1;
        int colors = paletteLength / 3;

        for (; 1 << bitsPerPixel < colors; ++bitsPerPixel) {
            ;
        }

        // first frame: the unrotated sprite centred in its cell
        for (int row = 0; row < size; ++row) {
            int pos = row * (rowWidth + 1) + dataStart;
            png[pos++] = 0;
            if (bitPos != 7) {
                bitPos = 7;
                ++bitBytePos;
            }

            for (int col = 0; col < size; ++col) {
                if (col >= marginX && col < w + marginX && row >= marginY && row < h + marginY) {
                    png[pos] = readBits(pixels, bitsPerPixel);
                } else {
                    png[pos] = 0;
                }

                ++pos;
            }
        }

        int angle = angleStep;

        for (int frame = 1; frame < frames; ++frame) {
            int yStep = sinFixed(360 - angle) << 8;
            int xStep = sinFixed(450 - angle) << 8;
            int rowX = -half * xStep;
            int rowY = -half * yStep;

            for (int row = 0; row < size; ++row) {
                int colX = -half * xStep;
                int colY = -half * yStep;
                int pos = row * (rowWidth + 1) + frame * size + 1 + dataStart;

                for (int col = 0; col < size; ++col) {
                    int srcX = (colX - rowY >> 16) + halfW;
                    int srcY = (rowX + colY >> 16) + halfH;
                    if (srcX >= 0 && srcY >= 0 && srcX < w && srcY < h) {
                        png[pos] = png[(srcY + marginY) * (rowWidth + 1) + (srcX + marginX) + dataStart + 1];
                    } else {
                        png[pos] = 0;
                    }

                    colX += xStep;
                    colY += yStep;
                    ++pos;
                }

                rowX += xStep;
                rowY += yStep;
            }

            angle += angleStep;
        }

        pngPos += (rowWidth + 1) * size;
        finishPng(png, dataStart);
        return Image.createImage(png, 0, png.length);
    }

    public static final int sinFixed(int degrees) {
        for (; degrees >= 360; degrees -= 360) {
            ;
        }

        int sign = 1;
        if (degrees > 270) {
            degrees = 360 - degrees;
            sign = -1;
        } else if (degrees > 180) {
            degrees -= 180;
            sign = -1;
        } else if (degrees > 90) {
            degrees = 180 - degrees;
        }

        return sign * sineTable[degrees];
    }

    // Writes the PNG header, palette, optional transparency and the start of the stored IDAT data
    public static final byte[] encodePng(byte[] palette, int paletteOffset, int paletteLength, int width, int height) {
        int rowBytes = width + 1;
        int totalBytes = rowBytes * height;
        int blockHeaders = 0;
        pngBlockSize = 65535;
        // stored deflate blocks hold at most 65535 bytes, split on whole rows
        if (totalBytes > 65535) {
            pngBlockSize = 65535 / rowBytes * rowBytes;

            for (int rest = totalBytes - pngBlockSize; rest > 0; rest -= pngBlockSize) {
                blockHeaders += 5;
            }
        }

        int size = 37 + paletteLength + 8 + 4 + 11 + totalBytes + blockHeaders + 8 + 4 + 8;
        int colorKey = findColorKeyIndex(palette, paletteOffset, paletteLength);
        if (colorKey >= 0) {
            size += 13;
        }

        byte[] png = new byte[size];
        pngPos = 0;
        // PNG signature
        pngPos = writeBigEndianInt(png, pngPos, -1991225785);
        pngPos = writeBigEndianInt(png, pngPos, 218765834);
        // IHDR: 8 bit paletted
        chunkStart = pngPos = writeBigEndianInt(png, pngPos, 13);
        pngPos = writeBigEndianInt(png, pngPos, 1229472850);
        pngPos = writeBigEndianInt(png, pngPos, width);
        pngPos = writeBigEndianInt(png, pngPos, height);
        pngPos = writeBigEndianInt(png, pngPos, 134414336);
        png[pngPos++] = 0;
        int headerCrc = crc32(png, chunkStart, pngPos - chunkStart);
        pngPos = writeBigEndianInt(png, pngPos, headerCrc);
        // PLTE
        chunkStart = pngPos = writeBigEndianInt(png, pngPos, paletteLength);
        pngPos = writeBigEndianInt(png, pngPos, 1347179589);
        System.arraycopy(palette, paletteOffset, png, pngPos, paletteLength);
        pngPos += paletteLength;
        int paletteCrc = crc32(png, chunkStart, pngPos - chunkStart);
        pngPos = writeBigEndianInt(png, pngPos, paletteCrc);
        if (colorKey >= 0) {
            // tRNS
            chunkStart = pngPos = writeBigEndianInt(png, pngPos, 1);
            pngPos = writeBigEndianInt(png, pngPos, 1951551059);
            png[pngPos++] = (byte) colorKey;
            int transparencyCrc = crc32(png, chunkStart, pngPos - chunkStart);
            pngPos = writeBigEndianInt(png, pngPos, transparencyCrc);
        }

        // IDAT with a zlib header and stored blocks
        pngPos = writeBigEndianInt(png, pngPos, totalBytes + 11 + blockHeaders);
        chunkStart = pngPos;
        pngPos = writeBigEndianInt(png, pngPos, 1229209940);
        png[pngPos++] = 120;
        png[pngPos++] = 1;
        int remaining = totalBytes;
        int pos = pngPos;

        while (remaining > 0) {
            int len = Math.min(remaining, pngBlockSize);
            png[pos++] = (byte) (remaining <= pngBlockSize ? 1 : 0);
            png[pos++] = (byte) (len & 255);
            png[pos++] = (byte) (len >>> 8 & 255);
            png[pos++] = (byte) (~(len & 255));
            png[pos++] = (byte) (~(len >>> 8 & 255));
            remaining -= len;
            pos += len;
        }

        pngPos += 5;
        return png;
    }

    // Closes the IDAT chunk and appends IEND
    public static final void finishPng(byte[] bytes, int dataStart) {
        int adler = adler32(bytes, dataStart, pngPos - dataStart);
        // The rows stand back to back from dataStart, over the later block headers: from the last
        // block down, each moves up past the headers before it and gets its header again.
        int blocks = (pngPos - dataStart - 1) / pngBlockSize;
        for (int block = blocks; block > 0; --block) {
            int from = dataStart + block * pngBlockSize;
            int len = Math.min(pngBlockSize, pngPos - from);
            int to = from + block * 5;
            System.arraycopy(bytes, from, bytes, to, len);
            bytes[to - 5] = (byte) (block == blocks ? 1 : 0);
            bytes[to - 4] = (byte) (len & 255);
            bytes[to - 3] = (byte) (len >>> 8 & 255);
            bytes[to - 2] = (byte) (~(len & 255));
            bytes[to - 1] = (byte) (~(len >>> 8 & 255));
        }
        pngPos += blocks * 5;
        pngPos = writeBigEndianInt(bytes, pngPos, adler);
        int dataCrc = crc32(bytes, chunkStart, pngPos - chunkStart);
        pngPos = writeBigEndianInt(bytes, pngPos, dataCrc);
        pngPos = writeBigEndianInt(bytes, pngPos, 0);
        chunkStart = pngPos;
        pngPos = writeBigEndianInt(bytes, pngPos, 1229278788);
        int endCrc = crc32(bytes, chunkStart, pngPos - chunkStart);
        pngPos = writeBigEndianInt(bytes, pngPos, endCrc);
    }

    public static final byte readBits(byte[] bytes, int count) {
        int value = 0;

        for (int i = count - 1; i >= 0; --i) {
            value += (bytes[bitBytePos] >> bitPos & 1) << i;
            --bitPos;
            if (bitPos == -1) {
                bitPos = 7;
                ++bitBytePos;
            }
        }

        return (byte) value;
    }

    public static final int writeBigEndianInt(byte[] buf, int pos, int v) {
        buf[pos++] = (byte) (v >>> 24 & 255);
        buf[pos++] = (byte) (v >>> 16 & 255);
        buf[pos++] = (byte) (v >>> 8 & 255);
        buf[pos++] = (byte) (v & 255);
        return pos;
    }

    public static void initCrcTable() {
        crcTable = new int[256];

        for (int i = 0; i < 256; ++i) {
            int crc = i;

            for (int j = 0; j < 8; ++j) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }

            crcTable[i] = crc;
        }

    }

    public static int updateCrc(int crc, byte[] bytes, int offset, int len) {
        int value = crc;
        if (crcTable == null) {
            initCrcTable();
        }

        for (int i = offset; i < offset + len; ++i) {
            value = crcTable[(value ^ bytes[i]) & 255] ^ value >>> 8;
        }

        return value;
    }

    public static int crc32(byte[] bytes, int offset, int len) {
        return ~updateCrc(-1, bytes, offset, len);
    }

    public static int adler32(byte[] bytes, int offset, int len) {
        int sum1 = 1;
        int sum2 = 0;

        for (int i = offset; i < offset + len; ++i) {
            sum1 = (sum1 + (bytes[i] & 255)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }

        return sum2 << 16 | sum1;
    }

    // Palette index of the magenta colour, or -1
    public static final int findColorKeyIndex(byte[] bytes, int offset, int len) {
        int index = -1;

        for (int i = offset; i < offset + len; i += 3) {
            if ((bytes[i] & 255) == 255 && bytes[i + 1] == 0 && (bytes[i + 2] & 255) == 255) {
                index = (i - offset) / 3;
                break;
            }
        }

        return index;
    }

    public final void loadAnimation(int animId) {
        if (spriteFrames != null) {
            spriteFrames = null;
        }

        if (animationTable != null) {
            animationTable = (short[][][]) null;
        }

        if (frameTable != null) {
            frameTable = (short[][]) null;
        }

        for (int i = 0; i < 4; ++i) {
            System.gc();
        }

        try {
            byte[] bytes = readBytes("/anim" + animId + ".cfg", -1);
            String path = "";
            setDataStream(bytes);
            int firstFrame = 0;
            int[] rowIds = readPackedArray();
            animationTable = new short[rowIds.length][][];
            frameTable = new short[rowIds.length][];
            spriteFrames = new Image[rowIds.length];

            for (int i = 0; i < rowIds.length; ++i) {
                int frame = rowIds[i];
                if (frame == 0) {
                    if (joeImage == null) {
                        byte[] joeBytes = readBytes("/joe.bin", -1);
                        if (joeBytes.length > 0) {
                            reserved("/joe.bin");
                            int paletteLength = (joeBytes[0] & 255) * 3;
                            joeImage = rotateImage(joeBytes, 1, paletteLength,
                                    ((joeBytes[paletteLength + 1] & 255) << 8) + (joeBytes[paletteLength + 2] & 255),
                                    ((joeBytes[paletteLength + 3] & 255) << 8) + (joeBytes[paletteLength + 4] & 255),
                                    joeBytes, paletteLength + 5, 15, 6);
                        }
                    }

                    spriteFrames[0] = joeImage;
                } else {
                    if (frame == 1) {
                        path = "/lall.bin";
                        firstFrame = frame;
                        openResource(path);
                    } else if (frame == 10) {
                        addProgress(10);
                        path = "/hero.bin";
                        firstFrame = frame;
                        openResource(path);
                    } else if (frame == 18) {
                        addProgress(10);
                        path = "/l" + (animId + 1) + ".bin";
                        firstFrame = frame;
                        openResource(path);
                    } else if (frame == 25 && animId == 2) {
                        path = "/l2.bin";
                        firstFrame = frame - 7;
                        openResource(path);
                    } else if (frame == 28 && animId == 2) {
                        path = "/l3.bin";
                        firstFrame = 21;
                        openResource(path);
                    }

                    spriteFrames[frame] = loadImage(path, frame - firstFrame);
                }
            }

            closeResource();
            int[] frameCounts = readPackedArray();
            frameTable[0] = new short[5];

            for (int i = 1; i < frameCounts.length; ++i) {
                frameTable[i] = new short[3 + (frameCounts[i] << 1)];
            }

            int[] column2Values = readPackedArray();

            for (int i = 0; i < column2Values.length; ++i) {
                frameTable[i][2] = (short) column2Values[i];
            }

            int[] partCounts = readPackedArray();

            for (int i = 1; i < partCounts.length; ++i) {
                animationTable[i] = new short[partCounts[i]][];
            }

            int[] widths = readPackedArray();

            for (int i = 0; i < widths.length; ++i) {
                frameTable[i][0] = (short) widths[i];
            }

            int[] heights = readPackedArray();

            for (int i = 0; i < heights.length; ++i) {
                frameTable[i][1] = (short) heights[i];
            }

            int frameEntry = 0;
            int[] frameParts = readPackedArray();
            int[] frameDurations = readPackedArray();
            frameTable[0][3] = 0;
            frameTable[0][4] = 0;
            frameTable[0][0] = (short) joeImage.getHeight();
            frameTable[0][1] = (short) joeImage.getHeight();

            for (int i = 1; i < frameTable.length; ++i) {
                int count = frameTable[i].length - 3 >> 1;

                for (int j = 0; j < count; ++j) {
                    frameTable[i][(j << 1) + 3] = (short) frameParts[frameEntry];
                    frameTable[i][(j << 1) + 4] = (short) frameDurations[frameEntry];
                    ++frameEntry;
                }
            }

            int[][] partFields = new int[POLY_TABLE_SIZE][];

            for (int i = 0; i < POLY_TABLE_SIZE; ++i) {
                partFields[i] = readPackedArray();
            }

            int partIndex = 0;

            for (int i = 1; i < animationTable.length; ++i) {
                for (int j = 0; j < animationTable[i].length; ++j) {
                    animationTable[i][j] = new short[POLY_TABLE_SIZE];
                    animationTable[i][j][0] = (short) partFields[0][partIndex];
                    animationTable[i][j][1] = (short) partFields[1][partIndex];
                    animationTable[i][j][2] = (short) partFields[2][partIndex];
                    animationTable[i][j][3] = (short) partFields[3][partIndex];
                    animationTable[i][j][4] = (short) partFields[4][partIndex];
                    animationTable[i][j][5] = (short) partFields[5][partIndex];
                    ++partIndex;
                }
            }
        } catch (Exception ignored) {
            ;
        }

    }

    public static final void setDataStream(byte[] bytes) {
        dataStream = bytes;
        dataPos = 0;
        dataArrayIndex = 0;
    }

    // Reads the next array of a group; arrays of one group share a header and are stored one after another
    public static final int[] readPackedArray() {
        int pos = dataPos;
        byte[] bytes = dataStream;
        int arrayIndex = dataArrayIndex;
        if (pos > bytes.length) {
            return null;
        }

        byte count = bytes[pos++];
        byte groupSize = bytes[pos++];
        // two bits per array: 128 = signed values, 64 = two bytes per value
        byte[] flagBytes = new byte[groupSize + 3 >>> 2];

        for (int i = 0; i < flagBytes.length; ++i) {
            flagBytes[i] = bytes[pos++];
        }

        int skip = 0;

        for (int i = 0; i < arrayIndex; ++i) {
            skip += (flagBytes[i >>> 2] & 64 >>> 2 * (i % 4)) != 0 ? 2 : 1;
        }

        int valuePos = pos + skip * count;
        boolean signed = (flagBytes[arrayIndex >>> 2] & 128 >>> 2 * (arrayIndex % 4)) != 0;
        boolean wide = (flagBytes[arrayIndex >>> 2] & 64 >>> 2 * (arrayIndex % 4)) != 0;
        int[] values = new int[count];

        for (int i = 0; i < count; ++i) {
            if (wide) {
                if (signed) {
                    values[i] = (short) ((bytes[valuePos++] & 255) << 8 | bytes[valuePos++] & 255);
                } else {
                    values[i] = (bytes[valuePos++] & 255) << 8;
                    values[i] |= bytes[valuePos++] & 255;
                }
            } else if (signed) {
                values[i] = bytes[valuePos++];
            } else {
                values[i] = bytes[valuePos++] & 255;
            }
        }

        if (arrayIndex >= groupSize - 1) {
            dataArrayIndex = 0;
            dataPos = valuePos;
        } else {
            ++dataArrayIndex;
        }

        return values;
    }
    public static int x = 64;
    public static int y = 64;
    public static final byte[] stageValues = {60, 34, 48};
    public static int enterPayment;
    public static byte[] blockMap;
    public static Image[] spriteImages;
    public static char[] charBuffer;
    public static char[] charBuffer2;
    public static int startTimer;


    public void loadObjects(int level) {
        // Clean up the objects
        for (int i = 1; i < sprites.length; ++i) {
            sprites[i] = null;
        }

        System.gc();
        System.gc();
        System.gc();
        System.gc();

        // Reset the state of the first sprite.
        short[] hero = sprites[0];
        hero[3] = 0;
        hero[5] = 2;
        hero[15] = 0;
        hero[16] = 0;
        hero[4] = 0;
        hero[22] = 0;
        hero[20] = 1;

        byte[] data = readBytes("/obj.bin", level);

        // Each record is 5 bytes: type, x (little endian), y (little endian).
        int objPos = 0;
        int startScan = 0;
        // startScan grows by one per record, so each record takes the first free slot at or after
        // its record index. The += 2 in some cases pushes the search start of every later record
        // two slots further on.
        for (; objPos < data.length; ++startScan) {
            // Little-endian 16-bit values: bytes 0x10, 0x02 give 0x0210 = 528, which is then
            // shifted left by tileShift.
            int objX = ((data[objPos + 2] & 0xFF) << 8) + (data[objPos + 1] & 0xFF);
            int objY = ((data[objPos + 4] & 0xFF) << 8) + (data[objPos + 3] & 0xFF);
            objX <<= tileShift;
            objY <<= tileShift;
            short[] spr;
            if (data[objPos] != 0xF) { // Type 15 only gives the starting point of the first sprite.
                spr = createSprite(data[objPos], objX, objY, startScan);
            } else {
                spr = sprites[0];
            }
            // A full sprite list ends loading, and the remaining records are dropped. Type 15
            // never stops here because it reuses slot 0.
            if (spr == null) {
                break;
            }
            switch (data[objPos]) {
                case 0xF:
                    mapX = objX;
                    mapY = objY;
                    sprites[0][1] = (short) (objX);
                    sprites[0][2] = (short) (objY);
                    break;
                case 1:
                    if (duelRound > 0) {
                        // Retyping to 2 affects the later checks that test spr[0]. The switch
                        // itself still tests the record byte.
                        spr[0] = 2;
                        spr[4] = 6;
                        startScan += 2;
                    } else {
                        spr[4] = 7;
                    }
                    spr[12] = 1000;
                    spr[11] = 1000;
                    spr[6] = -1;
                    break;
                case 4:
                    spr[12] = 1000;
                    spr[11] = 1000;
                    spr[4] = 19;
                    spr[6] = -1;
                    startScan += 2;
                    break;

                case 2:
                    spr[12] = 1000;
                    spr[11] = 1000;
                    spr[4] = 6;
                    spr[6] = -1;
                    startScan += 2;
                    break;
                case 14:
                    spr[12] = 1000;
                    spr[11] = 1000;
                    if (currentLevel == 0) {
                        spr[4] = -1;
                    } else {
                        spr[4] = 9;
                    }
                    break;
                case 31:
                    spr[4] = 29;
                    spr[12] = 1000;
                    spr[11] = 1000;
                    break;
                case 10:
                case 11:
                case 12:
                case 24:
                    spr[12] = 1000;
                    spr[11] = 1000;
                    spr[4] = -1;
                    // Objects without animation are raised by 80 and later sized 16x128.
                    spr[2] -= 80;
                    if (data[objPos] == 11) {
                        spr[1] += 8;
                    } else if (data[objPos] == 12) {
                        spr[1] += 8;
                    }
                    break;
                case 16:
                    spr[12] = 500;
                    spr[11] = 500;
                    spr[10] = 2;
                    spr[4] = 24;
                    spr[3] = 0;
                    spr[13] = 1;
                    break;
                case 17:
                    spr[12] = 500;
                    spr[11] = 500;
                    spr[10] = 3;
                    spr[4] = 24;
                    spr[5] = 6;
                    spr[3] = 0;
                    spr[13] = 3;
                    // The patrol range runs from 64 left to 96 right of the spawn x, 160 pixels
                    // wide.
                    spr[14] = (short) (spr[1] - 64); // XMIN
                    spr[15] = (short) (spr[1] + 96); // XMAX
                    spr[6] = 0;
                    break;
                case 6:
                    spr[12] = 100;
                    spr[11] = 100;
                    spr[4] = 20;
                    if (stage != 0) {
                        spr[6] = 0;
                    }
                    break;
                case 7:
                    spr[12] = 300;
                    spr[11] = 300;
                    spr[10] = 4;
                    spr[4] = 21;
                    spr[6] = 0;
                    spr[3] = (short) (spr[2] - 40);
                    spr[5] = 2;
                    break;
                case 8:
                    spr[12] = 300;
                    spr[11] = 300;
                    spr[10] = 6;
                    spr[4] = 22;
                    if (stage == 1) {
                        spr[2] -= 16;
                    }
                    break;
                case 9:
                    spr[12] = 300;
                    spr[11] = 300;
                    spr[10] = 5;
                    spr[4] = 23;
                    spr[6] = 0;
                    spr[3] = (short) (spr[1] - 30);
                    spr[5] = 2;
                    break;
                case 18:
                case 23:
                    spr[12] = 1000;
                    spr[11] = 1000;
                    spr[3] = 7;
                    spr[4] = 25;
                    break;
                case 19:
                case 20:
                    spr[12] = 1000;
                    spr[11] = 1000;
                    spr[4] = 27;
                    break;
                case 28:
                    spr[12] = 1000;
                    spr[11] = 1000;
                    spr[4] = 5;
                    spr[6] = -1;
                    break;
                case 5:
                    spr[12] = 100;
                    spr[11] = 100;
                    spr[4] = 4;
                    spr[6] = 0;
                    break;
                case 46:
                    spr[12] = 1000;
                    spr[11] = 1000;
                    spr[4] = -1;
                    spr[2] -= 80;
                    break;
                case 13:
                    spr[12] = 3000;
                    spr[11] = 3000;
                    spr[10] = 1;
                    spr[4] = 24;
                    spr[3] = 0;
                    spr[13] = 3;
                    break;
                case 3:
                    spr[12] = 100;
                    spr[11] = 100;
                    spr[4] = 18;
                    break;
                case 25:
                 {
                        spr[4] = 2;
                        spr[12] = 1000;
                        spr[11] = 1000;
                        break;
                    }
                case 26:
                 {
                        spr[4] = 1;
                        spr[12] = 1000;
                        spr[11] = 1000;
                        break;
                    }
                case 27:
                 {
                        spr[4] = 3;
                        spr[12] = 1000;
                        spr[11] = 1000;
                        break;
                    }


                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                    spr[12] = 1000;
                    spr[11] = 1000;
                    spr[4] = -1;
                    spr[2] -= 80;
                    break;
            }
            // If there is an animation, size the sprite by its first frame.
            // If there is no animation, create a 16x128 sprite.

            if (spr[4] != -1 && spr[0] != 0) {
                spr[8] = frameTable[spr[4]][0];
                spr[9] = frameTable[spr[4]][1];

                // Align the base with the upper line of the corresponding tile.
                if (spr[0] != 5 && spr[0] != 16 && spr[0] != 31) {
                    int cx = spr[1] + (spr[8] >> 1);
                    int cy = spr[2] + (spr[9] >> 1);
                    // Over a tile of type 1 move up to its top, otherwise drop down until one is found.
                    if (((tileTypes[tileAt((cy >> tileShift) * mapWidth2 + (cx >> tileShift))] & 0x3F00) >> 8) == 1) {
                        spr[2] -= (cy & 0xF);
                    } else {
                        if ((cy & 0xF) != 0) {
                            spr[2] += 16 - (cy & 0xF);
                            cy += 16 - (cy & 0xF);
                        }
                        // This loop only ends on a tile of kind 1, so the column below the sprite
                        // must contain one.
                        while (((tileTypes[tileAt((cy >> tileShift) * mapWidth2 + (cx >> tileShift))] & 0x3F00) >> 8) != 1) {
                            spr[2] += 16;
                            cy += 16;
                        }
                    }
                }
                if (spr[0] == 13) {
                    spr[3] = 3;
                    // Type 13 keeps its baseline but gets zero height. Type 16 keeps only the
                    // bottom 32 pixels: with a height of 48, y moves down by 16.
                    spr[2] += spr[9];
                    spr[9] = 0;
                } else if (spr[0] == 16) {
                    spr[3] = 3;
                    spr[2] += spr[9] - 32;
                    spr[9] = 32;
                }
            } else if (spr[4] == -1) {
                spr[8] = 16;
                spr[9] = 128;
            }
            // Records are read in fixed 5-byte steps. A file length that is not a multiple of 5
            // makes the last read run past the array.
            objPos += 5;
        }
    }


    // CLEAN UP THE DATA.                
    public static final void releaseAssets() {
        spriteImages = null;
        animationTable = null;
        frameTable = null;
        gaugeImage = null;
        tileTypes = null;
        mapData = null;
        frameImages = null;
        bgImage = null;
        blockMap = null;
        alphaImageAlt = null;
        alphaImage = null;
        savedTileShapes = null;
        // The stage becomes a value no level maps to, so the next loadLevel sees a different set
        // and reloads animations, tiles, tile types and text bytes.
        stage = 20;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }


    public final void loadLevel(int level) {
        textChars = null;
        screenText = null;
        // Both state fields are set before flushRepaint and the short sleep.
        nextState = 19;
        state = 19;
        confirmProgress = 0;
        flushRepaint();
        try {
            Thread.sleep(20);
        } catch (Exception ex) {
        }

        System.gc();
        System.gc();
        System.gc();
        System.gc();

        alarmTimer = 0;
        // Loads a new stage if it is different from the previous one.
        int set = ((level == 7)) ? 2 : (level >> 2);
        if (level == 10) // Level 10 uses stage 0
        {
            set = 0;
        }
        if (set != stage) {
            loadAnimation(set);
        }

        try {
            if (set != stage) {
                gaugeImage = null;
                gaugeImage = loadImage("/loop.bin", set);

                openResource("/tile.bin");

                // Each set owns three entries in tile.bin: set*3 is the sheet, +1 the tile types,
                // +2 the tile map. Set 2 uses entries 6, 7 and 8.
                tileSheet = loadImage("/tile.bin", (set * 3));

            }
            addProgress(10);

            // Initialize variables.
            airTime = 0;
            collisionSide = 0;
            lastValues[0] = 0;
            accumulated[0] = 0;
            lastValues[1] = 0;
            accumulated[1] = 0;
            // A chase or a boss shot that the last play left running ends with it.
            chaseActive = false;

            bonusCount = 0;

            flashTimer = 0;

            counterHoldTimes[0] = 0;
            counterHoldTimes[1] = 0;
            barPosition[0] = -61;
            barPosition[1] = -61;
            barTarget[0] = -61;
            barTarget[1] = -61;
            // Clears the 2, 0x20, 4 and 0x100 bits of flags[11] and leaves the rest.
            flags[11] &= ~2;
            flags[11] &= ~0x20;
            flags[11] &= ~4;
            flags[11] &= ~0x100;

            velocityY = 0;
            heroVelocity = 0;

            short[] hero = sprites[0];
            hero[14] = 0;
            hero[13] = 0;
            hero[18] = 0;
            hero[17] = 0;
            hero[16] = 0;
            hero[15] = 0;

            // A running clock starts from 120000 ms for timer mode 3 and 62000 ms otherwise. Every
            // other case starts at zero.
            if (duelRound > 0 && duelCriterion != 2) {
                timeText = duelCriterion == 3 ? "02:00".toCharArray() : "01:00".toCharArray();
                clockMillis = duelCriterion == 3 ? (120 * 1000) : (1000 * 62);
                clockMinutes = duelCriterion == 3 ? 2 : 1;
                clockTotalSeconds = duelCriterion == 3 ? (120) : 62;
                secondsDisplay = duelCriterion == 3 ? (120) : 62;
            } else {
                timeText = "00:00".toCharArray();
                clockMillis = 0;
                clockMinutes = 0;
                clockTotalSeconds = 0;
                secondsDisplay = 0;
            }

            // Load the tile types.
            // Only if stage is different from the last one loaded.
            if (set != stage) {
                tileTypes = null;
                int pos = 0;
                byte[] data = readBytes("/tile.bin", set * 3 + 1);
                // The count is a signed byte, so above 127 it turns negative and the array
                // allocation throws.
                byte count = data[pos++];
                tileTypes = new short[count];
                for (int k = 0; k < count; k++) {
                    tileTypes[k] = 0;
                    // Each type is two bytes, low byte first. Bytes 0x05, 0x01 give 0x0105, whose
                    // kind field is 1.
                    tileTypes[k] |= (short) (data[pos++]) & 0xFF;
                    tileTypes[k] |= ((short) (data[pos++])) << 8;
                }
            }
            addProgress(10);
            // LOAD THE MAP OF TILES that forms the scroll.
            // Only if stage is different from the last one loaded
            if (set != stage) {
                int idx = 0;
                byte[] data = readBytes("/tile.bin", set * 3 + 2);
                blockCount = data[idx++];
                cellSize = data[idx++];
                // Each column takes 64 bytes, and the last block is padded to a whole number of
                // cellSize columns. blockCount 72 with cellSize 8 gives 64*8*9 = 4608 bytes. A
                // cellSize of 0 divides by zero.
                int total = 64 * cellSize * ((blockCount + cellSize - 1) / cellSize);
                int n = 0;
                mapData = null;
                byte[] block = new byte[8];
                mapData = new byte[blockCount][];
                for (int i = 0; i < blockCount; i++) {
                    mapData[i] = new byte[64];
                }
                int m;
                for (; n != total; n += 8) {

                    for (m = 0; m < 8; m++) {
                        block[m] = data[idx++];
                    }
                    // Blocks of cellSize columns follow one another, and inside a block each 8-row
                    // band holds one 8-byte strip per column. With cellSize 8, n = 72 lands in
                    // column 1, rows 8-15.
                    int col = ((n / (64 * cellSize)) * (cellSize) + ((n % (8 * cellSize)) / 8));
                    // Strips for padding columns past blockCount are read and dropped.
                    if (col < blockCount) {
                        System.arraycopy(block, 0, mapData[col], ((n % (64 * cellSize)) / (8 * cellSize)) * 8, 8);
                    }
                }
            }
            addProgress(10);

            // LOADS THE LAYERS OF THE BACKGROUND.     
            // Determine number and ID of the first image to load of the stage.
            int imageIndex = 0;
            // level 0-3 and 10 load five layers from image 0. level 4-6 load three from image 5,
            // and the rest load three from image 8.
            if (level > 3 && level != 10) {
                if (level <= 6) {
                    layerCount = 3;
                } else {
                    layerCount = 3;
                }
            } else {
                layerCount = 5;
            }

            if (level > 3 && level != 10) {
                if (level > 6) {
                    imageIndex = 8;
                } else {
                    imageIndex = 5;
                }
            }
            frameImages = null;
            frameImages = new Image[layerCount];
            openResource("/layer.bin");
            for (int layer = 1; layer <= layerCount; layer++, imageIndex++) {
                frameImages[layer - 1] = loadImage("/layer.bin", imageIndex);
            }
            closeResource();

            addProgress(10);
            // LOAD THE MAP OF (BIG) SCROLL TILES THAT FORMS THE MAP.
            int pos = 0;
            byte[] data = readBytes("/mmap.bin", level);
            int mapIndex;
            mapBlocksWide = data[pos++];
            mapBlocksHigh = data[pos++];
            mapIndex = 0;
            blockMap = null;
            blockMap = new byte[mapBlocksWide * mapBlocksHigh];
            while (mapIndex != mapBlocksWide * mapBlocksHigh) {
                blockMap[mapIndex++] = data[pos++];
            }

            // Map size in tiles.
            mapWidth2 = mapBlocksWide * 8;
            mapHeight = mapBlocksHigh * 8;
            addProgress(10);
            // Load the alpha image of the stage if it is not loaded yet.
            if (set == 0)
            {
                if (alphaImage == null) {
                    alphaImage = loadImage("/alpha.bin", 0);
                }
                alphaImageAlt = null;
            } else if (set == 1) {
                if (alphaImageAlt == null) {
                    alphaImageAlt = loadImage("/alpha.bin", 1);
                }
                alphaImage = null;
            } else {
                alphaImageAlt = null;
                alphaImage = null;
            }
            addProgress(10);
        } catch (Exception ex) { 
            // A failed read leaves its pack open and the set unloaded: stage 20, as before any
            // level, makes the next level of this set load it again.
            closeResource();
            stage = set = 20;
        }

        if (level != 9) {
            firstSpriteIndex = 1;
            lastSpriteIndex = 20;
        } else {
            firstSpriteIndex = 100;
            lastSpriteIndex = 150;
        }
        loopState = 0;

        // Only rebuilt when the stage differs from the last one loaded.
        if (stage != set) {
            savedTileShapes = null;
            // The set must be 0-2, because both letter tables have three rows.
            savedTileShapes = new byte[letterTable[set].length + letterTable2[set].length];
            for (int k = 0; k < letterTable[set].length; k++) {
                // Each text byte is bits 8-11 of the listed tile type. This uses the tileTypes
                // just loaded, so it has to stay after that load.
                savedTileShapes[k] = (byte) ((tileTypes[letterTable[set][k]] & 0xF00) >> 8);
            }
            for (int k = 0; k < letterTable2[set].length; k++) {
                savedTileShapes[letterTable[set].length + k] = (byte) ((tileTypes[letterTable2[set][k]] & 0xF00) >> 8);
            }
        }
        // This must come after every set != stage check above. Moving it earlier would skip the
        // reloads.
        stage = set;

        for (int k = 1; k < sprites.length; k++) {
            sprites[k] = null;
        }

        System.gc();
        System.gc();
        System.gc();
        System.gc();
        loadObjects(level);
        addProgress(10);
        // Read only after loadObjects has reset and positioned sprite 0.
        hasKey = (sprites[0][19] & 2) != 0;
        // The start position comes from the type 15 record. Without one, sprite 0 keeps its
        // previous coordinates.
        rebuildView(sprites[0][1], sprites[0][2]);
        startTimer = 5000;
        enqueueTransition(11, 100, 11, false, 1, -1, -1, -1);
    }


    // Spawns particles of the given type.
    public static void addEffect(int type, int x, int y, int facing, int spawnFrom) {
        // This local holds the number of particles to spawn.
        int count = 0;
        short[] speeds = null;
        int effectCategory = 0;
        // Each array lists one (x speed, y speed) pair per particle. A type outside 0-5 leaves
        // speeds null, which throws once a free slot is found.
        switch (type) {
            case 0:
                count = 4;
                speeds = new short[]{-2, 2, -1, 3, 1, 3, 2, 2};
                effectCategory = 0;
                break;
            case 1:
                count = 2;
                speeds = new short[]{-2, 1, -1, 2};
                effectCategory = 1;
                break;
            case 2:
                count = 3;
                speeds = new short[]{-2, 2, 0, 3, 2, 2};
                effectCategory = 2;
                break;
            case 3:
                count = 5;
                speeds = new short[]{-2, -4, -3, -2, -4, 0, -3, 2, -2, 4};
                effectCategory = 2;
                break;
            case 4:
                count = 5;
                speeds = new short[]{1, -3, 2, -2, 3, 0, 2, 2, 1, 3};
                effectCategory = 0;
                break;
            case 5:
                count = 3;
                speeds = new short[]{-2, 7, 0, 7, 2, 7};
                effectCategory = 1;
                break;
        }// --end-- switch
        int spawned = 0;
        // Particles only go into free slots. With fewer free slots than count, fewer particles
        // spawn and nothing reports it.
        for (int k = 0; k < maxParticles; k++) {
            if (particles[k] == null) {
                particles[k] = new short[8];
                particles[k][0] = (short) type;
                particles[k][1] = (short) x;
                particles[k][2] = (short) y;
                // Direction 6 mirrors the horizontal speed.
                particles[k][3] = ((short) (facing == 6 ? -speeds[spawned << 1] : speeds[spawned << 1]));
                particles[k][4] = speeds[(spawned << 1) + 1];
                // Slot layout: 0 type, 1-2 position, 3-4 speed, 5 starts at 500, 6 category, 7
                // spawnFrom.
                particles[k][5] = 500;
                particles[k][7] = (short) spawnFrom;
                particles[k][6] = (short) effectCategory;
                if (++spawned == count) {
                    break;
                }
            }
        }// --end-- for
    }


    public static final int findSpriteType(int type, int start) {
        int k = start;
        boolean found = false;
        short[][] list = sprites;
        // The scan is fixed at 250 slots, so sprites needs at least 250 entries. start is
        // inclusive, and -1 means no match.
        for (; k < 250; k++) {
            if (list[k] != null && list[k][0] == type) {
                found = true;
                break;
            }
        }
        return found ? k : -1;
    }


    // Creates a sprite in the first free slot from the given index; returns null when none is free.
    public static short[] createSprite(int type, int x, int y, int from) {
        int size;
        // Types 13, 16 and 17 get 16 fields because loadObjects writes up to index 15 for them.
        // Type 0 gets 24 for the player fields up to 22.
        switch (type) {
            case 13:
            case 16:
            case 17:
                size = 16;
                break;
            case 0:
                size = 24;
                break;
            default:
                size = 13;
        }

        short[] spr = new short[size];
        // Every field starts at -1, so anything not set later reads -1.
        for (int k = size - 1; k >= 0; --k) {
            spr[k] = -1;
        }

        spr[0] = ((short) type);
        spr[1] = ((short) x);
        spr[2] = ((short) y);

        boolean found = false;

        // Locate an empty position at the sprite list.                
        for (int j = from; j < sprites.length; j++) {
            if (sprites[j] == null) {
                found = true;
                sprites[j] = spr;
                break;
            }
        }

        // A sprite with no free slot is never stored in the list.
        if (!found) {
            return null;
        }
        return spr;
    }


    /*
     * Sets the state of the first sprite.
     *
     * @param playerState New state of the sprite.
     */
    public static final void setPlayerState(int playerState) {
        short[] spr = sprites[0];
        // Repeating the current state keeps the running animation untouched.
        if (spr[3] == playerState) {
            return;
        }
        spr[3] = ((short) playerState);
        // State 5 keeps the current frame fields. Other states restart at frame 0 with a timer
        // from frameTable row state + 5, so state 2 reads row 7.
        if (playerState != 5) {
            spr[6] = 0;
            spr[7] = frameTable[playerState + 5][4];
        }
    }

    public static int gameState = 0;

    public static int comboTimer;

    public static boolean doorLocked = false;
    public static final String[] settingKeys = {
        "/setting_music", "/setting_sounds", "/setting_volume", "/setting_vibra", "/setting_flash", "/setting_size", "/setting_invul", "/setting_back"
    };
    public static final String[] sizeKeys = {
            "/setting_full", "/setting_1", "/setting_2", "/setting_3"
    };
    public static final String[] onOffKeys = {
            "/setting_on", "/setting_off"
    };
    public static int menuFrame;
    public static byte[] actionMap;

    // Handles the player's contact with every active sprite.
    public final void updateSprites() {
        // Slot 0 is the player. The scan starts at firstSpriteIndex.
        int first = firstSpriteIndex;
        short[] player = sprites[0];
        short[][] frames = frameTable;
        // Scratch space for fillContactFlags, sized from probePoints: 33 / 3 = 11 entries. The cases
        // below read indices 0 to 9 only.
        int[] contactFlags = new int[probePoints.length / 3];
        // Walks from firstSpriteIndex to lastSpriteIndex inclusive. Slots may be null, and may become
        // null during this same pass, so each use checks the slot first.
        for (int i = first; i <= lastSpriteIndex; i++) {
            short[] spr = sprites[i];
            if (spr != null) {
                int contact = findContactPoint(i);
                if (contact >= 0) {
                    switch (spr[0]) {
                        case 1:
                        case 2:
                        case 28:
                            if (player[14] > 6 || restartFlag) {
                                addEffect(spr[0] == 2 ? 5 : 0, spr[1], spr[2], 2, i);
                                // The type is saved before the slot is cleared, because the
                                // branches below still need to know what was picked up after
                                // sprites[i] no longer holds it.
                                int pickedType = spr[0];
                                sprites[i] = null;
                                inAir = true;
                                // velocityY is kept at 16 times player[14]: -128 = -8 * 16. The same
                                // ratio holds at -384 / -24 and at -192 / -12 further down.
                                velocityY = -128;
                                player[14] = -8;
                                setPlayerState(7);
                                playSound(3);
                                if (pickedType == 1) {
                                    char[] txt = null;
                                    boolean upgrade = true;
                                    switch (currentLevel) {
                                        case 1: {
                                            txt = getText(187);
                                            player[19] |= 0x1;
                                            break;
                                        }
                                        case 2: {
                                            txt = getText(191);
                                            player[19] |= 0x2;
                                            hasKey = true;
                                            break;
                                        }
                                        case 3:
                                        case 6:
                                        case 8: {
                                            if (currentLevel == 3) {
                                                if ((player[19] & 0x20) != 0) {
                                                    upgrade = false;
                                                }
                                                player[19] |= 0x20;
                                            } else if (currentLevel == 6) {
                                                if ((player[19] & 0x40) != 0) {
                                                    upgrade = false;
                                                }
                                                player[19] |= 0x40;
                                            } else {
                                                if ((player[19] & 0x80) != 0) {
                                                    upgrade = false;
                                                }
                                                player[19] |= 0x80;
                                            }
                                            txt = getText(189);
                                            // For menus 3, 6 and 8, the level only rises the first
                                            // time that menu's bit in player[19] is set. Menus 9
                                            // and 10 never clear upgrade, so each pickup there
                                            // counts, up to the cap of 5.
                                            if (upgrade && player[21] < 5) {
                                                player[21]++;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            txt = getText(185);
                                            player[19] |= 0x4;
                                            break;
                                        }
                                        case 5: {
                                            txt = getText(193);
                                            player[19] |= 0x8;
                                            break;
                                        }
                                        case 7: {
                                            txt = getText(195);
                                            player[19] |= 0x10;
                                            break;
                                        }
                                        case 9:
                                        case 10: {
                                            txt = getText(189);
                                            if (upgrade && player[21] < 5) {
                                                player[21]++;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // player[20] rises by one per pickup but never passes
                                    // player[21], so the cap set just above also bounds it.
                                    if (player[20] < player[21]) {
                                        player[20]++;
                                    }
                                    showMessage(txt, 0, 0, 0, 0, true, true, true, 0);
                                } else if (pickedType == 28) {
                                    if (currentLevel == 2) {
                                        // These scene triggers test a flags[11] bit but do not set
                                        // it here, so they repeat until that bit is set.
                                        if ((flags[11] & 0x1) == 0) {
                                            runScene(1);
                                        }
                                    } else if (currentLevel == 5) {
                                        if ((flags[11] & 0x10) == 0) {
                                            runScene(5);
                                        }
                                    } else if (currentLevel == 4) {
                                        if ((flags[11] & 0x8) == 0) {
                                            doorLocked = true;
                                            short[] helper;
                                            if (player[5] == 6) {
                                                // The spawned sprite is placed 40 to the left or 30
                                                // to the right of the player, depending on whether
                                                // player[5] is 6. It gets the opposite value in
                                                // helper[5].
                                                helper = createSprite(2, player[1] - 40, player[2], i);
                                                helper[5] = 2;
                                            } else {
                                                helper = createSprite(2, player[1] + 30, player[2], i);
                                                helper[5] = 6;
                                            }
                                            helper[4] = 28;
                                            helper[6] = 0;
                                            helper[8] = frames[28][0];
                                            helper[9] = frames[28][1];
                                            helper[12] = 150;
                                            helper[11] = 150;
                                            // Repaints before the blocking scene, so the sprite
                                            // just created is already on screen while the scene
                                            // runs.
                                            flushRepaint();
                                            runScene(4);
                                            helper[5] = 6;
                                            slideSpriteTo(i, player[1] - screenWidth2, 0, 12);
                                            showMessage(getText(41), 0, 0, 0, 0, true, true, true, 1);
                                            sprites[i] = null;
                                        }
                                    } else if (currentLevel == 8) {
                                        if ((flags[11] & 0x40) == 0) {
                                            runScene(7);
                                        }
                                    } else if (currentLevel == 9) {
                                        if ((flags[11] & 0x80) == 0) {
                                            runScene(8);
                                        }
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Bouncing on a type 3 sprite resets its animation and launches the
                            // player with velocity 256.
                            spr[6] = 0;
                            spr[7] = frames[3][4];
                            heroVelocity = 256;
                            // heroVelocity is kept 16 times the value stored in player[13]: 256 >>
                            // 4 = 16.
                            player[13] = (short) (heroVelocity >> 4);
                            player[14] = 0;
                            break;
                        case 4:
                            addEffect(5, spr[1], spr[2], 2, i);
                            sprites[i] = null;
                            addProgress(0, 1, -1);
                            playSound(3);
                            break;
                        case 5:
                            // Unlike type 4, the effect for type 5 is passed 0 rather than the
                            // sprite's own index.
                            addEffect(0, spr[1], spr[2], 2, 0);
                            sprites[i] = null;
                            addProgress(0, 1, -1);
                            playSound(1);
                            break;
                        case 6:
                            if (player[14] > 6) {
                                spr[6] = 0;
                                spr[7] = frames[6][4];
                                inAir = true;
                                airTime = 5;
                                velocityY = -384;
                                player[14] = -24;
                                setPlayerState(7);
                                playSound(2);
                                if (stage == 1) {
                                    addEffect(2, spr[1], spr[2], 2, i);
                                }
                            }
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 13:
                        {
                            short hits = 1;
                            // Contact counts as a hit only when player[14] is above 4, or
                            // restartFlag is set. Otherwise the player takes the sprite's touch
                            // effect through hurtPlayer, unless player[22] is set or the sprite
                            // is in state 4.
                            if (findContactPoint(i) >= 0 && (player[14] > 4 || restartFlag)) {
                                boolean multiHit = false;
                                if (spr[0] == 13) {
                                    // For type 13, spr[13] counts the hits left. At 1, this hit
                                    // finishes it. Above 1, it loses one and bounces the player
                                    // lower. At 0 or below, neither branch runs and the contact
                                    // does nothing.
                                    hits = spr[13];
                                    multiHit = true;
                                }
                                if (hits == 1) {
                                    addProgress(1, 250, 4);
                                    inAir = true;
                                    velocityY = -128;
                                    player[14] = -8;
                                    setPlayerState(7);
                                    // Position is copied before the slot is cleared, so the
                                    // replacement sprite of type 30 appears exactly where the
                                    // defeated one stood.
                                    short sx = spr[1];
                                    short sy = spr[2];
                                    if (multiHit) {
                                        spr[13]--;
                                        spr[3] = 4;
                                        spr[7] = 100;
                                        // This writes into the shared frame table, not the sprite,
                                        // so every sprite that uses animation row spr[4] now sees
                                        // 100 in column 4.
                                        frames[spr[4]][4] = 100;
                                        heroVelocity = 0;
                                        playSound(7);
                                    } else {
                                        sprites[i] = null;
                                        short[] explosion = createSprite(30, sx, sy, i);
                                        explosion[4] = 8;
                                        explosion[12] = 100;
                                        explosion[11] = 100;
                                        explosion[6] = 0;
                                        explosion[8] = frames[explosion[4]][0];
                                        explosion[9] = frames[explosion[4]][1];
                                        playSound(3);
                                    }
                                } else if (hits > 1) {
                                    spr[13]--;
                                    spr[3] = 0;
                                    spr[12] = 1000;
                                    // A hit that does not finish the sprite sets spr[12] to 1000,
                                    // spr[3] to 0, and heroVelocity to -80.
                                    inAir = true;
                                    playSound(3);
                                    velocityY = -192;
                                    player[14] = -12;
                                    heroVelocity = -80;
                                }
                            } else if (player[22] == 0 && spr[3] != 4) {
                                hurtPlayer();
                            }
                            break;
                        }
                        case 14:
                            // In menu 4 the exit stays shut until doorLocked is set. The hint is
                            // shown only once, because bit 0x100 of flags[11] is set with it.
                            if (currentLevel == 4 && !doorLocked) {
                                if ((flags[11] & 0x100) == 0) {
                                    showMessage(getText(38), 0, 0, 0, 0, true, true, true, 1);
                                    flags[11] |= 0x100;
                                }
                            } else if (currentLevel != 8 || !chaseActive) {
                                endRound();
                                if (duelRound > 0) {
                                    // The next menu depends on duelRound: a positive value opens
                                    // entry 0, and zero or less opens entry 5.
                                    menuIndex = 0;
                                } else {
                                    menuIndex = 5;
                                }
                                menuOffset = 0;
                                cursorX = screenWidth2;
                                cursorY = 20;
                                resultsScrollY = 0;
                                resultsScrollX = 0;
                            }
                            break;
                        case 10:
                            fillContactFlags(i, contactFlags);
                            // loopState is 0 when free. It becomes 2 here (type 10) or 1 at type
                            // 12, and 4 or 3 at type 11. Each step needs the previous state and a
                            // velocity of the right sign.
                            if (loopState == 0) {
                                if (contactFlags[7] == 1 || contactFlags[8] == 1 || contactFlags[9] == 1) {
                                    if (heroVelocity > 0) {
                                        cameraTargetX = spr[1] + 128;
                                        cameraTargetY = spr[2] + 32;
                                        loopState = 2;
                                        setTileFlags(true, 0);
                                    }
                                }
                            } else if (contactFlags[0] == 1 || contactFlags[1] == 1 || contactFlags[2] == 1) {
                                if (loopState == 2) {
                                    if (heroVelocity < 0) {
                                        loopState = 0;
                                        setTileFlags(false, 0);
                                    }
                                }
                            }
                            break;
                        case 12:
                            fillContactFlags(i, contactFlags);
                            if (loopState == 0) {
                                if (contactFlags[7] == 1 || contactFlags[8] == 1 || contactFlags[9] == 1) {
                                    if (heroVelocity < 0) {
                                        cameraTargetX = spr[1] - 88;
                                        cameraTargetY = spr[2] + 32;
                                        loopState = 1;
                                        setTileFlags(true, 1);
                                    }
                                }
                            } else if (contactFlags[7] == 1 || contactFlags[8] == 1 || contactFlags[9] == 1) {
                                if (loopState == 1) {
                                    if (heroVelocity > 0) {
                                        loopState = 0;
                                        setTileFlags(false, 1);
                                    }
                                }
                            }
                            break;
                        case 11:
                            fillContactFlags(i, contactFlags);
                            if (contactFlags[7] == 1 || contactFlags[8] == 1 || contactFlags[9] == 1) {
                                if (!inAir) {
                                    // Speed must exceed 128 in the direction of the current loop.
                                    // The player then snaps to the sprite's x, plus 8 when moving
                                    // left, for 36 frames.
                                    if (heroVelocity > 128 && loopState == 2) {
                                        loopState = 4;
                                        player[1] = spr[1];
                                        player[3] = 1;
                                        loopTicks = 36;
                                    }
                                }
                            } else {
                                if (!inAir) {
                                    if (heroVelocity < -128 && loopState == 1) {
                                        loopState = 3;
                                        player[1] = (short) (spr[1] + 8);
                                        player[3] = 1;
                                        loopTicks = 36;
                                    }
                                }
                            }
                            break;
                        case 21:
                        case 22:
                            if (player[22] == 0) {
                                if (spr[3] != 4) {
                                    hurtPlayer();
                                }
                            }
                            break;
                        case 18:
                            if (spr[3] == 7) {
                                // Each activation of a type 18 switch adds one. Type 19 reacts
                                // only when the count is exactly 2.
                                alarmTimer += 1;
                                spr[3] = 6;
                                spr[4] = 26;
                            }
                            break;
                        case 23:
                            if (spr[3] == 7) {
                                // A type 23 switch sets alarmTimer to 60000, well above the count
                                // of 2, so type 19 ignores it. Type 20 only tests for a value
                                // above zero.
                                alarmTimer = 60 * 1000;
                                spr[3] = 6;
                                spr[4] = 26;
                            }
                            break;
                        case 20:
                        {
                            // Consumes the alarm: alarmTimer goes back to 0 and the type 17 sprite
                            // loses one from spr[13]. This assumes a type 17 sprite exists, since
                            // the index found is used without a check.
                            if (alarmTimer > 0) {
                                alarmTimer = 0;
                                heroVelocity = 0;
                                int slot = findSpriteType(17, 0);
                                sprites[slot][13]--;
                                shakeScreen(500);
                                playSound(7);
                                // When the counter reaches 0, the type 17 sprite goes to state 4
                                // and explosionsLeft starts at 10. Otherwise the type 23 switch is
                                // re-armed (state 7, animation 25) for another round.
                                if (sprites[slot][13] == 0) {
                                    sprites[slot][3] = 4;
                                    explosionsLeft = 10;
                                } else {
                                    slot = findSpriteType(23, 0);
                                    sprites[slot][3] = 7;
                                    sprites[slot][4] = 25;
                                }
                            }
                            break;
                        }
                        case 24:
                            kickSprite(i);
                            break;
                        case 29:
                            if (currentLevel == 3 && (flags[11] & 0x2) == 0) {
                                heroVelocity = 0;
                                runScene(2);
                                flags[11] |= 0x2;
                            }
                            break;
                        case 40:
                            // One-shot hint: each of these cases tests and sets its own bit in
                            // flags[11], so its message appears only while that bit is clear.
                            if ((flags[11] & 0x4000) == 0) {
                                flags[11] |= 0x4000;
                                showMessage(getText(78),0,0,0,0, true, true, true, 0);
                            }
                            break;
                        case 35:
                            if ((flags[11] & 0x200) == 0) {
                                flags[11] |= 0x200;
                                showMessage(getText(71),0,0,0,0, true, true, true, 0);
                            }
                            break;
                        case 36:
                            if ((flags[11] & 0x400) == 0) {
                                flags[11] |= 0x400;
                                showMessage(getText(70),0,0,0,0, true, true, true, 0);
                                heroVelocity = 0;
                            }
                            break;
                        case 37:
                            if ((flags[11] & 0x800) == 0) {
                                flags[11] |= 0x800;
                                showMessage(getText(69),0,0,0,0, true, true, true, 0);
                            }
                            break;
                        case 38:
                            if ((flags[11] & 0x1000) == 0) {
                                flags[11] |= 0x1000;
                                showMessage(getText(79),0,0,0,0, true, true, true, 0);
                                heroVelocity = 0;
                            }
                            break;
                        case 41:
                            if ((flags[11] & 0x8000) == 0) {
                                flags[11] |= 0x8000;
                                showMessage(getText(68),0,0,0,0, true, true, true, 0);
                            }
                            break;
                        case 42:
                            if ((flags[11] & 0x10000) == 0) {
                                flags[11] |= 0x10000;
                                showMessage(getText(77),0,0,0,0, true, true, true, 1);
                            }
                            break;
                        case 43:
                            if ((flags[11] & 0x20000) == 0) {
                                flags[11] |= 0x20000;
                                showMessage(getText(74),0,0,0,0, true, true, true, 0);
                            }
                            break;
                        case 46:
                            if ((flags[11] & 0x100000) == 0) {
                                flags[11] |= 0x100000;
                                showMessage(getText(75),0,0,0,0, true, true, true, 0);
                            }
                            break;
                        case 44:
                            if ((flags[11] & 0x40000) == 0) {
                                // The hint is shown only if the matching bit in player[19] is
                                // still clear. Once that item is collected, the hint never
                                // appears.
                                if ((player[19] & 0x1) == 0) {
                                    flags[11] |= 0x40000;
                                    showMessage(getText(72),0,0,0,0, true, true, true, 1);
                                }
                            }
                            break;
                        case 45:
                            if ((flags[11] & 0x80000) == 0) {
                                if ((player[19] & 0x8) == 0) {
                                    flags[11] |= 0x80000;
                                    showMessage(getText(73),0,0,0,0, true, true, true, 1);
                                }
                            }
                            break;
                        case 16:
                        case 17:
                            if (player[22] != 0) {
                                if (player[1] > spr[1]) {
                                    // Pushes the player 3 units away from the sprite: 48 >> 4 = 3,
                                    // and -48 >> 4 = -3.
                                    heroVelocity = 3 * 16;
                                } else {
                                    heroVelocity = -3 * 16;
                                }
                                player[13] = (short) (heroVelocity >> 4);
                            }
                            if (player[22] == 0) {
                                if (spr[3] != 4) {
                                    hurtPlayer();
                                }
                            }
                            break;
                        case 19:
                            if (currentLevel == 6 && (flags[11] & 0x20) == 0) {
                                heroVelocity = 0;
                                runScene(6);
                                flags[11] |= 0x20;
                            }
                            if (alarmTimer == 2) {
                                alarmTimer += 1;
                                heroVelocity = 0;
                                // The search starts after this sprite, so the type 16 sprite must
                                // come later in the array than this one.
                                int slot = findSpriteType(16, i + 1);
                                short[] boss = sprites[slot];
                                boss[3] = 4;
                                boss[4] = 29;
                                boss[8] = frames[29][0];
                                boss[9] = frames[29][1];
                                boss[11] = 300;
                                boss[12] = 300;
                                boss[7] = 300;
                                boss[6] = 0;
                                playSound(7);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // restartFlag allows hits regardless of player[14] for one pass only, so it is cleared
        // once every sprite has been checked.
        if (restartFlag) {
            restartFlag = false;
        }
        if (currentLevel == 8 && chaseActive) {
            // The target counts as reached when the player is within a third of helperImage's
            // width horizontally and within its full height vertically.
            if (Math.abs(cursorX - player[1]) < helperImage.getWidth() / 3) {
                if (Math.abs(cursorY - player[2]) < helperImage.getHeight()) {
                    chaseActive = false;
                    showMessage(getText(39),0,0,0,0, true, true, true, 1);
                }
            }
        }
        if (currentLevel == 6 && chaseActive) {
            if (Math.abs(cursorX - player[1]) < 20) {
                if (Math.abs(cursorY - player[2]) < 20) {
                    chaseActive = false;
                    // Reaching the target in level 6 ends chaseActive, and then runs the same update
                    // as a touch when player[22] is 0.
                    if (sprites[0][22] == 0) {
                        hurtPlayer();
                    }
                }
            }
        }
    }

    /**
     * Resets the clock text and counters, loads the HUD images, then lays out the HUD layers from
     * the sizes read.
     */
    public static final void loadHudImages() {
        tipChosenAt = 0;
        timeText = "00:00".toCharArray();
        // Centers the clock text: x = (screenWidth - text width) / 2.
        clockTextX = (screenWidth - measureText(2, timeText, 0, timeText.length)) >> 1;
        for (int i = 0; i < 2; i++) {
            // Both bars start at -61, with position equal to target, so nothing moves until a new
            // target is set.
            barTarget[i] = -61;
            barPosition[i] = barTarget[i];
            for (int j = 0; j < digitCounts[i]; j++) {
                digitBuffers[i][j] = 'A';
            }
        }
        try {
            cloudImage = loadImage("/hud.png", 0xFFFFFFFF);
            hudLeftRightImage = loadImage("/hud_lr.png", 0xFFFFFFFF);
            // Images in a .bin are picked by index between openResource and closeResource.
            // Reordering the indices changes which picture each field gets.
            openResource("/hud.bin");
            bgImage2  = loadImage("/hud.bin", 0);
            buttonImage = loadImage("/hud.bin", 1);
            carImage = loadImage("/hud.bin", 2);
            boxImage = loadImage("/hud.bin", 3);
            hudPartSevenImage = loadImage("/hud.bin", 4);
            cursorImage = loadImage("/hud.bin", 5);
            speedBarImage = loadImage("/hud.bin", 6);
            bannerImages = new Image[4];
            // bannerImages uses indices 7, 17, 18 and 19, not a consecutive run.
            bannerImages[0]  = loadImage("/hud.bin", 7);
            bannerImages[1]  = loadImage("/hud.bin", 17);
            bannerImages[2]  = loadImage("/hud.bin", 18);
            bannerImages[3]  = loadImage("/hud.bin", 19);
            // Copies each animation frame's size into bannerWidths and bannerHeights, which the
            // layout after the try block reads.
            for (int i = 0; i < 4; i++) {
                bannerWidths[i] = bannerImages[i].getWidth();
                bannerHeights[i] = bannerImages[i].getHeight();
            }
            arrowImage = loadImage("/hud.bin", 8);
            barImage = loadImage("/hud.bin", 9);
            barFill = loadImage("/hud.bin", 10);
            cornerImage = loadImage("/hud.bin", 11);
            heartImage = loadImage("/hud.bin", 12);
            hudSlotTwoImage = loadImage("/hud.bin", 13);
            menuBgTile = loadImage("/hud.bin", 14);
            transitionBgTile = loadImage("/hud.bin", 15);
            roadImage = loadImage("/hud.bin", 16);
            closeResource();
            openResource("/textbox.bin");
            fadeImage = loadImage("/textbox.bin", 0);
            fadeData = readBytes("/textbox.bin", 1);
            closeResource();
        } catch (Exception e) {
        }
        // Centers widths of 82 and 72: for screenWidth 176 this gives 47 and 52.
        clockX = ((screenWidth - 82) >> 1);
        speedBarX = ((screenWidth - 72) >> 1);
        bannerX = new int[4];
        bannerY = new int[4];
        bannerShifts = new int[4];
        // The first three layers start just off the left edge (x = -width), 4 pixels above the
        // bottom. The fourth is centered horizontally, just below the screen.
        for (int i = 0; i < 3; i++) {
            bannerX[i] = -bannerWidths[i];
            bannerY[i] = screenHeight - bannerHeights[i] - 4;
        }
        bannerX[3] = ((screenWidth - bannerWidths[3]) >> 1);
        bannerY[3] = screenHeight + bannerHeights[3];
    }

    /**
     * Resets menu animation state and loads the menu images. If anything fails, every menu image
     * is dropped again.
     */
    public static final void loadMenuImages() {
        try {
            // In menuEx.bin, images are read from index 1 upward, so index 0 is not read here.
            int chunk = 1;
            bgScrollY = 0;
            bgScrollX = 0;
            jitterY = 0;
            jitterX = 0;
            bgPhase = 1;
            bgSpeedX = 0;
            bgSpeedY = -8;
            menuIndex = -1;
            menuOffset = -60;
            menuFrame = 0;
            mainMenuCursor = 0;
            subMenu = 0;
            openResource("/menuEx.bin");
            menuLogo = loadImage("/menuEx.bin", chunk++);
            keyIcon  = loadImage("/menuEx.bin", chunk++);
            menuButtonImage = loadImage("/menuEx.bin", chunk++);
            bottomBarImage = loadImage("/menuEx.bin", chunk++);
            closeResource();
            // In menu.bin, index 0 is cursorIcon, then items at 1–7, setting icons at 8–15, size
            // icons at 16–19 and on/off icons at 20–21.
            chunk = 1;
            openResource("/menu.bin");
            cursorIcon  = loadImage("/menu.bin", 0);
            itemImages = new Image[7];
            for (int i = 0; i < 7; i++) {
                itemImages[i] = loadImage("/menu.bin", chunk++);
            }
            optionLabels = new Image[settingKeys.length];
            for (int i = 0; i < settingKeys.length; i++) {
                optionLabels[i] = loadImage("/menu.bin", chunk++);
            }
            sizeIcons = new Image[sizeKeys.length];
            for (int i = 0; i < sizeKeys.length; i++) {
                sizeIcons[i] = loadImage("/menu.bin", chunk++);
            }
            onOffIcons = new Image[onOffKeys.length];
            for (int i = 0; i < onOffKeys.length; i++) {
                onOffIcons[i] = loadImage("/menu.bin", chunk++);
            }
            closeResource();
            int actionCount = 0;
            actionMap = new byte[8];
            // Packs the number 21 + bit for each bit set in menuFlags into the front of actionMap.
            // With 8 bits at most, 8 slots always suffice, and unused slots stay 0.
            for (int bit = 0; bit < 8; bit++) {
                if ((menuFlags & (1 << bit)) != 0) {
                    actionMap[actionCount++] = (byte) (21 + bit);
                }
            }
        } catch (Exception e) {
            // Avoids keeping a partly loaded menu: on failure all menu image references are
            // cleared together.
            releaseMenuImages();
        }
    }

    /**
     * Drops every reference loadMenuImages sets, so those images become unreachable. System.gc()
     * is only a request to the VM, and it is made four times here.
     */
    public static final void releaseMenuImages() {
        menuLogo = null;
        keyIcon = null;
        menuButtonImage = null;
        bottomBarImage = null;
        cursorIcon = null;
        itemImages = null;
        optionLabels = null;
        sizeIcons = null;
        onOffIcons = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }
    public static int width;
    public static int height;
    public static int mapOffset = 0;
    public static final byte[] brokenBlocks = {35, 35, 49};
    public static Image explosionImage;

    /**
     * Loads map.bin indices 0..5, then menuEx.bin indices 0 and 4. An exception ends loading
     * silently and leaves the remaining images as they were. mapLoaded is cleared here and never
     * set.
     */
    public static final void loadMapImages() {
        try {
            mapLoaded = false;
            openResource("/map.bin");
            mapImage = loadImage("/map.bin", 0);
            mapCursorImage = loadImage("/map.bin", 1);
            levelOpenImage = loadImage("/map.bin", 2);
            levelClearedImage = loadImage("/map.bin", 3);
            levelPerfectImage = loadImage("/map.bin", 4);
            pathDotImage = loadImage("/map.bin", 5);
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
        mapImage = null;
        levelClearedImage = null;
        levelPerfectImage = null;
        levelOpenImage = null;
        mapCursorImage = null;
        pathDotImage = null;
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
            helperItemImage = loadImage("/win.bin", 0);
            helperImage = loadImage("/win.bin", 1);
            labelImage1 = loadImage("/win.bin", 2);
            playerImage = loadImage("/win.bin", 3);
            valueFrameRight = loadImage("/win.bin", 4);
            doorImage = loadImage("/win.bin", 5);
            labelImage3 = loadImage("/win.bin", 6);
            labelImage0 = loadImage("/win.bin", 7);
            columnImage1 = loadImage("/win.bin", 8);
            labelImage2 = loadImage("/win.bin", 9);
            explosionImage = loadImage("/win.bin", 10);
            columnImage2 = loadImage("/win.bin", 11);
            closeResource();
        } catch (Exception e) {
        }
    }

    public static final void unloadWinImages() {
        playerImage = null;
        columnImage1 = null;
        columnImage2 = null;
        explosionImage = null;
        labelImage0 = null;
        labelImage1 = null;
        labelImage2 = null;
        labelImage3 = null;
        helperImage = null;
        helperItemImage = null;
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
                introImage1 = loadImage("/intro.bin", level - 1 << 1);
                introImage2 = loadImage("/intro.bin", (level - 1 << 1) + 1);
            } else {
                introImage1 = loadImage("/intro.bin", level - 1 << 1);
                introImage2 = loadImage("/intro.bin", (level - 1 << 1) + 1);
            }
        } catch (Exception e) {
        }
    }

    public static final void unloadIntroImages() {
        introImage1 = null;
        introImage2 = null;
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
     * start.bin indices 0..3 go to countdown1Image, countdown2Image, countdown3Image and countdownGoImage.
     */
    public static final void loadStartImages() {
        try {
            openResource("/start.bin");
            countdown1Image = loadImage("/start.bin", 0);
            countdown2Image = loadImage("/start.bin", 1);
            countdown3Image = loadImage("/start.bin", 2);
            countdownGoImage = loadImage("/start.bin", 3);
            closeResource();
        } catch (Exception e) {
        }
    }

    public static final void unloadStartImages() {
        countdown3Image = null;
        countdown2Image = null;
        countdown1Image = null;
        countdownGoImage = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    public static final void addProgress(int side, int amount, int label) {
        // Counts side 1 awards once counterHoldTimes[1] has reached 1000, except those with label 5.
        if (side == 1 && counterHoldTimes[1] >= 1000 && label != 5) {
            ++bonusCount;
            if (bonusCount == 2) {
                // Every second qualifying award from 2 to 6 resets one layer. The eighth award
                // sets bannerY[3] instead.
                bannerX[0] = -bannerWidths[0] + 1;
            } else if (bonusCount == 4) {
                bannerX[1] = -bannerWidths[1] + 1;
            } else if (bonusCount == 6) {
                bannerX[2] = -bannerWidths[2] + 1;
            } else if (bonusCount == 8) {
                bannerY[3] = screenHeight + bannerHeights[3] - 1;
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
        // counterSteps is the total divided by 32, but never below 1. For example, 500 gives 15, and 20
        // gives 0, which becomes 1.
        counterSteps[side] = accumulated[side] >> 5;
        if (counterSteps[side] == 0) {
            counterSteps[side] = 1;
        }
    }

    public static void updateMenu() {
        if (subMenu == 0) {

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

                    moveDirection = 0;
                    lastKey = 0;
                    break;
                case 12:
                    duelRound = 0;
                    flags[3]++;
                    pendingState = 3;

                    break;
                case 13:
                    if (levelData[1][11] != 0) {
                        if (levelData[currentLevel][11] == 0) {
                            --currentLevel;
                        }
                        flags[4]++;
                        pendingState = 15;
                        resultsScrollY = 0;
                        resultsScrollX = 0;
                        break;
                    }
                    // Taken when levelData[1][11] is zero. nextState 2 replaces the 12 set above.
                    pendingAction = 121;
                    nextState = 2;
                    break;
                case 14:
                    nextState = 2;
                    subMenu = 1;
                    optionCursor = 0;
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
                soundEnabled = true;
                soundMutedForLevel = false;
                if (musicEnabled) {
                    playMusic(true);
                } else {
                    stopMusic();
                }
                break;
            case 22:
                audioEnabled = !audioEnabled;
                soundEnabled = true;
                soundMutedForLevel = false;
                break;
            case 24:
                vibraOn = !vibraOn;
                if (vibraOn) {
                    vibrate(80, 250);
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
                subMenu = 0;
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
            playSound(3);
            // Converts world coordinates to a row-major tile index, 8 units per tile and mapBlocksWide
            // columns. With tileShift 0, x 100 and y 200, the index is 25 * 45 + 12 = 1137.
            int pos = (spawnY >> tileShift) / 8 * mapBlocksWide + (spawnX >> tileShift) / 8;
            // breakableBlocks and brokenBlocks are indexed by stage. A matching tile is replaced in place.
            if (blockMap[pos] == breakableBlocks[stage]) {
                blockMap[pos] = brokenBlocks[stage];
            }

            if (stage >= 1) {
                int effectX = (spawnX >> tileShift) - camX;
                pos = (spawnY >> tileShift) - camY - 2;
                // Packs four byte-sized fields relative to the camera: left x, top y, x + 1 and y
                // + 3. A value outside 0..255 carries into the neighbouring field.
                regions[regionCount] = (effectX << 24) + (pos << 16) + (effectX + 1 << 8) + pos + 3;
                ++regionCount;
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
                vibrate(80, 100);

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

                vibrate(80, 100);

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

                vibrate(80, 100);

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
                    helperItemImage = loadImage("/win.bin", 0);
                    helperImage = loadImage("/win.bin", 1);
                    closeResource();
                } catch (Exception e) {
                }
                chaseActive = true;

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
        // A positive duelRound resets the run's counters and goes to state 14. Otherwise the load
        // message is shown and state 13 is entered.
        if (duelRound > 0) {
            playSound(6);
            instance.nextState = 14;
            resultValues = new int[4];
            resultValues[0] = 0;
            resultValues[1] = 0;
            // resultValues[2] and clockTotalSeconds both start at 3600.
            resultValues[2] = 3600;
            resultValues[3] = 0;
            lastValues[1] = 0;
            lastValues[0] = 0;
            clockTotalSeconds = 3600;
            velocityY = 0;
            heroVelocity = 0;
            menuOffset = 0;
            menuIndex = 0;
            resultsScrollY = 0;
            resultsScrollX = 0;
        } else {
            // With soundMutedForLevel set, both audio and music are turned on before loading.
            if (soundMutedForLevel) {
                audioEnabled = true;
                musicEnabled = true;
            }
            char[] message = getText(94);
            showMessage(message, 0, 0, 0, 0, true, true, true, 1);
            loading = true;

            // Repaints once with loading set, before nextState becomes 13.
            flushRepaint();

            instance.nextState = 13;
            playMusic(true);
        }

    }

    public static void hurtPlayer() {
        short[] player = sprites[0];
        if (!godMode) {
            // player[20] is decremented first, so the checks below see the new count.
            --player[20];
        }

        vibrate(80, 250);
        addEffect(0, player[1], player[2], 2, 0);
        // The mode-2 switch, its 3000 value and the sound play only once. Repeat calls skip them.
        if (player[22] != 2) {
            player[22] = 2;
            player[23] = 3000;
            if (player[20] >= 0) {
                playSound(4);
            } else {
                boolean savedAudio = audioEnabled;
                // With soundMutedForLevel set, audio is forced on only for track 6, then restored.
                if (soundMutedForLevel) {
                    audioEnabled = true;
                }
                playSound(6);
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
            velocityY = 0;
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
        GameScreen.screenText = null;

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
