/*
 * Drives duel mode through the emulator. startDuel seeds progress for levels 0 and 1, goes from
 * the main menu to state 15 and picks a criterion, and runToResults plays the map's level until
 * its results settle; the tests chain these for one or two rounds. markSide, differs and render
 * paint the canvas into an offscreen image to find on which side the second results draw the
 * winner's mark. stopPhone runs after each test, so every test launches afresh, and all game state
 * is read or set through GameScreen's static fields, which the game thread shares.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Duel mode: menu item 2, state 15, two runs of one level and their comparison. */
public class DuelTest
{
    @After
    public void stopPhone()
    {
        Phone.stop();
    }


    /** Opens state 15 with levels 0 and 1 done and picks the criterion at row. */
    private static void startDuel(int row)
    {
        // Progress is seeded before the start so that the launch reads it; without it, menu item 2
        // shows text 121 instead of state 15.
        NewGameMapTest.seedProgress(2, 1, 1);
        Phone.start();
        NewGameMapTest.toMenu();
        Phone.chooseMenuItem(2);
        Phone.waitUntil("state 15", () -> GameScreen.state == 15, 5000);
        assertEquals(0, GameScreen.menuIndex); // text 8 first
        Phone.tap(Phone.DOWN); // the first key only leaves text 8
        assertEquals(0, GameScreen.menuOffset);
        // Rows follow the order of resultValues: 0 points, 1 coins, 2 time, 3 total.
        for (int i = 0; i < row; i++)
        {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the map in duel mode", () -> GameScreen.state == 13, 5000);
        assertEquals(1, GameScreen.duelRound);
        assertEquals(row, GameScreen.duelCriterion);
    }

    /** Plays the map's level by running right (into the first enemy) until its results show. */
    private static void runToResults()
    {
        Phone.waitUntil("the level", () -> GameScreen.state == 1 || GameScreen.state == 9, 10000);
        // The loop gives up after 30 s, and the wait below then fails if the results never came.
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.state != 14 && System.currentTimeMillis() < end)
        {
            int s = GameScreen.state;
            // A question or message is up: RIGHT is let go so that it does not act on it, and FIRE
            // answers or turns it.
            if (s == 9 || s == 16)
            {
                Phone.release(Phone.RIGHT);
                Phone.tap(Phone.FIRE);
            }
            else if (s == 1 && GameScreen.startTimer > 100)
            {
                Phone.tap(Phone.FIRE);
            }
            else if (s == 1 && GameScreen.moveDirection == 0)
            {
                Phone.press(Phone.RIGHT);
            }
            Phone.sleep(50);
        }
        Phone.release(Phone.RIGHT);
        Phone.waitUntil("the results to settle",
                () -> GameScreen.state == 14 && GameScreen.menuIndex == 3 && GameScreen.menuOffset < 0,
                10000);
    }

    @Test
    public void wholeDuelOnPoints()
    {
        startDuel(0);
        int level = GameScreen.currentLevel;
        assertEquals(1, level);
        // FIRE on the map starts the level, whose number flags[10] then holds.
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the level to start", () -> GameScreen.state != 13, 5000);
        assertEquals(level, GameScreen.flags[10]);

        runToResults(); // a death in duel mode goes to the results
        assertEquals(1, GameScreen.duelRound);
        Phone.sleep(100);
        // With criterion 0 the duel value is the points, which is resultValues[0].
        int first = GameScreen.currentValue;
        assertEquals(GameScreen.resultValues[0], first);

        Phone.tap(Phone.FIRE);
        assertEquals(6, GameScreen.menuIndex); // text 5 hands over
        Phone.tap(Phone.FIRE);
        assertEquals(2, GameScreen.duelRound);
        assertEquals(level, GameScreen.currentLevel);

        runToResults();
        assertEquals(2, GameScreen.duelRound);
        assertEquals(first, GameScreen.currentValue); // the first run's value is kept
        // The menu music of the first results plays on: no loading icon stays over these.
        assertEquals(3, GameScreen.musicTrack);
        assertFalse(GameScreen.loading);

        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the menu", () -> GameScreen.state == 11 || GameScreen.state == 2, 5000);
        assertEquals(0, GameScreen.duelRound);
    }

