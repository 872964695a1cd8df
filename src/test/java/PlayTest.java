import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Issue 8: a level played from its loading to its exit, a death, and the keys that leave it. */
public class PlayTest
{
    @After
    public void stopPhone()
    {
        Phone.stop();
    }

    static short[] hero()
    {
        return GameScreen.sprites[0];
    }


    /** Starts TheMidlet, says yes to sound, skips the intro and waits for the main menu. */
    static void toMenu()
    {
        Phone.start();
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.state != 2)
        {
            int s = GameScreen.state;
            if (s == 9 || s == 16)
            {
                Phone.sleep(400);
                Phone.tap(Phone.FIRE);
            }
            else if (s == 4)
            {
                Phone.tap(Phone.FIRE);
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("no main menu, state " + GameScreen.state);
            }
            Phone.sleep(20);
        }
        Phone.sleep(300);
    }

    /**
     * From the main menu of a fresh game: New game (item 1), which
     * loads level 0; answers text 100 with the given key and waits for play (state 1).
     */
    static void newGame(int musicOrSoundsKey)
    {
        toMenu();
        Phone.chooseMenuItem(1);
        // A save from an earlier test of this JVM asks texts 96 and 3 first: yes to both.
        Phone.waitUntil("text 100 (state 9)", () -> GameScreen.state == 9 && showing(100)
                || GameScreen.state == 9 && (showing(96) || showing(3)) && tapLater(Phone.FIRE), 20000);
        Phone.sleep(300);
        Phone.tap(musicOrSoundsKey);
        Phone.waitUntil("play (state 1)", () -> GameScreen.state == 1, 10000);
    }

    /** Holds RIGHT and jumps every 0.6 s until the state leaves 1 (FIRE answers messages). */
    static void runRight(long timeout)
    {
        long end = System.currentTimeMillis() + timeout;
        int n = 0;
        while (System.currentTimeMillis() < end)
        {
            int s = GameScreen.state;
            if (s == 16)
            {
                Phone.sleep(400);
                Phone.tap(Phone.FIRE);
                continue;
            }
            if (s != 1 && s != 4)
            {
                return;
            }
            Phone.press(Phone.RIGHT);
            Phone.sleep(200);
            if (n++ % 3 == 0)
            {
                Phone.tap(Phone.UP);
            }
            Phone.release(Phone.RIGHT);
        }
        throw new AssertionError("still playing after " + timeout + " ms");
    }

    /** Waits out the countdown of a level just started (FIRE shortens it to 100 ms). */
    static void skipCountdown()
    {
        Phone.waitUntil("play (state 1)", () -> GameScreen.state == 1, 10000);
        long end = System.currentTimeMillis() + 5000;
        while (GameScreen.state != 1 || GameScreen.startTimer > 0)
        {
            if (GameScreen.state == 16)
            {
                // level 0 shows text 22 at the start of its countdown
                Phone.sleep(400);
            }
            Phone.tap(Phone.FIRE);
            Phone.sleep(50);
            assertTrue("countdown still running", System.currentTimeMillis() < end);
        }
    }

    /** Plays level 0 to its exit and waits for the map. */
    static void toMap()
    {
        newGame(Phone.FIRE);
        skipCountdown();
        runRight(30000);
        Phone.waitUntil("the map (13)", () -> GameScreen.state == 13, 15000);
    }

    /** From the map: picks a level (as if stepped to with RIGHT) and plays it, sounds kept. */
    static void playFromMap(int level)
    {
        Phone.sleep(500);
        GameScreen.currentLevel = level;
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("text 100 (state 9)", () -> GameScreen.state == 9
                || GameScreen.state == 13 && tapLater(Phone.FIRE), 15000);
        Phone.sleep(300);
        Phone.tap(Phone.FIRE);
        skipCountdown();
    }

    private static boolean tapLater(int key)
    {
        Phone.sleep(300);
        Phone.tap(key);
        return false;
    }

    static boolean showing(int text)
    {
        char[] t = GameScreen.textChars;
        return t != null && new String(t).equals(new String(GameScreen.getText(text)));
    }

    @Test
    public void levelZeroIsLoadedCountedDownPlayedToItsExitAndOpensTheMap()
    {
        toMenu();
        Phone.chooseMenuItem(1);
        Phone.waitUntil("level loading (19)", () -> GameScreen.state == 19, 10000);
        assertEquals(0, GameScreen.flags[10]);
        // Music and sounds are both on: text 100 asks which to keep; FIRE keeps music.
        Phone.waitUntil("text 100", () -> GameScreen.state == 9 && showing(100), 10000);
        Phone.sleep(300);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("play (state 1)", () -> GameScreen.state == 1, 10000);
        assertTrue(GameScreen.musicEnabled);
        assertFalse(GameScreen.audioEnabled);
        assertTrue("countdown running", GameScreen.startTimer > 1000);
        // level 0 shows text 22 first
        Phone.waitUntil("text 22", () -> GameScreen.state == 16 && showing(22), 3000);
        Phone.sleep(400);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("play (state 1)", () -> GameScreen.state == 1, 3000);
        assertTrue("countdown running", GameScreen.startTimer > 1000);
        Phone.tap(Phone.FIRE);
        assertTrue("FIRE shortens the countdown", GameScreen.startTimer <= 100);
        Phone.waitUntil("the countdown to end", () -> GameScreen.startTimer <= 0, 3000);
        assertEquals(1, hero()[20]);

        runRight(30000);
        Phone.waitUntil("the map (13)", () -> GameScreen.state == 13, 15000);
        assertTrue("level 0 done", GameScreen.levelData[0][11] > 0);
        assertEquals(1, GameScreen.currentLevel);
        assertTrue("coins taken on the way", GameScreen.lastValues[0] > 0);
    }

    @Test
    public void aDeathShowsText94AndEndsOnTheMap()
    {
        toMap();
        playFromMap(3);
        int deaths = GameScreen.levelData[3][6];
        // Level 3 has an enemy and then a pit: running right without jumping ends in a death.
        long end = System.currentTimeMillis() + 20000;
        while (hero()[20] >= 0)
        {
            if (GameScreen.state == 16)
            {
                Phone.sleep(400);
                Phone.tap(Phone.FIRE);
            }
            Phone.press(Phone.RIGHT);
            Phone.sleep(100);
            assertTrue("no death in 20 s", System.currentTimeMillis() < end);
        }
        Phone.release(Phone.RIGHT);
        assertTrue("deaths counted", GameScreen.levelData[3][6] > deaths);
        Phone.waitUntil("text 94", () -> GameScreen.state == 16 && showing(94), 6000);
        Phone.sleep(400);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the map (13)", () -> GameScreen.state == 13, 10000);
        assertEquals(3, GameScreen.currentLevel);
        assertEquals(0, GameScreen.levelData[3][11]);
    }

    @Test
    public void leftSoftKeyAsksText95NoPlaysOnYesGoesToTheMap()
    {
        newGame(Phone.FIRE);
        skipCountdown();
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitUntil("text 95", () -> GameScreen.state == 9 && showing(95), 3000);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitUntil("play again", () -> GameScreen.state == 1, 3000);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitUntil("text 95", () -> GameScreen.state == 9 && showing(95), 3000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the map (13)", () -> GameScreen.state == 13, 10000);
        // text 100 had turned sounds off for the level; leaving turns both back on.
        assertTrue(GameScreen.audioEnabled && GameScreen.musicEnabled);
        assertEquals(0, GameScreen.levelData[0][11]);
    }

    @Test
    public void rightSoftKeyOpensTheMenuWhereContinueReturnsToTheSameGame()
    {
        newGame(Phone.FIRE);
        skipCountdown();
        Phone.press(Phone.RIGHT);
        Phone.sleep(150);
        Phone.release(Phone.RIGHT);
        Phone.sleep(300);
        short[] before = hero();
        int x = before[1];
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitUntil("the main menu", () -> GameScreen.state == 2, 10000);
        Phone.sleep(300);
        assertEquals("Continue is highlighted", 0, GameScreen.mainMenuCursor);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("play again", () -> GameScreen.state == 1, 10000);
        assertTrue(before == hero());
        assertTrue(Math.abs(hero()[1] - x) < 16);
        assertEquals(0, GameScreen.flags[10]);
    }

    @Test
    public void hidingTheCanvasPausesWithText97UntilFireAndTheMusicComesBack()
    {
        newGame(Phone.FIRE);
        skipCountdown();
        assertNotNull(GameScreen.music);
        javax.microedition.lcdui.Display display =
                javax.microedition.lcdui.Display.getDisplay(Phone.midlet());
        display.setCurrent(new javax.microedition.lcdui.Form("away"));
        Phone.waitUntil("text 97", () -> GameScreen.state == 16 && showing(97), 3000);
        assertTrue(GameScreen.drawing);
        display.setCurrent(GameScreen.instance);
        Phone.sleep(1000);
        assertEquals("still paused", 16, GameScreen.state);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("play again", () -> GameScreen.state == 1 && !GameScreen.drawing, 3000);
        assertNotNull("music again", GameScreen.music);
        assertEquals(0, GameScreen.musicTrack);
    }
}
