/*
 * Plays single levels of the running game and checks what its objects and the hero's abilities do,
 * through GameScreen's sprite rows, counters and state. play opens a chosen level from the world
 * map with all levels rated 2 and abilities cleared, and returns the hero's row. The tests then
 * write that row to place the hero and set its health and abilities. Objects are found by sprite
 * type. Positions are set directly, with short key taps only where the game must see movement or a
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Issue 8: the objects of a level and the abilities of the hero, met through play. */
public class ObjectRulesTest
{
    @After
    public void stopPhone()
    {
        Phone.stop();
    }

    /**
     * From a fresh start: levels 0..9 done with 50 coins (so every level is open), Continue, the
     * level picked on the map, text 100 answered with the right soft key (sounds kept), countdown
     * skipped.
     */
    private static short[] play(int level)
    {
        Phone.start();
        NewGameMapTest.toMenu();
        for (int l = 0; l < 10; l++)
        {
            // Rating 2 on levels 0..9 opens every level, as NewGameMapTest shows for level 10.
            GameScreen.levelData[l][11] = 2;
        }
        // flags[11] gets a bit per shown hint, as the hints test checks, so clearing it lets each
        // test meet hints again.
        GameScreen.flags[11] = 0;
        Phone.chooseMenuItem(0);
        Phone.waitUntil("the map (13)", () -> GameScreen.state == 13, 15000);
        Phone.sleep(300);
        // Setting currentLevel directly makes FIRE open that level without map moves.
        GameScreen.currentLevel = level;
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("text 100", () -> GameScreen.state == 9 && PlayTest.showing(100), 15000);
        Phone.sleep(300);
        // The right soft key keeps sounds on, which the currentSound checks below need.
        Phone.tap(Phone.SOFT_RIGHT);
        PlayTest.skipCountdown();
        assertTrue(GameScreen.audioEnabled);
        // abilities are saved: each test starts without them
        PlayTest.hero()[19] = 0;
        return PlayTest.hero();
    }

    private static short[] sprite(int type)
    {
        int i = GameScreen.findSpriteType(type, 1);
        // A negative index means no sprite of that type is left, so null is how the tests see an
        // object taken or destroyed.
        return i < 0 ? null : GameScreen.sprites[i];
    }

    private static int count(int type)
    {
        int n = 0;
        // Starts at 1, leaving out the hero's slot 0. Empty slots are null.
        for (int i = 1; i < GameScreen.sprites.length; i++)
        {
            if (GameScreen.sprites[i] != null && GameScreen.sprites[i][0] == type)
            {
                n++;
            }
        }
        return n;
    }

    private static int coins()
    {
        // Summing both arrays gives the same total whichever of them holds a pickup.
        return GameScreen.lastValues[0] + GameScreen.accumulated[0];
    }

    private static int points()
    {
        return GameScreen.lastValues[1] + GameScreen.accumulated[1];
    }

    /** A short tap of RIGHT: too slow to move, but the sprite window catches up with the hero. */
    static void nudge()
    {
        // 90 ms of RIGHT barely moves the hero but lets the game redo its sprite window around it,
        // which the position writes below depend on.
        Phone.tap(Phone.RIGHT, 90);
        Phone.sleep(100);
    }

    /** Puts the hero 70 px above the middle of the sprite's box, the way a jump would bring it. */
    static void above(short[] s)
    {
        short[] hero = PlayTest.hero();
        // Example: a sprite at x 200 with s[8] of 40 puts the hero at 200 + 20 - 18 = 202. At y
        // 300 the hero goes to 300 - 24 - 70 = 206 and then falls onto it.
        hero[1] = (short) (s[1] + (s[8] >> 1) - 18);
        hero[2] = (short) (s[2] - 24 - 70);
    }

    private static void landed()
    {
        Phone.waitUntil("the landing", () -> !GameScreen.inAir, 3000);
        Phone.sleep(100);
    }

