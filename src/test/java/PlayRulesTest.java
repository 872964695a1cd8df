import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The rules a level rests on: collision with solid tiles and slopes, the hero's heading, damage,
 * ability checks, and how the world is drawn.
 */
public class PlayRulesTest
{
    @After
    public void stopPhone()
    {
        Phone.stop();
    }

    /** Level 0 in play, then the game thread held in the text 95 dialog so statics stay put. */
    private static void holdInLevelZero()
    {
        PlayTest.newGame(Phone.FIRE);
        PlayTest.skipCountdown();
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitUntil("text 95", () -> GameScreen.state == 9 && PlayTest.showing(95), 3000);
    }

    @Test
    public void solidTilesCollideAndSlopesOnlyBelowTheirEdge()
    {
        holdInLevelZero();
        short[] hero = PlayTest.hero();
        int x = hero[1];
        // The hero stands on the floor: one pixel lower is solid ground (shape 1), higher is sky.
        int floorY = findFloor(x, hero[2]);
        assertEquals(1, GameScreen.collisionAt(x, floorY));
        assertEquals(0, GameScreen.collisionAt(x, floorY - 1));
        assertEquals(0, GameScreen.collisionAt(x, floorY - 40));

        // Shape 2 with legs 8 (x) and 8 (y): open in the top-left triangle, solid elsewhere.
        int floorTile = floorTileType(x, floorY);
        short saved = GameScreen.tileTypes[floorTile];
        try
        {
            GameScreen.tileTypes[floorTile] = (short) 0x288;
            // slopes report their edge into the sprite being moved, the hero's during its move
            GameScreen.spriteIndex = 0;
            int cellX = x & ~15;
            assertEquals(0, GameScreen.collisionAt(cellX + 1, floorY + 1));
            assertEquals(2, GameScreen.collisionAt(cellX + 12, floorY + 12));
            assertEquals(-8, hero[15]);
            assertEquals(8, hero[16]);
            // A rail-like tile (condition 0x10) is solid only while falling with the key held.
            GameScreen.tileTypes[floorTile] = (short) 0x1100;
            GameScreen.velocityY = 32;
            GameScreen.hasKey = false;
            assertEquals(0, GameScreen.collisionAt(cellX + 8, floorY + 8));
            GameScreen.hasKey = true;
            assertEquals(0x11, GameScreen.collisionAt(cellX + 8, floorY + 8));
            GameScreen.velocityY = -32;
            assertEquals(0, GameScreen.collisionAt(cellX + 8, floorY + 8));
        }
        finally
        {
            GameScreen.tileTypes[floorTile] = saved;
            GameScreen.hasKey = false;
            GameScreen.velocityY = 0;
        }
    }

    private static int findFloor(int x, int y)
    {
        for (int yy = y; yy < y + 64; yy++)
        {
            if (GameScreen.collisionAt(x, yy) != 0)
            {
                return yy;
            }
        }
        throw new AssertionError("no floor below the hero");
    }

    private static int floorTileType(int x, int y)
    {
        int col = (x >> 4) - 1;
        int row = (y >> 4) - 1;
        return GameScreen.tileAt(row * GameScreen.mapWidth2 + col);
    }

    @Test
    public void aHitCostsHealthBlinksThreeSecondsAndCountsADeathUnlessInvulnerable()
    {
        holdInLevelZero();
        short[] hero = PlayTest.hero();
        int deaths = GameScreen.levelData[0][6];
        GameScreen.godMode = true;
        GameScreen.hurtPlayer();
        assertEquals("invulnerable: no health lost", 1, hero[20]);
        hero[22] = 0;
        GameScreen.godMode = false;
        GameScreen.hurtPlayer();
        assertEquals(0, hero[20]);
        assertEquals("blinking", 2, hero[22]);
        assertEquals(3000, hero[23]);
        assertEquals(deaths + 2, GameScreen.levelData[0][6]);
        // Back to play: the blink runs out after 3 s and the hero lives on with 0 health.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitUntil("the blink to end", () -> GameScreen.state == 1 && hero[22] == 0, 6000);
        assertEquals(0, hero[20]);
    }

    @Test
    public void doubleJumpNeedsAbilityOneAndHealth()
    {
        PlayTest.newGame(Phone.FIRE);
        PlayTest.skipCountdown();
        short[] hero = PlayTest.hero();
        // Without ability 1 a double tap of UP is only a jump.
        Phone.tap(Phone.UP, 30);
        Phone.tap(Phone.UP, 30);
        Phone.sleep(150);
        assertEquals(1, hero[20]);
        Phone.waitUntil("landing", () -> !GameScreen.inAir && GameScreen.state == 1, 5000);
        Phone.sleep(300);

        hero[19] |= 1;
        Phone.tap(Phone.UP, 30);
        Phone.tap(Phone.UP, 30);
        Phone.waitUntil("the double jump", () -> hero[3] == 12, 1000);
        assertEquals("it costs a health", 0, hero[20]);
    }

