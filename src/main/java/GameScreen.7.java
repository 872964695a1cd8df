import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {
   public static TheMidlet midlet;
   public static volatile boolean running2 = false;
   public static boolean gameActive;
   public static volatile int state;
   public static int prevState = -1;
   public static int nextState = -1;
   public static String playerName;
   public static int lives = 0;
   public static int tickCount;
   public static int frameCount;
   public static int screenWidth;
   public static int screenHeight;
   public static int screenWidth2;
   public static int screenHeight2;
   public static int stage;
   public static int[] flags;
   public static int[][] levelData;
   // Map width in 8x8 tile blocks
   public static int jumpSpeed = 45;
   public static int mapWidth2 = 0;
   public static int mapHeight = 0;
   // Highest tile index per stage that is grouped into regions
   public static final int[] regionTileLimit = {56, 33, 28};
   // Tiles per row in the tile sheet, per stage
   public static final int[] tileSheetColumns = {8, 9, 7};
   public static int tileShift = 0;
   public static int bonus;
   public static int cameraOffsetY;
   public static int camX;
   public static int camY;
   public static int anchorX;
   public static int anchorY;
   public static int cacheMaxX;
   public static int cacheMaxY;
   public static byte[][] mapData;
   public static byte[] blockIndex;
   public static byte[][] tileData;
   public static int lastTile;
   public static boolean cameraDirty;
   public static Image background;
   public static Graphics bufferGraphics;
   public static Image tileSheet;
   public static int direction;
   public static int cacheOffsetX;
   public static int cacheOffsetY;
   public static int[] regions;
   public static int effectCount;
   public static int layerCount;
   public static Image[] frameImages;
   public static Image bgImage;
   public static Graphics screenGraphics;
   /**
    * Per-stage y offsets of the parallax layers. Stage 0 has five entries and the others three, so
    * layerCount must not exceed the row length for the current stage.
    */
   public static short[][] layerOffsetsY = {{95, 75, 0, 10, 20}, {75, 50, 0}, {0, 100, 0}};
   /**
    * These are used as the x offsets of the parallax layers when they are drawn. scrollView sets
    * them from the camera position.
    */
   public static int[] blinkCounters = {0, 0, 0, 0, 0};
   public static short[][] sprites;
   public static boolean musicOn;
   public static int borderTiles;
   public static int volume = 50;
   /**
    * These are defaults. loadAppProperties replaces them with SoftkeyL and SoftkeyR when those
    * properties are present.
    */
   public static int[] softKeys = {-6, -7};

   /**
    * Writes flags, levelData, the name, lives and two sprite values into one record. loadProgress
    * reads them back in exactly this order. A mode other than 1 leaves the store empty instead.
    */
   public static final void saveProgress(int mode) {
      RecordStore store = null;
      // All fields must fit in 700 bytes. An overflow throws here, outside the try, so it leaves
      // this method.
      byte[] buffer = new byte[700];
      int[] position = new int[]{0};

      // Totals over the first 11 levels of levelData columns 6, 5 and 4.
      flags[7] = flags[5] = flags[6] = flags[9] = 0;

      for(int level = 0; level < 11; ++level) {
         flags[7] += levelData[level][6];
         flags[5] += levelData[level][5];
         flags[9] += levelData[level][4];
      }

      // This is an integer average, so a sum of 50 gives 4.
      flags[6] = flags[5] / 11;

      for(int i = 0; i < flags.length; ++i) {
         writeInt(buffer, position, flags[i]);
      }

      for(int i = 0; i < levelData.length; ++i) {
         for(int j = 0; j < levelData[i].length; ++j) {
            writeInt(buffer, position, levelData[i][j]);
         }
      }

      // The length is stored in one byte and read back as 0..255, so a name longer than 255 would
      // not round-trip.
      buffer[position[0]++] = (byte)playerName.length();
      char[] nameChars = playerName.toCharArray();

      for(int i = 0; i < playerName.length(); ++i) {
         // Only the low 8 bits of each char are kept.
         buffer[position[0]++] = (byte)nameChars[i];
      }

      writeInt(buffer, position, lives);
      // Without sprites, the defaults 0 and 1 are written.
      buffer[position[0]++] = sprites != null ? (byte)sprites[0][19] : 0;
      buffer[position[0]++] = sprites != null ? (byte)sprites[0][21] : 1;

      try {
         store = RecordStore.openRecordStore("game", true);
         // The store is deleted and recreated so the save is its only record and gets ID 1, which
         // loadRecord reads.
         if (store.getNumRecords() > 0) {
            closeStore(store);
            RecordStore.deleteRecordStore("game");
            store = RecordStore.openRecordStore("game", true);
         }

         // This path returns before savePrefs, so prefs are not saved when the progress is
         // cleared.
         if (mode != 1) {
            musicOn = false;
            store.closeRecordStore();
            return;
         }

         store.addRecord(buffer, 0, position[0]);
         closeStore(store);
         musicOn = true;
      } catch (Exception e) {
         closeStore(store);
      }

      // Also reached after a store failure.
      savePrefs();
   }

   public static final byte[] loadRecord() {
      RecordStore store = null;

      try {
         // Because of the create flag, a missing store is created empty. getRecord(1) then throws
         // and null is returned.
         store = RecordStore.openRecordStore("game", true);
         byte[] record = store.getRecord(1);
         closeStore(store);
         musicOn = true;
         return record;
      } catch (Exception e) {
         closeStore(store);
         return null;
      }
   }

   /**
    * Reads four bytes low byte first and advances the shared position by 4.
    */
   public static final int readInt(byte[] data, int[] position) {
      return data[position[0]++] & 255 | (data[position[0]++] & 255) << 8 | (data[position[0]++] & 255) << 16 | (data[position[0]++] & 255) << 24;
   }

   /**
    * Fields must be read in the order saveProgress wrote them. A missing record makes data null,
    * so data.length throws and -1 is returned. Fields read before a failure stay overwritten.
    * loadPrefs runs in both cases.
    */
   public static final int loadProgress() {
      boolean failed = false;

      try {
         byte[] data = loadRecord();
         int length = data.length;
         int[] position = new int[]{0};

         for(int i = 0; i < flags.length; ++i) {
            flags[i] = readInt(data, position);
         }

         for(int i = 0; i < levelData.length; ++i) {
            for(int j = 0; j < levelData[i].length; ++j) {
               levelData[i][j] = readInt(data, position);
            }
         }

         int nameLength = data[position[0]++] & 255;
         StringBuffer name = new StringBuffer(nameLength);

         for(int i = 0; i < nameLength; ++i) {
            name.append((char)data[position[0]++]);
         }

         playerName = name.toString();
         lives = readInt(data, position);
         // The bytes are masked, so these values come back as 0..255.
         sprites[0][19] = (short)(data[position[0]++] & 255);
         sprites[0][21] = (short)(data[position[0]++] & 255);
      } catch (Exception e) {
         failed = true;
      }

      loadPrefs();
      return failed ? -1 : 0;
   }

   /**
    * A non-numeric property throws NumberFormatException, which is not caught here.
    */
   public static final void loadAppProperties() {
      String musicVolume = ((MIDlet)midlet).getAppProperty("MusicVolume");
      if (musicVolume != null) {
         volume = Integer.parseInt(musicVolume);
      }

      String leftSoftKey = ((MIDlet)midlet).getAppProperty("SoftkeyL");
      if (leftSoftKey != null) {
         softKeys[0] = Integer.parseInt(leftSoftKey);
      }

      String rightSoftKey = ((MIDlet)midlet).getAppProperty("SoftkeyR");
      if (rightSoftKey != null) {
         softKeys[1] = Integer.parseInt(rightSoftKey);
      }
   }

   // Integer square root by Newton's method, starting from a power-of-two estimate
   public static final int intSqrt(int value) {
      // Also returns 1 for 0 and for negative input.
      if (value <= 1) {
         return 1;
      }

      // This picks a shift so that 1 << shift is at least the root. For 100, rest 99 gives shift
      // 3, then 99 >> 4 = 6 > 3 gives shift 4, so the estimate is 16.
      int shift = 1;
      int rest = value - 1;
      if (rest > 65535) {
         shift += 8;
         rest >>= 16;
      }

      if (rest > 255) {
         shift += 4;
         rest >>= 8;
      }

      if (rest > 15) {
         shift += 2;
         rest >>= 4;
      }

      if (rest > 3) {
         shift++;
      }

      int estimate = 1 << shift;
      int next = estimate + (value >> shift) >> 1;
      // The loop ends once the estimate stops shrinking, which gives the floor root. For 100: 16,
      // then 11, then 10, and 10 is returned.
      while(next < estimate) {
         estimate = next;
         next = estimate + value / estimate >> 1;
      }

      return estimate;
   }

   // The map is stored as 8x8 tile blocks
   public static final int tileAt(int index) {
      // index is row * mapWidth2 + column. Rows past the map wrap vertically. A small negative
      // index gives a negative column, which wraps to the end of row 0.
      int row = index / mapWidth2;
      int column = index % mapWidth2;
      if (row >= mapHeight) {
         row %= mapHeight;
      }

      if (column < 0) {
         column += mapWidth2;
      }

      // With jumpSpeed 45, row 10 and column 19 give block 1 * 45 + 2 = 47 and byte 2 * 8 + 3 = 19
      // within it.
      int block = row / 8 * jumpSpeed + column / 8;
      return mapData[blockIndex[block]][row % 8 * 8 + column % 8] & 255;
   }

   /**
    * Refills every cell of the tile buffer and resets the ring offsets to 0, so buffer cell (c, r)
    * again shows map tile (camX + c, camY + r).
    */
   public static final void redrawView() {
      cacheOffsetY = cacheOffsetX = 0;
      if (background == null) {
         background = Image.createImage((cacheMaxX + 1) * 16, (cacheMaxY + 1) * 16);
         bufferGraphics = background.getGraphics();
      }

      // Layers are drawn from the highest index down, so layer 0 ends on top. Anchor 20 is TOP |
      // LEFT.
      for(int layer = layerCount - 1; layer >= 0; --layer) {
         screenGraphics.drawImage(frameImages[layer], blinkCounters[layer], layerOffsetsY[stage][layer], 20);
      }

      int firstColumn = 0;
      int firstRow = 0;
      if (tileData != null) {
         tileData = null;
      }

      tileData = new byte[cacheMaxX + 1][];

      for(int column = 0; column <= cacheMaxX; ++column) {
         tileData[column] = new byte[cacheMaxY + 1];
      }

      for(int row = 0; row <= cacheMaxY; ++row) {
         int index = (camY + row) * mapWidth2 + camX;
         if (index >= mapWidth2 * mapHeight) {
            index -= mapWidth2 * mapHeight;
         }

         for(int column = 0; column <= cacheMaxX; ++column) {
            int tile = tileAt(index);
            tileData[column][row] = (byte)tile;
            // The clip limits the draw to one cell. The whole sheet is drawn shifted so that the
            // wanted tile lands in that cell. Positions use 1 << tileShift pixels per tile while
            // the clip and buffer use 16, so tileShift must be 4.
            setClipRect(bufferGraphics, column << tileShift, row << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, 20);
            ++index;
            if (index >= mapWidth2 * mapHeight) {
               index -= mapWidth2 * mapHeight;
            }
         }
      }

      setClipRect(bufferGraphics, 0, 0, cacheMaxX, cacheMaxY);
   }

   /**
    * Centres the camera on pixel (x, y), resets all scroll state and redraws the buffer. Any
    * exception ends the MIDlet.
    */
   public static final void rebuildView(int x, int y) {
      regions = new int[100];
      lastTile = -1;

      try {
         // This is the screen width in 16-pixel tiles, rounded up, minus the border on both sides.
         // A width of 176 with no border gives 11.
         cacheMaxX = (screenWidth + 16 - 1) / 16 - (borderTiles << 1);
         cacheMaxY = (screenHeight + 16 - 1) / 16 - (borderTiles << 1);
         camX = x >> tileShift;
         // Shifting by tileShift + 1 converts half the width to tiles, so 176 gives 5 when
         // tileShift is 4.
         camX -= screenWidth2 >> tileShift + 1;
         if (camX < 0) {
            camX = 0;
         }

         // The upper clamp runs last, so it wins when the map is narrower than the view.
         if (camX + cacheMaxX > mapWidth2) {
            camX = mapWidth2 - cacheMaxX;
         }

         camY = y >> tileShift;
         camY -= screenHeight2 >> tileShift + 1;
         if (camY < 0) {
            camY = 0;
         }

         if (camY + cacheMaxY > mapHeight) {
            camY = mapHeight - cacheMaxY;
         }

         cacheOffsetY = cacheOffsetX = 0;
         direction = 1;
         effectCount = 0;
         cameraDirty = false;
         cameraOffsetY = 0;
         bonus = 0;
         // The image is created only once. Later calls reuse its first size.
         if (background == null) {
            background = Image.createImage((cacheMaxX + 1) * 16, (cacheMaxY + 1) * 16);
         }

         bufferGraphics = background.getGraphics();
         anchorX = background.getWidth();
         anchorY = background.getHeight();
         // The border is removed from both sides: borderTiles tiles each.
         bgImage = Image.createImage(screenWidth - (borderTiles << tileShift + 1), screenHeight - (borderTiles << tileShift + 1));
         screenGraphics = bgImage.getGraphics();

         for(int layer = layerCount - 1; layer >= 0; --layer) {
            screenGraphics.drawImage(frameImages[layer], blinkCounters[layer], layerOffsetsY[stage][layer], 20);
         }

         bufferGraphics.drawImage(bgImage, 0, 0, 20);
         int firstColumn = 0;
         int firstRow = 0;
         if (tileData != null) {
            tileData = null;
         }

         tileData = new byte[cacheMaxX + 1][];

         for(int column = 0; column <= cacheMaxX; ++column) {
            tileData[column] = new byte[cacheMaxY + 1];
         }

         // These bounds are exclusive. The last column and row are filled separately below.
         for(int row = 0; row < cacheMaxY; ++row) {
            int index = (camY + row) * mapWidth2 + camX;
            if (index >= mapWidth2 * mapHeight) {
               index -= mapWidth2 * mapHeight;
            }

            for(int column = 0; column < cacheMaxX; ++column) {
               int tile = tileAt(index);
               tileData[column][row] = (byte)tile;
               setClipRect(bufferGraphics, column << tileShift, row << tileShift, 16, 16);
               bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, 20);
               ++index;
               if (index >= mapWidth2 * mapHeight) {
                  index -= mapWidth2 * mapHeight;
               }
            }
         }

         computeRegions();
         // The right edge column wraps horizontally around the map.
         int edgeColumn = (camX + cacheMaxX) % mapWidth2;
         int rightIndex = camY * mapWidth2 + edgeColumn;

         for(int row = 0; row <= cacheMaxY; ++row) {
            int tile = tileAt(rightIndex);
            tileData[cacheMaxX][row] = (byte)tile;
            setClipRect(bufferGraphics, cacheMaxX << tileShift, row << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (cacheMaxX - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, 20);
            rightIndex += mapWidth2;
            if (rightIndex >= mapWidth2 * mapHeight) {
               rightIndex -= mapWidth2 * mapHeight;
            }
         }

         // The bottom row wraps vertically around the map.
         int bottomIndex = (camY + cacheMaxY) % mapHeight * mapWidth2 + camX;

         for(int column = 0; column <= cacheMaxX; ++column) {
            int tile = tileAt(bottomIndex);
            tileData[column][cacheMaxY] = (byte)tile;
            setClipRect(bufferGraphics, column << tileShift, cacheMaxY << tileShift, 16, 16);
            bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (cacheMaxY - tile / tileSheetColumns[stage]) << tileShift, 20);
            ++bottomIndex;
            // On reaching the end of a map row, the index steps back to the start of the same row.
            if (bottomIndex % mapWidth2 == 0) {
               bottomIndex -= mapWidth2;
            }
         }

         setClipRect(bufferGraphics, 0, 0, cacheMaxX, cacheMaxY);
      } catch (Exception e) {
         midlet.destroyApp(false);
         ((MIDlet)midlet).notifyDestroyed();
      }

   }

   /**
    * Scrolls by (dx, dy) in steps of at most stepX and stepY, alternating x then y. A step is cut
    * to the remaining distance so the last step lands exactly. A step of 0 with a distance left
    * never shrinks that distance, so only maxSteps ends the loop.
    */
   public final void scrollSmoothly(int dx, int dy, int maxSteps, int stepX, int stepY) {
      if (stepX > Math.abs(dx)) {
         stepX = Math.abs(dx);
      }

      if (stepY > Math.abs(dy)) {
         stepY = Math.abs(dy);
      }

      while(dx != 0 || dy != 0) {
         if (dx != 0) {
            // A crossing happens when the sub-tile offset would reach 16 or drop to 0. For
            // example, bonus 12 plus step 4 gives 16.
            this.scrollView(dx > 0 ? stepX : -stepX, 0, dx < 0 ? bonus - stepX <= 0 : bonus + stepX >= 16);
            dx += dx > 0 ? -stepX : stepX;
            if (stepX > Math.abs(dx)) {
               stepX = Math.abs(dx);
            }
         }

         if (dy != 0) {
            this.scrollView(0, dy > 0 ? stepY : -stepY, dy < 0 ? cameraOffsetY - stepY <= 0 : cameraOffsetY + stepY >= 16);
            dy += dy > 0 ? -stepY : stepY;
            if (stepY > Math.abs(dy)) {
               stepY = Math.abs(dy);
            }
         }

         // A maxSteps of 0 or less never hits 0 here, so the loop runs until the whole distance is
         // covered.
         if (--maxSteps == 0) {
            break;
         }
      }

   }

   /**
    * tileData and the background form a ring. cacheOffsetX and cacheOffsetY are the slots of the
    * leftmost column and top row. On a tile crossing, only the newly exposed column or row is
    * drawn, into the slot that just scrolled off.
    */
   public void scrollView(int dx, int dy, boolean crossesTile) {
      if (crossesTile) {
         int firstColumn = 0;
         int firstRow = 0;

         try {
            if (dx > 0) {
               // At a map edge this returns before the offsets and parallax are updated.
               if (camX + cacheMaxX + 1 >= mapWidth2) {
                  return;
               }

               ++camX;
               int edgeColumn = (camX + cacheMaxX) % mapWidth2;
               int index = camY * mapWidth2 + edgeColumn;
               int row = cacheOffsetY;
               updateSegments(1, 0, index);

               for(int i = 0; i <= cacheMaxY; ++i) {
                  int tile = tileAt(index);
                  tileData[cacheOffsetX][row] = (byte)tile;
                  setClipRect(bufferGraphics, cacheOffsetX << tileShift, row << tileShift, 16, 16);
                  bufferGraphics.drawImage(tileSheet, (cacheOffsetX - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, 20);
                  index += mapWidth2;
                  if (index >= mapWidth2 * mapHeight) {
                     index -= mapWidth2 * mapHeight;
                  }

                  ++row;
                  if (row > cacheMaxY) {
                     row = 0;
                  }
               }

               ++cacheOffsetX;
               cacheOffsetX %= cacheMaxX + 1;
               // This equals bonus + dx - 16. For example, 14 + 4 gives 2.
               bonus -= 16 - dx;
            } else if (dx < 0) {
               if (camX <= 0) {
                  return;
               }

               --camX;
               --cacheOffsetX;
               if (cacheOffsetX < 0) {
                  cacheOffsetX += cacheMaxX + 1;
               }

               int row = cacheOffsetY;
               int index = camY * mapWidth2 + camX;
               updateSegments(-1, 0, index);

               for(int i = 0; i <= cacheMaxY; ++i) {
                  int tile = tileAt(index);
                  tileData[cacheOffsetX][row] = (byte)tile;
                  setClipRect(bufferGraphics, cacheOffsetX << tileShift, row << tileShift, 16, 16);
                  bufferGraphics.drawImage(tileSheet, (cacheOffsetX - tile % tileSheetColumns[stage]) << tileShift, (row - tile / tileSheetColumns[stage]) << tileShift, 20);
                  index += mapWidth2;
                  if (index >= mapWidth2 * mapHeight) {
                     index -= mapWidth2 * mapHeight;
                  }

                  ++row;
                  if (row > cacheMaxY) {
                     row = 0;
                  }
               }

               // This equals bonus + dx + 16. For example, 2 - 4 gives 14.
               bonus += 16 + dx;
            } else if (dy > 0) {
               if (camY + cacheMaxY + 1 >= mapHeight) {
                  return;
               }

               ++camY;
               int index = (camY + cacheMaxY) % mapHeight * mapWidth2 + camX;
               int column = cacheOffsetX;
               updateSegments(0, 1, index);

               for(int i = 0; i <= cacheMaxX; ++i) {
                  int tile = tileAt(index);
                  tileData[column][cacheOffsetY] = (byte)tile;
                  setClipRect(bufferGraphics, column << tileShift, cacheOffsetY << tileShift, 16, 16);
                  bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (cacheOffsetY - tile / tileSheetColumns[stage]) << tileShift, 20);
                  ++index;
                  // On reaching the end of a map row, the index steps back to the start of the
                  // same row.
                  if (index % mapWidth2 == 0) {
                     index -= mapWidth2;
                  }

                  ++column;
                  if (column > cacheMaxX) {
                     column = 0;
                  }
               }

               ++cacheOffsetY;
               cacheOffsetY %= cacheMaxY + 1;
               cameraOffsetY -= 16 - dy;
            } else if (dy < 0) {
               if (camY <= 0) {
                  return;
               }

               --camY;
               --cacheOffsetY;
               if (cacheOffsetY < 0) {
                  cacheOffsetY += cacheMaxY + 1;
               }

               int index = camY * mapWidth2 + camX;
               int column = cacheOffsetX;
               updateSegments(0, -1, index);

               for(int i = 0; i <= cacheMaxX; ++i) {
                  int tile = tileAt(index);
                  tileData[column][cacheOffsetY] = (byte)tile;
                  setClipRect(bufferGraphics, column << tileShift, cacheOffsetY << tileShift, 16, 16);
                  bufferGraphics.drawImage(tileSheet, (column - tile % tileSheetColumns[stage]) << tileShift, (cacheOffsetY - tile / tileSheetColumns[stage]) << tileShift, 20);
                  ++index;
                  if (index % mapWidth2 == 0) {
                     index -= mapWidth2;
                  }

                  ++column;
                  if (column > cacheMaxX) {
                     column = 0;
                  }
               }

               cameraOffsetY += 16 + dy;
            }
         } catch (Exception e) {
         }
      } else {
         // Within a tile only the pixel offsets move. No tiles are redrawn.
         bonus += dx;
         cameraOffsetY += dy;
      }

      // Parallax layers scroll at fractions of the camera position
      int scrollX = (camX << tileShift) + bonus;
      // The layers move at 1/2, 1/4 and 1/8 of the pixel position, each wrapped at 240. Position
      // 1000 gives 20, 10 and 125.
      blinkCounters[0] = (scrollX >> 1) % 240;
      blinkCounters[1] = (scrollX >> 2) % 240;
      if (stage > 0) {
         blinkCounters[2] = (scrollX >> 3) % 240;
      }

   }

   // Groups the visible tiles up to the stage's limit into rectangles, each packed as
   // left << 24 | top << 16 | right << 8 | bottom.
   public static final void computeRegions() {
      // One bit per cell. For example, 12 columns need 2 bytes per row.
      int bytesPerRow = (cacheMaxX + 1 + 7) / 8;
      int firstColumn = 0;
      int firstRow = 0;
      byte[] visited = new byte[bytesPerRow * (cacheMaxY + 1)];

      for(int i = 0; i < visited.length; ++i) {
         visited[i] = 0;
      }

      // regions holds 100 entries from rebuildView. More regions than that throws.
      effectCount = 0;

      for(int row = 0; row <= cacheMaxY; ++row) {
         int index = (camY + row) * mapWidth2 + camX;
         if (index >= mapWidth2 * mapHeight) {
            index -= mapWidth2 * mapHeight;
         }

         for(int column = 0; column <= cacheMaxX; ++column) {
            if ((visited[row * bytesPerRow + column / 8] & 1 << column % 8) == 0) {
               int scan = index;
               // Only tiles up to the stage limit start a region. Other cells are just marked
               // visited.
               if (tileAt(index % (mapWidth2 * mapHeight)) <= regionTileLimit[stage]) {
                  int rowStart = scan / mapWidth2 * mapWidth2 + camX;
                  int scanRow = scan / mapWidth2 - camY;

                  while(tileAt(scan % (mapWidth2 * mapHeight)) <= regionTileLimit[stage] && scan - rowStart <= cacheMaxX && (visited[(scanRow < 0 ? scanRow + mapHeight : scanRow) * bytesPerRow + (scan - rowStart) / 8] & 1 << (scan - rowStart) % 8) == 0) {
                     ++scan;
                     scanRow = scan / mapWidth2 - camY;
                  }

                  int right = scan - rowStart - 1;

                  int bottom;
                  for(bottom = row + 1; bottom <= cacheMaxY; ++bottom) {
                     int lineScan = (bottom + camY) * mapWidth2 + column + camX;
                     int lineStart = lineScan / mapWidth2 * mapWidth2 + column + camX;
                     int lineRow = lineScan / mapWidth2 - camY;

                     while(tileAt(lineScan % (mapWidth2 * mapHeight)) <= regionTileLimit[stage] && lineScan - lineStart <= right && (visited[(lineRow < 0 ? lineRow + mapHeight : lineRow) * bytesPerRow + (lineScan - lineStart) / 8] & 1 << (lineScan - lineStart) % 8) == 0) {
                        ++lineScan;
                        lineRow = lineScan / mapWidth2 - camY;
                     }

                     if (lineScan - lineStart <= right) {
                        break;
                     }
                  }

                  --bottom;
                  int columnScan = index;
                  int columnRow = columnScan / mapWidth2 - camY;

                  while(tileAt(columnScan % (mapWidth2 * mapHeight)) <= regionTileLimit[stage] && (columnRow < 0 ? columnRow + mapHeight : columnRow) <= cacheMaxY && (visited[(columnRow < 0 ? columnRow + mapHeight : columnRow) * bytesPerRow + (column >> 3)] & 1 << column % 8) == 0) {
                     columnScan += mapWidth2;
                     columnRow = columnScan / mapWidth2 - camY;
                  }

                  int altBottom = columnScan / mapWidth2 - camY - 1;
                  if (altBottom < 0) {
                     altBottom = 0;
                  }

                  int altRight;
                  for(altRight = column + 1; altRight <= cacheMaxX; ++altRight) {
                     int downScan = (row + camY) * mapWidth2 + altRight + camX;
                     int downRow = downScan / mapWidth2 - camY;

                     while(tileAt(downScan % (mapWidth2 * mapHeight)) <= regionTileLimit[stage] && (downRow < 0 ? downRow + mapHeight : downRow) <= altBottom && (visited[(downRow < 0 ? downRow + mapHeight : downRow) * bytesPerRow + (altRight >> 3)] & 1 << altRight % 8) == 0) {
                        downScan += mapWidth2;
                        downRow = downScan / mapWidth2 - camY;
                     }

                     if (downScan / mapWidth2 - camY <= altBottom) {
                        break;
                     }
                  }

                  --altRight;
                  // Keep whichever of the two candidate rectangles covers more tiles
                  if ((right - column + 1) * (bottom - row + 1) < (altRight - column + 1) * (altBottom - row + 1)) {
                     right = altRight;
                     bottom = altBottom;
                  }

                  // Each coordinate must fit in a byte. Column 3, row 2, right 7 and bottom 5 pack
                  // to 0x03020705.
                  regions[effectCount] = (column << 24) + (row << 16) + (right << 8) + bottom;
                  ++effectCount;

                  for(int markRow = row; markRow <= bottom; ++markRow) {
                     for(int markColumn = column; markColumn <= right; ++markColumn) {
                        visited[markRow * bytesPerRow + markColumn / 8] |= 1 << markColumn % 8;
                     }
                  }
               } else {
                  visited[row * bytesPerRow + column / 8] |= 1 << column % 8;
               }
            }

            ++index;
            if (index >= mapWidth2 * mapHeight) {
               index -= mapWidth2 * mapHeight;
            }
         }
      }

   }

}
