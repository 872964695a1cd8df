import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;

/** What follows the exit of a level: results and save, story scenes, bosses and the ending. */
public class LevelEndTest
{
    @After
    public void stopPhone() throws Exception
    {
        Phone.stop();
        // Each test begins without the progress the last one saved.
        try
        {
            RecordStore.deleteRecordStore("game");
        }
        catch (RecordStoreNotFoundException e)
        {
            // nothing was saved
        }
    }

    /** Starts the game, answers the sound question with "no" and goes Continue → the map. */
    private static void toMap()
    {
        Phone.start();
        Phone.waitUntil("the sound question", () -> {
            if (GameScreen.state == 16)
            {
                Phone.tap(Phone.FIRE);
            }
            return GameScreen.state == 9;
        }, 15000);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitUntil("the main menu", () -> {
            if (GameScreen.state == 4)
            {
                Phone.tap(Phone.FIRE);
            }
            return GameScreen.state == 2;
        }, 15000);
        // Progress as a save would give it: levels 0..9 done, so Continue opens the map.
        for (int l = 0; l < 10; l++)
        {
            GameScreen.levelData[l][11] = 1;
        }
        Phone.chooseMenuItem(0);
        Phone.waitUntil("the map", () -> GameScreen.state == 13, 15000);
    }

    private static void startLevel(int level)
    {
        for (int k = 0; k < 12 && GameScreen.currentLevel != level; k++)
        {
            Phone.tap(GameScreen.currentLevel < level ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("level " + level + " to run", () -> GameScreen.state == 1, 15000);
    }

    private static int heroX()
    {
        return GameScreen.sprites[0][1];
    }

    /** The world x at the screen's left edge. */
    private static int viewX()
    {
        return (GameScreen.camX << GameScreen.tileShift) + GameScreen.cameraOffsetX;
    }

    /** Paints one frame over a marker colour, the way flushRepaint lets paint run. */
    static int[] paintOver(int marker)
    {
        int w = GameScreen.screenWidth2;
        int h = GameScreen.screenHeight2;
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(marker);
        g.fillRect(0, 0, w, h);
        GameScreen.paintSuspended = false;
        try
        {
            GameScreen.instance.paint(g);
        }
        finally
        {
            GameScreen.paintSuspended = true;
            GameScreen.paintInProgress = false;
        }
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /**
     * Holds key (LEFT or RIGHT) until done holds or the level ends (state 14 or 13), turning the
     * pages of messages with FIRE; with jumpX > 0 jumps once the hero passes jumpX going right.
     */
    private static void run(int key, BooleanSupplier done, int jumpX, long timeoutMillis)
    {
        int dir = key == Phone.RIGHT ? 2 : 1;
        long end = System.currentTimeMillis() + timeoutMillis;
        boolean jumped = false;
        while (!done.getAsBoolean() && GameScreen.state != 14 && GameScreen.state != 13)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out running, hero at " + heroX() + ", state "
                        + GameScreen.state);
            }
            if (GameScreen.state == 16)
            {
                Phone.sleep(400);
                Phone.tap(Phone.FIRE);
            }
            else if (GameScreen.state == 1)
            {
                if (!jumped && jumpX > 0 && heroX() >= jumpX)
                {
                    Phone.tap(Phone.UP, 100);
                    jumped = true;
                }
                if (GameScreen.moveDirection != dir)
                {
                    Phone.press(key);
                }
            }
            Phone.sleep(10);
        }
        Phone.release(key);
    }