    @Test
    public void coinsTheCoinBagAndALandingOnTheCoinBoxGiveCoins()
    {
        short[] hero = play(10);
        nudge();
        // A coin: +1 and sound 1.
        hero[1] = 60;
        Phone.waitUntil("the first coin", () -> coins() == 1, 2000);
        assertEquals(1, GameScreen.currentSound);
        // The coin box opens when the hero lands on it.
        short[] box = sprite(2);
        // A coin that is picked up leaves count(5) and raises coins(). The sum stays put through
        // pickups and grows only when new coins appear.
        int coinSprites = count(5) + coins();
        above(box);
        Phone.waitUntil("the landing on the box", () -> sprite(2) == null, 2000);
        // Frame 7 and sound 3 follow the landing, which also spawns three type-5 particles.
        assertEquals(7, hero[3]);
        assertEquals(3, GameScreen.currentSound);
        int particles = 0;
        for (short[] e : GameScreen.particles)
        {
            particles += e != null && e[0] == 5 ? 1 : 0;
        }
        assertEquals(3, particles);
        Phone.sleep(700);
        assertEquals("3 coins from the box", coinSprites + 3, count(5) + coins());
        landed();

        // The coin bag: +1, sound 3, and 3 more coins.
        int before = coins();
        coinSprites = count(5) + coins();
        short[] bag = sprite(4);
        // 20 px left of and 30 px above the bag is close enough to touch it.
        hero[1] = (short) (bag[1] - 20);
        hero[2] = (short) (bag[2] - 30);
        Phone.waitUntil("the bag", () -> sprite(4) == null, 2000);
        assertTrue(coins() > before);
        assertEquals(3, GameScreen.currentSound);
        Phone.sleep(700);
        // the bag's own coin is counted, its 3 more appear as coins
        assertEquals("3 coins from the bag", coinSprites + 1 + 3, count(5) + coins());
    }

    /** Walks the hero slowly from x, where nothing is near, to the right. */
    private static void walkFrom(int x)
    {
        short[] hero = PlayTest.hero();
        hero[1] = (short) x;
        Phone.press(Phone.RIGHT);
        // 24 counts as walking, and the assert after release fails a walk already over 128.
        Phone.waitUntil("a walk", () -> GameScreen.heroVelocity >= 24, 2000);
        Phone.release(Phone.RIGHT);
        assertTrue("slower than the loop needs", GameScreen.heroVelocity <= 128);
    }

    @Test
    public void aSpringboardSendsAWalkingHeroRoundTheLoopForPoints()
    {
        short[] hero = play(10);
        nudge();
        // From 150 px left of the type-10 sprite, loopState goes to 2 at the gate. The springboard
        // sets velocity 256, loopState is 4 during the ride and 1 at the end, for 250 points and
        // label 1.
        walkFrom(sprite(10)[1] - 150);
        Phone.waitUntil("the gate", () -> GameScreen.loopState == 2, 3000);
        Phone.waitUntil("the springboard", () -> GameScreen.heroVelocity == 256, 3000);
        int before = points();
        Phone.waitUntil("the ride round the loop", () -> GameScreen.loopState == 4, 3000);
        Phone.waitUntil("the end of the loop", () -> GameScreen.loopState == 1, 3000);
        assertEquals(before + 250, points());
        assertEquals(1, GameScreen.labelIndex[1]);
    }

    @Test
    public void aSlowHeroIsNotCarriedRoundTheLoop()
    {
        short[] hero = play(10);
        nudge();
        walkFrom(sprite(10)[1] - 150);
        Phone.waitUntil("the gate", () -> GameScreen.loopState == 2, 3000);
        // past the springboard, still slow
        hero[1] = (short) (sprite(3)[1] + 40);
        int before = points();
        Phone.waitUntil("the loop", () -> hero[1] > sprite(11)[1] - 10 || GameScreen.heroVelocity <= 0, 8000);
        // The extra second gives a ride time to start, which would change loopState and the
        // points.
        Phone.sleep(1000);
        assertEquals(2, GameScreen.loopState);
        assertEquals(before, points());
    }

    @Test
    public void theTrampolineBouncesHigherThanAJump()
    {
        short[] hero = play(10);
        nudge();
        above(sprite(6));
        // -384 + 48 = -336 allows up to two ticks of the +24 gravity to pass before the poll sees
        // the bounce.
        Phone.waitUntil("the bounce", () -> GameScreen.velocityY <= -384 + 48, 2000);
        assertEquals(2, GameScreen.currentSound);
        assertEquals(7, hero[3]);
        // y is taken just after the bounce. At the top the hero must have risen over 150 px.
        int y = hero[2];
        Phone.waitUntil("the top", () -> GameScreen.velocityY >= 0, 2000);
        // a jump (-256, +24 a tick) rises about 85 px
        assertTrue("higher than a jump", y - hero[2] > 150);
    }

