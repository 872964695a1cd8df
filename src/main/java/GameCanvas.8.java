import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	public static TheMidlet midlet;
	public static volatile boolean running2 = false;
	public static volatile Thread gameThread = null;
	public static long lastActionTime;
	public static boolean finished;
	public static volatile boolean needsLayout;
	public static boolean animating;
	public static volatile int state;
	public static int nextState = -1;
	public static int timerMode = 0;
	public static int animFrame2 = 0;
	public static int pressedKey;
	public static int screenWidth2;
	public static int screenHeight2;
	public static int mode;
	public static int mapColumns = 72;
	public static final byte[] fontData;
	public static byte[][] levelData;
	public static int bulletCount;
	public static boolean layoutPending;
	public static Image[] frameImages;
	public static int baseDelay;
	public static int wordDelay;
	public static boolean returnToMenu;
	public static boolean pictureMode;
	public static int[] layoutData;
	public static char[] textChars;
	public static int dialogMode;
	public static int textX;
	public static int textY;
	public static int[] choiceValues;
	public static final char[] dashChars;
	public static Image creditImage;
	public static int pictureType;
	public static final int[] sineTable;
	public static int outPos;
	public static int chunkStart;
	public static int bitIndex;
	public static int bitShift;
	public static int deflateBlockSize;
	public static int[] crcTable;

	/*
	 * Splits the text into lines. The returned layout holds: [0] line count, [1] lines per page,
	 * [2] lines on the current page, [3] first line of the current page, [4] next line to show,
	 * [5] widest line, [6] total height, [7] page height, [9] page index, [10] and [11] the page
	 * height divided by the line count with its remainder, [12] font, [13] display time of the page;
	 * from [14] on one entry per line (start << 16 | length, bit 15 marks a hyphenated break).
	 */
	private static int[] layoutText(char[] text, char separator, int maxWidth, int maxHeight, int font) {
		int length = text.length;
		int lineCount = 0;
		int widest = 0;
		int[] lines = new int[50];
		boolean wrapOnly = separator == '\0';
		// Characters scanned per line are capped by how many 'i' glyphs fit, four times as many
		// with a separator. maxWidth 100 with an 'i' 3 pixels wide gives 33.
		int max = Math.max(maxWidth / charWidth(font, 'i') * (wrapOnly ? 1 : 4), 1);
		int start = 0;
		int total = text.length;
		// At most 50 lines are kept, and further text is dropped.
		for (; length >= 0 && lineCount < 50; lineCount++) {
			int width = 0;
			length = Math.min(max, total - start);
			int fitting = -1;
			int separatorAt = -1;
			int breakAt = -1;
			int newlineAt = -1;
			int spaceAt = -1;
			boolean hyphenated = false;
			if (length <= 0) {
				break;
			}
			for (int pos = 0; pos < length && separatorAt == -1 && newlineAt == -1; pos++) {
				if (width <= maxWidth) {
					fitting = pos + 1;
				} else if (wrapOnly && spaceAt >= 0) {
					break;
				}
				char ch;
				if ((ch = text[start + pos]) == ' ') {
					spaceAt = pos;
				} else if (newlineAt == -1 && ch == '\\') {
					newlineAt = pos;
				} else if (breakAt == -1 && ch == '~') {
					breakAt = pos;
				} else if (breakAt == -1 && ch == '_') {
					breakAt = pos;
				} else if (!wrapOnly && separatorAt == -1 && ch == separator) {
					separatorAt = pos;
				} else if (separatorAt == -1 && pos == length - 1 && start + length == text.length) {
					separatorAt = pos + 1;
				} else if (ch == '|') {
					// '|' is a hard space
					text[start + pos] = ' ';
					// The replacement stays in the caller's array.
					ch = ' ';
				}
				width += charWidth(font, ch);
			}
			// Later checks override earlier ones: a '~' or '_' wins over the separator, the
			// separator over '\\', and that over the last space.
			if (spaceAt > -1) {
				length = spaceAt;
			}
			if (newlineAt > -1) {
				length = newlineAt;
			}
			if (separatorAt > -1) {
				length = separatorAt;
			}
			if (breakAt > -1) {
				length = breakAt;
			}
			int skip = 1;
			if (wrapOnly && fitting < length) {
				// word too long for the line: cut it and mark the break
				length = fitting - 3;
				skip = 0;
				hyphenated = true;
			}
			int lineWidth;
			if ((lineWidth = textWidth(font, text, start, length)) > widest) {
				widest = lineWidth;
			}
			// Start and length must each stay below 32768 to fit this packing.
			lines[lineCount] = (start << 16) + length + (hyphenated ? 32768 : 0);
			start += length + skip;
		}
		int[] layout = new int[lineCount + 14];
		int rowHeight = lineHeight(font);
		int linesPerPage = maxHeight / rowHeight;
		layout[0] = lineCount;
		layout[1] = linesPerPage;
		layout[3] = -1;
		layout[4] = 0;
		layout[5] = widest;
		layout[6] = lineCount * rowHeight;
		// Needs at least one line: empty text leaves lineCount 0, and this division throws
		// ArithmeticException.
		layout[10] = linesPerPage * rowHeight / lineCount;
		layout[11] = linesPerPage * rowHeight % lineCount;
		layout[9] = -1;
		layout[8] = 0;
		layout[12] = font;
		System.arraycopy(lines, 0, layout, 14, lineCount);
		// Sets up the first page. layout[4] stays 0 until drawText shows lines.
		nextPage(text, layout);
		return layout;
	}

	private static void nextPage(char[] text, int[] layout) {
		// Does nothing once every line has been shown, so the page index stops advancing.
		if (layout[4] < layout[0]) {
			int first = layout[3] = layout[4];
			int count;
			if ((count = layout[1]) > layout[0] - first) {
				count = layout[0] - first;
			}
			int shown = 0;
			int words = 0;
			layout[13] = baseDelay;
			int widest = 0;
			while (shown < count) {
				int entry = 14 + first + shown;
				int lineStart = layout[entry] >>> 16;
				int lineLength = layout[entry] & 0x7fff;
				int wordStart = lineStart;
				int lineWidth;
				if ((lineWidth = textWidth(layout[12], text, lineStart, lineLength)) > widest) {
					widest = lineWidth;
				}
				// words longer than three characters add reading time
				for (int pos = lineStart; pos < lineStart + lineLength; pos++) {
					if (text[pos] == ' ') {
						if (pos - wordStart > 3) {
							words++;
						}
						wordStart = pos;
					}
				}
				if (lineStart + lineLength - wordStart > 3) {
					words++;
				}
				shown++;
				if (text.length <= lineStart + lineLength) {
					continue;
				}
				char next;
				// A '_' after a line ends the page and resets its display time to baseDelay alone.
				if ((next = text[lineStart + lineLength]) == '_') {
					words = 0;
				}
				if (next == '~' || next == '_') {
					break;
				}
			}
			layout[2] = shown;
			// Display time is baseDelay plus wordDelay per counted word.
			layout[13] += words * wordDelay;
			layout[7] = shown * lineHeight(layout[12]);
			layout[5] = widest;
			layout[9]++;
		}
	}

	private static boolean isLastPage(int[] layout) {
		if (layout[4] == layout[0]) {
			return true;
		}
		return false;
	}

	private static void drawText(Graphics graphics, int x, int y, int background, int anchor, char[] text,
			int[] layout, boolean framed, boolean shadow) {
		int rowHeight = lineHeight(layout[12]);
		int entry = 14 + layout[3];
		int width = layout[5];
		// Bits 2-3 place the block horizontally: 4 makes x its right edge, 8 its centre. Bits 4-5
		// do the same vertically with 16 and 32.
		switch (anchor & 0xc) {
			case 4:
				x -= layout[5];
				break;
			case 8:
				x -= layout[5] >> 1;
				break;
			default:
				break;
		}
		switch (anchor & 0x30) {
			case 16:
				y -= layout[7];
				break;
			case 32:
				y -= layout[7] >> 1;
				break;
			default:
				break;
		}
		int bottom = layout[7] + y;
		if (background != -1) {
			if (framed) {
				if (shadow) {
					graphics.setColor(4210752);
					graphics.fillRect(x + 2, y + 2, width + 4, bottom - y + 4);
				}
				graphics.setColor(background);
				graphics.fillRect(x, y, width + 2, bottom - y + 2);
			} else {
				graphics.setColor(background);
				graphics.fillRect(x, y, width, bottom - y);
			}
			if (framed) {
				graphics.setColor(0);
				graphics.drawRect(x - 1, y - 1, width + 3, bottom - y + 3);
				// Text moves one pixel in so it sits inside the border.
				x++;
				y++;
				bottom++;
			}
		}
		while (entry < layout.length && y + rowHeight <= bottom) {
			int offset = 0;
			int lineStart = layout[entry] >>> 16;
			int lineLength = layout[entry] & 0xffff;
			boolean hyphenated = false;
			if (lineLength >>> 15 == 1) {
				lineLength &= 0x7fff;
				hyphenated = true;
			}
			int lineWidth = textWidth(layout[12], text, lineStart, lineLength);
			// Bits 0-1 align each line within the block: 1 centres it, 2 right-aligns it.
			switch (anchor & 3) {
				case 1:
					offset = width - lineWidth >> 1;
					break;
				case 2:
					offset = width - lineWidth;
					break;
				default:
					break;
			}
			if (offset < 0) {
				offset = 0;
			}
			drawChars(graphics, layout[12], text, lineStart, lineLength, x + offset, y);
			if (hyphenated) {
				drawChars(graphics, layout[12], dashChars, 0, 1, x + offset + lineWidth, y);
			}
			y += rowHeight;
			entry++;
			// Records the line after the last one drawn. isLastPage and nextPage read this value.
			layout[4] = entry - 14;
			if (text.length <= lineStart + lineLength) {
				continue;
			}
			char next;
			// '~' or '_' after a line ends the page even if room is left.
			if ((next = text[lineStart + lineLength]) == '~') {
				break;
			}
			if (next == '_') {
				return;
			}
		}
	}

	private static int showChoice(char[] text, int[] values, int choiceMode) {
		int choice = -1;
		try {
			int previous;
			// A pending nextState counts as the state to return to.
			returnToMenu = (previous = nextState != -1 ? nextState : state) == 1;
			choiceValues = values;
			textChars = text;
			layoutData = layoutText(text, '\0', screenWidth2 - 10, screenHeight2 - 10, 1);
			nextState = 9;
			state = 9;
			dialogMode = choiceMode;
			pressedKey = -1;
			refresh();
			while (state == 9) {
				try {
					Thread.sleep(1L);
				} catch (Exception e1) {}
				Thread.yield();
				if (needsLayout) {
					handleResize();
					lastActionTime = System.currentTimeMillis();
					pressedKey = -1;
					textChars = text;
					layoutData = layoutText(text, '\0', screenWidth2 - 10, screenHeight2 - 10, 1);
				}
				if (pressedKey != -1) {
					// Only modes up to 2 react to keys: key 0 gives choice 0, and keys from 100
					// give key minus 100. Other modes leave only when state changes.
					if (choiceMode <= 2 && (pressedKey >= 100 || pressedKey == 0)) {
						choice = pressedKey == 0 ? 0 : pressedKey - 100;
						refresh();
						nextState = previous;
						state = previous;
					}
					pressedKey = -1;
				}
				refresh();
			}
		} catch (Exception e1) {}
		lastActionTime = System.currentTimeMillis();
		return choice;
	}

	private static int showMessage(char[] text, int top, int width, int height, boolean skippable,
			boolean autoAdvance, boolean withPicture, int type) {
		try {
			int previous;
			returnToMenu = (previous = nextState != -1 ? nextState : state) == 1 || previous == 14;
			pictureMode = withPicture;
			pictureType = type;
			layoutPending = true;
			nextState = 16;
			state = 16;
			textChars = null;
			layoutData = null;
			refresh();
			if (withPicture) {
				textChars = text;
				layoutData = layoutText(text, '\0', 96, 50, 1);
				// Marks every line as shown, so a picture message is already on its last page and
				// the first advance closes it.
				layoutData[4] = layoutData[0];
				textX = 16 + (96 - layoutData[5] >> 1);
				textY = 47;
				switch (type) {
					case 0:
						if (mode == 2) {
							creditImage = frameImages[29];
							break;
						}
						creditImage = loadImage("/l3.bin", 8);
						break;
					case 1:
						creditImage = frameImages[0];
						break;
					case 2:
						creditImage = frameImages[28];
						break;
					case 3:
						creditImage = frameImages[24];
						break;
					default:
						break;
				}
			} else {
				textChars = text;
				layoutData = layoutText(text, '\0', width, height, 1);
				textX = screenWidth2 - layoutData[5] >> 1;
				textY = top;
			}
			int remaining = layoutData[13];
			pressedKey = -1;
			running2 = false;
			layoutPending = false;
			refresh();
			long currentTimeMillis = System.currentTimeMillis();
			while (state == 16) {
				try {
					Thread.sleep(1L);
				} catch (Exception e1) {}
				Thread.yield();
				if (animating) {
					refresh();
				}
				if (remaining >= 0) {
					// Counts down in real milliseconds and stops updating once negative.
					remaining = (int) (remaining - (System.currentTimeMillis() - currentTimeMillis));
					currentTimeMillis = System.currentTimeMillis();
				}
				if (needsLayout && !animating) {
					// keep the message across the relayout
					int[] savedLayout = layoutData;
					char[] savedText = textChars;
					Image savedImage = creditImage;
					handleResize();
					lastActionTime = System.currentTimeMillis();
					layoutData = savedLayout;
					textChars = savedText;
					creditImage = savedImage;
					returnToMenu = previous == 1 || previous == 14;
					pictureMode = withPicture;
					pictureType = type;
					if (withPicture) {
						textX = 16 + (96 - layoutData[5] >> 1);
						textY = 47;
					} else {
						textX = screenWidth2 - layoutData[5] >> 1;
						textY = top;
					}
				}
				// A skip key counts only after 350 ms on the current page. layoutData[13] minus
				// remaining is the elapsed time.
				if (autoAdvance && remaining <= 0 || pressedKey == 0 && skippable && layoutData[13] - remaining > 350) {
					if (!isLastPage(layoutData) && !animating) {
						nextPage(textChars, layoutData);
						remaining = layoutData[13];
						if (withPicture) {
							textX = 16 + (96 - layoutData[5] >> 1);
							textY = 47;
						} else {
							textX = screenWidth2 - layoutData[5] >> 1;
							textY = top;
						}
						refresh();
					} else {
						nextState = previous;
						state = previous;
						textChars = null;
						layoutData = null;
						pressedKey = -1;
						// If the previous state was 16 itself, the loop condition would keep
						// running, so leave explicitly.
						if (state == 16) {
							break;
						}
					}
				}
				pressedKey = -1;
			}
		} catch (Exception e1) {}
		creditImage = null;
		lastActionTime = System.currentTimeMillis();
		return 0;
	}

	// Builds a PNG strip of frames, each the source image rotated by a further angleStep degrees.
	private static Image buildRotatedImage(byte[] palette, int paletteOffset, int paletteLength, int width,
			int height, byte[] pixels, int pixelOffset, int startAngle, int angleStep, int frames) {
		int size = nextPowerOfTwo(width * width + height * height);
		int rowWidth = size * frames;
		byte[] png = buildPngData(palette, paletteOffset, paletteLength, rowWidth, size);
		int dataStart = outPos;
		int half = size >> 1;
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		bitIndex = pixelOffset;
		bitShift = 7;
		int bits = 1;
		int left = size - width >> 1;
		int upper = size - height >> 1;
		int colours = paletteLength / 3;
		// Smallest bit count covering the palette: 15 palette bytes are 5 colours, giving 3 bits.
		while ((1 << bits) < colours)
			bits++;

		// Frame 0 first receives the unrotated image, centred in a size by size square.
		for (int row = 0; row < size; row++) {
			int pos = row * (rowWidth + 1) + dataStart;
			// Every PNG row starts with filter type 0 (none).
			png[pos++] = 0;
			// Each source row starts on a byte boundary, so leftover bits of the previous row are
			// skipped.
			if (bitShift != 7) {
				bitShift = 7;
				bitIndex++;
			}
			for (int column = 0; column < size; column++) {
				if (column >= left && column < width + left && row >= upper && row < height + upper) {
					png[pos] = readBits(pixels, bits);
				} else {
					png[pos] = 0;
				}
				pos++;
			}
		}

		int angle = startAngle + angleStep;
		for (int frame = 1; frame < frames; frame++) {
			// 360 - angle gives the sine of the negated angle and 450 - angle its cosine. Table
			// values are shifted up by 8 here, and products are shifted down by 16 to get pixel
			// offsets.
			int sin = sineLookup(360 - angle) << 8;
			int cos = sineLookup(450 - angle) << 8;
			int rowCos = -half * cos;
			int rowSin = -half * sin;
			for (int row = 0; row < size; row++) {
				int columnCos = -half * cos;
				int columnSin = -half * sin;
				int pos = row * (rowWidth + 1) + frame * size + 1 + dataStart;
				for (int column = 0; column < size; column++) {
					// Each target pixel, measured from the square's centre, is rotated back to
					// find its source pixel. Targets with no source get colour 0.
					int sourceX = (columnCos - rowSin >> 16) + halfWidth;
					int sourceY = (rowCos + columnSin >> 16) + halfHeight;
					if (sourceX >= 0 && sourceY >= 0 && sourceX < width && sourceY < height)
						png[pos] = png[(sourceY + upper) * (rowWidth + 1) + (sourceX + left) + dataStart + 1];
					else
						png[pos] = 0;
					columnCos += cos;
					columnSin += sin;
					pos++;
				}

				rowCos += cos;
				rowSin += sin;
			}

			angle += angleStep;
		}

		// the first frame gets the start angle as well
		byte[] firstFrame = new byte[size * size];
		angle = startAngle;
		int sin = sineLookup(360 - angle) << 8;
		int cos = sineLookup(450 - angle) << 8;
		int rowCos = -half * cos;
		int rowSin = -half * sin;
		int index = 0;
		for (int row = 0; row < size; row++) {
			int columnCos = -half * cos;
			int columnSin = -half * sin;
			for (int column = 0; column < size; column++) {
				int sourceX = (columnCos - rowSin >> 16) + halfWidth;
				int sourceY = (rowCos + columnSin >> 16) + halfHeight;
				if (sourceX >= 0 && sourceY >= 0 && sourceX < width && sourceY < height)
					firstFrame[index] = png[(sourceY + upper) * (rowWidth + 1) + (sourceX + left) + dataStart + 1];
				else
					firstFrame[index] = 0;
				columnCos += cos;
				columnSin += sin;
				index++;
			}

			rowCos += cos;
			rowSin += sin;
		}

		index = 0;
		for (int row = 0; row < size; row++) {
			int pos = (rowWidth + 1) * row + 1 + dataStart;
			for (int column = 0; column < size; column++)
				png[pos++] = firstFrame[index++];

		}

		outPos += (rowWidth + 1) * size;
		finishPngChunks(png, dataStart);
		return Image.createImage(png, 0, png.length);
	}

	/**
	 * Expects a non-negative angle. It is reduced below 360 and folded into 0..90, so the table
	 * needs entries 0 to 90. For example, 300 reads entry 60 negated, 200 reads entry 20 negated,
	 * and 120 reads entry 60.
	 */
	private static int sineLookup(int angle) {
		for (; angle >= 360; angle -= 360)
			;
		int sign = 1;
		if (angle > 270) {
			angle = 360 - angle;
			sign = -1;
		} else if (angle > 180) {
			angle -= 180;
			sign = -1;
		} else if (angle > 90)
			angle = 180 - angle;
		return sign * sineTable[angle];
	}

	private static Image buildMapRow(byte[] palette, int paletteOffset, int paletteLength, int width, int height,
			byte[] pixels, int pixelOffset, int bits, boolean mirrored, boolean unused) {
		try {
			byte[] png = buildPngData(palette, paletteOffset, paletteLength, width, height);
			int dataStart = outPos;
			// A negative bit count means it is derived from the palette size.
			if (bits < 0) {
				bits = 1;
				int colours = paletteLength / 3;
				while ((1 << bits) < colours)
					bits++;
			}
			bitIndex = pixelOffset;
			bitShift = 7;

			for (int row = 0; row < height; row++) {
				png[outPos++] = 0;
				int first;
				int end;
				int step;
				// Mirrored rows are filled right to left, flipping the image horizontally.
				if (mirrored) {
					first = width - 1;
					end = -1;
					step = -1;
				} else {
					first = 0;
					end = width;
					step = 1;
				}
				if (bitShift != 7) {
					bitShift = 7;
					bitIndex++;
				}
				for (int column = first; column != end; column += step) {
					byte value = readBits(pixels, bits);
					png[outPos + column] = value;
				}

				outPos += width;
			}

			finishPngChunks(png, dataStart);
			return Image.createImage(png, 0, png.length);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	// Writes the PNG header, palette, transparency and the stored deflate block headers.
	private static byte[] buildPngData(byte[] palette, int paletteOffset, int paletteLength, int rowWidth,
			int height) {
		int stride;
		int dataLength = (stride = rowWidth + 1) * height;
		int extraHeaders = 0;
		deflateBlockSize = 65535;
		if (dataLength > 65535) {
			// Stored deflate blocks hold at most 65535 bytes, so each block is cut to a whole
			// number of rows. With a stride of 101 that is 648 rows, or 65448 bytes, and every
			// further block costs a 5-byte header.
			deflateBlockSize = 65535 / stride * stride;
			for (int left = dataLength - deflateBlockSize; left > 0; left -= deflateBlockSize) {
				extraHeaders += 5;
			}
		}
		// 8 signature bytes, the 25-byte IHDR and the 4-byte PLTE length make 37. Then PLTE type
		// and CRC 8, IDAT length 4, IDAT type, zlib header and first block header 11, Adler-32 and
		// IDAT CRC 8, and IEND 12.
		int total = 37 + paletteLength + 8 + 4 + 11 + dataLength + extraHeaders + 8 + 4 + 8;
		int transparent;
		if ((transparent = findMagentaIndex(palette, paletteOffset, paletteLength)) >= 0)
			total += 13;
		byte[] png = new byte[total];
		outPos = 0;
		// signature
		outPos = writeInt(png, outPos, -1991225785);
		outPos = writeInt(png, outPos, 218765834);
		// IHDR: 8 bit indexed colour
		chunkStart = outPos = writeInt(png, outPos, 13);
		outPos = writeInt(png, outPos, 1229472850);
		outPos = writeInt(png, outPos, rowWidth);
		outPos = writeInt(png, outPos, height);
		// The packed int gives bit depth, colour type, compression and filter. The zero byte after
		// it is the interlace method and completes the 13-byte body.
		outPos = writeInt(png, outPos, 134414336);
		png[outPos++] = 0;
		outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
		// PLTE
		chunkStart = outPos = writeInt(png, outPos, paletteLength);
		outPos = writeInt(png, outPos, 1347179589);
		System.arraycopy(palette, paletteOffset, png, outPos, paletteLength);
		outPos += paletteLength;
		outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
		if (transparent >= 0) {
			// tRNS
			chunkStart = outPos = writeInt(png, outPos, 1);
			outPos = writeInt(png, outPos, 1951551059);
			png[outPos++] = (byte) transparent;
			outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
		}
		// IDAT with a zlib header
		outPos = writeInt(png, outPos, dataLength + 11 + extraHeaders);
		chunkStart = outPos;
		outPos = writeInt(png, outPos, 1229209940);
		// 0x78 0x01 read as a 16-bit number is a multiple of 31, as zlib requires of its header.
		png[outPos++] = 120;
		png[outPos++] = 1;
		int left = dataLength;
		int pos = outPos;
		while (left > 0) {
			int blockLength = Math.min(left, deflateBlockSize);
			// A header byte of 1 marks the final stored block, 0 means another follows. The length
			// is little endian, followed by its ones' complement.
			png[pos++] = (byte) (left <= deflateBlockSize ? 1 : 0);
			png[pos++] = (byte) (blockLength & 0xff);
			png[pos++] = (byte) (blockLength >>> 8 & 0xff);
			png[pos++] = (byte) ~(blockLength & 0xff);
			png[pos++] = (byte) ~(blockLength >>> 8 & 0xff);
			left -= blockLength;
			pos += blockLength;
		}
		// Leaves outPos past the first block header, where callers start writing row filter bytes
		// and pixels.
		outPos = outPos + 5;
		return png;
	}

	// Writes the Adler-32 and CRC of the image data, then the IEND chunk.
	private static void finishPngChunks(byte[] png, int dataStart) {
		int adler = adler32(png, dataStart, outPos - dataStart);
		outPos = writeInt(png, outPos, adler);
		// The IDAT CRC runs from its type through the Adler-32 just written.
		outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
		// IEND has an empty body: length 0, type, CRC.
		outPos = writeInt(png, outPos, 0);
		chunkStart = outPos;
		outPos = writeInt(png, outPos, 1229278788);
		outPos = writeInt(png, outPos, crc32(png, chunkStart, outPos - chunkStart));
	}

	/**
	 * Reads count bits most significant first from the shared cursor bitIndex/bitShift. The result
	 * is cast to byte, so count must not exceed 8.
	 */
	private static byte readBits(byte[] data, int count) {
		int value = 0;
		do {
			if (--count < 0)
				break;
			value += (data[bitIndex] >> bitShift & 1) << count;
			if (--bitShift == -1) {
				bitShift = 7;
				bitIndex++;
			}
		} while (true);
		return (byte) value;
	}

	private static int writeInt(byte[] data, int pos, int value) {
		data[pos++] = (byte) ((value & 0xff000000) >>> 24);
		data[pos++] = (byte) ((value & 0xff0000) >>> 16);
		data[pos++] = (byte) ((value & 65280) >>> 8);
		data[pos++] = (byte) (value & 255);
		return pos;
	}

	private static void initCrcTable() {
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int crc = i;
			for (int bit = 0; bit < 8; bit++) {
				int previous = crc;
				if ((previous & 1) == 1)
					crc = previous >>> 1 ^ 0xedb88320;
				else
					crc = previous >>> 1;
			}

			crcTable[i] = crc;
		}

	}

	private static int updateCrc(int crc, byte[] data, int offset, int length) {
		int value = crc;
		if (crcTable == null)
			initCrcTable();
		for (int i = offset; i < offset + length; i++) {
			// Masking with 255 drops the byte's sign extension before indexing the table.
			value = crcTable[(value ^ data[i]) & 255] ^ value >>> 8;
		}

		return value;
	}

	private static int crc32(byte[] data, int offset, int length) {
		return ~updateCrc(-1, data, offset, length);
	}

	private static int adler32(byte[] data, int offset, int length) {
		int low = 1;
		int high = 0;
		for (int i = offset; i < offset + length; i++) {
			// 65521 is the Adler-32 modulus. Reducing at each step keeps both sums far below int
			// overflow.
			low = (low + (data[i] & 0xff)) % 65521;
			high = (high + low) % 65521;
		}

		return high << 16 | low;
	}

	// Index of the first magenta palette entry, or -1.
	private static int findMagentaIndex(byte[] palette, int offset, int length) {
		for (int i = offset; i < offset + length; i += 3)
			if ((palette[i] & 255) == 255 && palette[i + 1] == 0 && (palette[i + 2] & 255) == 255)
				return i / 3;

		return -1;
	}
}
