import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Pasjans in headless MicroEmulator by its class name, as the README's start
 * command does, and presses the phone's keys through MicroEmulator's display.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Pasjans game;

    /** Starts the MIDlet; with skipSplash a key skips the splash to its last frame. */
    static Pasjans start(boolean skipSplash, String... options) {
        String[] args = {"--resizableDevice", "128", "128", "--appclassloader", "system"};
        String[] all = Arrays.copyOf(args, args.length + options.length + 1);
        System.arraycopy(options, 0, all, args.length, options.length);
        all[all.length - 1] = "Pasjans";
        Headless.main(all);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Pasjans && current() instanceof BreakScreen);
        game = (Pasjans) MIDletBridge.getCurrentMIDlet();
        if (skipSplash) {
            key(SELECT);
        }
        waitFor(() -> current() == game.canvas && game.canvas.isShown());
        return game;
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses a key and waits until the display has handled it and, in a menu, the menu too. */
    static void key(int code) {
        type(code);
        if (game != null && current() == game.canvas) {
            waitFor(() -> !(Boolean) field(game.canvas, "keyQueued"));
        }
    }

    /** Presses the keys without pause, then waits until the display has handled them. */
    static void type(int... codes) {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(game != null ? game : MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
        try {
            assertTrue(handled.await(10, TimeUnit.SECONDS), "key not handled");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** The menu lines on screen, from the first one shown. */
    static List<String> shown() {
        String[] items = (String[]) field(game.canvas, "currentItems");
        int from = (Integer) field(game.canvas, "scrollOffset");
        int count = (Integer) field(game.canvas, "visibleCount");
        return Arrays.asList(items).subList(from, from + count);
    }

    static String selected() {
        return shown().get((Integer) field(game.canvas, "selectedIndex"));
    }

    /** Moves down the menu shown to each label in turn and picks it with select. */
    static void pick(String... labels) {
        for (String label : labels) {
            for (int i = 0; i < 10 && !label.equals(selected()); i++) {
                key(DOWN);
            }
            assertTrue(label.equals(selected()), label + " not in " + shown());
            key(SELECT);
        }
    }

    /** The game in play once it is on screen. */
    static PatienceCanvas table() {
        waitFor(() -> current() instanceof PatienceCanvas);
        return (PatienceCanvas) current();
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
