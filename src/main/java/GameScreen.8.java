import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Основной игровой экран
 */ 
public class GameScreen extends FullCanvas implements Runnable, CommandListener {
	public static TheMidlet midlet;
	public static GameScreen instance;
	public static volatile boolean running2 = false;
	public static volatile Thread gameThread = null;
	public static boolean busy;
	public volatile static boolean repaintPending;
	public static boolean drawing;
	public static int nextState = -1;
	public static int framewait = 0;
	public static String statusText;
	public static int screenHeight;
	public static int screenWidth2;
	public static int screenHeight2;
	public static int stage;
	public static int mapWidth2 = 0;
	public static int mapHeight = 0;
	public static final int eatTiles[] = new int[] { 56, 33, 28 };
	public static int cacheMaxX;
	public static int cacheMaxY;
	public static int effects[];
	public static int effectCount;
	public static int maxEnemies = 5;
	public static int queueCount = 0;
	public static int bulletCount = 0;
	public static int enemyX[] = new int[maxEnemies];
	public static int enemyY[] = new int[maxEnemies];
	public static int effectCodes[] = new int[maxEnemies];
	public static int effectColors[] = new int[maxEnemies];
	public static int enemyType[] = new int[maxEnemies];
	public static int enemyState[] = new int[maxEnemies];
	public static boolean enemyAlive[] = new boolean[maxEnemies];
	public static int bossHp;
	public static int animFrame = 0;
	public static int ammo;
	public static int effectY;
	public static int effectDeltaX;
	public static int effectDeltaY;
	public static int keyCount;
	public static Image backImage;
	public static int confirmProgress;
	public static int effectDuration;
	public static int effectFlag;
	public static int effectStep;
	public static boolean fireRequested;
	public static Random random;
	public static Player music;
	public static int currentTrack2 = -1;
	public static final String[] musicFiles = new String[] {
				"/joe_gravo.mid",
				"/joe_gravo2.mid",
				"/joe_gravo3.mid",
				"/joe_gravoM.mid",
			};
	public static boolean loading = false;
	public static int[] fontWidths;
	public static int[] fontHeights;
	public static char textChars[];
	public static char hudChars[];

	public static final int menuCodes[] = { 158, 159, 160, 161, 162 };
	public static final int menuCodes2[] = { 163, 174, 177, 178, 179, 180, 181, 182, 183, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 175, 176 };
	public static String pendingText;
	public static long elapsedMillis;
	public static Image heartImage;
	public static Image hudSlotTwoImage;
	public static Image arrowImage;
	public static Image barImage;
	public static Image barFill;
	public static Image cornerImage;
	public static Image fireImage;
	/**
	 * Настройки
	 */ 
	public static boolean soundon;
	public static int soundlevel = 50;