    @Test
    public void aTouchHurts()
    {
        short[] hero = play(5);
        // Health 2 means the hit leaves 1 rather than ending the run.
        hero[20] = 2;
        hero[21] = 3;
        nudge();
        short[] enemy = sprite(9);
        int deaths = GameScreen.levelData[5][6];
        // Running right from 40 px left meets the enemy from the side. Field 22 turning 2 marks
        // the hit.
        hero[1] = (short) (enemy[1] - 40);
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the touch", () -> hero[22] == 2, 3000);
        Phone.release(Phone.RIGHT);
        assertEquals(1, hero[20]);
        assertEquals(4, GameScreen.currentSound);
        // For level 5, levelData[5][6] rises by one on the hit.
        assertEquals(deaths + 1, GameScreen.levelData[5][6]);
        assertNotNull("the enemy lives", sprite(9));
    }

    @Test
    public void aStompKillsAnEnemyForPoints()
    {
        short[] hero = play(5);
        hero[20] = 1;
        nudge();
        short[] enemy = sprite(9);
        int before = points();
        above(enemy);
        Phone.waitUntil("the stomp", () -> sprite(9) == null, 2000);
        // A type-30 sprite appears, with label 4 and 250 points. Health stays 1.
        assertNotNull("an explosion", sprite(30));
        assertEquals(4, GameScreen.labelIndex[1]);
        assertEquals(before + 250, points());
        assertEquals(1, hero[20]);
    }

    @Test
    public void aHazardHurts()
    {
        short[] hero = play(4);
        hero[20] = 2;
        hero[21] = 3;
        nudge();
        // 30 px left of the type-21 sprite is close enough for a hit without keys.
        hero[1] = (short) (sprite(21)[1] - 30);
        Phone.waitUntil("the hit", () -> hero[22] == 2, 2000);
        assertEquals(1, hero[20]);
        assertEquals(4, GameScreen.currentSound);
    }

    @Test
    public void deadlyTilesKillWhateverTheHealth()
    {
        short[] hero = play(3);
        hero[20] = 3;
        hero[21] = 3;
        // The pit's death tiles are tile columns 26..29 (block 3).
        hero[1] = 27 * 16 - 19;
        landed();
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the death", () -> hero[20] < 0, 5000);
        Phone.release(Phone.RIGHT);
        assertEquals(-1, hero[20]);
        Phone.waitUntil("text 94", () -> GameScreen.state == 16 && PlayTest.showing(94), 6000);
    }

    @Test
    public void theWallBreaksOnlyWithAbility8AndSpeed()
    {
        short[] hero = play(5);
        hero[19] = 0;
        short[] wall = sprite(24);
        int x = wall[1];
        // Fast, without the ability: the wall stops the hero.
        hero[1] = (short) (x - 300);
        Phone.press(Phone.RIGHT);
        // Velocity 0 within 60 px of the wall means the wall stopped the hero.
        Phone.waitUntil("the wall", () -> GameScreen.heroVelocity == 0 && hero[1] > x - 60, 5000);
        Phone.release(Phone.RIGHT);
        assertNotNull(sprite(24));
        // Slow, with the ability: still whole.
        hero[19] = 8;
        hero[20] = 2;
        // A 200 ms tap is too slow to break it even with bit 8.
        Phone.tap(Phone.RIGHT, 200);
        Phone.sleep(600);
        assertNotNull(sprite(24));
        // Fast, with the ability: it breaks, +500 with label 6, for a health.
        hero[1] = (short) (x - 300);
        int before = points();
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the break", () -> sprite(24) == null, 5000);
        Phone.release(Phone.RIGHT);
        assertEquals(before + 500, points());
        assertEquals(6, GameScreen.labelIndex[1]);
        assertEquals(1, hero[20]);
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the way through", () -> hero[1] > x + 100, 3000);
        Phone.release(Phone.RIGHT);
    }

    @Test
    public void theUpgradeItemGivesItsAbilityItsTextAndAHealth()
    {
        short[] hero = play(4);
        hero[19] = 0;
        hero[20] = 1;
        hero[21] = 3;
        nudge();
        // Landing on the type-1 sprite sets ability 4, raises health 1 to 2, shows text 185 and
        // removes the sprite.
        above(sprite(1));
        Phone.waitUntil("text 185", () -> GameScreen.state == 16 && PlayTest.showing(185), 3000);
        assertEquals(4, hero[19]);
        assertEquals(2, hero[20]);
        assertNull(sprite(1));
    }