    @Test
    public void resultsTallyAndSaveThenMapAtTheNextLevel() throws Exception
    {
        toMap();
        // A stored best lower than any run: it must be replaced.
        GameScreen.levelData[2][0] = 1;
        GameScreen.levelData[2][1] = 1;
        GameScreen.levelData[2][2] = 1;
        GameScreen.levelData[2][3] = 1;
        startLevel(2);
        run(Phone.RIGHT, () -> false, 0, 30000);
        Phone.waitUntil("the results", () -> GameScreen.state == 14, 5000);
        int coins = GameScreen.lastValues[0];
        int points = GameScreen.lastValues[1];
        int seconds = GameScreen.clockTotalSeconds;
        assertTrue("a run through level 2 picks up coins, fewer than 50", coins > 0 && coins < 50);
        assertEquals("the creature walks in first", 5, GameScreen.menuIndex);

        // FIRE skips the creature and the tally: the total is points + 100 * coins - 10 * seconds.
        Phone.tap(Phone.FIRE);
        int total = Math.max(0, points + 100 * coins - 10 * seconds);
        Phone.waitUntil("the results to be saved", () -> GameScreen.menuIndex == 3
                && GameScreen.menuOffset < 1, 5000);
        assertArrayEquals(new int[] {points, coins, seconds, total}, GameScreen.resultValues);
        assertEquals(points, GameScreen.levelData[2][0]);
        assertEquals(coins, GameScreen.levelData[2][1]);
        assertEquals(seconds, GameScreen.levelData[2][2]);
        assertEquals(total, GameScreen.levelData[2][3]);
        assertEquals("time played", seconds, GameScreen.levelData[2][4]);
        assertEquals("completions", 1, GameScreen.levelData[2][5]);
        assertEquals("rating under 50 coins", 1, GameScreen.levelData[2][11]);

        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        int at = 48 + (2 * 12 + 3) * 4;
        int savedTotal = save[at] & 255 | (save[at + 1] & 255) << 8 | (save[at + 2] & 255) << 16
                | save[at + 3] << 24;
        assertEquals("the saved best total of level 2", total, savedTotal);

        // The next FIRE leaves for the map with the next level selected.
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the map", () -> GameScreen.state == 13, 5000);
        assertEquals(3, GameScreen.currentLevel);
    }