	/**
	 * Обновление списка отрезков при сдвиге карты
	 */ 
	private final void updateSegments(int dx, int dy, int firstTile) {
		// Each int packs one run of cells: x1 in bits 24-31, y1 in bits 16-23, x2 in bits 8-15, y2
		// in bits 0-7. For example, x1=3, y1=2, x2=5, y2=4 is (3<<24)|(2<<16)|(5<<8)|4.
		int segments[] = effects;
		// Sized max(cacheMaxX, cacheMaxY)+2 so the end marker at index cacheMax+1 still fits for
		// either direction.
		byte covered[] = new byte[cacheMaxY > cacheMaxX ? cacheMaxY + 2 : cacheMaxX + 2];
		// Indices of runs that became empty during this shift, in ascending order, reused below
		// for the new runs.
		byte[] freeSlots = new byte[20];
		int freeCount = 0;
		int reused = 0;
		// For dx>0 every run moves one column left and the new column at x=cacheMaxX is scanned.
		// The other three branches mirror this for the other edges.
		if (dx > 0) {
			for (int t = 0; t < effectCount; t++) {
				// x1 is the top byte, so it is read without a mask.
				int x1 = segments[t] >> 24;
				int x2 = segments[t] >> 8 & 0xff;
				if (x1 == 0 || x2 == cacheMaxX) {
					if (x1 == 0) {
						// A run only one column wide, lying in column 0, leaves the cache
						// entirely, so its slot is freed.
						if (x1 == x2) {
							freeSlots[freeCount] = (byte) t;
							freeCount++;
						} else if (x2 != cacheMaxX) {
							segments[t] &= 0xff00ff;
							segments[t] |= (x2 - 1) << 8;
						}
					}
					// A run touching the incoming edge is kept wide only if every tile beside it
					// in the new column is at most eatTiles[stage]. Otherwise it shifts like the
					// others.
					if (x2 == cacheMaxX) {
						int passable = 1;
						int y1 = segments[t] >> 16 & 0xff;
						int y2 = segments[t] & 0xff;
						int tile = firstTile + y1 * mapWidth2;
						// Tile indices wrap vertically, treating the map as a torus of
						// mapWidth2*mapHeight tiles.
						if (tile >= mapWidth2 * mapHeight) {
							tile -= mapWidth2 * mapHeight;
						}
						for (int y = y1; y <= y2; y++) {
							if (tileAt(tile) > eatTiles[stage]) {
								passable = 0;
							}
							tile += mapWidth2;
							if (tile >= mapWidth2 * mapHeight) {
								tile -= mapWidth2 * mapHeight;
							}
						}

						if (passable != 0) {
							for (int y = y1; y <= y2; y++) {
								// Rows already served by an extended run are marked so no second
								// run is created for them.
								covered[y] = 1;
							}
							if (x1 > 0) {
								segments[t] &= 0xffffff;
								segments[t] |= (x1 - 1) << 24;
							}
						} else {
							segments[t] &= 0xff00ff;
							segments[t] |= (x1 > 0 ? x1 - 1 : x1) << 24;
							segments[t] |= (x2 - 1) << 8;
						}
					}
				} else {
					segments[t] &= 0xff00ff;
					segments[t] |= (x1 - 1) << 24;
					segments[t] |= (x2 - 1) << 8;
				}
			}

			int runStart = -1;
			// End marker: forces any run still open at the last row to be closed and stored.
			covered[cacheMaxY + 1] = 1;
			for (int i = 0, tile = firstTile; i <= cacheMaxY + 1; i++) {
				if (covered[i] != 0 || tileAt(tile) > eatTiles[stage]) {
					if (runStart >= 0) {
						// A new run is one column wide at x=cacheMaxX, spanning rows
						// runStart..i-1.
						int segment = (cacheMaxX << 24) + (runStart << 16)
								+ (cacheMaxX << 8) + i - 1;
						// Freed slots are filled first so effectCount grows only when they are
						// used up.
						if (reused < freeCount) {
							segments[freeSlots[reused]] = segment;
							reused++;
						} else {
							segments[effectCount] = segment;
							effectCount++;
						}
						runStart = -1;
					}
				} else if (runStart < 0) {
					runStart = i;
				}
				tile += mapWidth2;
				if (tile >= mapWidth2 * mapHeight) {
					tile -= mapWidth2 * mapHeight;
				}
			}

		} else if (dx < 0) {
			for (int t = 0; t < effectCount; t++) {
				int x1 = segments[t] >> 24;
				int x2 = segments[t] >> 8 & 0xff;
				if (x2 == cacheMaxX || x1 == 0) {
					if (x2 == cacheMaxX) {
						if (x1 == x2) {
							freeSlots[freeCount] = (byte) t;
							freeCount++;
						} else if (x1 != 0) {
							segments[t] &= 0xffffff;
							segments[t] |= (x1 + 1) << 24;
						}
					}
					if (x1 == 0) {
						int passable = 1;
						int y1 = segments[t] >> 16 & 0xff;
						int y2 = segments[t] & 0xff;
						int tile = firstTile + y1 * mapWidth2;
						if (tile >= mapWidth2 * mapHeight) {
							tile -= mapWidth2 * mapHeight;
						}
						for (int y = y1; y <= y2; y++) {
							if (tileAt(tile) > eatTiles[stage]) {
								passable = 0;
							}
							tile += mapWidth2;
							if (tile >= mapWidth2 * mapHeight) {
								tile -= mapWidth2 * mapHeight;
							}
						}

						if (passable != 0) {
							for (int y = y1; y <= y2; y++) {
								covered[y] = 1;
							}
							if (x2 < cacheMaxX) {
								segments[t] &= ~0xff00;
								segments[t] |= (x2 + 1) << 8;
							}
						} else {
							segments[t] &= 0xff00ff;
							segments[t] |= (x1 + 1) << 24;
							segments[t] |= (x2 < cacheMaxX ? x2 + 1 : x2) << 8;
						}
					}
				} else {
					segments[t] &= 0xff00ff;
					segments[t] |= (x1 + 1) << 24;
					segments[t] |= (x2 + 1) << 8;
				}
			}

			int runStart = -1;
			covered[cacheMaxY + 1] = 1;
			for (int i = 0, tile = firstTile; i <= cacheMaxY + 1; i++) {
				if (covered[i] != 0 || tileAt(tile) > eatTiles[stage]) {
					if (runStart >= 0) {
						// A new run on the left edge has x1=x2=0, so only the row bytes are set.
						int segment = (runStart << 16) + i - 1;
						if (reused < freeCount) {
							segments[freeSlots[reused]] = segment;
							reused++;
						} else {
							segments[effectCount] = segment;
							effectCount++;
						}
						runStart = -1;
					}
				} else if (runStart < 0) {
					runStart = i;
				}
				tile += mapWidth2;
				if (tile >= mapWidth2 * mapHeight) {
					tile -= mapWidth2 * mapHeight;
				}
			}

		} else if (dy > 0) {
			for (int t = 0; t < effectCount; t++) {
				int y1 = segments[t] >> 16 & 0xff;
				int y2 = segments[t] & 0xff;
				if (y2 != cacheMaxY && y1 != 0) {
					segments[t] &= ~0xff00ff;
					segments[t] |= (y1 - 1) << 16;
					segments[t] |= y2 - 1;
				} else {
					if (y1 == 0) {
						if (y1 == y2) {
							freeSlots[freeCount] = (byte) t;
							freeCount++;
						} else if (y2 != cacheMaxY) {
							segments[t] &= ~0xff00ff;
							segments[t] |= y2 - 1;
						}
					}
					if (y2 == cacheMaxY) {
						int passable = 1;
						int x1 = segments[t] >> 24;
						int x2 = segments[t] >> 8 & 0xff;
						int tile = firstTile + x1;
						// If adding x1 crossed into the next map row, step back one row so the
						// scan wraps within the row.
						if (tile % mapWidth2 < x1) {
							tile -= mapWidth2;
						}
						for (int x = x1; x <= x2; x++) {
							if (tileAt(tile) > eatTiles[stage]) {
								passable = 0;
							}
							tile++;
							// Horizontal wrap: leaving the last column returns to the start of the
							// same row.
							if (tile % mapWidth2 == 0) {
								tile -= mapWidth2;
							}
						}

						if (passable != 0) {
							for (int x = x1; x <= x2; x++) {
								covered[x] = 1;
							}
							if (y1 > 0) {
								segments[t] &= ~0xff0000;
								segments[t] |= (y1 - 1) << 16;
							}
						} else {
							segments[t] &= ~0xff00ff;
							segments[t] |= (y1 > 0 ? y1 - 1 : y1) << 16;
							segments[t] |= y2 - 1;
						}
					}
				}
			}

			int runStart = -1;
			covered[cacheMaxX + 1] = 1;
			for (int i = 0, tile = firstTile; i <= cacheMaxX + 1; i++) {
				if (covered[i] != 0 || tileAt(tile) > eatTiles[stage]) {
					if (runStart >= 0) {
						int segment = (runStart << 24) + (cacheMaxY << 16)
								+ ((i - 1) << 8) + cacheMaxY;
						if (reused < freeCount) {
							segments[freeSlots[reused]] = segment;
							reused++;
						} else {
							segments[effectCount] = segment;
							effectCount++;
						}
						runStart = -1;
					}
				} else if (runStart < 0) {
					runStart = i;
				}
				tile++;
				if (tile % mapWidth2 == 0) {
					tile -= mapWidth2;
				}
			}

		} else {
			for (int t = 0; t < effectCount; t++) {
				int y1 = segments[t] >> 16 & 0xff;
				int y2 = segments[t] & 0xff;
				if (y2 == cacheMaxY || y1 == 0) {
					if (y2 == cacheMaxY) {
						if (y1 == y2) {
							freeSlots[freeCount] = (byte) t;
							freeCount++;
						} else if (y1 != 0) {
							segments[t] &= ~0xff0000;
							segments[t] |= (y1 + 1) << 16;
						}
					}
					if (y1 == 0) {
						int passable = 1;
						int x1 = segments[t] >> 24;
						int x2 = segments[t] >> 8 & 0xff;
						int tile = firstTile + x1;
						if (tile % mapWidth2 < x1) {
							tile -= mapWidth2;
						}
						for (int x = x1; x <= x2; x++) {
							if (tileAt(tile) > eatTiles[stage]) {
								passable = 0;
							}
							tile++;
							if (tile % mapWidth2 == 0) {
								tile -= mapWidth2;
							}
						}

						if (passable != 0) {
							for (int x = x1; x <= x2; x++) {
								covered[x] = 1;
							}
							if (y2 < cacheMaxY) {
								segments[t] &= ~0xff;
								segments[t] |= y2 + 1;
							}
						} else {
							segments[t] &= ~0xff00ff;
							segments[t] |= (y1 + 1) << 16;
							segments[t] |= y2 < cacheMaxY ? y2 + 1 : y2;
						}
					}
				} else {
					segments[t] &= ~0xff00ff;
					segments[t] |= (y1 + 1) << 16;
					segments[t] |= y2 + 1;
				}
			}

			int runStart = -1;
			covered[cacheMaxX + 1] = 1;
			for (int i = 0, tile = firstTile; i <= cacheMaxX + 1; i++) {
				if (covered[i] != 0 || tileAt(tile) > eatTiles[stage]) {
					if (runStart >= 0) {
						int segment = (runStart << 24) + ((i - 1) << 8);
						if (reused < freeCount) {
							segments[freeSlots[reused]] = segment;
							reused++;
						} else {
							segments[effectCount] = segment;
							effectCount++;
						}
						runStart = -1;
					}
				} else if (runStart < 0) {
					runStart = i;
				}
				tile++;
				if (tile % mapWidth2 == 0) {
					tile -= mapWidth2;
				}
			}

		}
		// Freed slots that got no new run are filled with the last run and the count shrinks.
		// Going from the highest freed index down means a slot past the new end is never copied
		// into.
		for (; reused < freeCount; freeCount--) {
			if (freeSlots[freeCount - 1] < effectCount - 1) {
				segments[freeSlots[freeCount - 1]] = segments[effectCount - 1];
			}
			effectCount--;
		}

	}

