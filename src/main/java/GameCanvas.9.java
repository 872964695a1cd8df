import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static TheMidlet midlet;
    public static GameCanvas instance;
    public static volatile boolean running2 = false;
    public static volatile Thread gameThread = null;
    public static boolean paused;
    public static volatile int state;
    public static int nextState = -1;
    public static int lastScreen = -1;
    public static int hintTimer = 0;
    public static int timerMode = 0;
    public static int hudX2;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenWidth2;
    public static int mode;              // Currently loaded tile set (20 = none)
    public static boolean levelCompleted;
    public static int[] flags2;
    public static int mapColumns = 72, mapRows = 8, bytesPerRow = 45, hudRows = 6;
    public static int mapCols = 64, mapHeight = 64;
    public static int mapWidth = 0;
    public static int cellHeight = 0;
    public static int tileShift;
    public static byte[][] levelData;    // 64 bytes per tile
    public static byte[] mapData;        // One byte per map cell
    public static Image backBuffer;
    public static Image tileSheet;
    public static int frameCounter;
    public static short[][] sprites;
    public static int entityFrom, entityTo;
    public static Image joeImage;
    public static Image arrowImageA;
    public static Image arrowImageB;
    public static Image[] frameImages;
    public static short[][] animInfo;
    public static short[][][] animHitboxes; // animHitboxes[anim][frame][6 values]
    public static Image cursorImage2;
    public static int eventTimer;
    public static boolean allowPass;
    public static short[][] effects;
    public static int effectCount;
    public static int cursorVisible;
    public static final byte[][] tileGroupA, floorPatterns;
    public static byte[] patternBuffer;  // Bits 8-11 of tileFlags for the tiles listed in tileGroupA and floorPatterns
    public static short[] tileFlags;
    public static int velocityX;
    public static int cameraY;
    public static int airTime;
    public static int facing;
    public static int[] charWidths;
    public static char[] cachedText;
    public static int deathTimer2;
    public static char[] clockText;      // Timer text as "MM:SS"
    public static int[] heroTimersA;
    public static int[] bestScores;
    public static int[] elapsedTimes;
    public static int[] digitOffsets;
    public static int[] comboCounts;
    public static int comboIndex;
    public static long elapsedTime2;     // Timer in milliseconds
    public static int lastScore;
    public static int lastMinute;
    public static int activeIndex;
    public static int bonusTimer;
    public static byte[] bitData;        // Source buffer for readPackedInts()
    public static int bitOffset;         // Byte offset of the current record
    public static int bitIndex2;         // Column index inside the current record

    private void loadAnimations(int animSet) {
        // Release previous animation caches
        if (frameImages != null){
        	frameImages=null;
        }
        if (animHitboxes != null){
			animHitboxes = null;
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
            String levelFile = "";
            setBitData(cfg);
            int prevSheet = 0;  // sequence number of the first image in the open file
            int[] dims;
            animHitboxes = new short[(dims = readPackedInts()).length][][];
            animInfo = new short[dims.length][];
            frameImages = new Image[dims.length];
            for (int r=0;r<dims.length;r++) {
                int seq = dims[r];
                if (seq==0) {
                    // Animation 0 is built from joe.bin once and reused
                    byte[] imgData;
                    // The short-circuit keeps joe.bin from being read again once joeImage exists,
                    // so later sets reuse the same rotated images.
                    if (joeImage==null && (imgData = readResource("/joe.bin", -1)).length>0) {
                        // The first byte times 3 gives the header offset. Width and height follow
                        // as big-endian 16-bit values, and pixel data starts 5 bytes after that
                        // offset.
                        int imgOff = (imgData[0]&0xFF)*3;
                        int w=((imgData[imgOff+1]&0xFF)<<8)+(imgData[imgOff+2]&0xFF);
                        int h=((imgData[imgOff+3]&0xFF)<<8)+(imgData[imgOff+4]&0xFF);
                        arrowImageA = buildRotatedImage(imgData, 1, imgOff, w, h, imgData, imgOff+5, 0,  15, 6);
                        arrowImageB = buildRotatedImage(imgData, 1, imgOff, w, h, imgData, imgOff+5, 90, 15, 6);
                        joeImage=arrowImageA;
                    }
                    frameImages[0]=joeImage;
                } else {
                    if (seq==1) {
                        levelFile="/lall.bin";
                        prevSheet=seq;
                        openResource(levelFile);
                    } else if (seq==10) {
                        addDelay(10);
                        levelFile="/hero.bin";
                        prevSheet=seq;
                        openResource(levelFile);
                    } else if (seq==18) {
                        addDelay(10);
                        levelFile="/l"+(animSet+1)+".bin";
                        prevSheet=seq;
                        openResource(levelFile);
                    } else if (seq==25 && animSet==2) {
                        levelFile="/l2.bin";
                        prevSheet=seq-7;
                        openResource(levelFile);
                    } else if (seq==28 && animSet==2) {
                        levelFile="/l3.bin";
                        prevSheet=21;
                        openResource(levelFile);
                    }
                    // The index inside the open file counts from its first image. For example, seq
                    // 12 loads image 2 of hero.bin, and in set 2, seq 25 loads image 7 of l2.bin.
                    // Each seq must also be less than the number of animations, since it indexes
                    // frameImages directly.
                    frameImages[seq]=loadImage(levelFile, seq-prevSheet);
                }
            }
            closeResource();
            // The columns below are consumed strictly in file order: sizes, d3, frame counts, d0,
            // d1, anchor x, anchor y, then six hitbox columns. Reordering these reads shifts every
            // later value.
            int[] d2 = readPackedInts();
            animInfo[0] = new short[5];
            for (int k = 1; k < d2.length; k++) {
                // Three fixed values, then one x/y pair per count in d2; d2[k] of 2 gives 7
                // shorts.
                animInfo[k] = new short[3+(d2[k]<<1)];
            }
            int[] d3=readPackedInts();
            for (int k = 0; k < d3.length; k++) animInfo[k][2]=(short)d3[k];
            int[] frameCounts=readPackedInts();
            for (int k = 1; k < frameCounts.length;k++) {
                animHitboxes[k]=new short[frameCounts[k]][];
            }
            int[] d0=readPackedInts();
            for (int k = 0; k < d0.length; k++) animInfo[k][0]=(short)d0[k];
            int[] d1=readPackedInts();
            for (int k = 0; k < d1.length; k++) animInfo[k][1]=(short)d1[k];
            // Anchor x/y pairs, stored flat across all animations
            int animNum0=0;
            int[] d4=readPackedInts();
            int[] d5=readPackedInts();
            animInfo[0][3]=0; animInfo[0][4]=0;
            // Animation 0 takes both of its first two values from the joe image height, overriding
            // what d0 and d1 wrote.
            animInfo[0][0]=(short)joeImage.getHeight();
            animInfo[0][1]=(short)joeImage.getHeight();
            // Anchor pairs are taken in order across animations 1 and up, so d4 and d5 must each
            // hold at least the sum of d2[1..] entries. Animation 0 takes none.
            for (int k = 1; k < animInfo.length;k++) {
                int lim = (animInfo[k].length-3) >> 1;
                for (int n=0;n<lim;n++) {
                    animInfo[k][3+(n<<1)]=(short)d4[animNum0];
                    animInfo[k][4+(n<<1)]=(short)d5[animNum0];
                    animNum0++;
                }
            }
            int[][] d6=new int[6][];
            for (int k=0;k<6;k++){
                d6[k]=readPackedInts();
            }
            int offs=0;
            // Hitboxes follow the same flat order, one entry per frame across animations 1 and up.
            // animHitboxes[0] stays null.
            for (int k=1;k<animHitboxes.length;k++) {
                for (int n=0;n<animHitboxes[k].length;n++) {
                    animHitboxes[k][n]=new short[6];
                    animHitboxes[k][n][0]=(short)d6[0][offs];
                    animHitboxes[k][n][1]=(short)d6[1][offs];
                    animHitboxes[k][n][2]=(short)d6[2][offs];
                    animHitboxes[k][n][3]=(short)d6[3][offs];
                    animHitboxes[k][n][4]=(short)d6[4][offs];
                    animHitboxes[k][n][5]=(short)d6[5][offs];
                    offs++;
                }
            }
       
            } catch (Exception ex) {
        }
      
    }

    private static void setBitData(byte[] data) {
        bitData = data;
        bitOffset = 0;
        bitIndex2 = 0;
    }

    // Reads one column of a packed record. A record holds a value count, a column
    // count, two flag bits per column (signed, 16-bit) and then the columns' values.
    private static int[] readPackedInts() {
        int pos     = bitOffset;
        byte[] blob = bitData;
        int bitPos  = bitIndex2;
        if(pos > blob.length) return null;
        // Count and column number are signed bytes, so a record holds at most 127 values and 127
        // columns.
        byte count     = blob[pos++];
        byte columns   = blob[pos++];
        // Two flag bits per column, four columns per byte. Column i uses bits 0x80 and 0x40
        // shifted right by 2*(i%4) in byte i/4, so five columns need two bytes.
        byte[] nibbles = new byte[columns + 3 >>> 2];
        for (int i = 0; i < nibbles.length; i++) nibbles[i] = blob[pos++];
        // Skip the columns before the current one (1 or 2 bytes per value)
        int valBits = 0;
        for (int i = 0; i < bitPos; i++) {
            valBits += (nibbles[i >>> 2] & (0x40 >>> ((i % 4) << 1))) != 0 ? 2 : 1;
        }
        // Each earlier column holds count values, so the sum of their value widths times count
        // skips them. With count 3 and one wide column before, readPos lands 6 bytes past the flag
        // bytes.
        int readPos = pos + valBits * count;
        boolean isSigned = (nibbles[bitPos >>> 2] & (0x80 >>> ((bitPos % 4) << 1))) != 0;
        boolean isWide   = (nibbles[bitPos >>> 2] & (0x40 >>> ((bitPos % 4) << 1))) != 0;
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
        if (bitPos >= columns-1) { bitIndex2 = 0; bitOffset = readPos; }
        else bitIndex2++;
        return result;
    }

    private static void loadObjects(int level) {
        // Release previous map objects
        for (int r = 1; r < sprites.length; r++){
			sprites[r]=null;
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
        int iax = 0;
        int slot = 0;
        while(iax < obj.length) {
            // The shift applies to the whole little-endian sum, since + binds tighter than <<.
            int cx = ((obj[iax+2]&0xFF)<<8)+(obj[iax+1]&0xFF) << tileShift;
            int cy2 = ((obj[iax+4]&0xFF)<<8)+(obj[iax+3]&0xFF) << tileShift;
            short[] ent;
            // Type 15 marks the hero start and reuses sprites[0] instead of creating an entity.
            if(obj[iax] != 15){ ent=createEntity(obj[iax], cx, cy2, slot); }else{ ent=sprites[0]; }
            // A null entity stops the whole load, and objects after it are not placed.
            if(ent == null) {
                return;
            }
			switch(obj[iax]) {
                case 1:
                    // With hintTimer set, type 1 becomes type 2 with its animation and, like type
                    // 2, reserves two extra slots.
                    if(hintTimer > 0){ent[0]=2; ent[4]=6; slot+=2;}else ent[4] = 7;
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
                    if (mode!=0) ent[6] = 0;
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
                       if(mode==1) ent[2]-=8;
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
                    if(obj[iax] == 11) ent[1]+=8;
                    break;
                case 13:
                       ent[12]=3000; ent[11]=3000;
                       ent[10]=1;
                       ent[4]=24;
                       ent[3]=0; ent[13]=(short)3;
                       break;
                case 14:
                       ent[12]=1000; ent[11]=1000;
                       if(activeIndex==0) { ent[4]=-1; break; }
                       ent[4]=9;
                       break;
                case 15: // hero start
                    mapCols = cx;  mapHeight = cy2;
                    sprites[0][1] = (short)cx;
                    sprites[0][2] = (short)cy2;
                    break;
                case 16:
                       ent[12]=500; ent[11]=500;
                       ent[10]=2;
                       ent[4]=24;
                       ent[3]=0; ent[13]=(short)1;
                       break;
                case 17:
                       ent[12]=500; ent[11]=500;
                       ent[10]=3;
                       ent[4]=24;
                       ent[5]=6;
                       ent[3]=0; ent[13]=(short)3;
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
                    int idx2 = getTileIndex((footY >> tileShift) * mapWidth + (footX >> tileShift));
                    // A tile whose flag field (bits 8 to 13) is 1 stops the drop. If the foot tile
                    // already is one, y snaps back to its 8-pixel boundary.
                    if(((tileFlags[idx2]&0x3f00)>>8)==1) {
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
            iax+=5;slot++;

        }

    }

    private static void releaseLevelData(){
        frameImages = null;
        animHitboxes = null;
        animInfo = null;
        cursorImage2 = null;
        tileFlags = null;
        levelData = null;
        mapData = null;
        patternBuffer = null;
 		// 20 matches no tile set, so the next loadLevel reloads tiles, flags and patterns.
 		mode = 20;
        System.gc(); System.gc(); System.gc(); System.gc();
        System.gc(); System.gc(); System.gc(); System.gc();
    }

    private void loadLevel(int mapId) {

        cachedText = getText(93);
        charWidths = wrapText(cachedText, (char)0, screenWidth2-16, 80 , 1);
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
        int currentMap = (mapId==7?2:mapId >> 2);  if(mapId==10) currentMap=0;
        if(currentMap != mode) { loadAnimations(currentMap); }
            try {
                if (currentMap!=mode) {
                    cursorImage2=null;
                    cursorImage2=loadImage("/loop.bin", currentMap);
                   openResource("/tile.bin");
                   tileSheet = loadImage("/tile.bin", currentMap*3);
                }
                addDelay(10);
                
                airTime = 0; facing = 0; heroTimersA[0]=0; bestScores[0]=0; heroTimersA[1]=0; bestScores[1]=0; comboIndex=0 ; deathTimer2 = 0; elapsedTimes[0]=elapsedTimes[1]= 0; digitOffsets[0]=digitOffsets[1]= -49; comboCounts[0]=comboCounts[1]= -49;  flags2[11] &= ~2; flags2[11] &= ~32;  flags2[11] &= ~4; flags2[11] &= ~256;  cameraY = 0; velocityX = 0;
                short[] heroAlias;
                heroAlias = sprites[0];
                heroAlias[14] = 0; heroAlias[13] = 0; heroAlias[18] = 0; heroAlias[17] = 0; heroAlias[16] = 0; heroAlias[15] = 0;
                // Countdown start: timerMode 3 gives 120000 ms, other modes 62000 ms while the
                // text shows 01:00. timerMode 2 starts from zero like the no-hint case.
                if(hintTimer > 0 && timerMode != 2) {
                    clockText = (timerMode==3 ? "02:00".toCharArray() : "01:00".toCharArray());
                    elapsedTime2 = (timerMode==3 ? 120000L : 62000L);
                    lastMinute = (timerMode==3 ? 2 : 1);
                    lastScore = (timerMode==3 ? 120 : 62);
                } else {
                    clockText = "00:00".toCharArray();
                    elapsedTime2 = 0L;
                    lastMinute = 0;
                    lastScore = 0;
                }
                if(currentMap!=mode){
                    tileFlags = null;
                    int ix = 0;
                    byte[] compiledTab = readResource("/tile.bin", currentMap*3+1);

                    // The first byte is the tile count (signed, so at most 127). Each tile then
                    // takes a low and a high byte; 0x05, 0x01 gives 0x0105, whose flag field is 1.
                    tileFlags = new short[compiledTab[ix++]];
                    for (int oih = 0; oih < tileFlags.length; oih++) {
                        tileFlags[oih] = 0; tileFlags[oih] |= (short) compiledTab[ix++] & 255; tileFlags[oih] |= ((short) compiledTab[ix++] << 8);
                    }

                }
                addDelay(10);
                // Rebuild the tile data from 8-byte rows interleaved across mapRows tiles
                if(currentMap!=mode) {
                    int ix = 0;
                    byte[] pixels = readResource("/tile.bin", currentMap*3+2);
                    mapColumns = pixels[ix++];
                    mapRows = pixels[ix++];
                    // Rounds the tile count up to whole bands. With mapColumns 10 and mapRows 4
                    // this is 3 bands of 256 bytes, and the padding tiles 10 and 11 are read but
                    // dropped by the tj check.
                    int TILE_BYTES = 64 * mapRows * ((mapColumns+mapRows-1) / mapRows);
                    int offset = 0;
                    levelData = null;
                    byte[] toff2=new byte[8];
                    levelData=new byte[mapColumns][]; for (int o=0;o<mapColumns;o++) levelData[o]=new byte[64];
                    // Tiles are stored in bands of mapRows tiles. A band holds row 0 of each of
                    // its tiles, then row 1, and so on, 8 bytes per row. With mapRows 4, offset 40
                    // is band 0, tile 1, row 1, copied to bytes 8 to 15.
                    while(offset != TILE_BYTES) {
                        for(int oih = 0; oih < 8; oih++) {
                            toff2[oih] = pixels[ix++];
                        }
                        int sc = offset / (64 * mapRows)*mapRows;
                        int tj = sc + offset % (8 * mapRows) / 8;
                        if(tj < mapColumns) {
                            System.arraycopy(toff2, 0, levelData[tj], offset % (64 * mapRows) / (8 * mapRows) * 8, 8);
                        }
                        offset += 8;
                    }
                    
                }
                addDelay(10);
                addDelay(10);

                int ix = 0;
                byte[] pixels2 = readResource("/mmap.bin", mapId);
                bytesPerRow = pixels2[ix++];
                hudRows = pixels2[ix++];
                int idx = 0;
                mapData=null;
                mapData = new byte[bytesPerRow*hudRows ];
                while (idx!=bytesPerRow*hudRows) {
                    mapData[idx++] = pixels2[ix++];
                }
                // Map sizes are 8 times the cell counts.
                mapWidth = bytesPerRow*8 ; cellHeight = hudRows*8 ;

                addDelay(10);
                addDelay(10);

            } catch (Exception e) {}
        // Map 9 uses a separate entity range, 100 to 150.
        if(mapId != 9) {
            entityFrom = 1; entityTo = 20;
        } else { entityFrom = 100; entityTo = 150; }
        	cursorVisible = 0;
        if(mode != currentMap) {
            patternBuffer = null;
            // Built only when the set changes, from the tileFlags just loaded for currentMap.
            patternBuffer = new byte[tileGroupA[currentMap].length+floorPatterns[currentMap].length];
            for(int oih = 0; oih < tileGroupA[currentMap].length; oih++) {
                patternBuffer[oih] = (byte)((tileFlags[tileGroupA[currentMap][oih]]&0xF00)>>8);
            }
            for(int oih = 0; oih < floorPatterns[currentMap].length; oih++) {
                patternBuffer[tileGroupA[currentMap].length+oih] = (byte)((tileFlags[floorPatterns[currentMap][oih]]&0xF00)>>8);
            }
        }
        // mode is updated only here, after every "currentMap != mode" test above, so all of them
        // compare against the previously loaded set. Moving this earlier would skip reloading
        // tiles, flags and patterns.
        mode  = currentMap;
        
        for(int r = 1; r < sprites.length; r++){
        	sprites[r]=null;
        }
        System.gc(); System.gc(); System.gc(); System.gc();
        loadObjects(mapId);
        addDelay(10);
        // Read after loadObjects, which resets and places the hero. rebuildView also needs the
        // start position set by type 15.
        allowPass = ( sprites[0][19]&2)!=0;
        rebuildView( sprites[0][1], sprites[0][2]);
        bonusTimer = 5000;
        enqueueCommand(11, 100, 11, false, 1, -1, -1, -1);
    }

    // Fills free effect slots with one entry per (dx, dy) pair of the chosen pattern
    private static void spawnPattern(int obstacleType, int centerX, int topY, int laneScheme, int hideFlag) {
        int frameCount = 0;
        short[] offsets = null;
        int z = 0;
        switch(obstacleType){
        case 0:
            frameCount=4;
            // Offsets are (dx, dy) pairs, one per spawned entry, so frameCount is half the array
            // length.
            offsets = new short[]{-2, 2, -1, 3, 1, 3, 2, 2};
            z=0;
            break;
        case 1:
            frameCount=2;
            offsets = new short[]{-2, 1, -1, 2};
            z=1;
            break;
        case 2:
            frameCount=3;
            offsets = new short[]{-2, 2, 0, 3, 2, 2};
            z=2;
            break;
        case 3:
            frameCount=5;
            offsets = new short[]{-2, -4, -3, -2, -4, 0, -3, 2, -2, 4};
            z=2;
            break;
        case 4:
            frameCount=5;
            offsets = new short[]{1, -3, 2, -2, 3, 0, 2, 2, 1, 3};
            z=0;
            break;
        case 5:
            frameCount=3;
            offsets = new short[]{-2, 4, 0, 4, 2, 4};
            z=1;
            break;
        default:
            break;
        }
        int cn = 0;
        for(int r = 0; r < effectCount; r++) {
            if(effects[r] == null) {
                effects[r] = new short[8];
                short[] fx;
                (fx = effects[r])[0] = (short)obstacleType;
                fx[1] = (short)centerX;
                fx[2] = (short)topY;
                // Only the x offset is mirrored, and only for laneScheme 6.
                fx[3] = (short)(laneScheme==6?-offsets[cn<<1]:(int)offsets[cn<<1]);  // mirrored when laneScheme is 6
                fx[4] = offsets[(cn<<1)+1];
                fx[5] = 500;
                fx[7] = (short)hideFlag;
                fx[6] = (short)z;
                // Stops after frameCount entries. If free slots run out first, fewer entries are
                // spawned.
                if(++cn == frameCount) {
                    return;
                }
            }
        }
    }
}