    @Test
    public void tutorialEndShowsItsTwoTextsAndOpensTheMapAtLevelOne()
    {
        toMap();
        GameScreen.levelData[0][11] = 0;
        startLevel(0);
        // Hold RIGHT; FIRE turns every page (hints, then the end texts); record what was shown.
        List<char[]> texts = new ArrayList<char[]>();
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the map after level 0", () -> {
            if (GameScreen.state == 16 && GameScreen.textChars != null)
            {
                char[] t = GameScreen.textChars;
                if (texts.isEmpty() || texts.get(texts.size() - 1) != t)
                {
                    texts.add(t);
                }
                Phone.sleep(400);
                Phone.tap(Phone.FIRE);
            }
            else if (GameScreen.state == 1 && GameScreen.moveDirection != 2)
            {
                Phone.press(Phone.RIGHT);
            }
            return GameScreen.state == 13;
        }, 60000);
        Phone.release(Phone.RIGHT);
        // Text 53 (two pages) and then text 46 close the level.
        int n = texts.size();
        assertSame(GameScreen.getText(46), texts.get(n - 1));
        assertTrue(texts.get(n - 2) == GameScreen.getText(53) || texts.get(n - 3) == GameScreen.getText(53));
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(1, GameScreen.levelData[0][11]);
        assertEquals(1, GameScreen.levelData[0][5]);
    }

    @Test
    public void storyBoxOfLevelTwoPlaysItsSceneAsPortraitMessages()
    {
        toMap();
        startLevel(2);
        // Jump so as to land on the story box (x 576) and record each page's speaker.
        List<Integer> speakers = new ArrayList<Integer>();
        List<char[]> texts = new ArrayList<char[]>();
        List<Object> portraits = new ArrayList<Object>();
        int tries = 0;
        while (!texts.contains(GameScreen.getText(25)) && tries++ < 4)
        {
            run(Phone.LEFT, () -> heroX() < 150, 0, 10000);
            Phone.press(Phone.RIGHT);
            long end = System.currentTimeMillis() + 15000;
            boolean jumped = false;
            while (heroX() < 700 && System.currentTimeMillis() < end)
            {
                if (GameScreen.state == 16)
                {
                    Phone.sleep(400);
                    if (GameScreen.isTitleScreen && (texts.isEmpty()
                            || texts.get(texts.size() - 1) != GameScreen.textChars))
                    {
                        texts.add(GameScreen.textChars);
                        speakers.add(GameScreen.portraitId);
                        portraits.add(GameScreen.portraitImage);
                    }
                    Phone.tap(Phone.FIRE);
                }
                else if (GameScreen.state == 1)
                {
                    if (!jumped && heroX() >= 290)
                    {
                        Phone.tap(Phone.UP, 100);
                        jumped = true;
                    }
                    if (GameScreen.moveDirection != 2)
                    {
                        Phone.press(Phone.RIGHT);
                    }
                }
                Phone.sleep(10);
            }
            Phone.release(Phone.RIGHT);
        }
        // The hints of level 2 are portrait messages too: the scene starts at text 59.
        int[] ids = {59, 28, 50, 30, 54, 58, 25};
        int[] cols = {0, 1, 0, 1, 0, 0, 1};
        int first = texts.indexOf(GameScreen.getText(59));
        assertTrue("the scene ran", first >= 0 && texts.size() >= first + 7);
        for (int k = 0; k < 7; k++)
        {
            assertSame(GameScreen.getText(ids[k]), texts.get(first + k));
            assertEquals(cols[k], (int) speakers.get(first + k));
            // Speaker 1 is the hero; speaker 0 is the portrait of /l3.bin 8 in stages 0 and 1.
            Object portrait = portraits.get(first + k);
            assertTrue(cols[k] == 1 ? portrait == GameScreen.spriteFrames[0]
                    : portrait != null && portrait != GameScreen.spriteFrames[0]);
        }
    }

    @Test
    public void levelFourBossSinksAfterTwoSwitchesAndItsReceiverAndEndsTheLevel()
    {
        toMap();
        startLevel(4);
        // Jump the hazard before the switches; invulnerable in case the jump falls short.
        GameScreen.godMode = true;
        run(Phone.RIGHT, () -> false, 200, 40000);
        Phone.waitUntil("the results", () -> GameScreen.state == 14, 5000);
        assertEquals("both switches, then the receiver", 3, GameScreen.alarmTimer);
        assertEquals("the boss is gone", -1, GameScreen.findSpriteType(16, 0));
        assertTrue("the exit at x 1216 is still far", heroX() < 1000);
        assertEquals(5, GameScreen.menuIndex);
    }

    @Test
    public void bossesOfLevelsThreeAndSixRiseAndSinkOnTheScreen()
    {
        for (int level : new int[] {3, 6})
        {
            toMap();
            startLevel(level);
            PlayTest.skipCountdown();
            GameScreen.godMode = true;
            // From x 2800, once the camera has come along; past level 6's two switches.
            GameScreen.sprites[0][1] = 2800;
            Phone.waitUntil("the camera", () -> Math.abs(viewX() + GameScreen.screenWidth2 / 2
                    - heroX()) < 60, 20000);
            short[] boss = GameScreen.sprites[GameScreen.findSpriteType(level == 3 ? 13 : 16, 0)];
            int[] height = {boss[9], 0, 0}; // last height, frames it grew, frames it shrank
            run(Phone.RIGHT, () -> {
                if (boss[9] != height[0])
                {
                    height[boss[9] > height[0] ? 1 : 2]++;
                    height[0] = boss[9];
                    assertTrue("level " + level + " boss on the screen", boss[1] >= viewX()
                            && boss[1] + boss[8] <= viewX() + GameScreen.screenWidth2);
                }
                return level == 3 && boss[9] >= 46;
            }, 0, 20000);
            assertTrue("level " + level + " rise", height[1] > 0);
            assertTrue("level 6 sink", level == 3 || height[2] > 0 && GameScreen.state == 14);
            Phone.stop();
        }
    }

    /** Turns each page with FIRE until text id has been shown and play (state 1) goes on. */
    private static void turnPagesPast(int id)
    {
        boolean[] seen = {false};
        Phone.waitUntil("text " + id + ", then play", () -> {
            if (GameScreen.state == 16)
            {
                Phone.sleep(400);
                seen[0] |= GameScreen.textChars == GameScreen.getText(id);
                Phone.tap(Phone.FIRE);
            }
            return seen[0] && GameScreen.state == 1;
        }, 20000);
    }

    @Test
    public void levelThreeBossRisesClearOfTheHeroAndThreeStompsGiveTheResults()
    {
        toMap();
        startLevel(3);
        PlayTest.skipCountdown();
        short[] hero = GameScreen.sprites[0];
        int health = hero[20];
        hero[1] = 2800;
        Phone.waitUntil("the camera", () -> Math.abs(viewX() + GameScreen.screenWidth2 / 2
                - heroX()) < 60, 20000);
        short[] boss = GameScreen.sprites[GameScreen.findSpriteType(13, 0)];
        // The trigger stops the hero; texts 24 and 29 frame the rise.
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the scene", () -> GameScreen.state == 16, 20000);
        Phone.release(Phone.RIGHT);
        turnPagesPast(29);
        Phone.sleep(300);
        assertEquals("the rise hurts no one", health, hero[20]);
        for (int hits = 3; hits > 0; hits--)
        {
            // 70 px above the middle of the boss, at rest, the way a jump brings the hero down
            // on it (each stomp throws the hero back).
            GameScreen.heroVelocity = 0;
            ObjectRulesTest.above(boss);
            int left = hits - 1;
            Phone.waitUntil("stomp " + (4 - hits), () -> boss[13] == left, 3000);
        }
        Phone.waitUntil("the results", () -> GameScreen.state == 14, 10000);
    }

    @Test
    public void levelEightStoryBoxStartsTheChaseAndCatchingTheTargetEndsIt()
    {
        toMap();
        startLevel(8);
        GameScreen.godMode = true;
        List<char[]> texts = new ArrayList<char[]>();
        boolean[] chased = {false};
        int[] jumps = {0};
        // The chase lies 19 blocks right of and 3 block rows below the plateau's start.
        int dx = 19 * 128;
        int dy = 3 * 128;
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the chase to start and the target to be caught", () -> {
            if (GameScreen.state == 16)
            {
                Phone.sleep(400);
                if (!texts.contains(GameScreen.textChars))
                {
                    texts.add(GameScreen.textChars);
                }
                Phone.tap(Phone.FIRE);
                return false;
            }
            chased[0] |= GameScreen.chaseActive;
            int x = heroX(), y = GameScreen.sprites[0][2];
            if (GameScreen.state != 1)
            {
                return false;
            }
            if (!chased[0])
            {
                // Off the plateau, over the trench, on to the first step (x dx + 384); there a
                // hop back lands on the story box (x dx + 320), whose scene starts the chase.
                if (x > dx + 70 && jumps[0] == 0 || x > dx + 300 && GameScreen.heroVelocity == 0)
                {
                    jumps[0]++;
                    Phone.release(Phone.RIGHT);
                    if (x > dx + 300)
                    {
                        Phone.press(Phone.LEFT);
                        Phone.sleep(250);
                        Phone.tap(Phone.UP, 100);
                        Phone.release(Phone.LEFT);
                        Phone.sleep(1000);
                    }
                    else
                    {
                        Phone.tap(Phone.UP, 100);
                    }
                }
            }
            else if (x > dx + 330 && x < dx + 370 && y > dy + 210
                    || x > dx + 455 && x < dx + 500 && y > dy + 180)
            {
                // Up both steps, level with the target.
                Phone.tap(Phone.UP, 100);
            }
            // Before the chase at half speed, which the hero keeps on the ground, so that the
            // jump over the trench lands short of the first step.
            if (!chased[0] && GameScreen.heroVelocity >= 128)
            {
                Phone.release(Phone.RIGHT);
            }
            else if (GameScreen.moveDirection != 2)
            {
                Phone.press(Phone.RIGHT);
            }
            return chased[0] && !GameScreen.chaseActive;
        }, 50000);
        Phone.release(Phone.RIGHT);
        assertTrue("the scene of the box", texts.contains(GameScreen.getText(21)));
        Phone.waitUntil("text 39", () -> texts.contains(GameScreen.getText(39))
                || GameScreen.state == 16 && GameScreen.textChars == GameScreen.getText(39), 2000);
        assertEquals("caught, not failed (text 34 and the map)", 8, GameScreen.currentLevel);
        assertTrue(GameScreen.state != 13);
    }

    @Test
    public void levelEightBossTakesThreeRunsFromSwitchToReceiverThenTheResultsLeadToTheMap()
    {
        toMap();
        startLevel(8);
        PlayTest.skipCountdown();
        // The chase that the story box starts, and the level quit in it: the next start of level 8
        // carries no chase, which would end it in text 34 and the map.
        short[] hero = GameScreen.sprites[0];
        short[] box = GameScreen.sprites[GameScreen.findSpriteType(28, 0)];
        hero[1] = (short) (box[1] - 40);
        Phone.waitUntil("the camera", () -> Math.abs(viewX() + GameScreen.screenWidth2 / 2
                - heroX()) < 60, 20000);
        // A nudge brings the objects around the hero into play; then 70 px above the box.
        ObjectRulesTest.nudge();
        ObjectRulesTest.above(box);
        // The scene ends with text 35, the target flown off.
        turnPagesPast(35);
        assertTrue("the chase", GameScreen.chaseActive);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitUntil("text 95", () -> GameScreen.state == 9 && PlayTest.showing(95), 3000);
        Phone.sleep(300);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the map", () -> GameScreen.state == 13, 10000);
        startLevel(8);
        PlayTest.skipCountdown();
        assertTrue("no chase carried over", !GameScreen.chaseActive);
        // On the plateau: the receiver (x 256) left of the start (x 320), the switch (x 512) right.
        short[] boss = GameScreen.sprites[GameScreen.findSpriteType(17, 0)];
        for (int hits = 3; hits > 0; hits--)
        {
            run(Phone.RIGHT, () -> GameScreen.alarmTimer > 0, 0, 10000);
            assertEquals(hits, boss[13]);
            run(Phone.LEFT, () -> GameScreen.alarmTimer == 0, 0, 10000);
            // The hit stops the hero on the receiver, which hits no more without the switch.
            Phone.sleep(300);
            assertEquals(hits - 1, boss[13]);
        }
        Phone.waitUntil("the results", () -> GameScreen.state == 14, 10000);
        assertTrue(!GameScreen.chaseActive);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the tally to end", () -> GameScreen.menuIndex == 3
                && GameScreen.menuOffset < 1, 5000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the map", () -> GameScreen.state == 13, 5000);
        assertEquals(9, GameScreen.currentLevel);
    }

    @Test
    public void endingAfterLevelNineTurnsItsPagesByKeyThenShowsTheMap()
    {
        toMap();
        startLevel(9);
        GameScreen.godMode = true;
        // Level 9 runs left: its switch (x 608) starts the alarm, its receiver (x 544) hits the
        // boss; three hits, then the explosions end the level.
        for (int k = 0; k < 6 && GameScreen.state != 14; k++)
        {
            run(Phone.LEFT, () -> heroX() < 535, 0, 20000);
            run(Phone.RIGHT, () -> heroX() > 625 || GameScreen.findSpriteType(17, 0) >= 0
                    && GameScreen.sprites[GameScreen.findSpriteType(17, 0)][3] == 4, 0, 20000);
        }
        Phone.waitUntil("the results of level 9", () -> GameScreen.state == 14, 10000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the tally to end", () -> GameScreen.menuIndex == 3
                && GameScreen.menuOffset < 1, 5000);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the ending", () -> GameScreen.state == 17 && GameScreen.bossImage != null,
                5000);
        // Its background, outro.bin 2 or 3 tiled along the top, covers the whole screen: nothing
        // of the results or of the flyer's last places stays.
        for (int p : paintOver(0x123456))
        {
            assertTrue((p & 0xFFFFFF) != 0x123456);
        }
        for (int page = 0; page < 8; page++)
        {
            final int p = page;
            // Pages turn by themselves every 3.5 s: a key must turn them well before that.
            Phone.waitUntil("page " + page, () -> GameScreen.animPhase == p, page == 0 ? 100 : 1500);
            assertSame(GameScreen.getText(139 + page), GameScreen.textChars);
            assertSame(page % 2 == 0 ? GameScreen.spriteFrames[0] : GameScreen.spriteFrames[29],
                    GameScreen.portraitImage);
            Phone.tap('3');
        }
        Phone.waitUntil("the map after the ending", () -> GameScreen.state == 13, 1500);
    }
}
