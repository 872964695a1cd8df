import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The data files, read by the game's own loaders after a normal start. */
public class DataTest
{
    @After
    public void stopPhone()
    {
        Phone.stop();
    }

    @Test
    public void everyTextAndEveryLevelLoads()
    {
        Phone.start();
        BootMenuTest.answerSoundQuestion(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> GameScreen.state == 2, 20000);

        for (int id = 0; id <= 198; id++)
        {
            char[] text = GameScreen.getText(id);
            assertNotNull("text " + id, text);
            assertTrue("text " + id, text.length > 0);
        }

        // An empty text lays out as no lines.
        assertEquals(0, GameScreen.layoutText(new char[0], '\0', 100, 40, 1)[0]);

        // The game loop is stopped so that the levels can be loaded on this thread.
        Phone.stopGameLoop();
        for (int level = 0; level <= 10; level++)
        {
            GameScreen.instance.loadLevel(level);
            assertEquals("level " + level + " ends in the loading screen", 19, GameScreen.state);
            assertTrue("level " + level + " map", GameScreen.blockMap.length >= 4);
            int exits = 0;
            for (short[] sprite : GameScreen.sprites)
            {
                if (sprite != null && sprite[0] == 14)
                {
                    exits++;
                }
            }
            assertEquals("level " + level + " exit", 1, exits);
            for (int row = 0; row < 30; row++)
            {
                assertNotNull("level " + level + " animation row " + row, GameScreen.spriteFrames[row]);
            }
        }
    }
}