	/**
	 * Ставим в очередь переход экрана
	 */ 
	public static final void enqueueTransition(int x, int y, int code, boolean alive, int hp, int color, int type, int state) {
		// When the queue is full the entry is dropped, but nextState and bossHp are still set.
		if (queueCount < maxEnemies) {
			enemyX[queueCount] = x;
			effectCodes[queueCount] = code;
			enemyY[queueCount] = y;
			effectColors[queueCount] = color;
			enemyType[queueCount] = type;
			enemyState[queueCount] = state;
			enemyAlive[queueCount] = alive;
			queueCount++;
			// The first entry is shown at once. Init=true shows the head without removing it.
			if (queueCount == 1)
				advanceQueue(true);
		}
		nextState = 4;
		// bossHp holds the state copied into nextState once the queue drains.
		bossHp = hp;

	}

	/**
	 * Пауза между кадрами и продвижение очереди по таймеру
	 */ 
	public static final void tick(int elapsed) {
		// The countdown and skip handling run only when nothing is shown, when fire is pressed on
		// a skippable entry (enemyAlive[0]), or when the head code is -3.
		if (animFrame == 0 || ((fireRequested && enemyAlive[0])) || (effectCodes[0] == -3)) {
			boolean flag = false;
			confirmProgress -= elapsed;
			if (confirmProgress < 0) {
				// Timeout: the countdown is rearmed to 30000 and the queue advances.
				confirmProgress = 30000;
				flag = true;
			}
			if (fireRequested && enemyAlive[0])
				flag = true;
			if (fireRequested && enemyX[0] == 1) {
				loading = true;
				flushRepaint();
			}
			fireRequested = false;
			if (flag)
				advanceQueue(false);
			else {
				flushRepaint();
				try {
					Thread.sleep(1L);
				} catch (Exception exception) {
				}
			}
		} else {
			flushRepaint();
			// Paces frames to about 60 ms. It sleeps only when more than 10 ms remain.
			if (60 - elapsed > 10)
				try {
					Thread.sleep(60 - elapsed);
				} catch (Exception e) {
				}
		}
	}
	public static final void advanceQueue(boolean init) {
		animFrame = 0;
		flushRepaint();
		if (!init) {
			// Drops the head by shifting all parallel arrays down one slot.
			for (int i = 0; i < queueCount - 1; i++) {
				enemyX[i] = enemyX[i + 1];
				effectCodes[i] = effectCodes[i + 1];
				enemyY[i] = enemyY[i + 1];
				effectColors[i] = effectColors[i + 1];
				enemyType[i] = enemyType[i + 1];
				enemyState[i] = enemyState[i + 1];
				enemyAlive[i] = enemyAlive[i + 1];
			}

			queueCount--;
		}
		if (queueCount > 0) {
			setScreen(enemyX[0], effectCodes[0]);
			// enemyY of an entry is its duration, counted down by tick in the same units as
			// elapsed.
			confirmProgress = enemyY[0];
			animFrame = 1;
		}
		if (queueCount == 0) {
			animFrame = 0;
			// After draining, the state saved in bossHp takes effect and bossHp is reset to -1.
			queueCount = 0;
			nextState = bossHp;
			bossHp = -1;
			flushRepaint();
		}
	}

