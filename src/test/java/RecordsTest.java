/*
 * Exercises the records menu against local HTTP servers on port 8080. It covers the player's own
 * record, downloading with no server, sending and downloading through ScoreServer, and answers
 * that carry a refusal or an empty body. Each server is stopped in a finally block so the port is
 * free for the next one. The emulator is started inside the test itself.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class RecordsTest {
    /** showRecordResult sets the view before the items, so both are waited for. */
    static void waitForResult() {
        // currentItems is compared by reference with resultItems, so the result lines must be the
        // ones on screen.
        Phone.waitFor(() -> (Integer) Phone.field(Phone.game.canvas, "menuType") == MenuCanvas.VIEW_RESULT
                && Phone.field(Phone.game.canvas, "currentItems") == Phone.field(Phone.game.canvas, "resultItems"));
    }

    /** Picks wyślij, types the player's name with the keys and sends it. */
    static void send(int... nameKeys) {
        Phone.pick("wyślij");
        Phone.waitFor(() -> Phone.current() instanceof MenuCanvas.TextEntryCanvas);
        Phone.keys(nameKeys);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() == Phone.game.canvas);
    }

    @Test
    void recordsAreShownSentAndDownloadedAndBadAnswersShowTheError() throws Exception {
        Phone.start(true);
        // Set straight on the canvas so that the records screen has a known value to show.
        Phone.game.canvas.standardRecord = 130;
        Phone.pick("rekordy", "standard", "komórka");
        assertTrue(Phone.shown().contains("Twój rekord:   130"), Phone.shown().toString());
        Phone.key(Phone.SELECT);

        Phone.pick("pobierz");
        // Nothing listens on 8080 yet, so downloading must end in the connection error.
        assertConnectionError();

        HttpServer server = ScoreServer.start(8080);
        try {
            // The name is spelled by multi-tap: 2, then 5 three times, then 2 give "ala".
            send('2', '5', '5', '5', '2');
            waitForResult();
            assertEquals("Wyslano rekord... ", Phone.shown().get(0));
            assertTrue(Phone.shown().contains("Gracz:   ala"), Phone.shown().toString());
            Phone.key(Phone.SELECT);

            Phone.pick("pobierz");
            waitForResult();
            // The sent name and score fill the first line, padded with underscores, and the next
            // slot reads as empty.
            assertEquals("ala______130", Phone.shown().get(0));
            assertEquals("- pusty -", Phone.shown().get(1));
            Phone.key(Phone.SELECT);
        } finally {
            server.stop(0);
        }

        // A server that answers with a refusal, then with an empty body.
        server = answering("GMRR-ERR");
        try {
            Phone.pick("pobierz");
            assertConnectionError();
        } finally {
            server.stop(0);
        }
        server = answering("");
        try {
            send('2');
            assertConnectionError();
        } finally {
            server.stop(0);
        }
    }

    static void assertConnectionError() {
        waitForResult();
        // Both error lines are waited for, not just the result view.
        Phone.waitFor(() -> Phone.shown().containsAll(Arrays.asList("BLĄD", "POŁĄCZENIA")));
        Phone.key(Phone.SELECT);
    }

    static HttpServer answering(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // The context "/" matches every path, so each request gets the same body.
        server.createContext("/", exchange -> {
            // A length of -1 sends no body at all, where 0 would announce a chunked one. Otherwise
            // the ISO-8859-1 byte count equals the string length.
            exchange.sendResponseHeaders(200, body.isEmpty() ? -1 : body.length());
            exchange.getResponseBody().write(body.getBytes("ISO-8859-1"));
            exchange.close();
        });
        server.start();
        return server;
    }
}
