/*
 * Drives the running game through its main menu with key taps and checks what Options, Help, About
 * and Exit do to GameScreen's static fields, the lights field and the record stores. Each test
 * starts from erased saves and stops the phone afterwards, so no test sees another's records. Key
 * taps are handled on the game thread, not at once. fireOnOption and turnPage therefore wait on
 * game state before the next tap or assert.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu's Options, Help, About and Exit (issue 6). */
public class MenuItemsTest
{
    @Before
    public void forgetSaves()
    {
        // Reuses BootMenuTest's cleanup so each boot finds no game or prefs record, which the
        // launch count of 1 in the Exit test relies on.
        new BootMenuTest().forgetSaves();
    }

    @After
    public void stopPhone()
    {
        Phone.stop();
    }


    /** FIRE on the options row under the cursor, once the game thread has run updateMenu. */
    private static void fireOnOption()
    {
        Phone.tap(Phone.FIRE);
        // FIRE only queues an action, and queuedAction returns to -1 once the game thread has
        // applied it. Without this wait the asserts could still see the old option.
        Phone.waitUntil("the option to apply", () -> GameScreen.queuedAction == -1, 1000);
    }

    private static int lights() throws Exception
    {
        // Reads the static int field lights of DeviceControl by reflection. The options test
        // expects 100 with the lights on and 0 with them off.
        Field f = Class.forName("com.nokia.mid.ui.DeviceControl").getDeclaredField("lights");
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static byte[] record(String store) throws Exception
    {
        // With false the store is not created, so a missing record store fails the test instead of
        // yielding an empty one.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try
        {
            return rs.getRecord(1);
        }
        finally
        {
            // Closing in finally keeps the store's open count balanced even when getRecord throws.
            rs.closeRecordStore();
        }
    }

    /** Waits for message page n and turns it with FIRE once it has been up the 350 ms it needs. */
    private static void turnPage(int n)
    {
        // textChars is matched by reference to getText's array, not by content, so only that exact
        // text counts as the page.
        Phone.waitUntil("text " + n, () -> GameScreen.state == 16
                && GameScreen.textChars == GameScreen.getText(n), 5000);
        // 400 ms is past the 350 ms during which a page ignores FIRE.
        Phone.sleep(400);
        Phone.tap(Phone.FIRE);
    }

    @Test
    public void optionChangesShowAndLandInThePrefsStore() throws Exception
    {
        BootMenuTest.bootToMainMenu();
        Phone.chooseMenuItem(3);
        Phone.waitUntil("the options", () -> GameScreen.subMenu == 1, 1000);
        // Rows from the option bits init sets: music, sounds, volume, flash, size, back.
        assertArrayEquals(new byte[] {21, 22, 23, 25, 26, 28, 0, 0}, GameScreen.actionMap);
        // UP from row 0 wraps to the last row, 5, and DOWN wraps back to 0.
        Phone.tap(Phone.UP);
        assertEquals(5, GameScreen.optionCursor);
        Phone.tap(Phone.DOWN);
        assertEquals(0, GameScreen.optionCursor);

        fireOnOption();
        assertFalse(GameScreen.musicEnabled);

        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        // Row 2 is the volume, and the step is 10: the one LEFT after the 12 RIGHTs leaves the 90
        // that the prefs record and the relaunch show. From 60, 8 LEFTs and 12 RIGHTs are more
        // than the 6 and 10 needed, so they check the clamps at 0 and 100.
        Phone.tap(Phone.RIGHT);
        assertEquals(60, GameScreen.volume);
        for (int i = 0; i < 8; i++)
        {
            Phone.tap(Phone.LEFT);
        }
        assertEquals(0, GameScreen.volume);
        for (int i = 0; i < 12; i++)
        {
            Phone.tap(Phone.RIGHT);
        }
        assertEquals(100, GameScreen.volume);
        Phone.tap(Phone.LEFT);

        Phone.tap(Phone.DOWN);
        assertEquals(100, lights());
        // Three FIREs turn the lights off, on and off again. The last state is the 0 flash byte
        // saved below.
        fireOnOption();
        assertFalse(GameScreen.lightsEnabled);
        assertEquals(0, lights());
        fireOnOption();
        assertTrue(GameScreen.lightsEnabled);
        assertEquals(100, lights());
        fireOnOption();

        Phone.tap(Phone.DOWN);
        // The border cycles 1, 2, 3 and wraps to 0. Ending on 1 gives the size byte of 1 in the
        // record.
        for (int border : new int[] {1, 2, 3, 0, 1})
        {
            fireOnOption();
            assertEquals(border, GameScreen.border);
        }

        Phone.tap(Phone.DOWN);
        // FIRE on the back row returns to the main menu, state 2, and the prefs record checked
        // next is already written.
        fireOnOption();
        assertEquals(0, GameScreen.subMenu);
        assertEquals(2, GameScreen.state);
        // flash, vibra, invulnerability, music, sounds, (unused), size, volume
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 1, 90}, record("prefs"));

