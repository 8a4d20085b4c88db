/*
 * Plays the table itself. newGame deals a random game of a mode, and play and load swap in a board
 * built with Phone.board. The tests then press keys and read the piles, score, state and message
 * through private fields. The keys 2, 6 and 8 move the cursor, 5 acts on the card under it, and
 * the right soft key quits back to the menu. One MIDlet serves the class, so each test ends on the
 * menu.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayTest {
    /**
     * Indexed by gameType, from 0 for relaks up to 3 for vegas; load looks up board[5] here.
     */
    static final String[] MODES = {"relaks", "standard", "standard+czas", "vegas"};

    @BeforeAll
    static void start() {
        Phone.start(true);
    }

    static ItemChain pile(PatienceCanvas table, String name) {
        // In every pile items[0] is a base slot and the cards start at index 1, so count is the
        // number of cards plus one.
        return (ItemChain) Phone.field(table, name);
    }

    static ItemChain[] piles(PatienceCanvas table, String name) {
        return (ItemChain[]) Phone.field(table, name);
    }

    static PatienceCanvas newGame(String mode) {
        Phone.pick("nowa gra", mode, "losowa");
        return Phone.table();
    }

    static void quit() {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() == Phone.game.canvas);
    }

    /** A new game with an unranked board put in its place, as loading a saved game does. */
    static PatienceCanvas play(int gameType, int score, String... piles) throws Exception {
        byte[] board = Phone.board(PatienceCanvas.STATE_PLAYING, gameType, score, 0, piles);
        board[4] = 7; // flags: sound, vibration and help on, not ranked
        return load(board);
    }

    static PatienceCanvas load(byte[] board) {
        // A random game of the board's mode is dealt first so that a table is on screen. loadState
        // then replaces it on the display thread through serially, after the queued key events, so
        // it does not run alongside their handling.
        PatienceCanvas table = newGame(MODES[board[5]]);
        Phone.serially(() -> table.loadState(board));
        return table;
    }

    @Test
    void aRandomGameInEachModeDealsSevenColumnsAndTheStock() {
        for (int mode = 0; mode < 4; mode++) {
            PatienceCanvas table = newGame(MODES[mode]);
            assertEquals(mode, table.gameType);
            assertTrue(table.rankedGame);
            // Vegas starts at -52, the other modes at 0.
            assertEquals(mode == 3 ? -52 : 0, table.score);
            ItemChain[] columns = piles(table, "tableau");
            for (int i = 0; i < 7; i++) {
                // Column i holds i+1 cards, all face down but the last. For example, column 2 has
                // count 4, with items 1 and 2 face down and item 3 face up.
                assertEquals(i + 2, columns[i].count);
                for (int j = 1; j <= i + 1; j++) {
                    assertEquals(j <= i, columns[i].items[j].faceDown);
                }
            }
            // The 28 cards in the columns leave 24 in the stock, which is count 25 with the base;
            // 5 turns one card onto the waste, face up.
            assertEquals(25, pile(table, "stock").count);
            Phone.key('5');
            assertEquals(24, pile(table, "stock").count);
            assertFalse(pile(table, "waste").items[1].faceDown);
            quit();
        }
    }

    @Test
    void theWasteTurnsBackForAHundredExceptInVegas() throws Exception {
        // With the stock empty, 5 turns the two waste cards back into the stock face down (count
        // 3) and leaves the waste at its base; standard charges 100 points for this.
        PatienceCanvas table = play(1, 0, "", "0A 1A", "", "", "", "", "#2K");
        Phone.key('5');
        assertEquals(3, pile(table, "stock").count);
        assertTrue(pile(table, "stock").items[2].faceDown);
        assertEquals(1, pile(table, "waste").count);
        assertEquals(-100, table.score);
        quit();

        // Vegas refuses the turn with its message, keeps both cards in the waste and leaves the
        // score unchanged.
        table = play(3, 0, "", "0A 1A", "", "", "", "", "#2K");
        Phone.key('5');
        assertEquals("W\u0142\u0105czony tryb Vegas!", Phone.message(table)[1]);
        assertEquals(3, pile(table, "waste").count);
        assertEquals(0, table.score);
        quit();
    }

    @Test
    void cardsSentHomeTurnedAndMovedScoreByMode() throws Exception {
        for (int mode : new int[] {1, 3}) {
            // A second press on a card just picked sends it to its foundation.
            PatienceCanvas table = play(mode, 0, "", "0A", "", "", "", "", "#2K");
            Phone.keys('6', '5', '5');
            assertEquals("0A", card(piles(table, "foundations")[0].items[1]));
            // Standard gives 10 for a card sent home, vegas 5.
            assertEquals(mode == 3 ? 5 : 10, table.score);
            quit();

            // Turning a face-down column card.
            table = play(mode, 0, "", "", "", "", "", "", "#2K");
            // 8 brings the cursor onto column 0 and 5 turns its card: 5 points in standard, none
            // in vegas.
            Phone.keys('8', '5');
            assertFalse(piles(table, "tableau")[0].items[1].faceDown);
            assertEquals(mode == 3 ? 0 : 5, table.score);
            quit();

            // Waste to column.
            table = play(mode, 0, "", "09", "", "", "", "", "", "3T", "#2K");
            // 6 and 5 pick the waste card, and 8 takes the cursor down onto column 1, where 09
            // lands on 3T as item 2.
            Phone.keys('6', '5', '8', '5');
            assertEquals("09", card(piles(table, "tableau")[1].items[2]));
            assertEquals(mode == 3 ? 0 : 5, table.score);
            quit();

            // Foundation back to column.
            table = play(mode, 100, "", "", "1A 12", "", "", "", "#2K", "", "", "23");
            // Two presses of 6 reach foundation 0, 5 picks its 2, and 8 takes the cursor onto
            // column 3. Taking the card back costs 15 points in standard and 5 in vegas, so 100
            // becomes 85 or 95.
            Phone.keys('6', '6', '5', '8', '5');
            assertEquals("12", card(piles(table, "tableau")[3].items[2]));
            assertEquals(mode == 3 ? 95 : 85, table.score);
            quit();
        }
    }

    @Test
    void theGameGoesOnWhileTheWasteHoldsCards() throws Exception {
        // 1A goes home while 05 still sits in the waste, with the stock empty and no card face
        // down; the game must stay in play rather than end.
        PatienceCanvas table = play(1, 0, "", "05", "", "", "", "", "1A");
        Phone.keys('8', '5', '5');
        assertEquals("1A", card(piles(table, "foundations")[0].items[1]));
        assertEquals(PatienceCanvas.STATE_PLAYING, table.state);
        quit();
    }

    static String card(Card card) {
        // Writes a card back in Phone.board notation, e.g. symbol 0 with rank 0 gives "0A".
        return card.symbol + "" + "A23456789TJQK".charAt(card.rank);
    }

    @Test
    void movesAgainstTheRulesAreRefusedWithTheirMessage() throws Exception {
        String[][] refused = {
            // waste card, foundation 0, column 1, key from the waste to the target, message
            {"0Q", "", "", "8", "4"},
            {"0Q", "", "", "6", "0"},
            {"12", "0A", "", "6", "2"},
            {"09", "", "1T", "8", "7"},
            {"09", "", "38", "8", "8"},
        };
        for (String[] move : refused) {
            // The piles are an empty stock, the waste card, foundation 0, then #2K in column 0,
            // the row's card in column 1 and #3K in column 2. The row's key then moves the held
            // card to foundation 0 (6) or to column 1 (8).
            PatienceCanvas table = play(1, 0, "", move[0], move[1], "", "", "", "#2K", move[2], "#3K");
            Phone.keys('6', '5', move[3].charAt(0));
            // Output so far is dropped, so only the refused drop's sound and vibration are
            // checked.
            Phone.takePrinted();
            Phone.key('5');
            // move[4] indexes PatienceCanvas.messages; the row itself goes into the failure text.
            assertEquals(PatienceCanvas.messages[Integer.parseInt(move[4])], Phone.message(table)[1], Arrays.toString(move));
            String printed = Phone.takePrinted();
            assertTrue(printed.contains("Sound.play") && printed.contains("DeviceControl.startVibra"), printed);
            // The card stays held: count 2 is the base plus that one card.
            assertEquals(2, ((ItemChain) Phone.field(table, "heldPile")).count);
            quit();
        }
    }

    @Test
    void aLongColumnScrollsIntoViewAndItsRunCollapsesThenIsPicked() throws Exception {
        // Seven face-down cards, then a face-up run from 3K down to 37: fourteen cards, taller
        // than the 128-pixel screen.
        PatienceCanvas table = play(1, 0, "", "", "", "", "", "", "#12 #13 #14 #15 #16 #17 #18 3K 0Q 3J 0T 39 08 37");
        Phone.key('8');
        // Moving onto the column scrolls the view, which shows as a negative scrollY.
        assertTrue((Integer) Phone.field(table, "scrollY") < 0);
        Phone.keys('2', '5');
        ItemChain column = piles(table, "tableau")[0];
        // The first 5 only collapses the run and holds nothing yet.
        assertTrue(column.collapsed);
        assertNull(Phone.field(table, "heldPile"));
        Phone.key('5');
        // The second 5 picks the run: 8 held (seven cards plus the base) and 8 left (seven
        // face-down cards plus the base).
        assertEquals(8, ((ItemChain) Phone.field(table, "heldPile")).count);
        assertEquals(8, column.count);
        quit();
    }

    @Test
    void quitThenContinueResumesTheSameGame() throws Exception {
        PatienceCanvas table = newGame("standard");
        Phone.keys('5', '5', '6');
        byte[] before = table.saveState();
        quit();
        assertEquals("kontynuacja", Phone.shown().get(0));
        Phone.pick("kontynuacja");
        // kontynuacja shows the very same table object, not a reloaded one.
        assertSame(table, Phone.table());
        byte[] after = table.saveState();
        // Bytes 18-21 hold the score, and bytes 26-194 hold the 13 pile counts plus 52 cards of
        // three bytes each (13 + 156 = 169). The seconds at bytes 22-25 are left out, so a ticking
        // clock cannot fail the test.
        assertArrayEquals(Arrays.copyOfRange(before, 18, 22), Arrays.copyOfRange(after, 18, 22));
        assertArrayEquals(Arrays.copyOfRange(before, 26, 195), Arrays.copyOfRange(after, 26, 195));
        quit();
    }

    @Test
    void quittingARankedGameOverTheRecordShowsTheRecordFirst() throws Exception {
        // Phone.board sets the ranked flag, unlike play, so quitting with 40 points in standard
        // counts toward the record.
        PatienceCanvas table = load(Phone.board(PatienceCanvas.STATE_PLAYING, 1, 40, 0, "", "", "", "", "", "", "#2K"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> table.state == PatienceCanvas.STATE_RECORD_SCREEN);
        assertEquals("Gratulacje !!!", Phone.message(table)[0]);
        assertEquals(40, Phone.game.canvas.standardRecord);
        Phone.key('5');
        Phone.waitFor(() -> Phone.current() == Phone.game.canvas);
        // After the record screen, the game can still be continued.
        assertEquals("kontynuacja", Phone.shown().get(0));
    }
}
