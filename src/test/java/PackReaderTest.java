import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.Adler32;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameScreen.openResource, readChunk and readBytes on a pack made here: N little-endian u32
 * offsets, offset[0] = 4 * N, chunk i = bytes [offset[i], offset[i + 1]). And rotateImage, which
 * builds the hero's image from joe.bin's palette and bits.
 */
public class PackReaderTest
{
    private static final String PACK = "/pack-reader-test.bin";
    private static final String MISSING = "/no-such-pack.bin";
    private static final byte[][] CHUNKS = {
            {1, 2, 3, 4, 5},
            {10, 11, 12},
            {},
            {20, 21, 22, 23, 24, 25, 26, (byte) 0xff},
    };
    private static byte[] packBytes;
    private static TheMidlet midlet;

    @BeforeClass
    public static void writePackAndMidlet() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = CHUNKS.length + 1;
        int offset = 4 * n;
        for (int i = 0; i < n; i++)
        {
            putLittleEndian(out, offset);
            if (i < CHUNKS.length)
            {
                offset += CHUNKS[i].length;
            }
        }
        for (byte[] chunk : CHUNKS)
        {
            out.write(chunk);
        }
        packBytes = out.toByteArray();

        // target/test-classes is on the class path the resources are looked up in.
        File root = new File(PackReaderTest.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
        OutputStream file = new FileOutputStream(new File(root, PACK.substring(1)));
        try
        {
            file.write(packBytes);
        }
        finally
        {
            file.close();
        }
        // The reader finds files through GameScreen.midlet's class.
        midlet = Phone.midletWithoutStart();
    }

    private static void putLittleEndian(OutputStream out, int v) throws Exception
    {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    @Before
    public void freshReader()
    {
        Phone.resetGameStatics();
        GameScreen.midlet = midlet;
    }

    @Test
    public void chunkBounds()
    {
        int last = CHUNKS.length - 1;
        assertArrayEquals(CHUNKS[0], GameScreen.readChunk(PACK, 0));
        assertArrayEquals(CHUNKS[last], GameScreen.readBytes(PACK, last));
    }

    @Test
    public void readGoingBackwards()
    {
        GameScreen.openResource(PACK);
        assertArrayEquals(CHUNKS[1], GameScreen.readChunk(PACK, 1));
        assertArrayEquals(CHUNKS[0], GameScreen.readChunk(PACK, 0));
        assertArrayEquals(CHUNKS[3], GameScreen.readChunk(PACK, 3));
        assertArrayEquals(CHUNKS[1], GameScreen.readChunk(PACK, 1));
        GameScreen.closeResource();
    }

    @Test
    public void negativeIndexReadsTheWholeFile()
    {
        assertArrayEquals(packBytes, GameScreen.readBytes(PACK, -1));
    }

    @Test
    public void missingFile()
    {
        assertNull(GameScreen.readChunk(MISSING, 0));
        byte[] whole = GameScreen.readBytes(MISSING, -1);
        assertNotNull(whole);
        assertEquals(0, whole.length);
        assertNull(GameScreen.loadImage(MISSING, -1));
    }

    /** The pixel at (x, y) of the first frame, where the w-wide sprite stands centred. */
    private static int pixel(Image img, int w, int x, int y)
    {
        int margin = (img.getHeight() - w) >> 1;
        int[] argb = new int[1];
        img.getRGB(argb, 0, 1, margin + x, margin + y, 1, 1);
        return argb[0];
    }

    @Test
    public void aSpriteOfManyColoursAndRowsBuildsWholeInSeveralBlocks()
    {
        // 200 colours, so 8 bits a pixel and indices past 127; six 113 px frames are more rows
        // than one stored block holds.
        byte[] palette = new byte[600];
        for (int i = 0; i < 200; i++)
        {
            palette[3 * i] = (byte) i;
            palette[3 * i + 1] = (byte) (255 - i);
            palette[3 * i + 2] = 7;
        }
        int w = 80;
        byte[] pixels = new byte[w * w];
        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = (byte) (128 + i % 72);
        }
        Image img = GameScreen.rotateImage(palette, 0, 600, w, w, pixels, 0, 15, 6);
        for (int y : new int[] {0, 40, 79})
        {
            int index = 128 + (y * w + 3) % 72;
            assertEquals("row " + y, 0xff000007 | index << 16 | (255 - index) << 8,
                    pixel(img, w, 3, y));
        }
        // The image data's checksum, as zlib reckons it, with those indices past 127.
        Adler32 adler = new Adler32();
        adler.update(pixels);
        assertEquals((int) adler.getValue(), GameScreen.adler32(pixels, 0, pixels.length));
    }

    @Test
    public void theMagentaEntryIsTransparentWhereverThePaletteStarts()
    {
        // Two colours after three other bytes: magenta (entry 0, as in joe.bin), then 0x102030.
        byte[] palette = {9, 9, 9, (byte) 255, 0, (byte) 255, 0x10, 0x20, 0x30};
        byte[] pixels = {0x40, 0x40}; // 1 bit a pixel, rows 0 1 and 0 1
        Image img = GameScreen.rotateImage(palette, 3, 6, 2, 2, pixels, 0, 15, 1);
        assertEquals(0, pixel(img, 2, 0, 1) >>> 24);
        assertEquals(0xff102030, pixel(img, 2, 1, 1));
    }
}
