import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** From launch to the main menu (issue 5): loading, the sound question, boot transitions, menu. */
public class BootMenuTest
{
    /** Record stores outlive a stop within this JVM: each test starts with no save. */
    @Before
    public void forgetSaves()
    {
        for (String name : new String[] {"game", "prefs"})
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception e)
            {
                // none yet, or no emulator yet
            }
        }
    }

    @After
    public void stopPhone()
    {
        Phone.stop();
    }


    /**
     * Waits until the question of text 83 is up. The emulator may hide the canvas once while the
     * game thread asks for it at launch; the game then puts its pause text 97 over the question,
     * and FIRE (after the 350 ms a message needs) takes it away first.
     */
    static void awaitSoundQuestion()
    {
        Phone.waitUntil("the sound question", () -> GameScreen.state == 9 || GameScreen.drawing,
                15000);
        Phone.sleep(300);
        if (GameScreen.drawing)
        {
            Phone.sleep(200);
            Phone.tap(Phone.FIRE);
            Phone.waitUntil("the question back", () -> GameScreen.state == 9 && !GameScreen.drawing,
                    3000);
            Phone.sleep(100);
        }
        assertSame(GameScreen.getText(83), GameScreen.textChars);
    }

    static void answerSoundQuestion(int key)
    {
        awaitSoundQuestion();
        Phone.tap(key);
    }

    /** Starts TheMidlet, answers yes with FIRE and skips what can be skipped up to state 2. */
    static void bootToMainMenu()
    {
        Phone.start();
        answerSoundQuestion(Phone.FIRE);
        Phone.waitUntil("the intro pages", () -> GameScreen.state == 4
                && GameScreen.effectCodes[0] == 13, 10000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the title pair", () -> GameScreen.effectCodes[0] == 14, 3000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the menu slide", () -> GameScreen.state == 11, 3000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> GameScreen.state == 2, 3000);
    }

    /** A "game" record as saveProgress writes it: 12 flags, 11 x 12 level values, name, lives... */
    static void saveGameRecord(int[][] levelValues, int abilities) throws Exception
    {
        byte[] data = new byte[583];
        for (int i = 0; i < levelValues.length; i++)
        {
            // levelData[level][column] starts at 48 + 4 * (12 * level + column), little-endian.
            data[48 + 4 * (12 * levelValues[i][0] + levelValues[i][1])] = (byte) levelValues[i][2];
        }
        data[576] = 0; // empty name, then 4 bytes of lives
        data[581] = (byte) abilities;
        data[582] = 1;
        RecordStore store = RecordStore.openRecordStore("game", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    @Test
    public void bootShowsLoadingThenQuestionThenTransitionsThenMenu()
    {
        Phone.start();
        Phone.waitUntil("the loading screen", () -> GameScreen.state == 5, 10000);
        assertSame(GameScreen.getText(93), GameScreen.screenText);
        Phone.waitUntil("the bar to fill", () -> GameScreen.confirmProgress >= 70, 10000);

        answerSoundQuestion(Phone.SOFT_LEFT);
        Phone.waitUntil("the boot transitions", () -> GameScreen.state == 4, 3000);
        assertTrue(GameScreen.soundEnabled);
        assertEquals((GameScreen.menuFlags & 1) != 0, GameScreen.musicEnabled);
        assertEquals((GameScreen.menuFlags & 2) != 0, GameScreen.audioEnabled);

        // The nos.png slide is not skippable: FIRE leaves it and the two entries behind it.
        Phone.waitUntil("the slide", () -> GameScreen.effectCodes[0] == 12, 3000);
        Phone.tap(Phone.FIRE);
        Phone.sleep(150);
        assertEquals(12, GameScreen.effectCodes[0]);
        assertEquals(3, GameScreen.queueCount);

        // The intro pages and the title pair are: FIRE drops each one.
        Phone.waitUntil("the intro pages", () -> GameScreen.effectCodes[0] == 13, 10000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the title pair", () -> GameScreen.effectCodes[0] == 14, 1000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the menu slide", () -> GameScreen.state == 11, 1000);

        // The logo, then the buttons one by one; FIRE halfway ends the slide at once.
        Phone.waitUntil("two buttons in", () -> GameScreen.menuIndex >= 2, 3000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> GameScreen.state == 2, 300);
    }

    @Test
    public void mainMenuCursorWrapsOverShownItemsAndFireLeadsToTheItem()
    {
        bootToMainMenu();
        // With no level done and no game paused, item 0 (Continue) is hidden: the cursor runs 1..6.
        Phone.tap(Phone.UP);
        assertEquals(6, GameScreen.mainMenuCursor);
        Phone.tap(Phone.DOWN);
        assertEquals(1, GameScreen.mainMenuCursor);

        // FIRE on New game: the buttons fall out in state 12, then state 3 starts a new game.
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the slide out", () -> GameScreen.state == 12, 1000);
        assertEquals(3, GameScreen.pendingState);
        Phone.waitUntil("a new game", () -> GameScreen.state == 3 || GameScreen.state == 19, 5000);
    }

    @Test
    public void continueIsShownOnceLevelZeroIsDoneAndLeadsToTheMap() throws Exception
    {
        // The record is written once init has read the stores, and read by the next start.
        Phone.start();
        awaitSoundQuestion();
        saveGameRecord(new int[][] {{0, 11, 1}}, 0);
        Phone.stop();

        bootToMainMenu();
        assertEquals(0, GameScreen.mainMenuCursor);
        Phone.tap(Phone.UP);
        assertEquals(6, GameScreen.mainMenuCursor);
        Phone.tap(Phone.DOWN);
        assertEquals(0, GameScreen.mainMenuCursor);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the slide out", () -> GameScreen.state == 12, 1000);
        assertEquals(13, GameScreen.pendingState);
    }

    @Test
    public void rightSoftKeyTurnsMusicAndSoundsOffForTheRun()
    {
        Phone.start();
        answerSoundQuestion(Phone.SOFT_RIGHT);
        Phone.waitUntil("the boot transitions", () -> GameScreen.state == 4, 3000);
        assertFalse(GameScreen.soundEnabled);
        assertFalse(GameScreen.musicEnabled);
        assertFalse(GameScreen.audioEnabled);
        // The option bits themselves are kept.
        assertEquals(3, GameScreen.menuFlags & 3);
    }

    @Test
    public void pauseDuringTheSoundQuestionReturnsToItAndBootGoesOn()
    {
        Phone.start();
        awaitSoundQuestion();
        // What the system does when another screen covers the canvas (stage is still 20 here).
        GameScreen.instance.hideNotify();
        Phone.waitUntil("the pause text", () -> GameScreen.state == 16 && GameScreen.drawing, 2000);
        Phone.sleep(400);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the question again", () -> GameScreen.state == 9 && !GameScreen.drawing
                && !GameScreen.busy, 2000);
        Phone.sleep(100);
        Phone.tap(Phone.FIRE);
        // The slide only moves while paint draws frames, which the pause text would stop.
        Phone.waitUntil("the slide to move", () -> GameScreen.state == 4
                && GameScreen.effectCodes[0] == 12 && GameScreen.animFrame > 10, 3000);
        assertTrue(GameScreen.soundEnabled);
    }

    @Test
    public void introPagesShakeAroundWhereTheyStandOnALargerScreen()
    {
        Phone.start();
        answerSoundQuestion(Phone.FIRE);
        Phone.waitUntil("the slide", () -> GameScreen.state == 4
                && GameScreen.effectCodes[0] == 12, 3000);
        // A 320x400 screen: the 240x320 intro pages stand 40 px in from its top and left.
        GameScreen.screenWidth2 = 320;
        GameScreen.screenHeight2 = 400;
        Phone.waitUntil("the intro pages", () -> GameScreen.effectCodes[0] == 13, 10000);
        assertEquals(40, GameScreen.effectX);
        // The loop stops, so that this thread paints the frames.
        Phone.stopGameLoop();
        GameScreen.animFrame = 1;
        int[] frame = LevelEndTest.paintOver(0x123456);
        // x 270 lies inside the clip, and inside a page that shakes at x 40..43.
        assertTrue((frame[200 * 320 + 270] & 0xFFFFFF) != 0);

        // The title pair: frames 12 to 18 shake the title at x 40..43 too.
        GameScreen.advanceQueue(false);
        assertEquals(14, GameScreen.effectCodes[0]);
        GameScreen.animFrame = 15;
        LevelEndTest.paintOver(0);
        assertTrue("x " + GameScreen.effectX, GameScreen.effectX >= 40 && GameScreen.effectX <= 43);
    }
}