	public final void addProgress(int amount) {
		confirmProgress += amount;
		flushRepaint();
	}

	/**
	 * Экран загрузки
	 */ 
	public static final void drawLoading(Graphics graphics) {
		graphics.setColor(0x25463);
		graphics.fillRect(0, 0, screenWidth2, screenHeight2);
		// The bar is drawn only while confirmProgress is below 100. With screenWidth2=176 and
		// progress 50, barEnd=152*50/100+12=88, giving stripes at x=14,18,...,86.
		if (confirmProgress < 100) {
			graphics.setColor(0xFFFF80);
			int barY = screenHeight2 - (screenHeight2 >> 2);
			graphics.fillRect(10, barY - 10, screenWidth2 - 20, 20);
			graphics.setColor(0x25463);
			graphics.fillRect(12, barY - 8, screenWidth2 - 24, 16);
			graphics.setColor(0xFFFF80);
			int barEnd = (screenWidth2 - 24) * confirmProgress / 100;
			barEnd += 12;
			for (int x = 14; x < barEnd; x += 4)
				graphics.fillRect(x, barY - 6, 2, 12);

		}
		drawTextBox(graphics, 5 + (screenWidth2 - 10 - fontHeights[5] >> 1), 8,
				-1, 1, hudChars, fontHeights, true, true, false);
	}