    @Test
    public void hintsShowTheirTextsOnceAndAbilityHintsOnlyWithoutTheAbility()
    {
        short[] hero = play(1);
        hero[19] = 1;
        nudge();
        short[] hint = sprite(40);
        hero[1] = (short) (hint[1] - 20);
        Phone.waitUntil("text 78", () -> GameScreen.state == 16 && PlayTest.showing(78), 3000);
        Phone.sleep(400);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("play", () -> GameScreen.state == 1, 3000);
        assertTrue((GameScreen.flags[11] & 0x4000) != 0);
        // Back over it: no second time.
        hero[1] = (short) (hint[1] - 60);
        Phone.sleep(200);
        hero[1] = (short) (hint[1] - 20);
        Phone.sleep(500);
        assertEquals(1, GameScreen.state);
        // Hint 44 (text 72) is about ability 1, which the hero holds: no text.
        hero[1] = (short) (sprite(44)[1] - 20);
        Phone.sleep(500);
        assertEquals(1, GameScreen.state);
        // The 0x40000 bit staying clear shows hint 44 was skipped rather than shown.
        assertEquals(0, GameScreen.flags[11] & 0x40000);
    }

    @Test
    public void doubleTapsDashAndBrakeOnlyWithTheirAbilities()
    {
        short[] hero = play(10);
        hero[20] = 3;
        hero[21] = 3;
        hero[19] = 0;
        // Two 30 ms taps form a double tap. Without bit 0x10 the hero only creeps.
        Phone.tap(Phone.RIGHT, 30);
        Phone.tap(Phone.RIGHT, 30);
        Phone.sleep(100);
        assertTrue("no dash", GameScreen.heroVelocity < 100);
        hero[19] = 0x10;
        Phone.tap(Phone.RIGHT, 30);
        Phone.tap(Phone.RIGHT, 30);
        Phone.waitUntil("the dash", () -> GameScreen.heroVelocity >= 240, 500);
        // The dash costs a health, 3 to 2, and sets no label.
        assertEquals(2, hero[20]);
        assertEquals(0, GameScreen.labelIndex[1]);
        // Against the run: with 0x10 alone no brake, with 0x4 the hero stops at once.
        Phone.tap(Phone.LEFT, 30);
        Phone.tap(Phone.LEFT, 30);
        Phone.sleep(100);
        // With 0x10 alone a double LEFT leaves the dash above 150. Adding 0x4 brings it under 16.
        assertTrue(GameScreen.heroVelocity > 150);
        hero[19] = 0x14;
        Phone.tap(Phone.LEFT, 30);
        Phone.tap(Phone.LEFT, 30);
        Phone.waitUntil("the brake", () -> Math.abs(GameScreen.heroVelocity) < 16, 500);
    }

    @Test
    public void theHeroIdlesAfterThreeStillSeconds()
    {
        short[] hero = play(10);
        // At 2.5 s the frame is still 0, and frame 11 must come within the next 1.5 s.
        Phone.sleep(2500);
        assertEquals(0, hero[3]);
        Phone.waitUntil("idle", () -> hero[3] == 11, 1500);
        Phone.tap(Phone.RIGHT, 150);
        Phone.waitUntil("running", () -> hero[3] == 5, 500);
    }

    @Test
    public void tricksInARowRaiseTheComboBannersAndAPauseEndsTheRow()
    {
        short[] hero = play(10);
        // Health 5 covers three dashes at one health each.
        hero[20] = 5;
        hero[21] = 5;
        hero[19] = 0x10;
        // A hidden banner sits at minus its width, so any larger bannerX means it has started
        // sliding in.
        int hidden = -GameScreen.bannerWidths[0];
        for (int i = 0; i < 3; i++)
        {
            Phone.tap(Phone.RIGHT, 30);
            Phone.tap(Phone.RIGHT, 30);
            Phone.sleep(250);
        }
        assertEquals(2, GameScreen.bonusCount);
        assertTrue("banner 0 slides in", GameScreen.bannerX[0] > hidden);
        assertEquals(hidden, GameScreen.bannerX[1]);
        // With no further tricks the row ends and bonusCount returns to 0.
        Phone.waitUntil("the row to end", () -> GameScreen.bonusCount == 0, 5000);
    }
}
