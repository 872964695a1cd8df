import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs TheMidlet inside the test JVM the way MicroEmulator's headless runner does, and drives it
 * as a player would.
 *
 * <p>The first {@link #start()} calls {@code org.microemu.app.Headless.main} with
 * {@code --appclassloader system --rms memory --resizableDevice 240 320 TheMidlet}: it builds the
 * emulator (a {@link Common}), starts the MIDlet and returns. A later start, after {@link #stop()},
 * asks that same emulator to start the MIDlet again ({@code Common.initMIDlet(true)}), so the
 * in-memory record stores survive the restart. A second {@code Headless.main} would build a new
 * emulator with new, empty record stores.
 *
 * <p>GameScreen keeps its whole state in static fields, and its constructor and init reset only
 * part of them. So before every start all of GameScreen's static fields are put back to the
 * values they had when this class was loaded (arrays copied deeply, final arrays refilled in
 * place), which makes a restart begin like a fresh JVM. Load this class (any call) before a test
 * changes GameScreen, since the snapshot is taken then.
 *
 * <p>Keys go through the emulator's DisplayAccess.keyPressed / keyReleased, which queue them on
 * the emulator's event thread like a key of the emulator's window; each call returns after the
 * event thread has handled the key.
 */
public final class Phone
{
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    private static final String[] ARGS = {"--appclassloader", "system", "--rms", "memory",
            "--resizableDevice", "240", "320"};

    /** The emulator built by the first Headless.main of this JVM, or null. */
    private static Common emulator;
    /** The MIDlet class the emulator was built for; initMIDlet restarts that one. */
    private static String emulatorMidlet;
    private static TheMidlet midlet;

    private static final List<Field> FIELDS = new ArrayList<Field>();
    private static final List<Object> SNAPSHOT = new ArrayList<Object>();

    static
    {
        for (Field f : GameScreen.class.getDeclaredFields())
        {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || f.isSynthetic()
                    || (Modifier.isFinal(m) && !f.getType().isArray()))
            {
                continue;
            }
            try
            {
                f.setAccessible(true);
                FIELDS.add(f);
                SNAPSHOT.add(deepCopy(f.get(null)));
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    private Phone()
    {
    }

    /** A MIDlet that does nothing, for bringing the emulator up without starting the game. */
    public static class Idle extends MIDlet
    {
        protected void startApp()
        {
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }

    /**
     * Starts TheMidlet and waits until the emulator has made it the current MIDlet. The first start
     * in a JVM builds the emulator; a later one restarts the MIDlet on the same emulator, keeping
     * the record stores. Call {@link #stop()} between two starts.
     */
    public static synchronized TheMidlet start()
    {
        if (midlet != null && isRunning())
        {
            throw new IllegalStateException("TheMidlet is running: stop it first");
        }
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        resetGameStatics();
        if (emulator != null && "TheMidlet".equals(emulatorMidlet))
        {
            emulator.initMIDlet(true);
        }
        else
        {
            boot("TheMidlet");
        }
        waitUntil("the emulator to start TheMidlet", new BooleanSupplier()
        {
            public boolean getAsBoolean()
            {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m instanceof TheMidlet && m != before;
            }
        }, 10000);
        midlet = (TheMidlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /**
     * Brings the emulator up with {@link Idle} and constructs a TheMidlet on the calling thread,
     * which sets GameScreen.midlet, display and instance without calling startApp: no game thread
     * runs, so the static resource reader can be used alone.
     */
    public static synchronized TheMidlet midletWithoutStart()
    {
        if (midlet != null && isRunning() && GameScreen.gameThread != null)
        {
            throw new IllegalStateException("TheMidlet is running: stop it first");
        }
        if (emulator == null)
        {
            boot(Idle.class.getName());
        }
        resetGameStatics();
        midlet = new TheMidlet();
        return midlet;
    }

    private static void boot(String midletClass)
    {
        String[] args = new String[ARGS.length + 1];
        System.arraycopy(ARGS, 0, args, 0, ARGS.length);
        args[ARGS.length] = midletClass;
        Headless.main(args);
        emulator = (Common) MIDletBridge.getMicroEmulator();
        emulatorMidlet = midletClass;
    }

    /** The TheMidlet of the last start, or null. */
    public static TheMidlet midlet()
    {
        return midlet;
    }

    /** Whether the last started TheMidlet is still the emulator's current MIDlet. */
    public static boolean isRunning()
    {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** The emulator's record store manager: its stores live as long as the emulator. */
    public static org.microemu.RecordStoreManager recordStores()
    {
        return emulator == null ? null : emulator.getRecordStoreManager();
    }

    /**
     * Puts a property into the emulator's JAD, which MIDlet.getAppProperty reads; the game reads
     * it at its next start. MicroEmulator 2.0.4 cannot load a JAD for a MIDlet started by class
     * name (its --propertiesjad option takes the option itself as the URL). Needs a booted
     * emulator: start and stop once first. The property stays for later starts in this JVM; a
     * null value removes it.
     */
    public static void setAppProperty(String key, String value)
    {
        try
        {
            Field jad = Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            java.util.jar.Attributes attributes =
                    ((java.util.jar.Manifest) jad.get(emulator)).getMainAttributes();
            if (value == null)
            {
                attributes.remove(new java.util.jar.Attributes.Name(key));
            }
            else
            {
                attributes.putValue(key, value);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The Displayable the emulator shows for the running MIDlet. */
    public static Displayable current()
    {
        return displayAccess().getCurrent();
    }

    private static DisplayAccess displayAccess()
    {
        if (midlet == null)
        {
            throw new IllegalStateException("no MIDlet started");
        }
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        if (access == null || access.getDisplayAccess() == null)
        {
            throw new IllegalStateException("the MIDlet has no display");
        }
        return access.getDisplayAccess();
    }

    /** Presses a key (a MIDP key code, or a digit '0'..'9') on the current Canvas. */
    public static void press(int keyCode)
    {
        displayAccess().keyPressed(keyCode);
        sync();
    }

    public static void release(int keyCode)
    {
        displayAccess().keyReleased(keyCode);
        sync();
    }

    /** Presses a key, holds it for holdMillis, and releases it. */
    public static void tap(int keyCode, long holdMillis)
    {
        press(keyCode);
        sleep(holdMillis);
        release(keyCode);
    }

    public static void tap(int keyCode)
    {
        tap(keyCode, 60);
    }

    /** Returns once the emulator's event thread has handled everything queued before the call. */
    public static void sync()
    {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                done.countDown();
            }
        });
        try
        {
            if (!done.await(5, TimeUnit.SECONDS))
            {
                throw new AssertionError("the emulator's event thread did not answer in 5 s");
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }

    /** Polls the condition every 5 ms; fails with the description after timeoutMillis. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for "
                        + what + " (GameScreen.state " + GameScreen.state + ")");
            }
            sleep(5);
        }
    }

    /** Moves the main-menu cursor down to the item, wrapping as the menu does, and chooses it. */
    public static void chooseMenuItem(int item)
    {
        for (int i = 0; i < 8 && GameScreen.mainMenuCursor != item; i++)
        {
            tap(DOWN);
        }
        if (GameScreen.mainMenuCursor != item)
        {
            throw new AssertionError("the menu cursor never reached item " + item);
        }
        tap(FIRE);
    }

    /**
     * Ends the MIDlet the way the emulator does (destroyApp, then notifyDestroyed) and waits up to
     * 2 s for the game thread to end. It often does not: a frame can sit in a loop that never
     * looks at gameThread (awaitSelection while state is 9, showMessage while state is 16) or in a
     * Canvas.serviceRepaints of the destroyed display, which never returns. On a phone the VM
     * ends there; here the thread is then ended with Thread.stop (works on JDK 17), so that it
     * cannot touch GameScreen's statics after the next start. Fails if it still runs after that.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void stop()
    {
        if (midlet == null)
        {
            return;
        }
        lastStuckThreadTrace = null;
        Thread game = GameScreen.gameThread;
        if (isRunning())
        {
            try
            {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
            catch (Exception e)
            {
                throw new AssertionError("destroyApp failed: " + e);
            }
            emulator.notifyDestroyed(MIDletBridge.getMIDletContext(midlet));
        }
        if (game == null || join(game, 2000))
        {
            return;
        }
        StringBuilder where = new StringBuilder();
        for (StackTraceElement e : game.getStackTrace())
        {
            where.append("\n\tat ").append(e);
        }
        try
        {
            game.stop();
        }
        catch (UnsupportedOperationException e)
        {
            // JDK 20 and later: no way to end it; the join below fails.
        }
        if (!join(game, 2000))
        {
            throw new AssertionError("the game thread still runs after stop, in state "
                    + GameScreen.state + where);
        }
        lastStuckThreadTrace = "state " + GameScreen.state + where;
    }

    /**
     * Ends the game loop after its current frame (run() loops while its thread is gameThread), so
     * that the test's thread can call GameScreen and paint frames alone.
     */
    public static void stopGameLoop()
    {
        Thread loop = GameScreen.gameThread;
        GameScreen.gameThread = null;
        if (loop != null && !join(loop, 5000))
        {
            throw new AssertionError("the game loop still runs, in state " + GameScreen.state);
        }
    }

    /** Where the game thread was when the last stop had to end it, or null. */
    public static String lastStuckThreadTrace;

    private static boolean join(Thread t, long millis)
    {
        try
        {
            t.join(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return !t.isAlive();
    }

    /** Puts every static field of GameScreen back to its value when Phone was loaded. */
    public static void resetGameStatics()
    {
        try
        {
            for (int i = 0; i < FIELDS.size(); i++)
            {
                Field f = FIELDS.get(i);
                Object saved = SNAPSHOT.get(i);
                if (Modifier.isFinal(f.getModifiers()))
                {
                    refill(f.get(null), saved);
                }
                else
                {
                    f.set(null, deepCopy(saved));
                }
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Object deepCopy(Object value)
    {
        if (value == null || !value.getClass().isArray())
        {
            return value;
        }
        int n = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), n);
        if (value.getClass().getComponentType().isPrimitive())
        {
            System.arraycopy(value, 0, copy, 0, n);
        }
        else
        {
            for (int i = 0; i < n; i++)
            {
                Array.set(copy, i, deepCopy(Array.get(value, i)));
            }
        }
        return copy;
    }

    /** Copies saved into the same-shaped array target in place (for final array fields). */
    private static void refill(Object target, Object saved)
    {
        if (target == null || saved == null)
        {
            return;
        }
        int n = Math.min(Array.getLength(target), Array.getLength(saved));
        if (target.getClass().getComponentType().isPrimitive())
        {
            System.arraycopy(saved, 0, target, 0, n);
            return;
        }
        for (int i = 0; i < n; i++)
        {
            Object s = Array.get(saved, i);
            Object t = Array.get(target, i);
            if (s != null && s.getClass().isArray() && t != null
                    && t.getClass() == s.getClass())
            {
                refill(t, s);
            }
            else
            {
                Array.set(target, i, deepCopy(s));
            }
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
