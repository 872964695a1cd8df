import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * GameScreen — the game's full-screen canvas.
 * <p>
 * Among its duties are playing the sound effects and moving the hero through
 * the tile map with collision probing.
 * </p>
 */
public class GameScreen extends FullCanvas implements Runnable, CommandListener {
    public static TheMidlet midlet;
    public static volatile boolean running2 = false;
    public static long lastTickTime;
    public static boolean loaded = false;
    public static int nextState = -1;
    public static int pendingState = -1;
    public static String statusText;
    public static Command okCommand;
    public static int screenWidth;
    public static int stage;
    public static int mapWidth2 = 0;
    public static int tileShift = 0;
    public static int anchorX;
    public static long lastPlayTime = 0L;
    public static int currentTrack = -1;
    public static byte[][] midiData;
    /**
     * Play length of each sound in milliseconds, indexed by sound; playTrack compares the time
     * since the last start against it, so any index passed there must be below 8.
     */
    public static int[] soundLengths = { 359, 500, 300, 650, 344, 2300, 3242, 2211 };
    public static Player[] midiPlayers;
    public static Player currentPlayer;
    public static short[][] sprites;
    public static int spriteIndex;
    public static final int[][] doorTiles = new int[][] { { 80, 81 }, { 55, 56, 57, 58, 60 },
            { 29, 30 } };
    public static boolean hasKey = false;
    public static boolean airborne = false;
    public static boolean disabled = false;
    public static boolean blockedFlag = false;
    public static boolean effectPlayed = false;
    public static boolean autoAim;
    public static boolean restartFlag;
    public static short[] tileTypes;
    public static int heroVelocity;
    public static int budget;
    public static int airTime;
    public static int collisionSide;
    // Hero probe points as (direction mask, x offset, y offset) triplets.
    public static final byte[] codeTable = new byte[] { 10, 31, 41, 14, 37, 40, 2, 32, 26, 6, 28, 4, 7, 19, 1, 4, 19,
            14, 5, 10, 4, 5, 5, 24, 13, 0, 40, 9, 6, 41, 8, 18, 41 };
    public static boolean hasSave;
    public static boolean audioEnabled;
    public static boolean godMode;
    public static int volume = 50;

    /**
     * Stops the sound that is playing and releases the one-shot MIDI player.
     */
    public static final void stopMusic2() {
        // Only the preloaded players 0-4 are kept; they are stopped and deallocated for reuse,
        // never closed.
        if (currentTrack != -1 && currentTrack < 5) {
            try {
                Player mp = midiPlayers[currentTrack];
                // 400 is Player.STARTED and 300 is Player.PREFETCHED; stop() drops a started
                // player to PREFETCHED, so the second check then deallocates it.
                if (mp.getState() == 400) {
                    mp.stop();
                }
                if (mp.getState() == 300) {
                    mp.deallocate();
                }
            } catch (Exception e) {}
        }
        if (currentPlayer != null) {
            Player ap = currentPlayer;
            try {
                if (ap.getState() == 400) {
                    ap.stop();
                }
                if (ap.getState() == 300) {
                    ap.deallocate();
                }
            } catch (Exception e) {}
            // The one-shot player is closed even if stopping failed, since playTrack builds a new
            // one for every play.
            try {
                ap.close();
            } catch (Exception e) {}
        }
        // Reset regardless of any failure above, so the next playTrack sees no sound in progress.
        currentTrack = -1;
        currentPlayer = null;
    }

