import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One canvas drives the whole game: it runs its own loop thread and handles commands, but nearly
 * all state is static, so only one instance is meaningful at a time.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   public static TheMidlet midlet;
   public static Display display;
   public static GameCanvas instance;
   /**
    * Shared between the UI thread and the game thread, hence volatile.
    */
   public static volatile boolean running = true;
   public static volatile boolean running2 = false;
   /**
    * Null means no loop thread exists; start() spawns one only when this is null, and stop()
    * clears it so a later start() can spawn a new one.
    */
   public static volatile Thread gameThread = null;
   public static long flags;
   public static boolean dirty;
   public static volatile boolean busy;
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
   public static String playerName;
   public static int progress = 0;
   public static String statusText;
   public static int hudX2;
   public static int screenWidth;
   public static int screenHeight;
   public static int screenWidth2;
   public static int screenHeight2;
   public static int mode;
   public static boolean levelCompleted;
   public static int[] flags2;
   public static int[][] levelStats;
   public static int frameCount2;
   public static long keyPressTime;
   public static int cameraX;
   public static int cameraY2;
   public static boolean redrawAll = false;
   public static int mapColumns = 72;
   public static int mapRows = 8;
   public static int bytesPerRow = 45;
   public static int hudRows = 6;
   public static int mapCols = 64;
   public static int mapHeight = 64;
   public static int mapWidth = 0;
   public static int cellHeight = 0;
   public static final int[] colorSteps;
   public static final byte[] fontData;
   public static final byte[] hudSizes;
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
   public static Graphics bufferGraphics;
   public static Image backgroundImage;
   public static int bufferX;
   public static int bufferY;
   public static int bufferWidth;
   public static int bufferHeight;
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
   public static int bonusTimer;
   public static int bonusType;
   public static int bonusValue;
   public static int bonusFrame;
   public static Image bonusImage;
   public static int menuSelection;
   public static int menuScroll;
   public static int menuTop;
   public static int menuItemCount;
   public static boolean menuChanged;
   public static Random random;
   public static long timerStart;
   public static int currentSound;
   public static int soundCount;
   public static byte[][] soundData;
   public static int[] soundDurations;
   public static String soundFile;
   public static Player musicPlayer;
   public static Player soundPlayer;
   public static int currentMusic;
   public static final String[] musicFiles;
   public static short[][] entities;
   public static int entityCount;
   public static int playerX;
   public static int playerY;
   public static int playerSpeedX;
   public static int playerSpeedY;
   public static int playerFrame;
   public static int playerDirection;
   public static int playerState;
   public static final int[][] animationFrames;
   public static int animationTick;
   public static Image playerImage;
   public static Image enemyImage;
   public static int enemyCount;
   public static Image hudImage;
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
   public static int tileRows;
   public static int animationCount;
   public static boolean levelLoaded;
   public static int[] keyStates;
   public static boolean keyLeft;
   public static boolean keyRight;
   public static boolean keyUp;
   public static boolean keyDown;
   public static boolean keyFire;
   public static boolean canJump;
   public static boolean jumping;
   public static boolean falling;
   public static boolean climbing;
   public static int jumpTimer;
   public static short[][] particles;
   public static Image debrisImage;
   public static Image dustImage;
   public static Image sparkImage;
   public static int maxParticles;
   public static int particleTimer;
   public static int particleSpawnRate;
   public static final byte[][] enemyWidths;
   public static final byte[][] enemyHeights;
   public static byte[] levelData;
   public static int[] scoreThresholds;
   public static boolean bossActive;
   public static boolean gameOver;
   public static short[] playerData;
   public static int score;
   public static int bestScore;
   public static int lives;
   public static int coins;
   public static final byte[] bonusPattern;
   public static final int[] difficultyDelays;
   public static int spawnDelay;
   public static int spawnInterval;
   public static boolean hintShown;
   public static boolean tutorialShown;
   public static boolean dialogOpen;
   public static int[] helpLines;
   public static int[] infoLines;
   public static char[] helpText;
   public static char[] infoText;
   public static int textScroll;
   public static int textLineCount;
   public static int textPage;
   public static int[] pageStarts;
   public static final char[] dashChars;
   public static Image[] menuIcons;
   public static String[] menuItems;
   public static int[][] menuBounds;
   public static short[] itemIds;
   public static boolean[] itemUnlocked;
   public static int itemCount;
   public static final int[] tipTextIds;
   public static char[][] tips;
   public static Image logoImage;
   public static Image titleImage;
   public static Image splashImage;
   public static byte[] splashData;
   public static Image buttonImage;
   public static Image buttonPressedImage;
   public static Image frameImage;
   public static Image cursorImage;
   public static int flashTimer;
   public static final int[][] dialogLayouts;
   public static final int[] rankSteps;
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
   public static Image coinImage;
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
   public static int menuHighlight;
   public static boolean soundAllowed;
   public static boolean musicEnabled;
   public static boolean soundsEnabled;
   public static boolean vibraEnabled;
   public static boolean flashEnabled;
   public static boolean invulnerable;
   public static boolean settingsChanged;
   public static int sizeSetting;
   public static int backSetting;
   public static int settingsBits;
   public static int volume;
   public static byte[] saveBuffer;
   public static int[] softkeyCodes;
   public static boolean waitingForRelease;
   public static char[][] strings;
   public static int[] stringOffsets;
   public static DataInputStream archiveStream;
   public static int archiveEntry;
   public static String archiveName;
   public static int archiveOffset;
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
   public static byte[] decodeBuffer;
   public static int decodeIndex;
   public static int decodeLength;

   static {
      int[] spriteWidths = {56, 33, 28};
      int[] spriteHeights = {103, 72, 42};
      colorSteps = new int[]{8, 9, 7};
      fontData = new byte[]{60, 34, 48};
      hudSizes = new byte[]{35, 35, 49};
      tileShift = 0;
      layoutPositions = new short[][]{new short[0], new short[0], new short[0]};
      layoutSizes = new short[][]{new short[0], new short[0], new short[0]};
      layoutExtras = new short[][]{new short[0], new short[0], new short[0]};
      timers = new int[]{0, 0, 0, 0, 0};
      lastTick = 0L;
      effectCapacity = 5;
      effectCount = 0;
      effectCursor = 0;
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
      // soundData gets soundCount slots, but initialize() reads only soundDurations.length chunks
      // (8), so slots 8 and 9 stay null.
      soundCount = 10;
      soundDurations = new int[]{0, 0, 0, 0, 0, 2300, 3242, 2211};
      soundFile = "/sfx.bin";
      // Starts at -1, outside the index range of musicFiles.
      currentMusic = -1;
      musicFiles = new String[]{"/joe_gravo.mid", "/joe_gravo2.mid", "/joe_gravo3.mid", "/joe_gravoM.mid"};
      animationFrames = new int[][]{{80, 81}, {55, 56, 57, 58, 60}, {29, 30}};
      animationTick = 0;
      hudImage = null;
      loading = false;
      pauseImage = null;
      arrowImage = null;
      keyStates = new int[]{0, 0, 0, 0};
      keyLeft = false;
      keyRight = false;
      keyUp = false;
      keyDown = false;
      keyFire = false;
      canJump = true;
      jumping = false;
      falling = false;
      climbing = false;
      jumpTimer = 0;
      // Sizes the particles array in initialize(), so it must be set before that runs.
      maxParticles = 30;
      enemyWidths = new byte[][]{{83, 14, 21, 56, 23, 24}, {6, 7, 9, 13, 54, 59}, {2, 6, 9, 10, 31, 33}};
      enemyHeights = new byte[][]{{102, 13, 20, 57, 16, 15}, {4, 5, 8, 12, 33, 71}, {1, 5, 7, 8, 34, 41}};
      // Ascending, with Integer.MAX_VALUE last, so no int score exceeds the final entry.
      scoreThresholds = new int[]{0, 83, 185, 352, 787, Integer.MAX_VALUE};
      bonusPattern = new byte[]{10, 16, 20, 14, 19, 18, 14, 15, 13, 15, 17, 6, 7, 11, 0, 7, 6, 2, 15, 5, 6, 15, 3, 11, 13, 1,
            18, 11, 4, 20, 11, 10, 20};
      difficultyDelays = new int[]{750, 500, 250};
      // Starts from the middle entry: delay 3 * 500 = 1500, interval 500.
      spawnDelay = 3 * difficultyDelays[1];
      spawnInterval = difficultyDelays[1];
      dialogOpen = false;
      dashChars = "-".toCharArray();
      itemCount = 0;
      int[] bonusTextIds = {158, 159, 160, 161, 162};
      int[] levelTextIds = {163, 174, 177, 178, 179, 180, 181, 182, 183, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 175,
            176};
      tipTextIds = new int[]{106, 105, 108, 104, 103, 107, 109};
      dialogLayouts = new int[][]{{0, 2}, {3, 2}, {3, 2}, {3, 2}};
      rankSteps = new int[]{7, 14, 21, 28, 35};
      rankColors = new int[]{6341647, 11524879, 15918608, 13465359, 13904134};
      rankTimer = 0;
      inputPositions = new int[]{0, 0};
      inputScroll = new int[]{0, 0};
      inputBlink = new int[]{0, 0};
      inputChar = new int[]{0, 0};
      inputLastKey = new int[]{-1, -1};
      inputKeyCount = new int[]{0, 0};
      inputKeyTime = new int[]{0, 0};
      inputLengths = new int[]{3, 5};
      // Buffer lengths come from inputLengths (3 and 5 chars); every per-input array above has
      // exactly two entries, one per input.
      inputBuffers = new char[][]{new char[inputLengths[0]], new char[inputLengths[1]]};
      activeInput = 0;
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
      sizeOptionNames = new String[]{"/setting_full", "/setting_1", "/setting_2", "/setting_3"};
      onOffNames = new String[]{"/setting_on", "/setting_off"};
      menuPressedItem = -1;
      // 160 is 0x80 | 0x20. initialize() then ORs in 0x10, 8, 1 and 4, giving 189, which leaves
      // bit 2 clear.
      settingsBits = 160;
      volume = 50;
      softkeyCodes = new int[]{-1, -4};
      waitingForRelease = false;
      archiveEntry = -1;
      // 91 entries, one per whole degree from 0 to 90, scaled so 90 degrees gives 255; for example
      // entry 30 is 127, about half of 255.
      sineTable = new int[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99,
            103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
            180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
            232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254, 254,
            254, 254, 254, 255};
      // 0xFFFF, the low 16 bits.
      colorMask = 65535;
      "|$$$}rstuvwxyz{$$$$$$$>?@ABCDEFGHIJKLMNOPQRSTUVW$$$$$$XYZ[\\]^_`abcdefghijklmnopq".toCharArray();
   }

   // Loads a font from /font.bin, optionally replacing its palette with the given RGB colours.
   private static void loadFont(int fontIndex, int[] palette) {
      try {
         byte[] header;
         // Each font owns two chunks: chunk 2n holds the image header and pixels, and chunk 2n+1
         // is passed to initFont. For example, font 2 uses chunks 4 and 5. An empty first chunk
         // skips the font silently.
         if ((header = readChunk("/font.bin", fontIndex << 1)).length > 0) {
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
            initFont(fontIndex, image, new ByteArrayInputStream(readChunk("/font.bin", (fontIndex << 1) + 1)), true);
         }
      } catch (Exception e1) {
         // Any failure is only printed; initFont is then not reached for this font.
         e1.printStackTrace();
      }
   }

   public GameCanvas(TheMidlet theMidlet, Display theDisplay) {
      int[] circleOffsets = {0, -32, 9, -30, 18, -25, 25, -18, 30, -9, 32, 0, 30, 9, 25, 18, 18, 25, 9, 30, 0, 32, -9, 30, -18,
            25, -25, 18, -30, 9, -32, 0, -30, -9, -25, -18, -18, -25, -9, -30};
      midlet = theMidlet;
      display = theDisplay;
      instance = this;
      state = 0;
      busy = false;
      dirty = false;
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

   private void initialize() {
      RecordStore store = null;
      int noSaveData = 0;
      try {
         (store = RecordStore.openRecordStore("game", true)).getRecord(1);
         closeStore(store);
      } catch (Exception e1) {
         closeStore(store);
         noSaveData = 1;
      }
      // Must come before reading the size, because full-screen mode changes what getWidth and
      // getHeight report.
      setFullScreenMode(true);
      screenWidth = screenWidth2 = getWidth();
      screenHeight = screenHeight2 = getHeight();
      // Text must be loaded before any getText call below.
      loadText("/text.bin");
      setTextMode(3);
      openArchive("/font.bin");
      loadFont(0, new int[]{16711935, 16776960});
      loadFont(1, new int[]{16711935, 16776960});
      loadFont(2, new int[]{16711935, 0, 16777215, 11915263});
      closeArchive();
      saveIcon = loadImage("/disketa.png", -1);
      settingsBits |= 0x10;
      settingsBits |= 8;
      settingsBits |= 1;
      settingsBits |= 4;
      // Indices used here: 0 and 1 hold the halves of the first-run time, 2 is bumped on every
      // start, 10 is the last level and the low 9 bits of 11 are cleared after loading.
      flags2 = new int[12];
      for (int i2 = 0; i2 < flags2.length; i2++) {
         flags2[i2] = 0;
      }
      // 11 levels with 12 values each. Entry 11 of level 0 decides whether newGame asks before
      // resetting and which menu item comes first.
      levelStats = new int[11][];
      for (int i2 = 0; i2 < 11; i2++) {
         levelStats[i2] = new int[12];
         for (int i3 = 0; i3 < 12; i3++) {
            levelStats[i2][i3] = 0;
         }
      }
      if (noSaveData != 0) {
         playerName = String.valueOf(getText(137));
         long currentTimeMillis = System.currentTimeMillis();
         // Splits the 64-bit time into two ints: the high word by shifting, the low word by
         // truncation, since & ~0L keeps every bit.
         flags2[0] = (int) (currentTimeMillis >> 32);
         flags2[1] = (int) (currentTimeMillis & ~0L);
         musicEnabled = (settingsBits & 2) > 0;
         soundsEnabled = (settingsBits & 1) > 0;
         volume = 50;
         vibraEnabled = (settingsBits & 0x10) > 0;
         flashEnabled = (settingsBits & 8) > 0;
         invulnerable = false;
         sizeSetting = 0;
         backSetting = 0;
      }
      mode = 20;
      // Finds log2(8): starting from 1, 8>>1 = 4 and 8>>2 = 2 both exceed 1, and 8>>3 = 1 stops
      // the loop, leaving 3.
      tileShift = 1;
      while (8 >> tileShift > 1) {
         tileShift++;
      }
      initScreenTables();
      // layout tables are stored as percentages of the screen height
      for (int i2 = 0; i2 < 3; i2++) {
         for (int i3 = 0; i3 < layoutPositions[i2].length; i3++) {
            // Multiplies before dividing to keep integer precision; for example 25 on a 320-high
            // screen becomes 80. This overwrites the table in place, so it must run only once.
            // layoutExtras is not scaled.
            layoutPositions[i2][i3] = (short) (layoutPositions[i2][i3] * screenHeight / 100);
            layoutSizes[i2][i3] = (short) (layoutSizes[i2][i3] * screenHeight / 100);
         }
      }
      entities = new short[250][];
      short[] player;
      (player = createEntity(0, mapCols, mapHeight, 0))[10] = 0;
      player[12] = 30;
      player[11] = 30;
      player[8] = 29;
      player[9] = 29;
      // newGame repeats these two assignments on entities[0], so both places must stay in step.
      player[21] = invulnerable ? (short) 5 : (short) 1;
      player[19] = invulnerable ? (short) 31 : (short) 0;
      cameraTop = 0;
      cameraLeft = 0;
      cameraTargetY = 0;
      cameraTargetX = 0;
      particles = new short[maxParticles][];
      particleCount = 0;
      try {
         openArchive("/particle.bin");
         sparkImage = loadImage("/particle.bin", 0);
         dustImage = loadImage("/particle.bin", 1);
         debrisImage = loadImage("/particle.bin", 2);
         closeArchive();
      } catch (Exception e1) {}
      resetParticles();
      infoText = getText(93);
      infoLines = wrapText(infoText, '\0', screenWidth2 - 16, 80, 1);
      levelCompleted = false;
      nextState = 5;
      state = 5;
      menuSelection = 0;
      loading = true;
      // The loading screen is painted with state 5 before the slow steps, and the short sleep lets
      // the paint happen.
      redraw();
      try {
         Thread.sleep(1L);
      } catch (Exception e1) {}
      advanceLoading(10);
      new Command(String.valueOf(getText(125)), 2, 1);
      new Command(String.valueOf(getText(123)), 4, 1);
      advanceLoading(10);
      // Runs after the first-run defaults, so saved values override them.
      loadSavedData();
      advanceLoading(10);
      flags2[11] &= ~0x1ff;
      menuDepth = 0;
      menuStartItem = levelStats[0][11] != 0 ? 0 : 1;
      // One row per 21 pixels, less one; for example 320 / 21 = 15, giving 14 rows.
      menuVisibleRows = screenHeight2 / 21 - 1;
      selectedLevel = flags2[10];
      // Moves to the next level when the last one is done; the < 10 check keeps the index within
      // the 11 levels.
      if (levelStats[selectedLevel][11] > 0 && flags2[10] < 10) {
         selectedLevel++;
      }
      int step = 0;
      advanceLoading(10);
      flags2[2]++;
      random = new Random();
      // A fixed seed gives the same random sequence on every run.
      random.setSeed(700020007L);
      advanceLoading(10);
      soundData = new byte[soundCount][];
      advanceLoading(10);
      tips = new char[tipTextIds.length][];
      for (int i3 = 0; i3 < tips.length; i3++) {
         // Reads text ids 103 to 109 in order, not in the order listed in tipTextIds.
         tips[i3] = getText(103 + i3);
      }
      advanceLoading(10);
      openArchive(soundFile);
      for (int i3 = 0; i3 < soundDurations.length; i3++) {
         soundData[i3] = readChunk(soundFile, i3);
      }
      closeArchive();
      advanceLoading(10);
      menuTimer = 0;
      menuAnimation = 0;
      menuPage = 1;
      menuItem = 0;
      menuOffset = -8;
      gameOver = false;
      loading = false;
      soundAllowed = 0 == askQuestion(getText(83), null, 2);
      helpText = getText(93);
      helpLines = wrapText(helpText, '\0', screenWidth2 - 16, 80, 1);
      // The bits are re-read here so that loaded settings win. Declining turns both off without
      // touching settingsBits.
      if (soundAllowed) {
         soundsEnabled = (settingsBits & 1) != 0;
         musicEnabled = (settingsBits & 2) != 0;
         setSound(true);
      } else {
         soundsEnabled = false;
         musicEnabled = false;
      }
      state = 0;
      flags = System.currentTimeMillis();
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
            for (int i1 = 0; i1 < levelStats.length; i1++) {
               levelStats[i1][1] = 0;
               levelStats[i1][3] = 0;
               levelStats[i1][0] = 0;
               levelStats[i1][2] = 0;
            }
         }
      }
      for (int i1 = 0; i1 < levelStats.length; i1++) {
         levelStats[i1][11] = 0;
      }
      entities[0][21] = invulnerable ? (short) 5 : (short) 1;
      entities[0][19] = invulnerable ? (short) 31 : (short) 0;
      flags2[11] = 0;
      selectedLevel = 0;
      flags2[10] = 0;
      nextState = 1;
   }

   public static synchronized void stop() {
      stopMusic();
      freeResources();
      // Cleared so that a later start() creates a fresh thread; the gc calls are only requests to
      // the VM.
      gameThread = null;
      System.gc();
      System.gc();
      System.gc();
      System.gc();
   }
}
