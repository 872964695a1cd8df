import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {

    public static TheMidlet midlet;
    public static volatile boolean running2 = false;
    public static volatile Thread gameThread = null;

    public static boolean busy;
    public static volatile boolean repaintPending;
    public static boolean drawing;


    public static volatile int state;           // ID of the active state
    public static int nextState = -1;          // Target state during a transition
    public static int counter = 0;


    public static int timerMode = 0;


    public static int lives = 0;


    public static int frameCounter2;


    public static int frameCount;


    public static int screenWidth;
    public static int stage;


    // Game variables
    public static int[] flags;


    public static int frameCount2;

    public static int boardWidth = 72;
    public static int cellSize = 8;
    public static int mapWidth = 45;
    public static int mapHeight2 = 6;
    public static int x = 64;
    public static int y = 64;
    public static int mapWidth2 = 0;
    public static int mapHeight = 0;
    public static final byte[] stageValues = {60, 34, 48};
    public static int tileShift = 0;
    public static byte[][] mapData;
    public static byte[] tileMap;
    public static Image tileSheet;
    public static int layerCount;
    public static Image[] frameImages;
    public static Image bgImage;
    public static int enterPayment;
    public static short[][] sprites;
    public static int cursorRow;
    public static int lastSpriteIndex;
    public static Image alphaImage;
    public static Image alphaImageAlt;
    public static Image[] spriteImages;
    public static short[][] frameTable;
    public static short[][][] animationTable;
    public static Image gaugeImage;
    public static int alarmTimer;
    public static boolean hasKey = false;
    public static short[][] effects2;
    public static int maxEffects = 30;
    public static int dragState;
    public static final byte[][] letterTable = {{83, 14, 21, 56, 23, 24}, {6, 7, 9, 13, 54, 59}, {2, 6, 9, 10, 31, 33}};
    public static final byte[][] letterTable2 = {{102, 13, 20, 57, 16, 15}, {4, 5, 8, 12, 33, 71}, {1, 5, 7, 8, 34, 41}};
    public static byte[] textBytes;
    public static short[] tileTypes;
    public static int heroVelocity;
    public static int budget;
    public static int airTime;
    public static int collisionSide;
    public static char[] charBuffer;
    public static char[] charBuffer2;
    public static int flashTimer = 0;
    public static char[] timeText;

    public static int lastValues[] = {0, 0};
    public static int accumulated[] = {0, 0};
    public static int padHeight[] = {0, 0};
    public static int barPosition[] = {0, 0};
    public static int barTarget[] = {0, 0};


    public static int bonusCount = 0;


    public static long elapsedMillis2 = 0;


    public static int bonusCount2 = 0;


    public static int secondsDisplay = 0;


    public static int cooldown = 0;

    public static int currentMenu;
    public static int startTimer;


    public void loadObjects(int params) {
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

        byte[] data = readBytes("/obj.bin", params);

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
                    x = objX;
                    y = objY;
                    sprites[0][1] = (short) (objX);
                    sprites[0][2] = (short) (objY);
                    break;
                case 1:
                    if (counter > 0) {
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
                    if (currentMenu == 0) {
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
        tileMap = null;
        alphaImageAlt = null;
        alphaImage = null;
        textBytes = null;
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


    public final void loadLevel(int param) {
        charBuffer = null;
        charBuffer2 = null;
        // Both state fields are set before flushRepaint and the short sleep.
        nextState = 19;
        state = 19;
        enterPayment = 0;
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
        int set = ((param == 7)) ? 2 : (param >> 2);
        if (param == 10) // Level 10 uses stage 0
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

            bonusCount = 0;

            flashTimer = 0;

            padHeight[0] = 0;
            padHeight[1] = 0;
            barPosition[0] = -61;
            barPosition[1] = -61;
            barTarget[0] = -61;
            barTarget[1] = -61;
            // Clears the 2, 0x20, 4 and 0x100 bits of flags[11] and leaves the rest.
            flags[11] &= ~2;
            flags[11] &= ~0x20;
            flags[11] &= ~4;
            flags[11] &= ~0x100;

            budget = 0;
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
            if (counter > 0 && timerMode != 2) {
                timeText = timerMode == 3 ? "02:00".toCharArray() : "01:00".toCharArray();
                elapsedMillis2 = timerMode == 3 ? (120 * 1000) : (1000 * 62);
                cooldown = timerMode == 3 ? 2 : 1;
                bonusCount2 = timerMode == 3 ? (120) : 62;
                secondsDisplay = timerMode == 3 ? (120) : 62;
            } else {
                timeText = "00:00".toCharArray();
                elapsedMillis2 = 0;
                cooldown = 0;
                bonusCount2 = 0;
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
                int pos = 0, idx = 0;
                byte[] data = readBytes("/tile.bin", set * 3 + 2);
                boardWidth = data[idx++];
                cellSize = data[idx++];
                // Each column takes 64 bytes, and the last block is padded to a whole number of
                // cellSize columns. boardWidth 72 with cellSize 8 gives 64*8*9 = 4608 bytes. A
                // cellSize of 0 divides by zero.
                int total = 64 * cellSize * ((boardWidth + cellSize - 1) / cellSize);
                int n = 0;
                mapData = null;
                byte[] block = new byte[8];
                mapData = new byte[boardWidth][];
                for (int i = 0; i < boardWidth; i++) {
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
                    // Strips for padding columns past boardWidth are read and dropped.
                    if (col < boardWidth) {
                        System.arraycopy(block, 0, mapData[col], ((n % (64 * cellSize)) / (8 * cellSize)) * 8, 8);
                    }
                }
            }
            addProgress(10);

            // LOADS THE LAYERS OF THE BACKGROUND.     
            // Determine number and ID of the first image to load of the stage.
            int imageIndex = 0;
            // param 0-3 and 10 load five layers from image 0. param 4-6 load three from image 5,
            // and the rest load three from image 8.
            if (param > 3 && param != 10) {
                if (param <= 6) {
                    layerCount = 3;
                } else {
                    layerCount = 3;
                }
            } else {
                layerCount = 5;
            }

            if (param > 3 && param != 10) {
                if (param > 6) {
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
            int p = 0;
            byte[] data = readBytes("/mmap.bin", param);
            int q;
            mapWidth = data[p++];
            mapHeight2 = data[p++];
            q = 0;
            tileMap = null;
            tileMap = new byte[mapWidth * mapHeight2];
            while (q != mapWidth * mapHeight2) {
                tileMap[q++] = data[p++];
            }

            // Map size in tiles.
            mapWidth2 = mapWidth * 8;
            mapHeight = mapHeight2 * 8;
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
        }

        if (param != 9) {
            cursorRow = 1;
            lastSpriteIndex = 20;
        } else {
            cursorRow = 100;
            lastSpriteIndex = 150;
        }
        dragState = 0;

        // Only rebuilt when the stage differs from the last one loaded.
        if (stage != set) {
            textBytes = null;
            // The set must be 0-2, because both letter tables have three rows.
            textBytes = new byte[letterTable[set].length + letterTable2[set].length];
            for (int k = 0; k < letterTable[set].length; k++) {
                // Each text byte is bits 8-11 of the listed tile type. This uses the tileTypes
                // just loaded, so it has to stay after that load.
                textBytes[k] = (byte) ((tileTypes[letterTable[set][k]] & 0xF00) >> 8);
            }
            for (int k = 0; k < letterTable2[set].length; k++) {
                textBytes[letterTable[set].length + k] = (byte) ((tileTypes[letterTable2[set][k]] & 0xF00) >> 8);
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
        loadObjects(param);
        addProgress(10);
        // Read only after loadObjects has reset and positioned sprite 0.
        hasKey = (sprites[0][19] & 2) != 0;
        // The start position comes from the type 15 record. Without one, sprite 0 keeps its
        // previous coordinates.
        initTheWorld(sprites[0][1], sprites[0][2]);
        startTimer = 5000;
        enqueueTransition(11, 100, 11, false, 1, -1, -1, -1);
    }


    // Spawns particles of the given type.
    public static void addEffect(int t, int param2, int param, int param3, int param4) {
        // This local hides the static counter field. It holds the number of particles to spawn.
        int counter = 0;
        short[] effect = null;
        int effectCategory = 0;
        // Each array lists one (x speed, y speed) pair per particle. A t outside 0-5 leaves effect
        // null, which throws once a free slot is found.
        switch (t) {
            case 0:
                counter = 4;
                effect = new short[]{(short) -2, (short) 2, (short) -1, (short) 3, (short) 1, (short) 3, (short) 2, (short) 2};
                effectCategory = 0;
                break;
            case 1:
                counter = 2;
                effect = new short[]{(short) -2, (short) 1, (short) -1, (short) 2};
                effectCategory = 1;
                break;
            case 2:
                counter = 3;
                effect = new short[]{(short) -2, (short) 2, (short) 0, (short) 3, (short) 2, (short) 2};
                effectCategory = 2;
                break;
            case 3:
                counter = 5;
                effect = new short[]{(short) -2, (short) -4, (short) -3, (short) -2, (short) -4, (short) 0, (short) -3, (short) 2, (short) -2, (short) 4};
                effectCategory = 2;
                break;
            case 4:
                counter = 5;
                effect = new short[]{(short) 1, (short) -3, (short) 2, (short) -2, (short) 3, (short) 0, (short) 2, (short) 2, (short) 1, (short) 3};
                effectCategory = 0;
                break;
            case 5:
                counter = 3;
                effect = new short[]{(short) -2, (short) 7, (short) 0, (short) 7, (short) 2, (short) 7};
                effectCategory = 1;
                break;
        }// --end-- switch
        int counter2 = 0;
        // Particles only go into free slots. With fewer free slots than counter, fewer particles
        // spawn and nothing reports it.
        for (int k = 0; k < maxEffects; k++) {
            if (effects2[k] == null) {
                effects2[k] = new short[8];
                effects2[k][0] = (short) t;
                effects2[k][1] = (short) param2;
                effects2[k][2] = (short) param;
                // Direction 6 mirrors the horizontal speed.
                effects2[k][3] = ((short) (param3 == 6 ? -effect[counter2 << 1] : effect[counter2 << 1]));
                effects2[k][4] = effect[(counter2 << 1) + 1];
                // Slot layout: 0 type, 1-2 position, 3-4 speed, 5 starts at 500, 6 category, 7
                // param4.
                effects2[k][5] = (short) (500);
                effects2[k][7] = (short) param4;
                effects2[k][6] = (short) effectCategory;
                if (++counter2 == counter) {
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
     * @param state New state of the sprite.
     */
    public static final void setPlayerState(int state) {
        short[] spr = sprites[0];
        // Repeating the current state keeps the running animation untouched.
        if (spr[3] == state) {
            return;
        }
        spr[3] = ((short) state);
        // State 5 keeps the current frame fields. Other states restart at frame 0 with a timer
        // from frameTable row state + 5, so state 2 reads row 7.
        if (state != 5) {
            spr[6] = 0;
            spr[7] = frameTable[state + 5][4];
        }
    }


}