    @Test
    public void aBlockMetThroughItsSideIsAWallUnlessTheTilesBesideItAreSolid()
    {
        holdInLevelZero();
        short[] hero = PlayTest.hero();
        GameScreen.spriteIndex = 0;
        // Level 0: grass (row 16) over earth. The probe weighs the earth at row 17, columns 10
        // and 12, around the grass tile at column 10 (pixels 176..191, 272..287); column 12 opens.
        byte[] block = GameScreen.mapData[GameScreen.blockMap[2 * GameScreen.mapBlocksWide + 1]];
        byte saved = block[12];
        block[12] = 0;
        try
        {
            // Falling to the left: the foot probe (18, 41) passes from (196, 270) to (190, 276),
            // into the tile through its right side.
            GameScreen.heroVelocity = -16;
            GameScreen.velocityY = 16;
            hero[1] = 178;
            hero[2] = 229;
            assertEquals(1, GameScreen.probeCollision(172, 235));
            assertEquals("a wall, not a floor", 2, GameScreen.collisionSide);

            // Rising to the left: the probe (6, 41) passes from (196, 290) to (190, 284).
            GameScreen.velocityY = -16;
            hero[1] = 190;
            hero[2] = 249;
            assertEquals(1, GameScreen.probeCollision(184, 243));
            assertEquals("a wall, not a ceiling", 2, GameScreen.collisionSide);
        }
        finally
        {
            block[12] = saved;
            GameScreen.heroVelocity = 0;
            GameScreen.velocityY = 0;
        }
    }

    @Test
    public void onAFloorRisingOnePixelInSixteenTheHeroStaysLevel()
    {
        PlayTest.newGame(Phone.FIRE);
        PlayTest.skipCountdown();
        short[] hero = PlayTest.hero();
        // Level 0's grass becomes a ramp whose edges stand at 0 and 1 (shape 4).
        GameScreen.tileTypes[60] = 0x0410;
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the ramp", () -> hero[16] == 1 && hero[13] > 4, 3000);
        Phone.sleep(200);
        Phone.release(Phone.RIGHT);
        // About 3.6 degrees: the nearer 18 degree step is 0.
        assertEquals(0, hero[18]);
    }

    @Test
    public void seeThroughTilesGroupIntoTheLargerRectangleFromTheirFirstCell()
    {
        // A 16 x 16 tile map of four 8 x 8 blocks, all sky (tile 0, see-through in stage 0) but
        // the solid tiles (60) set below, seen whole from its corner.
        GameScreen.mapData = new byte[4][64];
        GameScreen.blockMap = new byte[] {0, 1, 2, 3};
        GameScreen.mapBlocksWide = 2;
        GameScreen.mapWidth2 = 16;
        GameScreen.mapHeight = 16;
        GameScreen.camX = 0;
        GameScreen.camY = 0;
        GameScreen.cacheMaxX = 15;
        GameScreen.cacheMaxY = 15;
        GameScreen.stage = 0;
        GameScreen.regions = new int[100];
        // (column, row): the corner; the end of the first row; a post in column 2 from row 5
        // that keeps the column-first rectangle one wide; a tile beyond the first row's end.
        for (int[] solid : new int[][] {{0, 0}, {8, 0}, {2, 5}, {8, 2}})
        {
            GameScreen.mapData[solid[1] / 8 * 2 + solid[0] / 8][solid[1] % 8 * 8 + solid[0] % 8] = 60;
        }
        GameScreen.computeRegions();
        // Columns 1..7 down to row 4 (35 tiles) beat column 1 down to row 15 (16 tiles).
        assertEquals(1 << 24 | 0 << 16 | 7 << 8 | 4, GameScreen.regions[0]);
    }

    @Test
    public void whileTheHeroBlinksOutTheSpritesBeforeTheWindowStayUndrawn()
    {
        PlayTest.newGame(Phone.FIRE);
        PlayTest.skipCountdown();
        Phone.stopGameLoop();
        // The hero blinks and is out in this frame; the window starts past the coins on screen.
        PlayTest.hero()[22] = 2;
        GameScreen.lastTickTime &= ~128L;
        GameScreen.firstSpriteIndex = 9;
        int[] withCoins = LevelEndTest.paintOver(0);
        for (int i = 1; i < 9; i++)
        {
            GameScreen.sprites[i] = null;
        }
        assertArrayEquals(withCoins, LevelEndTest.paintOver(0));
    }
}