	public static final void drawMenu(Graphics graphics) {
		drawScrollingBackground(graphics);
		graphics.setColor(0x90DAE8);
		graphics.fillRect(0, 0, 60, 62);
		graphics.fillRect(screenWidth2 - 116, 0, 116, 42);
		int space = 26;
		int monr = 12;
		int boxY = 62 + (screenHeight2 - 62 - space - 78 >> 1);
		graphics.fillRect(14, boxY, screenWidth2 - 28, 78);
		graphics.fillRect(0, screenHeight2 - space, screenWidth2, space);
		graphics.setColor(0xffffff);
		graphics.fillRect(3, 3, 54, 56);
		graphics.setColor(0x000000);
		graphics.fillRect(3, screenHeight2 - monr - 11, screenWidth2 - 6, 20);
		graphics.setColor(0x25463);
		graphics.fillRect(screenWidth2 - 113, 3, 110, 36);
		graphics.fillRect(17, boxY + 3, screenWidth2 - 34, 72);
		// The title layout is built once and cached in textChars/fontWidths.
		if (textChars == null) {
			textChars = getText(147);
			fontWidths = layoutText(textChars, '\0', 110, 40, 1);
		}
		drawTextBox(graphics, screenWidth2 - 58, 8, -1, 9, textChars,
				fontWidths, true, true, false);
		long now = System.currentTimeMillis();
		// Bit 8 of the clock toggles every 256 ms, alternating the two images.
		if ((now & 256L) != 0L)
			graphics.drawImage(heartImage, 8, 10, 20);
		else
			graphics.drawImage(hudSlotTwoImage, 8, 10, 20);
		// Every 3 s a new line is made from one random menuCodes text and one random menuCodes2
		// text. While elapsedMillis is 0 the first call builds it before it is drawn.
		if (now - elapsedMillis > 3000L) {
			pendingText = null;
			elapsedMillis = now;
			// nextInt() may be negative, so the remainder is shifted back into 0..length-1.
			int first = random.nextInt() % menuCodes.length;
			if (first < 0)
				first += menuCodes.length;
			pendingText = String.valueOf(getText(menuCodes[first])) + " ";
			int second = random.nextInt() % menuCodes2.length;
			if (second < 0)
				second += menuCodes2.length;
			pendingText += String.valueOf(getText(menuCodes2[second]));
			fontHeights = layoutText(pendingText.toCharArray(), '\0', 120, 70,
					1);
		}
		drawTextBox(graphics, screenWidth2 >> 1, boxY + 15, -1, 9,
				pendingText.toCharArray(), fontHeights, true, false, false);
		int x = 3;
		graphics.drawImage(cornerImage, screenWidth2 - cornerImage.getWidth(),
				screenHeight2 - cornerImage.getHeight() - x, 20);
		int fill = ((screenWidth2 - cornerImage.getWidth() - arrowImage.getWidth() - barImage
				.getWidth()) - x)
				* confirmProgress / 100;
		// The start is offset by fill % width so the last tile ends exactly at fillEnd, where
		// barImage is placed.
		int fillX = (arrowImage.getWidth() - barFill.getWidth())
				+ fill % barFill.getWidth();
		int fillEnd = fill + arrowImage.getWidth();
		int bottom = 4;
		for (; fillX < fillEnd; fillX += barFill.getWidth())
			graphics.drawImage(barFill, fillX, screenHeight2 - bottom
					- (arrowImage.getHeight() + barFill.getHeight() >> 1), 20);

		graphics.drawImage(arrowImage, 3, screenHeight2 - arrowImage.getHeight()
				- bottom, 20);
		graphics.drawImage(barImage, fillEnd, screenHeight2 - barImage.getHeight()
				- bottom, 20);
	}

