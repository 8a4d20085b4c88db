import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Pasjans in headless MicroEmulator by its class name, as the README's start
 * command does, and presses the phone's keys through MicroEmulator's display.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Pasjans game;

    /** What the program printed, the stand-ins' lines among it, since the last takePrinted. */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buf, int off, int len) {
                console.write(buf, off, len);
                synchronized (printed) {
                    printed.write(buf, off, len);
                }
            }
        }, true));
    }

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

    /** Starts the MIDlet with the record store kept in files under home, as the start command does. */
    static Pasjans startWithFileStore(Path home) {
        System.setProperty("user.home", home.toString());
        return start(true, "--rms", "file");
    }

    /** Picks wyjdź and waits until the MIDlet has gone. */
    static void exit() {
        pick("wyjdź");
        waitFor(() -> current() != null && !(current() instanceof MenuCanvas));
    }

    /** Exits, puts the board into the record store as the only save, and starts again. */
    static Pasjans restartWith(byte[] board) throws Exception {
        exit();
        RecordStore.deleteRecordStore("board");
        RecordStore store = RecordStore.openRecordStore("board", true);
        store.addRecord(board, 0, board.length);
        store.closeRecordStore();
        return start(true, "--rms", "file");
    }

    /** The screen shown, or null while MicroEmulator changes MIDlets. */
    static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Presses a key and waits until the display has handled it and, in a menu, the menu too. */
    static void key(int code) {
        type(code);
        if (game != null && current() == game.canvas) {
            waitFor(() -> !(Boolean) field(game.canvas, "keyQueued"));
        }
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Presses the keys without pause, then waits until the display has handled them. */
    static void type(int... codes) {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
        serially(() -> { });
    }

    /** Runs the task on the display's event thread after the events already queued. */
    static void serially(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(game).callSerially(() -> {
            task.run();
            done.countDown();
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS), "display not answering");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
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

    /** The title and text of the message the game shows. */
    static String[] message(PatienceCanvas table) {
        return (String[]) field(table, "messageLines");
    }

    static String takePrinted() {
        synchronized (printed) {
            String text = printed.toString();
            printed.reset();
            return text;
        }
    }

    /**
     * A game in the save format that PatienceCanvas.saveState writes, with sound, vibration,
     * help and ranked on. Piles are the stock, the waste, foundations 0-3 and columns 0-6, each
     * a list of cards such as "0A 2T #3K": symbol 0-3, rank A..K, # for face down.
     */
    static byte[] board(int state, int gameType, int score, int seconds, String... piles) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MAC");
        out.write(new byte[] {(byte) state, 15, (byte) gameType});
        out.write(new byte[12]);
        out.writeInt(score);
        out.writeInt(seconds);
        for (int i = 0; i < 13; i++) {
            String[] cards = i >= piles.length || piles[i].isEmpty() ? new String[0] : piles[i].split(" ");
            out.writeByte(cards.length);
            for (String card : cards) {
                boolean faceDown = card.startsWith("#");
                out.writeByte(card.charAt(faceDown ? 1 : 0) - '0');
                out.writeByte("A23456789TJQK".indexOf(card.charAt(faceDown ? 2 : 1)));
                out.writeByte(faceDown ? 1 : 2);
            }
        }
        return bytes.toByteArray();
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
