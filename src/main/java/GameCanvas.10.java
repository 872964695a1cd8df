import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that holds all game state in static fields, so every helper reads and writes the same
 * copy. The class is also the thread body and the command handler.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static TheMidlet midlet;

    public static GameCanvas instance;

    /**
     * Declared volatile because these are read and written from more than one thread.
     */
    public static volatile boolean running2=false;

    public static volatile Thread gameThread=null;

    public static boolean paused;

    public static boolean debugMode=false;

    public static int hintTimer=0;

    public static int screenWidth;

    public static int screenHeight;

    public static int screenWidth2;

    public static int mode;

    public static int[] flags2;

    public static int frameCount2;

    public static int bytesPerRow=45;

    public static int hudRows=6;

    public static int mapCols=64;

    public static int mapRows=64;

    public static int mapWidth=0;

    public static int cellHeight=0;

    public static int tileShift;

    public static int cacheOffsetX;

    public static Graphics bufferGraphics;

    public static short[][] sprites;

    public static int entityFrom;

    public static int entityTo;

    public static Image flagImageA;

    public static Image cursorImage;

    public static short[][] animInfo;

    public static int targetX;

    public static int targetY;

    public static int eventTimer;

    public static int bossDefeatTimer;

    public static boolean allowPass;

    public static boolean keyBack;

    public static boolean awaitingRelease;

    public static int transitState;

    public static int transitTimer;

    public static boolean airborne;

    public static boolean inventoryOpen;

    public static int velocityX;

    public static int cameraY;

    public static int bounceTimer;

    public static final byte[] hitOffsets;

    public static Image arrowImage2;

    public static Image checkImage;

    public static Image cursorIcon;

    public static byte[] dialogText;

    public static Image coinImage;

    public static Image heartEmpty;

    public static Image bombImage;

    public static int clockX;

    public static char[] clockText;

    public static int clockY;

    public static int[] digitOffsets;

    public static int[] comboCounts;

    public static final int[] digitCounts;

    public static char[][] clockChars;

    public static final int[] baseOffsets;

    public static final int[] hudOffsetY;

    public static int[] hudX;

    public static int[] hudY;

    public static int[] hudW;

    public static Image iconA;

    public static Image iconB;

    public static Image iconC;

    public static Image flashIcon;

    public static Image iconHighlight;

    public static Image dotImage;

    public static int activeIndex;

    public static Image cachedFrame0;

    public static Image cachedFrame1;

    public static Image cachedFrame2;

    public static Image cachedFrame3;

    public static Image flagImageD;

    public static Image cachedFrame5;

    public static Image cachedFrame6;

    public static Image bulletSprite;

    public static Image arrowImage;

    public static Image cachedFrame7;

    public static Image cachedFrame8;

    public static int exitFrame;

    public static int exitTimer;

    public static int animTimer;

    public static int animLoops;

    public static Image bossImage;

    public static Image altBackgroundImage;

    public static Image cursorImage3;

    public static final String[] menuLabelsMain;

    public static final String[] menuLabelsOptions;

    public static final String[] menuLabelsLevels;

    public static Image[] digitImages;

    public static Image[] itemImages;

    public static Image[] menuIconsLevels;

    public static Image[] effectImages;

    public static int animFrame;

    public static int bgY;

    public static int cursorDX;

    public static int bgX;

    public static int stage;

    public static int jitterX;

    public static int jitterY;

    public static int pauseTimer;

    public static int colCount;

    public static int activeMenu;

    public static int arrowX;

    public static int menuCounter;

    public static int menuMask;

    public static byte[] saveData;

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
        int i, c;
        short[][] d;

        i=startIndex;
        c=0;
        d=sprites;

        while((i<MAX_ENTITY_COUNT)&&(d[i] == null || d[i][E_TYPE] != entityType)){
            i++;
        }

        c=i<MAX_ENTITY_COUNT?1:0;

        return c!=0?i:-1;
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
    private static void setEntityState(int state){
        short[] e;

        e=sprites[E_PLAYER];

        if(e[E_STATE]==state){
            return;
        }

        e[E_STATE]=(short)state;

        if(state != S_ATTACK2){
            e[E_FRAME]=0;

            e[E_FRAME_TIMER]=animInfo[state+5][4];
        }
    };

    /**
     * Runs once over slots entityFrom..entityTo inclusive. Empty slots and slots where checkHit is
     * negative are skipped. Cases that end in break fall through to updatePlayer below; cases that
     * continue do not.
     */
    private void updateEntities(){
        int i;
        short[] player, s, d[];
        int[] hits;

        i=entityFrom;

        player=sprites[E_PLAYER];

        d=animInfo;

        // hitOffsets holds triples, so hits gets one entry per triple. Only indices 0-2 and 7-9
        // are read below.
        hits=new int[hitOffsets.length/3];

        for(;i <= entityTo;i++){
            if((s=sprites[i]) == null || checkHit(i) < 0){
                continue;
            }

            switch(s[0]){

                case 1:case 2:case 28:
                {
                    // Pickups react only while player[14] is above 6 or the inventory flag is set.
                    if(player[14] <= 6 && !inventoryOpen){
                        continue;
                    }

                    spawnPattern(s[0]==2?5:0,s[1],s[2],2,i);

                    short kind=s[0];

                    sprites[i]=null;

                    airborne=true;

                    // cameraY is kept at 16 times player[14] here and in the other bounces: -8
                    // gives -128, -18 gives -288, -12 gives -192.
                    cameraY=-128;

                    player[14]=-8;

                    setEntityState(7);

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

                        addText(text,0,0,0,true,true,true,0);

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

                                created[8]=d[28][0];

                                created[9]=d[28][1];

                                created[12]=150;

                                created[11]=150;

                                repaintNow();

                                runCutscene(4);

                                created[5]=6;

                                // Slot i is still filled here because slideSpriteTo works on it by
                                // index. It is cleared only after the text.
                                slideSpriteTo(i,player[1]-screenWidth2,12);

                                addText(getText(41),0,0,0,true,true,true,1);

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
                s[6]=0;

                s[7]=d[3][4];

                velocityX=192;

                // player[13] keeps velocityX divided by 16 through an arithmetic shift: 192 gives
                // 12, 48 gives 3, -48 gives -3.
                player[13]=(short)(velocityX>>4);

                player[14]=0;

                continue;

                case 4:
                // Types 4 and 5 differ only in where spawnPattern starts: from this slot, or from
                // slot 0.
                spawnPattern(5,s[1],s[2],2,i);

                sprites[i]=null;

                advanceTimer(0,1,-1);

                continue;

                case 5:
                spawnPattern(0,s[1],s[2],2,0);

                sprites[i]=null;

                advanceTimer(0,1,-1);

                continue;

                case 6:
                if(player[14] > 6){
                    s[6]=0;

                    s[7]=d[6][4];

                    airborne=true;

                    bounceTimer=5;

                    cameraY=-288;

                    player[14]=-18;

                    setEntityState(7);

                    if(mode == 1){
                        spawnPattern(2,s[1],s[2],2,i);
                    }
                }

                continue;

                case 7:case 8:case 9:case 13:
                {
                    // Only type 13 reads its hit count from s[13]. Types 7, 8 and 9 are always
                    // treated as one hit.
                    short hp=1;

                    if(checkHit(i) >= 0 && (player[14] > 4 || inventoryOpen)){
                        int multiHit=0;

                        if(s[0] == 13){
                            hp=s[13];

                            multiHit=1;
                        }

                        if(hp == 1){
                            advanceTimer(1,250,4);

                            airborne=true;

                            cameraY=-128;

                            player[14]=-8;

                            setEntityState(7);

                            short x=s[1];

                            short y=s[2];

                            if(multiHit != 0){
                                s[13]--;

                                s[3]=4;

                                s[7]=100;

                                // This writes into the shared animInfo row, so every entity using
                                // row s[4] sees the new timer value.
                                d[s[4]][4]=100;

                                velocityX=0;

                                triggerEffect(7);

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

                            created[8]=d[created[4]][0];

                            created[9]=d[created[4]][1];

                            continue;
                        }

                        // A multi-hit enemy that survives loses one point and pushes the player
                        // back with velocityX -80.
                        if(hp > 1){
                            s[13]--;

                            s[3]=0;

                            s[12]=1000;

                            airborne=true;

                            cameraY=-192;

                            player[14]=-12;

                            velocityX=-80;
                        }

                        continue;
                    }

                    if(player[22] == 0 && s[3] != 4){
                        updatePlayer();
                    }

                    continue;
                }

                case 10:
                collectHits(i,hits);

                if(transitState == 0){
                    // && binds tighter than ||. The step is skipped when none of hits 7-9 is 1, or
                    // when the player is not moving right.
                    if(hits[7] != 1 && hits[8] != 1 && hits[9] != 1 || velocityX <= 0){
                        continue;
                    }

                    // transitState 2 means the player entered through a type 10 passage, and 1
                    // means through a type 12. Each one is left only from the same state, moving
                    // the opposite way.
                    targetX=s[1]+64;

                    targetY=s[2]+16;

                    transitState=2;

                    setPassage(true,0);

                    continue;
                }

                if(hits[0] != 1 && hits[1] != 1 && hits[2] != 1 || transitState != 2 || velocityX >= 0){
                    continue;
                }

                transitState=0;

                setPassage(false,0);

                continue;

                case 11:
                collectHits(i,hits);

                if(hits[7] != 1 && hits[8] != 1 && hits[9] != 1){
                    // Only a fast move (speed above 92) in the passage's own direction starts the
                    // 36-tick transit. State 3 is reached from state 1, and state 4 from state 2.
                    if(!airborne && velocityX < -92 && transitState == 1){
                        transitState=3;

                        player[1]=(short)(s[1]+4);

                        player[3]=1;

                        transitTimer=36;
                    }

                    continue;
                }

                if(!airborne && velocityX > 92 && transitState == 2){
                    transitState=4;

                    player[1]=s[1];

                    player[3]=1;

                    transitTimer=36;
                }

                continue;

                case 12:
                collectHits(i,hits);

                if(transitState == 0){
                    if(hits[7] != 1 && hits[8] != 1 && hits[9] != 1 || velocityX >= 0){
                        continue;
                    }

                    targetX=s[1]-44;

                    targetY=s[2]+16;

                    transitState=1;

                    setPassage(true,1);

                    continue;
                }

                if(hits[7] != 1 && hits[8] != 1 && hits[9] != 1 || transitState != 1 || velocityX <= 0){
                    continue;
                }

                transitState=0;

                setPassage(false,1);

                continue;

                case 14:
                // At activeIndex 4 the exit stays shut until keyBack is set. The message is shown
                // once. At activeIndex 8 it stays shut silently while awaitingRelease is set.
                if(activeIndex == 4 && !keyBack){
                    if((flags2[11] & 0x100) == 0){
                        addText(getText(38),0,0,0,true,true,true,1);

                        flags2[11] |= 0x100;
                    }

                    continue;
                }

                if(activeIndex == 8 && awaitingRelease){
                    continue;
                }

                finishLevel();

                if(hintTimer > 0){
                    activeMenu=0;
                }else{
                    activeMenu=5;
                }

                arrowX=0;

                animTimer=screenWidth2;

                animLoops=20;

                exitTimer=0;

                exitFrame=0;

                continue;

                case 16:case 17:
                // Types 16 and 17 push the player away from their x while player[22] is non-zero.
                // They break instead of continuing, so updatePlayer below runs only when
                // player[22] is 0.
                if(player[22] != 0){
                    if(player[1] > s[1]){
                        velocityX=48;
                    }else{
                        velocityX=-48;
                    }

                    player[13]=(short)(velocityX>>4);
                }

                break;

                case 18:
                if(s[3] == 7){
                    // Each type 18 entity reaching state 7 adds one to eventTimer. Case 19 acts
                    // once the count is exactly 2, then bumps it to 3 so it fires only once.
                    eventTimer++;

                    s[3]=6;

                    s[4]=26;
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

                    boss[8]=d[29][0];

                    boss[9]=d[29][1];

                    boss[11]=300;

                    boss[12]=300;

                    boss[7]=300;

                    boss[6]=0;

                    triggerEffect(7);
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

                    vibrate(500);

                    triggerEffect(7);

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
                if(s[3] == 7){
                    eventTimer=60000;

                    s[3]=6;

                    s[4]=26;
                }

                continue;

                case 24:
                handleThrower(i);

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

                    addText(getText(71),0,0,0,true,true,true,0);
                }

                continue;

                case 36:
                if((flags2[11] & 0x400) == 0){
                    flags2[11] |= 0x400;

                    addText(getText(70),0,0,0,true,true,true,0);

                    velocityX=0;
                }

                continue;

                case 37:
                if((flags2[11] & 0x800) == 0){
                    flags2[11] |= 0x800;

                    addText(getText(69),0,0,0,true,true,true,0);
                }

                continue;

                case 38:
                if((flags2[11] & 0x1000) == 0){
                    flags2[11] |= 0x1000;

                    addText(getText(79),0,0,0,true,true,true,0);

                    velocityX=0;
                }

                continue;

                case 40:
                if((flags2[11] & 0x4000) == 0){
                    flags2[11] |= 0x4000;

                    addText(getText(78),0,0,0,true,true,true,0);
                }

                continue;

                case 41:
                if((flags2[11] & 0x8000) == 0){
                    flags2[11] |= 0x8000;

                    addText(getText(68),0,0,0,true,true,true,0);
                }

                continue;

                case 42:
                if((flags2[11] & 0x10000) == 0){
                    flags2[11] |= 0x10000;

                    addText(getText(77),0,0,0,true,true,true,1);
                }

                continue;

                case 43:
                if((flags2[11] & 0x20000) == 0){
                    flags2[11] |= 0x20000;

                    addText(getText(74),0,0,0,true,true,true,0);
                }

                continue;

                case 44:
                // This hint, and case 45's, shows only while reward bit 1 (chest at activeIndex 1)
                // or bit 8 (activeIndex 5) is still missing from player[19].
                if((flags2[11] & 0x40000) == 0 && (player[19] & 1) == 0){
                    flags2[11] |= 0x40000;

                    addText(getText(72),0,0,0,true,true,true,1);
                }

                continue;

                case 45:
                if((flags2[11] & 0x80000) == 0 && (player[19] & 8) == 0){
                    flags2[11] |= 0x80000;

                    addText(getText(73),0,0,0,true,true,true,1);
                }

                continue;

                case 46:
                if((flags2[11] & 0x100000) == 0){
                    flags2[11] |= 0x100000;

                    addText(getText(75),0,0,0,true,true,true,0);
                }

                continue;

                default:
                continue;

            }

            if(player[22] == 0 && s[3] != 4){
                updatePlayer();
            }

        }

        // The inventory flag is one-shot: it affects a single pass and is then dropped.
        if(inventoryOpen){
            inventoryOpen=false;
        }

        // Clears awaitingRelease once the player comes within a third of bulletSprite's width and
        // within its height of the point (animTimer, animLoops). bulletSprite comes from loadWin;
        // short-circuiting reads it only when the earlier tests pass.
        if(activeIndex == 8 && awaitingRelease && Math.abs(animTimer-player[1]) < bulletSprite.getWidth()/3 && Math.abs(animLoops-player[2]) < bulletSprite.getHeight()){
            awaitingRelease=false;

            addText(getText(39),0,0,0,true,true,true,1);
        }

        // At activeIndex 6 the same release uses a fixed 20 pixel box on each axis.
        if(activeIndex == 6 && awaitingRelease && Math.abs(animTimer-player[1]) < 20 && Math.abs(animLoops-player[2]) < 20){
            awaitingRelease=false;

            if(sprites[0][22] == 0){
                updatePlayer();
            }
        }

    };

    private static void loadHud(){
        int i, imageIndex;

        clockText="00:00".toCharArray();

        // Subtraction binds before the shift, so this centres the clock text. For example, a width
        // of 176 and text 50 wide give 63.
        clockY=screenWidth-measureChars(2,clockText,0,clockText.length) >> 1;

        i=0;

        while(i<2){
            comboCounts[i]=-49;

            digitOffsets[i]=comboCounts[i];

            for(imageIndex=0;imageIndex < digitCounts[i];imageIndex++){
                clockChars[i][imageIndex]='A';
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

            arrowImage2=loadImage("/hud.bin",7);

            bossImage=loadImage("/hud.bin",14);

            altBackgroundImage=loadImage("/hud.bin",15);

            closeResource();

            openResource("/textbox.bin");

            cursorIcon=loadImage("/textbox.bin",0);

            dialogText=readResource("/textbox.bin",1);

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

            hudY[i]=screenHeight-hudOffsetY[i]-4;

            i++;
        }

        // The fourth HUD item is centred by its base offset, and its y starts below screenHeight
        // by hudOffsetY[3].
        hudX[3]=screenWidth-baseOffsets[3] >> 1;

        hudY[3]=screenHeight+hudOffsetY[3];

    };

    private static void loadMenu(){
        int item, imageIndex, i, maski;

        try{
            stage=0;

            bgX=0;

            jitterY=0;

            jitterX=0;

            animFrame=1;

            bgY=0;

            cursorDX=-8;

            activeMenu=-1;

            arrowX=-60;

            pauseTimer=0;

            colCount=0;

            menuCounter=0;

            openResource("/menu.bin");

            cursorImage3=loadImage("/menu.bin",0);

            // Images in menu.bin are read in one running sequence. Index 0 is the cursor, then 7
            // digit images, then one image per main, options and levels label, in that order.
            // Changing any label array's length shifts every later index.
            imageIndex=1;

            digitImages=new Image[MENU_ELEMENT_COUNT];

            item=0;

            while(item < MENU_ELEMENT_COUNT){
                digitImages[item]=loadImage("/menu.bin",imageIndex++);

                item++;
            }

            itemImages=new Image[menuLabelsMain.length];

            item=0;

            while(item < menuLabelsMain.length){
                itemImages[item]=loadImage("/menu.bin",imageIndex++);

                item++;
            }

            menuIconsLevels=new Image[menuLabelsOptions.length];

            item=0;

            while(item < menuLabelsOptions.length){
                menuIconsLevels[item]=loadImage("/menu.bin",imageIndex++);

                item++;
            }

            effectImages=new Image[menuLabelsLevels.length];

            item=0;

            while(item < menuLabelsLevels.length){
                effectImages[item]=loadImage("/menu.bin",imageIndex++);

                item++;
            }

            closeResource();

            maski=i=0;

            // Set bits are packed from the low end as 21 plus the bit number, and unused entries
            // stay 0. For example, menuMask 5 gives 21, 23, then zeros.
            saveData=new byte[8];

            // one entry per bit set in menuMask
            while(maski<8){
                if((menuMask&1<<maski)!=0){
                    saveData[i++]=(byte)(21+maski);
                }

                maski++;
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
        cursorImage3=null;

        digitImages=null;

        itemImages=null;

        menuIconsLevels=null;

        effectImages=null;

        System.gc();

        System.gc();

        System.gc();

        System.gc();

    };

    private static void loadMap(){
        try{
            openResource("/map.bin");

            iconA=loadImage("/map.bin",0);

            iconHighlight=loadImage("/map.bin",1);

            flashIcon=loadImage("/map.bin",2);

            iconB=loadImage("/map.bin",3);

            iconC=loadImage("/map.bin",4);

            dotImage=loadImage("/map.bin",5);

            closeResource();

        }catch(Exception e){}
    };

    private static void releaseMap(){
        iconA=null;

        iconB=null;

        iconC=null;

        flashIcon=null;

        iconHighlight=null;

        dotImage=null;

        System.gc();

        System.gc();

        System.gc();

        System.gc();

    };

    private static void loadWin(){
        try{
            openResource("/win.bin");

            arrowImage=loadImage("/win.bin",0);

            bulletSprite=loadImage("/win.bin",1);

            flagImageD=loadImage("/win.bin",2);

            cachedFrame0=loadImage("/win.bin",3);

            cachedFrame8=loadImage("/win.bin",4);

            cachedFrame7=loadImage("/win.bin",5);

            cachedFrame6=loadImage("/win.bin",6);

            cachedFrame3=loadImage("/win.bin",7);

            cachedFrame1=loadImage("/win.bin",8);

            cachedFrame5=loadImage("/win.bin",9);

            loadImage("/win.bin",10);

            cachedFrame2=loadImage("/win.bin",11);

            closeResource();

        }catch(Exception e){}
    };

}
