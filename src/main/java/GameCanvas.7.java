import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static TheMidlet midlet;
    public static volatile boolean running2 = false;
    public static long flags;
    public static volatile boolean busy;
    public static int nextState = -1;
    public static int lastScreen = -1;
    public static int timerMode = 0;
    public static int progress = 0;
    public static String statusText;
    public static int screenWidth2;
    public static int mode;
    public static int[] flags2;
    public static int[][] levelStats;
    public static int mapWidth = 0;
    public static int tileShift;
    public static int viewX;
    public static int viewY;
    public static int ammoCount;
    public static int cacheMaxY;
    public static byte[][] tileCache;
    public static int cacheOffsetX;
    public static int cacheOffsetY;
    public static int cacheScroll;
    public static short[][] sprites;
    public static int spriteIndex;
    public static boolean allowPass;
    public static boolean inAir;
    public static boolean jumpBlocked;
    public static boolean collisionSeen;
    public static boolean keyFire;
    public static final byte[][] tileGroupA;
    public static final byte[][] floorPatterns;
    /**
     * Holds the saved high bytes for setTileGroupFlag: first one per tileGroupA[mode] entry, then
     * one per floorPatterns[mode] entry.
     */
    public static byte[] patternBuffer;
    public static boolean airborne;
    public static boolean inventoryOpen;
    public static short[] tileFlags;
    public static int velocityX;
    public static int cameraY;
    public static int airTime;
    public static int facing;
    public static Image[] buttonImages;
    public static String[] fontChars;
    public static int[][] cellMatrix;
    public static short[] columnWidths;
    public static boolean[] columnVisible;

    // Resolves the current sprite's movement against the map; the result is left in velocityX/cameraY.
    // Returns whether a collision occurred.
    private static boolean moveActor(int dx, int dy) {
        byte hitFlags = 0;
        boolean airCopy = airborne;
        boolean moved = false;
        int moveX = dx;
        int moveY = dy;
        int spare1 = 0;
        int spare2 = 0;
        int span = Math.abs(dx) + Math.abs(dy);
        short[] row;
        short baseX = (row = sprites[spriteIndex])[1];
        short baseY = row[2];
        // checkTile writes the slope of the tile it hits into slots 15 and 16 of the current
        // sprite. Clearing them first means any nonzero value read later came from this call's
        // probes.
        row[15] = 0;
        row[16] = 0;
        int startX = 0;
        // Halving the magnitude and restoring the sign rounds toward zero, unlike a plain >> 4 on
        // a negative value: -17 gives -1 here, but -17 >> 4 is -2. The same idiom is used for
        // every sub-unit to map-unit conversion below.
        int tileDx = moveX < 0 ? -(Math.abs(moveX) >> 4) : Math.abs(moveX) >> 4;
        int tileDy = moveY < 0 ? -(Math.abs(moveY) >> 4) : Math.abs(moveY) >> 4;
        byte hit;
        if ((hit = tryMove(baseX + tileDx, baseY + tileDy)) != 0) {
            moved = true;
            if (airborne) {
                int bestX = 0;
                int bestY = 0;
                if (row[15] != 0 || row[16] != 0 || (hit & 0xF) == 1 && facing == 4) {
                    airCopy = false;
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

                    byte hit2;
                    if ((hit2 = tryMove(baseX + (limitX < 0 ? -(Math.abs(limitX) >> 4) : Math.abs(limitX) >> 4), baseY)) != 0) {
                        climbY = dy;
                    } else {
                        int half = dy >> 1;
                        climbY = 0;
                        while(half > 2) {
                            climbY += hit2 == 0 ? half : -half;
                            int probeX;
                            if (dx < 0) {
                                probeX = -Math.abs(climbY - span + 48);
                            } else if (dx > 0) {
                                probeX = Math.abs(span - climbY - 48);
                            } else {
                                probeX = 0;
                            }

                            half >>= 1;
                            if ((hit2 = tryMove(baseX + (probeX < 0 ? -(Math.abs(probeX) >> 4) : Math.abs(probeX) >> 4), baseY + (climbY < 0 ? -(Math.abs(climbY) >> 4) : Math.abs(climbY) >> 4))) == 0) {
                                foundX = probeX;
                                foundY = climbY;
                            } else {
                                hitFlags = hit2;
                            }
                        }

                        found = 1;
                    }
                }

                if (found == 0) {
                    byte hit2;
                    if ((hit2 = tryMove(baseX + (dx >= 0 ? 1 : -1), baseY - (Math.abs(dx) + Math.abs(climbY - 48) >> 4) + 1)) != 0) {
                        if (climbY < 0 && Math.abs(climbY - 48) > Math.abs(dx)) {
                            foundY = climbY - 48;
                            if (tryMove(baseX, baseY + (foundY < 0 ? -(Math.abs(foundY) >> 4) : Math.abs(foundY) >> 4)) != 0) {
                                foundY = 0;
                            } else {
                                foundY -= 60;
                                advanceTimer(1, 100, 2);
                                airCopy = true;
                            }
                        } else {
                            foundY = 0;
                        }

                        foundX = 0;
                    } else {
                        int span2 = Math.abs(dx) + Math.abs(climbY - 48);
                        int half = span2 >> 1;
                        if (dx < 0) {
                            half = -half;
                        }
                        int climbX = 0;
                        while(Math.abs(half) > 2) {
                            climbX += hit2 == 0 ? half : -half;
                            int probeY = Math.abs(climbX) - span2;
                            half >>= 1;
                            if ((hit2 = tryMove(baseX + (climbX < 0 ? -(Math.abs(climbX) >> 4) : Math.abs(climbX) >> 4),
                                    baseY + (probeY < 0 ? -(Math.abs(probeY) >> 4) : Math.abs(probeY) >> 4))) == 0) {
                                foundX = climbX;
                                foundY = probeY;
                            } else {
                                hitFlags = hit2;
                            }
                        }
                    }
                }

                moveX = foundX;
                moveY = foundY;
            }
        }

        row[13] = (short) (moveX < 0 ? -(Math.abs(moveX) >> 4) : Math.abs(moveX) >> 4);
        row[14] = (short) (moveY < 0 ? -(Math.abs(moveY) >> 4) : Math.abs(moveY) >> 4);
        // When grounded, the actor is pulled down at most two map units while the spot below stays
        // free. It stops at the first blocked step so it does not sink into the floor.
        int tries = 2;
        if (moved && !airCopy) {
            do {
                if (tryMove(baseX + row[13], baseY + 1 + row[14]) != 0) {
                    break;
                }

                ++row[14];
            } while(--tries != 0);
        }

        if ((hitFlags & 0xF) > 1) {
            int bump;
            // The sideways push on a slope grows with the ratio of slot 16 to |slot 15|: 8, 4, 2
            // or 1. For example, slot 15 = -16 and slot 16 = 3 gives 3 < 16 and 6 < 16, so bump =
            // 1, negated to -1.
            if (row[16] >= Math.abs(row[15])) {
                bump = 4;
                if (row[16] >= Math.abs(row[15]) << 1) {
                    bump = 8;
                }
            } else {
                bump = 2;
                if (row[16] << 1 < Math.abs(row[15])) {
                    bump = 1;
                }
            }

            if (row[15] < 0) {
                bump = -bump;
            }

            moveX += bump;
        }

        if (airborne && !airCopy) {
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
                if (row[15] != 0 && row[16] != 0) {
                    // Finds the first shift where |row[15]| >> shift no longer exceeds row[16].
                    // checkTile only writes non-negative values to slot 16, and the guard requires
                    // it nonzero, so the shifted value eventually reaches 0 and the loop ends.
                    while(row[16] < Math.abs(row[15] < 0 ? -(Math.abs(row[15]) >> shift) : Math.abs(row[15]) >> shift)) {
                        ++shift;
                    }
                }

                if (dx < 0 || dx == 0 && row[15] < 0) {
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
            advanceTimer(1, 1, 5);
            spare1 = Math.abs(moveX) >> 6;
            // spare1 = |moveX| >> 6 picks one of the low eight bits of flags. For example, moveX =
            // 130 gives spare1 = 2 and tests bit 32. From spare1 = 8 upward the mask shifts to 0,
            // so the test fails.
            if ((flags & (long)(128 >> spare1)) != 0L) {
                // spawnPattern runs only on the first call where the bit is set; keyFire stays
                // true until the bit clears.
                if (!keyFire) {
                    spawnPattern(1, sprites[0][1] + (moveX > 0 ? -10 : 10), sprites[0][2] + 10, 6, 0);
                }

                keyFire = true;
            } else {
                keyFire = false;
            }

            setEntityState(9);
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

        if (airCopy && !airborne) {
            airborne = true;
        }

        if (jumpBlocked && !airborne) {
            jumpBlocked = false;
        }

        velocityX = moveX;
        cameraY = moveY;
        return moved;
    }

    // Returns the collision kind of the map tile at the given point, or 0 where that spot is passable.
    private static byte checkTile(int px, int py) {
        // Tile coordinates are shifted down by one, so pixel tile 1 maps to map tile 0.
        int tileX = (px >> tileShift) - 1;
        int tileY = (py >> tileShift) - 1;
        int zero = 0;

        int tile;
        // The tile cache is a ring buffer of ammoCount+1 columns by cacheMaxY+1 rows around
        // viewX/viewY. An index past the end wraps. For example, with ammoCount = 9, a relative
        // column of 7 plus offset 5 gives 12, which wraps to 2. Outside the cached window the map
        // is read by row-major index.
        if (tileX - viewX >= 0 && tileX - viewX <= ammoCount && tileY - viewY >= 0 && tileY - viewY <= cacheMaxY) {
            int cacheX = tileX - viewX + cacheOffsetY;
            int cacheY = tileY - viewY + cacheScroll;
            if (cacheX > ammoCount) {
                cacheX -= ammoCount + 1;
            }

            if (cacheY > cacheMaxY) {
                cacheY -= cacheMaxY + 1;
            }

            tile = tileCache[cacheX][cacheY];
        } else {
            tile = getTileIndex(tileY * mapWidth + tileX);
        }

        byte group;
        // In mode 2, tiles 29 and 30 never block. Touching them calls updatePlayer while sprite
        // 0's slot 22 is zero and nextState is not 13.
        if (mode == 2 && (tile == 29 || tile == 30)) {
            if (sprites[0][22] == 0 && nextState != 13) {
                updatePlayer();
            }

            return 0;
        } else {
            int subX = px & 7;
            int subY = py & 7;
            // tileFlags layout: bits 0-3 are loY, bits 4-7 are hiY, bits 8-11 the shape kind, and
            // bits 12-13 the group. loY and hiY are the edge offsets used by the slope tests.
            int hiY = (tileFlags[tile] & 240) >> 4;
            int loY = tileFlags[tile] & 15;
            short[] craneX = sprites[spriteIndex];
            byte bits = (byte) ((tileFlags[tile] & '\u3f00') >> 8);
            // Group tiles are passable while cameraY <= 0, and also whenever allowPass is false or
            // jumpBlocked is set.
            if ((group = (byte) (bits & 48)) > 0 && cameraY <= 0) {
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

                    craneX[15] = (short) ((byte) (-loY));
                    craneX[16] = (short) ((byte) hiY);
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

                    craneX[15] = (short) (hiY > loY ? -16 : 16);
                    craneX[16] = (short) ((byte) Math.abs(hiY - loY));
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

                    craneX[15] = (short) ((byte) loY);
                    craneX[16] = (short) ((byte) (15 - hiY));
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
                        craneX[15] = (short) ((byte) (loY - hiY));
                        craneX[16] = 15;
                    }

                    return kind;
                case 9:
                    if ((hiY <= subX || loY <= subX) && (hiY >= loY || 15 * (subX - loY) < (15 - subY) * (hiY - loY)) && (hiY <= loY || 15 * (subX - loY) > (15 - subY) * (hiY - loY))) {
                        if (hiY > loY) {
                            craneX[15] = (short) ((byte) (loY - hiY));
                            craneX[16] = 15;
                        }

                        return kind;
                    }

                    return 0;
                case 10:
                    if (hiY >= subX || loY <= subY || loY * (15 - subX) >= (loY - subY) * (15 - hiY)) {
                        craneX[15] = (short) ((byte) (15 - hiY));
                        craneX[16] = (short) ((byte) loY);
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
                        craneX[15] = (short) ((byte) (hiY - 15));
                        craneX[16] = (short) ((byte) loY);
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
            for(index = 0; index < tileGroupA[mode].length; ++index) {
                if (on) {
                    tileFlags[tileGroupA[mode][index]] &= 255;
                } else {
                    tileFlags[tileGroupA[mode][index]] |= (short)(patternBuffer[index] << 8);
                }
            }

        } else {
            for(index = 0; index < floorPatterns[mode].length; ++index) {
                if (on) {
                    tileFlags[floorPatterns[mode][index]] &= 255;
                } else {
                    tileFlags[floorPatterns[mode][index]] |= (short)(patternBuffer[tileGroupA[mode].length + index] << 8);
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
                byte c2 = data[pos - 2];
                byte c3 = data[pos - 1];
                // skip a leading byte order mark
                if (pos == 3 && c == 239 && c2 == -69 && c3 == -65) {
                    break;
                }

                buffer.append((char)((c & 15) << 12 | (c2 & 63) << 6 | (c3 & 63) << 0));
            }
        }

        return buffer.toString();
    }

    private static void allocFontTables(int count) {
        buttonImages = new Image[count];
        fontChars = new String[count];
        cellMatrix = new int[count][];
        columnWidths = new short[count];
        columnVisible = new boolean[count];
    }

    // Reads a font table: glyph count, case flag, spacing, then per glyph its UTF-8 character(s) and packed cell.
    private static void loadFont(int id, Image image, InputStream stream, boolean close) {
        buttonImages[id] = image;
        DataInputStream in = new DataInputStream(stream);

        try {
            short count = in.readShort();
            columnVisible[id] = in.readBoolean();
            columnWidths[id] = in.readShort();
            int shift = columnVisible[id] ? 0 : 1;
            char[] chars = new char[count << shift];
            cellMatrix[id] = new int[count];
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
                if (n == 1) {
                    chars[(i << shift) + 1] = Character.toUpperCase(chars[i << shift]);
                } else {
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

                cellMatrix[id][i] = in.readInt();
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
        int[] cells = cellMatrix[id];
        // The spacing short packs the space width in the high byte and the gap between glyphs in
        // the low byte.
        int spaceW = columnWidths[id] >>> 8;
        int gap = columnWidths[id] & 255;
        int flag;
        int shift = (flag = !columnVisible[id] ? 1 : 0) != 0 ? 1 : 0;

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

        // The last glyph's gap is removed, so a count of 0 returns -gap. measureChar keeps its
        // gap.
        return total - gap;
    }

    private static int measureChar(int id, char c) {
        int total = 0;
        String set = fontChars[id];
        int[] cells = cellMatrix[id];
        int spaceW = columnWidths[id] >>> 8;
        int gap = columnWidths[id] & 255;
        int flag;
        int shift = (flag = !columnVisible[id] ? 1 : 0) != 0 ? 1 : 0;

        int idx;
        if ((idx = set.indexOf(c) >> shift) >= 0) {
            total += ((cells[idx] & '\uff00') >>> 8) + gap;
        } else if (c == ' ') {
            total += spaceW + gap;
        }

        return total;
    }

    private static int getFontHeight(int id) {
        // Uses the height byte of glyph 0 plus 2, so the font needs at least one glyph.
        return (cellMatrix[id][0] & 255) + 2;
    }

    private static void drawText(Graphics graphics, int id, char[] cs, int start, int count, int x, int y) {
        String set = fontChars[id];
        int[] cells = cellMatrix[id];
        int spaceW = columnWidths[id] >>> 8;
        int gap = columnWidths[id] & 255;
        Image image = buttonImages[id];
        int flag = !columnVisible[id] ? 1 : 0;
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
}
