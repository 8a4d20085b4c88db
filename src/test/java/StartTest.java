import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void splashRunsToItsEndThenTheMainMenuShows() {
        Phone.start(false);
        assertEquals(Arrays.asList("nowa gra", "ustawienia", "rekordy", "instrukcje", "o grze", "wyjdź"), Phone.shown());
        assertEquals("nowa gra", Phone.selected());
        Phone.key(Phone.UP);
        assertEquals("wyjdź", Phone.selected());
    }
}