	/**
	 * Анимация появления заставки
	 */ 
	public static final void drawSlideTitle(Graphics graphics) {
		try {
			int boxWidth = backImage.getWidth() + 20;
			int height = backImage.getHeight();
			int left = screenWidth2 - boxWidth >> 1;
			int top = screenHeight2 - height >> 1;
			drawScrollingBackground(graphics);
			// bulletCount is the moving reveal edge. The image is fully shown left of it, then in
			// six strips spaced 16 px apart whose widths go 12, 10, ..., 2.
			int edge = bulletCount;
			int textX = screenWidth2 - graphics.getFont().stringWidth(statusText)
					>> 1;
			int textY = screenHeight2 - top + 20;
			if (left < edge) {
				setClipRect(graphics, left, top - 10, edge - left < boxWidth ? edge - left : boxWidth,
						height + 50);
				graphics.drawImage(backImage, left + 10, top, 20);
			}
			for (int step = 0; step < 6; step++) {
				if (edge >= left && edge < left + boxWidth) {
					setClipRect(graphics, edge, top - 10, 2 + (5 - step << 1),
							height + 50);
					graphics.drawImage(backImage, left + 10, top, 20);
				}
				edge += 16;
			}

			setClipRect(graphics, 0, 0, screenWidth2, screenHeight2);
		} catch (Exception exception) {
		}
	}

