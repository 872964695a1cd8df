/*
 * Seeds saved progress through the game's own saveProgress, restarts the phone so it loads that
 * progress, and checks New game's two questions and the world map against GameScreen's level data,
 * flags and hero sprite. toMenu taps through the screens before the main menu and runs in every
 * test after seeding. Each seeded level gets distinct values, 100 + l and 900 + l, so a later read
 * shows which level's data survived a reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New game over saved progress (texts 96 and 3) and the world map (state 13). */
public class NewGameMapTest
{
    @After
    public void stopPhone()
    {
        Phone.stop();
    }


    private static void waitState(final int s, long millis)
    {
        Phone.waitUntil("state " + s, () -> GameScreen.state == s, millis);
    }

    /** Answers the sound question and the pause and skips the intro until the main menu runs. */
    static void toMenu()
    {
        // The loop ends at the menu or after 20 s. The closing waitState then fails a run that
        // timed out instead of letting it return quietly.
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.state != 2 && System.currentTimeMillis() < end)
        {
            int s = GameScreen.state;
            // Only states 9, 16 and 4 get FIRE. Other states are polled every 100 ms until they
            // change.
            if (s == 9 || s == 16 || s == 4)
            {
                Phone.tap(Phone.FIRE);
            }
            Phone.sleep(100);
        }
        waitState(2, 100);
    }


    static boolean showing(int text)
    {
        char[] shown = GameScreen.textChars;
        // Compares by content, so an equal copy of the text also counts. Null chars mean nothing
        // is shown.
        return shown != null && String.valueOf(shown).equals(String.valueOf(GameScreen.getText(text)));
    }

    /**
     * Saves levels 0..done-1 as done, with best results, through the game's saveProgress, and
     * stops; the next start loads them. The map then opens on level lastLevel + 1.
     */
    static void seedProgress(int done, int rating, int lastLevel)
    {
        Phone.start();
        toMenu();
        for (int l = 0; l < done; l++)
        {
            // Column 11 takes the rating, and columns 0 and 3 the results. With seedProgress(3, 1,
            // 2), level 2 gets 1, 102 and 902, and the map opens on level 3.
            GameScreen.levelData[l][11] = rating;
            GameScreen.levelData[l][0] = 100 + l;
            GameScreen.levelData[l][3] = 900 + l;
        }
        GameScreen.flags[10] = lastLevel;
        // Hero fields 19 and 21 at 3 give the reset something to undo. After two Yes answers they
        // read 0 and 1.
        GameScreen.sprites[0][19] = 3;
        GameScreen.sprites[0][21] = 3;
        // Stopping right after the game writes its record makes the next start load it.
        GameScreen.saveProgress(1);
        Phone.stop();
    }

    @Test
    public void newGameOverProgressAsksTwiceAndStartsLevel0()
    {
        seedProgress(3, 1, 2);
        Phone.start();
        toMenu();
        // Cursor 0 shows the loaded progress made the menu open on Continue.
        assertEquals(0, GameScreen.mainMenuCursor); // Continue is offered

        // No to text 96: back to the menu, nothing reset.
        Phone.chooseMenuItem(1);
        Phone.waitUntil("text 96", () -> GameScreen.state == 9 && showing(96), 5000);
        // SOFT_RIGHT answers No. Either state 11 or the menu counts, and level 2 keeps rating 1
        // and result 102.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitUntil("the menu", () -> GameScreen.state == 11 || GameScreen.state == 2, 5000);
        assertEquals(1, GameScreen.levelData[2][11]);
        assertEquals(102, GameScreen.levelData[2][0]);

        // Yes to both: ratings and best results cleared, hero reset, level 0 loads.
        toMenu();
        Phone.chooseMenuItem(1);
        Phone.waitUntil("text 96", () -> GameScreen.state == 9 && showing(96), 5000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("text 3", () -> GameScreen.state == 9 && showing(3), 5000);
        Phone.tap(Phone.FIRE);
        // States 19, 4 and 1 all count, since the poll may catch level 0 at any of them on its way
        // in.
        Phone.waitUntil("level 0 to load", () -> GameScreen.state == 19 || GameScreen.state == 4
                || GameScreen.state == 1, 5000);
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(0, GameScreen.flags[10]);
        for (int l = 0; l < GameScreen.levelData.length; l++)
        {
            assertEquals(0, GameScreen.levelData[l][11]);
            assertEquals(0, GameScreen.levelData[l][0]);
            assertEquals(0, GameScreen.levelData[l][3]);
        }
        assertEquals(0, GameScreen.sprites[0][19]);
        assertEquals(1, GameScreen.sprites[0][21]);
    }

    @Test
    public void secondQuestionNoKeepsTheBestResults()
    {
        seedProgress(2, 2, 1);
        Phone.start();
        toMenu();
        Phone.chooseMenuItem(1);
        Phone.waitUntil("text 96", () -> GameScreen.state == 9 && showing(96), 5000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("text 3", () -> GameScreen.state == 9 && showing(3), 5000);
        // No to text 3 still clears the ratings but keeps the results, as 101 and 901 for level 1
        // show.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitUntil("level 0 to load", () -> GameScreen.state != 9 && GameScreen.state != 3,
                5000);
        assertEquals(0, GameScreen.levelData[1][11]);
        assertEquals(101, GameScreen.levelData[1][0]);
        assertEquals(901, GameScreen.levelData[1][3]);
        assertEquals(0, GameScreen.currentLevel);
    }

    @Test
    public void continueOpensTheMapWhoseMovesStopAtAnUndoneLevel()
    {
        // lastLevel 4 opens the map on level 5, which is itself not done.
        seedProgress(5, 1, 4);
        Phone.start();
        toMenu();
        Phone.chooseMenuItem(0);
        waitState(13, 10000);
        assertEquals(5, GameScreen.currentLevel);

        // Moves into or past an undone level are refused: from 5, RIGHT and DOWN stay, LEFT goes
        // to 4 and UP to 3.
        Phone.tap(Phone.RIGHT); // level 5 is not done
        assertEquals(5, GameScreen.currentLevel);
        Phone.tap(Phone.DOWN);
        assertEquals(5, GameScreen.currentLevel);
        Phone.tap(Phone.LEFT);
        assertEquals(4, GameScreen.currentLevel);
        Phone.tap(Phone.UP);
        assertEquals(3, GameScreen.currentLevel);
        Phone.tap(Phone.DOWN);
        assertEquals(4, GameScreen.currentLevel);
        for (int i = 0; i < 5; i++)
        {
            Phone.tap(Phone.LEFT);
        }
        // Five LEFTs from 4 would reach -1, but the map stops at 1.
        assertEquals(1, GameScreen.currentLevel); // never below 1

        Phone.tap(Phone.SOFT_RIGHT);
        waitState(11, 5000);
    }

    @Test
    public void level10WaitsForLevels1To9RatedTwo()
    {
        seedProgress(10, 1, 9);
        Phone.start();
        toMenu();
        Phone.chooseMenuItem(0);
        waitState(13, 10000);
        assertEquals(10, GameScreen.currentLevel);

        Phone.tap(Phone.FIRE);
        Phone.waitUntil("text 81", () -> GameScreen.state == 16 && showing(81), 5000);
        Phone.sleep(400); // a message takes FIRE only after 350 ms
        Phone.tap(Phone.FIRE);
        waitState(13, 5000);
        // Still 13 after 200 ms shows no level began loading after the message.
        Phone.sleep(200);
        assertEquals(13, GameScreen.state);

        // Level 10 itself need not be rated: levels 1 to 9 at 2 open it.
        for (int l = 1; l <= 9; l++)
        {
            // Written straight into the running game's data. Level 0 stays at 1 and level 10 is
            // left alone.
            GameScreen.levelData[l][11] = 2;
        }
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("level 10 to load", () -> GameScreen.state != 13, 5000);
        // flags[10] takes the loaded level, and a state other than 16 shows no message came up
        // this time.
        assertEquals(10, GameScreen.flags[10]);
        assertTrue(GameScreen.state != 16);
    }
}