    /**
     * Plays the given sound once. Sounds 0-4 use the preloaded players; higher ones
     * get a fresh MIDI player built from their bytes.
     * A sound that is still playing is only cut off by one with a higher index.
     * 
     * @param index Sound index
     */
    public static final void playTrack(int index) {
        if (!audioEnabled || !hasSave) {
            return;
        }
        // Example: sound 1 lasts 500 ms; 300 ms after it starts, playTrack(0) is dropped while
        // playTrack(3) cuts it off. Once 500 ms pass, any index stops it.
        if (currentTrack >= 0) {
            long played = System.currentTimeMillis() - lastPlayTime;
            if (played < soundLengths[currentTrack]) {
                if (index > currentTrack) {
                    stopMusic2();
                } else {
                    return;
                }
            } else {
                stopMusic2();
            }
        }
        try {
            if (index < 5) {
                Player mp = midiPlayers[index];
                // Only a REALIZED (200) player is prefetched; one already prefetched is started as
                // it is.
                if (mp.getState() == 200) {
                    try { mp.prefetch(); } catch (Exception e) {}
                }
                mp.setLoopCount(1);
                VolumeControl vc = (VolumeControl) ((Controllable) mp).getControl("VolumeControl");
                vc.setLevel(volume);
                mp.start();
                vc.setLevel(volume);
            } else {
                // midiData must hold bytes at this index; the player is kept in currentPlayer so
                // stopMusic2 can close it.
                ByteArrayInputStream bais = new ByteArrayInputStream(midiData[index]);
                currentPlayer = Manager.createPlayer(bais, "audio/midi");
                currentPlayer.realize();
                if (currentPlayer.getState() == 200) {
                    currentPlayer.prefetch();
                }
                VolumeControl vc = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
                vc.setLevel(volume);
                currentPlayer.setLoopCount(1);
                currentPlayer.start();
                vc.setLevel(volume);
            }
        } catch (Exception e) {}
        // Recorded even if playback threw, so the length and priority check still applies to this
        // index.
        currentTrack = index;
        lastPlayTime = System.currentTimeMillis();
    }

    /**
     * Returns the index of the first hero probe point that lies inside the box of
     * the given sprite, or -1 if none does.
     */
    public static final int findContactPoint(int slot) {
        byte[] codeEntries = codeTable;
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
        // ci runs 32, 29, ... 2, so ci / 3 gives 10 down to 0, and the highest matching point is
        // returned.
        for (int ci = codeEntries.length - 1; ci > 0; ci -= 3) {
            int cx = player[1] + codeEntries[ci - 1];
            // Probe y is shifted 17 pixels up here; all tests are strict, so points on an edge
            // count as outside.
            int cy = player[2] - 19 + 2 + codeEntries[ci];
            if (cx > tx && cx < tx + w && cy > ty && cy < ty + h) {
                return ci / 3;
            }
        }
        return -1;
    }

    /**
     * Marks in flags[0..10] which probe points of the current sprite lie inside the
     * box of the given sprite.
     */
    public static final void fillContactFlags(int slot, int[] flags) {
        byte[] codeEntries = codeTable;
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
        int idx = 10;
        for (int ci = codeEntries.length - 1; ci > 0; ci -= 3) {
            // flags[10] belongs to the last triplet and flags[0] to the first; every entry is
            // cleared before it is tested.
            flags[idx] = 0;
            int cx = player[1] + codeEntries[ci - 1];
            int cy = player[2] + codeEntries[ci];
            if (cx > tx && cx < tx + w && cy > ty && cy < ty + h) {
                flags[idx] = 1;
            }
            idx--;
        }
    }

