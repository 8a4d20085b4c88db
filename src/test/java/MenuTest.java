/*
 * Drives the menus. One test plays a short relaks game to see whether sound and vibration calls
 * get printed, before and after turning both off in settings. The others open each instruction
 * text and the about text, checking that the text scrolls and that select goes back. All tests
 * share one MIDlet started with the splash skipped, so each begins and ends on the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuTest {
    @BeforeAll
    static void start() {
        Phone.start(true);
    }

    /** Starts a relaks game, turns a card, drops it on a foundation, quits; returns what printed. */
    static String playAndQuit() {
        // Empties the print buffer so that only this game's output is returned.
        Phone.takePrinted();
        Phone.pick("nowa gra", "relaks", "losowa");
        Phone.table();
        Phone.keys('5', '6', '5', '6', '5', Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() == Phone.game.canvas);
        return Phone.takePrinted();
    }

    @Test
    void soundAndVibrationTurnOffInSettings() {
        String printed = playAndQuit();
        // Sound and vibration show up as printed Sound.play and DeviceControl.startVibra lines.
        assertTrue(printed.contains("Sound.play") && printed.contains("DeviceControl.startVibra"), printed);

        Phone.pick("ustawienia");
        assertEquals(Arrays.asList("dźwięk:   wł", "wibracja:   wł", "powrót"), Phone.shown());
        // Picking a setting toggles it in place with the menu staying open, so both lines then
        // read wył.
        Phone.pick("dźwięk:   wł", "wibracja:   wł");
        assertEquals(Arrays.asList("dźwięk: wył", "wibracja: wył", "powrót"), Phone.shown());
        Phone.pick("powrót");
        assertEquals("ustawienia", Phone.selected());

        printed = playAndQuit();
        assertFalse(printed.contains("Sound.play") || printed.contains("DeviceControl.startVibra"), printed);

        // Both are switched back on so later tests get sound and vibration again; the right soft
        // key then leaves settings.
        Phone.pick("ustawienia", "dźwięk: wył", "wibracja: wył");
        assertEquals(Arrays.asList("dźwięk:   wł", "wibracja:   wł", "powrót"), Phone.shown());
        Phone.key(Phone.SOFT_RIGHT);
    }

    /**
     * Opens a text, scrolls it down (a text longer than the screen moves) and up, and returns
     * with select to the menu it came from.
     */
    static void readText(String label, String firstLine) {
        // Kept as text to compare with the menu shown after returning.
        String menu = Phone.shown().toString();
        Phone.pick(label);
        assertEquals(firstLine, Phone.shown().get(0));
        // The text scrolls only when it has more lines than fit on screen; only then does DOWN
        // change the first line shown.
        boolean longer = ((String[]) Phone.field(Phone.game.canvas, "currentItems")).length > Phone.shown().size();
        Phone.key(Phone.DOWN);
        assertEquals(longer, !firstLine.equals(Phone.shown().get(0)));
        Phone.key(Phone.UP);
        assertEquals(firstLine, Phone.shown().get(0));
        Phone.key(Phone.SELECT);
        assertEquals(menu, Phone.shown().toString());
    }

    @Test
    void instructionsShowEachText() {
        Phone.pick("instrukcje");
        readText("zasady", "Celem gry jest ułoże-");
        readText("sterowanie", "Kursor przemiesz-");
        Phone.pick("rozgrywki");
        readText("relaks", "Po prostu układasz");
        readText("standard", "W tym trybie gry");
        readText("standard+czas", "Punkty jak w trybie");
        readText("vegas", "Aby rozpocząć grę");
        // The two powrót steps leave rozgrywki and then instrukcje, ending on the main menu with
        // instrukcje still selected.
        Phone.pick("powrót", "powrót");
        assertEquals("instrukcje", Phone.selected());
    }

    @Test
    void aboutShowsItsText() {
        // From the main menu, o grze opens straight onto its text.
        readText("o grze", "Pasjans 2");
    }
}
