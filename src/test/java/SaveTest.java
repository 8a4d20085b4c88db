/*
 * Checks that exiting keeps the quit game, the records and the settings in the file record store,
 * and that a fresh start reads them back. home is a temporary directory made for the class, and
 * startWithFileStore points user.home at it, so both starts share the same files.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveTest {
    @TempDir
    static Path home;

    @Test
    void exitSavesAndTheNextStartRestoresGameRecordsAndSettings() {
        Pasjans first = Phone.startWithFileStore(home);
        Phone.pick("nowa gra", "vegas", "losowa");
        PatienceCanvas table = Phone.table();
        Phone.keys('5', '5');
        // Set directly so that quitting beats the vegas record with a known 80.
        table.score = 80;
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> table.state == PatienceCanvas.STATE_RECORD_SCREEN);
        Phone.key('5');
        Phone.waitFor(() -> Phone.current() == first.canvas);
        // Vibration goes off while sound stays on, so each setting's restore is checked on its
        // own.
        Phone.pick("ustawienia", "wibracja:   wł", "powrót");
        // Taken after quitting, when the table holds the game that exit saves.
        byte[] saved = table.saveState();
        Phone.exit();

        Pasjans second = Phone.startWithFileStore(home);
        assertNotSame(first, second);
        assertTrue(second.canvas.soundOn);
        assertFalse(second.canvas.vibrationOn);
        assertEquals(80, second.canvas.vegasRecord);
        assertEquals("kontynuacja", Phone.shown().get(0));
        Phone.pick("kontynuacja");
        PatienceCanvas restored = Phone.table();
        assertEquals(80, restored.score);
        byte[] piles = restored.saveState();
        // Only the piles part of the layout is compared: the 13 counts and 52 cards.
        assertArrayEquals(Arrays.copyOfRange(saved, 26, 195), Arrays.copyOfRange(piles, 26, 195));
    }
}
