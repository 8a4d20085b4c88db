import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class RecordsTest {
    static void waitForResult() {
        Phone.waitFor(() -> (Integer) Phone.field(Phone.game.canvas, "menuType") == MenuCanvas.VIEW_RESULT);
    }

    @Test
    void recordsAreShownSentAndDownloaded() throws Exception {
        Phone.start(true);
        Phone.game.canvas.standardRecord = 130;
        Phone.pick("rekordy", "standard", "komórka");
        assertTrue(Phone.shown().contains("Twój rekord:   130"), Phone.shown().toString());
        Phone.key(Phone.SELECT);

        Phone.pick("pobierz");
        waitForResult();
        assertTrue(Phone.shown().containsAll(Arrays.asList("BLĄD", "POŁĄCZENIA")), Phone.shown().toString());
        Phone.key(Phone.SELECT);

        HttpServer server = ScoreServer.start(8080);
        try {
            Phone.pick("wyślij");
            Phone.waitFor(() -> Phone.current() instanceof MenuCanvas.TextEntryCanvas);
            Phone.keys('2', '5', '5', '5', '2', Phone.SOFT_LEFT);
            Phone.waitFor(() -> Phone.current() == Phone.game.canvas);
            waitForResult();
            assertEquals("Wyslano rekord... ", Phone.shown().get(0));
            assertTrue(Phone.shown().contains("Gracz:   ala"), Phone.shown().toString());
            Phone.key(Phone.SELECT);

            Phone.pick("pobierz");
            waitForResult();
            assertEquals("ala______130", Phone.shown().get(0));
            assertEquals("- pusty -", Phone.shown().get(1));
        } finally {
            server.stop(0);
        }
    }
}