    /**
     * Tests the probe points facing the current movement at the given position and
     * returns the collision flags of the first blocked one; on a slope it also sets
     * collisionSide.
     */
    public static final byte probeCollision(int px, int py) {
        byte result = 0;
        byte[] codeEntries = codeTable;
        int[][] dTiles = doorTiles;
        int ci = 0;
        // Starts false on every probe; moveHero reads it afterward.
        blockedFlag = false;
        for (ci = codeEntries.length - 1; ci > 0; ci -= 3) {
            // The triplet starting at index 12 is also checked against the stage's door tiles,
            // only in stages 0 and 1.
            if (stage <= 1 && ci - 2 == 12) {
                // The shift applies to the summed position, as + binds tighter than >>; the tile
                // column is one less than that cell.
                int tx = (px + codeEntries[ci - 1] >> tileShift) - 1;
                int ty = (py + codeEntries[ci] >> tileShift) - 1;
                int tileIdx = tileAt(ty * mapWidth2 + tx);
                boolean isDoorTile = false;
                for (int d = 0; d < dTiles[stage].length; d++) {
                    if (tileIdx == dTiles[stage][d]) {
                        isDoorTile = true;
                        break;
                    }
                }
                // Touching a door ends the probe with no collision; updatePlayer runs with godMode
                // off, and the flag is restored afterward.
                if (isDoorTile) {
                    sprites[0][20] = 0;
                    boolean pg = godMode;
                    godMode = false;
                    updatePlayer();
                    godMode = pg;
                    return 0;
                }
            }
            // The first byte of a triplet is a direction mask; only points matching the sign of
            // heroVelocity or budget are tested, so with both zero nothing blocks.
            byte flags = codeEntries[ci - 2];
            if ((heroVelocity > 0 && (flags & 2) != 0)
                    || (heroVelocity < 0 && (flags & 1) != 0)
                    || (budget > 0 && (flags & 8) != 0)
                    || (budget < 0 && (flags & 4) != 0)) {
                result = collisionAt(px + codeEntries[ci - 1], py + codeEntries[ci]);
                if (result != 0) {
                    break;
                }
            }
        }
        // ci still indexes the blocking triplet because the loop broke on it; this work is done
        // only when the low nibble is 1.
        if ((result & 0xf) == 1) {
            int traction;
            short[] slope = sprites[spriteIndex];
            int ax = slope[1] + codeEntries[ci - 1];
            int ay = slope[2] + codeEntries[ci];
            // Cells are 16 units wide: position 37 gives subX 5 and cellX 32.
            int subX = (px + codeEntries[ci - 1]) & 0xf;
            int subY = (py + codeEntries[ci]) & 0xf;
            int cellX = px + codeEntries[ci - 1] - subX;
            int cellY = py + codeEntries[ci] - subY;
            int dx = px + codeEntries[ci - 1] - ax;
            int dy = py + codeEntries[ci] - ay;
            collisionSide = heroVelocity < 0 ? 2 : 1;
            if (budget < 0) {
                if (dy != 0 && cellY <= ay) {
                    // traction is the x offset at which the line from the sprite's current probe
                    // point to the tested one reaches the cell's lower edge; if that lands inside
                    // the cell, the side is 8.
                    traction = (dx * (cellY + 16 - ay)) / dy;
                    if (traction + ax < cellX + 16 && traction + ax >= cellX) {
                        collisionSide = 8;
                    }
                    int leftBlocked = 1;
                    int rightBlocked = 1;
                    int trX = cellX >> tileShift;
                    int trY = cellY >> tileShift;
                    if (trX > 0) {
                        // 16128 is 0x3F00, so this takes bits 8-13 of the neighbour's tile type;
                        // values with bit 4 or 5 then set count as open.
                        leftBlocked = (tileTypes[tileAt((trY * mapWidth2) + (trX - 1))] & 16128) >> 8;
                    }
                    if ((leftBlocked & 48) != 0) {
                        leftBlocked = 0;
                    }
                    if (trX > mapWidth2 - 1) {
                        rightBlocked = (tileTypes[tileAt((trY * mapWidth2) + (trX + 1))] & 16128) >> 8;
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
                traction = (dx * (cellY - ay)) / dy;
                if (traction + ax < cellX + 16 && traction + ax >= cellX) {
                    collisionSide = 4;
                }
                int leftBlocked = 1;
                int rightBlocked = 1;
                int trX = cellX >> tileShift;
                int trY = cellY >> tileShift;
                if (trX > 0) {
                    leftBlocked = (tileTypes[tileAt((trY * mapWidth2) + (trX - 1))] & 16128) >> 8;
                }
                // Here neighbours with bits 4-5 count as open only while hasKey is false.
                if ((leftBlocked & 48) != 0 && !hasKey) {
                    leftBlocked = 0;
                }
                if (trX > mapWidth2 - 1) {
                    rightBlocked = (tileTypes[tileAt((trY * mapWidth2) + (trX + 1))] & 16128) >> 8;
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
    public static final boolean moveHero(int outWidth, int outHeight, int dx, int dy) {
        byte result = 0;
        boolean aiming = autoAim;
        boolean resolved = false;
        int outDx = dx;
        int outDy = dy;
        int spareX = 0;
        int spareY = 0;
        // Manhattan length of the move in 1/16 pixels.
        int speed = Math.abs(dx) + Math.abs(dy);
        // 48 sixteenths, that is 3 pixels.
        int halfTile = 48;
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
        // probeCollision picks probe points from heroVelocity and budget, which still hold the
        // previous move until the end of this method.
        if ((hit = probeCollision(posX + stepX, posY + stepY)) != 0) {
            resolved = true;
            if (autoAim) {
                int finalDx = 0;
                int finalDy = 0;
                if (hero[15] != 0 || hero[16] != 0 || ((hit & 0xf) == 1 && collisionSide == 4)) {
                    aiming = false;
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
                if ((hit & 0xf) == 1) {
                    if (collisionSide != 1 && collisionSide != 2) {
                        int slopeAdjust = 0;
                    } else {
                        int slopeAdjust = 0;
                    }
                }
            } else {
                int slid = 0;
                int finalDx = 0;
                int finalDy = 0;
                int climbDy = dy;
                // Moves with dy of at least 48 first try a sideways shift of speed minus 48 at the
                // same height.
                if (dy >= halfTile) {
                    int fallbackDx;
                    if (dx < 0) {
                        fallbackDx = halfTile - speed;
                    } else if (dx > 0) {
                        fallbackDx = speed - halfTile;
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
                                tryDx = -Math.abs(climbDy - speed + halfTile);
                            } else if (dx > 0) {
                                tryDx = Math.abs(speed - climbDy - halfTile);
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
                    if ((probe = probeCollision(posX + (dx >= 0 ? 1 : -1), posY - ((Math.abs(dx) + Math.abs(climbDy - halfTile)) >> 4) + 1)) != 0) {
                        if (climbDy < 0 && Math.abs(climbDy - halfTile) > Math.abs(dx)) {
                            finalDy = climbDy - halfTile;
                            if (probeCollision(posX, posY + (finalDy < 0 ? -(Math.abs(finalDy) >> 4) : (Math.abs(finalDy) >> 4))) != 0) {
                                finalDy = 0;
                            } else {
                                // The free upward step is extended by 60 more units, and the hero
                                // is marked as aiming.
                                finalDy -= 60;
                                addProgress(1, 100, 2);
                                aiming = true;
                            }
                        } else {
                            finalDy = 0;
                        }
                        finalDx = 0;
                    } else {
                        // x and y share totalDist: as tryDx grows toward totalDist, tryDy rises
                        // from -totalDist to 0.
                        int totalDist = Math.abs(dx) + Math.abs(climbDy - halfTile);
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
        if (resolved && !aiming) {
            do {
                if (probeCollision(posX + hero[13], posY + 1 + hero[14]) != 0) {
                    break;
                }
                hero[14]++;
            } while (--groundProbe != 0);
        }
        if ((result & 0xf) > 1) {
            int pushBase = 0;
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
        if (autoAim && !aiming) {
            autoAim = false;
            resolved = true;
            int probeDx0 = (savedDx < 0) ? -(Math.abs(savedDx) >> 4) : (Math.abs(savedDx) >> 4);
            if (probeCollision(posX + probeDx0, posY - (speed >> 4)) == 0) {
                outDx = savedDx;
            }
            // With airTime below 5, the original dx is kept and dy is reduced by 24 or 48.
            if (airTime < 5) {
                outDy = dy < 24 ? dy - 24 : dy - halfTile;
                outDx = dx;
            } else if ((result & 0xf) > 1) {
                int stepDiv = 2;
                if (hero[15] != 0 && hero[16] != 0) {
                    int ref = (hero[15] < 0
                            ? -(Math.abs(hero[15]) >> stepDiv)
                            : (Math.abs(hero[15]) >> stepDiv));
                    // Raises stepDiv until hero[16] reaches |hero[15]| shifted by it: hero[15] =
                    // 40 and hero[16] = 3 give 10, 5, 2, so stepDiv is 4.
                    while (hero[16] < Math.abs(ref)) {
                        stepDiv++;
                        ref = (hero[15] < 0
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
                playTrack(0);
            } else {
                effectPlayed = false;
            }
            setPlayerState(9);
            if (!airborne) {
                airborne = true;
            }
            // Bit 4 forces at least 20 units to the right, and bit 5 at least 20 to the left.
            if ((result & 0x30) == 16) {
                outDx = (outDx > 20) ? outDx : 20;
            } else if ((result & 0x30) == 32) {
                outDx = (outDx < -20) ? outDx : -20;
            }
        } else {
            airborne = false;
        }
        if (aiming && !autoAim) {
            autoAim = true;
        }
        if (disabled && !autoAim) {
            disabled = false;
        }
        // Stored for the next call's probe selection in probeCollision.
        heroVelocity = outDx;
        budget = outDy;
        return resolved;
    }
}
