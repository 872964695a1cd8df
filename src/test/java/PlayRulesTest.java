import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules a level rests on: collision with solid tiles and slopes, damage, ability checks. */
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
            GameScreen.budget = 32;
            GameScreen.hasKey = false;
            assertEquals(0, GameScreen.collisionAt(cellX + 8, floorY + 8));
            GameScreen.hasKey = true;
            assertEquals(0x11, GameScreen.collisionAt(cellX + 8, floorY + 8));
            GameScreen.budget = -32;
            assertEquals(0, GameScreen.collisionAt(cellX + 8, floorY + 8));
        }
        finally
        {
            GameScreen.tileTypes[floorTile] = saved;
            GameScreen.hasKey = false;
            GameScreen.budget = 0;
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
        GameScreen.updatePlayer();
        assertEquals("invulnerable: no health lost", 1, hero[20]);
        hero[22] = 0;
        GameScreen.godMode = false;
        GameScreen.updatePlayer();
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
        Phone.waitUntil("landing", () -> !GameScreen.autoAim && GameScreen.state == 1, 5000);
        Phone.sleep(300);

        hero[19] |= 1;
        Phone.tap(Phone.UP, 30);
        Phone.tap(Phone.UP, 30);
        Phone.waitUntil("the double jump", () -> hero[3] == 12, 1000);
        assertEquals("it costs a health", 0, hero[20]);
    }
}
