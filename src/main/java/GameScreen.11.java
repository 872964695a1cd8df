import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {
    // Constants
    private static final int GAME_STATE_LOADING = 1;
    private static final int GAME_STATE_MESSAGE = 16;
    private static final int POLY_TABLE_SIZE = 6;
    public static TheMidlet midlet;

    public static volatile boolean running2 = false;
    public static volatile Thread gameThread = null;
    public static long lastTickTime;

    public static boolean busy;
    public static volatile boolean repaintPending;
    public static boolean drawing;

    public static volatile int state;

    public static int prevState = -1;
    public static int nextState = -1;
    public static int timerMode = 0;
    public static int lives = 0;
    public static int frameCounter2;
    public static int screenWidth2;
    public static int stage;

    public static int[] flags;
    public static int[][] levelData;
    public static int lastKey;
    public static int anchorY;

    public static Image joeImage = null;

    public static boolean loading = false;
    public static Image[] spriteFrames;
    public static short[][] frameTable;
    public static short[][][] animationTable;

    public static boolean fastMode;
    public static boolean isTitleScreen;
    public static int[] fontWidths;
    public static char[] textChars;
    public static int textX;
    public static int textY;
    public static Image coinImage;
    public static int cloudFrame;
    public static int clipX2;
    public static int chunkStart;
    public static int bitBytePos;
    public static int bitPos;

    public static int clipMax = 0xFFFF;

    public static int[] crcTable;

    public static byte[] dataStream;
    public static int dataPos;
    public static int dataBitPos;

    public static final int showMessage(char[] chars, int titleLen, int y, int width, int height,
            boolean isError, boolean useAlpha, boolean titleMode, int col) {
        try {
            int returnState = nextState != -1 ? nextState : state;
            fastMode = returnState == GAME_STATE_LOADING || returnState == 14;
            isTitleScreen = titleMode;
            cloudFrame = col;
            loading = true;
            nextState = GAME_STATE_MESSAGE;
            state = GAME_STATE_MESSAGE;
            textChars = null;
            fontWidths = null;
            flushRepaint();
            if (titleMode) {
                textChars = chars;
                fontWidths = layoutText(chars, '\u0000', 208, 50, 1);
                fontWidths[4] = fontWidths[0];
                textX = 16 + (208 - fontWidths[5] >> 1);
                textY = 47;
                switch (col) {
                    case 0:
                        if (stage == 2) {
                            coinImage = spriteFrames[29];
                        } else {
                            coinImage = loadImage("/l3.bin", 8);
                        }
                        break;
                    case 1:
                        coinImage = spriteFrames[0];
                        break;
                    case 2:
                        coinImage = spriteFrames[28];
                        break;
                    case 3:
                        coinImage = spriteFrames[24];
                        break;
                    default:
                        break;
                }
            } else {
                textChars = chars;
                fontWidths = layoutText(chars, '\u0000', width, height, 1);
                textX = screenWidth2 - fontWidths[5] >> 1;
                textY = y;
            }

            int delay = fontWidths[13];
            frameCounter2 = -1;
            running2 = false;
            loading = false;
            flushRepaint();

            long second = System.currentTimeMillis();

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
                    delay = (int) (delay - (System.currentTimeMillis() - second));
                    second = System.currentTimeMillis();
                }

                if (repaintPending && !drawing) {
                    int[] auxFontWidths = fontWidths;
                    char[] auxTextChars = textChars;
                    Image auxCoinImage = coinImage;
                    showPauseMessage();
                    lastTickTime = System.currentTimeMillis();
                    fontWidths = auxFontWidths;
                    textChars = auxTextChars;
                    coinImage = auxCoinImage;
                    fastMode = returnState == GAME_STATE_LOADING || returnState == 14;
                    isTitleScreen = titleMode;
                    cloudFrame = col;
                    if (titleMode) {
                        textX = 16 + (208 - fontWidths[5] >> 1);
                        textY = 47;
                    } else {
                        textX = screenWidth2 - fontWidths[5] >> 1;
                        textY = y;
                    }
                }

                if (useAlpha && delay <= 0
                        || frameCounter2 == 0 && isError && fontWidths[13] - delay > 350) {
                    if (!isLayoutComplete(fontWidths) && !drawing) {
                        computeLayout(textChars, fontWidths);
                        delay = fontWidths[13];
                        if (titleMode) {
                            textX = 16 + (208 - fontWidths[5] >> 1);
                            textY = 47;
                        } else {
                            textX = screenWidth2 - fontWidths[5] >> 1;
                            textY = y;
                        }

                        flushRepaint();
                    } else {
                        nextState = returnState;
                        state = returnState;
                        textChars = null;
                        fontWidths = null;
                        frameCounter2 = -1;
                        // the loop condition cannot end the loop when the message state is the return state
                        if (state == GAME_STATE_MESSAGE) {
                            break;
                        }
                    }
                }

                frameCounter2 = -1;
            }
        } catch (Exception ignored) {
        }

        coinImage = null;
        lastTickTime = System.currentTimeMillis();
        return 0;
    }

    // Builds a paletted PNG holding the sprite followed by rotated copies of it, side by side
    public static final Image rotateImage(byte[] palette, int paletteOffset, int paletteLength,
            int w, int h, byte[] pixels, int pixelOffset, int angleStep, int frames) {
        int size = nextPowerOfTwo(w * w + h * h);
        int rowWidth = size * frames;
        byte[] png = encodePng(palette, paletteOffset, paletteLength, rowWidth, size);
        int dataStart = clipX2;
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

        clipX2 += (rowWidth + 1) * size;
        finishPng(png, dataStart);
        return Image.createImage(png, 0, png.length);
    }

    public static final int sinFixed(int i) {
        for (; i >= 360; i -= 360) {
            ;
        }

        int sign = 1;
        if (i > 270) {
            i = 360 - i;
            sign = -1;
        } else if (i > 180) {
            i -= 180;
            sign = -1;
        } else if (i > 90) {
            i = 180 - i;
        }

        return sign * alphaTable[i];
    }

    // Writes the PNG header, palette, optional transparency and the start of the stored IDAT data
    public static final byte[] encodePng(byte[] bytes, int offset, int length, int width, int height) {
        int rowBytes = width + 1;
        int totalBytes = rowBytes * height;
        int blockHeaders = 0;
        clipMax = 65535;
        // stored deflate blocks hold at most 65535 bytes, split on whole rows
        if (totalBytes > 65535) {
            clipMax = 65535 / rowBytes * rowBytes;

            for (int rest = totalBytes - clipMax; rest > 0; rest -= clipMax) {
                blockHeaders += 5;
            }
        }

        int size = 37 + length + 8 + 4 + 11 + totalBytes + blockHeaders + 8 + 4 + 8;
        int colorKey = findColorKeyIndex(bytes, offset, length);
        if (colorKey >= 0) {
            size += 13;
        }

        byte[] bytes2 = new byte[size];
        clipX2 = 0;
        // PNG signature
        clipX2 = writeBigEndianInt(bytes2, clipX2, -1991225785);
        clipX2 = writeBigEndianInt(bytes2, clipX2, 218765834);
        // IHDR: 8 bit paletted
        chunkStart = clipX2 = writeBigEndianInt(bytes2, clipX2, 13);
        clipX2 = writeBigEndianInt(bytes2, clipX2, 1229472850);
        clipX2 = writeBigEndianInt(bytes2, clipX2, width);
        clipX2 = writeBigEndianInt(bytes2, clipX2, height);
        clipX2 = writeBigEndianInt(bytes2, clipX2, 134414336);
        bytes2[clipX2++] = 0;
        int headerCrc = crc32(bytes2, chunkStart, clipX2 - chunkStart);
        clipX2 = writeBigEndianInt(bytes2, clipX2, headerCrc);
        // PLTE
        chunkStart = clipX2 = writeBigEndianInt(bytes2, clipX2, length);
        clipX2 = writeBigEndianInt(bytes2, clipX2, 1347179589);
        System.arraycopy(bytes, offset, bytes2, clipX2, length);
        clipX2 += length;
        int paletteCrc = crc32(bytes2, chunkStart, clipX2 - chunkStart);
        clipX2 = writeBigEndianInt(bytes2, clipX2, paletteCrc);
        if (colorKey >= 0) {
            // tRNS
            chunkStart = clipX2 = writeBigEndianInt(bytes2, clipX2, 1);
            clipX2 = writeBigEndianInt(bytes2, clipX2, 1951551059);
            bytes2[clipX2++] = (byte) colorKey;
            int transparencyCrc = crc32(bytes2, chunkStart, clipX2 - chunkStart);
            clipX2 = writeBigEndianInt(bytes2, clipX2, transparencyCrc);
        }

        // IDAT with a zlib header and stored blocks
        clipX2 = writeBigEndianInt(bytes2, clipX2, totalBytes + 11 + blockHeaders);
        chunkStart = clipX2;
        clipX2 = writeBigEndianInt(bytes2, clipX2, 1229209940);
        bytes2[clipX2++] = 120;
        bytes2[clipX2++] = 1;
        int remaining = totalBytes;
        int pos = clipX2;

        while (remaining > 0) {
            int len = Math.min(remaining, clipMax);
            bytes2[pos++] = (byte) (remaining < clipMax ? 1 : 0);
            bytes2[pos++] = (byte) (len & 255);
            bytes2[pos++] = (byte) (len >>> 8 & 255);
            bytes2[pos++] = (byte) (~(len & 255));
            bytes2[pos++] = (byte) (~(len >>> 8 & 255));
            remaining -= len;
            pos += len;
        }

        clipX2 += 5;
        return bytes2;
    }

    // Closes the IDAT chunk and appends IEND
    public static final void finishPng(byte[] bytes, int dataStart) {
        int adler = adler32(bytes, dataStart, clipX2 - dataStart);
        clipX2 = writeBigEndianInt(bytes, clipX2, adler);
        int dataCrc = crc32(bytes, chunkStart, clipX2 - chunkStart);
        clipX2 = writeBigEndianInt(bytes, clipX2, dataCrc);
        clipX2 = writeBigEndianInt(bytes, clipX2, 0);
        chunkStart = clipX2;
        clipX2 = writeBigEndianInt(bytes, clipX2, 1229278788);
        int endCrc = crc32(bytes, chunkStart, clipX2 - chunkStart);
        clipX2 = writeBigEndianInt(bytes, clipX2, endCrc);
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
            int k = i;

            for (int j = 0; j < 8; ++j) {
                if ((k & 1) != 0) {
                    k = 0xedb88320 ^ k >>> 1;
                } else {
                    k >>>= 1;
                }
            }

            crcTable[i] = k;
        }

    }

    public static int updateCrc(int crc, byte[] bytes, int offset, int len) {
        int k = crc;
        if (crcTable == null) {
            initCrcTable();
        }

        for (int i = offset; i < offset + len; ++i) {
            k = crcTable[(k ^ bytes[i]) & 255] ^ k >>> 8;
        }

        return k;
    }

    public static int crc32(byte[] bytes, int offset, int len) {
        return ~updateCrc(-1, bytes, offset, len);
    }

    public static int adler32(byte[] bytes, int offset, int len) {
        int i = 1;
        int i2 = 0;

        for (int i3 = offset; i3 < offset + len; ++i3) {
            i = (i + bytes[i3]) % 65521;
            i2 = (i2 + i) % 65521;
        }

        return i2 << 16 | i;
    }

    // Palette index of the magenta colour, or -1
    public static final int findColorKeyIndex(byte[] bytes, int offset, int len) {
        int i = -1;

        for (int i2 = offset; i2 < offset + len; i2 += 3) {
            if ((bytes[i2] & 255) == 255 && bytes[i2 + 1] == 0 && (bytes[i2 + 2] & 255) == 255) {
                i = i2 / 3;
                break;
            }
        }

        return i;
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
            int[] dat = readPackedArray();
            animationTable = new short[dat.length][][];
            frameTable = new short[dat.length][];
            spriteFrames = new Image[dat.length];

            for (int i = 0; i < dat.length; ++i) {
                int frame = dat[i];
                if (frame == 0) {
                    if (joeImage == null) {
                        byte[] dat2 = readBytes("/joe.bin", -1);
                        if (dat2.length > 0) {
                            reserved("/joe.bin");
                            int paletteLength = (dat2[0] & 255) * 3;
                            joeImage = rotateImage(dat2, 1, paletteLength,
                                    ((dat2[paletteLength + 1] & 255) << 8) + (dat2[paletteLength + 2] & 255),
                                    ((dat2[paletteLength + 3] & 255) << 8) + (dat2[paletteLength + 4] & 255),
                                    dat2, paletteLength + 5, 15, 6);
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
            int[] dat3 = readPackedArray();
            frameTable[0] = new short[5];

            for (int i = 1; i < dat3.length; ++i) {
                frameTable[i] = new short[3 + (dat3[i] << 1)];
            }

            int[] dat4 = readPackedArray();

            for (int i = 0; i < dat4.length; ++i) {
                frameTable[i][2] = (short) dat4[i];
            }

            int[] dat5 = readPackedArray();

            for (int i = 1; i < dat5.length; ++i) {
                animationTable[i] = new short[dat5[i]][];
            }

            int[] dat6 = readPackedArray();

            for (int i = 0; i < dat6.length; ++i) {
                frameTable[i][0] = (short) dat6[i];
            }

            int[] dat7 = readPackedArray();

            for (int i = 0; i < dat7.length; ++i) {
                frameTable[i][1] = (short) dat7[i];
            }

            int pointIndex = 0;
            int[] dat9 = readPackedArray();
            int[] dat10 = readPackedArray();
            frameTable[0][3] = 0;
            frameTable[0][4] = 0;
            frameTable[0][0] = (short) joeImage.getHeight();
            frameTable[0][1] = (short) joeImage.getHeight();

            for (int i = 1; i < frameTable.length; ++i) {
                int count = frameTable[i].length - 3 >> 1;

                for (int j = 0; j < count; ++j) {
                    frameTable[i][(j << 1) + 3] = (short) dat9[pointIndex];
                    frameTable[i][(j << 1) + 4] = (short) dat10[pointIndex];
                    ++pointIndex;
                }
            }

            int[][] dat11 = new int[6][];

            for (int i = 0; i < 6; ++i) {
                dat11[i] = readPackedArray();
            }

            int partIndex = 0;

            for (int i = 1; i < animationTable.length; ++i) {
                for (int j = 0; j < animationTable[i].length; ++j) {
                    animationTable[i][j] = new short[POLY_TABLE_SIZE];
                    animationTable[i][j][0] = (short) dat11[0][partIndex];
                    animationTable[i][j][1] = (short) dat11[1][partIndex];
                    animationTable[i][j][2] = (short) dat11[2][partIndex];
                    animationTable[i][j][3] = (short) dat11[3][partIndex];
                    animationTable[i][j][4] = (short) dat11[4][partIndex];
                    animationTable[i][j][5] = (short) dat11[5][partIndex];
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
        dataBitPos = 0;
    }

    // Reads the next array of a group; arrays of one group share a header and are stored one after another
    public static final int[] readPackedArray() {
        int pos = dataPos;
        byte[] bytes = dataStream;
        int index = dataBitPos;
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

        for (int i = 0; i < index; ++i) {
            skip += (flagBytes[i >>> 2] & 64 >>> 2 * (i % 4)) != 0 ? 2 : 1;
        }

        int valuePos = pos + skip * count;
        boolean signed = (flagBytes[index >>> 2] & 128 >>> 2 * (index % 4)) != 0;
        boolean wide = (flagBytes[index >>> 2] & 64 >>> 2 * (index % 4)) != 0;
        int[] ints = new int[count];

        for (int i = 0; i < count; ++i) {
            if (wide) {
                if (signed) {
                    ints[i] = (short) ((bytes[valuePos++] & 255) << 8 | bytes[valuePos++] & 255);
                } else {
                    ints[i] = (bytes[valuePos++] & 255) << 8;
                    ints[i] |= bytes[valuePos++] & 255;
                }
            } else if (signed) {
                ints[i] = bytes[valuePos++];
            } else {
                ints[i] = bytes[valuePos++] & 255;
            }
        }

        if (index >= groupSize - 1) {
            dataBitPos = 0;
            dataPos = valuePos;
        } else {
            ++dataBitPos;
        }

        return ints;
    }
}