    /** Where the second results put text 9: -1 under the first run, 1 under the second, 0 none. */
    private static int markSide(int mode, int first, int second)
    {
        // The second run's value goes into resultValues[mode], the first into currentValue, so one
        // render compares them. Example: mode 0, first 70, second 30 puts the mark under the first
        // run, giving -1.
        GameScreen.duelCriterion = mode;
        GameScreen.currentValue = first;
        GameScreen.resultValues[mode] = second;
        int[] px = render();
        // Each side's box is 60 x 16 px, the right one 60 px further along.
        int x0 = GameScreen.resultsScrollX + 65;
        int y0 = GameScreen.resultsScrollY + 140;
        // The tie frame is the baseline: any pixel that differs from it belongs to the mark.
        GameScreen.currentValue = second; // a tie draws no mark
        int[] tie = render();
        boolean left = differs(px, tie, x0, y0);
        boolean right = differs(px, tie, x0 + 60, y0);
        assertFalse(left && right);
        return left ? -1 : right ? 1 : 0;
    }

    private static boolean differs(int[] a, int[] b, int x0, int y0)
    {
        // The row stride of 240 matches the 240-pixel-wide image that render returns.
        for (int y = y0; y < y0 + 16; y++)
        {
            for (int x = x0; x < x0 + 60; x++)
            {
                if (a[y * 240 + x] != b[y * 240 + x])
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Paints the canvas into an image, the way flushRepaint lets paint run. */
    private static int[] render()
    {
        Image img = Image.createImage(240, 320);
        // paint draws only while paintSuspended is false; the finally block sets both flags back
        // even if paint throws.
        GameScreen.paintSuspended = false;
        try
        {
            GameScreen.instance.paint(img.getGraphics());
        }
        finally
        {
            GameScreen.paintSuspended = true;
            GameScreen.paintInProgress = false;
        }
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    @Test
    public void higherWinsExceptOnTimeWhereLowerWins()
    {
        startDuel(2);
        Phone.tap(Phone.FIRE);
        runToResults();
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        runToResults();
        assertEquals(2, GameScreen.duelRound);
        // The array is made exactly four long so that mode 3, the total, has a slot.
        GameScreen.resultValues = Arrays.copyOf(GameScreen.resultValues, 4);

        int[] sides = new int[8];
        for (int mode = 0; mode < 4; mode++)
        {
            sides[2 * mode] = markSide(mode, 70, 30);
            sides[2 * mode + 1] = markSide(mode, 30, 70);
        }
        // points, coins and total: higher wins; time: lower wins
        assertArrayEquals(new int[] {-1, 1, -1, 1, 1, -1, -1, 1}, sides);
        // Equal values draw no mark on either side.
        assertEquals(0, markSide(0, 50, 50));
    }

    @Test
    public void duelNeedsLevel1AndAsksFirstWhenAGameIsPaused()
    {
        // recordStores is null until the emulator has started once; deleting the stores leaves no
        // level done.
        if (Phone.recordStores() != null)
        {
            Phone.recordStores().deleteStores(); // no progress left by another test
        }
        Phone.start();
        NewGameMapTest.toMenu();
        Phone.chooseMenuItem(2);
        Phone.waitUntil("text 121", () -> GameScreen.state == 16 && NewGameMapTest.showing(121),
                5000);
        // A message takes FIRE only after about 350 ms on screen.
        Phone.sleep(400);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the menu", () -> GameScreen.state == 2, 5000);
        Phone.stop();

        NewGameMapTest.seedProgress(2, 1, 1);
        Phone.start();
        NewGameMapTest.toMenu();
        Phone.chooseMenuItem(0);
        Phone.waitUntil("the map", () -> GameScreen.state == 13, 10000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the level", () -> GameScreen.state == 1 || GameScreen.state == 9, 10000);
        if (GameScreen.state == 9)
        {
            Phone.tap(Phone.FIRE);
        }
        Phone.waitUntil("play", () -> GameScreen.state == 1, 10000);
        Phone.tap(Phone.SOFT_RIGHT); // to the menu, the game paused
        NewGameMapTest.toMenu();
        // lastMode 1 marks the paused game that makes item 2 ask text 82 first.
        assertEquals(1, GameScreen.lastMode);
        Phone.chooseMenuItem(2);
        Phone.waitUntil("text 82", () -> GameScreen.state == 9 && NewGameMapTest.showing(82), 5000);
        // SOFT_RIGHT declines, so the menu returns and no duel round begins.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitUntil("the menu", () -> GameScreen.state == 11, 5000);
        assertTrue(GameScreen.duelRound == 0);
    }
}
