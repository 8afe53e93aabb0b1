package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.Main in MicroEmulator (once per JVM) and drives it as the device does. The game's
 * classes live in MicroEmulator's MIDlet class loader, so they are reached by reflection.
 */
final class Phone {
    // MIDP key codes as MicroEmulator's default device sends them
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static Object canvas;
    static Class<?> game;

    private Phone() {
    }

    /** Starts the MIDlet through MicroEmulator's headless launcher, as the README does. */
    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // Headless.main starts the MIDlet and returns; on its own thread a stuck start times out.
        Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "360",
            "640", "game.Main"}), "headless");
        t.setDaemon(true);
        t.start();
        waitFor("game.Main's canvas", 30000, () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals("game.Main")
                && m.getClass().getField("canvas").get(null) != null;
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = midlet.getClass().getField("canvas").get(null);
        game = canvas.getClass();
    }

    /** Starts the game if needed, leaves sound off at the prompt and waits for the main menu. */
    static void menu() throws Exception {
        start();
        if (screen() <= 2) {
            waitScreen(2);
            key(SOFT_RIGHT);
        }
        waitScreen(4);
    }

    static Display display() throws Exception {
        return (Display) midlet.getClass().getField("display").get(null);
    }

    /** Waits until the given displayable is the current one. */
    static void waitShown(Object d) throws Exception {
        waitFor(d + " shown", 5000, () -> display().getCurrent() == d);
    }

    /** Waits for the billing stand-in's offer (unnamed.TextDialog) to cover the canvas. */
    static Form offer() throws Exception {
        waitFor("the offer", 3000, () -> display().getCurrent() instanceof Form);
        Form f = (Form) display().getCurrent();
        assertEquals("unnamed.TextDialog", f.getClass().getName());
        return f;
    }

    /** Gives the offer's command ("buyCommand" or "backCommand") as the device's command key would. */
    static void answer(Form offer, String command) throws Exception {
        ((CommandListener) offer).commandAction((Command) get(offer, command), offer);
    }

    static Class<?> cls(String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of GameCanvas, static or of the canvas. */
    static Object get(String name) throws Exception {
        return field(game, name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(canvas, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int screen() throws Exception {
        return (Byte) get("screenState");
    }

    /**
     * Calls a GameCanvas method (static or on the canvas), private ones too. Through a method
     * handle: Method.invoke, after some calls, generates a class that MicroEmulator's class loader
     * can't link.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                try {
                    return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(canvas)).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Presses a key until the frame loop has read it (it reads keys once a frame, about 15 a
     * second), lets that frame act on it, then releases it.
     */
    static void key(int code) throws Exception {
        int mask = (Integer) call("mapKeyCode", code);
        call("keyPressed", code);
        // read when it shows in keysHeld; a transition's resetKeys may clear it from keyState first
        waitFor("key " + code + " read", 3000,
            () -> ((Integer) get("keysHeld") & mask) != 0 || ((Integer) get("keyState") & mask) == 0);
        call("keyReleased", code);
        Thread.sleep(100);
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            key(c);
        }
    }

    static void tap(int x, int y) throws Exception {
        call("pointerPressed", x, y);
        Thread.sleep(160);
        call("pointerReleased", x, y);
        Thread.sleep(100);
    }

    /** Waits until the screen is current and no transition runs (keys are ignored meanwhile). */
    static void waitScreen(int s) throws Exception {
        waitFor("screen " + s, 8000, () -> screen() == s && !(Boolean) get("isBouncing"));
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long millis, Check cond) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        Thread.sleep(80);
    }
}
