/*
 * Puts nearly finished games into the record store and resumes them with kontynuacja after a
 * restart, checking how a solved game ends in standard, relaks and timed mode. restartWith exits,
 * replaces the board record and starts again. The file-backed store under the class's temporary
 * home has to be in use first, and start sets that up.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved games put into the record store, then resumed with kontynuacja after a restart. */
class SolveTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void start() {
        Phone.startWithFileStore(home);
    }

    /** Ace up to the given count of ranks in one symbol, e.g. "2A 22 23" for (2, 3). */
    static String run(int symbol, int ranks) {
        StringBuilder cards = new StringBuilder();
        for (int rank = 0; rank < ranks; rank++) {
            // Ranks run from 0 to ranks-1, so 12 gives ace to queen and 13 a full run.
            cards.append(cards.length() == 0 ? "" : " ").append(symbol).append("A23456789TJQK".charAt(rank));
        }
        return cards.toString();
    }

    /** A quit game whose foundations hold ace to queen and whose columns 0-3 hold the kings. */
    static PatienceCanvas continueSolvable(int gameType) throws Exception {
        // The quit state makes the menu offer kontynuacja. The piles are an empty stock and waste,
        // four foundations from ace to queen, then the kings in columns 0-3.
        Phone.restartWith(Phone.board(PatienceCanvas.STATE_QUIT, gameType, 50, 0, "", "",
                run(0, 12), run(1, 12), run(2, 12), run(3, 12), "0K", "1K", "2K", "3K"));
        assertEquals("kontynuacja", Phone.shown().get(0));
        Phone.pick("kontynuacja");
        PatienceCanvas table = Phone.table();
        // One cursor key is enough for the game to show its Gratulacje message; * then finishes
        // the game.
        Phone.key('6');
        assertEquals("Gratulacje", Phone.message(table)[0]);
        Phone.key('*');
        return table;
    }

    @Test
    void starFinishesASolvedGameWithBonusAndRecord() throws Exception {
        PatienceCanvas table = continueSolvable(1);
        Phone.waitFor(() -> table.state == PatienceCanvas.STATE_GAME_OVER);
        String[] message = Phone.message(table);
        // 90 fits the saved 50 plus 10 for each of the four kings sent home, the standard rate
        // checked in PlayTest. The title's 190 adds a bonus of 100, and that total becomes the
        // record.
        assertEquals("Gratulacje [190]", message[0]);
        assertTrue(message[1].contains("Razem: 90 pkt + bonus") && message[1].contains("rekord"), message[1]);
        assertEquals(190, Phone.game.canvas.standardRecord);
        Phone.key('5');
        Phone.waitFor(() -> Phone.current() == Phone.game.canvas);
        // With the game finished, the menu no longer starts with kontynuacja.
        assertEquals("nowa gra", Phone.shown().get(0));
    }

    @Test
    void relaxPlaysTheWinAnimationAfterTheFinish() throws Exception {
        continueSolvable(0);
        // The class is matched by its binary name, since the test does not refer to the nested
        // class directly.
        Phone.waitFor(() -> Phone.current().getClass().getName().equals("PatienceCanvas$WinAnimation"));
        // takePrinted empties the buffer on every poll, so the lights line has to turn up within a
        // single poll's output.
        Phone.waitFor(() -> Phone.takePrinted().contains("DeviceControl.setLights(0, 100)"));
        Phone.key('5');
        Phone.waitFor(() -> Phone.current() == Phone.game.canvas);
    }

    @Test
    void timedModeLosesTwoPointsEachTenSecondsAndEndsByHand() throws Exception {
        // Timed mode with 50 points and 9 seconds played; only symbol 3's king is left, in column
        // 0.
        Phone.restartWith(Phone.board(PatienceCanvas.STATE_QUIT, 2, 50, 9, "", "",
                run(0, 13), run(1, 13), run(2, 13), run(3, 12), "3K"));
        Phone.pick("kontynuacja");
        PatienceCanvas table = Phone.table();
        // The clock passes 10 seconds shortly after resuming, which costs 2 points.
        Phone.waitFor(() -> table.score == 48);
        // Sending the last king home ends the game at once, with no press of the star key.
        Phone.keys('8', '5', '5');
        assertEquals(PatienceCanvas.STATE_GAME_OVER, table.state);
        // 158 is counted from the 48 left after the clock's deduction.
        assertEquals("Gratulacje [158]", Phone.message(table)[0]);
        assertEquals(158, Phone.game.canvas.timedRecord);
    }
}
