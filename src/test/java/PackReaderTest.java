import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameScreen.openResource, readChunk and readBytes on a pack made here: N little-endian u32
 * offsets, offset[0] = 4 * N, chunk i = bytes [offset[i], offset[i + 1]).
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
}
