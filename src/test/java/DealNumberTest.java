/*
 * Checks dealing a game by number from the standard mode's menu. openEntry opens the digit entry
 * screen, entered reads what it holds, and deal types a number, confirms it and returns the dealt
 * piles before going back to the menu. The MIDlet is started once for the class, so each test has
 * to end on the menu canvas, where the next one picks from.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DealNumberTest {
    @BeforeAll
    static void start() {
        Phone.start(true);
    }

    static MenuCanvas.TextEntryCanvas openEntry() {
        Phone.pick("nowa gra", "standard", "rozdanie nr.");
        Phone.waitFor(() -> Phone.current() instanceof MenuCanvas.TextEntryCanvas);
        return (MenuCanvas.TextEntryCanvas) Phone.current();
    }

    static String entered(MenuCanvas.TextEntryCanvas entry) {
        // keyPending is cleared once the entry has applied the last key, so reading earlier could
        // miss it. Empty slots read as underscores, e.g. "1230____" after four digits.
        Phone.waitFor(() -> !entry.keyPending);
        StringBuilder text = new StringBuilder();
        for (Character c : (Character[]) Phone.field(entry, "enteredChars")) {
            text.append(c);
        }
        return text.toString();
    }

    /** Deals the number typed on the digit keys and returns the dealt piles. */
    static byte[] deal(int... digits) {
        MenuCanvas.TextEntryCanvas entry = openEntry();
        // Digit chars double as their MIDP key codes ('4' is the code of the 4 key).
        Phone.keys(digits);
        // The left soft key confirms the number and deals; a game dealt by number must come out
        // unranked.
        Phone.key(Phone.SOFT_LEFT);
        PatienceCanvas table = Phone.table();
        assertFalse(table.rankedGame);
        byte[] state = table.saveState();
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == Phone.game.canvas);
        // From byte 26 on, the layout Phone.board writes holds only the piles, so score and time
        // play no part in the comparison.
        return Arrays.copyOfRange(state, 26, state.length);
    }

    @Test
    void theSameNumberDealsTheSameGame() {
        byte[] first = deal('4', '2', '7');
        assertArrayEquals(first, deal('4', '2', '7'));
        // Changing only the last digit must give different piles.
        assertFalse(Arrays.equals(first, deal('4', '2', '8')));
    }

    @Test
    void entryKeysFollowTheirRules() {
        MenuCanvas.TextEntryCanvas entry = openEntry();
        // Confirming an empty entry does nothing: the same screen stays.
        Phone.key(Phone.SOFT_LEFT);
        assertSame(entry, Phone.current());

        Phone.type('1', '2', '3', '0');
        assertEquals("1230____", entered(entry));
        // The right soft key deletes the last digit, leaving an underscore in its place.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("123_____", entered(entry));
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals("________", entered(entry));
        assertSame(entry, Phone.current());

        // On an empty entry it leaves instead, back to the deal menu with its entry still
        // selected; the two presses after that back out of the menus for the next test.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == Phone.game.canvas);
        assertEquals(Arrays.asList("losowa", "rozdanie nr.", "powrót"), Phone.shown());
        assertEquals("rozdanie nr.", Phone.selected());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
    }
}
