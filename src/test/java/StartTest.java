/*
 * Starts the MIDlet without skipping the splash and checks the start's vibration and intro sound
 * in the printed output. It then checks the main menu and its wrap from the first item to the
 * last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void splashRunsToItsEndThenTheIntroPlaysAndTheMainMenuShows() {
        Phone.start(false);
        String printed = Phone.takePrinted();
        assertTrue(printed.contains("DeviceControl.startVibra(100, 50)"), printed);
        assertTrue(printed.contains("Sound.play(0) " + SoundEffects.introData.length + " bytes"), printed);
        assertEquals(Arrays.asList("nowa gra", "ustawienia", "rekordy", "instrukcje", "o grze", "wyjdź"), Phone.shown());
        assertEquals("nowa gra", Phone.selected());
        Phone.key(Phone.UP);
        assertEquals("wyjdź", Phone.selected());
    }
}
