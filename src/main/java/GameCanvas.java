import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import com.siemens.mp.game.Light;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * One canvas drives the whole game: it runs its own loop thread and handles commands, but nearly
 * all state is static, so only one instance is meaningful at a time.
 * <p>
 * Canvas that holds all game state in static fields, so every helper reads and writes the same
 * copy. The class is also the thread body and the command handler.
 * This is the main canvas class, we draw our own graphics onto it.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   public static TheMidlet midlet;
   public static Display display;
   public static GameCanvas instance;
   /**
    * Shared between the UI thread and the game thread, hence volatile.
    */
   public static volatile boolean running = true;
   /**
    * Declared volatile because these are read and written from more than one thread.
    */
   public static volatile boolean paintInProgress = false;
   /**
    * Null means no loop thread exists; start() spawns one only when this is null, and stop()
    * clears it so a later start() can spawn a new one.
    */
   public static volatile Thread gameThread = null;
   public static long flags;
   public static boolean dirty;
   /**
    * Clock value in milliseconds that keyPressTime is compared against.
    */
   public static long frameTicks;
   public static boolean pauseMenuOpen;
   public static volatile boolean pauseRequested;
   public static boolean paused;
   public static boolean debugMode = false;
   /**
    * Read from more than one thread; initialize() holds it at 5 while loading and sets it to 0 at
    * the end.
    */
   public static volatile int state;
   public static int nextState = -1;
   public static int lastScreen = -1;
   public static int selectedItem = 0;
   public static int scrollOffset = 0;
   public static int scrollTarget = 0;
   public static int duelRound = 0;
   public static int compareIndex = 0;
   public static int compareValue = 0;
   public static String playerName;
   public static int progress = 0;
   public static String statusText;
   public static int hudX2;
   public static int pressedKey;
   public static int screenWidth;
   public static int screenHeight;
   public static int screenWidth2;
   public static int screenHeight2;
   public static int cW;
   public static int cH;
   public static int tileSet;
   public static boolean levelCompleted;
   public static int[] flags2;
   public static int[][] levelStats;
   public static int moveDirection;
   public static long keyPressTime;
   /**
    * Last pressed direction for double-tap detection, with bit 0x8000 set while the key is held.
    */
   public static int lastDirection;
   /**
    * Direction of a pending double tap, or 0 when none.
    */
   public static int doubleTapDirection;
   public static boolean redrawAll = false;
   public static boolean gameOver = false;
   public static int mapColumns = 72;
   public static int mapRows = 8;
   public static int mapBlocksWide = 45;
   public static int mapBlocksHigh = 6;
   public static int heroStartX = 64;
   public static int heroStartY = 64;
   public static int mapWidth = 0;
   public static int cellHeight = 0;
   // tiles per row of the tile sheet, per tile set
   public static final int[] colorSteps;
   public static final byte[] breakableBlocks;
   public static final byte[] brokenBlocks;
   public static int tileShift;
   public static int cameraLeft;
   public static int cameraTop;
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int mapOffsetX;
   public static int mapOffsetY;
   public static int tileCountX;
   public static int tileCountY;
   public static byte[][] tileLayers;
   public static byte[] collisionMap;
   public static byte[][] tileAttributes;
   public static int layerCount;
   public static boolean backgroundReady;
   public static Image bufferImage;
   public static int bufferX;
   public static int bufferY;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int viewX;
   public static int viewY;
   public static int bufferWidth;
   public static int bufferHeight;
   public static int ammoCount;
   public static int cacheMaxY;
   public static byte[][] tileBlocks;
   public static byte[] mapData;
   /**
    * Indexed [column][row] as a ring one tile larger than the view in each direction.
    */
   public static byte[][] tileCache;
   public static int cacheOffsetX;
   public static boolean cacheValid;
   public static Image backBuffer;
   public static Graphics bufferGraphics;
   public static Image tileSheet;
   public static int bulletCount;
   public static int cacheStartCol;
   public static int cacheStartRow;
   public static short[][] layoutPositions;
   public static short[][] layoutSizes;
   public static short[][] layoutExtras;
   public static int[] timers;
   public static long lastTick;
   public static int effectCapacity;
   public static int effectCount;
   public static int effectCursor;
   public static int[] effectX;
   public static int[] effectY;
   public static int[] effectType;
   public static int[] effectTime;
   public static int[] effectSpeedX;
   public static int[] effectSpeedY;
   public static boolean[] effectActive;
   public static int bonusX;
   public static int bonusCount;
   public static int bonusY;
   public static int bonusType;
   public static int bonusValue;
   public static int bonusFrame;
   public static Image bonusImage;
   public static int menuSelection;
   public static int menuScroll;
   public static int menuTop;
   public static boolean menuChanged;
   public static int queueSize;
   public static int bounce;
   public static int[] cmdKind;
   public static int[] cmdTime;
   public static int[] cmdX;
   public static int[] cmdY;
   public static int[] cmdParam;
   public static int[] cmdExtra;
   public static boolean[] cmdLoop;
   public static int savedScreen;
   public static int transitionFrame;
   public static int transitionX;
   public static int transitionY;
   public static int transitionWidth;
   public static int transitionHeight;
   public static int splashStage;
   public static Image hudImage;
   public static int frameCounter;
   public static int transitionLength;
   public static int transitionPhase;
   public static int transitionStep;
   public static boolean fireHeld;
   public static Random random;
   public static long timerStart;
   public static int currentSound;
   public static long soundStartTime;
   public static int lastKey;
   public static int soundCount;
   public static byte[][] soundData;
   public static int[] soundDurations;
   public static String soundFile;
   public static Player musicPlayer;
   public static Player soundPlayer;
   public static int currentMusic;
   public static Player midiPlayer;
   public static int currentMidi;
   public static final String[] musicFiles;
   public static short[][] entities;
   public static int entityCount;
   public static int playerX;
   public static int playerY;
   public static int playerSpeedX;
   public static int playerSpeedY;
   public static short[][] sprites;
   public static int spriteIndex;
   public static int animTimer2;
   public static int entityFrom;
   public static int entityTo;
   public static int introY;
   public static int playerFrame;
   public static int playerDirection;
   public static int playerState;
   public static final int[][] deadlyTiles;
   public static int animationTick;
   public static Image playerImage;
   public static Image enemyImage;
   public static int enemyCount;
   public static Image saveIcon;
   public static boolean loading;
   public static Image pauseImage;
   public static Image arrowImage;
   public static Image[] tileImages;
   public static short[][] animations;
   public static short[][][] animationSets;
   public static Image tilesetImage;
   public static int tileWidth;
   public static int tileHeight;
   public static int particleCount;
   public static int tileColumns;
   public static Image flagImageA;
   public static Image cursorImage;
   public static int animStep;
   public static Image joeImage;
   public static Image overlayImage;
   public static boolean finished;
   public static Image heroStripA;
   public static Image heroStripB;
   public static Image[] frameImages;
   public static short[][] animInfo;
   public static short[][][] frameRects;
   public static Image loopImage;
   public static int targetX;
   public static int heroDir;
   public static int eventTimer;
   public static int bossDefeatTimer;
   public static int tileRows;
   public static int animationCount;
   public static boolean levelLoaded;
   public static int[] keyStates;
   public static boolean keyLeft;
   public static boolean keyRight;
   public static boolean keyUp;
   public static boolean keyDown;
   public static boolean isWaiting;
   public static int[] fadeOffsets;
   public static boolean allowPass;
   public static boolean inAir;
   public static boolean jumpBlocked;
   public static boolean collisionSeen;
   public static boolean keyFire;
   public static boolean canJump;
   public static boolean jumping;
   public static boolean keyBack;
   public static boolean awaitingRelease;
   public static boolean falling;
   public static boolean climbing;
   public static int jumpTimer;
   public static short[][] particles;
   public static int inputMode;
   public static short[][] effects;
   public static Image debrisImage;
   public static Image dustImage;
   public static Image sparkImage;
   public static int maxParticles;
   public static int particleTimer;
   public static int particleSpawnRate;
   public static final byte[][] enemyWidths;
   public static final byte[][] enemyHeights;
   public static int loopState;
   public static int loopTicks;
   public static final byte[][] tileGroupA;
   public static final byte[][] floorPatterns;
   /**
    * Holds the saved high bytes for setTileGroupFlag: first one per tileGroupA[tileSet] entry, then
    * one per floorPatterns[tileSet] entry.
    */
   public static byte[] patternBuffer;
   public static int[] scoreThresholds;
   public static boolean bossActive;
   public static short[] playerData;
   public static int score;
   public static int bestScore;
   public static int lives;
   public static int coins;
   public static final byte[] bonusPattern;
   public static boolean airborne;
   public static boolean inventoryOpen;
   public static short[] tileFlags;
   /**
    * Horizontal speed in sixteenths of a pixel per tick, kept within -192..192 by the hero
    * update.
    */
   public static int velocityX;
   /**
    * Vertical speed in sixteenths of a pixel per tick, at most 256 after gravity.
    */
   public static int velocityY;
   public static int airTime;
   public static int facing;
   // hit points as triples: direction mask, x offset, y offset
   public static final byte[] animDeltas;
   public static final int[] difficultyDelays;
   public static int spawnDelay;
   public static int spawnInterval;
   public static boolean hintShown;
   public static boolean tutorialShown;
   public static boolean returnToMenu;
   public static boolean pictureMode;
   public static boolean dialogOpen;
   public static int[] helpLines;
   public static int[] infoLines;
   public static char[] helpText;
   public static char[] infoText;
   public static int textScroll;
   public static int textLineCount;
   public static int textPage;
   public static int[] pageStarts;
   public static int[] layoutData;
   public static int[] pauseLayout;
   public static char[] textChars;
   public static char[] pauseText;
   public static int loadingStage;
   public static int textX;
   public static int textY;
   public static int[] softkeyLabels;
   public static final char[] dashChars;
   public static Image[] menuIcons;
   public static String[] menuItems;
   public static int[][] menuBounds;
   public static short[] itemIds;
   public static boolean[] itemUnlocked;
   public static Image[] fontImages;
   public static String[] fontChars;
   public static int[][] fontCells;
   public static short[] fontSpacing;
   public static boolean[] fontSingleSlot;
   public static int itemCount;
   public static final int[] tipTextIds;
   public static char[][] tips;
   public static Image logoImage;
   public static Image splashImage;
   public static byte[] splashData;
   public static Image buttonImage;
   public static Image buttonPressedImage;
   public static Image frameImage;
   public static final int[][] dialogLayouts;
   public static final int[] rankSteps;
   public static Image bannerImage;
   public static Image checkImage;
   public static Image dialogFrameImage;
   public static byte[] dialogFrameTiles;
   public static Image coinImage;
   public static Image heartEmpty;
   public static Image bombImage;
   public static Image creditImage;
   public static int portraitIndex;
   public static final int[][] portraitOffsets;
   public static final int[] barOffsets;
   public static final int[] rankColors;
   public static int rankIndex;
   public static int rankTimer;
   public static char[] rankText;
   public static int inputCursor;
   public static int[] inputPositions;
   public static int[] inputScroll;
   public static int[] inputBlink;
   public static int[] inputChar;
   public static int[] inputLastKey;
   public static int clockX;
   public static int deathTimer2;
   public static char[] clockText;
   public static int clockTextX;
   public static int[] heroTimersA;
   public static int[] bestScores;
   public static int[] roundScores;
   public static int[] digitOffsets;
   public static int[] comboCounts;
   public static int[] inputKeyCount;
   public static int[] inputKeyTime;
   public static final int[] inputLengths;
   public static char[][] inputBuffers;
   public static int activeInput;
   public static final int[] popupWidths;
   public static final int[] popupHeights;
   public static final int[] popupSourceX;
   public static final int[] popupSourceY;
   public static int[] highscores;
   public static int[] highscoreTimes;
   public static int[] highscoreLevels;
   public static int highscoreIndex;
   public static long lastKeyTime;
   public static int repeatKey;
   public static int repeatCount;
   public static Image starImage;
   public static Image heartImage;
   public static Image keyImage;
   public static Image doorImage;
   public static Image lockImage;
   public static int worldIndex;
   public static int levelScroll;
   public static int selectedLevel;
   public static final byte[] mapPositions;
   public static Image mapImage;
   public static Image mapIconImage;
   public static Image mapPathImage;
   public static Image mapMarkerImage;
   public static int mapAnimation;
   public static Image hudLifeImage;
   public static Image hudScoreImage;
   public static Image hudTimeImage;
   public static Image hudLevelImage;
   public static Image hudBarImage;
   public static Image hudFrameImage;
   public static Image digitsImage;
   public static Image smallDigitsImage;
   public static Image bigDigitsImage;
   public static Image bubbleImage;
   public static Image explosionImage;
   public static Image shadowImage;
   public static Image warningImage;
   public static Image clockImage;
   public static Image bonusIconImage;
   public static Image gemImage;
   public static Image skullImage;
   public static int[] digitWidths;
   public static int hudBlink;
   public static int hudShake;
   public static int hudOffsetX;
   public static int hudOffsetY;
   public static int hudScore;
   public static int hudScoreTarget;
   public static Image softkeyLeftImage;
   public static Image softkeyRightImage;
   public static Image softkeyBackImage;
   public static int settingsCount;
   public static final String[] settingNames;
   public static final String[] sizeOptionNames;
   public static final String[] onOffNames;
   public static Image[] settingImages;
   public static Image[] sizeOptionImages;
   public static Image[] onOffImages;
   public static Image[] settingValueImages;
   public static int menuPage;
   public static int menuItem;
   public static int menuOffset;
   public static int menuAnimation;
   public static int menuTimer;
   public static int menuTargetItem;
   public static int menuFirstItem;
   public static int menuStartItem;
   public static int menuVisibleRows;
   public static int menuRowHeight;
   public static int menuScrollPos;
   public static int menuPressedItem;
   public static int menuX;
   public static int menuY;
   public static int menuWidth;
   public static int menuDepth;
   public static final int[] digitCounts;
   public static char[][] clockChars;
   public static int comboIndex;
   public static final int[] baseOffsets;
   public static final int[] baseHeights;
   public static final int[] panelOffsetX;
   public static final int[] panelOffsetY;
   public static int[] hudX;
   public static int[] hudY;
   public static int[] hudW;
   public static int bonus;
   public static long elapsedTime2;
   public static int lastScore;
   public static int lastMinute;
   public static Image iconA;
   public static Image iconB;
   public static Image iconC;
   public static Image flashIcon;
   public static Image iconHighlight;
   public static Image dotImage;
   public static int mapX;
   public static int mapY;
   public static int activeIndex;
   public static final byte[] mapPath;
   public static Image countdown3Image;
   public static Image countdown2Image;
   public static Image countdown1Image;
   public static Image countdownGoImage;
   public static int bonusTimer;
   public static Image flashImage;
   public static Image introImage2;
   public static Image titleImage;
   public static Image buttonUpImage;
   public static Image titleBackground;
   public static Image buttonFocusImage;
   public static Image resultTitleImage;
   public static Image cachedFrame1;
   public static Image cachedFrame2;
   public static Image labelImage0;
   public static Image labelImage1;
   public static Image labelImage2;
   public static Image labelImage3;
   public static Image helperImage;
   public static Image helperItemImage;
   public static Image cachedFrame7;
   public static Image cachedFrame8;
   public static int[] frameTimes;
   public static int panelX;
   public static int panelY;
   public static int helperX;
   public static int helperY;
   public static int helperSpeed;
   public static int helperSlope;
   public static Image backgroundImage;
   public static Image altBackgroundImage;
   public static Image bossImage;
   public static int menuItemCount;
   public static final String[] menuLabelsMain;
   public static final String[] menuLabelsOptions;
   public static final String[] menuLabelsLevels;
   public static Image[] digitImages;
   public static Image[] itemImages;
   public static Image[] menuIconsLevels;
   public static Image[] effectImages;
   public static int animFrame;
   public static int bgSpeedX;
   public static int bgSpeedY;
   public static int bgX;
   public static int bgY;
   public static int jitterX;
   public static int jitterY;
   public static int firstVisible;
   public static int rowHeight;
   public static int colCount;
   public static int lastSelection;
   public static int cursorRow;
   public static int stage;
   public static int arrowX;
   public static int menuOpenedFrom;
   public static int activeMenu;
   public static int menuHighlight;
   public static boolean soundAllowed;
   public static boolean musicEnabled;
   public static boolean soundsEnabled;
   public static boolean vibraEnabled;
   public static boolean musicOn;
   public static boolean needsMusicStart;
   public static boolean musicOn2;
   public static boolean lightsEnabled;
   public static boolean invulnerable;
   public static boolean settingsChanged;
   public static int sizeSetting;
   public static int backSetting;
   public static boolean hintsOn;
   public static boolean godMode;
   public static boolean debugHud;
   public static int difficulty;
   public static int language;
   public static int settingsBits;
   public static int volume;
   public static byte[] saveBuffer;
   public static int[] softkeyCodes;
   public static byte[] saveData;
   public static int[] keyCodes;
   public static boolean waitingForRelease;
   public static char[][] strings;
   public static int[] stringOffsets;
   public static DataInputStream archiveStream;
   public static int archiveEntry;
   public static String archiveName;
   public static int archiveOffset;
   public static char[][] dialogLines;
   public static int[] entryOffsets;
   public static DataInputStream resourceStream;
   public static int lastSave;
   public static String lastError;
   public static int archiveLength;
   public static int archiveSize;
   public static int archiveCount;
   public static final int[] sineTable;
   public static int waveX;
   public static int waveY;
   public static int wavePhase;
   public static int waveSpeed;
   public static int colorMask;
   public static int[] pixelBuffer;
   public static int outPos;
   public static int chunkStart;
   public static int bitIndex;
   public static int bitShift;
   public static int deflateBlockSize;
   public static int[] crcTable;
   public static byte[] decodeBuffer;
   public static int decodeIndex;
   public static int decodeLength;

   static {
      int[] spriteWidths = {56, 33, 28};
      int[] spriteHeights = {103, 72, 42};
      colorSteps = new int[]{8, 9, 7};
      breakableBlocks = new byte[]{60, 34, 48};
      brokenBlocks = new byte[]{35, 35, 49};
      tileShift = 0;
      layoutPositions = new short[][]{new short[0], new short[0], new short[0]};
      layoutSizes = new short[][]{new short[0], new short[0], new short[0]};
      layoutExtras = new short[][]{new short[0], new short[0], new short[0]};
      timers = new int[]{0, 0, 0, 0, 0};
      lastTick = 0L;
      effectCapacity = 5;
      effectCount = 0;
      effectCursor = 0;
      queueSize = 0;
      bounce = 0;
      // All effect arrays are parallel and sized from effectCapacity, so the capacity must be
      // assigned before these allocations.
      effectX = new int[effectCapacity];
      effectY = new int[effectCapacity];
      effectType = new int[effectCapacity];
      effectTime = new int[effectCapacity];
      effectSpeedX = new int[effectCapacity];
      effectSpeedY = new int[effectCapacity];
      effectActive = new boolean[effectCapacity];
      bonusCount = 0;
      timerStart = 0L;
      currentSound = -1;
      cmdKind = new int[effectCapacity];
      cmdTime = new int[effectCapacity];
      transitionTypes = new int[effectCapacity];
      transitionColors = new int[effectCapacity];
      cmdParam = new int[effectCapacity];
      cmdExtra = new int[effectCapacity];
      cmdLoop = new boolean[effectCapacity];
      transitionFrame = 0;
      soundStartTime = 0L;
      currentSound = -1;
      // soundData gets soundCount slots, but initialize() reads only soundDurations.length chunks
      // (8), so slots 8 and 9 stay null.
      soundCount = 10;
      soundDurations = new int[]{0, 0, 0, 0, 0, 2300, 3242, 2211};
      soundFile = "/sfx.bin";
      // Starts at -1, outside the index range of musicFiles.
      currentMusic = -1;
      currentMidi = -1;
      musicFiles = new String[]{"/joe_gravo.mid", "/joe_gravo2.mid", "/joe_gravo3.mid", "/joe_gravoM.mid"};
      deadlyTiles = new int[][]{{80, 81}, {55, 56, 57, 58, 60}, {29, 30}};
      animationTick = 0;
      loading = false;
      pauseImage = null;
      helperItemImage = null;
      keyStates = new int[]{0, 0, 0, 0};
      keyLeft = false;
      keyRight = false;
      keyUp = false;
      keyDown = false;
      splashImage = null;
      joeImage = null;
      showOverlay = false;
      heroStripA = null;
      heroStripB = null;
      lineCoords = new int[]{0, 0, 0, 0};
      allowPass = false;
      inAir = false;
      jumpBlocked = false;
      collisionSeen = false;
      keyFire = false;
      canJump = true;
      jumping = false;
      keyBack = true;
      awaitingRelease = false;
      falling = false;
      climbing = false;
      jumpTimer = 0;
      inputMode = 0;
      // Sizes the particles array in initialize(), so it must be set before that runs.
      projectileCount = 30;
      enemyWidths = new byte[][]{{83, 14, 21, 56, 23, 24}, {6, 7, 9, 13, 54, 59}, {2, 6, 9, 10, 31, 33}};
      enemyHeights = new byte[][]{{102, 13, 20, 57, 16, 15}, {4, 5, 8, 12, 33, 71}, {1, 5, 7, 8, 34, 41}};
      tileGroupA = new byte[][]{{83, 14, 21, 56, 23, 24}, {6, 7, 9, 13, 54, 59}, {2, 6, 9, 10, 31, 33}};
      floorPatterns = new byte[][]{{102, 13, 20, 57, 16, 15}, {4, 5, 8, 12, 33, 71}, {1, 5, 7, 8, 34, 41}};
      // Ascending, with Integer.MAX_VALUE last, so no int score exceeds the final entry.
      scoreThresholds = new int[]{0, 83, 185, 352, 787, Integer.MAX_VALUE};
      bonusPattern = new byte[]{10, 16, 20, 14, 19, 18, 14, 15, 13, 15, 17, 6, 7, 11, 0, 7, 6, 2, 15, 5, 6, 15, 3, 11, 13, 1,
            18, 11, 4, 20, 11, 10, 20};
      animDeltas = new byte[]{10, 16, 20, 14, 19, 18, 14, 15, 13, 15, 17, 6, 7, 11, 0, 7, 6, 2, 15, 5, 6, 15, 3, 11, 13, 1,
            18, 11, 4, 20, 11, 10, 20};
      difficultyDelays = new int[]{750, 500, 250};
      // Starts from the middle entry: delay 3 * 500 = 1500, interval 500.
      spawnDelay = 3 * difficultyDelays[1];
      spawnInterval = difficultyDelays[1];
      compareFinished = false;
      dashChars = "-".toCharArray();
      itemCount = 0;
      int[] bonusTextIds = {158, 159, 160, 161, 162};
      int[] levelTextIds = {163, 174, 177, 178, 179, 180, 181, 182, 183, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 175,
            176};
      tipTextIds = new int[]{106, 105, 108, 104, 103, 107, 109};
      dialogLayouts = new int[][]{{0, 2}, {3, 2}, {3, 2}, {3, 2}};
      rankSteps = new int[]{7, 14, 21, 28, 35};
      portraitOffsets = new int[][]{{0, 2}, {3, 2}, {3, 2}, {3, 2}};
      barOffsets = new int[]{7, 14, 21, 28, 35};
      rankColors = new int[]{6341647, 11524879, 15918608, 13465359, 13904134};
      rankTimer = 0;
      inputPositions = new int[]{0, 0};
      inputScroll = new int[]{0, 0};
      inputBlink = new int[]{0, 0};
      inputChar = new int[]{0, 0};
      inputLastKey = new int[]{-1, -1};
      deathTimer2 = 0;
      heroTimersA = new int[]{0, 0};
      bestScores = new int[]{0, 0};
      roundScores = new int[]{0, 0};
      digitOffsets = new int[]{0, 0};
      comboCounts = new int[]{-1, -1};
      inputKeyCount = new int[]{0, 0};
      inputKeyTime = new int[]{0, 0};
      inputLengths = new int[]{3, 5};
      // Buffer lengths come from inputLengths (3 and 5 chars); every per-input array above has
      // exactly two entries, one per input.
      digitCounts = new int[]{3, 5};
      // Buffer lengths come from digitCounts (3 and 5 chars); every per-input array above has
      // exactly two entries, one per input.
      inputBuffers = new char[][]{new char[inputLengths[0]], new char[inputLengths[1]]};
      activeInput = 0;
      clockChars = new char[][]{new char[digitCounts[0]], new char[digitCounts[1]]};
      comboIndex = 0;
      // Parallel tables, one entry per popup. As source rectangles, popups 0 and 1 sit side by
      // side (x 0..50 and 50..118), popup 3 starts at 118 = 50 + 68, and popup 2 starts at y 14,
      // below the 14-high first row.
      popupWidths = new int[]{50, 68, 110, 71};
      popupHeights = new int[]{14, 14, 19, 35};
      popupSourceX = new int[]{0, 50, 0, 118};
      popupSourceY = new int[]{0, 0, 14, 0};
      lastKeyTime = 0L;
      repeatKey = 0;
      repeatCount = 0;
      mapPositions = new byte[]{47, 33, 47, 18, 1, 31, 18, 31, 17, 31, 33, 50, 47, 34, 47, 17, 33, 47, 50, 63, 50, 63};
      hudScore = 0;
      hudScoreTarget = 0;
      // Must equal settingNames.length (8).
      settingsCount = 8;
      settingNames = new String[]{"/setting_music", "/setting_sounds", "/setting_volume", "/setting_vibra", "/setting_flash",
            "/setting_size", "/setting_invul", "/setting_back"};
      baseOffsets = new int[]{50, 68, 110, 71};
      baseHeights = new int[]{14, 14, 19, 35};
      panelOffsetX = new int[]{0, 50, 0, 118};
      panelOffsetY = new int[]{0, 0, 14, 0};
      elapsedTime2 = 0L;
      lastScore = 0;
      lastMinute = 0;
      mapPath = new byte[]{47, 33, 47, 18, 1, 31, 18, 31, 17, 31, 33, 50, 47, 34, 47, 17, 33, 47, 50, 63, 50, 63};
      helperSpeed = 0;
      helperSlope = 0;
      // Must equal menuLabelsMain.length (8).
      menuItemCount = 8;
      menuLabelsMain = new String[]{"/setting_music", "/setting_sounds", "/setting_volume", "/setting_vibra", "/setting_flash",
            "/setting_size", "/setting_invul", "/setting_back"};
      sizeOptionNames = new String[]{"/setting_full", "/setting_1", "/setting_2", "/setting_3"};
      onOffNames = new String[]{"/setting_on", "/setting_off"};
      menuPressedItem = -1;
      menuLabelsOptions = new String[]{"/setting_full", "/setting_1", "/setting_2", "/setting_3"};
      menuLabelsLevels = new String[]{"/setting_on", "/setting_off"};
      cursorRow = -1;
      // 160 is 0x80 | 0x20. initialize() then ORs in 0x10, 8, 1 and 4, giving 189, which leaves
      // bit 2 clear.
      settingsBits = 160;
      volume = 50;
      softkeyCodes = new int[]{-1, -4};
      keyCodes = new int[]{-1, -4};
      waitingForRelease = false;
      archiveEntry = -1;
      lastSave = -1;
      // 91 entries, one per whole degree from 0 to 90, scaled so 90 degrees gives 255; for example
      // entry 30 is 127, about half of 255.
      sineTable = new int[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99,
            103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
            180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
            232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254, 254,
            254, 254, 254, 255};
      // 0xFFFF, the low 16 bits.
      colorMask = 65535;
      deflateBlockSize = 65535;
      "|$$$}rstuvwxyz{$$$$$$$>?@ABCDEFGHIJKLMNOPQRSTUVW$$$$$$XYZ[\\]^_`abcdefghijklmnopq".toCharArray();
   }

   // Loads a font from /font.bin, optionally replacing its palette with the given RGB colours.
   private static void loadFont(int fontIndex, int[] palette) {
      try {
         byte[] header;
         // Each font owns two chunks: chunk 2n holds the image header and pixels, and chunk 2n+1
         // is passed to loadFont. For example, font 2 uses chunks 4 and 5. An empty first chunk
         // skips the font silently.
         if ((header = readResource("/font.bin", fontIndex << 1)).length > 0) {
            // header[0] is the palette colour count at 3 bytes each, starting at offset 1. Width
            // follows as two big-endian bytes, then height, then the pixels from paletteEnd + 5.
            // For example, 2 colours gives paletteEnd 6, width at bytes 7-8 and height at 9-10.
            int paletteEnd = (header[0] & 0xff) * 3;
            int width = ((header[paletteEnd + 1] & 0xff) << 8) + (header[paletteEnd + 2] & 0xff);
            int height = ((header[paletteEnd + 3] & 0xff) << 8) + (header[paletteEnd + 4] & 0xff);
            Image image;
            if (palette == null) {
               image = buildImage(header, 1, paletteEnd, width, height, header, paletteEnd + 5, -1, false, false);
            } else {
               // Each replacement colour is split into R, G, B bytes. The pixels are still read
               // from after the stored palette, whatever the length of the replacement.
               byte[] colors = new byte[palette.length * 3];
               for (int c = 0; c < palette.length; c++) {
                  colors[c * 3] = (byte) ((palette[c] & 0xff0000) >>> 16);
                  colors[c * 3 + 1] = (byte) ((palette[c] & 0xff00) >>> 8);
                  colors[c * 3 + 2] = (byte) (palette[c] & 0xff);
               }
               image = buildImage(colors, 0, colors.length, width, height, header, paletteEnd + 5, -1, false, false);
            }
            loadFont(fontIndex, image, new ByteArrayInputStream(readResource("/font.bin", (fontIndex << 1) + 1)), true);
         }
      } catch (Exception e) {
         // Any failure is only printed; loadFont is then not reached for this font.
         e.printStackTrace();
      }
   }

   public GameCanvas(TheMidlet theMidlet, Display theDisplay) {
      int[] circleOffsets = {0, -32, 9, -30, 18, -25, 25, -18, 30, -9, 32, 0, 30, 9, 25, 18, 18, 25, 9, 30, 0, 32, -9, 30, -18,
            25, -25, 18, -30, 9, -32, 0, -30, -9, -25, -18, -18, -25, -9, -30};
      midlet = theMidlet;
      display = theDisplay;
      instance = this;
      state = 0;
      pauseRequested = false;
      pauseMenuOpen = false;
      paused = false;
   }

   /**
    * Calling this again while a thread exists does nothing.
    */
   public final synchronized void start() {
      instance = this;
      if (gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }
   }
   /**
    * The game loop. It starts once this canvas is shown and runs one frame about every 50 ms while
    * this thread is gameThread: the work of the current state, the particles, then the switch to
    * nextState, which loads and drops each screen's images. Loading a level shows state 5 until
    * loadLevel queues the opening effect.
    */
   public final void run() {
      while (display.getCurrent() != this) {
         display.setCurrent(this);
         try {
            Thread.sleep(20L);
         } catch (Exception e) {}
      }
      Thread thisThread = Thread.currentThread();
      try {
         while (thisThread == gameThread) {
            int elapsed = (int) (System.currentTimeMillis() - frameTicks);
            frameTicks = System.currentTimeMillis();
            switch (state) {
               case 0:
                  initialize();
                  if (state == 0) {
                     // The splash, then the two intro pages, then the menu slide-in.
                     enqueueCommand(0, 50, 12, false, 11, -1, -1, -1);
                     enqueueCommand(2, 50, 13, true, 11, -16777216, -1, -1);
                     enqueueCommand(1, 50, 14, true, 11, -16777216, -1, -1);
                  }
                  break;
               case 1: {
                  // The 3-2-1-GO countdown holds the game.
                  if (countdownTime > 0) {
                     countdownTime -= elapsed;
                     break;
                  }
                  elapsedTime2 += duelRound > 0 && duelCriterion != 2 ? -elapsed : elapsed;
                  if (duelRound > 0 && duelCriterion != 2 && elapsedTime2 <= 200L) {
                     startNewRound();
                  }
                  // Requests from the soft keys: 3 asks to leave the level, 4 opens the menu.
                  if (inputMode == 3 && 0 == askQuestion(getText(95), null, 2)) {
                     nextState = 13;
                  } else if (inputMode == 4) {
                     statusText = String.valueOf(getText(198)) + " - " + playerName;
                     nextState = 11;
                     menuOpenedFrom = 1;
                     playMidi(true);
                  }
                  inputMode = 0;
                  for (spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++) {
                     if (sprites[spriteIndex] != null) {
                        updateSprite(spriteIndex, elapsed);
                     }
                  }
                  // The view follows the hero, keeping it centred in the area inside the border.
                  short[] hero = sprites[E_PLAYER];
                  int dx = hero[E_POSX] - 10 - ((viewX << tileShift) + cameraOffsetX) - (screenWidth - (sizeSetting << tileShift + 1) >> 1);
                  int dy = hero[E_POSY] - 10 - ((viewY << tileShift) + cameraOffsetY) - (screenHeight - (sizeSetting << tileShift + 1) >> 1);
                  if (dx != 0 || dy != 0) {
                     scrollBy(dx, dy, 1, Math.min(8, (Math.abs(dx) >> 2) + 1), Math.min(8, (Math.abs(dy) >> 2) + 1));
                  }
                  break;
               }
               case 2:
                  if (lastSelection != -1 && nextState == -1) {
                     runScriptStep();
                     lastSelection = -1;
                  }
                  break;
               case 3:
                  newGame();
                  break;
               case 4:
                  updateCommands(elapsed);
                  break;
               case 7:
               case 8: {
                  // Help lists text 85 or one text per ability bit of the hero; about is text 80.
                  int[] texts = state == 8 ? new int[]{80} : new int[]{84, 85, 86, 87, 88, 89, 90, 101};
                  for (int i = 0; i < texts.length; i++) {
                     int bit = texts[i] - 86;
                     if (texts[i] == 85 ? sprites[E_PLAYER][19] == 0 : bit < 0 || bit > 4 || (sprites[E_PLAYER][19] & 1 << bit) != 0) {
                        showMessage(getText(texts[i]), 5, cW - 6, cH - 10, true, false, false, -1);
                     }
                  }
                  statusText = String.valueOf(getText(198)) + " - " + playerName;
                  nextState = 2;
                  break;
               }
               case 10:
                  saveGame(1);
                  gameThread = null;
                  midlet.quit();
                  return;
               case 11:
                  // Slides the rows in one by one from the left, after a short pause.
                  if (stage < 0) {
                     if ((arrowX += 10) >= 5) {
                        stage = firstVisible;
                        arrowX = -30;
                     }
                  } else if ((arrowX += 30) >= (cW - 83 >> 1)) {
                     arrowX = -30;
                     if (++stage > 6) {
                        nextState = 2;
                        arrowX = -60;
                     }
                  }
                  break;
               case 12:
                  // Drops the rows one by one from the bottom, then goes where runScriptStep
                  // chose.
                  if ((arrowX += (7 + (cH >> 5) - stage) * 5) < cH) {
                     break;
                  }
                  if (stage > firstVisible) {
                     stage--;
                     arrowX = 12 + 21 * stage;
                  } else if (lastScreen == 10) {
                     enqueueCommand(0, 50, 12, false, 10, -1, -1, -1);
                  } else {
                     nextState = lastScreen;
                  }
                  break;
               case 13:
                  if (inputMode == 1) {
                     showMessage(getText(81), 0, 0, 0, true, true, true, 0);
                  } else if (inputMode == 4) {
                     statusText = String.valueOf(getText(198)) + " - " + playerName;
                     nextState = 11;
                     menuOpenedFrom = state;
                  }
                  inputMode = 0;
                  break;
               case 14: {
                  int level = flags2[10];
                  if (stage == 7 || stage == 8) {
                     if (stage == 8) {
                        levelStats[level][5]++;
                        levelStats[level][4] += lastScore;
                        if (levelStats[level][11] < 2) {
                           levelStats[level][11] = heroTimersA[0] < 50 ? 1 : 2;
                        }
                        saveGame(1);
                     }
                     nextState = 13;
                     if (activeIndex < 10) {
                        activeIndex++;
                     }
                     break;
                  }
                  // The tally moves each value into the total, half the rest every 4 frames.
                  if (arrowX >= 0) {
                     arrowX--;
                  }
                  if (stage < 3 && arrowX <= 0) {
                     arrowX = 4;
                     int moved = statValues[stage] + 1 >> 1;
                     statValues[stage] -= moved;
                     statValues[3] = Math.max(0, statValues[3] + moved * (stage == 1 ? 100 : stage == 2 ? -10 : 1));
                     if (moved == 0 && ++stage == 3) {
                        arrowX = 30;
                     }
                     playSong(1);
                  }
                  if (stage == 3 && arrowX > 1 && --arrowX == 1) {
                     statValues[0] = heroTimersA[1];
                     statValues[1] = heroTimersA[0];
                     statValues[2] = lastScore;
                     levelStats[level][5]++;
                     levelStats[level][4] += lastScore;
                     if (levelStats[level][11] < 2) {
                        levelStats[level][11] = heroTimersA[0] < 50 ? 1 : 2;
                     }
                     if (statValues[3] > levelStats[level][3] && duelRound == 0) {
                        System.arraycopy(statValues, 0, levelStats[level], 0, 4);
                     }
                     playMidi(true);
                     saveGame(1);
                  }
                  break;
               }
               case 15:
                  if (menuOpenedFrom == 1) {
                     if (0 != askQuestion(getText(82), null, 2)) {
                        nextState = 11;
                        break;
                     }
                     menuOpenedFrom = 0;
                  }
                  break;
               case 17:
                  // Eight pages of texts 139 to 146, 3.5 s each, then the map.
                  if ((animTimer2 -= elapsed) < 0) {
                     animTimer2 = 3500;
                     if (++spriteIndex >= 8) {
                        spriteIndex = 7;
                        animTimer2 = 0;
                        nextState = 13;
                        break;
                     }
                     textChars = getText(139 + spriteIndex);
                     layoutData = layoutText(textChars, '\0', 96, 50, 1);
                  }
                  if (entityTo > cW - frameImages[entityFrom].getWidth() >> 1) {
                     entityTo -= 4;
                  }
                  break;
               default:
                  break;
            }
            for (int i = 0; i < projectileCount; i++) {
               short[] fx = effects[i];
               if (fx != null) {
                  if ((fx[5] -= elapsed) <= 0) {
                     effects[i] = null;
                  } else {
                     fx[1] += fx[3];
                     fx[2] -= fx[4];
                     if (fx[6] == 1) {
                        fx[4]--;
                     } else if (fx[6] == 2) {
                        fx[3] += fx[3] < 0 ? 1 : -1;
                        fx[4] += fx[4] < 0 ? 1 : -1;
                     }
                  }
               }
            }
            if (nextState >= 0) {
               if (state == 13 || state == 3) {
                  releaseMap();
                  if (nextState == 1) {
                     loadStartFrames();
                     loadLevel(activeIndex);
                     playMidi(false);
                  }
               } else if (state == 12) {
                  if (nextState != 7 && nextState != 8 && nextState != 15) {
                     releaseMenu();
                  }
                  if (nextState == 1) {
                     playMidi(false);
                  }
               } else if (state == 14 || state == 15) {
                  releaseWin();
               } else if (state == 17) {
                  releaseOutroFrames();
               }
               showOverlay = false;
               state = nextState;
               nextState = -1;
               switch (state) {
                  case 11:
                     statusText = String.valueOf(getText(198)) + " - " + playerName;
                     loadMenu();
                     lastSelection = -1;
                     break;
                  case 13:
                     statusText = "";
                     loadMap();
                     mapX = cW - mapImage.getWidth() >> 1;
                     mapY = cH - mapImage.getHeight() >> 1;
                     playMidi(true);
                     break;
                  case 14:
                     loadWin();
                     lastScore = statValues[2];
                     break;
                  case 15:
                     stage = 0;
                     arrowX = 0;
                     break;
                  case 17:
                     animTimer2 = 3500;
                     spriteIndex = 0;
                     entityFrom = 2;
                     entityTo = cW + 60;
                     introY = cH >> 1;
                     textX = 20;
                     textY = 47;
                     textChars = getText(139);
                     layoutData = layoutText(textChars, '\0', 96, 50, 1);
                     loadOutroFrames();
                     break;
                  default:
                     break;
               }
            }
            if (pauseRequested) {
               showPause();
               frameTicks = System.currentTimeMillis();
            }
            repaintNow();
            long sleepTime = 50L - (System.currentTimeMillis() - frameTicks);
            try {
               Thread.sleep(sleepTime > 0L ? sleepTime : 1L);
            } catch (Exception e) {}
         }
      } catch (Exception e) {
         gameThread = null;
         if (state == 1) {
            nextState = 2;
         }
      }
   }

   private void initialize() {
      RecordStore store = null;
      int noSaveData = 0;
      try {
         (store = RecordStore.openRecordStore("game", true)).getRecord(1);
         closeStore(store);
      } catch (Exception e) {
         closeStore(store);
         noSaveData = 1;
      }
      // Must come before reading the size, because full-screen mode changes what getWidth and
      // getHeight report.
      setFullScreenMode(true);
      screenWidth = cW = getWidth();
      screenHeight = cH = getHeight();
      // Text must be loaded before any getText call below.
      loadText("/text.bin");
      allocFontTables(3);
      openResource("/font.bin");
      loadFont(0, new int[]{16711935, 16776960});
      loadFont(1, new int[]{16711935, 16776960});
      loadFont(2, new int[]{16711935, 0, 16777215, 11915263});
      closeResource();
      overlayImage = loadImage("/disketa.png", -1);
      settingsBits |= 0x10;
      settingsBits |= 8;
      settingsBits |= 1;
      settingsBits |= 4;
      // Indices used here: 0 and 1 hold the halves of the first-run time, 2 is bumped on every
      // start, 10 is the last level and the low 9 bits of 11 are cleared after loading.
      flags2 = new int[12];
      for (int i = 0; i < flags2.length; i++) {
         flags2[i] = 0;
      }
      // 11 levels with 12 values each. Entry 11 of level 0 decides whether newGame asks before
      // resetting and which menu item comes first.
      levelStats = new int[11][];
      for (int i = 0; i < 11; i++) {
         levelStats[i] = new int[12];
         for (int j = 0; j < 12; j++) {
            levelStats[i][j] = 0;
         }
      }
      if (noSaveData != 0) {
         playerName = String.valueOf(getText(137));
         long currentTimeMillis = System.currentTimeMillis();
         // Splits the 64-bit time into two ints: the high word by shifting, the low word by
         // truncation, since & ~0L keeps every bit.
         flags2[0] = (int) (currentTimeMillis >> 32);
         flags2[1] = (int) (currentTimeMillis & ~0L);
         soundsEnabled = (settingsBits & 2) > 0;
         musicEnabled = (settingsBits & 1) > 0;
         volume = 50;
         lightsEnabled = (settingsBits & 0x10) > 0;
         vibraEnabled = (settingsBits & 8) > 0;
         godMode = false;
         difficulty = 0;
         sizeSetting = 0;
      }
      tileSet = 20;
      // Finds log2(8): starting from 1, 8>>1 = 4 and 8>>2 = 2 both exceed 1, and 8>>3 = 1 stops
      // the loop, leaving 3.
      tileShift = 1;
      while (8 >> tileShift > 1) {
         tileShift++;
      }
      loadAppProperties();
      // layout tables are stored as percentages of the screen height
      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < layoutPositions[i].length; j++) {
            // Multiplies before dividing to keep integer precision; for example 25 on a 320-high
            // screen becomes 80. This overwrites the table in place, so it must run only once.
            // layoutExtras is not scaled.
            layoutPositions[i][j] = (short) (layoutPositions[i][j] * screenHeight / 100);
            layoutSizes[i][j] = (short) (layoutSizes[i][j] * screenHeight / 100);
         }
      }
      sprites = new short[MAX_ENTITY_COUNT][];
      short[] player;
      (player = createEntity(E_PLAYER, heroStartX, heroStartY, 0))[10] = 0;
      player[12] = 30;
      player[11] = 30;
      player[8] = 29;
      player[9] = 29;
      // newGame repeats these two assignments on sprites[0], so both places must stay in step.
      player[21] = godMode ? (short) 5 : (short) 1;
      player[19] = godMode ? (short) 31 : (short) 0;
      cameraOffsetY = 0;
      cameraOffsetX = 0;
      viewY = 0;
      viewX = 0;
      effects = new short[projectileCount][];
      eventTimer = 0;
      try {
         openResource("/particle.bin");
         sparkImage = loadImage("/particle.bin", 0);
         dustImage = loadImage("/particle.bin", 1);
         debrisImage = loadImage("/particle.bin", 2);
         closeResource();
      } catch (Exception e) {}
      loadHud();
      pauseText = getText(93);
      pauseLayout = layoutText(pauseText, '\0', cW - 16, 80, 1);
      levelCompleted = false;
      nextState = 5;
      state = 5;
      frameCounter = 0;
      showOverlay = true;
      // The loading screen is painted with state 5 before the slow steps, and the short sleep lets
      // the paint happen.
      repaintNow();
      try {
         Thread.sleep(1L);
      } catch (Exception e) {}
      advanceLoading(10);
      new Command(String.valueOf(getText(125)), 2, 1);
      new Command(String.valueOf(getText(123)), 4, 1);
      advanceLoading(10);
      // Runs after the first-run defaults, so saved values override them.
      loadGame();
      advanceLoading(10);
      flags2[11] &= ~0x1ff;
      activeMenu = 0;
      firstVisible = levelStats[0][11] != 0 ? 0 : 1;
      // One row per 21 pixels, less one; for example 320 / 21 = 15, giving 14 rows.
      menuVisibleRows = cH / 21 - 1;
      activeIndex = flags2[10];
      // Moves to the next level when the last one is done; the < 10 check keeps the index within
      // the 11 levels.
      if (levelStats[activeIndex][11] > 0 && flags2[10] < 10) {
         activeIndex++;
      }
      advanceLoading(10);
      flags2[2]++;
      random = new Random();
      // A fixed seed gives the same random sequence on every run.
      random.setSeed(700020007L);
      advanceLoading(10);
      soundData = new byte[soundCount][];
      advanceLoading(10);
      tips = new char[tipTextIds.length][];
      for (int i = 0; i < tips.length; i++) {
         // Reads text ids 103 to 109 in order, not in the order listed in tipTextIds.
         tips[i] = getText(103 + i);
      }
      advanceLoading(10);
      openResource(soundFile);
      for (int i = 0; i < soundDurations.length; i++) {
         soundData[i] = readResource(soundFile, i);
      }
      closeResource();
      advanceLoading(10);
      bgY = 0;
      bgX = 0;
      animFrame = 1;
      bgSpeedX = 0;
      bgSpeedY = -8;
      inventoryOpen = false;
      showOverlay = false;
      soundAllowed = 0 == askQuestion(getText(83), null, 2);
      textChars = getText(93);
      layoutData = layoutText(textChars, '\0', cW - 16, 80, 1);
      // The bits are re-read here so that loaded settings win. Declining turns both off without
      // touching settingsBits.
      if (soundAllowed) {
         musicEnabled = (settingsBits & 1) != 0;
         soundsEnabled = (settingsBits & 2) != 0;
         playMidi(true);
      } else {
         musicEnabled = false;
         soundsEnabled = false;
      }
      state = 0;
      frameTicks = System.currentTimeMillis();
   }

   /**
    * With progress present, a nonzero first answer goes to state 11 and resets nothing. A zero
    * second answer also clears values 0 to 3 of every level. Completion markers, the level index
    * and the player's fields 19 and 21 are reset in every other case.
    */
   private static void newGame() {
      if (levelStats[0][11] != 0) {
         if (0 != askQuestion(getText(96), null, 2)) {
            nextState = 11;
            return;
         }
         if (0 == askQuestion(getText(3), null, 2)) {
            for (int i = 0; i < levelStats.length; i++) {
               levelStats[i][1] = 0;
               levelStats[i][3] = 0;
               levelStats[i][0] = 0;
               levelStats[i][2] = 0;
            }
         }
      }
      for (int i = 0; i < levelStats.length; i++) {
         levelStats[i][11] = 0;
      }
      sprites[E_PLAYER][21] = godMode ? (short) 5 : (short) 1;
      sprites[E_PLAYER][19] = godMode ? (short) 31 : (short) 0;
      flags2[11] = 0;
      activeIndex = 0;
      flags2[10] = 0;
      nextState = 1;
   }

   public static synchronized void stop() {
      stopVibration();
      lightOff();
      // Cleared so that a later start() creates a fresh thread; the gc calls are only requests to
      // the VM.
      gameThread = null;
      System.gc();
      System.gc();
      System.gc();
      System.gc();
   }
    public static boolean optionFlag;
    public static int duelCriterion = 0;
    public static int viewHeight;
    public static boolean resourcesLoaded;
    public static int tickDelay = 45;
    public static int loadProgress;
    public static int heroVx;
    public static int eventTimer2;
    public static int cursorVisible;
    public static boolean gameWon;
    public static int frameIndex;
    public static int frameCount;
    public static int animTimer;
    public static int animLoops;


    /**
     * Runs one sprite's behaviour when its countdown in sprite[12] expires; sprite[11] is the
     * reload period and sprite[10] the type. Slot 0 is the hero, whose case also updates the
     * visible slot range entityFrom..entityTo and calls updateEntities.
     */
    private void updateSprite(int spriteIdx, int dt)
    {
        final short[] sprite = sprites[spriteIdx];
        final short[] hero = sprites[E_PLAYER];

        int slot;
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
                    if (loopState == 4)
                    {
                        if (loopTicks > 0)
                        {
                            // loopTicks counts down one step per period, and sprite[17] becomes ten
                            // times the count. At a count of 36, sprite[17] is 360 and x moves by
                            // (36 - 27) >> 1 = 4.
                            sprite[17] = (short)(10 * loopTicks);
                            // >> 1 on a negative offset rounds down, so loopTicks 20 gives (20 - 27)
                            // >> 1 = -4, not -3.
                            sprite[E_POSX] += ((loopTicks > 18) ? (loopTicks - 27) : 9 - loopTicks) >> 1;
                            if (loopTicks > 27)
                            {
                                sprite[E_POSY] -= (36 - loopTicks) >> 1;
                            }
                            else
                            {
                                // Between 10 and 27 the y step is (18 - loopTicks + adjust) >> 1,
                                // e.g. 12 gives 3. Below 10 it is half the count.
                                if (loopTicks > 9)
                                {
                                    int adjust;
                                    if (loopTicks > 18)
                                    {
                                        adjust = 1;
                                    }
                                    else
                                    {
                                        adjust = 0;
                                    }

                                    sprite[E_POSY] += (18 - loopTicks + adjust) >> 1;
                                }
                                else
                                {
                                    sprite[E_POSY] += loopTicks >> 1;
                                }
                            }
                            loopTicks--;
                        }
                        else
                        {
                            // At zero the two tile groups swap and loopState becomes 1. The
                            // state-3 sequence below mirrors this and ends at 2.
                            setTileGroupFlag(false, 0);
                            setTileGroupFlag(true, 1);
                            loopState = 1;
                            addScore(1, 250, 1);
                        }
                    }
                    else
                    {
                        if (loopState == 3)
                        {
                            if (loopTicks > 0)
                            {
                                // Mirror of the state-4 sequence: sprite[17] rises as 370 - 10 *
                                // loopTicks and the x offset has the opposite sign.
                                sprite[17] = (short)(370 - 10 * loopTicks);
                                sprite[E_POSX] += ((loopTicks > 18) ? (27 - loopTicks) : loopTicks - 9) >> 1;
                                if (loopTicks > 27)
                                {
                                    sprite[E_POSY] -= (36 - loopTicks) >> 1;
                                }
                                else
                                {
                                    if (loopTicks > 9)
                                    {
                                        int adjust;
                                        if (loopTicks > 18)
                                        {
                                            adjust = 1;
                                        }
                                        else
                                        {
                                            adjust = 0;
                                        }

                                        sprite[E_POSY] += (18 - loopTicks + adjust) >> 1;
                                    }
                                    else
                                    {
                                        sprite[E_POSY] += loopTicks >> 1;
                                    }
                                }
                                loopTicks--;
                            }
                            else
                            {
                                setTileGroupFlag(true, 0);
                                setTileGroupFlag(false, 1);
                                loopState = 2;
                                addScore(1, 250, 1);
                            }
                        }
                        else
                        {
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
                                        handleDeath();
                                    }
                                }
                            }

                            // With hero[20] negative the hero case ends here, skipping movement,
                            // the visible-range update and updateEntities.
                            if (hero[20] < 0)
                            {
                                break;
                            }

                            heroX = hero[E_POSX] - 10;
                            heroY = hero[E_POSY] - 10;
                            short energy = hero[20];

                            // doubleTapDirection holds a double tap from keyPressed (1 left, 2 right, 3 up).
                            // It is cleared below, so each double tap acts once.
                            switch (doubleTapDirection)
                            {
                                case 1:
                                {
                                    // A left double tap while still or moving left dashes at the
                                    // full -192 (12 pixels per tick) and costs one hero[20] unless
                                    // godMode. While moving right, if hero[19] has bit 4, it stops
                                    // the hero instead.
                                    if ((velocityX <= 0) && ((hero[19] & 0x10) != 0) && (energy > 0))
                                    {
                                        velocityX = -192;
                                        spawnParticles(3, heroX + 21 - 3, heroY + 20, 6, 0);
                                        sprite[13] = (short)(velocityX >> 4);
                                        addScore(1, 30, 0);
                                        if (!godMode)
                                            hero[20]--;
                                    }
                                    else if ((velocityX > 0) && ((hero[19] & 4) != 0))
                                    {
                                        velocityX = 0;
                                        spawnParticles(4, heroX + 21 - 3, heroY + 20, 2, 0);
                                        sprite[13] = (short)(velocityX >> 4);
                                    }
                                    break;
                                }
                                case 2:
                                {
                                    if ((velocityX >= 0) && ((hero[19] & 0x10) != 0) && (energy > 0))
                                    {
                                        velocityX = 192;
                                        spawnParticles(3, heroX + 3, heroY + 20, 2, 0);
                                        sprite[13] = (short)(velocityX >> 4);
                                        addScore(1, 30, 0);
                                        if (!godMode)
                                            hero[20]--;
                                    }
                                    else if ((velocityX < 0) && ((hero[19] & 4) != 0))
                                    {
                                        velocityX = 0;
                                        spawnParticles(4, heroX + 3, heroY + 20, 6, 0);
                                        sprite[13] = (short)(velocityX >> 4);
                                    }
                                    break;
                                }
                                case 3:
                                {
                                    // An up double tap with hero[19] bit 0 subtracts 192 from the
                                    // current vertical speed and costs one hero[20] unless
                                    // godMode.
                                    if ((energy > 0) && (hero[19] & 1) != 0)
                                    {
                                        airborne = true;
                                        if (jumpBlocked)
                                            jumpBlocked = false;

                                        velocityY -= 192;
                                        sprite[14] = (short)(velocityY >> 4);
                                        spawnParticles(2, heroX + 0, heroY + 23, 2, 0);
                                        spawnParticles(2, heroX + 8, heroY + 16, 2, 0);
                                        if (!godMode)
                                            hero[20]--;

                                        setPlayerState(12);
                                        addScore(1, 30, 3);
                                    }
                                    break;
                                }
                            }

                            doubleTapDirection = 0;
                            // The sign-aware shift truncates toward zero, so any speed under 16 in
                            // either direction counts as standing still. A plain >> 4 would turn
                            // -8 into -1 and keep the walk animation running.
                            if ((((velocityX < 0) ? -(Math.abs(velocityX) >> 4) : (Math.abs(velocityX) >> 4)) != 0) || (((velocityY < 0) ? -(Math.abs(velocityY) >> 4) : (Math.abs(velocityY) >> 4)) != 0))
                            {
                                if (!airborne && !inAir)
                                {
                                    sprite[E_STATE] = 1;
                                }
                            }
                            else
                            {
                                if (targetX > 3000)
                                {
                                    setPlayerState(11);
                                }
                                else
                                {
                                    sprite[E_STATE] = 0;
                                }
                            }

                            if (moveDirection == 1)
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
                                    setPlayerState(6);
                                else
                                    setPlayerState(5);
                                sprite[13] = (short)(velocityX >> 4);
                            }
                            else
                            {
                                if (moveDirection == 2)
                                {
                                    velocityX += airborne ? accel << 1 : accel;
                                    if (velocityX > 192)
                                    {
                                        velocityX = 192;
                                    }
                                    if (velocityX < 0)
                                        setPlayerState(6);
                                    else
                                        setPlayerState(5);
                                    sprite[13] = (short)(velocityX >> 4);
                                } else
                                if (moveDirection == 3)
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
                                        velocityY = -192;
                                        sprite[14] = -12;
                                        if (sprite[E_STATE] != 12)
                                            setPlayerState(7);
                                    }
                                }
                            }

                            // gravity is halved while airborne
                            velocityY += airborne ? 24 : 48;
                            // Falling speed is capped at 256, i.e. 16 pixels per tick.
                            if (velocityY > 256)
                            {
                                velocityY = 256;
                            }

                            // If this step would take the hero above y 12, the vertical speed is
                            // cut so it lands exactly there. At y 15, velocityY -100 would step by
                            // -6, so velocityY becomes (12 - 15) << 4 = -48, a step of -3.
                            if ((sprite[E_POSY] + ((velocityY < 0) ? -(Math.abs(velocityY) >> 4) : (Math.abs(velocityY) >> 4))) < 12)
                            {
                                velocityY = (12 - sprite[E_POSY]) << 4;
                            }

                            // Position is advanced in both outcomes. A false result only adds
                            // marking the hero airborne and counting airTime.
                            int collided = moveActor(velocityX, velocityY) ? 1 : 0;

                            if (collided != 0)
                            {
                                sprite[E_POSX] += sprite[13];
                                sprite[E_POSY] += sprite[14];
                            }
                            else
                            {
                                airborne = true;
                                airTime++;
                                sprite[E_POSX] += sprite[13];
                                sprite[E_POSY] += sprite[14];
                            }

                            // The hero stays 21 pixels inside the map, whose pixel width is
                            // mapWidth << tileShift. Hitting either edge stops horizontal motion.
                            if (sprite[E_POSX] < 21)
                            {
                                sprite[E_POSX] = 21;
                                sprite[13] = 0;
                                velocityX = 0;
                            }

                            if (sprite[E_POSX] > ((mapWidth << tileShift) - 21))
                            {
                                sprite[E_POSX] = (short)((mapWidth << tileShift) - 21);
                                sprite[13] = 0;
                                velocityX = 0;
                            }

                            if (sprite[E_POSY] < 12)
                            {
                                sprite[E_POSY] = 12;
                                sprite[14] = 0;
                                velocityY = 0;
                            }

                            // Once airTime exceeds 5, the animation shows falling while velocityY is
                            // positive and rising otherwise, unless sprite[3] is 12.
                            if ((airborne) && (airTime > 5))
                            {
                                if (velocityY > 0)
                                    setPlayerState(8);
                                else if (sprite[E_STATE] != 12)
                                    setPlayerState(7);
                            }
                        }
                    }

                    // move the first index of the visible entity range
                    slot = entityFrom;
                    // While moving right or standing still, the scan walks up toward slot 249.
                    // While moving left it walks down and never visits slot 0, which holds the
                    // hero. The sprites table therefore needs at least 250 slots.
                    while ((velocityX < 0 || slot != 249) && (velocityX >= 0 || slot > 1))
                    {
                        if (velocityX < 0)
                            slot--;
                        else
                            slot++;
                        if (sprites[slot] == null)
                            continue;
                        // The margin is 80 pixels beyond the view's left edge. A leftward scan
                        // pulls entityFrom back over every slot still inside it, and a rightward
                        // scan pushes it past slots that fell out of it. Either way the scan stops
                        // at the first non-null slot on the other side, so the range is only
                        // complete when slots are ordered by x.
                        if ((velocityX < 0) && (sprites[slot][E_POSX] > ((viewX << tileShift) - 80)))
                        {
                            entityFrom = slot;
                            continue;
                        }
                        if ((velocityX <= 0) || (sprites[slot][E_POSX] >= ((viewX << tileShift) - 80)))
                            break;
                        entityFrom = slot;
                    }

                    // move the last index of the visible entity range
                    slot = entityTo;
                    while ((velocityX < 0 || slot != 249) && (velocityX >= 0 || slot > 1))
                    {
                        if (velocityX < 0)
                            slot--;
                        else
                            slot++;
                        if (sprites[slot] == null)
                            continue;

                        // The right edge is the view's left edge in pixels plus screenWidth plus
                        // the same 80-pixel margin.
                        if ((velocityX > 0) && (sprites[slot][E_POSX] < ((viewX << tileShift) + screenWidth + 80)))
                            entityTo = slot;
                        else if ((velocityX < 0) && (sprites[slot][E_POSX] > ((viewX << tileShift) + screenWidth + 80)))
                            entityTo = slot;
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
                    // duelRound is positive, else stage 5.
                    if (sprite[3] == 4)
                    {
                        sprite[E_POSY] += 4;
                        sprite[9] -= 4;
                        timer = 100;
                        if (sprite[9] <= 10)
                        {
                            sprites[spriteIndex] = null;
                            startNewRound();
                            if (duelRound > 0)
                            {
                                stage = 0;
                            }
                            else
                            {
                                stage = 5;
                            }

                            arrowX = 0;
                            animTimer = cW;
                            animLoops = 20;
                            panelY = 0;
                            panelX = 0;
                        }
                        break;
                    }

                    // The other phases cycle 0, 5, 2, 0, waiting 3000, 1500 and 3000. Leaving 0
                    // records the hero's position, and leaving 5 spawns pattern 0 thirty pixels
                    // above the sprite.
                    if (sprite[3] == 5)
                    {
                        sprite[3] = 2;
                        spawnParticles(0, sprite[E_POSX], sprite[E_POSY] - 30, 6, 0);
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
                        int hx = hero[E_POSX] - 10;
                        int hy = hero[E_POSY] - 10;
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
                        sprite[E_POSY] += 4;
                        sprite[9] -= 4;
                        if (sprite[9] <= 10)
                        {
                            sprites[spriteIndex] = null;
                            startNewRound();
                            if (duelRound > 0)
                            {
                                stage = 0;
                            }
                            else
                            {
                                stage = 5;
                            }
                            arrowX = 0;
                            animTimer = cW;
                            animLoops = 20;
                            panelY = 0;
                            panelX = 0;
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
                            if (Math.abs(sprite[E_POSX] - hero[E_POSX]) < 200)
                            {
                                animTimer = sprite[E_POSX] - 20;
                                animLoops = sprite[E_POSY] + 10;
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
                        short[] spawned = createEntity(30, sprite[E_POSX] - 30 + (random.nextInt() & 0x1F),
                                sprite[E_POSY] - 40 + (random.nextInt() & 0x3F), spriteIndex);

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
                            if (duelRound > 0)
                            {
                                stage = 0;
                            }
                            else
                            {
                                stage = 5;
                            }
                            arrowX = 0;
                            animTimer = cW;
                            animLoops = 20;
                            panelY = 0;
                            panelX = 0;
                        }
                        break;
                    }

                    // With the hero to the left, a sprite whose sprite[5] is 6 steps 4 pixels left
                    // until it reaches sprite[14]. Otherwise eventTimer is set to 10000 if it is
                    // zero. The other side mirrors this with sprite[15] and sprite[5] 2. Every
                    // path breaks, so nothing falls through into case 4.
                    if (sprite[E_POSX] > hero[E_POSX])
                    {
                        if (sprite[5] == 6)
                        {
                            if (sprite[E_POSX] > sprite[14])
                            {
                                sprite[E_POSX] -= 4;
                            }

                            eventTimer = 0;
                            break;
                        }

                        if (eventTimer == 0)
                        {
                            eventTimer = 10000;
                        }
                        break;
                    }
                    else
                    {
                        if (sprite[5] == 2)
                        {
                            if (sprite[E_POSX] < sprite[15])
                            {
                                sprite[E_POSX] += 4;
                            }
                            eventTimer = 0;
                            break;
                        }

                        if (eventTimer != 0)
                        {
                            break;
                        }

                        eventTimer = 10000;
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
                        sprite[E_POSY] -= 8;
                        if (sprite[3] >= sprite[E_POSY])
                        {
                            sprite[5] = 2;
                        }
                        break;
                    }
                    sprite[E_POSY] += 8;
                    if ((sprite[3] + 40) > sprite[E_POSY])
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
                        sprite[E_POSX] -= 6;
                        if (sprite[3] >= sprite[E_POSX])
                        {
                            sprite[5] = 2;
                        }
                        break;
                    }

                    sprite[E_POSX] += 6;
                    if ((sprite[3] + 60) > sprite[E_POSX])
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
                        sprite[E_POSX] -= 4;
                        break;
                    }

                    sprite[E_POSX] += 4;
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

        // In states 9 and 16, a keyCodes key sets pressedKey to 100 for an even index or 101 for an odd
        // one. Fire, up and down only register while pressedKey is -1, so a pending value blocks them
        // until it is set back.
        if ((state == 9) || (state == 16))
        {
            for (int i = 0; i < keyCodes.length; i++)
            {
                if (keyCode != keyCodes[i])
                    continue;

                pressedKey = 100 + (i % 2);
            }
            if (pressedKey == -1)
            {
                int action = toGameAction(keyCode);
                if (action == FIRE)
                {
                    pressedKey = 0;
                    return;
                }
                if (action == UP)
                {
                    pressedKey = 1;
                    return;
                }
                if (action == DOWN)
                {
                    pressedKey = 2;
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
        int action = toGameAction(keyCode);
        // moveDirection is the held direction read by the hero update: 1 left, 2 right, 3 up or
        // fire, 4 down. keyReleased zeroes it.
        moveDirection = 0;
        switch (action)
        {
            case LEFT:
            {
                moveDirection = 1;
                break;
            }
            case RIGHT:
            {
                moveDirection = 2;
                break;
            }
            case UP:
            {
                moveDirection = 3;
                break;
            }
            case FIRE:
            {
                moveDirection = 3;
                break;
            }
            case DOWN:
            {
                moveDirection = 4;
                break;
            }
        } /*endswitch*/
        // a second press of the same direction within 300 ms counts as a double tap
        if ((moveDirection != 0) && (moveDirection == lastDirection) && (frameTicks - keyPressTime < 300L))
        {
            doubleTapDirection = moveDirection;
            // Zeroing lastDirection and the press time makes a third tap start a new pair instead of
            // firing again.
            lastDirection = 0;
            keyPressTime = 0L;
        }
        else
        {
            // lastDirection keeps the last direction with bit 0x8000 set while the key is down. A held
            // or auto-repeating key therefore never equals moveDirection, and only a release
            // followed by a fresh press can register a double tap.
            lastDirection = moveDirection | 0x8000;
            keyPressTime = frameTicks;
        }
        if (action == FIRE)
        {
            fireHeld = true;
        }
        switch (state)
        {
            case 1:
            {
                if (action == FIRE)
                {
                    // Fire cuts a countdownTime above 100 down to 100.
                    if (countdownTime > 100)
                    {
                        countdownTime = 100;
                    }
                }
                break;
            }
            case 2:
            {
                if (action == DOWN)
                {
                    if (activeMenu == 0)
                        selectedItem++;
                    else
                    {
                        cursorRow++;
                    }
                }
                if (action == UP)
                {
                    if (activeMenu == 0)
                        selectedItem--;
                    else
                    {
                        cursorRow--;
                    }
                }
                if (activeMenu == 0)
                {
                    // firstItemAllowed of 1 means entry 0 is allowed, when levelStats[0][11] is
                    // non-zero or menuOpenedFrom is 1. The list then wraps over 0..6, otherwise over
                    // 1..6.
                    int firstItemAllowed = levelStats[0][11] == 0 && menuOpenedFrom != 1 ? 0 : 1;
                    if (selectedItem >= MENU_ELEMENT_COUNT)
                    {
                        selectedItem = firstItemAllowed != 0 ? 0 : 1;
                    }
                    if (selectedItem < (firstItemAllowed != 0 ? 0 : 1))
                    {
                        selectedItem = 6;
                    }
                    // Keeps the selection inside a window of menuVisibleRows rows from firstVisible;
                    // menuVisibleRows 4 and selectedItem 5 give firstVisible 2.
                    if (selectedItem >= firstVisible + menuVisibleRows)
                    {
                        firstVisible = selectedItem - menuVisibleRows + 1;
                    }
                    else if (selectedItem < firstVisible)
                    {
                        firstVisible = selectedItem;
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
                            if (action == LEFT)
                            {
                                if (volume >= 10)
                                {
                                    volume -= 10;
                                }
                            }
                            else if (action == RIGHT)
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
                if (action == FIRE)
                {
                    if (activeMenu == 0)
                    {
                        lastSelection = selectedItem;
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
                if (levelCompleted && frameCounter == 100 && action == FIRE)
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
                if (action == FIRE)
                {
                    nextState = 2;
                    arrowX = -60;
                }
                break;
            }
            case 13:
            {
                // The level index never goes below 1. Moving forward needs the current level's
                // levelStats[..][11] above zero, or godMode. While duelRound is positive, the next
                // level's must also be above zero. statusText is cleared even when the index stays
                // put.
                if ((action == LEFT) || (action == UP))
                {
                    if (activeIndex > 1)
                    {
                        activeIndex--;
                        statusText = "";
                    }
                }
                if ((action == RIGHT) || (action == DOWN))
                {
                    if (activeIndex < levelStats.length - 1)
                    {
                        if ((levelStats[activeIndex][11] > 0) || godMode)
                        {
                            if ((duelRound == 0) || ((duelRound > 0) && (levelStats[activeIndex + 1][11] > 0)))
                            {
                                activeIndex++;
                            }
                            statusText = "";
                        }
                    }
                }
                if (action == FIRE)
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
                if (duelRound == 0)
                {
                    // On screens narrower than 176 or lower than 160, the result view scrolls in
                    // 16-pixel steps. The offset stays between screen size minus 176 (or 160) and
                    // 0; width 128 allows -48..0.
                    if (cW < 176)
                    {
                        if (action == LEFT)
                        {
                            panelX += 16;
                        }
                        if (action == RIGHT)
                        {
                            panelX -= 16;
                        }
                        if (panelX > 0)
                        {
                            panelX = 0;
                        }
                        if (panelX < cW - 176)
                        {
                            panelX = cW - 176;
                        }
                    }
                    if (cH < 160)
                    {
                        if (action == UP)
                        {
                            panelY += 16;
                        }
                        if (action == DOWN)
                        {
                            panelY -= 16;
                        }
                        if (panelY > 0)
                        {
                            panelY = 0;
                        }
                        if (panelY < cH - 160)
                        {
                            panelY = cH - 160;
                        }
                    }
                }
                if (action == FIRE)
                {
                    if (duelRound == 0)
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
                                statValues[0] = heroTimersA[1];
                                statValues[1] = heroTimersA[0];
                                statValues[2] = lastScore;
                                // This equals 100 * heroTimersA[0] + heroTimersA[1] - 10 *
                                // lastScore; 2, 5 and 3 give 200 + 5 - 30 = 175.
                                statValues[3] = 100 * statValues[1] + statValues[0] - 10 * statValues[2];
                            }
                        }
                    } else if (duelRound == 1) {
                        // With duelRound 1, duelRound becomes 2 and the same level reloads, unless
                        // at stage 3 with arrowX at most 1. At 2 or more, duelRound resets to 0,
                        // the game is marked won and state 11 follows.
                        if (stage == 3 && arrowX <= 1) {
                            stage = 6;
                        }  else {
                            duelRound++;
                            loadLevel(activeIndex);
                            loadStartFrames();
                            nextState = 1;
                        }
                    } else {
                        duelRound = 0;
                        compareFinished = true;
                        statusText = new StringBuffer().append(String.valueOf(getText(198))).append(" - ").append(playerName).toString();
                        menuOpenedFrom = 13;
                        nextState = 11;
                    }
                }
                break;
            }
            case 15:
            {
                // The first key at stage 0 only advances to stage 1. After that arrowX moves over
                // 0..4. Row 4 leaves for state 11; rows 0..3 start state 13 with duelRound 1 and
                // duelCriterion set to the row.
                if (stage == 0)
                {
                    stage++;
                } else {
                    if (action == UP)
                    {
                        if (arrowX > 0)
                        {
                            arrowX--;
                        }
                    }
                    if (action == DOWN)
                    {
                        if (arrowX < 4)
                        {
                            arrowX++;
                        }
                    }
                    if (action == FIRE)
                    {
                        if (arrowX == 4)
                        {
                            statusText = new StringBuffer().append(String.valueOf(getText(198))).append(" - ").append(playerName).toString();
                            nextState = 11;
                        }
                        else
                        {
                            nextState = 13;
                            duelRound = 1;
                            duelCriterion = arrowX;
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
        moveDirection = 0;
        // Clearing the 0x8000 held bit leaves the released direction in lastDirection, so the next press
        // of that direction within 300 ms counts as a double tap.
        lastDirection &= 0x7fff;
    }

    /**
     * Paints synchronously: serviceRepaints blocks until the queued paint finishes, and paintSuspended is
     * false only for that span. Calls made while paintInProgress is set do nothing.
     */
    private static void repaintNow()
    {

        if (paintInProgress)
        {
            return;
        }

        paintSuspended = false;
        ((Canvas)instance).repaint();
        ((Canvas)instance).serviceRepaints();

        paintSuspended = true;
        paintInProgress = false;
    }
    /**
     * Starts true, so paint draws nothing until this flag is cleared.
     */
    public static volatile boolean paintSuspended = true;
    public static volatile boolean paintRequested = false;
    public static boolean optionEnabled;
    public static volatile boolean redrawRequested;
    public static boolean isPaused;
    public static int pendingCommand = -1;
    public static int compareStage = 0;
    public static int pendingDialog;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int scrollTileX;
    public static int scrollTileY;
    public static int fadeLevel;
    public static int[] transitionTypes;
    public static int[] transitionColors;
    public static int introStage;
    public static int introTimer;
    public static int introFrame;
    public static int introX;
    public static boolean showOverlay;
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
    public static char[] dialogText;
    public static Image portraitImage;
    public static int[] helperStats;
    public static Image levelClearedImage;
    public static Image levelPerfectImage;
    public static Image levelOpenImage;
    public static Image mapCursorImage;
    public static Image pathDotImage;
    public static Image countdownImage3;
    public static Image countdownImage2;
    public static Image countdownImage1;
    public static int countdownTime;
    public static Image introImage1;
    public static Image titleImageAlt;
    public static Image titleBackgroundAlt;
    public static Image columnImage1;
    public static Image columnImage2;
    public static Image scoreImage;
    public static Image targetImage;
    public static int[] statValues;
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
        paintInProgress = true;
        paintSuspended = true;
        try {
            // Pause overrides every state. Its return skips the projectiles, side bars and overlay
            // drawn after the switch.
            if (paused) {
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
                        setBaseClip(graphics, 0, 0, cW, cH);
                        // The transition rectangle is used as the clip only when no transition
                        // frame is running.
                        if (transitionFrame == 0) {
                            setClipRect(graphics, transitionX, transitionY, transitionWidth, transitionHeight);
                        }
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
                                    bounce += transitionFrame < 60 ? 16 : -16;
                                    drawSplash(graphics);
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
                                            graphics.drawImage(introImage1, transitionX + (random.nextInt() & 3), transitionY + (random.nextInt() & 3), Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            graphics.drawImage(introImage2, transitionX + (random.nextInt() & 3), transitionY + (random.nextInt() & 3), Graphics.TOP | Graphics.LEFT);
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
                                        transitionX = (cW - introImage1.getWidth() >> 1) + (random.nextInt() & 3);
                                    } else if (transitionFrame == 20) {
                                        transitionY = 0;
                                        transitionX = cW - introImage1.getWidth() >> 1;
                                        transitionWidth = 0;
                                        // transitionHeight and transitionWidth are reused from
                                        // here on as the y position and the x jitter of
                                        // introImage2. Starting at -100 places its top edge 100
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
                                    graphics.drawImage(introImage1, transitionX, transitionY, Graphics.TOP | Graphics.LEFT);
                                    if (transitionFrame > 20) {
                                        if (transitionFrame <= 30) {
                                            // Frames 21–30 lower introImage2 by cH / 8 each. With
                                            // cH 160 that is 20 px per frame, taking it from -100
                                            // to 100.
                                            transitionHeight += cH / 8;
                                        } else if (transitionFrame <= 39) {
                                            transitionWidth = random.nextInt() & 3;
                                            transitionX = (cW - introImage1.getWidth() >> 1) + (random.nextInt() & 3);
                                        } else if (transitionFrame == 40) {
                                            transitionY = 0;
                                            transitionX = cW - introImage1.getWidth() >> 1;
                                            transitionWidth = 0;
                                        }
                                        graphics.drawImage(introImage2, (cW - introImage2.getWidth() >> 1) + transitionWidth, transitionHeight, Graphics.TOP | Graphics.LEFT);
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
                    drawLoadingBar(graphics);
                    break;
                case 9:
                    // While a dialog is pending, only the background fill is drawn.
                    if (dialogMode <= 2) {
                        graphics.setColor(880533);
                        graphics.fillRect(0, 0, cW, cH);
                        if (pressedKey != -1) {
                            break;
                        }
                        setBaseClip(graphics, 0, 0, cW, cH);
                        // x centres the text between 5 px margins: cW 176 and width 80 give 48. y
                        // is a quarter, not a half, of the space left: (cH - 4 - height) >> 2.
                        drawText(graphics, 5 + (cW - 10 - layoutData[5] >> 1), cH - 4 - layoutData[6] >> 2, -1, 1, textChars, layoutData, false, false);
                        graphics.setColor(16777215);
                        int softkeyY = cH - 16;
                        // Stage 2 shows two soft-key labels. They default to texts 2 and 0 when
                        // softkeyLabels is null. Stages 0 and 1 show only text 1 on the left.
                        if (dialogMode == 2) {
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
                        // The menu is drawn from stage 0 when levelStats[0][11] is nonzero or
                        // menuOpenedFrom is 1. Otherwise it is drawn only from stage 1.
                        int firstItemShown = levelStats[0][11] == 0 && menuOpenedFrom != 1 ? 0 : 1;
                        if (stage >= (firstItemShown != 0 ? 0 : 1)) {
                            drawMenuScreen(graphics, 2);
                        }
                        break;
                    }
                case 13:
                    {
                        drawBackground(graphics);
                        graphics.drawImage(mapImage, mapX, mapY, Graphics.TOP | Graphics.LEFT);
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
                                // Level nodes count up from 1, so levelStats[0] is never drawn
                                // here. The selected node blinks with bit 8 of frameTicks.
                                if (level != activeIndex || level == activeIndex && (frameTicks & 0x100L) != 0L) {
                                    // Column 11 picks the marker: 1 gives the cleared image, above
                                    // 1 the perfect image, and 0 or below the open image.
                                    if (levelStats[level][11] > 0) {
                                        graphics.drawImage(levelStats[level][11] == 1 ? levelClearedImage : levelPerfectImage, pathX, pathY, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        graphics.drawImage(levelOpenImage, pathX, pathY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                // The cursor sits 10 px left of and 22 px above the selected node.
                                // If no node matches activeIndex, it stays at the path start.
                                if (level == activeIndex) {
                                    cursorX = pathX - 10;
                                    cursorY = pathY - 22;
                                }
                                level++;
                            } else {
                                for (int dot = 0; dot < (segment & 0xf); dot++) {
                                    pathX += dx;
                                    pathY += dy;
                                    graphics.drawImage(pathDotImage, pathX + 2, pathY + 2, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        graphics.drawImage(mapCursorImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                case 15:
                    {
                        if (stage == 0) {
                            // While a state change is pending, stage 0 draws nothing.
                            if (nextState != -1) {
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
                        int selectorLeft;
                        // Rows 0–3 use the four labels, and any other arrowX uses
                        // settingImages[7]. The selector is sized to the label of the chosen row.
                        if (arrowX == 0) {
                            selectorLeft = cW - labelImage0.getWidth() >> 1;
                        } else if (arrowX == 1) {
                            selectorLeft = cW - labelImage1.getWidth() >> 1;
                        } else if (arrowX == 2) {
                            selectorLeft = cW - labelImage2.getWidth() >> 1;
                        } else if (arrowX == 3) {
                            selectorLeft = cW - labelImage3.getWidth() >> 1;
                        } else {
                            selectorLeft = cW - settingImages[7].getWidth() >> 1;
                        }
                        // Mirrors the left margin, e.g. cW 176 and a 60 px label give 58 and 118.
                        int selectorRight = cW - selectorLeft;
                        // Row n sits at y = 20 * (n + 1), matching the label positions drawn
                        // below.
                        drawTrail(graphics, selectorLeft - 5, 20 * (arrowX + 1) - 2, selectorRight + 3, 20 * (arrowX + 1) - 2);
                        drawTrail(graphics, selectorLeft - 5, 20 * (arrowX + 1) + 15, selectorRight + 3, 20 * (arrowX + 1) + 15);
                        graphics.drawImage(selectorImage, selectorLeft - 5, 20 * (arrowX + 1) - 3, Graphics.TOP | Graphics.LEFT);
                        // The right cap is the left cap flipped.
                        graphics.drawRegion(selectorImage, 0, 0, selectorImage.getWidth(), selectorImage.getHeight(), Sprite.TRANS_MIRROR, selectorRight, 20 * (arrowX + 1) - 3, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(labelImage0, cW - labelImage0.getWidth() >> 1, 20, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(labelImage1, cW - labelImage1.getWidth() >> 1, 40, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(labelImage2, cW - labelImage2.getWidth() >> 1, 60, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(labelImage3, cW - labelImage3.getWidth() >> 1, 80, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(settingImages[7], cW - settingImages[7].getWidth() >> 1, 100, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                case 16:
                    setBaseClip(graphics, 0, 0, cW, cH);
                    if (worldBackground) {
                        drawWorld(graphics);
                    } else {
                        drawBackground(graphics);
                    }
                    // The portrait is clipped to a 27 x 19 window at (12, 18). portraitOffsets
                    // shifts the sheet so only the chosen portrait shows through.
                    if (pictureMode) {
                        drawTiles(graphics, 4, 13, dialogFrameImage, 8, dialogFrameTiles, 0, dialogFrameTiles.length, 15);
                        setClipRect(graphics, 0, 0, cW, cH);
                        if (textChars != null) {
                            graphics.setColor(16777215);
                            graphics.fillRect(12, 18, 27, 19);
                            setClipRect(graphics, 12, 18, 27, 19);
                            graphics.drawImage(portraitImage, 12 - portraitOffsets[portraitIndex][0], 18 - portraitOffsets[portraitIndex][1], Graphics.TOP | Graphics.LEFT);
                        }
                        setClipRect(graphics, 0, 0, cW, cH);
                    } else {
                        graphics.setColor(2335950);
                        graphics.fillRect(0, 0, cW, cH);
                    }
                    // Text is drawn only with a non-empty text and a layout. Case 17 below checks
                    // only the text.
                    if (textChars != null && textChars.length > 0 && layoutData != null) {
                        drawText(graphics, textX, textY - 1, -1, 1, textChars, layoutData, false, false);
                    }
                    break;
                case 17:
                    {
                        int width = titleBackground.getWidth();
                        // Tiles the background across the full width, switching between the two
                        // images on bit 7 of frameTicks.
                        for (int tileX = 0; tileX < cW; tileX += width) {
                            graphics.drawImage((frameTicks & 0x80L) != 0L ? titleBackground : titleBackgroundAlt, tileX, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        int titleX = cW - titleImage.getWidth() >> 1;
                        if (spriteIndex == 7) {
                            // On the ending's last text page the title slides left by a share
                            // of cW. At animTimer2 3500 it does not move, and at 0 it is one full
                            // width left. cW 176 and timer 1750 give 88. Multiplying before
                            // dividing keeps the fraction.
                            titleX -= cW * (3500 - animTimer2) / 3500;
                        }
                        graphics.drawImage(frameImages[entityFrom], entityTo, introY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage((frameTicks & 0x100L) != 0L ? titleImage : titleImageAlt, titleX, (cH - titleImage.getHeight() >> 1) + 30, Graphics.TOP | Graphics.LEFT);
                        drawTiles(graphics, 4, 13, dialogFrameImage, 8, dialogFrameTiles, 0, dialogFrameTiles.length, 15);
                        setClipRect(graphics, 0, 0, cW, cH);
                        if (textChars != null) {
                            graphics.setColor(16777215);
                            graphics.fillRect(12, 18, 27, 19);
                            setClipRect(graphics, 12, 18, 27, 19);
                            graphics.drawImage(portraitImage, 12 - portraitOffsets[portraitIndex][0], 18 - portraitOffsets[portraitIndex][1], Graphics.TOP | Graphics.LEFT);
                            setClipRect(graphics, 0, 0, cW, cH);
                        }
                        if (textChars != null) {
                            drawText(graphics, textX, textY - 1, -1, 1, textChars, layoutData, false, false);
                        }
                        break;
                    }
                default:
                    {
                        drawWorld(graphics);
                        short[] player;
                        // World pixels to screen: the scroll is (viewX << tileShift) +
                        // cameraOffsetX, and the size option's border is added. With tileShift 4,
                        // tile 3 and offset 5 the scroll is 53, so a player at 100 lands at
                        // 100 - 10 - 53 = 37.
                        int playerX = (player = sprites[E_PLAYER])[E_POSX] - 10 - ((viewX << tileShift) + cameraOffsetX) + (sizeSetting << tileShift);
                        int playerY;
                        // Wraps by the map size in pixels, e.g. 10 rows with tileShift 4 wrap at
                        // 160. Java % keeps the sign, so negative values stay negative.
                        int targetY = (playerY = player[E_POSY] - 10 - ((viewY << tileShift) + cameraOffsetY) + (sizeSetting << tileShift)) % (mapRows << tileShift);
                        int targetX = playerX % (mapColumns << tileShift);
                        // Above 3000 it shows 3, above 2000 shows 2, above 1000 shows 1, and then
                        // "go" until countdownTime reaches 0.
                        if (countdownTime > 0) {
                            if (countdownTime > 3000) {
                                graphics.drawImage(countdown3Image, (cW >> 1) - 10, (cH >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                            } else if (countdownTime > 2000) {
                                graphics.drawImage(countdown2Image, (cW >> 1) - 10, (cH >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                            } else if (countdownTime > 1000) {
                                graphics.drawImage(countdown1Image, (cW >> 1) - 10, (cH >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(countdownGoImage, (cW >> 1) - 16, (cH >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (flags2[10] == 8 && awaitingRelease) {
                            int drawX = animTimer - 10 - ((viewX << tileShift) + cameraOffsetX);
                            int drawY = animLoops - 10 - ((viewY << tileShift) + cameraOffsetY);
                            setClipRect(graphics, drawX, drawY, 17, helperImage.getHeight());
                            // Frames are 17 px wide and alternate on bit 7 of frameTicks.
                            // Transform 2 mirrors them, and the clip hides the neighbouring frame.
                            graphics.drawRegion(helperImage, (frameTicks & 0x80L) != 0L ? 0 : 17, 0, 17, 13, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            setClipRect(graphics, 0, 0, cW, cH);
                            if (falling) {
                                // Paint writes arrowX here. The helper sequence below later
                                // reads it as the y of the dropped item.
                                arrowX = animLoops + 9;
                                graphics.drawImage(helperItemImage, drawX + 11, drawY + 9, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (flags2[10] == 6 && awaitingRelease) {
                            int drawX = animTimer - 10 - ((viewX << tileShift) + cameraOffsetX);
                            int drawY = animLoops - 10 - ((viewY << tileShift) + cameraOffsetY);
                            graphics.drawRegion(frameImages[21], 0, 0, 13, 20, Sprite.TRANS_ROT270, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                        if (showLine) {
                            int startX = lineCoords[0] - ((viewX << tileShift) + cameraOffsetX);
                            int endX = lineCoords[2] - ((viewX << tileShift) + cameraOffsetX);
                            drawTrail(graphics, startX, lineCoords[1] - ((viewY << tileShift) + cameraOffsetY), endX, lineCoords[3] - ((viewY << tileShift) + cameraOffsetY));
                        }
                        if (state == 14) {
                            // Before the comparison starts, this shows either the helper sequence
                            // (stage 5) or the full two-column results panel.
                            if (!compareFinished && duelRound <= 0) {
                                if (stage == 5) {
                                    int drawHelper = 1;
                                    // Set once per sequence: 4 px per step horizontally, and
                                    // helperSlope px per step vertically. With animTimer 150,
                                    // targetX 40, targetY 60 and animLoops 0 this gives steps 30 and
                                    // slope 70 / 30 = 2. If steps is 0 the division throws, and
                                    // the catch ends the frame with helperSpeed already 4.
                                    if (helperSpeed == 0) {
                                        helperSpeed = 4;
                                        int steps = (animTimer - targetX + 10) / helperSpeed;
                                        helperSlope = (targetY + 10 - animLoops) / steps;
                                    }
                                    // Fly-over path. The helper keeps moving left 4 px per paint.
                                    // Once it passes cW / 4, the item is drawn at cW / 4 + 15 and
                                    // falls 4 px per paint until targetY + 10.
                                    if (heroTimersA[0] >= 50) {
                                        setClipRect(graphics, animTimer, animLoops, 17, helperImage.getHeight());
                                        graphics.drawImage(helperImage, animTimer + ((frameTicks & 0x80L) != 0L ? 0 : -17), animLoops, Graphics.TOP | Graphics.LEFT);
                                        setClipRect(graphics, 0, 0, cW, cH);
                                        if (animTimer > cW >> 2) {
                                            arrowX = animLoops + 9;
                                            graphics.drawImage(helperItemImage, animTimer + 11, animLoops + 9, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            graphics.drawImage(helperItemImage, (cW >> 2) + 15, arrowX, Graphics.TOP | Graphics.LEFT);
                                            if (arrowX < targetY + 10) {
                                                arrowX += 4;
                                            }
                                        }
                                        animTimer -= 4;
                                        if ((frameTicks & 0x80L) != 0L) {
                                            // Vertical steps happen only on paints with bit 7 of
                                            // frameTicks set, and the direction reverses once past
                                            // cW / 4.
                                            animLoops += animTimer > cW >> 2 ? helperSlope : -helperSlope;
                                        }
                                        break;
                                    }
                                    // Approach path. It moves left 4 px and is clamped to targetX
                                    // + 10, then descends until targetY - 10. arrowX is primed
                                    // to 15 for the hand-over animation.
                                    if (animTimer > targetX + 10) {
                                        arrowX = 15;
                                        animTimer -= 4;
                                        if (animTimer < targetX + 10) {
                                            animTimer = targetX + 10;
                                        }
                                        if ((frameTicks & 0x80L) != 0L) {
                                            animLoops += helperSlope;
                                        }
                                    } else if (animTimer == targetX + 10 && animLoops < targetY - 10) {
                                        if ((frameTicks & 0x80L) != 0L) {
                                            animLoops += helperSlope;
                                        }
                                    } else if (arrowX > 0) {
                                        setClipRect(graphics, animTimer, animLoops, 17, helperImage.getHeight());
                                        graphics.drawImage(helperImage, animTimer - ((arrowX & 4) == 0 ? 17 : 34), animLoops, Graphics.TOP | Graphics.LEFT);
                                        setClipRect(graphics, 0, 0, cW, cH);
                                        drawHelper = 0;
                                        // Counting down from 15 the low bits equal 3 at 11 and 3,
                                        // so two effects spawn at the player.
                                        if ((arrowX & 7) == 3) {
                                            spawnParticles(0, player[E_POSX], player[E_POSY] - 10, 6, 0);
                                        }
                                        arrowX--;
                                    } else {
                                        // After the animation the helper leaves 1 px per paint,
                                        // rising by the slope on alternate bit-7 paints.
                                        drawHelper = 1;
                                        animTimer--;
                                        if ((frameTicks & 0x80L) != 0L) {
                                            animLoops -= helperSlope;
                                        }
                                    }
                                    if (drawHelper != 0) {
                                        setClipRect(graphics, animTimer, animLoops, 17, helperImage.getHeight());
                                        graphics.drawImage(helperImage, animTimer + ((frameTicks & 0x80L) != 0L ? 0 : -17), animLoops, Graphics.TOP | Graphics.LEFT);
                                        setClipRect(graphics, 0, 0, cW, cH);
                                    }
                                    break;
                                }
                                graphics.setColor(2335950);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.drawImage(resultTitleImage, cW - resultTitleImage.getWidth() >> 1, panelY + 8, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(columnImage1, panelX + 50 + 8, panelY + 40, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(columnImage2, panelX + 50 + 8 + 40, panelY + 40, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(labelImage0, panelX + 4, panelY + 70 + 2, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(labelImage1, panelX + 4, panelY + 70 + 2 + 20, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(labelImage2, panelX + 4, panelY + 70 + 2 + 40, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(labelImage3, panelX + 4, panelY + 70 + 2 + 60, Graphics.TOP | Graphics.LEFT);
                                // Below stage 3 the current row and the last row are
                                // highlighted. At 3 only the last row is.
                                if (stage < 3) {
                                    graphics.setColor(8405120);
                                    if (stage == 0) {
                                        graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2, 40, 18);
                                    } else if (stage == 1) {
                                        graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2 + 20, 40, 18);
                                    } else if (stage == 2) {
                                        graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2 + 40, 40, 18);
                                    }
                                    graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2 + 60, 40, 18);
                                }
                                if (stage == 3) {
                                    graphics.setColor(8405120);
                                    graphics.fillRect(panelX + 50 - 2, panelY + 70 - 2 + 60, 40, 18);
                                }
                                for (int row = 0; row < 4; row++) {
                                    String value;
                                    int[] valueLayout = layoutText((value = String.valueOf(statValues[row])).toCharArray(), '\0', 40, 30, 1);
                                    drawText(graphics, panelX + 50, panelY + 70 + row * 20, -1, 1, value.toCharArray(), valueLayout, false, false);
                                }
                                int level = flags2[10];
                                // The right column shows levelStats for the level index taken
                                // from flags2[10], rows 0–3.
                                for (int row = 0; row < 4; row++) {
                                    String value;
                                    int[] valueLayout = layoutText((value = String.valueOf(levelStats[level][row])).toCharArray(), '\0', 40, 30, 1);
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
                            if (stage == 6) {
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
                            graphics.drawImage(resultTitleImage, cW - resultTitleImage.getWidth() >> 1, panelY + 8, Graphics.TOP | Graphics.LEFT);
                            if (duelCriterion == 0) {
                                graphics.drawImage(labelImage0, panelX + 4, panelY + 70 + 2, Graphics.TOP | Graphics.LEFT);
                            } else if (duelCriterion == 1) {
                                graphics.drawImage(labelImage1, panelX + 4, panelY + 70 + 2, Graphics.TOP | Graphics.LEFT);
                            } else if (duelCriterion == 2) {
                                graphics.drawImage(labelImage2, panelX + 4, panelY + 70 + 2, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(labelImage3, panelX + 4, panelY + 70 + 2, Graphics.TOP | Graphics.LEFT);
                            }
                            // Stage 1 shows only the score column and latches compareValue from
                            // statValues for the later stages.
                            if (duelRound == 1) {
                                graphics.drawImage(cachedFrame7, panelX + 50, panelY + 40, Graphics.TOP | Graphics.LEFT);
                                char[] valueText;
                                int[] valueLayout = layoutText(valueText = String.valueOf(statValues[duelCriterion]).toCharArray(), '\0', 40, 30, 1);
                                drawText(graphics, panelX + 50 + 8, panelY + 70, -1, 1, valueText, valueLayout, false, false);
                                compareValue = statValues[duelCriterion];
                                break;
                            }
                            graphics.drawImage(cachedFrame7, panelX + 50, panelY + 40, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(cachedFrame8, panelX + 50 + 40, panelY + 40, Graphics.TOP | Graphics.LEFT);
                            char[] valueText;
                            int[] valueLayout = layoutText(valueText = String.valueOf(compareValue).toCharArray(), '\0', 40, 30, 1);
                            drawText(graphics, panelX + 50 + 8, panelY + 70, -1, 1, valueText, valueLayout, false, false);
                            char[] targetText;
                            int[] targetLayout = layoutText(targetText = String.valueOf(statValues[duelCriterion]).toCharArray(), '\0', 40, 30, 1);
                            drawText(graphics, panelX + 50 + 40 + 8, panelY + 70, -1, 1, targetText, targetLayout, false, false);
                            // On a tie neither side gets the text.
                            if (stage == 3 && arrowX <= 0) {
                                char[] winnerText;
                                int[] winnerLayout = layoutText(winnerText = getText(9), '\0', 70, 30, 1);
                                // for index 2 the lower value wins
                                if (compareValue > statValues[duelCriterion] && duelCriterion != 2 || compareValue < statValues[duelCriterion] && duelCriterion == 2) {
                                    drawText(graphics, panelX + 50, panelY + 70 + 20, -1, 1, winnerText, winnerLayout, false, false);
                                    break;
                                }
                                if (compareValue < statValues[duelCriterion] && duelCriterion != 2 || compareValue > statValues[duelCriterion] && duelCriterion == 2) {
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
                    if (effects != null) {
                        projectile = effects[index];
                    }
                    if (projectile != null) {
                        int drawX = projectile[1] - ((viewX << tileShift) + cameraOffsetX);
                        int drawY = projectile[2] - ((viewY << tileShift) + cameraOffsetY);
                        // The size border applies to projectiles only in state 1, even though the
                        // default case adds it to the player in other states too.
                        if (state == 1) {
                            drawX += sizeSetting << tileShift;
                            drawY += sizeSetting << tileShift;
                        }
                        switch (projectile[0]) {
                            case 0:
                            case 1:
                                graphics.drawImage(debrisImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 5:
                                graphics.drawImage(sparkImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                graphics.drawImage(dustImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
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
                graphics.drawImage(overlayImage, cW - overlayImage.getWidth() >> 1, cH - overlayImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            return;
        } catch (Throwable throwable) {
            return;
        }
    }
  public static long lastTime;
  public static boolean render;
  public static int introState = 0;
  public static int introPhase = 0;
  public static int displayMode;
  public static int colVisible;
  public static int rowVisible;
  public static int cursorX;
  public static int cursorY;
  public static char[][] itemNames;
  public static int[] lastActions;

  private static void drawSideBar(Graphics graphics, int x, boolean crossed) {
   int bottom = cH, top = bottom - 10;
   graphics.setColor(0x9ED0FF);
   // crossed draws a crossed box one pixel higher; otherwise a triangle pointing down to cH.
   if(crossed) {
    top--;
    graphics.fillRect(x -5, top, 10, 10);
    graphics.setColor(0x31228B);
    graphics.drawRect(x - 5,  top,  10, 10); 
    graphics.drawLine(x - 5, top, x + 5, top + 10);
    graphics.drawLine(x + 5, top, x - 5, top + 10);
    return;
   }
   graphics.fillTriangle(x - 5, top,  x + 5,  top,  x,  bottom);
   graphics.setColor(0x31228B); 
   graphics.drawLine(x, bottom, x - 5, top);
   graphics.drawLine(x, bottom, x + 5, top);
   graphics.drawLine(x - 5, top, x + 5, top);
  }

  private static void drawWorld(Graphics graphics) {
   // the back buffer wraps around, so it is drawn in up to four pieces
   int leftWidth = bufferWidth - cacheStartCol * 8 - cameraOffsetX;
   int topHeight = bufferHeight - cacheStartRow * 8 - cameraOffsetY;
   int borderSize = sizeSetting << tileShift;
   if(leftWidth > (screenWidth - (borderSize << 1))) leftWidth = (screenWidth - (borderSize << 1));
   if(topHeight > (screenHeight - (borderSize << 1))) topHeight = (screenHeight - (borderSize << 1));
   int rightWidth = (screenWidth - (borderSize << 1)) - leftWidth;
   int bottomHeight = (screenHeight - (borderSize << 1)) - topHeight;
   graphics.setColor(0);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   if(leftWidth > 0 && topHeight > 0) {
    setClipRect(graphics, borderSize,  borderSize,  leftWidth, topHeight); 
    graphics.drawRegion(backBuffer,  cacheStartCol * 8 + cameraOffsetX,  cacheStartRow * 8 + cameraOffsetY,  leftWidth,  topHeight,  Sprite.TRANS_NONE,  borderSize,  borderSize,  Graphics.TOP | Graphics.LEFT); 
   }
   if(leftWidth > 0 && bottomHeight > 0) {
    setClipRect(graphics, borderSize,  borderSize + topHeight,  leftWidth, bottomHeight);
    graphics.drawRegion(backBuffer,  cacheStartCol * 8 + cameraOffsetX,  0,  leftWidth, bottomHeight,  Sprite.TRANS_NONE,  borderSize,  borderSize + topHeight,  Graphics.TOP | Graphics.LEFT); 
   }
   if(rightWidth > 0 && topHeight > 0) {
    setClipRect(graphics, borderSize + leftWidth, borderSize, rightWidth, topHeight);
    graphics.drawRegion(backBuffer, 0, cacheStartRow * 8 + cameraOffsetY, rightWidth, topHeight, Sprite.TRANS_NONE, borderSize + leftWidth, borderSize, Graphics.TOP | Graphics.LEFT);
   }
   if(rightWidth > 0 && bottomHeight > 0) {
    setClipRect(graphics, borderSize + leftWidth, borderSize + topHeight, rightWidth, bottomHeight);
    graphics.drawRegion(backBuffer, 0, 0, rightWidth, bottomHeight, Sprite.TRANS_NONE, borderSize + leftWidth, borderSize + topHeight, Graphics.TOP | Graphics.LEFT);
   }
   setClipRect(graphics, borderSize, borderSize, cW - (borderSize << 1), cH - (borderSize << 1));
   short hero[] = sprites[0],sprite[];
   setBaseClip(graphics, 0, 0, screenWidth, screenHeight);
   setBaseClip(graphics, borderSize, borderSize, cW - (borderSize << 1), cH - (borderSize << 1));
   int rotation=0,imgId,width,height,xo,yo,frame,flipXO,flipYO,offsetX,offsetY,flip;
   for(spriteIndex = 0; spriteIndex <= entityTo; spriteIndex++) {
    sprite=sprites[spriteIndex];
    if(sprite == null)continue;
    rotation=0;
    imgId=sprite[4];
    if((spriteIndex==0)&&(sprite[E_STATE]>=5)) imgId=sprite[E_STATE]+5;
    // When sprite 0 has [22] == 2 it blinks, drawn only while bit 7 of frameTicks is set.
    if((spriteIndex != 0)||(sprite[22]!=2)||((frameTicks&0x80)!=0)) {
     if(imgId>=0) {
     Image img=frameImages[imgId];
     short[][] animHitbox=frameRects[imgId];
     short[] info=animInfo[imgId];
     flipXO=0; flipYO=0; 
     if((spriteIndex==0)&&(imgId==0)) { width=sprite[8]; height=sprite[9]; yo=0; xo=0; }
     else {
      // [6] picks a pair of entries in animInfo starting at index 3; a negative value falls back
      // to the first pair.
      if(sprite[E_FRAME] >= 0) frame=info[3+(sprite[E_FRAME] << 1)];
      else frame=info[3];
      width=animHitbox[frame][2]; height=animHitbox[frame][3];
      xo = animHitbox[frame][0]; yo = animHitbox[frame][1];
      flipXO=animHitbox[frame][4]; flipYO=animHitbox[frame][5];
     }
     // Centres the frame on the entity by half of info[0], then converts world pixels to screen
     // pixels by subtracting the camera and adding the border.
     offsetX=sprite[E_POSX]-(info[0]>>1)-((viewX<<tileShift)+cameraOffsetX)+borderSize+flipXO;
     offsetY=sprite[E_POSY]-(info[1]>>1)-((viewY<<tileShift)+cameraOffsetY)+borderSize+flipYO;
     // 2 is the MIDP mirror transform; 1 and 3 below are mirror+rotate-180 and rotate-180.
     flip = ((sprite[5]==6) ? 2 : 0);
     // [17] is an angle in degrees. Only 0..179 exist as frames, 15 degrees apart across two
     // strips; the other half reuses them rotated. Example: 100, no tilt or flip: +14 = 114,
     // second strip, 24, so frame 1.
     if((sprite.length>17)&&(imgId==0)) {
      frame=sprite[17];
      if(sprite[15]<0 && velocityX < 0) frame+=15;
      if(sprite[15]>0 && velocityX > 0) frame-=15;
      // Mirroring 0 gives 360, which is folded back to 0.
      if(flip!=0) { frame=360-frame; if(frame>=360) frame=0; }
      frame+=14; if(frame>=360) frame-=360; if(frame>=180) { frame-=180; rotation=((flip!=0)?1:3); }
      if(frame<90) { img=heroStripA; }
      else { img=heroStripB; frame-=90; }
      xo=(width*(frame/15));
     }
     // A negative [20] sinks sprite 0: the draw moves down by height*(3000-[23])/3000, e.g. 15 for
     // height 30 and [23] 1500, under a clip 4 pixels short.
     if((spriteIndex==0)&&(sprite[20]<0)) {
      intersectClip(graphics, offsetX,  offsetY,  width,  height-4); 
      offsetY+=((3000-sprite[23])*height)/3000;
     }
     try {
      // drawRegion throws if the source region leaves the image; the catch skips only this sprite,
      // not the frame.
      if((sprite[E_TYPE]==13)||(sprite[E_TYPE]==16)) intersectClip(graphics, offsetX,  offsetY,  width,  sprite[9]); 
       graphics.drawRegion(img, xo, yo, width, height, ((rotation!=0)?rotation:flip), offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
     } catch(Exception ex) { }
      if((sprite[E_TYPE]==13)||(sprite[E_TYPE]==16)) intersectClip(graphics, borderSize,  borderSize,  cW - (borderSize << 1),  cH - (borderSize << 1)); 
     if(spriteIndex==0) {
      intersectClip(graphics, borderSize,  borderSize,  cW - (borderSize << 1),  cH - (borderSize << 1)); 
     }
     // Trails are drawn only for type 13 within a screen width horizontally and 160 pixels
     // vertically of sprite 0.
     if((sprite[E_TYPE] == 13)&&(Math.abs(sprite[E_POSX]-hero[E_POSX])<screenWidth)&&(Math.abs(sprite[E_POSY]-hero[E_POSY])<160)) {
     xo=sprite[E_POSX]-((viewX<<tileShift)+cameraOffsetX);
     yo=sprite[E_POSY]-((viewY<<tileShift)+cameraOffsetY);
     if((sprite[E_STATE]==5)||(sprite[E_STATE]==2)) {
      drawTrail(graphics, xo-23,  yo+2,  xo,  yo-30); 
      drawTrail(graphics, xo+22,  yo,  xo,  yo-30); 
      if(sprite[E_STATE]==2) drawTrail(graphics, xo,  yo-30,  animTimer-(viewX<<tileShift)-cameraOffsetX,  animLoops-(viewY<<tileShift)-cameraOffsetY); 
      }
     }
    }
    }
    if(spriteIndex==0) spriteIndex=entityFrom-1;
   }
   setBaseClip(graphics, borderSize,  borderSize,  cW - (borderSize << 1),  cH - (borderSize << 1)); 
   if(animStep>0) {
    xo=hero[E_POSX]-10-((viewX<<tileShift)+cameraOffsetX);
    yo=hero[E_POSY]-10-((viewY<<tileShift)+cameraOffsetY);
    if(hero[5]==6) {
     graphics.drawImage(((animStep&0x80)!=0) ? flagImageA : cursorImage, xo+0+borderSize, yo+16+borderSize, Graphics.TOP | Graphics.LEFT);
     graphics.drawImage(((animStep&0x80)!=0) ? flagImageA : cursorImage, xo+8+borderSize, yo+23+borderSize, Graphics.TOP | Graphics.LEFT);
    } else {
     graphics.drawImage(((animStep&0x80)!=0) ? flagImageA : cursorImage, xo+0+borderSize, yo+23+borderSize, Graphics.TOP | Graphics.LEFT);
     graphics.drawImage(((animStep&0x80)!=0) ? flagImageA : cursorImage, xo+8+borderSize, yo+16+borderSize, Graphics.TOP | Graphics.LEFT);
    }
   }
   if(loopState==1) {
    xo=targetX - ((viewX<<tileShift)+cameraOffsetX) + (sizeSetting<<tileShift);
    yo=heroDir - ((viewY<<tileShift)+cameraOffsetY) + (sizeSetting<<tileShift);
    graphics.drawImage(loopImage, xo, yo, Graphics.TOP | Graphics.LEFT);
   }
   setBaseClip(graphics, 0,  0,  cW,  cH);
   for(int i = 0; i < 3; i++) {
    if(hudX[i]>(-baseOffsets[i])) {
     setClipRect(graphics, hudX[i],  hudY[i],  baseOffsets[i],  baseHeights[i]); 
     graphics.drawImage(bannerImage, hudX[i]-panelOffsetX[i], hudY[i]-panelOffsetY[i], 0);
     setClipRect(graphics, 0, 0, screenWidth, screenHeight);
    }
   }
   if(hudY[3]>(-baseHeights[3])) {
    yo=hudY[3];
    // Past the limit L the panel is mirrored back, y = 2L - y, so it bounces. Example: L 100, hudY
    // 90 draws at 110.
    if(yo<(screenHeight-baseHeights[3]-12)) yo=(((screenHeight-baseHeights[3]-12)<<1)-yo);
    setClipRect(graphics, hudX[3],  yo,  baseOffsets[3],  baseHeights[3]); 
    graphics.drawImage(bannerImage, hudX[3]-panelOffsetX[3], yo-panelOffsetY[3], 0);
    setClipRect(graphics, 0, 0, screenWidth, screenHeight);
   }
   graphics.setColor(0x31228B);
   graphics.fillRect(clockX,  0,  82,  6); 
   graphics.setColor(0x22085C);
   graphics.drawRect(clockX,  0,  82,  6); 
   graphics.setColor(0x9ED0FF);
   graphics.fillRect(clockX + 25,  6,  32,  15); 
   graphics.setColor(0x31228B);
   graphics.drawRect(clockX + 25,  6,  32,  15); 
   graphics.setColor(0x5B8ED1);
   graphics.drawRect(clockX + 26,  7,  30,  13); 
   graphics.setColor(0x6AABE8);
   graphics.drawRect(clockX + 27,  8,  28,  11); 
   if((duelRound>0)&&(duelCriterion!=2)&&(elapsedTime2<10000)&&((frameTicks&0x100)!=0)) {
    graphics.setColor(0xF08080);
    graphics.fillRect(clockTextX-2,  6,  30,  12); 
   }
   drawText(graphics,2, clockText, 0, clockText.length, clockTextX, 8);
   // One bar lights per 64 units of deathTimer2; the 5 bars are mirrored about the screen centre.
   width=(deathTimer2>>6); xo=(screenWidth>>1);
   for(int i = 0; i < 5; i++) {
    if(width>i) graphics.setColor(rankColors[i]);
    else graphics.setColor(0x4B58B8);
    graphics.fillRect(xo-barOffsets[i], 1, 5, 4);
    graphics.fillRect(xo+barOffsets[i]-5, 1, 5, 4);
   }
   short lives=hero[20];
   short maxLives=hero[21];
   // Vertically centres the column of slots, each icon height plus 2 pixels.
   yo=(screenHeight-maxLives*(coinImage.getHeight()+2))>>1;
   for(int i = 1; i <= maxLives; i++) {
   // Slots below lives are full; the slot equal to lives blinks the bomb image while bonus is
   // positive. lives 0 or less leaves every slot empty.
   if(i<lives) graphics.drawImage(coinImage, 2, yo, 0);
   else if((lives==i)&&(i>0)) {
    if((bonus>0)&&((frameTicks&0x80)>0)) graphics.drawImage(bombImage, 2, yo, 0);
    else graphics.drawImage(coinImage, 2, yo, 0);
   } else graphics.drawImage(heartEmpty, 2, yo, 0);
   yo+=(coinImage.getHeight()+2);
   }
   if((tileSet==2)&&(eventTimer>0)) {
   // Shows eventTimer in units of 1024, e.g. 5120 shows "5".
   String countText = String.valueOf((eventTimer>>10));
   graphics.setColor(0x4B58B8);
   int textWidth=measureText(2, countText);
   graphics.fillRect(screenWidth-17, 38, textWidth+4, 16); 
   drawText(graphics,2, countText.toCharArray(), 0, countText.length(), screenWidth-15, 41);
   }
   if(digitOffsets[1]>comboCounts[1]) {
   xo=(screenWidth-49-digitOffsets[1]+1);
   graphics.setColor(0x4B58B8);
   graphics.fillRect(xo, 7, screenWidth-xo, 13); 
   graphics.setColor(0x22085C);
   graphics.drawRect(xo, 7, screenWidth-xo, 13); 
   drawText(graphics,2, clockChars[1], 0, digitCounts[1], (screenWidth-49-digitOffsets[1])+18+1, 9);
   if(roundScores[1] != -1) {
    graphics.setColor(0x4B58B8);
    // difficultyDelays values for shown actions must be at least 103 to index tips.
    char[] tip = tips[difficultyDelays[roundScores[1]]-103];
    int textWidth=measureChars(0, tip, 0, tip.length);
    graphics.fillRect(screenWidth - textWidth - 4, 21, textWidth + 4, 12);
    drawText(graphics,0, tip, 0, tip.length, screenWidth - textWidth - 2, 24);
   }
   }
   if(digitOffsets[0]>comboCounts[0]) {
   xo=(digitOffsets[0]-14)-1;
   graphics.setColor(0x4B58B8);
   graphics.fillRect(0, 7, xo+63, 13); 
   graphics.setColor(0x22085C);
   graphics.drawRect(0, 7, xo+63, 13); 
   setClipRect(graphics,digitOffsets[0]+1, 10, 10, 9);
   graphics.drawImage(checkImage, digitOffsets[0]+1, 10, 0);
   setClipRect(graphics, 0, 0, screenWidth, screenHeight);
   drawText(graphics,2, clockChars[0], 0, digitCounts[0], digitOffsets[0]+18+1, 9);
   }
  }

  /**
   * Draws count/columns rows of tileSize cells from one byte per cell; leftover bytes past whole rows
   * are not drawn.
   */
  private static void drawTiles(Graphics graphics, int x, int y, Image img, int tileSize, byte[] data, int offset, int count, int columns) {
   int rows=count/columns;
  int yOff=0;
   int tilesPerRow=img.getWidth()/tileSize;
   for(int yIndex=0;yIndex<rows;yIndex++) {
    int xOff=0;
    for(int xIndex=0;xIndex<columns;xIndex++) {
     graphics.setClip(x+xOff, y+yOff, tileSize, tileSize);
     // Masked to 0..255. Example: strip 64 wide, tileSize 16 gives 4 tiles per row, so tile 6 is
     // column 2, row 1.
     int tile=data[offset++]&255;
     graphics.drawImage(img, x+xOff-(tileSize*(tile%tilesPerRow)),y+yOff-(tileSize*(tile/tilesPerRow)), Graphics.TOP | Graphics.LEFT);
     xOff+=tileSize;
    }
    yOff+=tileSize;
   }
   intersectClip(graphics, 0, 0, cW, cH);
  }

  private static void vibrateFor(int duration) {
  // Vibration is off unless vibraEnabled; stopVibration below always runs.
  if(!vibraEnabled)return;
  try {
  display.vibrate(duration);
  } catch(Exception ex) { }
  }

  private static void stopVibration() {
  try {
  display.vibrate(0);
  } catch(Exception ex) { }
  }

  private static void lightOn() {
  // Only lighting on is gated by lightsEnabled; lightOff always runs.
  if(!lightsEnabled) return;
  Light.setLightOn();
  }

  private static void lightOff() {
  Light.setLightOff();
  }

  /**
   * Blocks the caller about duration ms, repainting every 10 ms. Vibration runs half as long. The
   * offsets jitter 0..7 pixels, downward when above 8 so they stay non-negative, and are restored
   * after.
   */
  private static void shake(int duration) {
  vibrateFor(duration>>1);
  int savedX=cameraOffsetX;
  int savedY=cameraOffsetY;
  int jitter;
  while(duration>0) {
  jitter=(random.nextInt()&7);
  cameraOffsetX=savedX+((savedX>8)?-jitter:jitter);
  cameraOffsetY=savedY+((savedY>8)?-jitter:jitter);
  repaintNow();
  try{Thread.sleep(10);}catch(Exception ex) { }
  duration-=10;
  }
  cameraOffsetX=savedX;
  cameraOffsetY=savedY;
  }

  private static void startNewRound() {
  setPlayerState(10);
  nextState = 14;
   // Scores are folded in before the copy below, so statValues includes them. Slots 0 and 1 take
   // heroTimersA in reverse order.
   if(bestScores[0] > 0) {
   heroTimersA[0] += bestScores[0];
   bestScores[0] = 0;
   }
   if(bestScores[1] > 0) {
   heroTimersA[1] += bestScores[1];
   bestScores[1] = 0;
   }
  statValues = new int[4];
  statValues[0] = heroTimersA[1];
  statValues[1] = heroTimersA[0];
  statValues[2] = lastScore;
  statValues[3] = 0;
  velocityX = 0;
  velocityY = 0;
  playSong(5);
  }

   private static void drawTrail(Graphics graphics, int x1, int y1, int x2, int y2) {
	  int dx,dy;
	  // Steps 10 pixels along the longer axis and a proportional amount along the shorter, raised
	  // to 5 when under 3. That minimum keeps the jitter modulus below nonzero.
	  if(Math.abs(x1-x2)<Math.abs(y1-y2)) {
	  dy=(y1<y2)?10:(-10);
	  dx=(10*Math.abs(x1-x2))/Math.abs(y1-y2);
	  if(dx<3) dx=5;
	  dx*=((x1<x2)?1:(-1));
	  } else {
	  dx=(x1<x2)?10:(-10);
	  dy=(10*Math.abs(y1-y2))/Math.abs(x1-x2);
	  if(dy<3) dy=5;
	  dy*=((y1<y2)?1:(-1));
	  }
	  int cx,cy,stepX,stepY;
	  int trailColor[]= { 0x80C0C0, 0x8080FF, 0xC0FFEE };
	  // Two strands, the second starting 2 pixels higher.
	  for(int i=0;i<2;i++) {
	  cx=x1;cy=y1-(i<<1);
	  // Stops within 20 pixels (Manhattan) of the end; the last segment is drawn straight to it.
	  while((Math.abs(cx-x2)+Math.abs(cy-y2))>20) {
	  // nextInt()%k can be negative, so the jitter goes both ways.
	  stepX=dx+random.nextInt()%((Math.abs(dx)+1)>>1);
	  stepY=dy+random.nextInt()%((Math.abs(dy)+1)>>1);
	  // A step overshooting either end by more than 10 pixels is reversed, keeping the strand near
	  // the segment.
	  if(x1<x2) { if(((cx+stepX)>(x2+10))||((cx+stepX)<(x1-10))) stepX=-stepX; }
	  else { if(((cx+stepX)<(x2-10))||((cx+stepX)>(x1+10))) stepX=-stepX; }
	  if(y1<y2) { if(((cy+stepY)>(y2+10))||((cy+stepY)<(y1-10))) stepY=-stepY; }
	  else { if(((cy+stepY)<(y2-10))||((cy+stepY)>(y1+10))) stepY=-stepY; }
	  // Mostly horizontal strands get their edge lines above and below, others left and right.
	  if(Math.abs(dx)==10) {
	  graphics.setColor(trailColor[0]);
	  graphics.drawLine(cx, cy+1, cx+stepX, cy+stepY+1);
	  graphics.setColor(trailColor[1]);
	  graphics.drawLine(cx, cy-1, cx+stepX, cy+stepY-1);
	  } else {
	  graphics.setColor(trailColor[0]);
	  graphics.drawLine(cx+1, cy, cx+stepX+1, cy+stepY);
	  graphics.setColor(trailColor[1]);
	  graphics.drawLine(cx-1, cy, cx+stepX-1, cy+stepY);
	  }
	  graphics.setColor(trailColor[2]);
	  graphics.drawLine(cx, cy, cx+stepX, cy+stepY);
	  cx+=stepX; cy+=stepY;
	  }
	  if(Math.abs(dx)==10) {
	  graphics.setColor(trailColor[0]);
	  graphics.drawLine(cx, cy+1, x2, y2+1);
	  graphics.setColor(trailColor[1]);
	  graphics.drawLine(cx, cy-1, x2, y2-1);
	  } else {
	  graphics.setColor(trailColor[0]);
	  graphics.drawLine(cx+1, cy, x2+1, y2);
	  graphics.setColor(trailColor[1]);
	  graphics.drawLine(cx-1, cy, x2-1, y2);
	  }
	  graphics.setColor(trailColor[2]);
	  graphics.drawLine(cx, cy, x2, y2);
	  }
  }

  private static void drawBackground(Graphics graphics) {
   int bgTile=(backgroundImage!=null) ? backgroundImage.getWidth() : 80;
   // The high nibble is a hold counter: +64 then -16 per call changes speed on every fifth call.
   // The low bits step 1..4 through +x, +y, -x, -y speeds, turning at 8 and -8.
   if((animFrame&0xF0)>0) animFrame-=16;
   else {
    if(animFrame==1) { bgSpeedX++; if(bgSpeedX==8) ++animFrame; }
    else if(animFrame==2) { bgSpeedY++; if(bgSpeedY==8) ++animFrame; }
    else if(animFrame==3) { bgSpeedX--; if(bgSpeedX==(-8)) ++animFrame; }
    else { bgSpeedY--; if(bgSpeedY==(-8)) animFrame=1; }
    animFrame+=64;
   }
   bgX+=bgSpeedX;
   bgY+=bgSpeedY;
   // Keeps each offset in (-bgTile, 0] so tiling from it covers the screen.
   if(bgX<=(-bgTile)) bgX+=bgTile; else if(bgX>0) bgX-=bgTile;
   if(bgY<=(-bgTile)) bgY+=bgTile; else if(bgY>0) bgY-=bgTile;
   for(int y = bgY; y < screenHeight; y+=bgTile) {
	   for(int x = bgX; x < screenWidth; x+=bgTile) {
		   if(state==4) {
			   if(altBackgroundImage!=null) { 
			   graphics.drawImage(altBackgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
			   }
			   else {
			   // The 40-pixel checkerboard fills the default 80-pixel tile used when there is no
			   // image.
			   graphics.setColor(0xFFDC94);
			   graphics.fillRect(x, y, 40, 40);
			   graphics.fillRect(x+40, y+40, 40, 40);
			   graphics.setColor(0xFFCC66);
			   graphics.fillRect(x+40, y, 40, 40);
			   graphics.fillRect(x, y+40, 40, 40);
			   }
		   } else {
			   if(backgroundImage!=null) { 
			   graphics.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
			   }
			   else {
			   graphics.setColor(0x04B0D3);
			   graphics.fillRect(x, y, 40, 40);
			   graphics.fillRect(x+40, y+40, 40, 40);
			   graphics.setColor(0x23A4CE);
			   graphics.fillRect(x+40, y, 40, 40);
			   graphics.fillRect(x, y+40, 40, 40);
			   }
		   }
	   }
   }
  }
	public static long startTime;
	public static boolean initialized;
	public static volatile boolean repaintPending;
	public static int levelIndex;
	public static int blinkPhase;
	public static int menuMask;


	private static void drawMenuScreen(Graphics graphics, int phase) {
        drawBackground(graphics);
        int y = 12;
        // Centres the 83-pixel column; a 176-pixel screen gives left 46.
        int left = (cW - 83) >> 1;
        if (activeMenu == 0) {
            if (selectorImage == null) {
				return;
			}
            int firstRowOpen = levelStats[0][11] == 0 && menuOpenedFrom != 1 ? 0 : 1;

            int first = firstVisible;
            int count = phase == 0 ? menuVisibleRows : stage <= menuVisibleRows ? stage : menuVisibleRows;
            // Only seven entries exist, so the visible run stops at the seventh.
            if (first + count > MENU_ELEMENT_COUNT) {
				count = MENU_ELEMENT_COUNT - first;
			}

            int index;
            for (index = first; index < first + count; index++) {
                int x = left + ((83 - menuImages[index].getWidth()) >> 1);
                // blinkPhase flips on each row drawn while bits 4 to 7 of animFrame are zero.
                if ((animFrame & 0xf0) == 0) {
					blinkPhase = 1 - blinkPhase;
				}

                // The selected row is drawn still, with trails and a marker on each side, the
                // right one mirrored by transform 2.
                if (index == selectedItem && phase == 0) {
                    int xEnd = left - 5 + ((83 + menuImages[index].getWidth()) >> 1);
                    graphics.drawImage(menuImages[index], x, y, Graphics.TOP | Graphics.LEFT);
                    drawTrail(graphics, x + 4, y + 2, xEnd, y + 2);
                    drawTrail(graphics, x + 4, y + 21 - 2, xEnd, y + 21 - 2);
                    graphics.drawImage(selectorImage, x, y + 2, Graphics.TOP | Graphics.LEFT);
                    graphics.drawRegion(selectorImage, 0, 0, selectorImage.getWidth(), selectorImage.getHeight(), Sprite.TRANS_MIRROR, xEnd, y + 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    // nextInt can be negative, so the offsets range -4..4 and -2..2.
                    jitterX = random.nextInt() % 5;
                    jitterY = random.nextInt() % 3;
                    graphics.drawImage(menuImages[index], x + jitterX, y + jitterY, Graphics.TOP | Graphics.LEFT);
                }

                y += 21;
            }

            if (phase == 0 && menuVisibleRows < MENU_ELEMENT_COUNT) {
                graphics.setColor(16777215);
                graphics.fillTriangle((cW >> 1) - 10, 11, cW >> 1, 1, (cW >> 1) + 10, 11);
                graphics.fillTriangle((cW >> 1) - 10, cH - 11, cW >> 1, cH - 1, (cW >> 1) + 10, cH - 11);
                // The top row can be 0 only when levelStats[0][11] is set or menuOpenedFrom is 1;
                // otherwise the up arrow lights only from row 2.
                if (firstVisible > (firstRowOpen != 0 ? 0 : 1)) {
                    graphics.setColor(16744498);
                } else {
                    graphics.setColor(8421504);
                }

                graphics.fillTriangle((cW >> 1) - 8, 10, cW >> 1, 2, (cW >> 1) + 8, 10);
                if (firstVisible + menuVisibleRows < MENU_ELEMENT_COUNT) {
                    graphics.setColor(16744498);
                } else {
                    graphics.setColor(8421504);
                }

                graphics.fillTriangle((cW >> 1) - 8, cH - 10, cW >> 1, cH - 2, (cW >> 1) + 8, cH - 10);
            }

            if (index > count) {
				index = count;
			}

            if (phase == 1 && count >= 0) {
                graphics.drawImage(menuImages[index], arrowX, y, Graphics.TOP | Graphics.LEFT);
            } else if (phase == 2) {
                graphics.drawImage(menuImages[index], left + ((83 - menuImages[index].getWidth()) >> 1), arrowX, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int markerOffset = 80;
            // Starts at 1 for the last row, which is always drawn; each settingsBits bit adds a row 16
            // pixels lower.
            menuItemCount = 1;
            if ((1 & settingsBits) != 0) {
                graphics.drawImage(settingImages[0], left, 12, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(onOffImages[soundAllowed & musicEnabled ? 0 : 1], left + 65, 13, Graphics.TOP | Graphics.LEFT);
                y += 16;
                ++menuItemCount;
            }

            if ((2 & settingsBits) != 0) {
                graphics.drawImage(settingImages[1], left, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(onOffImages[soundAllowed & soundsEnabled ? 0 : 1], left + 65, y + 1, Graphics.TOP | Graphics.LEFT);
                y += 16;
                ++menuItemCount;
            }

            if ((4 & settingsBits) != 0) {
                graphics.drawImage(settingImages[2], left, y, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16744498);
                graphics.fillRect(left + 65 - 8, y + 5, 22, 3);
                // volume 0..100 maps onto the 22-pixel bar: 50 puts the knob at 11.
                int knobX = left + 65 - 8 + volume * 22 / 100;
                graphics.setColor(16760914);
                graphics.fillRect(knobX - 2, y + 2, 4, 8);
                // menuItemCount rises after each row, so this means the cursor is on the row just
                // drawn.
                if (cursorRow == menuItemCount - 1) {
                    markerOffset = 40;
                }

                y += 16;
                ++menuItemCount;
            }

            if ((8 & settingsBits) != 0) {
                graphics.drawImage(settingImages[3], left, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(onOffImages[vibraEnabled ? 0 : 1], left + 65, y + 1, Graphics.TOP | Graphics.LEFT);
                y += 16;
                ++menuItemCount;
            }

            if ((0x10 & settingsBits) != 0) {
                graphics.drawImage(settingImages[4], left, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(onOffImages[lightsEnabled ? 0 : 1], left + 65, y + 1, Graphics.TOP | Graphics.LEFT);
                y += 16;
                ++menuItemCount;
            }

            if ((0x20 & settingsBits) != 0) {
                graphics.drawImage(settingImages[5], left, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sizeOptionImages[sizeSetting], left + 65 - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                y += 16;
                ++menuItemCount;
            }

            if ((0x40 & settingsBits) != 0) {
                graphics.drawImage(settingImages[6], left, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(onOffImages[godMode ? 0 : 1], left + 65, y + 1, Graphics.TOP | Graphics.LEFT);
                y += 16;
                ++menuItemCount;
            }

            if (cursorRow == menuItemCount - 1) {
                markerOffset = 26;
            }

            graphics.drawImage(settingImages[7], left, y, Graphics.TOP | Graphics.LEFT);
            // Marker y assumes rows start at 12 and step 16, as laid out above.
            graphics.drawImage(selectorImage, left - 5, 12 + (cursorRow * 16) - 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(selectorImage, 0, 0, selectorImage.getWidth(), selectorImage.getHeight(), Sprite.TRANS_MIRROR, left + markerOffset, 12 + (cursorRow * 16) - 4, Graphics.TOP | Graphics.LEFT);
        }

	}


	// Text table: line count, max line length, character ranges, a skipped block, then lines ended by 0xFF.
	private static void loadText(String path) {
		try {
			InputStream is = new ByteArrayInputStream(readResource(path, -1));
			int lineCount = (is.read() & 255) | ((is.read() & 255) << 8);
			int rangeCount;
			dialogLines = new char[lineCount][];
			int skipBytes = 0;
			int skipCount = 0;
			int maxLen =
					(is.read() & 255) | ((is.read() & 255) << 8);
			// Each range takes four bytes: start byte, length, then a little-endian base
			// character.
			rangeCount = is.read() * 3;
			int[] ranges = new int[rangeCount];
			int i = 0;
			while (i < rangeCount) {
				ranges[i] = is.read() & 255;
				ranges[i + 1] = is.read() & 255;
				ranges[i + 2] =
						(is.read() & 255)
								| ((is.read() & 255) << 8);
				i += 3;
			}

			// Two bytes are ignored, then a count of two-byte entries that are read and discarded.
			is.read();
			is.read();
			skipCount = (is.read() & 255) | ((is.read() & 255) << 8);
			skipBytes = skipCount << 1;
			for (i = 0; i < skipBytes; ++i) {
				is.read();
			}

			int b;
			char[] buf = new char[maxLen];
			for (i = 0; i < dialogLines.length; ++i) {
				int len = 0;
				// Masking turns end of stream (-1) into 255, so a truncated file ends the current
				// line instead of looping.
				while ((b = is.read() & 255) != 255) {
					int r;
					for (r = 0; r < ranges.length; r += 3) {
						if (b >= ranges[r] && b < ranges[r] + ranges[r + 1]) {
							break;
						}
					}

					// A byte maps to base + (byte - start) of the first range that holds it. With
					// start 128 and base 0x410, byte 130 becomes 0x412. A byte outside every range
					// runs r past the table, and the exception ends loading with later lines left
					// null.
					buf[len++] = (char) (b - ranges[r] + ranges[r + 2]);
				}

				// buf is shared by all lines, so each line is copied out at its exact length.
				dialogLines[i] = new char[len];
				System.arraycopy(buf, 0, dialogLines[i], 0, len);
			}

			is.close();
		} catch (Exception ignored) {
		}

	}

	private static char[] getText(int index) {
		// The table loads on first use and is kept for later calls.
		if (dialogLines == null) {
			loadText("/text.bin");
		}

		return dialogLines[index];
	}


	private static byte[] readResource(String path, int index) {
		// A non-negative index reads one entry of a packed file; a negative one reads the whole
		// file.
		return index >= 0 ? readResourceChunk(path, index) : readResourceBytes(path);
	}

	private static byte[] readResourceBytes(String path) {
		StringBuffer sb = null;

		try {
			InputStream in = midlet.getClass().getResourceAsStream(path);
			// sb exists before the first read, so a missing resource yields an empty array; each
			// char holds one byte value.
			sb = new StringBuffer();

			int b;
			while ((b = in.read()) != -1) {
				sb.append((char) b);
			}

			in.close();
		} catch (Exception ignored) {
		}

		byte[] data = new byte[sb.length()];

		for (int i = data.length - 1; i >= 0; --i) {
			data[i] = (byte) sb.charAt(i);
		}

		return data;
	}


	private static Image loadImage(String name, int index) {
		byte[] data = readResource(name, index);
		// Null or empty data, as from a missing file or a failed chunk read, gives null.
		return data != null && data.length != 0 ? Image.createImage(data, 0, data.length) : null;
	}

	// Opens a packed resource file and reads its table of entry offsets.
	private static void openResource(String path) {
		// archiveName holds the path of the open file; asking for the same path again keeps the
		// stream and its position.
		if (!path.equals(archiveName)) {
			try {
				if (resourceStream != null) {
					resourceStream.close();
				}

				archiveName = path;
				resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
				// The first little-endian int is the byte size of the offset table, which is also
				// where entry 0 begins. A value of 16 gives four offsets and three readable
				// entries, entry i spanning offsets i to i+1.
				lastSave =
						resourceStream.read()
								+ (resourceStream.read() << 8)
								+ (resourceStream.read() << 16)
								+ (resourceStream.read() << 24);
				entryOffsets = new int[lastSave >> 2];
				entryOffsets[0] = lastSave;

				for (int i = 1; i < entryOffsets.length; ++i) {
					entryOffsets[i] =
							resourceStream.read()
									+ (resourceStream.read() << 8)
									+ (resourceStream.read() << 16)
									+ (resourceStream.read() << 24);
				}
			} catch (Exception ignored) {
			}

		}
	}

	private static void closeResource() {
		try {
			if (resourceStream != null) {
				resourceStream.close();
			}

			resourceStream = null;
			entryOffsets = null;
			archiveName = null;
			lastSave = -1;
		} catch (Exception ignored) {
		}

	}

	// Reads one entry of a packed resource file; reopens the file when seeking backwards
	// and restores the previously open file afterwards.
	private static byte[] readResourceChunk(String path, int index) {
		byte[] data = null;

		try {
			boolean reopened = false;
			String prevPath = archiveName;
			// Only a file opened here is closed after the read, and a file that was open before
			// the call is reopened, so callers keep their own open file.
			if (resourceStream == null || lastSave == -1 || !path.equals(prevPath)) {
				openResource(path);
				reopened = true;
			}

			int start = entryOffsets[index];
			int end = entryOffsets[index + 1];
			// The stream only moves forward, so an entry before the current position clears
			// archiveName to force openResource to reopen the file and reread the offset table.
			if (start < lastSave) {
				archiveName = null;
				openResource(path);
			}

			resourceStream.skipBytes(start - lastSave);
			data = new byte[end - start];
			resourceStream.readFully(data);
			// lastSave tracks the stream position so the next read can skip forward from here.
			lastSave = end;
			if (reopened) {
				closeResource();
				if (prevPath != null) {
					openResource(prevPath);
				}
			}
		} catch (Exception ignored) {
		}

		System.gc();
		return data;
	}


	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;

	/**
	 * A negative origin moves to 0 and the size shrinks by the same amount: x -3 with width 8
	 * becomes x 0 with width 5. Sizes never go below 0.
	 */
	private static void setClipRect(Graphics g, int x, int y, int width, int height) {
		if (x < 0) {
			width += x;
			x = 0;
		}

		if (y < 0) {
			height += y;
			y = 0;
		}

		if (width < 0) {
			width = 0;
		}

		if (height < 0) {
			height = 0;
		}

		g.setClip(x, y, width, height);
	}

	/**
	 * clipX to clipHeight keep the base region that intersectClip narrows.
	 */
	private static void setBaseClip(Graphics g, int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		setClipRect(g, x, y, width, height);
	}

	private static void intersectClip(Graphics g, int x, int y, int width, int height) {
		int x2 = Math.max(clipX, x);
		int y2 = Math.max(clipY, y);
		setClipRect(g, x2, y2, Math.min(clipX + clipWidth, x + width) - x2, Math.min(clipY + clipHeight, y + height) - y2);
	}

	private static int[] saveClip(Graphics g) {
		// The first four values are the current Graphics clip, the last four the base region.
		return new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), clipX, clipY, clipWidth, clipHeight};
	}

	private static void restoreClip(Graphics g, int[] clip) {
		// The base goes first because setBaseClip also sets the Graphics clip, which the saved
		// exact clip then replaces.
		setBaseClip(g, clip[4], clip[5], clip[6], clip[7]);
		setClipRect(g, clip[0], clip[1], clip[2], clip[3]);
	}


	private static void closeStore(RecordStore store) {
		if (store != null) {
			boolean closed = false;

			// A record store stays open until it is closed once per open call, so closing repeats
			// until the store reports it is no longer open.
			while (!closed) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreNotOpenException notOpen) {
					closed = true;
				} catch (Exception ignored) {
				}
			}

		}
	}

	private static void savePrefs() {
		try {
			// Deleting and recreating the store keeps the preferences as its only record, record
			// 1, which loadPrefs reads.
			RecordStore store = RecordStore.openRecordStore("prefs", true);
			if (store.getNumRecords() > 0) {
				closeStore(store);
				RecordStore.deleteRecordStore("prefs");
				store = RecordStore.openRecordStore("prefs", true);
			}

			// This byte order must match the indexes read in loadPrefs; each value keeps only its
			// low 8 bits.
			byte[] buf = new byte[] {lightsEnabled ? (byte) 1 : 0, vibraEnabled ? (byte) 1 : 0,
					godMode ? (byte) 1 : 0, musicEnabled ? (byte) 1 : 0,
					soundsEnabled ? (byte) 1 : 0, (byte) difficulty,
					(byte) sizeSetting, (byte) volume};
			store.addRecord(buf, 0, buf.length);
			closeStore(store);
		} catch (Exception ignored) {
		}

	}

	private static void loadPrefs() {
		try {
			RecordStore store = RecordStore.openRecordStore("prefs", false);
			if (store.getNumRecords() >= 1) {
				try {
					byte[] buf = store.getRecord(1);
					lightsEnabled = buf[0] == 1;
					vibraEnabled = buf[1] == 1;
					godMode = buf[2] == 1;
					musicEnabled = buf[3] == 1;
					soundsEnabled = buf[4] == 1;
					// The stored god-mode byte is read but always reset, so that setting never
					// survives a restart.
					godMode = false;
					difficulty = buf[5] & 255;
					sizeSetting = buf[6] & 255;
					volume = buf[7] & 255;
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}

	}

	// Writes a little-endian int at pos[0] and advances it.
	private static void writeInt(byte[] buf, int[] pos, int value) {
		buf[pos[0]++] = (byte) (value & 255);
		buf[pos[0]++] = (byte) (value >> 8 & 255);
		buf[pos[0]++] = (byte) (value >> 16 & 255);
		buf[pos[0]++] = (byte) (value >> 24 & 255);
	}

	// Totals the level stats and stores the game; slot 1 writes the record, any other value only clears it.
	private static void saveGame(int slot) {
		RecordStore store = null;
		// 700 bytes must hold four bytes per flags2 and levelStats value, the name length byte and
		// name, progress and two sprite bytes.
		byte[] buf = new byte[700];
		int[] idx = new int[] { 0};
		flags2[7] = 0;
		flags2[5] = 0;
		flags2[6] = 0;
		flags2[9] = 0;

		int i;
		// Totals cover the first 11 levels, so levelStats needs at least 11 rows. flags2[6] is the
		// integer mean of column 5: a total of 50 gives 4.
		for (i = 0; i < 11; ++i) {
			flags2[7] += levelStats[i][6];
			flags2[5] += levelStats[i][5];
			flags2[9] += levelStats[i][4];
		}

		flags2[6] = flags2[5] / 11;

		for (i = 0; i < flags2.length; ++i) {
			writeInt(buf, idx, flags2[i]);
		}

		for (i = 0; i < levelStats.length; ++i) {
			for (int j = 0; j < levelStats[i].length; ++j) {
				writeInt(buf, idx, levelStats[i][j]);
			}
		}

		// The length fits one byte and each char keeps only its low 8 bits.
		buf[idx[0]++] = (byte) playerName.length();
		char[] chars = playerName.toCharArray();

		for (i = 0; i < playerName.length(); ++i) {
			buf[idx[0]++] = (byte) chars[i];
		}

		writeInt(buf, idx, progress);
		// Without sprites the defaults 0 and 1 are stored; loadGame reads these two bytes back in
		// this order.
		buf[idx[0]++] = sprites != null ? (byte) sprites[0][19] : 0;
		buf[idx[0]++] = sprites != null ? (byte) sprites[0][21] : 1;

		try {
			store = RecordStore.openRecordStore("game", true);
			if (store.getNumRecords() > 0) {
				closeStore(store);
				RecordStore.deleteRecordStore("game");
				store = RecordStore.openRecordStore("game", true);
			}

			// Any slot other than 1 leaves the game store empty and returns before the preferences
			// are saved.
			if (slot != 1) {
				store.closeRecordStore();
				return;
			}

			store.addRecord(buf, 0, idx[0]);
			closeStore(store);
		} catch (Exception ex) {
			closeStore(store);
		}

		savePrefs();
	}

	private static byte[] readSaveRecord() {
		RecordStore store = null;

		try {
			// Create is set, so a missing store is made empty; record 1 then does not exist and
			// null is returned.
			store = RecordStore.openRecordStore("game", true);
			byte[] record = store.getRecord(1);
			closeStore(store);
			return record;
		} catch (Exception ex) {
			closeStore(store);
			return null;
		}
	}

	// Reads a little-endian int at pos[0] and advances it.
	private static int readInt(byte[] buf, int[] pos) {
		return (buf[pos[0]++] & 255)
				| ((buf[pos[0]++] & 255) << 8)
				| ((buf[pos[0]++] & 255) << 16)
				| ((buf[pos[0]++] & 255) << 24);
	}

	/**
	 * Returns 0 on success and -1 when the record is missing or short. Values read before a
	 * failure stay overwritten, and preferences load either way.
	 */
	private static int loadGame() {
		int result = 0;

		try {
			byte[] data = readSaveRecord();
			int[] idx = new int[] { 0};

			int i;
			for (i = 0; i < flags2.length; ++i) {
				flags2[i] = readInt(data, idx);
			}

			for (i = 0; i < levelStats.length; ++i) {
				for (int j = 0; j < levelStats[i].length; ++j) {
					levelStats[i][j] = readInt(data, idx);
				}
			}

			int len = data[idx[0]++] & 255;
			StringBuffer sb = new StringBuffer(len);

			for (i = 0; i < len; ++i) {
				sb.append((char) data[idx[0]++]);
			}

			playerName = sb.toString();
			progress = readInt(data, idx);
			sprites[0][19] = (short) (data[idx[0]++] & 255);
			sprites[0][21] = (short) (data[idx[0]++] & 255);
		} catch (Exception ex) {
			result = -1;
		}

		loadPrefs();
		return result;
	}

	/**
	 * A non-numeric attribute makes parseInt throw out of this method; absent ones keep current
	 * values.
	 */
	private static void loadAppProperties() {
		String prop = midlet.getAppProperty("MusicVolume");
		if (prop != null) {
			volume = Integer.parseInt(prop);
		}

		prop = midlet.getAppProperty("SoftkeyL");
		if (prop != null) {
			keyCodes[0] = Integer.parseInt(prop);
		}

		prop = midlet.getAppProperty("SoftkeyR");
		if (prop != null) {
			keyCodes[1] = Integer.parseInt(prop);
		}

	}

	// Integer square root by Newton's iteration, starting from an estimate based on the bit length.
	private static int isqrt(int value) {
		// Zero and negative inputs also return 1.
		if (value <= 1) {
			return 1;
		} else {
			int shift = 1;
			int lower = value - 1;
			if (lower > 65535) {
				shift += 8;
				lower >>= 16;
			}

			if (lower > 255) {
				shift += 4;
				lower >>= 8;
			}

			if (lower > 15) {
				shift += 2;
				lower >>= 4;
			}

			if (lower > 3) {
				++shift;
			}

			// For 10 the estimate gives shift 2, low 4 and high 3; the next step gives 3 again, so
			// 3 is returned. The start is never below the root, so estimates only fall.
			int low = 1 << shift;
			int high = low + (value >> shift) >> 1;

			for (; high < low; low = high, high = high + value / low >> 1) {
			}

			return low;
		}
	}

	// Returns the tile at a wrapped map position; the map is stored as 8x8 tile blocks.
	private static int getTileIndex(int position) {
		// Positions are row * mapWidth + column. Rows wrap by cellHeight and a negative column
		// moves right by one map width.
		int row = position / mapWidth;
		int col = position % mapWidth;
		if (row >= cellHeight) {
			row %= cellHeight;
		}

		if (col < 0) {
			col += mapWidth;
		}

		// mapData has one block number per 8x8 tile block, mapBlocksWide blocks per row, and
		// tileBlocks[block] holds its 64 tiles row by row. With mapBlocksWide 45, row 10 column 19
		// reads block entry 47, tile offset 19.
		int entry = row / 8 * mapBlocksWide + col / 8;
		row %= 8;
		col %= 8;
		return tileBlocks[mapData[entry]][row * 8 + col] & 255;
	}

	// Redraws all visible tiles into the back buffer and records them in the tile cache.
	private static void buildTileMap() {
		cacheStartRow = 0;
		cacheStartCol = 0;
		// The back buffer is created once at (colVisible + 1) by (rowVisible + 1) tiles; later calls
		// reuse it at that size.
		if (backBuffer == null) {
			backBuffer = Image.createImage((colVisible + 1) * 8, (rowVisible + 1) * 8);
			bufferGraphics = backBuffer.getGraphics();
		}

		int tile = 0;
		int pos = 0;
		if (tileCache != null) {
			tileCache = (byte[][])null;
		}

		// Indexed [column][row]; records which tile each back-buffer cell shows.
		tileCache = new byte[colVisible + 1][];

		int i;
		for (i = 0; i <= colVisible; ++i) {
			tileCache[i] = new byte[rowVisible + 1];
		}

		for (i = 0; i <= rowVisible; ++i) {
			pos = (viewY + i) * mapWidth + viewX;
			if (pos >= mapWidth * cellHeight) {
				pos -= mapWidth * cellHeight;
			}

			for (int j = 0; j <= colVisible; ++j) {
				tile = getTileIndex(pos);
				tileCache[j][i] = (byte) tile;
				setClipRect(bufferGraphics, j << tileShift, i << tileShift, 8, 8);
				// The whole sheet is drawn offset so the wanted tile lands in the clipped cell,
				// with colorSteps[tileSet] tiles per sheet row. At 16 per row, tile 35 is sheet
				// column 3, row 2. The clip is 8 pixels while positions shift by tileShift, so
				// cells line up when tileShift is 3.
				bufferGraphics.drawImage(tileSheet, j - (tile % colorSteps[tileSet]) << tileShift, i - (tile / colorSteps[tileSet]) << tileShift, Graphics.TOP | Graphics.LEFT);
				++pos;
				if (pos >= mapWidth * cellHeight) {
					pos -= mapWidth * cellHeight;
				}
			}
		}

		setClipRect(bufferGraphics, 0, 0, colVisible, rowVisible);
	}
	public static boolean fake;
	public static int maxSprites;
	public static int effectFrame;
	public static int logoX;
	public static int deathTimer;
	public static int effectDx;
	public static int effectDy;
	public static int effectLength;
	public static int effectMode;
	public static int effectSpread;
	public static byte[][] songData;
	public static int[] songDurations;
	public static int[] charWidths;
	public static char[] cachedText;

	// fills the tile cache and the back buffer around the given map position
	private static void rebuildView(int posX, int posY) {
		cacheOffsetX = -1;

		try {
			// Visible tiles, rounded up: a 176-pixel width gives 22 columns. Each sizeSetting step
			// removes two.
			colVisible = (screenWidth + 8 - 1) / 8 - (sizeSetting << 1);
			rowVisible = (screenHeight + 8 - 1) / 8 - (sizeSetting << 1);

			viewX = posX >> tileShift;
			// Centres the view by subtracting half the screen in tiles, e.g. 176 >> 4 = 11 when
			// tileShift is 3.
			viewX -= cW >> tileShift + 1;

			if (viewX < 0) {
				viewX = 0;
			}

			if (viewX + colVisible > mapWidth) {
				viewX = mapWidth - colVisible;
			}

			viewY = posY >> tileShift;
			viewY -= cH >> tileShift + 1;

			if (viewY < 0) {
				viewY = 0;
			}

			if (viewY + rowVisible > cellHeight) {
				viewY = cellHeight - rowVisible;
			}

			cacheStartRow = 0;
			cacheStartCol = 0;
			bulletCount = 1;
			cacheValid = false;
			cameraOffsetY = 0;
			cameraOffsetX = 0;

			if (backBuffer == null) {
				// One extra column and row, so a partly scrolled view still has tiles to show. The
				// buffer is made only once and reused by later calls.
				backBuffer = Image.createImage((colVisible + 1) * 8,
						(rowVisible + 1) * 8);
			}

			bufferGraphics = backBuffer.getGraphics();
			bufferWidth = backBuffer.getWidth();
			bufferHeight = backBuffer.getHeight();

			int ofs = 0;
			int mapCol = 0;
			int edge = 0;

			if (tileCache != null) {
				tileCache = null;
			}

			tileCache = new byte[colVisible + 1][];

			for (int i = 0; i <= colVisible; i++) {
				tileCache[i] = new byte[rowVisible + 1];
			}

			for (int line = 0; line < rowVisible; line++) {
				ofs = (viewY + line) * mapWidth + viewX;

				// Offsets past the last map cell wrap back to the start.
				if (ofs >= mapWidth * cellHeight) {
					ofs -= mapWidth * cellHeight;
				}

				for (int col = 0; col < colVisible; col++) {
					int cellNr = getTileIndex(ofs);
					// Tiles are kept as signed bytes, so indexes above 127 read back negative.
					tileCache[col][line] = (byte) cellNr;

					// Clips to one cell, then draws the whole sheet shifted so tile cellNr lands
					// in it. With 16 tiles per row, tile 35 is column 3, row 2. The fixed size 8
					// assumes tileShift is 3.
					setClipRect(
							bufferGraphics,
							col << tileShift,
							line << tileShift,
							8,
							8);

					bufferGraphics.drawImage(
							tileSheet,
							(col - cellNr % colorSteps[tileSet]) << tileShift,
							(line - cellNr / colorSteps[tileSet]) << tileShift,
							Graphics.LEFT | Graphics.TOP);

					ofs++;

					if (ofs >= mapWidth * cellHeight) {
						ofs -= mapWidth * cellHeight;
					}
				}
			}

			// extra column on the right
			edge = viewX + colVisible;
			mapCol = edge % mapWidth;
			// The spare right column wraps to column 0 past the map width.
			ofs = viewY * mapWidth + mapCol;

			for (int line = 0; line <= rowVisible; line++) {
				int cellNr = getTileIndex(ofs);
				tileCache[colVisible][line] = (byte) cellNr;

				setClipRect(
						bufferGraphics,
						colVisible << tileShift,
						line << tileShift,
						8,
						8);

				bufferGraphics.drawImage(
						tileSheet,
						(colVisible - cellNr % colorSteps[tileSet]) << tileShift,
						(line - cellNr / colorSteps[tileSet]) << tileShift,
						Graphics.LEFT | Graphics.TOP);

				ofs += mapWidth;

				if (ofs >= mapWidth * cellHeight) {
					ofs -= mapWidth * cellHeight;
				}
			}

			// extra row at the bottom
			edge = viewY + rowVisible;
			int mapRow = edge % cellHeight;
			ofs = mapRow * mapWidth + viewX;

			for (int col = 0; col <= colVisible; col++) {
				int cellNr = getTileIndex(ofs);
				tileCache[col][rowVisible] = (byte) cellNr;

				setClipRect(
						bufferGraphics,
						col << tileShift,
						rowVisible << tileShift,
						8,
						8);

				bufferGraphics.drawImage(
						tileSheet,
						(col - cellNr % colorSteps[tileSet]) << tileShift,
						(rowVisible - cellNr / colorSteps[tileSet]) << tileShift,
						Graphics.LEFT | Graphics.TOP);

				ofs++;

				if (ofs % mapWidth == 0) {
					ofs -= mapWidth;
				}
			}

			setClipRect(bufferGraphics, 0, 0, colVisible, rowVisible);
		} catch (Exception exc) {
			// Any failure while building the buffer ends the application.
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Moves the view by dx and dy in steps of at most stepX and stepY, for at most steps
	 * steps. A steps value of 0 or below never stops early. A step asks shiftView to rebuild only when
	 * the offset would reach or pass a tile edge (0 or 8).
	 */
	private void scrollBy(int dx, int dy, int steps, int stepX, int stepY) {
		if (stepX > Math.abs(dx)) {
			stepX = Math.abs(dx);
		}

		if (stepY > Math.abs(dy)) {
			stepY = Math.abs(dy);
		}

		while (dx != 0 || dy != 0) {
			if (dx != 0) {
				shiftView(dx > 0 ? stepX : -stepX, 0,
						dx < 0 ? cameraOffsetX - stepX <= 0
								: cameraOffsetX + stepX >= 8);
				dx += dx > 0 ? -stepX : stepX;

				// Shortens the last step so the total lands exactly on dx.
				if (stepX > Math.abs(dx)) {
					stepX = Math.abs(dx);
				}
			}

			if (dy != 0) {
				shiftView(0, dy > 0 ? stepY : -stepY,
						dy < 0 ? cameraOffsetY - stepY <= 0
								: cameraOffsetY + stepY >= 8);
				dy += dy > 0 ? -stepY : stepY;

				if (stepY > Math.abs(dy)) {
					stepY = Math.abs(dy);
				}
			}

			if (--steps == 0) {
				break;
			}
		}
	}

	/**
	 * Scrolls the view by dx or dy pixels. With rebuild set it moves one whole tile and redraws
	 * only the strip that comes into view, over the slot of the strip that left. tileCache and the
	 * back buffer form a ring: cacheStartCol is the ring's starting column and cacheStartRow its
	 * starting row. Only one axis is handled per call, x first.
	 */
	private static void shiftView(int dx, int dy, boolean rebuild) {
		if (rebuild) {
			int ofs = 0;
			int mapCol = 0;

			int edge = 0;

			try {
				if (dx > 0) {
					// The spare column counts toward the limit. At the map edge neither viewX nor
					// the pixel offset changes.
					if (viewX + colVisible + 1 >= mapWidth)
						return;

					viewX++;

					edge = viewX + colVisible;
					mapCol = edge % mapWidth;
					ofs = viewY * mapWidth + mapCol;

					int nrofLines = rowVisible;
					// The new column starts at the ring's top row so it lines up with rows already
					// scrolled.
					int line = cacheStartRow;

					for (int i = 0; i <= nrofLines; i++) {
						int cellNr = getTileIndex(ofs);
						tileCache[cacheStartCol][line] = (byte) cellNr;

						setClipRect(
								bufferGraphics,
								cacheStartCol << tileShift,
								line << tileShift,
								8,
								8);

						bufferGraphics.drawImage(
								tileSheet,
								(cacheStartCol - cellNr % colorSteps[tileSet]) << tileShift,
								(line - cellNr / colorSteps[tileSet]) << tileShift,
								Graphics.LEFT | Graphics.TOP);

						ofs += mapWidth;

						if (ofs >= mapWidth * cellHeight) {
							ofs -= mapWidth * cellHeight;
						}

						line++;

						if (line > rowVisible) {
							line = 0;
						}
					}

					cacheStartCol++;
					cacheStartCol %= colVisible + 1;

					// Keeps the leftover sub-tile offset: at offset 6, moving 3 right leaves 6 + 3
					// - 8 = 1.
					cameraOffsetX -= 8 - dx;
				} else if (dx < 0) {
					if (viewX <= 0)
						return;

					viewX--;
					cacheStartCol--;

					if (cacheStartCol < 0)
						cacheStartCol += colVisible + 1;

					int line = cacheStartRow;

					ofs = viewY * mapWidth + viewX;

					for (int i = 0; i <= rowVisible; i++) {
						int cellNr = getTileIndex(ofs);
						tileCache[cacheStartCol][line] = (byte) cellNr;

						setClipRect(
								bufferGraphics,
								cacheStartCol << tileShift,
								line << tileShift,
								8,
								8);

						bufferGraphics.drawImage(
								tileSheet,
								(cacheStartCol - cellNr % colorSteps[tileSet]) << tileShift,
								(line - cellNr / colorSteps[tileSet]) << tileShift,
								Graphics.LEFT | Graphics.TOP);

						ofs += mapWidth;

						if (ofs >= mapWidth * cellHeight) {
							ofs -= mapWidth * cellHeight;
						}

						line++;

						if (line > rowVisible) {
							line = 0;
						}
					}

					// Mirror of the right step: at offset 1, moving 3 left gives 1 + 8 - 3 = 6.
					cameraOffsetX += 8 + dx;
				} else if (dy > 0) {
					if (viewY + rowVisible + 1 >= cellHeight) {
						return;
					}

					viewY++;

					edge = viewY + rowVisible;
					int mapRow = (edge) % cellHeight;
					ofs = mapRow * mapWidth + viewX;

					int col = cacheStartCol;

					for (int i = 0; i <= colVisible; i++) {
						int cellNr = getTileIndex(ofs);
						tileCache[col][cacheStartRow] = (byte) cellNr;

						setClipRect(
								bufferGraphics,
								col << tileShift,
								cacheStartRow << tileShift,
								8,
								8);

						bufferGraphics.drawImage(
								tileSheet,
								(col - cellNr % colorSteps[tileSet]) << tileShift,
								(cacheStartRow - cellNr / colorSteps[tileSet]) << tileShift,
								Graphics.LEFT | Graphics.TOP);

						ofs++;

						// Wraps within the same map row instead of running into the next one.
						if (ofs % mapWidth == 0) {
							ofs -= mapWidth;
						}

						col++;

						if (col > colVisible) {
							col = 0;
						}
					}

					cacheStartRow++;
					cacheStartRow %= rowVisible + 1;
					cameraOffsetY -= 8 - dy;
				} else if (dy < 0) {
					if (viewY <= 0)
						return;

					viewY--;
					cacheStartRow--;

					if (cacheStartRow < 0)
						cacheStartRow += rowVisible + 1;

					ofs = viewY * mapWidth + viewX;
					int col = cacheStartCol;

					for (int i = 0; i <= colVisible; i++) {
						int cellNr = getTileIndex(ofs);
						tileCache[col][cacheStartRow] = (byte) cellNr;

						setClipRect(
								bufferGraphics,
								col << tileShift,
								cacheStartRow << tileShift,
								8,
								8);

						bufferGraphics.drawImage(tileSheet, (col
								- (cellNr % colorSteps[tileSet])) << tileShift, (cacheStartRow - cellNr
								/ colorSteps[tileSet]) << tileShift, Graphics.LEFT | Graphics.TOP);

						ofs++;

						if (ofs % mapWidth == 0) {
							ofs -= mapWidth;
						}

						col++;

						if (col > colVisible) {
							col = 0;
						}
					}

					cameraOffsetY += 8 + dy;
				}
			} catch (Exception exc) {
			}
		} else {
			// Without a tile crossing only the pixel offsets move; cached tiles stay as they are.
			cameraOffsetX += dx;
			cameraOffsetY += dy;
		}
	}

	/**
	 * Appends to the fixed-size queue. When it is full the command is dropped, but nextState and
	 * savedScreen are still set. The first entry starts at once without being shifted out.
	 */
	private static void enqueueCommand(int opcode, int time, int x, boolean loop,
			int returnState, int y, int param, int extra) {
		if (queueSize < effectCapacity) {
			cmdKind[queueSize] = opcode;
			transitionTypes[queueSize] = x;
			cmdTime[queueSize] = time;
			transitionColors[queueSize] = y;
			cmdParam[queueSize] = param;
			cmdExtra[queueSize] = extra;
			cmdLoop[queueSize] = loop;

			if (++queueSize == 1) {
				dequeueCommand(true);
			}
		}

		nextState = 4;
		savedScreen = returnState;
	}

	// runs the current queued command for the elapsed milliseconds
	private static void updateCommands(int elapsed) {
		// While an effect is showing, this only repaints and paces frames to about 60 ms, sleeping
		// only when more than 10 ms remain. The countdown runs only when transitionFrame is 0, fire is
		// held on a looping command, or transitionTypes[0] is -3.
		if (transitionFrame != 0 && (!fireHeld || !cmdLoop[0]) && transitionTypes[0] != -3) {
			repaintNow();

			if (60 - elapsed > 10) {
				try {
					Thread.sleep(60 - elapsed);
					return;
				} catch (Exception exc) {
					return;
				}
			}

			return;
		}

		boolean advance = false;
		frameCounter -= elapsed;

		if (frameCounter < 0) {
			// Large enough not to expire again before dequeueCommand loads the next command's
			// time. With an empty queue it stays at this value.
			frameCounter = 30000;
			advance = true;
		}

		if (fireHeld && cmdLoop[0]) {
			advance = true;
		}

		if (fireHeld && cmdKind[0] == 1) {
			showOverlay = true;
			repaintNow();
		}

		// A fire press is used once per call.
		fireHeld = false;

		if (advance) {
			dequeueCommand(false);
		} else {
			repaintNow();

			try {
				Thread.sleep(1L);
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * With init set, the new head starts in place. Otherwise the head is removed by shifting every
	 * entry down one. An empty queue restores savedScreen and resets it to -1.
	 */
	private static void dequeueCommand(boolean init) {
		transitionFrame = 0;

		repaintNow();

		if (!init) {
			for (int i = 0; i < queueSize - 1; i++) {
				cmdKind[i] = cmdKind[i + 1];
				transitionTypes[i] = transitionTypes[i + 1];
				cmdTime[i] = cmdTime[i + 1];
				transitionColors[i] = transitionColors[i + 1];
				cmdParam[i] = cmdParam[i + 1];
				cmdExtra[i] = cmdExtra[i + 1];
				cmdLoop[i] = cmdLoop[i + 1];
			}

			queueSize--;
		}

		if (queueSize > 0) {
			setScreen(cmdKind[0], transitionTypes[0]);

			frameCounter = cmdTime[0];
			transitionFrame = 1;
		}

		if (queueSize == 0) {
			transitionFrame = 0;
			queueSize = 0;
			nextState = savedScreen;

			savedScreen = -1;

			repaintNow();
		}
	}

	private static void advanceLoading(int delay) {
		frameCounter += delay;
		repaintNow();
	}

	private static void drawLoadingBar(Graphics g) {
		g.setColor(0x025463);
		g.fillRect(0, 0, cW, cH);

		// progress bar with an outline, drawn while below 100
		if (frameCounter < 100) {
			g.setColor(0xFFFF80);
			int y1 = cH - (cH >> 2);
			int y2 = y1 - 10;
			g.fillRect(10, y2, cW - 20, 20);
			g.setColor(0x025463);
			g.fillRect(12, y1 - 8, cW - 24, 16);

			g.setColor(0xFFFF80);
			// frameCounter acts as a percentage. On a 176-pixel screen, 50 gives 152 * 50 / 100 +
			// 12 = 88, so 2-pixel segments every 4 pixels run from 14 to 88.
			int barEnd = (cW - 24) * frameCounter / 100;
			barEnd = barEnd + 12;
			for (int x = 14; x < barEnd; x += 4) {

				g.fillRect(x, y1 - 6, 2, 12);

			}
		}

		drawText(g, 5 + ((cW - 10 - layoutData[5]) >> 1), 8, -1, 1,
				textChars, layoutData, true, false);
	}

	private static void drawSplash(Graphics g) {
		try {
			// Adds a 10-pixel margin on each side; the image is drawn at x + 10.
			int width = splashImage.getWidth()+20;
			int height = splashImage.getHeight();
			int x = (cW - width) >> 1;
			int y = (cH - height) >> 1;

			drawBackground(g);

			// Everything left of bounce is drawn in full. Six strips 16 pixels apart, 12 down to 2
			// pixels wide, thin out the edge.
			int xclip = bounce;
			g.getFont().stringWidth(statusText);

			if (x < xclip) {
				setClipRect(g, x, y - 10, (xclip - x) < width ? (xclip - x) : width,
						height + 50);
				g.drawImage(splashImage, x + 10, y, Graphics.LEFT | Graphics.TOP);
			}

			for (int i = 0; i < 6; i++) {
				if (xclip >= x && xclip < x + width) {
					setClipRect(g, xclip, y - 10, 2 + ((5 - i) << 1),
							height + 50);
					g.drawImage(splashImage, x + 10, y,
							Graphics.LEFT | Graphics.TOP);

				}
				xclip += 16;
			}

			setClipRect(g, 0, 0, cW, cH);
		} catch (Exception exc) {
		}
	}

	private static void drawTransitionImage(Graphics g, int x, int y) {
		switch (splashStage) {
		case -2:
			if (splashImage != null) {
				g.drawImage(splashImage, x, y, Graphics.LEFT | Graphics.TOP);
			}
			break;
		default:
			break;
		}
	}

	private static void setScreen(int stage, int msg) {
		// Changing stage drops the previous image. Staying on the same stage keeps it and only
		// re-centres it.
		if (stage != splashStage) {
			splashImage = null;
			System.gc();
		}
		splashStage = stage;

		switch (stage) {

		case -3:
			splashStage = -3;
			break;

		case 0:
			try {
				splashImage = loadImage("/nos.png", -1);
			} catch (Exception exc) {
			}
			bounce = (-240);
			transitionLength = 120;

			break;

		case 1:
			loadIntroFrames(5);
			closeResource();
			transitionX = (cW - introImage1.getWidth()) >> 1;
			// Starts above the screen: a height of 208 gives 20 - 208 = -188.
			transitionY = (cH / 10) - cH;
			transitionLength = 75;
			break;

		case 2:
			openResource("/intro.bin");
			loadIntroFrames(1);
			transitionX = (cW - introImage1.getWidth()) >> 1;
			transitionY = (cH - introImage1.getHeight()) >> 1;
			transitionLength = 127;
			break;

		case 11:
			// On a 176 x 208 screen: transitionLength 22, transitionPhase ceil(88 / 22) = 4, transitionStep
			// ceil(104 / 22) = 5, then transitionLength becomes 26.
			transitionLength = Math.min(cW >> 3, cH >> 3);
			transitionPhase = ((cW >> 1) + transitionLength - 1)
					/ transitionLength;
			transitionStep = ((cH >> 1) + transitionLength - 1)
					/ transitionLength;
			transitionLength = Math.max(cW >> 3, cH >> 3);
			break;

		default:
			break;
		}

		if (splashImage != null) {
			transitionWidth = splashImage.getWidth();
			transitionHeight = splashImage.getHeight();
			// center the image on screen
			transitionX = (cW - transitionWidth) >> 1;
			transitionY = (cH - transitionHeight) >> 1;
		}
	}

	private static void playMidi(boolean menu) {
		if (!musicEnabled) {
			return;
		}

		showOverlay = true;
		repaintNow();

		// Menu music is musicFiles[3]; otherwise tileSet picks the track.
		int track = (menu) ? 3 : tileSet;

		if (currentMidi == track) {
			showOverlay = false;
			return;
		}

		stopMidi();

		ByteArrayInputStream bais = new ByteArrayInputStream(
				readResource(musicFiles[track], -1));

		try {
			midiPlayer = Manager.createPlayer(bais, "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			midiPlayer.setLoopCount(-1);

			VolumeControl vc = (VolumeControl) midiPlayer
					.getControl("VolumeControl");
			vc.setLevel(volume);
			midiPlayer.start();
			vc.setLevel(volume);

			currentMidi = track;
		} catch (Exception exception) {
			// A failed start leaves no current track, so the next call tries again.
			currentMidi = -1;
		}

		showOverlay = false;
		repaintNow();
	}

	/**
	 * Stops any sound first. Stop, deallocate and close follow the player's state order.
	 * currentMidi always ends as -1.
	 */
	private static void stopMidi() {
		stopSong();

		if (midiPlayer != null) {
			try {
				Player player = midiPlayer;

				if (player.getState() == Player.STARTED)
					player.stop();

				if (player.getState() == Player.PREFETCHED)
					player.deallocate();

				player.close();
			} catch (Exception exception) {
			}

			midiPlayer = null;

			System.gc();
			System.gc();
			System.gc();
			System.gc();
		}

		currentMidi = -1;
	}

	private static void stopSong() {
		if (soundPlayer != null) {
			Player player = soundPlayer;

			try {
				if (player.getState() == Player.STARTED)
					player.stop();

				if (player.getState() == Player.PREFETCHED)
					player.deallocate();
			} catch (Exception exception1) {
			}

			try {
				player.close();
			} catch (Exception exception) {
			}
		}

		// Clears the priority used by playSong.
		currentSound = -1;
		soundPlayer = null;
	}

	private static void playSong(int type) {
		if (!musicEnabled) {
			return;
		}

		// While the previous sound is within its duration, only a higher index may interrupt it;
		// equal or lower ones are dropped.
		if (currentSound >= 0) {
			if (System.currentTimeMillis() - soundStartTime < soundDurations[currentSound]) {
				if (type <= currentSound)
					return;
			}

			stopSong();
		}

		// Also stops the background track, so playMidi will restart it later.
		stopMidi();

		try {
			ByteArrayInputStream byteinput = new ByteArrayInputStream(
					soundData[type]);
			soundPlayer = Manager.createPlayer(byteinput, "audio/midi");
			soundPlayer.realize();

			// 200 is Player.REALIZED.
			if (soundPlayer.getState() == 200)
				soundPlayer.prefetch();

			VolumeControl vc = (VolumeControl) soundPlayer
					.getControl("VolumeControl");
			vc.setLevel(volume);

			soundPlayer.setLoopCount(1);
			soundPlayer.start();
			vc.setLevel(volume);
		} catch (Exception exception) {
		}

		// Recorded even if playback failed, so a failed sound still blocks lower ones for its
		// duration.
		currentSound = type;
		soundStartTime = System.currentTimeMillis();
	}

	/**
	 * Returns the index of the first animDeltas triple, counted from the end, whose point lies
	 * strictly inside the sprite box, or -1. Compares against sprites[0]. x and y are slots 1 and
	 * 2; width and height are 8 and 9.
	 */
	private static int checkHit(int index) {
		byte[] deltas = animDeltas;
		short[] sprite = sprites[index];
		short[] player = sprites[0];

		int height = sprite[9];
		int width = sprite[8];
		int y = sprite[E_POSY];
		int x = sprite[E_POSX];

		// These types reach 8 pixels higher; type 8 only in tile set 0.
		if ((sprite[E_TYPE] == 8 && tileSet == 0) || sprite[E_TYPE] == 2 || sprite[E_TYPE] == 1) {
			y -= 8;
			height += 8;
		}

		// Quick reject against a 21-pixel box around the player.
		if (player[E_POSX] > x + width) {
			return -1;
		}

		if (player[E_POSY] > y + height) {
			return -1;
		}

		if (player[E_POSX] + 21 < x) {
			return -1;
		}

		if (player[E_POSY] + 21 < y) {
			return -1;
		}

		for (int i = deltas.length - 1; i > 0; i -= 3) {
			int px = player[E_POSX] + deltas[i - 1];
			// Points sit 8 pixels higher than in collectHits. Since i is 3k + 2, i / 3 is triple
			// k.
			int py = player[E_POSY] - 10 + 2 + deltas[i];
			if (px > x && px < x + width && py > y && py < y + height)
				return (i / 3);
		}

		return -1;
	}

	/**
	 * Writes one flag per triple, last triple into hits[10] and going down. hits needs at least 11
	 * slots and animDeltas at most 11 triples. Uses sprites[spriteIndex].
	 */
	private static void collectHits(int index, int[] hits) {
		byte[] deltas = animDeltas;
		short[] sprite = sprites[index];
		short[] player = sprites[spriteIndex];

		int height = sprite[9];
		int width = sprite[8];
		int y = sprite[E_POSY];
		int x = sprite[E_POSX];

		if ((sprite[E_TYPE] == 8 && tileSet == 0) || sprite[E_TYPE] == 2 || sprite[E_TYPE] == 1) {
			y -= 8;
			height += 8;
		}

		int pos = 10;

		for (int i = deltas.length - 1; i > 0; i -= 3) {
			hits[pos] = 0;
			int px = player[E_POSX] + deltas[i - 1];
			int py = player[E_POSY] + deltas[i];

			if (px > x && px < x + width && py > y && py < y + height) {
				hits[pos] = 1;
			}

			pos--;
		}
	}

	/**
	 * Tests only points whose mask bit matches the motion: 2 moving right, 1 left, 8 down (velocityY
	 * > 0), 4 up. Stops at the first tile checkTile reports.
	 */
	private static byte tryMove(int x, int y) {
		byte flags = 0;

		byte[] deltas = animDeltas;
		int[][] deadly = deadlyTiles;
		collisionSeen = false;

		int tileCol = 0, tileRow = 0;

		int i;

		for (i = deltas.length - 1; i > 0; i -= 3) {
			// In modes 0 and 1, the triple at index 12 also tests the tile under its point
			// against deadlyTiles. A match runs hurtPlayer with godMode off for that call only
			// and cancels the move.
			if (tileSet <= 1 && i - 2 == 12) {
				tileCol = ((x + deltas[i - 1]) >> tileShift) - 1;
				tileRow = ((y + deltas[i]) >> tileShift) - 1;
				int tile = getTileIndex((tileRow * mapWidth) + tileCol);

				for (int j = 0; j < deadly[tileSet].length; j++) {
					if (tile == deadly[tileSet][j]) {
						sprites[0][20] = 0;

						boolean savedGodMode = godMode;
						godMode = false;
						hurtPlayer();
						godMode = savedGodMode;
						return 0;
					}
				}
			}

			byte mask = deltas[i - 2];

			if ((velocityX > 0 && (mask & 2) != 0) || (velocityX < 0 && (mask & 1) != 0)
					|| (velocityY > 0 && (mask & 8) != 0)
					|| (velocityY < 0 && (mask & 4) != 0)) {
				if ((flags = checkTile(x + deltas[i - 1], y + deltas[i])) != 0) {
					break;
				}
			}
		}

		// Entered only after a break, so i still names the blocking triple.
		if ((flags & 15) == 1) {
			short[] player = sprites[spriteIndex];
			int fromX = player[E_POSX] + deltas[i - 1];
			int fromY = player[E_POSY] + deltas[i];

			int hitX = x + deltas[i - 1];
			int hitY = y + deltas[i];

			int subX = hitX & 7;
			int subY = hitY & 7;

			int pathX = hitX - fromX;
			int pathY = hitY - fromY;

			// align to the tile corner
			hitX -= subX;
			hitY -= subY;

			// Used when no edge crossing is found: 2 for leftward motion, otherwise 1.
			if (velocityX < 0) {
				facing = 2;
			} else {
				facing = 1;
			}

			if (velocityY < 0) {
				if (pathY != 0) {
					if (hitY <= fromY) {
						// x where the path crosses the tile's bottom edge. Moving from (10,20) to
						// (14,12) into the tile at (8,8) gives 4 * (16 - 20) / -8 = 2, so x 12,
						// inside 8..15, marks a hit from below.
						int crossX = pathX * ((hitY + 8) - fromY) / pathY;

						if ((crossX + fromX < hitX + 8) && (crossX + fromX >= hitX)) {
							facing = 8;
						}

						int maskL = 1;
						int maskR = 1;
						int tx, ty;
						tx = hitX >> tileShift;
						ty = hitY >> tileShift;

						// Neighbour flags are bits 8 to 13 of tileFlags. Past the map edge counts
						// as set; 0x30 neighbours do not. Both sides set also gives facing 8.
						if (tx > 0) {
							maskL = ((tileFlags[getTileIndex((ty * mapWidth) + (tx - 1))] & 0x3f00) >> 8);
						}

						if ((maskL & 0x30) != 0) {
							maskL = 0;
						}

						if (tx < mapWidth - 1) {
							maskR = ((tileFlags[getTileIndex((ty * mapWidth) + (tx + 1))] & 0x3f00) >> 8);
						}

						if ((maskR & 0x30) != 0) {
							maskR = 0;
						}

						if (maskL != 0 && maskR != 0) {
							facing = 8;
						}
					}
				}
			} else {
				if (pathY != 0) {
					if (hitY >= fromY) {
						int crossX = pathX * (hitY - fromY) / pathY;

						if ((crossX + fromX < hitX + 8) && (crossX + fromX >= hitX)) {
							facing = 4;
						}

						int maskL = 1;
						int maskR = 1;
						int tx, ty;
						tx = hitX >> tileShift;
						ty = hitY >> tileShift;

						if (tx > 0) {
							maskL = ((tileFlags[getTileIndex((ty * mapWidth) + (tx - 1))] & 0x3f00) >> 8);
						}

						if ((maskL & 0x30) != 0) {
							// Moving down, allowPass lets 0x30 neighbours count.
							if (!allowPass) {
								maskL = 0;
							}
						}

						if (tx < mapWidth - 1) {
							maskR = ((tileFlags[getTileIndex((ty * mapWidth) + (tx + 1))] & 0x3f00) >> 8);
						}

						if ((maskR & 0x30) != 0) {
							if (!allowPass) {
								maskR = 0;
							}
						}

						if (maskL != 0 && maskR != 0) {
							facing = 4;
						}
					}
				}
			}
		}

		return flags;
	}

    // Resolves the current sprite's movement against the map; the result is left in velocityX/velocityY.
    // Returns whether a collision occurred.
    private static boolean moveActor(int dx, int dy) {
        byte hitFlags = 0;
        boolean airborneNext = airborne;
        boolean moved = false;
        int moveX = dx;
        int moveY = dy;
        int bitIndex = 0;
        int span = Math.abs(dx) + Math.abs(dy);
        short[] actor;
        short baseX = (actor = sprites[spriteIndex])[E_POSX];
        short baseY = actor[E_POSY];
        // checkTile writes the slope of the tile it hits into slots 15 and 16 of the current
        // sprite. Clearing them first means any nonzero value read later came from this call's
        // probes.
        actor[15] = 0;
        actor[16] = 0;
        int startX = 0;
        // Dividing the magnitude by 16 and restoring the sign rounds toward zero, unlike a plain
        // >> 4 on a negative value: -17 gives -1 here, but -17 >> 4 is -2. The same idiom is used
        // for every sub-unit to map-unit conversion below.
        int tileDx = moveX < 0 ? -(Math.abs(moveX) >> 4) : Math.abs(moveX) >> 4;
        int tileDy = moveY < 0 ? -(Math.abs(moveY) >> 4) : Math.abs(moveY) >> 4;
        byte hit;
        if ((hit = tryMove(baseX + tileDx, baseY + tileDy)) != 0) {
            moved = true;
            if (airborne) {
                int bestX = 0;
                int bestY = 0;
                if (actor[15] != 0 || actor[16] != 0 || (hit & 0xF) == 1 && facing == 4) {
                    airborneNext = false;
                    if (tileDy > 6) {
                        inventoryOpen = true;
                    }
                }
                startX = moveX;
                int stepX = tileDx < 0 ? -(Math.abs(tileDx) >> 1) : Math.abs(tileDx) >> 1;
                int stepY = tileDy < 0 ? -(Math.abs(tileDy) >> 1) : Math.abs(tileDy) >> 1;
                // binary search for the farthest free position along the movement
                while(stepX != 0 || stepY != 0) {
                    // Binary search. After a blocked probe it steps back, after a free one it
                    // steps forward, and each step halves. For example, tileDx = 8 blocked gives
                    // steps 4, 2, 1. bestX/bestY keep the last free probe. If every probe is
                    // blocked they stay 0 and the actor does not move.
                    tileDx += hit != 0 ? -stepX : stepX;
                    tileDy += hit != 0 ? -stepY : stepY;
                    stepX = stepX < 0 ? -(Math.abs(stepX) >> 1) : Math.abs(stepX) >> 1;
                    stepY = stepY < 0 ? -(Math.abs(stepY) >> 1) : Math.abs(stepY) >> 1;
                    if ((hit = tryMove(baseX + tileDx, baseY + tileDy)) == 0) {
                        bestX = tileDx;
                        bestY = tileDy;
                    } else {
                        hitFlags = hit;
                    }
                }

                // Converting back to sub-units drops any remainder finer than one map unit.
                moveX = bestX << 4;
                moveY = bestY << 4;
            } else {
                int found = 0;
                int foundX = 0;
                int foundY = 0;
                int climbY = dy;
                if (dy >= 48) {
                    int limitX;
                    if (dx < 0) {
                        limitX = 48 - span;
                    } else if (dx > 0) {
                        limitX = span - 48;
                    } else {
                        limitX = 0;
                    }

                    byte probeHit;
                    if ((probeHit = tryMove(baseX + (limitX < 0 ? -(Math.abs(limitX) >> 4) : Math.abs(limitX) >> 4), baseY)) != 0) {
                        climbY = dy;
                    } else {
                        int half = dy >> 1;
                        climbY = 0;
                        while(half > 2) {
                            climbY += probeHit == 0 ? half : -half;
                            int probeX;
                            if (dx < 0) {
                                probeX = -Math.abs(climbY - span + 48);
                            } else if (dx > 0) {
                                probeX = Math.abs(span - climbY - 48);
                            } else {
                                probeX = 0;
                            }

                            half >>= 1;
                            if ((probeHit = tryMove(baseX + (probeX < 0 ? -(Math.abs(probeX) >> 4) : Math.abs(probeX) >> 4), baseY + (climbY < 0 ? -(Math.abs(climbY) >> 4) : Math.abs(climbY) >> 4))) == 0) {
                                foundX = probeX;
                                foundY = climbY;
                            } else {
                                hitFlags = probeHit;
                            }
                        }

                        found = 1;
                    }
                }

                if (found == 0) {
                    byte probeHit;
                    if ((probeHit = tryMove(baseX + (dx >= 0 ? 1 : -1), baseY - (Math.abs(dx) + Math.abs(climbY - 48) >> 4) + 1)) != 0) {
                        if (climbY < 0 && Math.abs(climbY - 48) > Math.abs(dx)) {
                            foundY = climbY - 48;
                            if (tryMove(baseX, baseY + (foundY < 0 ? -(Math.abs(foundY) >> 4) : Math.abs(foundY) >> 4)) != 0) {
                                foundY = 0;
                            } else {
                                foundY -= 60;
                                addScore(1, 100, 2);
                                airborneNext = true;
                            }
                        } else {
                            foundY = 0;
                        }

                        foundX = 0;
                    } else {
                        int climbSpan = Math.abs(dx) + Math.abs(climbY - 48);
                        int half = climbSpan >> 1;
                        if (dx < 0) {
                            half = -half;
                        }
                        int climbX = 0;
                        while(Math.abs(half) > 2) {
                            climbX += probeHit == 0 ? half : -half;
                            int probeY = Math.abs(climbX) - climbSpan;
                            half >>= 1;
                            if ((probeHit = tryMove(baseX + (climbX < 0 ? -(Math.abs(climbX) >> 4) : Math.abs(climbX) >> 4),
                                    baseY + (probeY < 0 ? -(Math.abs(probeY) >> 4) : Math.abs(probeY) >> 4))) == 0) {
                                foundX = climbX;
                                foundY = probeY;
                            } else {
                                hitFlags = probeHit;
                            }
                        }
                    }
                }

                moveX = foundX;
                moveY = foundY;
            }
        }

        actor[13] = (short) (moveX < 0 ? -(Math.abs(moveX) >> 4) : Math.abs(moveX) >> 4);
        actor[14] = (short) (moveY < 0 ? -(Math.abs(moveY) >> 4) : Math.abs(moveY) >> 4);
        // When grounded, the actor is pulled down at most two map units while the spot below stays
        // free. It stops at the first blocked step so it does not sink into the floor.
        int tries = 2;
        if (moved && !airborneNext) {
            do {
                if (tryMove(baseX + actor[13], baseY + 1 + actor[14]) != 0) {
                    break;
                }

                ++actor[14];
            } while(--tries != 0);
        }

        if ((hitFlags & 0xF) > 1) {
            int bump;
            // The sideways push on a slope grows with the ratio of slot 16 to |slot 15|: 8, 4, 2
            // or 1. For example, slot 15 = -16 and slot 16 = 3 gives 3 < 16 and 6 < 16, so bump =
            // 1, negated to -1.
            if (actor[16] >= Math.abs(actor[15])) {
                bump = 4;
                if (actor[16] >= Math.abs(actor[15]) << 1) {
                    bump = 8;
                }
            } else {
                bump = 2;
                if (actor[16] << 1 < Math.abs(actor[15])) {
                    bump = 1;
                }
            }

            if (actor[15] < 0) {
                bump = -bump;
            }

            moveX += bump;
        }

        if (airborne && !airborneNext) {
            airborne = false;
            moved = true;
            if (tryMove(baseX + (startX < 0 ? -(Math.abs(startX) >> 4) : Math.abs(startX) >> 4), baseY - (span >> 4)) == 0) {
                moveX = startX;
            }

            // A landing after fewer than 5 airborne ticks keeps the horizontal input and lifts the
            // actor by 24 or 48 units.
            if (airTime < 5) {
                moveY = dy < 24 ? dy - 24 : dy - 48;
                moveX = dx;
            } else if ((hitFlags & 0xF) > 1) {
                int shift = 2;
                if (actor[15] != 0 && actor[16] != 0) {
                    // Finds the first shift where |actor[15]| >> shift no longer exceeds actor[16].
                    // checkTile only writes non-negative values to slot 16, and the guard requires
                    // it nonzero, so the shifted value eventually reaches 0 and the loop ends.
                    while(actor[16] < Math.abs(actor[15] < 0 ? -(Math.abs(actor[15]) >> shift) : Math.abs(actor[15]) >> shift)) {
                        ++shift;
                    }
                }

                if (dx < 0 || dx == 0 && actor[15] < 0) {
                    moveX -= dy < 0 ? -(Math.abs(dy) >> shift) : Math.abs(dy) >> shift;
                } else {
                    moveX += dy < 0 ? -(Math.abs(dy) >> shift) : Math.abs(dy) >> shift;
                }

                moveY = dy < 0 ? -(Math.abs(dy) >> 2) : Math.abs(dy) >> 2;
            } else {
                moveY = 0;
            }

            airTime = 0;
        }

        // checkTile sets collisionSeen when it passes through a group tile. Once vertical movement
        // is no greater than 24 units upward, that becomes jumpBlocked, which makes group tiles
        // solid again (see checkTile).
        if (collisionSeen && moveY + 24 >= 0) {
            collisionSeen = false;
            jumpBlocked = true;
        }

        if ((hitFlags & 48) != 0) {
            addScore(1, 1, 5);
            bitIndex = Math.abs(moveX) >> 6;
            // bitIndex = |moveX| >> 6 picks one of the low eight bits of flags. For example, moveX =
            // 130 gives bitIndex = 2 and tests bit 32. From bitIndex = 8 upward the mask shifts to 0,
            // so the test fails.
            if ((frameTicks & (128 >> bitIndex)) != 0L) {
                // spawnParticles runs only on the first call where the bit is set; keyFire stays
                // true until the bit clears.
                if (!keyFire) {
                    spawnParticles(1, sprites[0][E_POSX] + (moveX > 0 ? -10 : 10), sprites[0][E_POSY] + 10, 6, 0);
                }

                keyFire = true;
            } else {
                keyFire = false;
            }

            setPlayerState(9);
            if (!inAir) {
                inAir = true;
            }

            // Group 16 forces a horizontal move of at least +20 and group 32 a move of at most
            // -20.
            if ((hitFlags & 48) == 16) {
                if (moveX <= 20) {
                    moveX = 20;
                }
            } else if ((hitFlags & 48) == 32 && moveX >= -20) {
                moveX = -20;
            }
        } else {
            inAir = false;
        }

        if (airborneNext && !airborne) {
            airborne = true;
        }

        if (jumpBlocked && !airborne) {
            jumpBlocked = false;
        }

        velocityX = moveX;
        velocityY = moveY;
        return moved;
    }

    // Returns the collision kind of the map tile at the given point, or 0 where that spot is passable.
    private static byte checkTile(int px, int py) {
        // Tile coordinates are shifted down by one, so pixel tile 1 maps to map tile 0.
        int tileX = (px >> tileShift) - 1;
        int tileY = (py >> tileShift) - 1;

        int tile;
        // The tile cache is a ring buffer of colVisible+1 columns by rowVisible+1 rows around
        // viewX/viewY. An index past the end wraps. For example, with colVisible = 9, a relative
        // column of 7 plus offset 5 gives 12, which wraps to 2. Outside the cached window the map
        // is read by row-major index.
        if (tileX - viewX >= 0 && tileX - viewX <= colVisible && tileY - viewY >= 0 && tileY - viewY <= rowVisible) {
            int cacheX = tileX - viewX + cacheStartCol;
            int cacheY = tileY - viewY + cacheStartRow;
            if (cacheX > colVisible) {
                cacheX -= colVisible + 1;
            }

            if (cacheY > rowVisible) {
                cacheY -= rowVisible + 1;
            }

            tile = tileCache[cacheX][cacheY];
        } else {
            tile = getTileIndex(tileY * mapWidth + tileX);
        }

        byte group;
        // In tile set 2, tiles 29 and 30 never block. Touching them calls hurtPlayer while sprite
        // 0's slot 22 is zero and nextState is not 13.
        if (tileSet == 2 && (tile == 29 || tile == 30)) {
            if (sprites[0][22] == 0 && nextState != 13) {
                hurtPlayer();
            }

            return 0;
        } else {
            // 8 px tiles: the position is doubled to the 0..15 scale of the edge offsets.
            int subX = (px & 7) << 1;
            int subY = (py & 7) << 1;
            // tileFlags layout: bits 0-3 are loY, bits 4-7 are hiY, bits 8-11 the shape kind, and
            // bits 12-13 the group. loY and hiY are the edge offsets used by the slope tests.
            int hiY = (tileFlags[tile] & 240) >> 4;
            int loY = tileFlags[tile] & 15;
            short[] actor = sprites[spriteIndex];
            byte bits = (byte) ((tileFlags[tile] & '\u3f00') >> 8);
            // Group tiles are passable while velocityY <= 0, and also whenever allowPass is false or
            // jumpBlocked is set.
            if ((group = (byte) (bits & 48)) > 0 && velocityY <= 0) {
                collisionSeen = true;
                return 0;
            } else if (group > 0 && (!allowPass || jumpBlocked)) {
                return 0;
            } else {
                // low nibble of the tile's shape bits selects the slope type
                byte kind;
                // Each case returns the kind when the point lies in the solid part and 0 when it
                // is free. Some solid cases also store the surface direction in slots 15 and 16
                // for moveActor.
                switch(kind = (byte) (bits & 15)) {
                case 0:
                    return kind;
                case 1:
                    // Kinds 1 and 4 keep the group bits in the result, so moveActor's hitFlags &
                    // 48 test can only trigger on these kinds.
                    return (byte) (kind | group);
                case 2:
                    if (loY > subX && hiY > subY && loY * (hiY - subY) > subX * hiY) {
                        return 0;
                    }

                    actor[15] = (byte) (-loY);
                    actor[16] = (byte) hiY;
                    return kind;
                case 3:
                    if (loY >= subX && hiY >= subY && loY * (hiY - subY) >= subX * hiY) {
                        return kind;
                    }

                    return 0;
                case 4:
                    if ((loY > subY || hiY > subY) && (loY - hiY) * subX > (subY - hiY) * 15) {
                        return 0;
                    }

                    actor[15] = (short) (hiY > loY ? -16 : 16);
                    actor[16] = (byte) Math.abs(hiY - loY);
                    return (byte) (kind | group);
                case 5:
                    if ((loY >= subY || hiY >= subY) && (loY - hiY) * subX >= (subY - hiY) * 15) {
                        return kind;
                    }

                    return 0;
                case 6:
                    if (hiY > subY || loY < subX || (hiY - 15) * subX < (hiY - subY) * loY) {
                        return 0;
                    }

                    actor[15] = (byte) loY;
                    actor[16] = (byte) (15 - hiY);
                    return kind;
                case 7:
                    if (hiY >= subY || loY <= subX || (hiY - 15) * subX <= (hiY - subY) * loY) {
                        return kind;
                    }

                    return 0;
                case 8:
                    if ((hiY < subX || loY < subX) && (hiY >= loY || 15 * (subX - loY) > (15 - subY) * (hiY - loY)) && (hiY <= loY || 15 * (subX - loY) < (15 - subY) * (hiY - loY))) {
                        return 0;
                    }

                    if (loY > hiY) {
                        actor[15] = (byte) (loY - hiY);
                        actor[16] = 15;
                    }

                    return kind;
                case 9:
                    if ((hiY <= subX || loY <= subX) && (hiY >= loY || 15 * (subX - loY) < (15 - subY) * (hiY - loY)) && (hiY <= loY || 15 * (subX - loY) > (15 - subY) * (hiY - loY))) {
                        if (hiY > loY) {
                            actor[15] = (byte) (loY - hiY);
                            actor[16] = 15;
                        }

                        return kind;
                    }

                    return 0;
                case 10:
                    if (hiY >= subX || loY <= subY || loY * (15 - subX) >= (loY - subY) * (15 - hiY)) {
                        actor[15] = (byte) (15 - hiY);
                        actor[16] = (byte) loY;
                        return kind;
                    }

                    return 0;
                case 11:
                    if (hiY > subX || loY < subY || loY * (15 - subX) > (loY - subY) * (15 - hiY)) {
                        return 0;
                    }

                    return kind;
                case 12:
                    if (hiY >= subX || loY >= subY || (loY - 15) * (subX - hiY) >= (subY - 15) * (15 - hiY)) {
                        return kind;
                    }

                    return 0;
                case 13:
                    if (hiY <= subX && loY <= subY && (loY - 15) * (subX - hiY) <= (subY - 15) * (15 - hiY)) {
                        actor[15] = (byte) (hiY - 15);
                        actor[16] = (byte) loY;
                        return kind;
                    }

                    return 0;
                default:
                    return kind;
                }
            }
        }
    }

    /**
     * on = true clears each listed tile's shape and group byte, so checkTile treats it as kind 0
     * and passable. on = false ORs the saved byte back. This only restores the tile correctly when
     * that byte was cleared before.
     */
    private static void setTileGroupFlag(boolean on, int group) {
        int index;
        if (group == 0) {
            for(index = 0; index < tileGroupA[tileSet].length; ++index) {
                if (on) {
                    tileFlags[tileGroupA[tileSet][index]] &= 255;
                } else {
                    tileFlags[tileGroupA[tileSet][index]] |= (short)(patternBuffer[index] << 8);
                }
            }

        } else {
            for(index = 0; index < floorPatterns[tileSet].length; ++index) {
                if (on) {
                    tileFlags[floorPatterns[tileSet][index]] &= 255;
                } else {
                    tileFlags[floorPatterns[tileSet][index]] |= (short)(patternBuffer[tileGroupA[tileSet].length + index] << 8);
                }
            }

        }
    }

    private static String decodeUtf8(byte[] data, int start, int length) {
        int pos = start;
        StringBuffer buffer = new StringBuffer(length);

        // Continuation bytes and 4-byte lead bytes are skipped one at a time. Multi-byte sequences
        // are read without a length check, so they must be complete inside data.
        while(pos < start + length) {
            int c;
            switch((c = data[pos] & 255) >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                ++pos;
                buffer.append((char)c);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                ++pos;
                break;
            case 12:
            case 13:
                pos += 2;
                // Two-byte form: for example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                buffer.append((char)((c & 31) << 6 | data[pos - 1] & 63));
                break;
            case 14:
                pos += 3;
                byte second = data[pos - 2];
                byte third = data[pos - 1];
                // skip a leading byte order mark
                if (pos == 3 && c == 239 && second == -69 && third == -65) {
                    break;
                }

                buffer.append((char)((c & 15) << 12 | (second & 63) << 6 | (third & 63) << 0));
            }
        }

        return buffer.toString();
    }

    private static void allocFontTables(int count) {
        fontImages = new Image[count];
        fontChars = new String[count];
        fontCells = new int[count][];
        fontSpacing = new short[count];
        fontSingleSlot = new boolean[count];
    }

    // Reads a font table: glyph count, case flag, spacing, then per glyph its UTF-8 character(s) and packed cell.
    private static void loadFont(int id, Image image, InputStream stream, boolean close) {
        fontImages[id] = image;
        DataInputStream in = new DataInputStream(stream);

        try {
            short count = in.readShort();
            fontSingleSlot[id] = in.readBoolean();
            fontSpacing[id] = in.readShort();
            int shift = fontSingleSlot[id] ? 0 : 1;
            char[] chars = new char[count << shift];
            fontCells[id] = new int[count];
            byte[] buf = new byte[3];

            for(int i = 0; i < count; ++i) {
                int n = 0;
                int lead = in.read() & 255;
                ++n;
                buf[0] = (byte)lead;
                // Lead nibble 12 or 13 means a second byte follows and 14 means a third. Four-byte
                // leads still read only two bytes, which fits in buf.
                if (lead >> 4 >= 12) {
                    ++n;
                    buf[1] = (byte)(in.read() & 255);
                }

                if (lead >> 4 == 14) {
                    buf[n++] = (byte)(in.read() & 255);
                }

                chars[i << shift] = decodeUtf8(buf, 0, n).toCharArray()[0];
                // With the case flag set each glyph has one slot and no second form follows.
                if (shift > 0 && n == 1) {
                    chars[(i << shift) + 1] = Character.toUpperCase(chars[i << shift]);
                } else if (shift > 0) {
                    n = 0;
                    lead = in.read() & 255;
                    ++n;
                    buf[0] = (byte)lead;
                    if (lead >> 4 >= 12) {
                        ++n;
                        buf[1] = (byte)(in.read() & 255);
                    }

                    if (lead >> 4 == 14) {
                        buf[n++] = (byte)(in.read() & 255);
                    }

                    chars[(i << shift) + 1] = decodeUtf8(buf, 0, n).toCharArray()[0];
                }

                fontCells[id][i] = in.readInt();
            }

            fontChars[id] = String.valueOf(chars);
            if (close) {
                in.close();
            }
        } catch (Exception e) {
        }

    }

    private static int measureChars(int id, char[] cs, int start, int count) {
        int total = 0;
        String set = fontChars[id];
        int[] cells = fontCells[id];
        // The spacing short packs the space width in the high byte and the gap between glyphs in
        // the low byte.
        int spaceW = fontSpacing[id] >>> 8;
        int gap = fontSpacing[id] & 255;
        int flag;
        int shift = (flag = !fontSingleSlot[id] ? 1 : 0) != 0 ? 1 : 0;

        int idx;
        for(int i = start + count - 1; i >= start; --i) {
            char c = cs[i];
            // Shifting indexOf by the same amount used in loadFont maps both slots of a pair to
            // one glyph, while -1 >> 1 stays -1, so a missing character is still not found.
            // Characters that are neither in the font nor a space add no width.
            if ((idx = set.indexOf(c) >> shift) >= 0) {
                total += ((cells[idx] & '\uff00') >>> 8) + gap;
            } else if (c == ' ') {
                total += spaceW + gap;
            }
        }

        // The last glyph's gap is removed, so a count of 0 returns -gap. charWidth keeps its
        // gap.
        return total - gap;
    }

    private static int charWidth(int id, char c) {
        int total = 0;
        String set = fontChars[id];
        int[] cells = fontCells[id];
        int spaceW = fontSpacing[id] >>> 8;
        int gap = fontSpacing[id] & 255;
        int flag;
        int shift = (flag = !fontSingleSlot[id] ? 1 : 0) != 0 ? 1 : 0;

        int idx;
        if ((idx = set.indexOf(c) >> shift) >= 0) {
            total += ((cells[idx] & '\uff00') >>> 8) + gap;
        } else if (c == ' ') {
            total += spaceW + gap;
        }

        return total;
    }

    private static int lineHeight(int id) {
        // Uses the height byte of glyph 0 plus 2, so the font needs at least one glyph.
        return (fontCells[id][0] & 255) + 2;
    }

    private static void drawText(Graphics graphics, int id, char[] cs, int start, int count, int x, int y) {
        String set = fontChars[id];
        int[] cells = fontCells[id];
        int spaceW = fontSpacing[id] >>> 8;
        int gap = fontSpacing[id] & 255;
        Image image = fontImages[id];
        int flag = !fontSingleSlot[id] ? 1 : 0;
        int end = start + count;
        int shift = flag != 0 ? 1 : 0;
        int[] saved = saveClip(graphics);

        for(int i = start; i < end; ++i) {
            char c = cs[i];
            int idx;
            if ((idx = set.indexOf(c) >> shift) >= 0) {
                // cell packs the glyph's x and y in the image, its width and its height, one byte each
                int cell = cells[idx];
                int dx = x - (cell >>> 24);
                int dy = y - (cell >>> 16 & 255);
                int cellW = cell >>> 8 & 255;
                intersectClip(graphics, x, y, cellW, cell & 255);
                graphics.drawImage(image, dx, dy, 0);
                x += cellW + gap;
            } else if (c == ' ') {
                x += spaceW + gap;
            }
        }

        restoreClip(graphics, saved);
    }

    private static int measureText(int id, String text) {
        char[] cs = text.toCharArray();
        return measureChars(id, cs, 0, cs.length);
    }
	public static long lastActionTime;
	public static volatile boolean needsLayout;
	public static boolean animating;
	public static int animFrame2 = 0;
	public static boolean layoutPending;
	public static int baseDelay;
	public static int wordDelay;
	public static int dialogMode;
	public static int[] choiceValues;
	public static int pictureType;

	/*
	 * Splits the text into lines. The returned layout holds: [0] line count, [1] lines per page,
	 * [2] lines on the current page, [3] first line of the current page, [4] next line to show,
	 * [5] widest line, [6] total height, [7] page height, [9] page index, [10] and [11] the page
	 * height divided by the line count with its remainder, [12] font, [13] display time of the page;
	 * from [14] on one entry per line (start << 16 | length, bit 15 marks a hyphenated break).
	 */
	private static int[] layoutText(char[] text, char separator, int maxWidth, int maxHeight, int font) {
		int length = text.length;
		int lineCount = 0;
		int widest = 0;
		int[] lines = new int[50];
		boolean wrapOnly = separator == '\0';
		// Characters scanned per line are capped by how many 'i' glyphs fit, four times as many
		// with a separator. maxWidth 100 with an 'i' 3 pixels wide gives 33.
		int max = Math.max(maxWidth / charWidth(font, 'i') * (wrapOnly ? 1 : 4), 1);
		int start = 0;
		int total = text.length;
		// At most 50 lines are kept, and further text is dropped.
		for (; length >= 0 && lineCount < 50; lineCount++) {
			int width = 0;
			length = Math.min(max, total - start);
			int fitting = -1;
			int separatorAt = -1;
			int breakAt = -1;
			int newlineAt = -1;
			int spaceAt = -1;
			boolean hyphenated = false;
			if (length <= 0) {
				break;
			}
			for (int pos = 0; pos < length && separatorAt == -1 && newlineAt == -1; pos++) {
				if (width <= maxWidth) {
					fitting = pos + 1;
				} else if (wrapOnly && spaceAt >= 0) {
					break;
				}
				char ch;
				if ((ch = text[start + pos]) == ' ') {
					spaceAt = pos;
				} else if (newlineAt == -1 && ch == '\\') {
					newlineAt = pos;
				} else if (breakAt == -1 && ch == '~') {
					breakAt = pos;
				} else if (breakAt == -1 && ch == '_') {
					breakAt = pos;
				} else if (!wrapOnly && separatorAt == -1 && ch == separator) {
					separatorAt = pos;
				} else if (separatorAt == -1 && pos == length - 1 && start + length == text.length) {
					separatorAt = pos + 1;
				} else if (ch == '|') {
					// '|' is a hard space
					text[start + pos] = ' ';
					// The replacement stays in the caller's array.
					ch = ' ';
				}
				width += charWidth(font, ch);
			}
			// Later checks override earlier ones: a '~' or '_' wins over the separator, the
			// separator over '\\', and that over the last space.
			if (spaceAt > -1) {
				length = spaceAt;
			}
			if (newlineAt > -1) {
				length = newlineAt;
			}
			if (separatorAt > -1) {
				length = separatorAt;
			}
			if (breakAt > -1) {
				length = breakAt;
			}
			int skip = 1;
			if (wrapOnly && fitting < length) {
				// word too long for the line: cut it and mark the break
				length = fitting - 3;
				skip = 0;
				hyphenated = true;
			}
			int lineWidth;
			if ((lineWidth = measureChars(font, text, start, length)) > widest) {
				widest = lineWidth;
			}
			// Start and length must each stay below 32768 to fit this packing.
			lines[lineCount] = (start << 16) + length + (hyphenated ? 32768 : 0);
			start += length + skip;
		}
		int[] layout = new int[lineCount + 14];
		int rowHeight = lineHeight(font);
		int linesPerPage = maxHeight / rowHeight;
		layout[0] = lineCount;
		layout[1] = linesPerPage;
		layout[3] = -1;
		layout[4] = 0;
		layout[5] = widest;
		layout[6] = lineCount * rowHeight;
		// Empty text leaves lineCount 0, which divides as one line.
		layout[10] = linesPerPage * rowHeight / Math.max(lineCount, 1);
		layout[11] = linesPerPage * rowHeight % Math.max(lineCount, 1);
		layout[9] = -1;
		layout[8] = 0;
		layout[12] = font;
		System.arraycopy(lines, 0, layout, 14, lineCount);
		// Sets up the first page. layout[4] stays 0 until drawText shows lines.
		nextPage(text, layout);
		return layout;
	}

	private static void nextPage(char[] text, int[] layout) {
		// Does nothing once every line has been shown, so the page index stops advancing.
		if (layout[4] < layout[0]) {
			int first = layout[3] = layout[4];
			int count;
			if ((count = layout[1]) > layout[0] - first) {
				count = layout[0] - first;
			}
			int shown = 0;
			int words = 0;
			layout[13] = targetX;
			int widest = 0;
			while (shown < count) {
				int entry = 14 + first + shown;
				int lineStart = layout[entry] >>> 16;
				int lineLength = layout[entry] & 0x7fff;
				int wordStart = lineStart;
				int lineWidth;
				if ((lineWidth = measureChars(layout[12], text, lineStart, lineLength)) > widest) {
					widest = lineWidth;
				}
				// words longer than three characters add reading time
				for (int pos = lineStart; pos < lineStart + lineLength; pos++) {
					if (text[pos] == ' ') {
						if (pos - wordStart > 3) {
							words++;
						}
						wordStart = pos;
					}
				}
				if (lineStart + lineLength - wordStart > 3) {
					words++;
				}
				shown++;
				if (text.length <= lineStart + lineLength) {
					continue;
				}
				char next;
				// A '_' after a line ends the page and resets its display time to targetX alone.
				if ((next = text[lineStart + lineLength]) == '_') {
					words = 0;
				}
				if (next == '~' || next == '_') {
					break;
				}
			}
			layout[2] = shown;
			// Display time is targetX plus heroDir per counted word.
			layout[13] += words * heroDir;
			layout[7] = shown * lineHeight(layout[12]);
			layout[5] = widest;
			layout[9]++;
		}
	}

	private static boolean isLastPage(int[] layout) {
		if (layout[4] == layout[0]) {
			return true;
		}
		return false;
	}

	private static void drawText(Graphics graphics, int x, int y, int background, int anchor, char[] text,
			int[] layout, boolean framed, boolean shadow) {
		int rowHeight = lineHeight(layout[12]);
		int entry = 14 + layout[3];
		int width = layout[5];
		// Bits 2-3 place the block horizontally: 4 makes x its right edge, 8 its centre. Bits 4-5
		// do the same vertically with 16 and 32.
		switch (anchor & 0xc) {
			case 4:
				x -= layout[5];
				break;
			case 8:
				x -= layout[5] >> 1;
				break;
			default:
				break;
		}
		switch (anchor & 0x30) {
			case 16:
				y -= layout[7];
				break;
			case 32:
				y -= layout[7] >> 1;
				break;
			default:
				break;
		}
		int bottom = layout[7] + y;
		if (background != -1) {
			if (framed) {
				if (shadow) {
					graphics.setColor(4210752);
					graphics.fillRect(x + 2, y + 2, width + 4, bottom - y + 4);
				}
				graphics.setColor(background);
				graphics.fillRect(x, y, width + 2, bottom - y + 2);
			} else {
				graphics.setColor(background);
				graphics.fillRect(x, y, width, bottom - y);
			}
			if (framed) {
				graphics.setColor(0);
				graphics.drawRect(x - 1, y - 1, width + 3, bottom - y + 3);
				// Text moves one pixel in so it sits inside the border.
				x++;
				y++;
				bottom++;
			}
		}
		while (entry < layout.length && y + rowHeight <= bottom) {
			int offset = 0;
			int lineStart = layout[entry] >>> 16;
			int lineLength = layout[entry] & 0xffff;
			boolean hyphenated = false;
			if (lineLength >>> 15 == 1) {
				lineLength &= 0x7fff;
				hyphenated = true;
			}
			int lineWidth = measureChars(layout[12], text, lineStart, lineLength);
			// Bits 0-1 align each line within the block: 1 centres it, 2 right-aligns it.
			switch (anchor & 3) {
				case 1:
					offset = width - lineWidth >> 1;
					break;
				case 2:
					offset = width - lineWidth;
					break;
				default:
					break;
			}
			if (offset < 0) {
				offset = 0;
			}
			drawText(graphics, layout[12], text, lineStart, lineLength, x + offset, y);
			if (hyphenated) {
				drawText(graphics, layout[12], dashChars, 0, 1, x + offset + lineWidth, y);
			}
			y += rowHeight;
			entry++;
			// Records the line after the last one drawn. isLastPage and nextPage read this value.
			layout[4] = entry - 14;
			if (text.length <= lineStart + lineLength) {
				continue;
			}
			char next;
			// '~' or '_' after a line ends the page even if room is left.
			if ((next = text[lineStart + lineLength]) == '~') {
				break;
			}
			if (next == '_') {
				return;
			}
		}
	}

	private static int askQuestion(char[] text, int[] values, int choiceMode) {
		int choice = -1;
		try {
			int previous;
			// A pending nextState counts as the state to return to.
			worldBackground = (previous = nextState != -1 ? nextState : state) == 1;
			softkeyLabels = values;
			textChars = text;
			layoutData = layoutText(text, '\0', cW - 10, cH - 10, 1);
			nextState = 9;
			state = 9;
			dialogMode = choiceMode;
			pressedKey = -1;
			repaintNow();
			while (state == 9) {
				try {
					Thread.sleep(1L);
				} catch (Exception e) {}
				Thread.yield();
				if (pauseRequested) {
					showPause();
					frameTicks = System.currentTimeMillis();
					pressedKey = -1;
					textChars = text;
					layoutData = layoutText(text, '\0', cW - 10, cH - 10, 1);
				}
				if (pressedKey != -1) {
					// Only modes up to 2 react to keys: key 0 gives choice 0, and keys from 100
					// give key minus 100. Other modes leave only when state changes.
					if (choiceMode <= 2 && (pressedKey >= 100 || pressedKey == 0)) {
						choice = pressedKey == 0 ? 0 : pressedKey - 100;
						repaintNow();
						nextState = previous;
						state = previous;
					}
					pressedKey = -1;
				}
				repaintNow();
			}
		} catch (Exception e) {}
		frameTicks = System.currentTimeMillis();
		return choice;
	}

	private static int showMessage(char[] text, int top, int width, int height, boolean skippable,
			boolean autoAdvance, boolean withPicture, int type) {
		try {
			int previous;
			worldBackground = (previous = nextState != -1 ? nextState : state) == 1 || previous == 14;
			pictureMode = withPicture;
			portraitIndex = type;
			fireHeld = true;
			nextState = 16;
			state = 16;
			textChars = null;
			layoutData = null;
			repaintNow();
			if (withPicture) {
				textChars = text;
				layoutData = layoutText(text, '\0', 96, 50, 1);
				// Marks every line as shown, so a picture message is already on its last page and
				// the first advance closes it.
				layoutData[4] = layoutData[0];
				textX = 16 + (96 - layoutData[5] >> 1);
				textY = 47;
				switch (type) {
					case 0:
						if (tileSet == 2) {
							portraitImage = frameImages[29];
							break;
						}
						portraitImage = loadImage("/l3.bin", 8);
						break;
					case 1:
						portraitImage = frameImages[0];
						break;
					case 2:
						portraitImage = frameImages[28];
						break;
					case 3:
						portraitImage = frameImages[24];
						break;
					default:
						break;
				}
			} else {
				textChars = text;
				layoutData = layoutText(text, '\0', width, height, 1);
				textX = cW - layoutData[5] >> 1;
				textY = top;
			}
			int remaining = layoutData[13];
			pressedKey = -1;
			paintInProgress = false;
			fireHeld = false;
			repaintNow();
			long lastCheck = System.currentTimeMillis();
			while (state == 16) {
				try {
					Thread.sleep(1L);
				} catch (Exception e) {}
				Thread.yield();
				if (paused) {
					repaintNow();
				}
				if (remaining >= 0) {
					// Counts down in real milliseconds and stops updating once negative.
					remaining = (int) (remaining - (System.currentTimeMillis() - lastCheck));
					lastCheck = System.currentTimeMillis();
				}
				if (pauseRequested && !paused) {
					// keep the message across the relayout
					int[] savedLayout = layoutData;
					char[] savedText = textChars;
					Image savedImage = portraitImage;
					showPause();
					frameTicks = System.currentTimeMillis();
					layoutData = savedLayout;
					textChars = savedText;
					portraitImage = savedImage;
					worldBackground = previous == 1 || previous == 14;
					pictureMode = withPicture;
					portraitIndex = type;
					if (withPicture) {
						textX = 16 + (96 - layoutData[5] >> 1);
						textY = 47;
					} else {
						textX = cW - layoutData[5] >> 1;
						textY = top;
					}
				}
				// A skip key counts only after 350 ms on the current page. layoutData[13] minus
				// remaining is the elapsed time.
				if (autoAdvance && remaining <= 0 || pressedKey == 0 && skippable && layoutData[13] - remaining > 350) {
					if (!isLastPage(layoutData) && !paused) {
						nextPage(textChars, layoutData);
						remaining = layoutData[13];
						if (withPicture) {
							textX = 16 + (96 - layoutData[5] >> 1);
							textY = 47;
						} else {
							textX = cW - layoutData[5] >> 1;
							textY = top;
						}
						repaintNow();
					} else {
						nextState = previous;
						state = previous;
						textChars = null;
						layoutData = null;
						pressedKey = -1;
						// If the previous state was 16 itself, the loop condition would keep
						// running, so leave explicitly.
						if (state == 16) {
							break;
						}
					}
				}
				pressedKey = -1;
			}
		} catch (Exception e) {}
		portraitImage = null;
		frameTicks = System.currentTimeMillis();
		return 0;
	}

	// Builds a PNG strip of frames, each the source image rotated by a further angleStep degrees.
	private static Image buildRotatedImage(byte[] palette, int paletteOffset, int paletteLength, int width,
			int height, byte[] pixels, int pixelOffset, int startAngle, int angleStep, int frames) {
		int size = isqrt(width * width + height * height);
		int rowWidth = size * frames;
		byte[] png = buildPngData(palette, paletteOffset, paletteLength, rowWidth, size);
		int dataStart = outPos;
		int half = size >> 1;
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		bitIndex = pixelOffset;
		bitShift = 7;
		int bits = 1;
		int left = size - width >> 1;
		int upper = size - height >> 1;
		int colours = paletteLength / 3;
		// Smallest bit count covering the palette: 15 palette bytes are 5 colours, giving 3 bits.
		while ((1 << bits) < colours)
			bits++;

		// Frame 0 first receives the unrotated image, centred in a size by size square.
		for (int row = 0; row < size; row++) {
			int pos = row * (rowWidth + 1) + dataStart;
			// Every PNG row starts with filter type 0 (none).
			png[pos++] = 0;
			// Each source row starts on a byte boundary, so leftover bits of the previous row are
			// skipped.
			if (bitShift != 7) {
				bitShift = 7;
				bitIndex++;
			}
			for (int column = 0; column < size; column++) {
				if (column >= left && column < width + left && row >= upper && row < height + upper) {
					png[pos] = readBits(pixels, bits);
				} else {
					png[pos] = 0;
				}
				pos++;
			}
		}

		int angle = startAngle + angleStep;
		for (int frame = 1; frame < frames; frame++) {
			// 360 - angle gives the sine of the negated angle and 450 - angle its cosine. Table
			// values are shifted up by 8 here, and products are shifted down by 16 to get pixel
			// offsets.
			int sin = sineLookup(360 - angle) << 8;
			int cos = sineLookup(450 - angle) << 8;
			int rowCos = -half * cos;
			int rowSin = -half * sin;
			for (int row = 0; row < size; row++) {
				int columnCos = -half * cos;
				int columnSin = -half * sin;
				int pos = row * (rowWidth + 1) + frame * size + 1 + dataStart;
				for (int column = 0; column < size; column++) {
					// Each target pixel, measured from the square's centre, is rotated back to
					// find its source pixel. Targets with no source get colour 0.
					int sourceX = (columnCos - rowSin >> 16) + halfWidth;
					int sourceY = (rowCos + columnSin >> 16) + halfHeight;
					if (sourceX >= 0 && sourceY >= 0 && sourceX < width && sourceY < height)
						png[pos] = png[(sourceY + upper) * (rowWidth + 1) + (sourceX + left) + dataStart + 1];
					else
						png[pos] = 0;
					columnCos += cos;
					columnSin += sin;
					pos++;
				}

				rowCos += cos;
				rowSin += sin;
			}

			angle += angleStep;
		}

		// the first frame gets the start angle as well
		byte[] firstFrame = new byte[size * size];
		angle = startAngle;
		int sin = sineLookup(360 - angle) << 8;
		int cos = sineLookup(450 - angle) << 8;
		int rowCos = -half * cos;
		int rowSin = -half * sin;
		int index = 0;
		for (int row = 0; row < size; row++) {
			int columnCos = -half * cos;
			int columnSin = -half * sin;
			for (int column = 0; column < size; column++) {
				int sourceX = (columnCos - rowSin >> 16) + halfWidth;
				int sourceY = (rowCos + columnSin >> 16) + halfHeight;
				if (sourceX >= 0 && sourceY >= 0 && sourceX < width && sourceY < height)
					firstFrame[index] = png[(sourceY + upper) * (rowWidth + 1) + (sourceX + left) + dataStart + 1];
				else
					firstFrame[index] = 0;
				columnCos += cos;
				columnSin += sin;
				index++;
			}

			rowCos += cos;
			rowSin += sin;
		}

		index = 0;
		for (int row = 0; row < size; row++) {
			int pos = (rowWidth + 1) * row + 1 + dataStart;
			for (int column = 0; column < size; column++)
				png[pos++] = firstFrame[index++];

		}

		outPos += (rowWidth + 1) * size;
		finishPngChunks(png, dataStart);
		return Image.createImage(png, 0, png.length);
	}

	/**
	 * Expects a non-negative angle. It is reduced below 360 and folded into 0..90, so the table
	 * needs entries 0 to 90. For example, 300 reads entry 60 negated, 200 reads entry 20 negated,
	 * and 120 reads entry 60.
	 */
	private static int sineLookup(int angle) {
		for (; angle >= 360; angle -= 360)
			;
		int sign = 1;
		if (angle > 270) {
			angle = 360 - angle;
			sign = -1;
		} else if (angle > 180) {
			angle -= 180;
			sign = -1;
		} else if (angle > 90)
			angle = 180 - angle;
		return sign * sineTable[angle];
	}

	private static Image buildImage(byte[] palette, int paletteOffset, int paletteLength, int width, int height,
			byte[] pixels, int pixelOffset, int bits, boolean mirrored, boolean unused) {
		try {
			byte[] png = buildPngData(palette, paletteOffset, paletteLength, width, height);
			int dataStart = outPos;
			// A negative bit count means it is derived from the palette size.
			if (bits < 0) {
				bits = 1;
				int colours = paletteLength / 3;
				while ((1 << bits) < colours)
					bits++;
			}
			bitIndex = pixelOffset;
			bitShift = 7;

			for (int row = 0; row < height; row++) {
				png[outPos++] = 0;
				int first;
				int end;
				int step;
				// Mirrored rows are filled right to left, flipping the image horizontally.
				if (mirrored) {
					first = width - 1;
					end = -1;
					step = -1;
				} else {
					first = 0;
					end = width;
					step = 1;
				}
				if (bitShift != 7) {
					bitShift = 7;
					bitIndex++;
				}
				for (int column = first; column != end; column += step) {
					byte value = readBits(pixels, bits);
					png[outPos + column] = value;
				}

				outPos += width;
			}

			finishPngChunks(png, dataStart);
			return Image.createImage(png, 0, png.length);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	// Writes the PNG header, palette, transparency and the stored deflate block headers.
	private static byte[] buildPngData(byte[] palette, int paletteOffset, int paletteLength, int rowWidth,
			int height) {
		int stride;
		int dataLength = (stride = rowWidth + 1) * height;
		int extraHeaders = 0;
		deflateBlockSize = 65535;
		if (dataLength > 65535) {
			// Stored deflate blocks hold at most 65535 bytes, so each block is cut to a whole
			// number of rows. With a stride of 101 that is 648 rows, or 65448 bytes, and every
			// further block costs a 5-byte header.
			deflateBlockSize = 65535 / stride * stride;
			for (int left = dataLength - deflateBlockSize; left > 0; left -= deflateBlockSize) {
				extraHeaders += 5;
			}
		}
		// 8 signature bytes, the 25-byte IHDR and the 4-byte PLTE length make 37. Then PLTE type
		// and CRC 8, IDAT length 4, IDAT type, zlib header and first block header 11, Adler-32 and
		// IDAT CRC 8, and IEND 12.
		int total = 37 + paletteLength + 8 + 4 + 11 + dataLength + extraHeaders + 8 + 4 + 8;
		int transparent;
		if ((transparent = findMagentaIndex(palette, paletteOffset, paletteLength)) >= 0)
			total += 13;
		byte[] png = new byte[total];
		outPos = 0;
		// signature
		outPos = writeInt(png, outPos, -1991225785);
		outPos = writeInt(png, outPos, 218765834);
		// IHDR: 8 bit indexed colour
		chunkStart = outPos = writeInt(png, outPos, 13);
		outPos = writeInt(png, outPos, 1229472850);
		outPos = writeInt(png, outPos, rowWidth);
		outPos = writeInt(png, outPos, height);
		// The packed int gives bit depth, colour type, compression and filter. The zero byte after
		// it is the interlace method and completes the 13-byte body.
		outPos = writeInt(png, outPos, 134414336);
		png[outPos++] = 0;
		outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
		// PLTE
		chunkStart = outPos = writeInt(png, outPos, paletteLength);
		outPos = writeInt(png, outPos, 1347179589);
		System.arraycopy(palette, paletteOffset, png, outPos, paletteLength);
		outPos += paletteLength;
		outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
		if (transparent >= 0) {
			// tRNS
			chunkStart = outPos = writeInt(png, outPos, 1);
			outPos = writeInt(png, outPos, 1951551059);
			png[outPos++] = (byte) transparent;
			outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
		}
		// IDAT with a zlib header
		outPos = writeInt(png, outPos, dataLength + 11 + extraHeaders);
		chunkStart = outPos;
		outPos = writeInt(png, outPos, 1229209940);
		// 0x78 0x01 read as a 16-bit number is a multiple of 31, as zlib requires of its header.
		png[outPos++] = 120;
		png[outPos++] = 1;
		int left = dataLength;
		int pos = outPos;
		while (left > 0) {
			int blockLength = Math.min(left, deflateBlockSize);
			// A header byte of 1 marks the final stored block, 0 means another follows. The length
			// is little endian, followed by its ones' complement.
			png[pos++] = (byte) (left <= deflateBlockSize ? 1 : 0);
			png[pos++] = (byte) (blockLength & 0xff);
			png[pos++] = (byte) (blockLength >>> 8 & 0xff);
			png[pos++] = (byte) ~(blockLength & 0xff);
			png[pos++] = (byte) ~(blockLength >>> 8 & 0xff);
			left -= blockLength;
			pos += blockLength;
		}
		// Leaves outPos past the first block header, where callers start writing row filter bytes
		// and pixels.
		outPos = outPos + 5;
		return png;
	}

	// Writes the Adler-32 and CRC of the image data, then the IEND chunk.
	private static void finishPngChunks(byte[] png, int dataStart) {
		int adler = adler32(png, dataStart, outPos - dataStart);
		// The rows stand back to back from dataStart, over the later block headers: from the last
		// block down, each moves up past the headers before it and gets its header again.
		int blocks = (outPos - dataStart - 1) / deflateBlockSize;
		for (int block = blocks; block > 0; block--) {
			int from = dataStart + block * deflateBlockSize;
			int blockLength = Math.min(deflateBlockSize, outPos - from);
			int to = from + block * 5;
			System.arraycopy(png, from, png, to, blockLength);
			png[to - 5] = (byte) (block == blocks ? 1 : 0);
			png[to - 4] = (byte) (blockLength & 0xff);
			png[to - 3] = (byte) (blockLength >>> 8 & 0xff);
			png[to - 2] = (byte) ~(blockLength & 0xff);
			png[to - 1] = (byte) ~(blockLength >>> 8 & 0xff);
		}
		outPos += blocks * 5;
		outPos = writeInt(png, outPos, adler);
		// The IDAT CRC runs from its type through the Adler-32 just written.
		outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
		// IEND has an empty body: length 0, type, CRC.
		outPos = writeInt(png, outPos, 0);
		chunkStart = outPos;
		outPos = writeInt(png, outPos, 1229278788);
		outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
	}

	/**
	 * Reads count bits most significant first from the shared cursor bitIndex/bitShift. The result
	 * is cast to byte, so count must not exceed 8.
	 */
	private static byte readBits(byte[] data, int count) {
		int value = 0;
		do {
			if (--count < 0)
				break;
			value += (data[bitIndex] >> bitShift & 1) << count;
			if (--bitShift == -1) {
				bitShift = 7;
				bitIndex++;
			}
		} while (true);
		return (byte) value;
	}

	private static int writeInt(byte[] data, int pos, int value) {
		data[pos++] = (byte) ((value & 0xff000000) >>> 24);
		data[pos++] = (byte) ((value & 0xff0000) >>> 16);
		data[pos++] = (byte) ((value & 65280) >>> 8);
		data[pos++] = (byte) (value & 255);
		return pos;
	}

	private static void initCrcTable() {
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int crc = i;
			for (int bit = 0; bit < 8; bit++) {
				int previous = crc;
				if ((previous & 1) == 1)
					crc = previous >>> 1 ^ 0xedb88320;
				else
					crc = previous >>> 1;
			}

			crcTable[i] = crc;
		}

	}

	private static int updateCrc(int crc, byte[] data, int offset, int length) {
		int value = crc;
		if (crcTable == null)
			initCrcTable();
		for (int i = offset; i < offset + length; i++) {
			// Masking with 255 drops the byte's sign extension before indexing the table.
			value = crcTable[(value ^ data[i]) & 255] ^ value >>> 8;
		}

		return value;
	}

	private static int crc32(byte[] data, int offset, int length) {
		return ~updateCrc(-1, data, offset, length);
	}

	private static int adler32(byte[] data, int offset, int length) {
		int low = 1;
		int high = 0;
		for (int i = offset; i < offset + length; i++) {
			// 65521 is the Adler-32 modulus. Reducing at each step keeps both sums far below int
			// overflow.
			low = (low + (data[i] & 0xff)) % 65521;
			high = (high + low) % 65521;
		}

		return high << 16 | low;
	}

	// Index of the first magenta palette entry, or -1.
	private static int findMagentaIndex(byte[] palette, int offset, int length) {
		for (int i = offset; i < offset + length; i += 3)
			if ((palette[i] & 255) == 255 && palette[i + 1] == 0 && (palette[i + 2] & 255) == 255)
				return (i - offset) / 3;

		return -1;
	}

    private void loadAnimations(int animSet) {
        // Release previous animation caches
        if (frameImages != null){
        	frameImages=null;
        }
        if (frameRects != null){
			frameRects = null;
        }
        if (animInfo != null){
        	animInfo=null;
        }
        
        // The old caches are dropped before collecting, so their memory is free before the new
        // arrays and images are allocated.
        System.gc(); System.gc(); System.gc(); System.gc();
        // Any exception ends loading silently, leaving whatever arrays were already filled.
        try {
            byte[] cfg = readResource("/anim" + animSet + ".cfg", -1);
            String sheetFile = "";
            setBitData(cfg);
            int firstSeq = 0;  // sequence number of the first image in the open file
            int[] imageIds;
            frameRects = new short[(imageIds = readPackedInts()).length][][];
            animInfo = new short[imageIds.length][];
            frameImages = new Image[imageIds.length];
            for (int i=0;i<imageIds.length;i++) {
                int seq = imageIds[i];
                if (seq==0) {
                    // Animation 0 is built from joe.bin once and reused
                    byte[] joeData;
                    // The short-circuit keeps joe.bin from being read again once joeImage exists,
                    // so later sets reuse the same rotated images.
                    if (joeImage==null && (joeData = readResource("/joe.bin", -1)).length>0) {
                        // The first byte times 3 gives the header offset. Width and height follow
                        // as big-endian 16-bit values, and pixel data starts 5 bytes after that
                        // offset.
                        int paletteLength = (joeData[0]&0xFF)*3;
                        int w=((joeData[paletteLength+1]&0xFF)<<8)+(joeData[paletteLength+2]&0xFF);
                        int h=((joeData[paletteLength+3]&0xFF)<<8)+(joeData[paletteLength+4]&0xFF);
                        heroStripA = buildRotatedImage(joeData, 1, paletteLength, w, h, joeData, paletteLength+5, 0,  15, 6);
                        heroStripB = buildRotatedImage(joeData, 1, paletteLength, w, h, joeData, paletteLength+5, 90, 15, 6);
                        joeImage=heroStripA;
                    }
                    frameImages[0]=joeImage;
                } else {
                    if (seq==1) {
                        sheetFile="/lall.bin";
                        firstSeq=seq;
                        openResource(sheetFile);
                    } else if (seq==10) {
                        advanceLoading(10);
                        sheetFile="/hero.bin";
                        firstSeq=seq;
                        openResource(sheetFile);
                    } else if (seq==18) {
                        advanceLoading(10);
                        sheetFile="/l"+(animSet+1)+".bin";
                        firstSeq=seq;
                        openResource(sheetFile);
                    } else if (seq==25 && animSet==2) {
                        sheetFile="/l2.bin";
                        firstSeq=seq-7;
                        openResource(sheetFile);
                    } else if (seq==28 && animSet==2) {
                        sheetFile="/l3.bin";
                        firstSeq=21;
                        openResource(sheetFile);
                    }
                    // The index inside the open file counts from its first image. For example, seq
                    // 12 loads image 2 of hero.bin, and in set 2, seq 25 loads image 7 of l2.bin.
                    // Each seq must also be less than the number of animations, since it indexes
                    // frameImages directly.
                    frameImages[seq]=loadImage(sheetFile, seq-firstSeq);
                }
            }
            closeResource();
            // The columns below are consumed strictly in file order: sizes, column2, frame counts,
            // widths, heights, frame-rect indices, frame durations, then six hitbox columns.
            // Reordering these reads shifts every later value.
            int[] stepCounts = readPackedInts();
            animInfo[0] = new short[5];
            for (int k = 1; k < stepCounts.length; k++) {
                // Three fixed values, then one (frame-rect index, duration) pair per count in
                // stepCounts; stepCounts[k] of 2 gives 7 shorts.
                animInfo[k] = new short[3+(stepCounts[k]<<1)];
            }
            int[] column2=readPackedInts();
            for (int k = 0; k < column2.length; k++) animInfo[k][2]=(short)column2[k];
            int[] frameCounts=readPackedInts();
            for (int k = 1; k < frameCounts.length;k++) {
                frameRects[k]=new short[frameCounts[k]][];
            }
            int[] widths=readPackedInts();
            for (int k = 0; k < widths.length; k++) animInfo[k][0]=(short)widths[k];
            int[] heights=readPackedInts();
            for (int k = 0; k < heights.length; k++) animInfo[k][1]=(short)heights[k];
            // (frame-rect index, duration) pairs, stored flat across all animations
            int stepIndex=0;
            int[] hitboxIds=readPackedInts();
            int[] frameDurations=readPackedInts();
            animInfo[0][3]=0; animInfo[0][4]=0;
            // Animation 0 takes both of its first two values from the joe image height, overriding
            // what widths and heights wrote.
            animInfo[0][0]=(short)joeImage.getHeight();
            animInfo[0][1]=(short)joeImage.getHeight();
            // The pairs are taken in order across animations 1 and up, so hitboxIds and
            // frameDurations must each hold at least the sum of stepCounts[1..] entries.
            // Animation 0 takes none.
            for (int k = 1; k < animInfo.length;k++) {
                int steps = (animInfo[k].length-3) >> 1;
                for (int n=0;n<steps;n++) {
                    animInfo[k][3+(n<<1)]=(short)hitboxIds[stepIndex];
                    animInfo[k][4+(n<<1)]=(short)frameDurations[stepIndex];
                    stepIndex++;
                }
            }
            int[][] hitboxColumns=new int[6][];
            for (int k=0;k<6;k++){
                hitboxColumns[k]=readPackedInts();
            }
            int hitboxIndex=0;
            // Hitboxes follow the same flat order, one entry per frame across animations 1 and up.
            // frameRects[0] stays null.
            for (int k=1;k<frameRects.length;k++) {
                for (int n=0;n<frameRects[k].length;n++) {
                    frameRects[k][n]=new short[6];
                    frameRects[k][n][0]=(short)hitboxColumns[0][hitboxIndex];
                    frameRects[k][n][1]=(short)hitboxColumns[1][hitboxIndex];
                    frameRects[k][n][2]=(short)hitboxColumns[2][hitboxIndex];
                    frameRects[k][n][3]=(short)hitboxColumns[3][hitboxIndex];
                    frameRects[k][n][4]=(short)hitboxColumns[4][hitboxIndex];
                    frameRects[k][n][5]=(short)hitboxColumns[5][hitboxIndex];
                    hitboxIndex++;
                }
            }
       
            } catch (Exception ex) {
        }
      
    }
    public static int[] elapsedTimes;
    public static byte[] bitData;        // Source buffer for readPackedInts()
    public static int bitOffset;         // Byte offset of the current record
    public static int bitIndex2;         // Column index inside the current record

    private static void setBitData(byte[] data) {
        saveData = data;
        lastSave = 0;
        bitIndex2 = 0;
    }

    // Reads one column of a packed record. A record holds a value count, a column
    // count, two flag bits per column (signed, 16-bit) and then the columns' values.
    private static int[] readPackedInts() {
        int pos     = lastSave;
        byte[] blob = saveData;
        int column  = bitIndex2;
        if(pos > blob.length) return null;
        // Count and column number are signed bytes, so a record holds at most 127 values and 127
        // columns.
        byte count     = blob[pos++];
        byte columns   = blob[pos++];
        // Two flag bits per column, four columns per byte. Column i uses bits 0x80 and 0x40
        // shifted right by 2*(i%4) in byte i/4, so five columns need two bytes.
        byte[] flagBytes = new byte[columns + 3 >>> 2];
        for (int i = 0; i < flagBytes.length; i++) flagBytes[i] = blob[pos++];
        // Skip the columns before the current one (1 or 2 bytes per value)
        int earlierWidth = 0;
        for (int i = 0; i < column; i++) {
            earlierWidth += (flagBytes[i >>> 2] & (0x40 >>> ((i % 4) << 1))) != 0 ? 2 : 1;
        }
        // Each earlier column holds count values, so the sum of their value widths times count
        // skips them. With count 3 and one wide column before, readPos lands 6 bytes past the flag
        // bytes.
        int readPos = pos + earlierWidth * count;
        boolean isSigned = (flagBytes[column >>> 2] & (0x80 >>> ((column % 4) << 1))) != 0;
        boolean isWide   = (flagBytes[column >>> 2] & (0x40 >>> ((column % 4) << 1))) != 0;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            if (isWide) {
                if (isSigned) {
                    result[i] = (short) (((blob[readPos++]&0xFF) << 8) | (blob[readPos++]&0xFF));
                } else {
                    result[i] = (blob[readPos++]&0xFF) << 8;
                    result[i] |= blob[readPos++]&0xFF;
                }
            } else if (isSigned) {
                result[i] = blob[readPos++];
            } else {
                result[i] = blob[readPos++] & 0xFF;
            }
        }
        // After the last column move on to the next record
        if (column >= columns-1) { bitIndex2 = 0; lastSave = readPos; }
        else bitIndex2++;
        return result;
    }

    private static void loadObjects(int level) {
        // Release previous map objects
        for (int i = 1; i < sprites.length; i++){
			sprites[i]=null;
        }

        System.gc(); System.gc(); System.gc(); System.gc();
        short[] hero;
        (hero = sprites[0])[3]  = 0;
        hero[5]  = 2;
        hero[15]  =0; hero[16]=0;
        hero[4] = 0;
        hero[22]=0;
        hero[20] =1;

        // obj.bin: 5 bytes per object (type, x lo/hi, y lo/hi)
        byte[] obj = readResource("/obj.bin", level);
        int pos = 0;
        int slot = 0;
        while(pos < obj.length) {
            // The shift applies to the whole little-endian sum, since + binds tighter than <<.
            int x = ((obj[pos+2]&0xFF)<<8)+(obj[pos+1]&0xFF) << tileShift;
            int y = ((obj[pos+4]&0xFF)<<8)+(obj[pos+3]&0xFF) << tileShift;
            short[] ent;
            // Type 15 marks the hero start and reuses sprites[0] instead of creating an entity.
            if(obj[pos] != 15){ ent=createEntity(obj[pos], x, y, slot); }else{ ent=sprites[0]; }
            // A null entity stops the whole load, and objects after it are not placed.
            if(ent == null) {
                return;
            }
			switch(obj[pos]) {
                case 1:
                    // With duelRound set, type 1 becomes type 2 with its animation and, like type
                    // 2, reserves two extra slots.
                    if(duelRound > 0){ent[0]=2; ent[4]=6; slot+=2;}else ent[4] = 7;
                    ent[12] = 1000; ent[11] = 1000;
                    ent[6] = -1;
                    break;
                case 2:
                    ent[12] = 1000; ent[11] = 1000;
                    ent[4] = 6;
                    ent[6] = -1;
                    slot+=2;
                    break;
                case 3:
                    ent[12] = 100; ent[11] = 100;
                    ent[4] = 18;
                    break;
                case 4:
                    ent[12] = 1000; ent[11] = 1000;
                    ent[4] = 19;
                    ent[6] = -1;
                    slot+=2;
                    break;
                case 5:
                    ent[12] = 100; ent[11] = 100;
                    ent[4] = 4;
                    ent[6] = 0;
                    break;
                case 6:
                    ent[12] = 100; ent[11] = 100;
                    ent[4] = 20;
                    if (tileSet!=0) ent[6] = 0;
                    break;
                case 7:
                       ent[12]=300; ent[11]=300;
                       ent[10]=4;
                       ent[4]=21;
                       ent[6]=0;
                       ent[3]=(short)(ent[2]-20);
                       ent[5]=2;
                       break;
                case 8:
                       ent[12]=300; ent[11]=300;
                       ent[10]=6;
                       ent[4]=22;
                       if(tileSet==1) ent[2]-=8;
                       break;
                case 9:
                       ent[12]=300; ent[11]=300;
                       ent[10]=5;
                       ent[4]=23;
                       ent[6]=0;
                       ent[3]=(short)(ent[1]-16);
                       ent[5]=2;
                       break;
                // Falls through: type 12 adds 4 to x and then takes the shared setup of types 10,
                // 11 and 24.
                case 12: ent[1]+=4;
                case 10:
                case 11:
                case 24:
                    ent[12] = 1000; ent[11] = 1000;
                    ent[4] = -1;
                    ent[2]-=40;
                    if(obj[pos] == 11) ent[1]+=8;
                    break;
                case 13:
                       ent[12]=3000; ent[11]=3000;
                       ent[10]=1;
                       ent[4]=24;
                       ent[3]=0; ent[13]=3;
                       break;
                case 14:
                       ent[12]=1000; ent[11]=1000;
                       if(activeIndex==0) { ent[4]=-1; break; }
                       ent[4]=9;
                       break;
                case 15: // hero start
                    heroStartX = x;  heroStartY = y;
                    sprites[0][1] = (short)x;
                    sprites[0][2] = (short)y;
                    break;
                case 16:
                       ent[12]=500; ent[11]=500;
                       ent[10]=2;
                       ent[4]=24;
                       ent[3]=0; ent[13]=1;
                       break;
                case 17:
                       ent[12]=500; ent[11]=500;
                       ent[10]=3;
                       ent[4]=24;
                       ent[5]=6;
                       ent[3]=0; ent[13]=3;
                       ent[14]=(short)(ent[1]-32);
                       ent[15]=(short)(ent[1]+48);
                       ent[6]=0;
                       break;
                case 18: case 23:
                    ent[12] = 1000; ent[11] = 1000;
                    ent[3] = 7; ent[4] = 25;
                    break;
                case 19:
                case 20:
                    ent[12] = 1000; ent[11] = 1000;
                    ent[4] = 27;
                    break;
                case 25:
                       ent[4]=2;
                       ent[12]=1000; ent[11]=1000;
                       break;
                case 26:
                       ent[4]=1;
                       ent[12]=1000; ent[11]=1000;
                       break;
                case 27:
                       ent[4]=3;
                       ent[12]=1000; ent[11]=1000;
                       break;
                case 28:
                       ent[12]=1000; ent[11]=1000;
                       ent[4]=5;
                       ent[6]=-1;
                       break;
                case 31:
                       ent[4]=29;
                       ent[12]=1000; ent[11]=1000;
                       break;
                case 35: 
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 46:
                    ent[12] = 1000; ent[11] = 1000;
                    ent[4] = -1;
                    ent[2]-=40;
                    break;
                default:
                    break;
            }
            // Drop the entity onto the first solid tile below its centre
            if(ent[4] != -1 && ent[0] != 0) {
                ent[8] = animInfo[ent[4]][0];
                ent[9] = animInfo[ent[4]][1];
                // Types 5, 16 and 31 keep their stored y and are not dropped.
                if(ent[0] != 5 && ent[0] != 16 && ent[0] != 31) {
                    int footX = ent[1] + (ent[8] >> 1);
                    int footY = ent[2] + (ent[9] >> 1);
                    int footTile = getTileIndex((footY >> tileShift) * mapWidth + (footX >> tileShift));
                    // A tile whose flag field (bits 8 to 13) is 1 stops the drop. If the foot tile
                    // already is one, y snaps back to its 8-pixel boundary.
                    if(((tileFlags[footTile]&0x3f00)>>8)==1) {
                        ent[2] -= footY & 7;
                    } else {
                        // footY is first moved to the next multiple of 8 so the loop steps whole
                        // cells; footY 37 moves 3 to 40.
                        if((footY & 7)!=0){
                            ent[2] += 8 - (footY & 7);
                            footY += 8 - (footY & 7);
                        }
                        for (int below = getTileIndex((footY >> tileShift) * mapWidth + (footX >> tileShift));
                                ((tileFlags[below]&0x3f00)>>8)!=1;
                                below = getTileIndex((footY >> tileShift) * mapWidth + (footX >> tileShift))) {
                             ent[2]+=8; footY+=8;
                        }
                    }
                }
                // Type 13 moves its y to its bottom edge and keeps zero height. Type 16 keeps only
                // the bottom 16 rows.
                if(ent[0] == 13) { ent[3] = 3; ent[2]+=ent[9]; ent[9] = 0; }else if(ent[0] == 16) { ent[3] = 3; ent[2]+=ent[9]-16; ent[9] = 16; }
            } else if(ent[4] == -1) {
                // Entities with no animation get a fixed 16 by 64 box.
                ent[8] = 16;
                ent[9] = 64;
            }
            pos+=5;slot++;

        }

    }

    private static void releaseLevelData(){
        frameImages = null;
        frameRects = null;
        animInfo = null;
        loopImage = null;
        tileFlags = null;
        tileBlocks = null;
        mapData = null;
        patternBuffer = null;
 		// 20 matches no tile set, so the next loadLevel reloads tiles, flags and patterns.
 		tileSet = 20;
        System.gc(); System.gc(); System.gc(); System.gc();
        System.gc(); System.gc(); System.gc(); System.gc();
    }

    private void loadLevel(int mapId) {

        textChars = getText(93);
        layoutData = layoutText(textChars, (char)0, cW-16, 80 , 1);
        levelCompleted = false;
        nextState=5;
        state=5;
        frameCounter = 0;
        repaintNow();
        // The short sleep gives the state 5 screen time to paint before the loading starts.
        try {Thread.sleep(20L);} catch (Exception e) {}
        System.gc(); System.gc(); System.gc(); System.gc();
        eventTimer = 0;
        // Tile set: map 7 uses set 2, map 10 uses set 0, others mapId / 4
        int newTileSet = (mapId==7?2:mapId >> 2);  if(mapId==10) newTileSet=0;
        if(newTileSet != tileSet) { loadAnimations(newTileSet); }
            try {
                if (newTileSet!=tileSet) {
                    loopImage=null;
                    loopImage=loadImage("/loop.bin", newTileSet);
                   openResource("/tile.bin");
                   tileSheet = loadImage("/tile.bin", newTileSet*3);
                }
                advanceLoading(10);
                
                airTime = 0; facing = 0; heroTimersA[0]=0; bestScores[0]=0; heroTimersA[1]=0; bestScores[1]=0; comboIndex=0 ; deathTimer2 = 0; roundScores[0]=roundScores[1]= 0; digitOffsets[0]=digitOffsets[1]= -49; comboCounts[0]=comboCounts[1]= -49;  flags2[11] &= ~2; flags2[11] &= ~32;  flags2[11] &= ~4; flags2[11] &= ~256;  velocityY = 0; velocityX = 0;
                short[] hero;
                hero = sprites[0];
                hero[14] = 0; hero[13] = 0; hero[18] = 0; hero[17] = 0; hero[16] = 0; hero[15] = 0;
                // Countdown start: duelCriterion 3 gives 120000 ms, other modes 62000 ms while the
                // text shows 01:00. duelCriterion 2 starts from zero like the no-hint case.
                if(duelRound > 0 && duelCriterion != 2) {
                    clockText = (duelCriterion==3 ? "02:00".toCharArray() : "01:00".toCharArray());
                    elapsedTime2 = (duelCriterion==3 ? 120000L : 62000L);
                    lastMinute = (duelCriterion==3 ? 2 : 1);
                    lastScore = (duelCriterion==3 ? 120 : 62);
                } else {
                    clockText = "00:00".toCharArray();
                    elapsedTime2 = 0L;
                    lastMinute = 0;
                    lastScore = 0;
                }
                if(newTileSet!=tileSet){
                    tileFlags = null;
                    int pos = 0;
                    byte[] flagData = readResource("/tile.bin", newTileSet*3+1);

                    // The first byte is the tile count (signed, so at most 127). Each tile then
                    // takes a low and a high byte; 0x05, 0x01 gives 0x0105, whose flag field is 1.
                    tileFlags = new short[flagData[pos++]];
                    for (int i = 0; i < tileFlags.length; i++) {
                        tileFlags[i] = 0; tileFlags[i] |= (short) flagData[pos++] & 255; tileFlags[i] |= ((short) flagData[pos++] << 8);
                    }

                }
                advanceLoading(10);
                // Rebuild the tile data from 8-byte rows interleaved across mapRows tiles
                if(newTileSet!=tileSet) {
                    int pos = 0;
                    byte[] blockData = readResource("/tile.bin", newTileSet*3+2);
                    mapColumns = blockData[pos++];
                    mapRows = blockData[pos++];
                    // Rounds the tile count up to whole bands. With mapColumns 10 and mapRows 4
                    // this is 3 bands of 256 bytes, and the padding tiles 10 and 11 are read but
                    // dropped by the tile check.
                    int tileBytes = 64 * mapRows * ((mapColumns+mapRows-1) / mapRows);
                    int offset = 0;
                    tileBlocks = null;
                    byte[] row=new byte[8];
                    tileBlocks=new byte[mapColumns][]; for (int i=0;i<mapColumns;i++) tileBlocks[i]=new byte[64];
                    // Tiles are stored in bands of mapRows tiles. A band holds row 0 of each of
                    // its tiles, then row 1, and so on, 8 bytes per row. With mapRows 4, offset 40
                    // is band 0, tile 1, row 1, copied to bytes 8 to 15.
                    while(offset != tileBytes) {
                        for(int i = 0; i < 8; i++) {
                            row[i] = blockData[pos++];
                        }
                        int bandStart = offset / (64 * mapRows)*mapRows;
                        int tile = bandStart + offset % (8 * mapRows) / 8;
                        if(tile < mapColumns) {
                            System.arraycopy(row, 0, tileBlocks[tile], offset % (64 * mapRows) / (8 * mapRows) * 8, 8);
                        }
                        offset += 8;
                    }
                    
                }
                advanceLoading(10);
                advanceLoading(10);

                int pos = 0;
                byte[] mapBytes = readResource("/mmap.bin", mapId);
                mapBlocksWide = mapBytes[pos++];
                mapBlocksHigh = mapBytes[pos++];
                int idx = 0;
                mapData=null;
                mapData = new byte[mapBlocksWide*mapBlocksHigh ];
                while (idx!=mapBlocksWide*mapBlocksHigh) {
                    mapData[idx++] = mapBytes[pos++];
                }
                // Map sizes are 8 times the cell counts.
                mapWidth = mapBlocksWide*8 ; cellHeight = mapBlocksHigh*8 ;

                advanceLoading(10);
                advanceLoading(10);

            } catch (Exception e) {
                // A failed read leaves the set unloaded: tileSet 20, as before any level, makes the
                // next level of this set load it again.
                tileSet = newTileSet = 20;
            }
        // Map 9 uses a separate entity range, 100 to 150.
        if(mapId != 9) {
            entityFrom = 1; entityTo = 20;
        } else { entityFrom = 100; entityTo = 150; }
        	loopState = 0;
        if(tileSet != newTileSet) {
            patternBuffer = null;
            // Built only when the set changes, from the tileFlags just loaded for newTileSet.
            patternBuffer = new byte[tileGroupA[newTileSet].length+floorPatterns[newTileSet].length];
            for(int i = 0; i < tileGroupA[newTileSet].length; i++) {
                patternBuffer[i] = (byte)((tileFlags[tileGroupA[newTileSet][i]]&0xF00)>>8);
            }
            for(int i = 0; i < floorPatterns[newTileSet].length; i++) {
                patternBuffer[tileGroupA[newTileSet].length+i] = (byte)((tileFlags[floorPatterns[newTileSet][i]]&0xF00)>>8);
            }
        }
        // tileSet is updated only here, after every "newTileSet != tileSet" test above, so all of them
        // compare against the previously loaded set. Moving this earlier would skip reloading
        // tiles, flags and patterns.
        tileSet  = newTileSet;
        
        for(int i = 1; i < sprites.length; i++){
        	sprites[i]=null;
        }
        System.gc(); System.gc(); System.gc(); System.gc();
        loadObjects(mapId);
        advanceLoading(10);
        // Read after loadObjects, which resets and places the hero. rebuildView also needs the
        // start position set by type 15.
        allowPass = ( sprites[0][19]&2)!=0;
        rebuildView( sprites[0][1], sprites[0][2]);
        countdownTime = 5000;
        enqueueCommand(11, 100, 11, false, 1, -1, -1, -1);
    }

    // Fills free effect slots with one entry per (dx, dy) pair of the chosen pattern
    private static void spawnParticles(int kind, int x, int y, int direction, int hideFlag) {
        int entryCount = 0;
        short[] offsets = null;
        int motion = 0;
        switch(kind){
        case 0:
            entryCount=4;
            // Offsets are (dx, dy) pairs, one per spawned entry, so entryCount is half the array
            // length.
            offsets = new short[]{-2, 2, -1, 3, 1, 3, 2, 2};
            motion=0;
            break;
        case 1:
            entryCount=2;
            offsets = new short[]{-2, 1, -1, 2};
            motion=1;
            break;
        case 2:
            entryCount=3;
            offsets = new short[]{-2, 2, 0, 3, 2, 2};
            motion=2;
            break;
        case 3:
            entryCount=5;
            offsets = new short[]{-2, -4, -3, -2, -4, 0, -3, 2, -2, 4};
            motion=2;
            break;
        case 4:
            entryCount=5;
            offsets = new short[]{1, -3, 2, -2, 3, 0, 2, 2, 1, 3};
            motion=0;
            break;
        case 5:
            entryCount=3;
            offsets = new short[]{-2, 4, 0, 4, 2, 4};
            motion=1;
            break;
        default:
            break;
        }
        int spawned = 0;
        for(int i = 0; i < projectileCount; i++) {
            if(effects[i] == null) {
                effects[i] = new short[8];
                short[] fx;
                (fx = effects[i])[0] = (short)kind;
                fx[1] = (short)x;
                fx[2] = (short)y;
                // Only the x offset is mirrored, and only for direction 6.
                fx[3] = (short)(direction==6?-offsets[spawned<<1]:offsets[spawned<<1]);  // mirrored when direction is 6
                fx[4] = offsets[(spawned<<1)+1];
                fx[5] = 500;
                fx[7] = (short)hideFlag;
                fx[6] = (short)motion;
                // Stops after entryCount entries. If free slots run out first, fewer entries are
                // spawned.
                if(++spawned == entryCount) {
                    return;
                }
            }
        }
    }
    public static int targetY;
    public static int transitTimer;
    public static int bounceTimer;
    public static Image cursorIcon;
    public static Image cachedFrame0;
    public static Image cachedFrame3;
    public static Image flagImageD;
    public static Image cachedFrame5;
    public static Image cachedFrame6;
    public static Image bulletSprite;
    public static int exitFrame;
    public static int exitTimer;
    public static Image cursorImage3;
    public static int pauseTimer;
    public static int menuCounter;

    /**
     * findEntityOfType scans up to this bound while createEntity uses sprites.length. sprites must
     * therefore have at least 250 slots.
     */
    private static final int MAX_ENTITY_COUNT=250;

    private static final int E_PLAYER=0;

    private static final int E_CHEST2=13;

    private static final int E_BOSS=16;

    private static final int E_BOSS_SHIELD=17;

    // entity slot layout: [0]=type, [1]=x, [2]=y, [3]=state, [6]=frame, [7]=frame timer
    private static final int E_TYPE=0;

    private static final int E_POSX=1;

    private static final int E_POSY=2;

    private static final int E_STATE=3;

    private static final int E_FRAME=6;

    private static final int E_FRAME_TIMER=7;

    private static final int S_ATTACK2=5;

    /**
     * Array sizes per entity: the player takes 24 (slots up to 22 are read), the boss, the shield
     * and type 13 take 16, and everything else takes 13.
     */
    private static final int E_DATA_LENGTH_DEFAULT=13;

    private static final int E_DATA_LENGTH_BIG=16;

    private static final int E_DATA_LENGTH_BOSS=24;

    public static final int MENU_ELEMENT_COUNT=7;

    /**
     * Returns the index of the first non-null slot of the given type at or after startIndex, or -1
     * when there is none before MAX_ENTITY_COUNT.
     */
    private static int findEntityOfType(int entityType, int startIndex){
        int i, found;
        short[][] slots;

        i=startIndex;
        found=0;
        slots=sprites;

        while((i<MAX_ENTITY_COUNT)&&(slots[i] == null || slots[i][E_TYPE] != entityType)){
            i++;
        }

        found=i<MAX_ENTITY_COUNT?1:0;

        return found!=0?i:-1;
    };

    // places a new entity in the first free slot at or after start; null when full
    private static short[] createEntity(int type, int x, int y, int start){
        int i, dataLength;
        short[] data;

        i=0;

        dataLength=E_DATA_LENGTH_DEFAULT;

        switch(type){

            case E_PLAYER:
            dataLength=E_DATA_LENGTH_BOSS;

            break;

            case E_BOSS:case E_BOSS_SHIELD:case E_CHEST2:
            dataLength=E_DATA_LENGTH_BIG;

            break;

        }

        // The array is built before a slot is looked for. On a full table it is simply dropped.
        data=new short[dataLength];

        // Every field starts at -1, so any field a caller does not set reads -1.
        for(i=data.length-1;i >= 0;i--){
            data[i]=-1;
        }

        data[E_TYPE]=(short)type;

        data[E_POSX]=(short)x;

        data[E_POSY]=(short)y;

        i=start;

        while(i<sprites.length&&sprites[i] != null){
            i++;
        }

        if(!(i<sprites.length)){
            return null;
        }

        return sprites[i]=data;
    };

    /**
     * Does nothing when the player is already in this state, so calling it every frame does not
     * restart the animation. S_ATTACK2 keeps the current frame and timer. Other states restart at
     * frame 0 with the timer taken from animInfo row state+5.
     */
    private static void setPlayerState(int state){
        short[] player;

        player=sprites[E_PLAYER];

        if(player[E_STATE]==state){
            return;
        }

        player[E_STATE]=(short)state;

        if(state != S_ATTACK2){
            player[E_FRAME]=0;

            player[E_FRAME_TIMER]=animInfo[state+5][4];
        }
    };

    /**
     * Runs once over slots entityFrom..entityTo inclusive. Empty slots and slots where checkHit is
     * negative are skipped. Cases that end in break fall through to hurtPlayer below; cases that
     * continue do not.
     */
    private void updateEntities(){
        int i;
        short[] player, ent, anims[];
        int[] hits;

        i=entityFrom;

        player=sprites[E_PLAYER];

        anims=animInfo;

        // animDeltas holds triples, so hits gets one entry per triple. Only indices 0-2 and 7-9
        // are read below.
        hits=new int[animDeltas.length/3];

        for(;i <= entityTo;i++){
            if((ent=sprites[i]) == null || checkHit(i) < 0){
                continue;
            }

            switch(ent[0]){

                case 1:case 2:case 28:
                {
                    // Pickups react only while player[14] is above 6 or the inventory flag is set.
                    if(player[14] <= 6 && !inventoryOpen){
                        continue;
                    }

                    spawnParticles(ent[0]==2?5:0,ent[1],ent[2],2,i);

                    short kind=ent[0];

                    sprites[i]=null;

                    airborne=true;

                    // velocityY is kept at 16 times player[14] here and in the other bounces: -8
                    // gives -128, -18 gives -288, -12 gives -192.
                    velocityY=-128;

                    player[14]=-8;

                    setPlayerState(7);

                    if(kind==1){
                        char[] text=null;
                        int fresh=1;

                        // Cases that break reward skip the heart step and keep their own text.
                        // Cases 3, 6, 8, 9 and 10 use a plain break, which only leaves the switch,
                        // so they reach the heart step below. Bits 0x20, 0x40 and 0x80 in
                        // player[19] mark chests 3, 6 and 8 as already opened. Cases 9 and 10
                        // check no bit.
                        reward:{
                            switch(activeIndex){

                                case 1:
                                text=getText(187);
                                player[19] |= 1;
                                break reward;

                                case 2:
                                text=getText(191);
                                player[19] |= 2;
                                allowPass=true;
                                break reward;

                                case 3:case 6:case 8:
                                if(activeIndex == 3){
                                    if((player[19] & 0x20) != 0){
                                        fresh=0;
                                    }

                                    player[19] |= 0x20;
                                    break;
                                }

                                if(activeIndex == 6){
                                    if((player[19] & 0x40) != 0){
                                        fresh=0;
                                    }

                                    player[19] |= 0x40;
                                    break;
                                }

                                if((player[19] & 0x80) != 0){
                                    fresh=0;
                                }

                                player[19] |= 0x80;
                                break;

                                case 4:
                                text=getText(185);
                                player[19] |= 4;
                                break reward;

                                case 5:
                                text=getText(193);
                                player[19] |= 8;
                                break reward;

                                case 7:
                                text=getText(195);
                                player[19] |= 0x10;
                                break reward;

                                case 9:case 10:
                                break;

                                default:
                                break reward;
                            }

                            // heart containers: raise the maximum once per chest, up to 5
                            text=getText(189);

                            if(fresh != 0 && player[21] < 5){
                                player[21]++;
                            }
                        }

                        // Every type 1 pickup restores one point of player[20], capped at
                        // player[21], whatever the reward was.
                        if(player[20] < player[21]){
                            player[20]++;
                        }

                        showMessage(text,0,0,0,true,true,true,0);

                        continue;
                    }

                    if(kind==28){
                        if(activeIndex == 2){
                            // Each cutscene runs only while its bit in flags2[11] is clear.
                            if((flags2[11] & 1) == 0){
                                runCutscene(1);
                            }

                            continue;
                        }

                        if(activeIndex == 5){
                            if((flags2[11] & 0x10) == 0){
                                runCutscene(5);
                            }

                            continue;
                        }

                        if(activeIndex == 4){
                            if((flags2[11] & 8) == 0){
                                keyBack=true;

                                short[] created;

                                // The new entity appears 40 left of the player when player[5] is
                                // 6, otherwise 30 right. Its slot 5 is set to the other value.
                                if(player[5] == 6){
                                    (created=createEntity(2,player[1]-40,player[2],i))[5]=2;
                                }else{
                                    (created=createEntity(2,player[1]+30,player[2],i))[5]=6;
                                }

                                created[4]=28;

                                created[6]=0;

                                created[8]=anims[28][0];

                                created[9]=anims[28][1];

                                created[12]=150;

                                created[11]=150;

                                repaintNow();

                                runCutscene(4);

                                created[5]=6;

                                // Slot i is still filled here because slideSpriteTo works on it by
                                // index. It is cleared only after the text.
                                slideSpriteTo(i,player[1]-cW,12);

                                showMessage(getText(41),0,0,0,true,true,true,1);

                                sprites[i]=null;
                            }

                            continue;
                        }

                        if(activeIndex == 8){
                            if((flags2[11] & 0x40) == 0){
                                runCutscene(7);
                            }

                            continue;
                        }

                        if(activeIndex == 9 && (flags2[11] & 0x80) == 0){
                            runCutscene(8);
                        }
                    }

                    continue;
                }

                case 3:
                ent[6]=0;

                ent[7]=anims[3][4];

                velocityX=192;

                // player[13] keeps velocityX divided by 16 through an arithmetic shift: 192 gives
                // 12, 48 gives 3, -48 gives -3.
                player[13]=(short)(velocityX>>4);

                player[14]=0;

                continue;

                case 4:
                // Types 4 and 5 differ in the particle pattern, 5 or 0. The last argument only
                // reaches fx[7], which nothing reads.
                spawnParticles(5,ent[1],ent[2],2,i);

                sprites[i]=null;

                addScore(0,1,-1);

                continue;

                case 5:
                spawnParticles(0,ent[1],ent[2],2,0);

                sprites[i]=null;

                addScore(0,1,-1);

                continue;

                case 6:
                if(player[14] > 6){
                    ent[6]=0;

                    ent[7]=anims[6][4];

                    airborne=true;

                    airTime=5;

                    velocityY=-288;

                    player[14]=-18;

                    setPlayerState(7);

                    if(tileSet == 1){
                        spawnParticles(2,ent[1],ent[2],2,i);
                    }
                }

                continue;

                case 7:case 8:case 9:case 13:
                {
                    // Only type 13 reads its hit count from ent[13]. Types 7, 8 and 9 are always
                    // treated as one hit.
                    short hp=1;

                    if(checkHit(i) >= 0 && (player[14] > 4 || inventoryOpen)){
                        int multiHit=0;

                        if(ent[0] == 13){
                            hp=ent[13];

                            multiHit=1;
                        }

                        if(hp == 1){
                            addScore(1,250,4);

                            airborne=true;

                            velocityY=-128;

                            player[14]=-8;

                            setPlayerState(7);

                            short x=ent[1];

                            short y=ent[2];

                            if(multiHit != 0){
                                ent[13]--;

                                ent[3]=4;

                                ent[7]=100;

                                // This writes into the shared animInfo row, so every entity using
                                // row ent[4] sees the new timer value.
                                anims[ent[4]][4]=100;

                                velocityX=0;

                                playSong(7);

                                continue;
                            }

                            // The slot is freed first so that createEntity, searching from i,
                            // reuses this same slot. The loop has already passed i, so the new
                            // entity is not processed until the next call.
                            sprites[i]=null;

                            short[] created;

                            (created=createEntity(30,x,y,i))[4]=8;

                            created[12]=100;

                            created[11]=100;

                            created[6]=0;

                            created[8]=anims[created[4]][0];

                            created[9]=anims[created[4]][1];

                            continue;
                        }

                        // A multi-hit enemy that survives loses one point and pushes the player
                        // back with velocityX -80.
                        if(hp > 1){
                            ent[13]--;

                            ent[3]=0;

                            ent[12]=1000;

                            airborne=true;

                            velocityY=-192;

                            player[14]=-12;

                            velocityX=-80;
                        }

                        continue;
                    }

                    if(player[22] == 0 && ent[3] != 4){
                        hurtPlayer();
                    }

                    continue;
                }

                case 10:
                collectHits(i,hits);

                if(loopState == 0){
                    // && binds tighter than ||. The step is skipped when none of hits 7-9 is 1, or
                    // when the player is not moving right.
                    if(hits[7] != 1 && hits[8] != 1 && hits[9] != 1 || velocityX <= 0){
                        continue;
                    }

                    // loopState 2 means the player entered through a type 10 passage, and 1
                    // means through a type 12. Each one is left only from the same state, moving
                    // the opposite way.
                    targetX=ent[1]+64;

                    heroDir=ent[2]+16;

                    loopState=2;

                    setTileGroupFlag(true,0);

                    continue;
                }

                if(hits[0] != 1 && hits[1] != 1 && hits[2] != 1 || loopState != 2 || velocityX >= 0){
                    continue;
                }

                loopState=0;

                setTileGroupFlag(false,0);

                continue;

                case 11:
                collectHits(i,hits);

                if(hits[7] != 1 && hits[8] != 1 && hits[9] != 1){
                    // Only a fast move (speed above 92) in the passage's own direction starts the
                    // 36-tick transit. State 3 is reached from state 1, and state 4 from state 2.
                    if(!airborne && velocityX < -92 && loopState == 1){
                        loopState=3;

                        player[1]=(short)(ent[1]+4);

                        player[3]=1;

                        loopTicks=36;
                    }

                    continue;
                }

                if(!airborne && velocityX > 92 && loopState == 2){
                    loopState=4;

                    player[1]=ent[1];

                    player[3]=1;

                    loopTicks=36;
                }

                continue;

                case 12:
                collectHits(i,hits);

                if(loopState == 0){
                    if(hits[7] != 1 && hits[8] != 1 && hits[9] != 1 || velocityX >= 0){
                        continue;
                    }

                    targetX=ent[1]-44;

                    heroDir=ent[2]+16;

                    loopState=1;

                    setTileGroupFlag(true,1);

                    continue;
                }

                if(hits[7] != 1 && hits[8] != 1 && hits[9] != 1 || loopState != 1 || velocityX <= 0){
                    continue;
                }

                loopState=0;

                setTileGroupFlag(false,1);

                continue;

                case 14:
                // At activeIndex 4 the exit stays shut until keyBack is set. The message is shown
                // once. At activeIndex 8 it stays shut silently while awaitingRelease is set.
                if(activeIndex == 4 && !keyBack){
                    if((flags2[11] & 0x100) == 0){
                        showMessage(getText(38),0,0,0,true,true,true,1);

                        flags2[11] |= 0x100;
                    }

                    continue;
                }

                if(activeIndex == 8 && awaitingRelease){
                    continue;
                }

                startNewRound();

                if(duelRound > 0){
                    stage=0;
                }else{
                    stage=5;
                }

                arrowX=0;

                animTimer=cW;

                animLoops=20;

                panelY=0;

                panelX=0;

                continue;

                case 16:case 17:
                // Types 16 and 17 push the player away from their x while player[22] is non-zero.
                // They break instead of continuing, so hurtPlayer below runs only when
                // player[22] is 0.
                if(player[22] != 0){
                    if(player[1] > ent[1]){
                        velocityX=48;
                    }else{
                        velocityX=-48;
                    }

                    player[13]=(short)(velocityX>>4);
                }

                break;

                case 18:
                if(ent[3] == 7){
                    // Each type 18 entity reaching state 7 adds one to eventTimer. Case 19 acts
                    // once the count is exactly 2, then bumps it to 3 so it fires only once.
                    eventTimer++;

                    ent[3]=6;

                    ent[4]=26;
                }

                continue;

                case 19:
                if(activeIndex == 6 && (flags2[11] & 0x20) == 0){
                    velocityX=0;

                    runCutscene(6);

                    flags2[11] |= 0x20;
                }

                if(eventTimer == 2){
                    eventTimer++;

                    velocityX=0;

                    // The boss is searched for only in slots after this one.
                    int bossIndex=findEntityOfType(E_BOSS,i+1);

                    short[] boss;

                    (boss=sprites[bossIndex])[3]=4;

                    boss[4]=29;

                    boss[8]=anims[29][0];

                    boss[9]=anims[29][1];

                    boss[11]=300;

                    boss[12]=300;

                    boss[7]=300;

                    boss[6]=0;

                    playSong(7);
                }

                continue;

                case 20:
                // eventTimer is shared with cases 18, 19 and 23. Type 23 sets it to 60000, which
                // case 19 never matches but this case consumes. A shield count reaching 0 ends the
                // fight. Otherwise the type 23 entity is rearmed with state 7.
                if(eventTimer > 0){
                    eventTimer=0;

                    velocityX=0;

                    int shieldIndex=findEntityOfType(E_BOSS_SHIELD,0);

                    sprites[shieldIndex][13]--;

                    shake(500);

                    playSong(7);

                    if(sprites[shieldIndex][13] == 0){
                        sprites[shieldIndex][3]=4;

                        bossDefeatTimer=10;

                        continue;
                    }

                    int timerIndex=findEntityOfType(23,0);

                    sprites[timerIndex][3]=7;

                    sprites[timerIndex][4]=25;
                }

                continue;

                case 21:case 22:
                break;

                case 23:
                if(ent[3] == 7){
                    eventTimer=60000;

                    ent[3]=6;

                    ent[4]=26;
                }

                continue;

                case 24:
                breakWall(i);

                continue;

                case 29:
                if(activeIndex == 3 && (flags2[11] & 2) == 0){
                    velocityX=0;

                    runCutscene(2);

                    flags2[11] |= 2;
                }

                continue;

                // one-time hint texts, each remembered by its own bit in flags2[11]
                case 35:
                if((flags2[11] & 0x200) == 0){
                    flags2[11] |= 0x200;

                    showMessage(getText(71),0,0,0,true,true,true,0);
                }

                continue;

                case 36:
                if((flags2[11] & 0x400) == 0){
                    flags2[11] |= 0x400;

                    showMessage(getText(70),0,0,0,true,true,true,0);

                    velocityX=0;
                }

                continue;

                case 37:
                if((flags2[11] & 0x800) == 0){
                    flags2[11] |= 0x800;

                    showMessage(getText(69),0,0,0,true,true,true,0);
                }

                continue;

                case 38:
                if((flags2[11] & 0x1000) == 0){
                    flags2[11] |= 0x1000;

                    showMessage(getText(79),0,0,0,true,true,true,0);

                    velocityX=0;
                }

                continue;

                case 40:
                if((flags2[11] & 0x4000) == 0){
                    flags2[11] |= 0x4000;

                    showMessage(getText(78),0,0,0,true,true,true,0);
                }

                continue;

                case 41:
                if((flags2[11] & 0x8000) == 0){
                    flags2[11] |= 0x8000;

                    showMessage(getText(68),0,0,0,true,true,true,0);
                }

                continue;

                case 42:
                if((flags2[11] & 0x10000) == 0){
                    flags2[11] |= 0x10000;

                    showMessage(getText(77),0,0,0,true,true,true,1);
                }

                continue;

                case 43:
                if((flags2[11] & 0x20000) == 0){
                    flags2[11] |= 0x20000;

                    showMessage(getText(74),0,0,0,true,true,true,0);
                }

                continue;

                case 44:
                // This hint, and case 45's, shows only while reward bit 1 (chest at activeIndex 1)
                // or bit 8 (activeIndex 5) is still missing from player[19].
                if((flags2[11] & 0x40000) == 0 && (player[19] & 1) == 0){
                    flags2[11] |= 0x40000;

                    showMessage(getText(72),0,0,0,true,true,true,1);
                }

                continue;

                case 45:
                if((flags2[11] & 0x80000) == 0 && (player[19] & 8) == 0){
                    flags2[11] |= 0x80000;

                    showMessage(getText(73),0,0,0,true,true,true,1);
                }

                continue;

                case 46:
                if((flags2[11] & 0x100000) == 0){
                    flags2[11] |= 0x100000;

                    showMessage(getText(75),0,0,0,true,true,true,0);
                }

                continue;

                default:
                continue;

            }

            if(player[22] == 0 && ent[3] != 4){
                hurtPlayer();
            }

        }

        // The inventory flag is one-shot: it affects a single pass and is then dropped.
        if(inventoryOpen){
            inventoryOpen=false;
        }

        // Clears awaitingRelease once the player comes within a third of helperImage's width and
        // within its height of the point (animTimer, animLoops). helperImage comes from loadWin;
        // short-circuiting reads it only when the earlier tests pass.
        if(activeIndex == 8 && awaitingRelease && Math.abs(animTimer-player[1]) < helperImage.getWidth()/3 && Math.abs(animLoops-player[2]) < helperImage.getHeight()){
            awaitingRelease=false;

            showMessage(getText(39),0,0,0,true,true,true,1);
        }

        // At activeIndex 6 the same release uses a fixed 20 pixel box on each axis.
        if(activeIndex == 6 && awaitingRelease && Math.abs(animTimer-player[1]) < 20 && Math.abs(animLoops-player[2]) < 20){
            awaitingRelease=false;

            if(sprites[0][22] == 0){
                hurtPlayer();
            }
        }

    };

    private static void loadHud(){
        int i, j;

        clockText="00:00".toCharArray();

        // Subtraction binds before the shift, so this centres the clock text. For example, a width
        // of 176 and text 50 wide give 63.
        clockTextX=screenWidth-measureChars(2,clockText,0,clockText.length) >> 1;

        i=0;

        while(i<2){
            comboCounts[i]=-49;

            digitOffsets[i]=comboCounts[i];

            for(j=0;j < digitCounts[i];j++){
                clockChars[i][j]='A';
            }

            i++;
        }

        // Any exception stops loading at that point and skips closeResource. Fields not yet
        // reached keep their earlier values.
        try{
            openResource("/hud.bin");

            cursorImage=loadImage("/hud.bin",0);

            flagImageA=loadImage("/hud.bin",1);

            checkImage=loadImage("/hud.bin",2);

            heartEmpty=loadImage("/hud.bin",3);

            // bombImage shares heartEmpty's image rather than loading its own.
            bombImage=heartEmpty;

            coinImage=loadImage("/hud.bin",5);

            bannerImage=loadImage("/hud.bin",7);

            backgroundImage=loadImage("/hud.bin",14);

            altBackgroundImage=loadImage("/hud.bin",15);

            closeResource();

            openResource("/textbox.bin");

            dialogFrameImage=loadImage("/textbox.bin",0);

            dialogFrameTiles=readResource("/textbox.bin",1);

            closeResource();

        }catch(Exception e){}

        // Centres an 82 pixel wide block: a width of 176 gives 47.
        clockX=screenWidth-82 >> 1;

        hudX=new int[4];

        hudY=new int[4];

        hudW=new int[4];

        i=0;

        while(i<3){
            hudX[i]=-baseOffsets[i];

            hudY[i]=screenHeight-baseHeights[i]-4;

            i++;
        }

        // The fourth HUD item is centred by its base offset, and its y starts below screenHeight
        // by baseHeights[3].
        hudX[3]=screenWidth-baseOffsets[3] >> 1;

        hudY[3]=screenHeight+baseHeights[3];

    };

    private static void loadMenu(){
        int item, imageIndex, i, bit;

        try{
            bgY=0;

            bgX=0;

            jitterY=0;

            jitterX=0;

            animFrame=1;

            bgSpeedX=0;

            bgSpeedY=-8;

            stage=-1;

            arrowX=-60;

            firstVisible=0;

            selectedItem=0;

            activeMenu=0;

            openResource("/menu.bin");

            selectorImage=loadImage("/menu.bin",0);

            // Images in menu.bin are read in one running sequence. Index 0 is the cursor, then 7
            // main-menu items, then one image per main, options and levels label, in that order.
            // Changing any label array's length shifts every later index.
            imageIndex=1;

            menuImages=new Image[MENU_ELEMENT_COUNT];

            item=0;

            while(item < MENU_ELEMENT_COUNT){
                menuImages[item]=loadImage("/menu.bin",imageIndex++);

                item++;
            }

            settingImages=new Image[menuLabelsMain.length];

            item=0;

            while(item < menuLabelsMain.length){
                settingImages[item]=loadImage("/menu.bin",imageIndex++);

                item++;
            }

            sizeOptionImages=new Image[menuLabelsOptions.length];

            item=0;

            while(item < menuLabelsOptions.length){
                sizeOptionImages[item]=loadImage("/menu.bin",imageIndex++);

                item++;
            }

            onOffImages=new Image[menuLabelsLevels.length];

            item=0;

            while(item < menuLabelsLevels.length){
                onOffImages[item]=loadImage("/menu.bin",imageIndex++);

                item++;
            }

            closeResource();

            bit=i=0;

            // Set bits are packed from the low end as 21 plus the bit number, and unused entries
            // stay 0. For example, settingsBits 5 gives 21, 23, then zeros.
            saveData=new byte[8];

            // one entry per bit set in settingsBits
            while(bit<8){
                if((settingsBits&1<<bit)!=0){
                    saveData[i++]=(byte)(21+bit);
                }

                bit++;
            }

        }catch(Exception e){
            // On failure every menu image is dropped, including those already loaded, and
            // closeResource is skipped.
            releaseMenu();

            return;
        }

    };

    private static void releaseMenu(){
        // References are cleared before the System.gc calls so that these images are no longer
        // reachable. System.gc is only a request to the VM.
        selectorImage=null;

        menuImages=null;

        settingImages=null;

        sizeOptionImages=null;

        onOffImages=null;

        System.gc();

        System.gc();

        System.gc();

        System.gc();

    };

    private static void loadMap(){
        try{
            openResource("/map.bin");

            mapImage=loadImage("/map.bin",0);

            mapCursorImage=loadImage("/map.bin",1);

            levelOpenImage=loadImage("/map.bin",2);

            levelClearedImage=loadImage("/map.bin",3);

            levelPerfectImage=loadImage("/map.bin",4);

            pathDotImage=loadImage("/map.bin",5);

            closeResource();

        }catch(Exception e){}
    };

    private static void releaseMap(){
        mapImage=null;

        levelClearedImage=null;

        levelPerfectImage=null;

        levelOpenImage=null;

        mapCursorImage=null;

        pathDotImage=null;

        System.gc();

        System.gc();

        System.gc();

        System.gc();

    };

    private static void loadWin(){
        try{
            openResource("/win.bin");

            helperItemImage=loadImage("/win.bin",0);

            helperImage=loadImage("/win.bin",1);

            labelImage1=loadImage("/win.bin",2);

            resultTitleImage=loadImage("/win.bin",3);

            cachedFrame8=loadImage("/win.bin",4);

            cachedFrame7=loadImage("/win.bin",5);

            labelImage3=loadImage("/win.bin",6);

            labelImage0=loadImage("/win.bin",7);

            columnImage1=loadImage("/win.bin",8);

            labelImage2=loadImage("/win.bin",9);

            loadImage("/win.bin",10);

            columnImage2=loadImage("/win.bin",11);

            closeResource();

        }catch(Exception e){}
    };
    public static int counter = 0;
    public static int currentLevel;
    public static int eventCodes;
    public static int localHudY2;
    public static boolean isFinalWin;
    public static Image flashImageAlt;
    public static Image buttonDownImage;
    public static Image cachedFrame4;

    /**
     * Drops the win and misc images, then asks for collection several times because System.gc is
     * only a hint to the VM.
     */
    private static void releaseWin() {
        resultTitleImage = null;
        columnImage1 = null;
        columnImage2 = null;
        labelImage0 = null;
        labelImage1 = null;
        labelImage2 = null;
        labelImage3 = null;
        helperItemImage = null;
        helperImage = null;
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
                introImage1 = loadImage("/intro.bin", (index - 1) << 1);
                introImage2 = loadImage("/intro.bin", ((index - 1) << 1) + 1);
            } else {
                introImage1 = loadImage("/intro.bin", (index - 1) << 1);
                introImage2 = loadImage("/intro.bin", ((index - 1) << 1) + 1);
            }
        } catch (Exception ex) {}
    }

    private static void releaseIntroFrames() {
        introImage1 = null;
        introImage2 = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }
    
    private static void loadOutroFrames() {
        try {
            openResource("/outro.bin");            
            titleImage = loadImage("/outro.bin", 0);
            
            titleImageAlt = loadImage("/outro.bin", 1);
            titleBackground = loadImage("/outro.bin", 2);
            titleBackgroundAlt = loadImage("/outro.bin", 3);

            closeResource();
        } catch (Exception ex) {}
    }
    
    private static void releaseOutroFrames() {
            titleImage=null;
            
            titleImageAlt=null;
            titleBackground=null;
            titleBackgroundAlt=null;
            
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
    private static void addScore(final int idx, final int points, final int action) {
        if (idx == 1) {
            if (digitOffsets[1] >= 1000) {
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
                        hudY[3] = screenHeight + baseHeights[3] - 1;
                    }
                }
            }
            // 1 UP
            if (idx == 1) {
                // Only the part of the score below the next thousand counts here. For example, a
                // total of 2950 plus 100 points gives 950 + 100 = 1050, which crosses the
                // boundary.
                final int belowThousand = (heroTimersA[idx] + bestScores[idx]) % 1000;

                if ((belowThousand + points) >= 1000) {
                    // The counter in sprites[0][20] is capped at sprites[0][21], but the bonus is
                    // still set when the cap is reached.
                    if (sprites[0][20] < sprites[0][21]) {
                        sprites[0][20]++;
                    }
                    bonus = 1000;
                }
            }
        }

        comboCounts[idx] = action;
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
                if (menuOpenedFrom == 1) {
                    lastScreen = 1;
                } else if (levelStats[0][11] == 0) {
                    lastScreen = 3;
                } else {
                    lastScreen = 13;
                }
                doubleTapDirection = 0;
                moveDirection = 0;
                break;
            case 12:
                duelRound = 0;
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
            musicEnabled = !musicEnabled;
            soundAllowed = true;
            debugHud = false;
            if (musicEnabled) {
                playMidi(true);
                return;
            }
            stopMidi();
            return;
        case 22:
            soundsEnabled = !soundsEnabled;
            soundAllowed = true;
            debugHud = false;
            return;
        case 24:
            vibraEnabled = !vibraEnabled;
            if (vibraEnabled) {
                vibrateFor(250);
                return;
            }
            break;
        case 25:
            lightsEnabled = !lightsEnabled;
            if (lightsEnabled) {
                lightOn();
                return;
            }
            lightOff();
            return;
        case 26:
            // The size setting cycles through 0 to 3 and wraps back to 0.
            sizeSetting++;
            if (sizeSetting > 3) {
                sizeSetting = 0;
            }
            // The back buffer is dropped so it is rebuilt with the new border. Tile set 20 skips
            // the immediate rebuild.
            if (backBuffer != null) {
                backBuffer = null;
                System.gc();
                System.gc();
                System.gc();
                System.gc();
                if (tileSet != 20) {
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
            savePrefs();
            break;
        default:
            break;
        }
    }

    /**
     * Each call starts a new game thread, and frameTicks records the start time.
     */
    public final void commandAction(final Command c, final Displayable d) {
        display.setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();
        playMidi(true);
        frameTicks = System.currentTimeMillis();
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
        frameTicks = System.currentTimeMillis();
    }

    /**
     * Fires only when the horizontal speed exceeds 128 in either direction, sprites[0][20] is
     * positive, and bit 8 of sprites[0][19] is set.
     */
    private static void breakWall(final int slot) {
        if (Math.abs(velocityX) > 128 && sprites[0][20] > 0 && (sprites[0][19] & 8) != 0) {
            final short[] explosion;
            // Position is read from the sprite before its slot is cleared on the next lines.
            final int startX = sprites[slot][1] + (velocityX > 0 ? (8) : -24);
            final int startY = sprites[slot][2] + 40;
            sprites[slot] = null;
            velocityX = 0;
            int tileIdx;
            // Converts the position to an index into mapData, with 8 units per cell and
            // mapBlocksWide cells per row. With tileShift 0, startX 100 and startY 80 give column 12
            // and row 10, which is index 10 * 45 + 12 = 462.
            tileIdx = startX >> tileShift;
            tileIdx = tileIdx / 8;
            tileIdx += ((startY >> tileShift) / 8) * mapBlocksWide;
            (explosion = createEntity(30, startX, startY, slot))[4] = 8;
            explosion[12] = 100;
            explosion[11] = 100;
            explosion[6] = 0;
            explosion[8] = animInfo[explosion[4]][0];
            explosion[9] = animInfo[explosion[4]][1];
            // The cell is replaced only when it holds this level's value from breakableBlocks, and the
            // tile map is then rebuilt from mapData.
            if (mapData[tileIdx] == breakableBlocks[tileSet]) {
                mapData[tileIdx] = brokenBlocks[tileSet];
            }
            buildTileMap();

            if (!godMode) {
                sprites[0][20]--;
            }
            // Each shot adds 500 points to slot 1 as action 6, which also advances the combo.
            addScore(1, 500, 6);
        }
    }

    private static void runCutscene(final int scene) {
        int index;
        short[] sprite;
        long startTime;
        long sleepTime;
        switch (scene) {
        case 1:
            showMessage(getText(59), 0, 0, 0, true, true, true, 0);

            showMessage(getText(28), 0, 0, 0, true, true, true, 1);

            showMessage(getText(50), 0, 0, 0, true, true, true, 0);

            showMessage(getText(30), 0, 0, 0, true, true, true, 1);

            showMessage(getText(54), 0, 0, 0, true, true, true, 0);

            showMessage(getText(58), 0, 0, 0, true, true, true, 0);

            showMessage(getText(25), 0, 0, 0, true, true, true, 1);

            return;
        case 3:
            showMessage(getText(17), 0, 0, 0, true, true, true, 2);

            showMessage(getText(45), 0, 0, 0, true, true, true, 1);

            showMessage(getText(18), 0, 0, 0, true, true, true, 2);

            showMessage(getText(40), 0, 0, 0, true, true, true, 1);

            return;
        case 4:
            showMessage(getText(19), 0, 0, 0, true, true, true, 2);

            showMessage(getText(44), 0, 0, 0, true, true, true, 1);

            showMessage(getText(16), 0, 0, 0, true, true, true, 2);

            return;
        case 5:
            showMessage(getText(47), 0, 0, 0, true, true, true, 0);

            showMessage(getText(33), 0, 0, 0, true, true, true, 1);

            showMessage(getText(55), 0, 0, 0, true, true, true, 0);

            showMessage(getText(27), 0, 0, 0, true, true, true, 1);

            showMessage(getText(51), 0, 0, 0, true, true, true, 0);

            showMessage(getText(43), 0, 0, 0, true, true, true, 1);

            showMessage(getText(48), 0, 0, 0, true, true, true, 0);

            showMessage(getText(42), 0, 0, 0, true, true, true, 1);

            return;
        case 2:
            final int frames = 12;
            showLine = true;
            // Sets the starting offsets for a 12-frame animation in which offsets 1 and 3 each
            // move 4 per frame, 48 in total.
            lineCoords[0] = (14 * 14) << tileShift;
            lineCoords[1] = 55 << tileShift;
            lineCoords[2] = lineCoords[0];
            lineCoords[3] = 63 << tileShift;
            startTime = System.currentTimeMillis();
            for (int frame = frames; frame > 0; frame--) {
                repaintNow();
                if ((sleepTime = 50L - (System.currentTimeMillis() - startTime)) <= 0L) {
                    sleepTime = 1L;
                }
                try {
                    Thread.sleep((int) sleepTime);
                } catch (final Exception ex) {}
                startTime = System.currentTimeMillis();
                Thread.yield();
                lineCoords[1] += 4;
                lineCoords[3] += 4;
            }
            vibrateFor(100);
            showMessage(getText(24), 0, 0, 0, true, true, true, 1);
            showLine = false;
            // Searches downward from slot 249 for the sprite of type 13. The loop has no lower
            // bound, so such a sprite must exist, or the search indexes below 0.
            for (index=249; sprites[index]==null||sprites[index][0]!=E_CHEST2; index--);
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
            showMessage(getText(29), 0, 0, 0, true, true, true, 1);

            return;
        case 7:
            showMessage(getText(21), 0, 0, 0, true, true, true, 1);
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
                    helperItemImage=loadImage("/win.bin", 0);                    
                    helperImage=loadImage("/win.bin", 1);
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
            falling=true;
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
            
            showMessage(getText(35), 0, 0, 0, true, true, true, 1);
            
            return;
        case 8:
            showMessage(getText(49), 0, 0, 0, true, true, true, 0);

            showMessage(getText(37), 0, 0, 0, true, true, true, 1);

            showMessage(getText(56), 0, 0, 0, true, true, true, 0);

            showMessage(getText(11), 0, 0, 0, true, true, true, 3);

            showMessage(getText(36), 0, 0, 0, true, true, true, 1);

            showMessage(getText(15), 0, 0, 0, true, true, true, 3);

            showMessage(getText(23), 0, 0, 0, true, true, true, 1);

            showMessage(getText(14), 0, 0, 0, true, true, true, 3);

            showMessage(getText(20), 0, 0, 0, true, true, true, 1);

            showMessage(getText(10), 0, 0, 0, true, true, true, 3);

            showMessage(getText(57), 0, 0, 0, true, true, true, 0);

            showMessage(getText(12), 0, 0, 0, true, true, true, 3);

            showMessage(getText(52), 0, 0, 0, true, true, true, 0);

            showMessage(getText(13), 0, 0, 0, true, true, true, 3);

            showMessage(getText(31), 0, 0, 0, true, true, true, 1);

            return;
        case 6:
            showMessage(getText(32), 0, 0, 0, true, true, true, 1);
            gameOver = true;

            // Same unbounded downward search, this time for a sprite of type 16.
            for (index=249; sprites[index]==null||sprites[index][0]!=E_BOSS; index--);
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
            showMessage(getText(26), 0, 0, 0, true, true, true, 1);
            showMessage(getText(76), 0, 0, 0, true, true, true, 1);
            return;
        }
    }

    private static void handleDeath() {
        if (duelRound > 0) {
            playSong(6);
            nextState = 14;
            
            statValues = new int[4];
            statValues[0] = 0;
            statValues[1] = 0;
            // 2 * 60 * 30 = 3600, the same value lastScore receives below.
            statValues[2] = 2 * 60 * 30;
            statValues[3] = 0;

            heroTimersA[1] = 0;
            heroTimersA[0] = 0;
            lastScore = 3600;
            velocityY = 0;
            velocityX = 0;
            arrowX = 0;
            stage = 0;
            panelY = 0;
            panelX = 0;
            return;
        }
        
        if(debugHud){
            soundsEnabled=true;
            musicEnabled=true;
        }
        
        showMessage(getText(94), 0, 0, 0, true, true, true, 1);
        showOverlay = true;

        repaintNow();
        nextState = 13;        
                
        playMidi(true);
        
        
    }

    /**
     * Takes one unit from player[20] unless godMode is on, and reverses the horizontal speed. The
     * rest of the reaction runs only when player[22] is not already 2, so repeated hits during
     * that phase do not restart it.
     */
    private static void hurtPlayer() {
        final short[] player = sprites[0];
        if (!godMode) {
            player[20]--;
        }
        vibrateFor(250);
        spawnParticles(0, player[1], player[2], 2, 0);
        if (player[22] != 2) {
            player[22] = 2;
            player[23] = 3000;
            if (player[20] < 0) {
                // soundsEnabled is forced on only for this playSong call while debugHud is set,
                // then restored.
                final boolean savedSoundsOn = soundsEnabled;
                if (debugHud) {
                    soundsEnabled = true;
                }
                playSong(6);
                soundsEnabled = savedSoundsOn;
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
            velocityY = 0;
            player[14] = 0;
        }

        levelStats[flags2[10]][6]++;
    }

    /**
     * pauseMenuOpen keeps nested calls from reopening the menu while the message is showing.
     */
    private static void showPause() {
        if (!pauseMenuOpen) {
            pauseRequested = false;
            paused = true;
            pauseMenuOpen = true;
            stopMidi();
            textChars = null;
            
            showMessage(getText(97), cH >> 1, cW - 20, 40, true, false, false, -1);
            
            // The argument passed to playMidi when music resumes depends on whether state is 2 or
            // 13.
            if(state==2 || state==13){
                 playMidi(true);
            }else{
                 playMidi(false);
            }
            pauseRequested = false;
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
            pauseRequested = true;
            stopMidi();
        }
    }

    public final void showNotify() {
        // Repaints only after a hide has set pauseRequested.
        if (pauseRequested) {
            repaintNow();
        }
    }
}
