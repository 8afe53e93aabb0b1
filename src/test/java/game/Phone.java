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

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;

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

    /**
     * Starts game.Main again in this JVM as MicroEmulator's launcher does: in a new MIDlet class
     * loader, so every static starts afresh, while the record stores (kept in memory) stay.
     */
    static synchronized void restart() throws Exception {
        Common emulator = (Common) field(Common.class, "instance").get(null);
        MIDlet old = midlet;
        Thread t = new Thread(() -> emulator.initMIDlet(true), "restart");
        t.setDaemon(true);
        t.start();
        waitFor("a new game.Main", 30000, () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != old && m.getClass().getName().equals("game.Main")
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
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                return field(c, name).get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                field(c, name).set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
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
        return invoke(game, canvas, name, args);
    }

    /** Calls a method of a game object (e.g. a Sprite), public or not, the way call does. */
    static Object callOn(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return invoke(c, target, name, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A copy of the entries of a game list (unnamed.EntityList), e.g. get("sprites"). */
    static java.util.List<Object> items(Object entityList) throws Exception {
        Object[] all = ((Object[]) get(entityList, "items")).clone();
        int size = Math.min((Integer) get(entityList, "size"), all.length);
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (all[i] != null) {
                list.add(all[i]);
            }
        }
        return list;
    }

    private static Object invoke(Class<?> owner, Object target, String name, Object... args) throws Exception {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                try {
                    return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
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

    /** Presses at the first point, drags through the others about a frame apart, releases at the last. */
    static void drag(int... xy) throws Exception {
        call("pointerPressed", xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            Thread.sleep(70);
            call("pointerDragged", xy[i], xy[i + 1]);
        }
        Thread.sleep(70);
        call("pointerReleased", xy[xy.length - 2], xy[xy.length - 1]);
        Thread.sleep(100);
    }

    /**
     * The next whole frame the device shows (360 x 640, 0xRRGGBB per pixel), copied when
     * MicroEmulator has finished painting it into its display image.
     */
    static int[] frame() throws Exception {
        Object emulator = field(Common.class, "instance").get(null);
        DisplayComponent display = ((EmulatorContext) field(Common.class, "emulatorContext").get(emulator))
            .getDisplayComponent();
        int[] px = new int[360 * 640];
        Object done = new Object();
        boolean[] got = {false};
        DisplayRepaintListener l = image -> {
            synchronized (done) {
                if (!got[0]) {
                    image.getRGB(px, 0, 360, 0, 0, 360, 640);
                    got[0] = true;
                    done.notifyAll();
                }
            }
        };
        display.addDisplayRepaintListener(l);
        try {
            synchronized (done) {
                long end = System.currentTimeMillis() + 3000;
                while (!got[0] && System.currentTimeMillis() < end) {
                    done.wait(100);
                }
            }
        } finally {
            display.removeDisplayRepaintListener(l);
        }
        if (!got[0]) {
            fail("no frame painted");
        }
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    /** Waits until the screen is current and no transition runs (keys are ignored meanwhile). */
    static void waitScreen(int s) throws Exception {
        waitFor("screen " + s, 8000, () -> screen() == s && !(Boolean) get("inTransition"));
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
