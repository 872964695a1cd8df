import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that also runs the game loop and handles commands. All game state is kept in
 * static fields on this class.
 */
public class GameScreen extends FullCanvas implements Runnable, CommandListener {

    public static TheMidlet midlet;
    public static GameScreen instance;

    public static volatile boolean running2 = false;
    public static volatile Thread gameThread = null;
    public static volatile boolean repaintPending;
    public static boolean loaded = false;

    public static int pendingState = -1;

    public static int counter = 0;

    public static int lives = 0;

    public static int gameState = 0;

    public static int screenWidth;

    public static int screenHeight;

    public static int screenWidth2;

    public static int screenHeight2;

    public static int stage;

    /**
     * flags[11] holds the one-shot bits tested in updateSprites, from 0x1 up to 0x100000.
     */
    public static int[] flags;

    public static int cameraX;
    public static int cameraY;
    public static int boardWidth = 72;
    public static int cellSize = 8;

    public static final byte[] dataSeed = {0x3c, 0x22, 0x30};

    public static int anchorX;

    public static byte[][] mapData;

    public static Image background;

    public static short[][] sprites;
    public static int cursorRow;
    public static int lastSpriteIndex;

    public static Image buttonImage;
    public static Image bgImage2;

    public static short[][] frameTable;

    public static short[][][] animationTable;

    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int alarmTimer;

    public static int comboTimer;

    public static boolean hasKey = false;

    public static boolean doorLocked = false;

    public static boolean attackMode = false;

    public static int dragState;
    public static int dragFrames;

    public static boolean autoAim;

    public static boolean restartFlag;

    public static int heroVelocity;
    public static int budget;

    public static int airTime;

    /**
     * Contents are used here only through their length, 33, which fixes the size of the
     * contact-flag scratch array.
     */
    public static final byte[] codeTable = {
        0x0a, 0x1f, 0x29, 0x0e, 0x25, 0x28, 0x02, 0x20, 0x1a, 0x06, 0x1c, 0x04, 0x07, 0x13, 0x01, 0x04,
        0x13, 0x0e, 0x05, 0x0a, 0x04, 0x05, 0x05, 0x18, 0x0d, 0x00, 0x28, 0x09, 0x06, 0x29, 0x08, 0x12,
        0x29
    };

    public static long elapsedMillis;
    public static Image cloudImage;

    public static Image hudLeftRightImage;

    public static Image healthBarImage;

    public static Image[] animImages;

    public static Image carImage;

    public static Image fadeImage;

    public static byte[] fadeData;

    public static Image heartImage;
    public static Image hudSlotTwoImage;

    public static Image arrowImage;

    public static Image barImage;
    public static Image barFill;

    public static Image cornerImage;

    public static Image cursorImage;

    public static Image boxImage;

    public static Image hudPartSevenImage;

    public static int jumpTimer;
    public static int jumpCount;

    public static char[] timeText;

    public static int charIndex;
    public static int[] barPosition = {0, 0};
    public static int[] barTarget = {0, 0};

    /**
     * One character buffer per counter, 3 and 5 characters long. loadHudImages fills both with
     * 'A'.
     */
    public static final int[] digitCounts = {3, 5};
    public static char[][] digitBuffers = {new char[digitCounts[0]], new char[digitCounts[1]]};

    /**
     * Widths and heights of animImages, defaulting to 1, so layout arithmetic still has values if
     * loading stops early.
     */
    public static int[] chanceTable = {1,1,1,1};
    public static int[] digitHeights = {1,1,1,1};
    public static int[] layerPos;
    public static int[] layerPos2;
    public static int[] bonusTable;

    public static int currentMenu;

    public static Image roadImage;

    public static Image bridgeImage;
    public static int animFrame2;
    public static int animTick2;

    public static int cursorX;
    public static int cursorY;

    public static Image coinIcon;

    public static Image keyIcon;
    public static Image bottomBarImage;
    public static Image menuButtonImage;
    public static Image hudBadgeImage;
    public static Image hudBadgeTwoImage;
    public static Image bookIcon;
    public static final String[] settingKeys = {
        "/setting_music", "/setting_sounds", "/setting_volume", "/setting_vibra", "/setting_flash", "/setting_size", "/setting_invul", "/setting_back"
    };
    public static final String[] sizeKeys = {
            "/setting_full", "/setting_1", "/setting_2", "/setting_3"
    };
    public static final String[] onOffKeys = {
            "/setting_on", "/setting_off"
    };

    public static Image[] itemImages;