        // The next launch reads them back.
        Phone.stop();
        Phone.start();
        BootMenuTest.awaitSoundQuestion();
        assertEquals(1, GameScreen.border);
        assertEquals(90, GameScreen.volume);
        assertFalse(GameScreen.lightsEnabled);
    }

    @Test
    public void helpShowsAPageForEachAbilityTheHeroHolds() throws Exception
    {
        Phone.start();
        BootMenuTest.awaitSoundQuestion();
        BootMenuTest.saveGameRecord(new int[0][], 0x01 | 0x04 | 0x10);
        Phone.stop();

        BootMenuTest.bootToMainMenu();
        Phone.chooseMenuItem(4);
        for (int n : new int[] {84, 86, 88, 90, 101})
        {
            turnPage(n);
        }
        Phone.waitUntil("the main menu", () -> GameScreen.state == 2, 2000);
        assertEquals(4, GameScreen.mainMenuCursor);
    }

    @Test
    public void aboutShowsText80ThenTheMenu()
    {
        BootMenuTest.bootToMainMenu();
        Phone.chooseMenuItem(5);
        turnPage(80);
        Phone.waitUntil("the main menu", () -> GameScreen.state == 2, 2000);
        assertEquals(5, GameScreen.mainMenuCursor);
    }

    @Test
    public void aboutNamesTheKeyThatTurnsItsPage()
    {
        BootMenuTest.bootToMainMenu();
        Phone.chooseMenuItem(5);
        Phone.waitUntil("text 80", () -> GameScreen.state == 16
                && GameScreen.textChars == GameScreen.getText(80), 5000);
        assertTrue(String.valueOf(GameScreen.textChars).endsWith("Press 5."));
        Phone.sleep(400);
        // Other keys leave the page up; 5 turns it.
        Phone.tap(Phone.LEFT);
        Phone.tap('1');
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.sleep(300);
        assertTrue(GameScreen.state == 16 && GameScreen.textChars == GameScreen.getText(80));
        Phone.tap('5');
        Phone.waitUntil("the main menu", () -> GameScreen.state == 2, 2000);
    }

    @Test
    public void exitSavesTheGameAndEndsTheMidlet() throws Exception
    {
        BootMenuTest.bootToMainMenu();
        Thread game = GameScreen.gameThread;
        Phone.chooseMenuItem(6);
        Phone.waitUntil("the nos.png slide", () -> GameScreen.state == 4, 5000);
        Phone.waitUntil("the game to quit", () -> !game.isAlive(), 10000);
        assertFalse(Phone.isRunning());

        byte[] saved = record("game");
        // 12 flags, 11 x 12 level values, the name (its length, then its letters), lives, two bytes.
        assertEquals(583 + saved[576], saved.length);
        // flags[2] starts at byte 8, two four-byte values in. The erased saves make this the first
        // launch.
        assertEquals(1, saved[8]); // flags[2], the launch count
        assertEquals(8, record("prefs").length);
    }
}
