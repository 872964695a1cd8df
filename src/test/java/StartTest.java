/*
 * Checks that starting the midlet in the emulator makes GameScreen current with a running game
 * thread, and that a stop and a second start replace both the thread and the screen while record
 * stores persist. Both tests poll gameScreenShownAndThreadAlive through Phone.waitUntil, and the
 * @After hook stops the phone after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** TheMidlet started in MicroEmulator without a window. */
public class StartTest
{
    @After
    public void stopPhone()
    {
        Phone.stop();
    }

    private static boolean gameScreenShownAndThreadAlive()
    {
        // The field is read once into a local, so the null check and isAlive both test the same
        // thread even if the field changes between them.
        Thread t = GameScreen.gameThread;
        return Phone.current() instanceof GameScreen && t != null && t.isAlive();
    }

    @Test
    public void gameScreenBecomesCurrentAndItsThreadRuns()
    {
        TheMidlet midlet = Phone.start();

        // The thread is started by start (from startApp) before it runs init, and makes the
        // screen current before its first frame, so this holds even when init later fails.
        Phone.waitUntil("GameScreen to be current with a live game thread",
                StartTest::gameScreenShownAndThreadAlive, 10000);
        assertSame(GameScreen.instance, Phone.current());
        assertSame(midlet, GameScreen.midlet);
        assertSame(GameScreen.instance, TheMidlet.gameScreen);
    }

    @Test
    public void restartKeepsRecordStoresAndStartsANewGameThread() throws Exception
    {
        Phone.start();
        Phone.waitUntil("the first game thread", StartTest::gameScreenShownAndThreadAlive, 10000);
        Thread first = GameScreen.gameThread;
        GameScreen firstScreen = GameScreen.instance;

        // The store is created before the stop and reopened afterwards with createIfNecessary
        // false, so the reopen fails unless the store survived the restart.
        RecordStore store = RecordStore.openRecordStore("harness-check", true);
        store.addRecord(new byte[] {7, 8, 9}, 0, 3);
        store.closeRecordStore();

        Phone.stop();
        // Checked before the second start, which sets the field again.
        assertNull(GameScreen.gameThread);
        assertTrue(!first.isAlive());

        Phone.start();
        Phone.waitUntil("the second game thread", StartTest::gameScreenShownAndThreadAlive, 10000);
        // Different objects show that the second start built a new thread and screen instead of
        // reusing the first ones.
        assertNotSame(first, GameScreen.gameThread);
        assertNotSame(firstScreen, GameScreen.instance);

        store = RecordStore.openRecordStore("harness-check", false);
        assertNotNull(store);
        assertArrayEquals(new byte[] {7, 8, 9}, store.getRecord(1));
        store.closeRecordStore();
    }
}