	/**
	 * Отрисовка текущего экрана
	 */ 
	public static final void drawScreen(Graphics graphics, int x, int y) {
		switch (keyCount) {
		case -3:
			drawMenu(graphics);
			break;

		case -2:
			if (backImage != null)
				graphics.drawImage(backImage, x, y, 20);
			break;

		default:
			break;
		}
	}

	public static final void setScreen(int screen, int code) {
		// The old image is dropped and memory collected before the new screen loads its resources.
		if (screen != keyCount) {
			backImage = null;
			System.gc();
		}
		keyCount = screen;
		switch (keyCount) {
		case -3:
			keyCount = -3;
			break;

		case 0:
			try {
				backImage = loadImage("/nos.png", -1);
			} catch (Exception ex) {
			}
			// The reveal edge starts 240 px left of the screen.
			bulletCount = -240;
			effectDuration = 120;
			break;

		case 1:
			loadIntroImages(5);
			closeResource();
			ammo = screenWidth2 - fireImage.getWidth() >> 1;
			effectY = (screenHeight2 / 10) - screenHeight2;
			effectDuration = 75;
			break;

		case 2:
			openResource("/intro.bin");
			loadIntroImages(1);
			ammo = screenWidth2 - fireImage.getWidth() >> 1;
			effectY = screenHeight2 - fireImage.getHeight() >> 1;
			effectDuration = 127;
			break;
			
		case 11:
			effectDuration = Math.min(screenWidth2 >> 3, screenHeight2 >> 3);
			// Cell count needed to cover half the width, rounded up. At 176x208 the cell is
			// min(22,26)=22, effectFlag=(88+21)/22=4 and effectStep=(104+21)/22=5, then
			// effectDuration becomes 26.
			effectFlag = ((screenWidth2 >> 1) + effectDuration - 1)
					/ effectDuration;
			effectStep = ((screenHeight2 >> 1) + effectDuration - 1)
					/ effectDuration;
			effectDuration = Math.max(screenWidth2 >> 3, screenHeight2 >> 3);

			break;

		default:
			break;
		}
		// Any screen with a background image centers it, overriding the offsets set above.
		if (backImage != null) {
			effectDeltaX = backImage.getWidth();
			effectDeltaY = backImage.getHeight();
			ammo = screenWidth2 - effectDeltaX >> 1;
			effectY = screenHeight2 - effectDeltaY >> 1;
		}
	}

	/**
	 * Воспроизведение
	 */ 
	public static final void playMusic(boolean menu) {
		if (!soundon)
			return;
		loading = true;
		flushRepaint();
		// Track 3 is the menu tune; stage picks one of the first three.
		int track = menu ? 3 : stage;
		if (currentTrack2 == track)
			return;
		stopMusic();
		ByteArrayInputStream inputstream = new ByteArrayInputStream(readBytes(
				musicFiles[track], -1));
		try {
			music = Manager.createPlayer(inputstream, "audio/midi");
			music.realize();
			music.prefetch();
			music.setLoopCount(-1);
			VolumeControl vc = (VolumeControl) ((Controllable) music)
					.getControl("VolumeControl");
			vc.setLevel(soundlevel);
			music.start();
			vc.setLevel(soundlevel);
			currentTrack2 = track;
		} catch (Exception exception) {
			// On failure no track is recorded, so the next call tries to load it again.
			currentTrack2 = -1;
		}
		loading = false;
		flushRepaint();
	}
	/**
	 * Остановка
	 */ 
	public static final void stopMusic() {
		stopMusic2();
		if (music != null) {
			try {
				Player player = music;
				// 400 is Player.STARTED and 300 is PREFETCHED. The player is stopped, then
				// deallocated, before being closed.
				if (player.getState() == 400)
					player.stop();
				if (player.getState() == 300)
					player.deallocate();
				player.close();
			} catch (Exception exception) {
			}
			// Cleared even if closing threw, so a later call never reuses a broken player.
			music = null;
			System.gc();
			System.gc();
			System.gc();
			System.gc();
		}
		// Forgetting the track makes the next playMusic reload it even if it is the same one.
		currentTrack2 = -1;
	}

}
