import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** What the game keeps between launches, what the suite's properties set, and what it plays. */
public class SavesTest
{
    @After
    public void stopPhone()
    {
        Phone.stop();
    }

    /** Starts TheMidlet, answers the sound question with the given key and skips to the menu. */
    private static void startToMenu(int soundAnswerKey)
    {
        Phone.start();
        Phone.waitUntil("the sound question", () -> GameScreen.state == 9, 15000);
        answer(soundAnswerKey);
        Phone.waitUntil("the main menu", () -> {
            if (GameScreen.state == 4)
            {
                Phone.tap(Phone.FIRE);
            }
            return GameScreen.state == 2 && GameScreen.nextState != 12;
        }, 15000);
    }

    /** Answers the dialog shown (state 9); a key pressed before it reads keys is repeated. */
    private static void answer(int key)
    {
        Phone.waitUntil("the dialog to take the answer", () -> {
            if (GameScreen.state == 9)
            {
                Phone.tap(key, 200);
            }
            return GameScreen.state != 9;
        }, 15000);
    }

    private static void chooseMenuItem(int item)
    {
        moveToMenuItem(item);
        Phone.tap(Phone.FIRE);
    }

    private static void moveToMenuItem(int item)
    {
        Phone.waitUntil("menu item " + item, () -> {
            if (GameScreen.mainMenuCursor != item)
            {
                Phone.tap(Phone.DOWN);
            }
            return GameScreen.mainMenuCursor == item;
        }, 5000);
    }

    private static void chooseOption(int code)
    {
        Phone.waitUntil("option " + code, () -> {
            if (GameScreen.actionMap[GameScreen.optionCursor] != code)
            {
                Phone.tap(Phone.DOWN);
            }
            return GameScreen.actionMap[GameScreen.optionCursor] == code;
        }, 5000);
    }

    /** From the main menu: New game, keep the sounds, and walk level 0 while the level runs. */
    private static void newGameKeepingSounds(java.util.function.BooleanSupplier until, String what)
    {
        chooseMenuItem(1);
        Phone.waitUntil("the music-or-sounds question", () -> GameScreen.state == 9, 15000);
        answer(Phone.SOFT_RIGHT);
        Phone.waitUntil("level 0 to run", () -> GameScreen.state == 1 || GameScreen.state == 16,
                15000);
        Phone.press(Phone.RIGHT);
        try
        {
            Phone.waitUntil(what, () -> {
                // A message takes FIRE; any key press drops the held direction, so RIGHT is
                // pressed again after it.
                if (GameScreen.state == 16)
                {
                    Phone.tap(Phone.FIRE);
                }
                if (GameScreen.state == 1 && GameScreen.moveDirection != 2)
                {
                    Phone.release(Phone.RIGHT);
                    Phone.press(Phone.RIGHT);
                }
                return until.getAsBoolean();
            }, 60000);
        }
        finally
        {
            Phone.release(Phone.RIGHT);
        }
    }

    @Test
    public void progressAndPrefsSurviveARestart() throws Exception
    {
        startToMenu(Phone.FIRE);
        // Options: volume +20, flash off, size 1, then back, which writes "prefs".
        chooseMenuItem(3);
        Phone.waitUntil("the options", () -> GameScreen.subMenu == 1, 5000);
        chooseOption(23);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        chooseOption(25);
        Phone.tap(Phone.FIRE);
        chooseOption(26);
        Phone.tap(Phone.FIRE);
        chooseOption(28);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the main menu again", () -> GameScreen.subMenu == 0, 5000);
        RecordStore prefs = RecordStore.openRecordStore("prefs", false);
        assertEquals(8, prefs.getRecord(1).length);
        prefs.closeRecordStore();

        // Level 0 to its end: the save is written and the map opens at level 1.
        newGameKeepingSounds(() -> GameScreen.state == 13, "the map after level 0");
        assertTrue(GameScreen.levelData[0][11] > 0);

        Phone.stop();
        startToMenu(Phone.FIRE);
        assertEquals(70, GameScreen.volume);
        assertEquals(1, GameScreen.border);
        assertFalse(GameScreen.lightsEnabled);
        assertTrue(GameScreen.levelData[0][11] > 0);
        assertEquals(2, GameScreen.flags[2]);
        // Continue (item 0) is offered and opens the map at level 1.
        moveToMenuItem(1);
        Phone.tap(Phone.UP);
        assertEquals(0, GameScreen.mainMenuCursor);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil("the map", () -> GameScreen.state == 13, 15000);
        assertEquals(1, GameScreen.currentLevel);
    }