    public static Image[] iconSet;

    public static Image[] sizeIcons;
    public static Image[] invulIcons;
    public static int animPhase2;
    public static int menuAnimOffset;
    public static int menuAnimStartY;
    public static int menuCursorX;
    public static int menuCursorY;
    public static int jitterX;
    public static int jitterY;
    public static int menuFrame;
    public static int menuHoldTicks;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuDirty;
    /**
     * 160 sets bits 5 and 7, so loadMenuImages builds actionMap as {26, 28}, followed by six
     * zeros.
     */
    public static int menuFlags = 160;
    public static byte[] actionMap;

    // Handles the player's contact with every active sprite.
    public final void updateSprites() {
        // Slot 0 is the player. The scan starts at cursorRow.
        int colW = cursorRow;
        short[] player = sprites[0];
        short[][][] animTable = animationTable;
        short[][] frames = frameTable;
        // Scratch space for fillContactFlags, sized from codeTable: 33 / 3 = 11 entries. The cases
        // below read indices 0 to 9 only.
        int[] contactFlags = new int[codeTable.length / 3];
        // Walks from cursorRow to lastSpriteIndex inclusive. Slots may be null, and may become
        // null during this same pass, so each use checks the slot first.
        for (int i = colW; i <= lastSpriteIndex; i++) {
            short[] spr = sprites[i];
            if (spr != null) {
                int ct = findContactPoint(i);
                if (ct >= 0) {
                    switch (spr[0]) {
                        case 1:
                        case 2:
                        case 28:
                            if (player[14] > 6 || restartFlag) {
                                addEffect(spr[0] == 2 ? 5 : 0, spr[1], spr[2], 2, i);
                                // The type is saved before the slot is cleared, because the
                                // branches below still need to know what was picked up after
                                // sprites[i] no longer holds it.
                                int sprid = spr[0];
                                sprites[i] = null;
                                autoAim = true;
                                // budget is kept at 16 times player[14]: -128 = -8 * 16. The same
                                // ratio holds at -384 / -24 and at -192 / -12 further down.
                                budget = -128;
                                player[14] = -8;
                                setPlayerState(7);
                                playTrack(3);
                                if (sprid == 1) {
                                    char[] txt = null;
                                    boolean upg = true;
                                    switch (currentMenu) {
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
                                            if (currentMenu == 3) {
                                                if ((player[19] & 0x20) != 0) {
                                                    upg = false;
                                                }
                                                player[19] |= 0x20;
                                            } else if (currentMenu == 6) {
                                                if ((player[19] & 0x40) != 0) {
                                                    upg = false;
                                                }
                                                player[19] |= 0x40;
                                            } else {
                                                if ((player[19] & 0x80) != 0) {
                                                    upg = false;
                                                }
                                                player[19] |= 0x80;
                                            }
                                            txt = getText(189);
                                            // For menus 3, 6 and 8, the level only rises the first
                                            // time that menu's bit in player[19] is set. Menus 9
                                            // and 10 never clear upg, so each pickup there counts,
                                            // up to the cap of 5.
                                            if (upg && player[21] < 5) {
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
                                            if (upg && player[21] < 5) {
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
                                } else if (sprid == 28) {
                                    if (currentMenu == 2) {
                                        // These scene triggers test a flags[11] bit but do not set
                                        // it here, so they repeat until that bit is set.
                                        if ((flags[11] & 0x1) == 0) {
                                            runScene(1);
                                        }
                                    } else if (currentMenu == 5) {
                                        if ((flags[11] & 0x10) == 0) {
                                            runScene(5);
                                        }
                                    } else if (currentMenu == 4) {
                                        if ((flags[11] & 0x8) == 0) {
                                            doorLocked = true;
                                            short[] ob;
                                            if (player[5] == 6) {
                                                // The spawned sprite is placed 40 to the left or 30
                                                // to the right of the player, depending on whether
                                                // player[5] is 6. It gets the opposite value in
                                                // ob[5].
                                                ob = createSprite(2, player[1] - 40, player[2], i);
                                                ob[5] = 2;
                                            } else {
                                                ob = createSprite(2, player[1] + 30, player[2], i);
                                                ob[5] = 6;
                                            }
                                            ob[4] = 28;
                                            ob[6] = 0;
                                            ob[8] = frames[28][0];
                                            ob[9] = frames[28][1];
                                            ob[12] = 150;
                                            ob[11] = 150;
                                            // Repaints before the blocking scene, so the sprite
                                            // just created is already on screen while the scene
                                            // runs.
                                            flushRepaint();
                                            runScene(4);
                                            ob[5] = 6;
                                            slideSpriteTo(i, player[1] - screenWidth2, 0, 12);
                                            showMessage(getText(41), 0, 0, 0, 0, true, true, true, 1);
                                            sprites[i] = null;
                                        }
                                    } else if (currentMenu == 8) {
                                        if ((flags[11] & 0x40) == 0) {
                                            runScene(7);
                                        }
                                    } else if (currentMenu == 9) {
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
                            triggerFeedback(0, 1, -1);
                            playTrack(3);
                            break;
                        case 5:
                            // Unlike type 4, the effect for type 5 is passed 0 rather than the
                            // sprite's own index.
                            addEffect(0, spr[1], spr[2], 2, 0);
                            sprites[i] = null;
                            triggerFeedback(0, 1, -1);
                            playTrack(1);
                            break;
                        case 6:
                            if (player[14] > 6) {
                                spr[6] = 0;
                                spr[7] = frames[6][4];
                                autoAim = true;
                                airTime = 5;
                                budget = -384;
                                player[14] = -24;
                                setPlayerState(7);
                                playTrack(2);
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
                            // effect through updatePlayer, unless player[22] is set or the sprite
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
                                    triggerFeedback(1, 250, 4);
                                    autoAim = true;
                                    budget = -128;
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
                                        playTrack(7);
                                    } else {
                                        sprites[i] = null;
                                        short[] ob = createSprite(30, sx, sy, i);
                                        ob[4] = 8;
                                        ob[12] = 100;
                                        ob[11] = 100;
                                        ob[6] = 0;
                                        ob[8] = frames[ob[4]][0];
                                        ob[9] = frames[ob[4]][1];
                                        playTrack(3);
                                    }
                                } else if (hits > 1) {
                                    spr[13]--;
                                    spr[3] = 0;
                                    spr[12] = 1000;
                                    // A hit that does not finish the sprite sets spr[12] to 1000,
                                    // spr[3] to 0, and heroVelocity to -80.
                                    autoAim = true;
                                    playTrack(3);
                                    budget = -192;
                                    player[14] = -12;
                                    heroVelocity = -80;
                                }
                            } else if (player[22] == 0 && spr[3] != 4) {
                                updatePlayer();
                            }
                            break;
                        }
                        case 14:
                            // In menu 4 the exit stays shut until doorLocked is set. The hint is
                            // shown only once, because bit 0x100 of flags[11] is set with it.
                            if (currentMenu == 4 && !doorLocked) {
                                if ((flags[11] & 0x100) == 0) {
                                    showMessage(getText(38), 0, 0, 0, 0, true, true, true, 1);
                                    flags[11] |= 0x100;
                                }
                            } else if (currentMenu != 8 || !attackMode) {
                                endRound();
                                if (counter > 0) {
                                    // The next menu depends on counter: a positive value opens
                                    // entry 0, and zero or less opens entry 5.
                                    menuIndex = 0;
                                } else {
                                    menuIndex = 5;
                                }
                                menuOffset = 0;
                                cursorX = screenWidth2;
                                cursorY = 20;
                                animTick2 = 0;
                                animFrame2 = 0;
                            }
                            break;
                        case 10:
                            fillContactFlags(i, contactFlags);
                            // dragState is 0 when free. It becomes 2 here (type 10) or 1 at type
                            // 12, and 4 or 3 at type 11. Each step needs the previous state and a
                            // velocity of the right sign.
                            if (dragState == 0) {
                                if (contactFlags[7] == 1 || contactFlags[8] == 1 || contactFlags[9] == 1) {
                                    if (heroVelocity > 0) {
                                        cameraTargetX = spr[1] + 128;
                                        cameraTargetY = spr[2] + 32;
                                        dragState = 2;
                                        setTileFlags(true, 0);
                                    }
                                }
                            } else if (contactFlags[0] == 1 || contactFlags[1] == 1 || contactFlags[2] == 1) {
                                if (dragState == 2) {
                                    if (heroVelocity < 0) {
                                        dragState = 0;
                                        setTileFlags(false, 0);
                                    }
                                }
                            }
                            break;
                        case 12:
                            fillContactFlags(i, contactFlags);
                            if (dragState == 0) {
                                if (contactFlags[7] == 1 || contactFlags[8] == 1 || contactFlags[9] == 1) {
                                    if (heroVelocity < 0) {
                                        cameraTargetX = spr[1] - 88;
                                        cameraTargetY = spr[2] + 32;
                                        dragState = 1;
                                        setTileFlags(true, 1);
                                    }
                                }
                            } else if (contactFlags[7] == 1 || contactFlags[8] == 1 || contactFlags[9] == 1) {
                                if (dragState == 1) {
                                    if (heroVelocity > 0) {
                                        dragState = 0;
                                        setTileFlags(false, 1);
                                    }
                                }
                            }
                            break;
                        case 11:
                            fillContactFlags(i, contactFlags);
                            if (contactFlags[7] == 1 || contactFlags[8] == 1 || contactFlags[9] == 1) {
                                if (!autoAim) {
                                    // Speed must exceed 128 in the direction of the current drag.
                                    // The player then snaps to the sprite's x, plus 8 when moving
                                    // left, for 36 frames.
                                    if (heroVelocity > 128 && dragState == 2) {
                                        dragState = 4;
                                        player[1] = spr[1];
                                        player[3] = 1;
                                        dragFrames = 36;
                                    }
                                }
                            } else {
                                if (!autoAim) {
                                    if (heroVelocity < -128 && dragState == 1) {
                                        dragState = 3;
                                        player[1] = (short) (spr[1] + 8);
                                        player[3] = 1;
                                        dragFrames = 36;
                                    }
                                }
                            }
                            break;
                        case 21:
                        case 22:
                            if (player[22] == 0) {
                                if (spr[3] != 4) {
                                    updatePlayer();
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
                                int hi = findSpriteType(17, 0);
                                sprites[hi][13]--;
                                shakeScreen(500);
                                playTrack(7);
                                // When the counter reaches 0, the type 17 sprite goes to state 4
                                // and comboTimer starts at 10. Otherwise the type 23 switch is
                                // re-armed (state 7, animation 25) for another round.
                                if (sprites[hi][13] == 0) {
                                    sprites[hi][3] = 4;
                                    comboTimer = 10;
                                } else {
                                    hi = findSpriteType(23, 0);
                                    sprites[hi][3] = 7;
                                    sprites[hi][4] = 25;
                                }
                            }
                            break;
                        }
                        case 24:
                            kickSprite(i);
                            break;
                        case 29:
                            if (currentMenu == 3 && (flags[11] & 0x2) == 0) {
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
                                    updatePlayer();
                                }
                            }
                            break;
                        case 19:
                            if (currentMenu == 6 && (flags[11] & 0x20) == 0) {
                                heroVelocity = 0;
                                runScene(6);
                                flags[11] |= 0x20;
                            }
                            if (alarmTimer == 2) {
                                alarmTimer += 1;
                                heroVelocity = 0;
                                // The search starts after this sprite, so the type 16 sprite must
                                // come later in the array than this one.
                                int hi = findSpriteType(16, i + 1);
                                short[] spr2 = sprites[hi];
                                spr2[3] = 4;
                                spr2[4] = 29;
                                spr2[8] = frames[29][0];
                                spr2[9] = frames[29][1];
                                spr2[11] = 300;
                                spr2[12] = 300;
                                spr2[7] = 300;
                                spr2[6] = 0;
                                playTrack(7);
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
        if (currentMenu == 8 && attackMode) {
            // The target counts as reached when the player is within a third of bridgeImage's
            // width horizontally and within its full height vertically.
            if (Math.abs(cursorX - player[1]) < bridgeImage.getWidth() / 3) {
                if (Math.abs(cursorY - player[2]) < bridgeImage.getHeight()) {
                    attackMode = false;
                    showMessage(getText(39),0,0,0,0, true, true, true, 1);
                }
            }
        }
        if (currentMenu == 6 && attackMode) {
            if (Math.abs(cursorX - player[1]) < 20) {
                if (Math.abs(cursorY - player[2]) < 20) {
                    attackMode = false;
                    // Reaching the target in menu 6 ends attackMode, and then runs the same update
                    // as a touch when player[22] is 0.
                    if (sprites[0][22] == 0) {
                        updatePlayer();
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
        elapsedMillis = 0;
        timeText = "00:00".toCharArray();
        // Centers the clock text: x = (screenWidth - text width) / 2.
        charIndex = (screenWidth - measureText(2, timeText, 0, timeText.length)) >> 1;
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
            healthBarImage = loadImage("/hud.bin", 6);
            animImages = new Image[4];
            // animImages uses indices 7, 17, 18 and 19, not a consecutive run.
            animImages[0]  = loadImage("/hud.bin", 7);
            animImages[1]  = loadImage("/hud.bin", 17);
            animImages[2]  = loadImage("/hud.bin", 18);
            animImages[3]  = loadImage("/hud.bin", 19);
            // Copies each animation frame's size into chanceTable and digitHeights, which the
            // layout after the try block reads.
            for (int i = 0; i < 4; i++) {
                chanceTable[i] = animImages[i].getWidth();
                digitHeights[i] = animImages[i].getHeight();
            }
            arrowImage = loadImage("/hud.bin", 8);
            barImage = loadImage("/hud.bin", 9);
            barFill = loadImage("/hud.bin", 10);
            cornerImage = loadImage("/hud.bin", 11);
            heartImage = loadImage("/hud.bin", 12);
            hudSlotTwoImage = loadImage("/hud.bin", 13);
            hudBadgeImage = loadImage("/hud.bin", 14);
            hudBadgeTwoImage = loadImage("/hud.bin", 15);
            roadImage = loadImage("/hud.bin", 16);
            closeResource();
            openResource("/textbox.bin");
            fadeImage = loadImage("/textbox.bin", 0);
            fadeData = readBytes("/textbox.bin", 1);
            closeResource();
        } catch (Exception e) {
        }
        // Centers widths of 82 and 72: for screenWidth 176 this gives 47 and 52.
        jumpTimer = ((screenWidth - 82) >> 1);
        jumpCount = ((screenWidth - 72) >> 1);
        layerPos = new int[4];
        layerPos2 = new int[4];
        bonusTable = new int[4];
        // The first three layers start just off the left edge (x = -width), 4 pixels above the
        // bottom. The fourth is centered horizontally, just below the screen.
        for (int i = 0; i < 3; i++) {
            layerPos[i] = -chanceTable[i];
            layerPos2[i] = screenHeight - digitHeights[i] - 4;
        }
        layerPos[3] = ((screenWidth - chanceTable[3]) >> 1);
        layerPos2[3] = screenHeight + digitHeights[3];
    }

    /**
     * Resets menu animation state and loads the menu images. If anything fails, every menu image
     * is dropped again.
     */
    public static final void loadMenuImages() {
        try {
            // In menuEx.bin, images are read from index 1 upward, so index 0 there is never read.
            int off = 1;
            menuCursorY = 0;
            menuCursorX = 0;
            jitterY = 0;
            jitterX = 0;
            animPhase2 = 1;
            menuAnimOffset = 0;
            menuAnimStartY = -8;
            menuIndex = -1;
            menuOffset = -60;
            menuFrame = 0;
            menuHoldTicks = 0;
            menuDirty = 0;
            openResource("/menuEx.bin");
            coinIcon = loadImage("/menuEx.bin", off++);
            keyIcon  = loadImage("/menuEx.bin", off++);
            menuButtonImage = loadImage("/menuEx.bin", off++);
            bottomBarImage = loadImage("/menuEx.bin", off++);
            closeResource();
            // In menu.bin, index 0 is bookIcon, then items at 1–7, setting icons at 8–15, size
            // icons at 16–19 and on/off icons at 20–21.
            off = 1;
            openResource("/menu.bin");
            bookIcon  = loadImage("/menu.bin", 0);
            itemImages = new Image[7];
            for (int i = 0; i < 7; i++) {
                itemImages[i] = loadImage("/menu.bin", off++);
            }
            iconSet = new Image[settingKeys.length];
            for (int i = 0; i < settingKeys.length; i++) {
                iconSet[i] = loadImage("/menu.bin", off++);
            }
            sizeIcons = new Image[sizeKeys.length];
            for (int i = 0; i < sizeKeys.length; i++) {
                sizeIcons[i] = loadImage("/menu.bin", off++);
            }
            invulIcons = new Image[onOffKeys.length];
            for (int i = 0; i < onOffKeys.length; i++) {
                invulIcons[i] = loadImage("/menu.bin", off++);
            }
            closeResource();
            int vi = 0;
            actionMap = new byte[8];
            // Packs the number 21 + bit for each bit set in menuFlags into the front of actionMap.
            // With 8 bits at most, 8 slots always suffice, and unused slots stay 0.
            for (int bit = 0; bit < 8; bit++) {
                if ((menuFlags & (1 << bit)) != 0) {
                    actionMap[vi++] = (byte) (21 + bit);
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
        coinIcon = null;
        keyIcon = null;
        menuButtonImage = null;
        bottomBarImage = null;
        bookIcon = null;
        itemImages = null;
        iconSet = null;
        sizeIcons = null;
        invulIcons = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }
}
