import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {
    
    public static TheMidlet midlet;
    
    public  static long               lastTickTime;
    public  static volatile boolean   repaintPending;
    public  static volatile int       state;
    
    public  static int    nextState = -1;
    public  static int    counter = 0;
    public  static int    currentValue = 0;
    public  static String statusText;
    public  static int    frameCounter2;
    public  static int    screenWidth2;
    public static int screenHeight2;
    
    public static int stage;

    public static int mapWidth2 = 0;

    public static int tileShift = 0;

    public static int camX;

    public static int camY;
    public static int anchorX;
    public static int anchorY;
    public static int   cacheMaxX;
    public static int   cacheMaxY;
    public static byte[][] spriteData;

    public static int   cacheOffsetX;
    public static int   cacheOffsetY;
    public static short[][] sprites;
    public static int   spriteIndex;

    public  static boolean hasKey = false;
    public  static boolean disabled = false;
    public  static boolean blockedFlag = false;
    public static final byte[][] letterTable = {{0x53,0xE,0x15,0x38,0x17,0x18},{0x6,0x7,0x9,0xD,0x36,0x3B},{0x2,0x6,0x9,0xA,0x1F,0x21}};
    public static final byte[][] letterTable2 = {{0x66,0xD,0x14,0x39,0x10,0xF},{0x4,0x5,0x8,0xC,0x21,0x47},{0x1,0x5,0x7,0x8,0x22,0x29}};
    public static byte[] textBytes;
    public static short[] tileTypes;

    public static int    budget;
    public static int    baseLeading = (3 * laneOffsets[1]);
    public static int    laneHeight = laneOffsets[1];

    public  static boolean fastMode;

    public static int[]  fontWidths;
   public static char[] textChars;
    public static int    phase;
    public static int[]  choiceIndexes;
   public static final char[] dashChars = "-".toCharArray();
    
    public static Image[]   glyphImages;
   public static String[]  fontCharSets;
    public static int[][]   glyphRects;
   public static short[]   fontMetrics;
   public static boolean[] fontCompact;
    public static int[][]   glyphWidths;
    public static short[]   fontLineInfo;



   public static final byte collisionAt(int x, int y) {
      // Tile coordinates are one less than the shifted pixel, so map column 0 starts at pixel 1 <<
      // tileShift.
      int tileX = (x >> tileShift) - 1;
      int tileY = (y >> tileShift) - 1;
      int blockType = 0;
      
      if (tileX - camX >= 0 && tileX - camX <= cacheMaxX && tileY - camY >= 0 && tileY - camY <= cacheMaxY) {
         int cacheCol = tileX - camX + cacheOffsetX;
         int cacheRow = tileY - camY + cacheOffsetY;
         // The cached window is a ring buffer: the position relative to camX/camY is shifted by
         // the cache offset and wrapped once. For example, cacheMaxX 15, offset 10 and column 8
         // past camX give 18, which wraps to 2. Tiles outside the window come from tileAt.
         if (cacheCol > cacheMaxX) cacheCol -= (cacheMaxX + 1);
         if (cacheRow > cacheMaxY) cacheRow -= (cacheMaxY + 1);
         blockType = spriteData[cacheCol][cacheRow];
      } else {
         blockType = tileAt(tileY * mapWidth2 + tileX);
      }
      
      // In stage 2, tiles 0x1D and 0x1E never collide. Touching them calls updatePlayer while
      // sprites[0][22] is zero and nextState is not 13.
      if (stage == 2 && (blockType == 0x1D || blockType == 0x1E)) {
         if (sprites[0][22] == 0 && nextState != 13) {
            updatePlayer();
         }
         return 0;
      }
      
      // These are offsets inside the cell, always 0..15.
      int localX = x & 0xF;
      int localY = y & 0xF;
      
      // slope edge heights packed in the tile's two low nibbles
      int edgeHigh = (tileTypes[blockType] & 0xF0) >> 4;
      int edgeLow = tileTypes[blockType] & 0xF;
      short[] collision = sprites[spriteIndex];
      
      // Bits 8-11 of a tile type hold the shape and bits 12-13 a condition. For example, 0x1243
      // gives shape 2, condition 0x10, edgeHigh 4, edgeLow 3.
      byte type = (byte)((tileTypes[blockType] & 0x3F00) >> 8);
      byte condition = (byte)(type & 0x30);
      
      // The budget test comes first, so blockedFlag is raised whether or not the key is held.
      // Conditional tiles collide only with budget left, the key held, and disabled unset.
      if (condition > 0 && budget <= 0) {
         blockedFlag = true;
         return 0;
      } else if (condition > 0 && (!hasKey || disabled)) {
         return 0;
      }
      
      type = (byte)(type & 0xF);
      
      // The result is 0 for no collision, otherwise the shape number; only shapes 1 and 4 carry
      // the condition bits back, and shapes 14 and 15 return as they are. Shapes 2, 4, 6, 8, 9, 10
      // and 13 may write slots 15 and 16 of the current sprite array; the other shapes leave those
      // slots unchanged.
      switch (type) {
          case 0:
              break;
          case 1:
              type |= condition;
              break;
          case 2:
              // The test is cross-multiplied to stay in integers. Shape 2 is open inside the
              // triangle with legs edgeLow along x and edgeHigh along y. For example, legs 8 and 8
              // at (2,2) give 48 > 16, so no hit. Shape 3 is solid only inside that triangle.
              if (edgeLow > localX && edgeHigh > localY && edgeLow * (edgeHigh - localY) > localX * edgeHigh) {
                 return 0;
              }
              collision[15] = (short)(byte)(-edgeLow);
              collision[16] = (short)(byte)edgeHigh;
              break;
          case 3:
              if (edgeLow < localX || edgeHigh < localY || edgeLow * (edgeHigh - localY) < localX * edgeHigh) {
                 return 0;
              }
              break;
          case 4:
              if (edgeLow > localY || edgeHigh > localY) {
                 if ((edgeLow - edgeHigh) * localX > (localY - edgeHigh) * 15) {
                    return 0;
                 }
              }
              collision[15] = (short)(edgeHigh > edgeLow ? -16 : 16);
              collision[16] = (short)(Math.abs(edgeHigh - edgeLow) & 255);
              type |= condition;
              break;
          case 5:
              if (edgeLow < localY && edgeHigh < localY || (edgeLow - edgeHigh) * localX < (localY - edgeHigh) * 15) {
                 return 0;
              }
              break;
          case 6:
              if (edgeHigh > localY || edgeLow < localX || (edgeHigh - 15) * localX < (edgeHigh - localY) * edgeLow) {
                 return 0;
              }
              collision[15] = (short)(edgeLow & 0xFF);
              collision[16] = (short)((15 - edgeHigh) & 255);
              break;
          case 7:
              if (edgeHigh < localY && edgeLow > localX && (edgeHigh - 15) * localX > (edgeHigh - localY) * edgeLow) {
                 return 0;
              }
              break;
          case 8:
              if (edgeHigh < localX || edgeLow < localX) {
                 if (edgeHigh >= edgeLow || 15 * (localX - edgeLow) > (15 - localY) * (edgeHigh - edgeLow)) {
                    if (edgeHigh <= edgeLow || 15 * (localX - edgeLow) < (15 - localY) * (edgeHigh - edgeLow)) {
                       return 0;
                    }
                 }
              }
              
              if (edgeLow > edgeHigh) {
                 collision[15] = (short)((edgeLow - edgeHigh) & 255);
                 collision[16] = (short)(15);
              }
              break;
          case 9:
              if (edgeHigh > localX && edgeLow > localX
                    || edgeHigh < edgeLow && 15 * (localX - edgeLow) >= (15 - localY) * (edgeHigh - edgeLow)
                    || edgeHigh > edgeLow && 15 * (localX - edgeLow) <= (15 - localY) * (edgeHigh - edgeLow)) {
                 return 0;
              }
              if (edgeHigh > edgeLow) {
                 collision[15] = (short)(byte)(edgeLow - edgeHigh);
                 collision[16] = (short)(15);
              }
              break;
          case 10:
              if (edgeHigh < localX && edgeLow > localY && edgeLow * (15 - localX) < (edgeLow - localY) * (15 - edgeHigh)) {
                 return 0;
              }
              collision[15] = (short)((15 - edgeHigh) & 255);
              collision[16] = (short)(edgeLow & 255);
              break;
          case 11:
             if (edgeHigh > localX || edgeLow < localY || edgeLow * (15 - localX) > (edgeLow - localY) * (15 - edgeHigh)) {
                return 0;
             }
             break;
          case 12:
              if (edgeHigh < localX && edgeLow < localY && (edgeLow - 15) * (localX - edgeHigh) < (localY - 15) * (15 - edgeHigh)) {
                 return 0;
              }
              break;
          case 13:
              // Shape 13 collides only inside its region; every other point falls through to
              // return 0.
              if (edgeHigh <= localX && edgeLow <= localY && (edgeLow - 15) * (localX - edgeHigh) <= (localY - 15) * (15 - edgeHigh)) {
                 collision[15] = (short)(byte)(edgeHigh - 15);
                 collision[16] = (short)(edgeLow & 255);
                 break;
              }
              return 0;
      }

      return type;
   }
   
   /**
    * Clearing keeps only the low byte, which drops the shape and condition bits so those tiles
    * stop colliding. Setting ORs a textBytes value into the high byte, so a tile must be cleared
    * before a different value is set. Condition 0 uses letterTable with the first six textBytes;
    * otherwise letterTable2 uses the bytes after them. stage selects a row, so it must be 0..2.
    */
   public static final void setTileFlags(boolean clear, int condition) {
      if (condition == 0) {
         for (int j = 0; j < letterTable[stage].length; j++) {
            if (clear) {
                tileTypes[letterTable[stage][j]] &= 255;
            } else {
                tileTypes[letterTable[stage][j]] |= (short)(textBytes[j] << 8);
            }
         }
      } else {
         for (int j = 0; j < letterTable2[stage].length; j++) {
            if (clear) {
                tileTypes[letterTable2[stage][j]] &= 255;
            } else {
                tileTypes[letterTable2[stage][j]] |= (short)(textBytes[letterTable[stage].length + j] << 8);
            }
         }
      }
   }
   
   /**
    * This replaces every loaded font, and later font ids must be below count.
    */
   public static final void allocateFonts(int count) {
      glyphImages   = new Image[count];
       fontCharSets   = new String[count];
       glyphRects    = new int[count][];
       fontMetrics   = new short[count];
      fontCompact   = new boolean[count];
       glyphWidths   = new int[count][];
       fontLineInfo = new short[count];
   }
   
   /**
    * Stream layout: glyph count, compact flag, metrics (space width in the high byte, gap in the
    * low), line info, then for each glyph a char, a second char only when non-compact and the
    * first is 128 or above, a packed rect and a packed width. A read failure is swallowed and
    * leaves the font partly filled. The stream is closed only after a full read with close set.
    */
   public static final void loadGlyph(int fontId, Image font, InputStream in, boolean close) {
       glyphImages[fontId] = font;
      DataInputStream dis = new DataInputStream(in);

      try {
         short n = dis.readShort();
         fontCompact[fontId] = dis.readBoolean();
         fontMetrics[fontId] = dis.readShort();
         fontLineInfo[fontId] = dis.readShort();
         int[] widths = glyphWidths[fontId] = new int[n];
         int step = fontCompact[fontId] ? 0 : 1;
         // In non-compact fonts each glyph owns two adjacent slots, so indexOf(...) >> 1 maps
         // either slot to the glyph index. Below 128 the second slot is the upper-case form, so
         // both cases share one glyph.
         char[] charSet = new char[n << step];
         int[] rects = glyphRects[fontId] = new int[n];

         for (int j = 0; j < n; j++) {
            charSet[j << step] = dis.readChar();
            if (step > 0) {
               if (charSet[j << step] < 128) {
                  charSet[(j << step) + 1] = Character.toUpperCase(charSet[j << step]);
               } else {
                  charSet[(j << step) + 1] = dis.readChar();
               }
            }

            rects[j] = dis.readInt();
            widths[j] = dis.readInt();
         }

         fontCharSets[fontId] = String.valueOf(charSet);
         if (close) {
            dis.close();
         }
      } catch (Exception e) {}
   }
   
   public static final int measureText(int fontId, char[] text, int startIndex, int length) {
      int total = 0;
      String cs = fontCharSets[fontId];
      int[] widths = glyphWidths[fontId];
      int spaceWidth = fontMetrics[fontId] >>> 8;
      int gap = fontMetrics[fontId] & 255;
      int shift = (!fontCompact[fontId] ? 1 : 0) != 0 ? 1 : 0;

      for (int i = startIndex + length - 1; i >= startIndex; i--) {
         char ch = text[i];
         // The arithmetic shift keeps -1 from indexOf at -1, so unknown characters fail the idx >=
         // 0 test. Of those, only the space adds width.
         int idx = cs.indexOf(ch) >> shift;
         if (idx >= 0) {
            total += ((widths[idx] & 0xFF00) >>> 8) + gap;
         } else if (ch == 32) {
            total += spaceWidth + gap;
         }
      }

      // The gap is added after every glyph but belongs only between glyphs, so one gap is taken
      // back. An empty range returns -gap.
      return total - gap;
   }
   
   public static final int charWidth(int fontId, char ch) {
      int total = 0;
      String cs = fontCharSets[fontId];
      int[] widths = glyphWidths[fontId];
      int spaceWidth = fontMetrics[fontId] >>> 8;
      int gap = fontMetrics[fontId] & 255;
      int shift = (!fontCompact[fontId] ? 1 : 0) != 0 ? 1 : 0;
      int idx = cs.indexOf(ch) >> shift;
      if (idx >= 0) {
         // Unlike measureText, this result includes the trailing gap.
         total += ((widths[idx] & 0xFF00) >>> 8) + gap;
      } else if (ch == 32) {
         total += spaceWidth + gap;
      }

      return total;
   }
   
   public static final int getFontHeight(int fontId) {
      // For example, line info 0x0C02 gives 12 - 2 + 2 = 12 pixels.
      return (fontLineInfo[fontId] >>> 8) - (fontLineInfo[fontId] & 255) + 2;
   }
   
   public static final void drawChars(Graphics g, int fontId, char[] text, int startIndex, int length, int x, int y) {
      String cs = fontCharSets[fontId];
      int[] rects = glyphRects[fontId];
      int[] widths = glyphWidths[fontId];
      int spaceWidth = fontMetrics[fontId] >>> 8;
      int gap = fontMetrics[fontId] & 255;
      Image img = glyphImages[fontId];
      int compact = !fontCompact[fontId] ? 1 : 0;
      int end = startIndex + length;
      int shift = compact != 0 ? 1 : 0;
      int[] clip = getClipState(g);

      for (int i = startIndex; i < end; i++) {
         char ch = text[i];
         int idx = cs.indexOf(ch) >> shift;
         if (idx >= 0) {
            int rect = rects[idx];
            int width = widths[idx];
            // widths packs x offset, y offset and advance in its top three bytes. rects packs
            // source x, source y, width and height. The whole image is drawn shifted so the
            // glyph's cell lands at (x+offsetX, y+offsetY), and the clip hides the rest. For
            // example, source (40,10) size 6x8, offsets (1,2), pen (100,50) give clip 101,52,6,8
            // and the image at 61,42.
            int offsetX = (width >>> 24) & 255;
            int offsetY = (width >>> 16) & 255;
            int xtile = x - ((rect >>> 24) & 255) + offsetX;
            int ytile = y - ((rect >>> 16) & 255) + offsetY;
            intersectClip(g, x + offsetX, y + offsetY, (rect >>> 8) & 255, rect & 255);
            int imgW = (width >>> 8) & 255;
            g.drawImage(img, xtile, ytile, 0);
            x += imgW + gap;
         } else if (ch == 32) {
            x += spaceWidth + gap;
         }
      }

      // This restores the clip saved before the loop, since intersectClip narrows it for every
      // glyph.
      restoreClip(g, clip);
   }
   
   public static final int measureString(int fontId, String text) {
      char[] chars = text.toCharArray();
      return measureText(fontId, chars, 0, chars.length);
   }
   
   public static final int[] layoutText(char[] text, char ch, int width, int height, int fontId) {
      int charCount = text.length;
      int linesNeeded = 0;
      int maxWidth = 0;
      int[] linePositions = new int[60];
      boolean autoWrap = ch == 0;
      // One scan covers the box width divided by the width of 'i', or four times that when
      // splitting on a given character. For example, width 150 with 'i' at 5 including the gap
      // gives 30.
      int charsPerLine = Math.max(width / charWidth(fontId, 'i') * (autoWrap ? 1 : 4), 1);
      int index = 0;
      int totalChars = text.length;
      
      // At most 60 lines are kept, and text beyond them is dropped.
      for (; charCount >= 0 && linesNeeded < 60; linesNeeded++) {
         int lineWidth = 0;
         boolean wrapped = false;
         charCount = Math.min(charsPerLine, totalChars - index);
         int wrapPoint = -1;
         int splitPoint = -1;
         int markerPos = -1;
         int escapePos = -1;
         int spacePos = -1;
         int configOffset = 0;
         
         if (charCount <= 0) {
            break;
         }
         
         for (int charPos = 0; charPos < charCount && splitPoint == -1 && escapePos == -1; charPos++) {
             if (lineWidth <= width) {
                 wrapPoint = charPos + 1;
             } else if (autoWrap && spacePos >= 0) {
                 break;
             }
             
             char ch2 = text[index + charPos];
             if (ch2 == ' ') {
                 spacePos = charPos;
             } else if (escapePos == -1 && ch2 == '\\') {
                 escapePos = charPos;
             } else if (markerPos == -1 && ch2 == '~') {
                 markerPos = charPos;
             } else if (markerPos == -1 && ch2 == '_') {
                 markerPos = charPos;
             } else if (!autoWrap && splitPoint == -1 && ch2 == ch) {
                 splitPoint = charPos;
             } else if (splitPoint == -1 && charPos == charCount - 1 && index + charCount == text.length) {
                 splitPoint = charPos + 1;
             } else if (ch2 == '|') {
                 // This writes into the caller's array, so '|' stays a space afterwards.
                 text[index + charPos] = ' ';
                 ch2 = ' ';
             }
             
             lineWidth += charWidth(fontId, ch2);
         }
         
         // Later assignments win. A '~' or '_' marker outranks the split character, which outranks
         // a backslash, which outranks the last space.
         if (spacePos > -1) charCount = spacePos;
         if (escapePos > -1) charCount = escapePos;
         if (splitPoint > -1) charCount = splitPoint;
         if (markerPos > -1) charCount = markerPos;
         
         int sourceLength = 1;
         if (autoWrap && wrapPoint < charCount) {
            // A mid-word cut keeps three fewer characters. sourceLength 0 makes the next line
            // resume at the cut character instead of skipping it as a delimiter.
            charCount = wrapPoint - 3;
            sourceLength = 0;
            wrapped = true;
         }
         
         int lineWidth2 = measureText(fontId, text, index, charCount);
         if (lineWidth2 > maxWidth) {
            maxWidth = lineWidth2;
         }
         
         // Each entry packs the start index in the high 16 bits, the length in the low 15 bits,
         // and 0x8000 when the line was cut mid-word. For example, start 40, length 12, wrapped
         // gives 0x0028800C.
         linePositions[linesNeeded] = (index << 16) + charCount + (wrapped ? 0x8000 : 0);
         index += (charCount + sourceLength);
      }
      
      // Header slots: 0 total lines, 1 lines that fit, 2 lines on the current page, 3 that page's
      // first line, 4 next line to draw, 5 widest line, 6 total height, 7 page height, 9 page
      // counter, 12 font id, 13 leading. Line entries start at 14.
      int[] result = new int[linesNeeded + 14];
      int fontHeight = getFontHeight(fontId);
      int availableLines = height / fontHeight;
      result[0] = linesNeeded;
      result[1] = availableLines;
      result[3] = -1;
      result[4] = 0;
      result[5] = maxWidth;
      result[6] = linesNeeded * fontHeight;
      result[10] = availableLines * fontHeight / linesNeeded;
      result[11] = availableLines * fontHeight % linesNeeded;
      result[9] = -1;
      result[8] = 0;
      result[12] = fontId;
      System.arraycopy(linePositions, 0, result, 14, linesNeeded);
      computeLayout(text, result);
      return result;
   }
   
   public static final void computeLayout(char[] text, int[] layout) {
      // Once every line has been drawn there is nothing to do; otherwise the page starts at the
      // next undrawn line.
      if (layout[4] >= layout[0]) return;
      int linesToProcess = layout[3] = layout[4];
      int visibleLines = layout[1];
      if (visibleLines > layout[0] - linesToProcess) {
         visibleLines = layout[0] - linesToProcess;
      }
      
      int count = 0;
      int extraLeading = 0;
      layout[13] = baseLeading;
      int maxWidth = 0;
      
      while (count < visibleLines) {
         int lineIdx = 14 + linesToProcess + count;
         int lineStart = layout[lineIdx] >>> 16;
         int lineLength = layout[lineIdx] & 32767;
         int lastBreak = lineStart;
         
         int lineWidth = measureText(layout[12], text, lineStart, lineLength);
         if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
         }
         
         // Each space-separated run spanning more than three positions adds laneHeight to the
         // leading in slot 13.
         for (int i = lineStart; i < lineStart + lineLength; i++) {
            if (text[i] == ' ') {
               if (i - lastBreak > 3) {
                  extraLeading++;
               }
               lastBreak = i;
            }
         }
         
         if (lineStart + lineLength - lastBreak > 3) {
            extraLeading++;
         }
         
         count++;
         if (text.length <= lineStart + lineLength) {
            continue;
         }
         
         // '_' resets that count. Both '~' and '_' end the page, matching where drawTextBox stops.
         char next = text[lineStart + lineLength];
         if (next == '_') {
            extraLeading = 0;
         }
         
         if (next == '~' || next == '_') {
            break;
         }
      }
      
      layout[2] = count;
      layout[13] += extraLeading * laneHeight;
      layout[7] = count * getFontHeight(layout[12]);
      layout[5] = maxWidth;
      layout[9]++;
   }

   public static final boolean isLayoutComplete(int[] layout) {
      return layout[4] == layout[0];
   }
   
   public static final void drawTextBox(Graphics g, int x, int y, int color, int alignment, char[] text, int[] layout, boolean autoAdvance, boolean darkBg, boolean isFastMode) {
      int fontHeight = getFontHeight(layout[12]);
      int lineIdx = 14 + layout[3];
      int width = layout[5];
      
      // Bits 2-3 make x the right edge (4) or centre (8) of the box, and bits 4-5 do the same for
      // y. Bits 0-1 align each line inside the box.
      switch (alignment & 12) {
          case 4: x -= layout[5]; break;
          case 8: x -= layout[5] >> 1; break;
      }
      
      switch (alignment & 48) {
          case 16: y -= layout[7]; break;
          case 32: y -= layout[7] >> 1; break;
      }
      
      int bottom = y + layout[7];
      if (color != -1) {
         if (darkBg) {
            if (isFastMode) {
               g.setColor(4210752);
               g.fillRect(x + 2, y + 2, width + 4, bottom - y + 4);
            }
            // A zero alpha byte is made opaque. darkBg adds a 0x404040 shadow in fast mode and a
            // black border, and moves the text one pixel in.
            if ((color & 0xFF000000) == 0) {
               color |= 0xFF000000;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.setARGBColor(color);
            g.fillRect(x, y, width + 2, bottom - y + 2);
         } else {
            if ((color & 0xFF000000) == 0) {
               color |= 0xFF000000;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.setARGBColor(color);
            g.fillRect(x, y, width, bottom - y);
         }
         if (darkBg) {
            g.setColor(0);
            g.drawRect(x - 1, y - 1, width + 3, bottom - y + 3);
            x++;
            y++;
            bottom++;
         }
      }
      
      while (lineIdx < layout.length && y + fontHeight <= bottom) {
         int startIndex = layout[lineIdx] >>> 16;
         int length = layout[lineIdx] & 65535;
         boolean hasNewline = false;
         if (length >>> 15 == 1) {
            length &= 32767;
            hasNewline = true;
         }
         
         int lineWidth = measureText(layout[12], text, startIndex, length);
         int xOffset = 0;
         
         switch (alignment & 3) {
             case 1: xOffset = width - lineWidth >> 1; break;
             case 2: xOffset = width - lineWidth; break;
         }
         
         // Lines wider than the box start at its left edge.
         if (xOffset < 0) {
             xOffset = 0;
         }
         
         drawChars(g, layout[12], text, startIndex, length, x + xOffset, y);
         // A line cut mid-word gets a trailing dash.
         if (hasNewline) {
            drawChars(g, layout[12], dashChars, 0, 1, x + xOffset + lineWidth, y);
         }
         
         y += fontHeight;
         // Advancing slot 4 makes the next computeLayout start after the last drawn line.
         layout[4] = ++lineIdx - 14;
         
         if (text.length <= startIndex + length) {
            continue;
         }
         
         char terminator = text[startIndex + length];
         switch (terminator) {
             case '~':
             case '_':
                 return;
             default:
                 break;
         }
      }
   }

  
  /**
   * This blocks the calling thread in state 9 until state or frameCounter2 changes. It returns 0
   * for frameCounter2 0 and frameCounter2 - 100 for 100 and above, only while phase2 is at most 2.
   * Otherwise, or on an exception, it returns -1. A selection restores the earlier state, where a
   * pending nextState wins over state.
   */
  public static final int awaitSelection(char[] text, int[] fontWidths2, int phase2, int currentValue2) {
    int result = -1;
    
    try {
      int previousState = nextState != -1 ? nextState : state;
      fastMode = (previousState == 1);
      choiceIndexes = fontWidths2;
      textChars = text;
      fontWidths = layoutText(text, (char)0, screenWidth2 - 10, screenHeight2 - 10, 1);
      nextState = 9;
      state     = 9;
      phase     = phase2;
      frameCounter2 = -1;
      flushRepaint();
      lastTickTime = System.currentTimeMillis();
      while (state == 9) {
        try {
          // The sleep and yield give other threads time to change state or frameCounter2.
          Thread.sleep(1);
        } catch (Exception e2) {}
        
        Thread.yield();
        
        // After a repaint request the layout is rebuilt for the current screen size, and a
        // frameCounter2 value set in the same pass is dropped.
        if (repaintPending) {
           showPauseMessage();
           lastTickTime = System.currentTimeMillis();
           frameCounter2 = -1;
           textChars = text;
           fontWidths   = layoutText(text, (char)0, screenWidth2 - 10, screenHeight2 - 10, 1);
        }
        
        if (frameCounter2 != -1) {
          if (phase2 <= 2 && (frameCounter2 >= 100 || frameCounter2 == 0)) {
            result = frameCounter2 == 0 ? 0 : frameCounter2 - 100; // Selected option index
            flushRepaint();
            nextState = previousState;
            state     = previousState;
          }
          // Values outside the accepted set are discarded.
          frameCounter2 = -1;
        }
      
        flushRepaint();
      }
    } catch (Exception e2){}
    
      lastTickTime = System.currentTimeMillis();
        
    return result;
  }
}