    @Test
    public void suitePropertiesSetVolumeAndSoftKeys()
    {
        // The emulator is built by a first start; the properties apply from the next one.
        Phone.start();
        Phone.stop();
        Phone.setAppProperty("MusicVolume", "30");
        Phone.setAppProperty("SoftkeyL", "-21");
        Phone.setAppProperty("SoftkeyR", "-22");
        try
        {
            Phone.start();
            Phone.waitUntil("the sound question", () -> GameScreen.state == 9, 15000);
            assertEquals(30, GameScreen.volume);
            assertArrayEquals(new int[] {-21, -22}, GameScreen.keyCodes);
            // -7 is no soft key any more; the new right soft key answers "no".
            Phone.tap(Phone.SOFT_RIGHT);
            assertEquals(9, GameScreen.state);
            answer(-22);
            assertFalse(GameScreen.soundEnabled);
            assertFalse(GameScreen.musicEnabled);
        }
        finally
        {
            // The emulator's JAD outlives this test.
            Phone.setAppProperty("MusicVolume", null);
            Phone.setAppProperty("SoftkeyL", null);
            Phone.setAppProperty("SoftkeyR", null);
        }
    }

    /** A stand-in MIDI player that records what the game asks of it. */
    private static Player recordingPlayer(final List<String> calls, final String name)
    {
        return (Player) Proxy.newProxyInstance(SavesTest.class.getClassLoader(),
                new Class<?>[] {Player.class, VolumeControl.class}, (proxy, method, args) -> {
                    String m = method.getName();
                    if (m.equals("getControl"))
                    {
                        return proxy;
                    }
                    if (m.equals("getState"))
                    {
                        return Player.STARTED;
                    }
                    calls.add(name + "." + m + (args == null ? "" : "(" + args[0] + ")"));
                    return m.equals("setLevel") ? args[0] : m.equals("setLoopCount") ? null
                            : method.getReturnType() == int.class ? 0 : null;
                });
    }

    @Test
    public void aCoinPlaysItsSoundOnceAtTheVolume()
    {
        startToMenu(Phone.FIRE);
        // No sound device here: the game built no players, so the test gives it recording ones.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0; i < 5; i++)
        {
            GameScreen.soundPlayers[i] = recordingPlayer(calls, "sfx" + i);
        }
        newGameKeepingSounds(() -> calls.contains("sfx1.start"), "the coin sound");
        assertTrue(calls.toString(), calls.contains("sfx1.setLoopCount(1)"));
        assertTrue(calls.toString(), calls.contains("sfx1.setLevel(" + GameScreen.volume + ")"));
    }

    @Test
    public void aSoundCutsInOnlyByItsLengthOrAHigherIndex()
    {
        Phone.midletWithoutStart();
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        GameScreen.soundPlayers = new Player[5];
        for (int i = 0; i < 5; i++)
        {
            GameScreen.soundPlayers[i] = recordingPlayer(calls, "sfx" + i);
        }
        GameScreen.audioEnabled = true;
        GameScreen.soundEnabled = true;
        GameScreen.playSound(1);
        GameScreen.playSound(0);
        assertFalse("a lower sound inside the 500 ms of sound 1", calls.contains("sfx0.start"));
        GameScreen.playSound(3);
        assertTrue(calls.toString(), calls.contains("sfx1.stop") && calls.contains("sfx3.start"));
        GameScreen.lastPlayTime -= GameScreen.soundLengths[3];
        GameScreen.playSound(0);
        assertTrue("a lower sound after sound 3 ended", calls.contains("sfx0.start"));
        GameScreen.audioEnabled = false;
        calls.clear();
        GameScreen.playSound(4);
        assertTrue(calls.toString(), calls.isEmpty());
    }
}
