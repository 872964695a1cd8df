import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener {

	public static TheMidlet midlet;
	public static volatile boolean running2 = false;
	public static volatile Thread gameThread = null;
	public static boolean fake;
	public static volatile boolean busy;
	public static boolean paused;
	public static boolean debugMode = false;

	public static int nextState = -1;
	public static int lastScreen = -1;
	public static int hintTimer = 0;

	public static String statusText;

	public static int screenWidth;
	public static int screenHeight;
	public static int screenWidth2;
	public static int screenHeight2;

	public static int mode;

	public static int[] flags2;

	public static int cameraX;
	public static int cameraY2;

	public static int mapWidth = 0;
	public static int cellHeight = 0;
	// tiles per row of the tile sheet, per mode
	public static final int[] colorSteps;

	public static int tileShift;
	public static int cameraOffsetX;
	public static int cameraOffsetY;

	public static int viewX;
	public static int viewY;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int ammoCount;
	public static int cacheMaxY;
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
	public static int cacheOffsetY;
	public static int cacheScroll;

	public static int maxSprites;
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

	public static int effectFrame;
	public static int logoX;
	public static int deathTimer;
	public static int effectDx;
	public static int effectDy;
	public static int flashTimer;
	public static Image hudImage;
	public static int frameCounter;

	public static int effectLength;
	public static int effectMode;
	public static int effectSpread;
	public static boolean fireHeld;
	public static long elapsedTime;
	public static int lastKey;
	public static byte[][] songData;
	public static int[] songDurations;

	public static Player musicPlayer;
	public static Player midiPlayer;
	public static int currentMidi;

	public static final String[] midiPaths;
	public static short[][] sprites;
	public static int spriteIndex;
	public static final int[][] enemyTypes;
	public static boolean finished;
	public static boolean allowPass;
	public static boolean collisionSeen;
	public static short[] tileFlags;
	public static int velocityX;
	public static int cameraY;
	public static int facing;

	// hit points as triples: direction mask, x offset, y offset
	public static final byte[] animDeltas;

	public static int[] charWidths;
	public static char[] cachedText;
	public static Image flashImage;
	public static boolean musicOn2;

	public static boolean godMode;

	public static int language;
	public static int volume;

	// fills the tile cache and the back buffer around the given map position
	private static void initTileBuffer(int posX, int posY) {
		cacheOffsetX = -1;

		try {
			// Visible tiles, rounded up: a 176-pixel width gives 22 columns. Each language step
			// removes two.
			ammoCount = (screenWidth + 8 - 1) / 8 - (language << 1);
			cacheMaxY = (screenHeight + 8 - 1) / 8 - (language << 1);

			viewX = posX >> tileShift;
			// Centres the view by subtracting half the screen in tiles, e.g. 176 >> 4 = 11 when
			// tileShift is 3.
			viewX -= screenWidth2 >> tileShift + 1;

			if (viewX < 0) {
				viewX = 0;
			}

			if (viewX + ammoCount > mapWidth) {
				viewX = mapWidth - ammoCount;
			}

			viewY = posY >> tileShift;
			viewY -= screenHeight2 >> tileShift + 1;

			if (viewY < 0) {
				viewY = 0;
			}

			if (viewY + cacheMaxY > cellHeight) {
				viewY = cellHeight - cacheMaxY;
			}

			cacheScroll = 0;
			cacheOffsetY = 0;
			bulletCount = 1;
			cacheValid = false;
			cameraOffsetY = 0;
			cameraOffsetX = 0;

			if (backBuffer == null) {
				// One extra column and row, so a partly scrolled view still has tiles to show. The
				// buffer is made only once and reused by later calls.
				backBuffer = Image.createImage((ammoCount + 1) * 8,
						(cacheMaxY + 1) * 8);
			}

			bufferGraphics = backBuffer.getGraphics();
			bufferWidth = backBuffer.getWidth();
			bufferHeight = backBuffer.getHeight();

			int ofs = 0;
			int col = 0;
			int sumCell = 0;

			if (tileCache != null) {
				tileCache = null;
			}

			tileCache = new byte[ammoCount + 1][];

			for (int i = 0; i <= ammoCount; i++) {
				tileCache[i] = new byte[cacheMaxY + 1];
			}

			for (int line = 0; line < cacheMaxY; line++) {
				ofs = (viewY + line) * mapWidth + viewX;

				// Offsets past the last map cell wrap back to the start.
				if (ofs >= mapWidth * cellHeight) {
					ofs -= mapWidth * cellHeight;
				}

				for (int arrayPtr = 0; arrayPtr < ammoCount; arrayPtr++) {
					int cellNr = getTileIndex(ofs);
					// Tiles are kept as signed bytes, so indexes above 127 read back negative.
					tileCache[arrayPtr][line] = (byte) cellNr;

					// Clips to one cell, then draws the whole sheet shifted so tile cellNr lands
					// in it. With 16 tiles per row, tile 35 is column 3, row 2. The fixed size 8
					// assumes tileShift is 3.
					setClipRect(
							bufferGraphics,
							arrayPtr << tileShift,
							line << tileShift,
							8,
							8);

					bufferGraphics.drawImage(
							tileSheet,
							(arrayPtr - cellNr % colorSteps[mode]) << tileShift,
							(line - cellNr / colorSteps[mode]) << tileShift,
							Graphics.LEFT | Graphics.TOP);

					ofs++;

					if (ofs >= mapWidth * cellHeight) {
						ofs -= mapWidth * cellHeight;
					}
				}
			}

			// extra column on the right
			sumCell = viewX + ammoCount;
			col = sumCell % mapWidth;
			// The spare right column wraps to column 0 past the map width.
			ofs = viewY * mapWidth + col;

			for (int line = 0; line <= cacheMaxY; line++) {
				int cellNr = getTileIndex(ofs);
				tileCache[ammoCount][line] = (byte) cellNr;

				setClipRect(
						bufferGraphics,
						ammoCount << tileShift,
						line << tileShift,
						8,
						8);

				bufferGraphics.drawImage(
						tileSheet,
						(ammoCount - cellNr % colorSteps[mode]) << tileShift,
						(line - cellNr / colorSteps[mode]) << tileShift,
						Graphics.LEFT | Graphics.TOP);

				ofs += mapWidth;

				if (ofs >= mapWidth * cellHeight) {
					ofs -= mapWidth * cellHeight;
				}
			}

			// extra row at the bottom
			sumCell = viewY + cacheMaxY;
			int row = sumCell % cellHeight;
			ofs = row * mapWidth + viewX;

			for (int arrayPtr = 0; arrayPtr <= ammoCount; arrayPtr++) {
				int cellNr = getTileIndex(ofs);
				tileCache[arrayPtr][cacheMaxY] = (byte) cellNr;

				setClipRect(
						bufferGraphics,
						arrayPtr << tileShift,
						cacheMaxY << tileShift,
						8,
						8);

				bufferGraphics.drawImage(
						tileSheet,
						(arrayPtr - cellNr % colorSteps[mode]) << tileShift,
						(cacheMaxY - cellNr / colorSteps[mode]) << tileShift,
						Graphics.LEFT | Graphics.TOP);

				ofs++;

				if (ofs % mapWidth == 0) {
					ofs -= mapWidth;
				}
			}

			setClipRect(bufferGraphics, 0, 0, ammoCount, cacheMaxY);
		} catch (Exception exc) {
			// Any failure while building the buffer ends the application.
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Moves the view by i_dx and i_dy in steps of at most xpixel and ypixel, for at most i_frs
	 * steps. An i_frs of 0 or below never stops early. A step asks shiftView to rebuild only when
	 * the offset would reach or pass a tile edge (0 or 8).
	 */
	private void scrollBy(int i_dx, int i_dy, int i_frs, int xpixel, int ypixel) {
		if (xpixel > Math.abs(i_dx)) {
			xpixel = Math.abs(i_dx);
		}

		if (ypixel > Math.abs(i_dy)) {
			ypixel = Math.abs(i_dy);
		}

		while (i_dx != 0 || i_dy != 0) {
			if (i_dx != 0) {
				shiftView(i_dx > 0 ? xpixel : -xpixel, 0,
						i_dx < 0 ? cameraOffsetX - xpixel <= 0
								: cameraOffsetX + xpixel >= 8);
				i_dx += i_dx > 0 ? -xpixel : xpixel;

				// Shortens the last step so the total lands exactly on i_dx.
				if (xpixel > Math.abs(i_dx)) {
					xpixel = Math.abs(i_dx);
				}
			}

			if (i_dy != 0) {
				shiftView(0, i_dy > 0 ? ypixel : -ypixel,
						i_dy < 0 ? cameraOffsetY - ypixel <= 0
								: cameraOffsetY + ypixel >= 8);
				i_dy += i_dy > 0 ? -ypixel : ypixel;

				if (ypixel > Math.abs(i_dy)) {
					ypixel = Math.abs(i_dy);
				}
			}

			if (--i_frs == 0) {
				break;
			}
		}
	}

	/**
	 * Scrolls the view by dx or dy pixels. With rebuild set it moves one whole tile and redraws
	 * only the strip that comes into view, over the slot of the strip that left. tileCache and the
	 * back buffer form a ring: cacheOffsetY is the ring's starting column and cacheScroll its
	 * starting row. Only one axis is handled per call, x first.
	 */
	private static void shiftView(int dx, int dy, boolean rebuild) {
		if (rebuild) {
			int ofs = 0;
			int col = 0;

			int sumCell = 0;

			try {
				if (dx > 0) {
					// The spare column counts toward the limit. At the map edge neither viewX nor
					// the pixel offset changes.
					if (viewX + ammoCount + 1 >= mapWidth)
						return;

					viewX++;

					sumCell = viewX + ammoCount;
					col = sumCell % mapWidth;
					ofs = viewY * mapWidth + col;

					int nrofLines = cacheMaxY;
					// The new column starts at the ring's top row so it lines up with rows already
					// scrolled.
					int line = cacheScroll;

					for (int arrayPtr = 0; arrayPtr <= nrofLines; arrayPtr++) {
						int cellNr = getTileIndex(ofs);
						tileCache[cacheOffsetY][line] = (byte) cellNr;

						setClipRect(
								bufferGraphics,
								cacheOffsetY << tileShift,
								line << tileShift,
								8,
								8);

						bufferGraphics.drawImage(
								tileSheet,
								(cacheOffsetY - cellNr % colorSteps[mode]) << tileShift,
								(line - cellNr / colorSteps[mode]) << tileShift,
								Graphics.LEFT | Graphics.TOP);

						ofs += mapWidth;

						if (ofs >= mapWidth * cellHeight) {
							ofs -= mapWidth * cellHeight;
						}

						line++;

						if (line > cacheMaxY) {
							line = 0;
						}
					}

					cacheOffsetY++;
					cacheOffsetY %= ammoCount + 1;

					// Keeps the leftover sub-tile offset: at offset 6, moving 3 right leaves 6 + 3
					// - 8 = 1.
					cameraOffsetX -= 8 - dx;
				} else if (dx < 0) {
					if (viewX <= 0)
						return;

					viewX--;
					cacheOffsetY--;

					if (cacheOffsetY < 0)
						cacheOffsetY += ammoCount + 1;

					int arrayPtr = cacheScroll;

					ofs = viewY * mapWidth + viewX;

					for (int i = 0; i <= cacheMaxY; i++) {
						int cellNr = getTileIndex(ofs);
						tileCache[cacheOffsetY][arrayPtr] = (byte) cellNr;

						setClipRect(
								bufferGraphics,
								cacheOffsetY << tileShift,
								arrayPtr << tileShift,
								8,
								8);

						bufferGraphics.drawImage(
								tileSheet,
								(cacheOffsetY - cellNr % colorSteps[mode]) << tileShift,
								(arrayPtr - cellNr / colorSteps[mode]) << tileShift,
								Graphics.LEFT | Graphics.TOP);

						ofs += mapWidth;

						if (ofs >= mapWidth * cellHeight) {
							ofs -= mapWidth * cellHeight;
						}

						arrayPtr++;

						if (arrayPtr > cacheMaxY) {
							arrayPtr = 0;
						}
					}

					// Mirror of the right step: at offset 1, moving 3 left gives 1 + 8 - 3 = 6.
					cameraOffsetX += 8 + dx;
				} else if (dy > 0) {
					if (viewY + cacheMaxY + 1 >= cellHeight) {
						return;
					}

					viewY++;

					sumCell = viewY + cacheMaxY;
					int row = (sumCell) % cellHeight;
					ofs = row * mapWidth + viewX;

					int col2 = cacheOffsetY;

					for (int b = 0; b <= ammoCount; b++) {
						int cellNr = getTileIndex(ofs);
						tileCache[col2][cacheScroll] = (byte) cellNr;

						setClipRect(
								bufferGraphics,
								col2 << tileShift,
								cacheScroll << tileShift,
								8,
								8);

						bufferGraphics.drawImage(
								tileSheet,
								(col2 - cellNr % colorSteps[mode]) << tileShift,
								(cacheScroll - cellNr / colorSteps[mode]) << tileShift,
								Graphics.LEFT | Graphics.TOP);

						ofs++;

						// Wraps within the same map row instead of running into the next one.
						if (ofs % mapWidth == 0) {
							ofs -= mapWidth;
						}

						col2++;

						if (col2 > ammoCount) {
							col2 = 0;
						}
					}

					cacheScroll++;
					cacheScroll %= cacheMaxY + 1;
					cameraOffsetY -= 8 - dy;
				} else if (dy < 0) {
					if (viewY <= 0)
						return;

					viewY--;
					cacheScroll--;

					if (cacheScroll < 0)
						cacheScroll += cacheMaxY + 1;

					ofs = viewY * mapWidth + viewX;
					int col3 = cacheOffsetY;

					for (int c = 0; c <= ammoCount; c++) {
						int cellNr = getTileIndex(ofs);
						tileCache[col3][cacheScroll] = (byte) cellNr;

						setClipRect(
								bufferGraphics,
								col3 << tileShift,
								cacheScroll << tileShift,
								8,
								8);

						bufferGraphics.drawImage(tileSheet, (col3
								- (cellNr % colorSteps[mode])) << tileShift, (cacheScroll - cellNr
								/ colorSteps[mode]) << tileShift, Graphics.LEFT | Graphics.TOP);

						ofs++;

						if (ofs % mapWidth == 0) {
							ofs -= mapWidth;
						}

						col3++;

						if (col3 > ammoCount) {
							col3 = 0;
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
			int kind, int y, int param, int extra) {
		if (queueSize < maxSprites) {
			cmdKind[queueSize] = opcode;
			cmdX[queueSize] = x;
			cmdTime[queueSize] = time;
			cmdY[queueSize] = y;
			cmdParam[queueSize] = param;
			cmdExtra[queueSize] = extra;
			cmdLoop[queueSize] = loop;

			if (++queueSize == 1) {
				dequeueCommand(true);
			}
		}

		nextState = 4;
		savedScreen = kind;
	}

	// runs the current queued command for the elapsed milliseconds
	private static void updateCommands(int elapsed) {
		// While an effect is showing, this only repaints and paces frames to about 60 ms, sleeping
		// only when more than 10 ms remain. The countdown runs only when effectFrame is 0, fire is
		// held on a looping command, or cmdX[0] is -3.
		if (effectFrame != 0 && (!fireHeld || !cmdLoop[0]) && cmdX[0] != -3) {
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
			finished = true;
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
		effectFrame = 0;

		repaintNow();

		if (!init) {
			for (int i = 0; i < queueSize - 1; i++) {
				cmdKind[i] = cmdKind[i + 1];
				cmdX[i] = cmdX[i + 1];
				cmdTime[i] = cmdTime[i + 1];
				cmdY[i] = cmdY[i + 1];
				cmdParam[i] = cmdParam[i + 1];
				cmdExtra[i] = cmdExtra[i + 1];
				cmdLoop[i] = cmdLoop[i + 1];
			}

			queueSize--;
		}

		if (queueSize > 0) {
			setScreen(cmdKind[0], cmdX[0]);

			frameCounter = cmdTime[0];
			effectFrame = 1;
		}

		if (queueSize == 0) {
			effectFrame = 0;
			queueSize = 0;
			nextState = savedScreen;

			savedScreen = -1;

			repaintNow();
		}
	}

	private static void addDelay(int delay) {
		frameCounter += delay;
		repaintNow();
	}

	private static void drawLoadingBar(Graphics g) {
		g.setColor(0x025463);
		g.fillRect(0, 0, screenWidth2, screenHeight2);

		// progress bar with an outline, drawn while below 100
		if (frameCounter < 100) {
			g.setColor(0xFFFF80);
			int y1 = screenHeight2 - (screenHeight2 >> 2);
			int y2 = y1 - 10;
			g.fillRect(10, y2, screenWidth2 - 20, 20);
			g.setColor(0x025463);
			g.fillRect(12, y1 - 8, screenWidth2 - 24, 16);

			g.setColor(0xFFFF80);
			// frameCounter acts as a percentage. On a 176-pixel screen, 50 gives 152 * 50 / 100 +
			// 12 = 88, so 2-pixel segments every 4 pixels run from 14 to 88.
			int prog = (screenWidth2 - 24) * frameCounter / 100;
			prog = prog + 12;
			for (int a = 14; a < prog; a += 4) {

				g.fillRect(a, y1 - 6, 2, 12);

			}
		}

		drawText(g, 5 + ((screenWidth2 - 10 - charWidths[5]) >> 1), 8, -1, 1,
				cachedText, charWidths, true, false);
	}

	private static void drawSplash(Graphics g) {
		try {
			// Adds a 10-pixel margin on each side; the image is drawn at x + 10.
			int rw = hudImage.getWidth()+20;
			int rh = hudImage.getHeight();
			int x = (screenWidth2 - rw) >> 1;
			int y = (screenHeight2 - rh) >> 1;

			drawBackground(g);

			// Everything left of bounce is drawn in full. Six strips 16 pixels apart, 12 down to 2
			// pixels wide, thin out the edge.
			int xclip = bounce;
			g.getFont().stringWidth(statusText);

			if (x < xclip) {
				setClipRect(g, x, y - 10, (xclip - x) < rw ? (xclip - x) : rw,
						rh + 50);
				g.drawImage(hudImage, x + 10, y, Graphics.LEFT | Graphics.TOP);
			}

			for (int i = 0; i < 6; i++) {
				if (xclip >= x && xclip < x + rw) {
					setClipRect(g, xclip, y - 10, 2 + ((5 - i) << 1),
							rh + 50);
					g.drawImage(hudImage, x + 10, y,
							Graphics.LEFT | Graphics.TOP);

				}
				xclip += 16;
			}

			setClipRect(g, 0, 0, screenWidth2, screenHeight2);
		} catch (Exception exc) {
		}
	}

	private static void drawSplashAt(Graphics g, int x, int y) {
		switch (flashTimer) {
		case -2:
			if (hudImage != null) {
				g.drawImage(hudImage, x, y, Graphics.LEFT | Graphics.TOP);
			}
			break;
		default:
			break;
		}
	}

	private static void setScreen(int stage, int msg) {
		// Changing stage drops the previous image. Staying on the same stage keeps it and only
		// re-centres it.
		if (stage != flashTimer) {
			hudImage = null;
			System.gc();
		}
		flashTimer = stage;

		switch (stage) {

		case -3:
			flashTimer = -3;
			break;

		case 0:
			try {
				hudImage = loadImage("/nos.png", -1);
			} catch (Exception exc) {
			}
			bounce = (-240);
			effectLength = 120;

			break;

		case 1:
			loadIntroFrames(5);
			closeResource();
			logoX = (screenWidth2 - flashImage.getWidth()) >> 1;
			// Starts above the screen: a height of 208 gives 20 - 208 = -188.
			deathTimer = (screenHeight2 / 10) - screenHeight2;
			effectLength = 75;
			break;

		case 2:
			openResource("/intro.bin");
			loadIntroFrames(1);
			logoX = (screenWidth2 - flashImage.getWidth()) >> 1;
			deathTimer = (screenHeight2 - flashImage.getHeight()) >> 1;
			effectLength = 127;
			break;

		case 11:
			// On a 176 x 208 screen: effectLength 22, effectMode ceil(88 / 22) = 4, effectSpread
			// ceil(104 / 22) = 5, then effectLength becomes 26.
			effectLength = Math.min(screenWidth2 >> 3, screenHeight2 >> 3);
			effectMode = ((screenWidth2 >> 1) + effectLength - 1)
					/ effectLength;
			effectSpread = ((screenHeight2 >> 1) + effectLength - 1)
					/ effectLength;
			effectLength = Math.max(screenWidth2 >> 3, screenHeight2 >> 3);
			break;

		default:
			break;
		}

		if (hudImage != null) {
			effectDx = hudImage.getWidth();
			effectDy = hudImage.getHeight();
			// center the image on screen
			logoX = (screenWidth2 - effectDx) >> 1;
			deathTimer = (screenHeight2 - effectDy) >> 1;
		}
	}

	private static void playMidi(boolean menu) {
		if (!musicOn2) {
			return;
		}

		finished = true;
		repaintNow();

		// Menu music is midiPaths[3]; otherwise mode picks the track.
		int type = (menu) ? 3 : mode;

		if (currentMidi == type) {
			return;
		}

		stopMidi();

		ByteArrayInputStream bais = new ByteArrayInputStream(
				readResource(midiPaths[type], -1));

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

			currentMidi = type;
		} catch (Exception exception) {
			// A failed start leaves no current track, so the next call tries again.
			currentMidi = -1;
		}

		finished = false;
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
		if (musicPlayer != null) {
			Player player1 = musicPlayer;

			try {
				if (player1.getState() == Player.STARTED)
					player1.stop();

				if (player1.getState() == Player.PREFETCHED)
					player1.deallocate();
			} catch (Exception exception1) {
			}

			try {
				player1.close();
			} catch (Exception exception) {
			}
		}

		// Clears the priority used by playSong.
		lastKey = -1;
		musicPlayer = null;
	}

	private static void playSong(int type) {
		if (!musicOn2) {
			return;
		}

		// While the previous sound is within its duration, only a higher index may interrupt it;
		// equal or lower ones are dropped.
		if (lastKey >= 0) {
			if (System.currentTimeMillis() - elapsedTime < songDurations[lastKey]) {
				if (type <= lastKey)
					return;
			}

			stopSong();
		}

		// Also stops the background track, so playMidi will restart it later.
		stopMidi();

		try {
			ByteArrayInputStream byteinput = new ByteArrayInputStream(
					songData[type]);
			musicPlayer = Manager.createPlayer(byteinput, "audio/midi");
			musicPlayer.realize();

			// 200 is Player.REALIZED.
			if (musicPlayer.getState() == 200)
				musicPlayer.prefetch();

			VolumeControl vc = (VolumeControl) musicPlayer
					.getControl("VolumeControl");
			vc.setLevel(volume);

			musicPlayer.setLoopCount(1);
			musicPlayer.start();
			vc.setLevel(volume);
		} catch (Exception exception) {
		}

		// Recorded even if playback failed, so a failed sound still blocks lower ones for its
		// duration.
		lastKey = type;
		elapsedTime = System.currentTimeMillis();
	}

	/**
	 * Returns the index of the first animDeltas triple, counted from the end, whose point lies
	 * strictly inside the sprite box, or -1. Compares against sprites[0]. x and y are slots 1 and
	 * 2; width and height are 8 and 9.
	 */
	private static int checkHit(int arrayPtr) {
		byte[] animLocal = animDeltas;
		short[] sprite = sprites[arrayPtr];
		short[] player = sprites[0];

		int height = sprite[9];
		int width = sprite[8];
		int y = sprite[2];
		int x = sprite[1];

		// These types reach 8 pixels higher; type 8 only in mode 0.
		if ((sprite[0] == 8 && mode == 0) || sprite[0] == 2 || sprite[0] == 1) {
			y -= 8;
			height += 8;
		}

		// Quick reject against a 21-pixel box around the player.
		if (player[1] > x + width) {
			return -1;
		}

		if (player[2] > y + height) {
			return -1;
		}

		if (player[1] + 21 < x) {
			return -1;
		}

		if (player[2] + 21 < y) {
			return -1;
		}

		for (int i = animLocal.length - 1; i > 0; i -= 3) {
			int xx = player[1] + animLocal[i - 1];
			// Points sit 8 pixels higher than in fillHitFlags. Since i is 3k + 2, i / 3 is triple
			// k.
			int yy = player[2] - 10 + 2 + animLocal[i];
			if (xx > x && xx < x + width && yy > y && yy < y + height)
				return (i / 3);
		}

		return -1;
	}

	/**
	 * Writes one flag per triple, last triple into hits[10] and going down. hits needs at least 11
	 * slots and animDeltas at most 11 triples. Uses sprites[spriteIndex].
	 */
	private static void fillHitFlags(int index, int[] hits) {
		byte[] animLocal = animDeltas;
		short[] sprite = sprites[index];
		short[] player = sprites[spriteIndex];

		int height = sprite[9];
		int width = sprite[8];
		int y = sprite[2];
		int x = sprite[1];

		if ((sprite[0] == 8 && mode == 0) || sprite[0] == 2 || sprite[0] == 1) {
			y -= 8;
			height += 8;
		}

		int pos = 10;

		for (int i = animLocal.length - 1; i > 0; i -= 3) {
			hits[pos] = 0;
			int xx = player[1] + animLocal[i - 1];
			int yy = player[2] + animLocal[i];

			if (xx > x && xx < x + width && yy > y && yy < y + height) {
				hits[pos] = 1;
			}

			pos--;
		}
	}

	/**
	 * Tests only points whose mask bit matches the motion: 2 moving right, 1 left, 8 down (cameraY
	 * > 0), 4 up. Stops at the first tile checkTile reports.
	 */
	private static byte tryMove(int x, int y) {
		byte flags = 0;

		byte[] animLocal = animDeltas;
		int[][] color = enemyTypes;
		collisionSeen = false;

		int xx = 0, yy = 0;

		int ii;

		for (ii = animLocal.length - 1; ii > 0; ii -= 3) {
			// In modes 0 and 1, the triple at index 12 also tests the tile one up and one left
			// against enemyTypes. A match runs updatePlayer with godMode off for that call only
			// and cancels the move.
			if (mode <= 1 && ii - 2 == 12) {
				xx = ((x + animLocal[ii - 1]) >> tileShift) - 1;
				yy = ((y + animLocal[ii]) >> tileShift) - 1;
				int tile = getTileIndex((yy * mapWidth) + xx);

				for (int i = 0; i < color[mode].length; i++) {
					if (tile == color[mode][i]) {
						sprites[0][20] = 0;

						boolean old = godMode;
						godMode = false;
						updatePlayer();
						godMode = old;
						return 0;
					}
				}
			}

			byte db = animLocal[ii - 2];

			if ((velocityX > 0 && (db & 2) != 0) || (velocityX < 0 && (db & 1) != 0)
					|| (cameraY > 0 && (db & 8) != 0)
					|| (cameraY < 0 && (db & 4) != 0)) {
				if ((flags = checkTile(x + animLocal[ii - 1], y + animLocal[ii])) != 0) {
					break;
				}
			}
		}

		// Entered only after a break, so ii still names the blocking triple.
		if ((flags & 15) == 1) {
			short[] player = sprites[spriteIndex];
			int x111 = player[1] + animLocal[ii - 1];
			int y111 = player[2] + animLocal[ii];

			int x333 = x + animLocal[ii - 1];
			int y333 = y + animLocal[ii];

			int x444 = x333 & 7;
			int y444 = y333 & 7;

			int x222 = x333 - x111;
			int y222 = y333 - y111;

			// align to the tile corner
			x333 -= x444;
			y333 -= y444;

			// Used when no edge crossing is found: 2 for leftward motion, otherwise 1.
			if (velocityX < 0) {
				facing = 2;
			} else {
				facing = 1;
			}

			if (cameraY < 0) {
				if (y222 != 0) {
					if (y333 <= y111) {
						// x where the path crosses the tile's bottom edge. Moving from (10,20) to
						// (14,12) into the tile at (8,8) gives 4 * (16 - 20) / -8 = 2, so x 12,
						// inside 8..15, marks a hit from below.
						int xx2 = x222 * ((y333 + 8) - y111) / y222;

						if ((xx2 + x111 < x333 + 8) && (xx2 + x111 >= x333)) {
							facing = 8;
						}

						int maskL = 1;
						int maskR = 1;
						int tx, ty;
						tx = x333 >> tileShift;
						ty = y333 >> tileShift;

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
				if (y222 != 0) {
					if (y333 >= y111) {
						int xx2 = x222 * (y333 - y111) / y222;

						if ((xx2 + x111 < x333 + 8) && (xx2 + x111 >= x333)) {
							facing = 4;
						}

						int maskL = 1;
						int maskR = 1;
						int tx, ty;
						tx = x333 >> tileShift;
						ty = y333 >> tileShift;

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
}
