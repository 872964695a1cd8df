import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	public static TheMidlet midlet;
	public static GameCanvas instance;
	public static volatile boolean running = true;
	public static volatile boolean paused = false;
	public static volatile Thread gameThread = null;
	public static long startTime;
	public static boolean initialized;
	public static volatile boolean repaintPending;
	public static volatile int lastKey;
	public static int state = -1;
	public static int nextState = -1;
	public static String playerName;
	public static int progress = 0;
	public static int frameCounter;
	public static int screenWidth2;
	public static int screenHeight2;
	public static int mode;
	public static int[] flags2;
	public static int[][] levelStats;
	public static int levelIndex;
	public static int bytesPerRow = 45;
	public static int mapWidth = 0;
	public static int cellHeight = 0;
	public static final int[] colorSteps;
	public static int tileShift;
	public static int viewX;
	public static int viewY;
	public static int ammoCount;
	public static int cacheMaxY;
	public static byte[][] levelData;
	public static byte[] mapData;
	public static byte[][] tileCache;
	public static Image backBuffer;
	public static Graphics bufferGraphics;
	public static Image tileSheet;
	public static int cacheOffsetY;
	public static int cacheScroll;
	public static Random random;
	public static short[][] sprites;
	public static int blinkPhase;
	public static Image bossImage;
	public static int menuItemCount;
	public static Image[] digitImages;
	public static Image[] itemImages;
	public static Image[] menuIconsLevels;
	public static Image[] effectImages;
	public static int animFrame;
	public static int jitterX;
	public static int jitterY;
	public static int firstVisible;
	public static int rowHeight;
	public static int colCount;
	public static int cursorRow;
	public static int stage;
	public static int arrowX;
	public static int bonusState;
	public static int activeMenu;
	public static boolean musicOn;
	public static boolean needsMusicStart;
	public static boolean musicOn2;
	public static boolean flashEnabled;
	public static boolean hintsOn;
	public static boolean godMode;
	public static int difficulty;
	public static int language;
	public static int menuMask;
	public static int volume;
	public static int[] keyCodes;
	public static char[][] dialogLines;
	public static int[] dialogLengths;
	public static DataInputStream resourceStream;
	public static int lastSave;
	public static String lastError;


	private static void drawItemList(Graphics graphics, int slot) {
        drawBackground(graphics);
        int y = 12;
        // Centres the 83-pixel column; a 176-pixel screen gives left 46.
        int left = (screenWidth2 - 83) >> 1;
        if (activeMenu == 0) {
            if (bossImage == null) {
				return;
			}
            int noHint = levelStats[0][11] == 0 && bonusState != 1 ? 0 : 1;

            int first = firstVisible;
            int count = slot == 0 ? rowHeight : stage <= rowHeight ? stage : rowHeight;
            // Only seven entries exist, so the visible run stops at the seventh.
            if (first + count > 7) {
				count = 7 - first;
			}

            int index;
            for (index = first; index < first + count; index++) {
                int x = left + ((83 - digitImages[index].getWidth()) >> 1);
                // blinkPhase flips on each row drawn while bits 4 to 7 of animFrame are zero.
                if ((animFrame & 0xf0) == 0) {
					blinkPhase = 1 - blinkPhase;
				}

                // The selected row is drawn still, with trails and a marker on each side, the
                // right one mirrored by transform 2.
                if (index == colCount && slot == 0) {
                    int xEnd = left - 5 + ((83 + digitImages[index].getWidth()) >> 1);
                    graphics.drawImage(digitImages[index], x, y, 20);
                    drawTrail(graphics, x + 4, y + 2, xEnd, y + 2);
                    drawTrail(graphics, x + 4, y + 21 - 2, xEnd, y + 21 - 2);
                    graphics.drawImage(bossImage, x, y + 2, 20);
                    graphics.drawRegion(bossImage, 0, 0, bossImage.getWidth(), bossImage.getHeight(), 2, xEnd, y + 2, 20);
                } else {
                    // nextInt can be negative, so the offsets range -4..4 and -2..2.
                    jitterX = random.nextInt() % 5;
                    jitterY = random.nextInt() % 3;
                    graphics.drawImage(digitImages[index], x + jitterX, y + jitterY, 20);
                }

                y += 21;
            }

            if (slot == 0 && rowHeight < 7) {
                graphics.setColor(16777215);
                graphics.fillTriangle((screenWidth2 >> 1) - 10, 11, screenWidth2 >> 1, 1, (screenWidth2 >> 1) + 10, 11);
                graphics.fillTriangle((screenWidth2 >> 1) - 10, screenHeight2 - 11, screenWidth2 >> 1, screenHeight2 - 1, (screenWidth2 >> 1) + 10, screenHeight2 - 11);
                // The top row can be 0 only when levelStats[0][11] is set or bonusState is 1;
                // otherwise the up arrow lights only from row 2.
                if (firstVisible > (noHint != 0 ? 0 : 1)) {
                    graphics.setColor(16744498);
                } else {
                    graphics.setColor(8421504);
                }

                graphics.fillTriangle((screenWidth2 >> 1) - 8, 10, screenWidth2 >> 1, 2, (screenWidth2 >> 1) + 8, 10);
                if (firstVisible + rowHeight < 7) {
                    graphics.setColor(16744498);
                } else {
                    graphics.setColor(8421504);
                }

                graphics.fillTriangle((screenWidth2 >> 1) - 8, screenHeight2 - 10, screenWidth2 >> 1, screenHeight2 - 2, (screenWidth2 >> 1) + 8, screenHeight2 - 10);
            }

            if (index > count) {
				index = count;
			}

            if (slot == 1 && count >= 0) {
                graphics.drawImage(digitImages[index], arrowX, y, 20);
            } else if (slot == 2) {
                graphics.drawImage(digitImages[index], left + ((83 - digitImages[index].getWidth()) >> 1), arrowX, 20);
            }
        } else {
            int menuCarat = 80;
            // Starts at 1 for the last row, which is always drawn; each menuMask bit adds a row 16
            // pixels lower.
            menuItemCount = 1;
            if ((1 & menuMask) != 0) {
                graphics.drawImage(itemImages[0], left, 12, 20);
                graphics.drawImage(effectImages[musicOn & musicOn2 ? 0 : 1], left + 65, 13, 20);
                y += 16;
                ++menuItemCount;
            }

            if ((2 & menuMask) != 0) {
                graphics.drawImage(itemImages[1], left, y, 20);
                graphics.drawImage(effectImages[musicOn & needsMusicStart ? 0 : 1], left + 65, y + 1, 20);
                y += 16;
                ++menuItemCount;
            }

            if ((4 & menuMask) != 0) {
                graphics.drawImage(itemImages[2], left, y, 20);
                graphics.setColor(16744498);
                graphics.fillRect(left + 65 - 8, y + 5, 22, 3);
                // volume 0..100 maps onto the 22-pixel bar: 50 puts the knob at 11.
                int fillX = left + 65 - 8 + volume * 22 / 100;
                graphics.setColor(16760914);
                graphics.fillRect(fillX - 2, y + 2, 4, 8);
                // menuItemCount rises after each row, so this means the cursor is on the row just
                // drawn.
                if (cursorRow == menuItemCount - 1) {
                    menuCarat = 40;
                }

                y += 16;
                ++menuItemCount;
            }

            if ((8 & menuMask) != 0) {
                graphics.drawImage(itemImages[3], left, y, 20);
                graphics.drawImage(effectImages[hintsOn ? 0 : 1], left + 65, y + 1, 20);
                y += 16;
                ++menuItemCount;
            }

            if ((0x10 & menuMask) != 0) {
                graphics.drawImage(itemImages[4], left, y, 20);
                graphics.drawImage(effectImages[flashEnabled ? 0 : 1], left + 65, y + 1, 20);
                y += 16;
                ++menuItemCount;
            }

            if ((0x20 & menuMask) != 0) {
                graphics.drawImage(itemImages[5], left, y, 20);
                graphics.drawImage(menuIconsLevels[language], left + 65 - 1, y + 1, 20);
                y += 16;
                ++menuItemCount;
            }

            if ((0x40 & menuMask) != 0) {
                graphics.drawImage(itemImages[6], left, y, 20);
                graphics.drawImage(effectImages[godMode ? 0 : 1], left + 65, y + 1, 20);
                y += 16;
                ++menuItemCount;
            }

            if (cursorRow == menuItemCount - 1) {
                menuCarat = 26;
            }

            graphics.drawImage(itemImages[7], left, y, 20);
            // Marker y assumes rows start at 12 and step 16, as laid out above.
            graphics.drawImage(bossImage, left - 5, 12 + (cursorRow * 16) - 4, 20);
            graphics.drawRegion(bossImage, 0, 0, bossImage.getWidth(), bossImage.getHeight(), 2, left + menuCarat, 12 + (cursorRow * 16) - 4, 20);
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
		// lastError holds the path of the open file; asking for the same path again keeps the
		// stream and its position.
		if (!path.equals(lastError)) {
			try {
				if (resourceStream != null) {
					resourceStream.close();
				}

				lastError = path;
				resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
				// The first little-endian int is the byte size of the offset table, which is also
				// where entry 0 begins. A value of 16 gives four offsets and three readable
				// entries, entry i spanning offsets i to i+1.
				lastSave =
						resourceStream.read()
								+ (resourceStream.read() << 8)
								+ (resourceStream.read() << 16)
								+ (resourceStream.read() << 24);
				dialogLengths = new int[lastSave >> 2];
				dialogLengths[0] = lastSave;

				for (int i = 1; i < dialogLengths.length; ++i) {
					dialogLengths[i] =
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
			dialogLengths = null;
			lastError = null;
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
			String prevPath = lastError;
			// Only a file opened here is closed after the read, and a file that was open before
			// the call is reopened, so callers keep their own open file.
			if (resourceStream == null || lastSave == -1 || !path.equals(prevPath)) {
				openResource(path);
				reopened = true;
			}

			int start = dialogLengths[index];
			int end = dialogLengths[index + 1];
			// The stream only moves forward, so an entry before the current position clears
			// lastError to force openResource to reopen the file and reread the offset table.
			if (start < lastSave) {
				lastError = null;
				openResource(path);
			}

			resourceStream.skip(start - lastSave);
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
		int[] clipSave = new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), clipX, clipY, clipWidth, clipHeight};
		return clipSave;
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
			byte[] buf = new byte[] {flashEnabled ? (byte) 1 : 0, hintsOn ? (byte) 1 : 0,
					godMode ? (byte) 1 : 0, musicOn2 ? (byte) 1 : 0,
					needsMusicStart ? (byte) 1 : 0, (byte) difficulty,
					(byte) language, (byte) volume};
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
					flashEnabled = buf[0] == 1;
					hintsOn = buf[1] == 1;
					godMode = buf[2] == 1;
					musicOn2 = buf[3] == 1;
					needsMusicStart = buf[4] == 1;
					// The stored god-mode byte is read but always reset, so that setting never
					// survives a restart.
					godMode = false;
					difficulty = buf[5] & 255;
					language = buf[6] & 255;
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
	private static int nextPowerOfTwo(int value) {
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
		int index = position / mapWidth;
		int newIndex = position % mapWidth;
		if (index >= cellHeight) {
			index %= cellHeight;
		}

		if (newIndex < 0) {
			newIndex += mapWidth;
		}

		// mapData has one block number per 8x8 tile block, bytesPerRow blocks per row, and
		// levelData[block] holds its 64 tiles row by row. With bytesPerRow 45, row 10 column 19
		// reads block entry 47, tile offset 19.
		int value = index / 8 * bytesPerRow + newIndex / 8;
		index %= 8;
		newIndex %= 8;
		return levelData[mapData[value]][index * 8 + newIndex] & 255;
	}

	// Redraws all visible tiles into the back buffer and records them in the tile cache.
	private static void buildTileMap() {
		cacheScroll = 0;
		cacheOffsetY = 0;
		// The back buffer is created once at (ammoCount + 1) by (cacheMaxY + 1) tiles; later calls
		// reuse it at that size.
		if (backBuffer == null) {
			backBuffer = Image.createImage((ammoCount + 1) * 8, (cacheMaxY + 1) * 8);
			bufferGraphics = backBuffer.getGraphics();
		}

		int newIndex = 0;
		int index = 0;
		if (tileCache != null) {
			tileCache = (byte[][])null;
		}

		// Indexed [column][row]; records which tile each back-buffer cell shows.
		tileCache = new byte[ammoCount + 1][];

		int i;
		for (i = 0; i <= ammoCount; ++i) {
			tileCache[i] = new byte[cacheMaxY + 1];
		}

		for (i = 0; i <= cacheMaxY; ++i) {
			index = (viewY + i) * mapWidth + viewX;
			if (index >= mapWidth * cellHeight) {
				index -= mapWidth * cellHeight;
			}

			for (int j = 0; j <= ammoCount; ++j) {
				newIndex = getTileIndex(index);
				tileCache[j][i] = (byte) newIndex;
				setClipRect(bufferGraphics, j << tileShift, i << tileShift, 8, 8);
				// The whole sheet is drawn offset so the wanted tile lands in the clipped cell,
				// with colorSteps[mode] tiles per sheet row. At 16 per row, tile 35 is sheet
				// column 3, row 2. The clip is 8 pixels while positions shift by tileShift, so
				// cells line up when tileShift is 3.
				bufferGraphics.drawImage(tileSheet, j - (newIndex % colorSteps[mode]) << tileShift, i - (newIndex / colorSteps[mode]) << tileShift, 20);
				++index;
				if (index >= mapWidth * cellHeight) {
					index -= mapWidth * cellHeight;
				}
			}
		}

		setClipRect(bufferGraphics, 0, 0, ammoCount, cacheMaxY);
	}
}
