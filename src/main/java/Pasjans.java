/*
 * Runs the game MIDlet. After the splash, init builds the menu canvas and loads any saved game,
 * and layout loads the fonts, drops the splash screen and starts the menu loop. The board is kept
 * in the record store "board" as one record of RECORD_SIZE bytes whose first three bytes are 77,
 * 65, 67. saveGame overwrites the first such record or adds one, loadGame reads it back, and
 * destroyApp saves savedGame if one is held. openStore and closeStore share the static
 * recordStore, and each save or load closes it in finally.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main MIDlet
public class Pasjans extends GameLoop {

    public Display gameDisplay;
    public MenuCanvas canvas;
    public PatienceCanvas savedGame = null;
    public static final int RECORD_SIZE = 195;
    private static RecordStore recordStore = null;

    public void init() {
        canvas = new MenuCanvas(this);
        savedGame = loadGame();
        // Plays sound 3 at start only when the menu canvas reports sound on.
        if (canvas.soundOn) {
            SoundEffects.playSound(3);
        }
    }

    public void layout() {
        int height = canvas.getHeight();
        int width = canvas.getWidth();

        BitmapFont.loadFonts(height, width);
        screen = null;

        canvas.initMenus();
        canvas.startMenuLoop();
    }

    public void startApp() {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (savedGame != null) {
            saveGame(savedGame);
        }
    }

    public static void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("board", true);
        } catch (RecordStoreException ex) {
        }
    }

    public static void closeStore() {
        // Calling it twice is harmless: a null store returns at once, and the field is set to null
        // after closing.
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        recordStore = null;
    }

    /**
     * Does nothing if the store cannot be opened. Save and load both recognise only records of
     * exactly RECORD_SIZE bytes with that header, so saveState must return that many bytes,
     * starting with the header, for loadGame to find the save again.
     */
    public static void saveGame(PatienceCanvas game) {
        openStore();
        if (recordStore == null) {
            return;
        }
        byte[] buf = new byte[RECORD_SIZE];

        try {
            byte[] data = game.saveState();
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);

            int recordId;
            while (true) {
                if (!enumeration.hasNextElement()) {
                    enumeration.destroy();
                    // When no record matches, the save is added as a new record.
                    recordStore.addRecord(data, 0, data.length);
                    return;
                }
                recordId = enumeration.nextRecordId();
                if (recordStore.getRecordSize(recordId) == RECORD_SIZE
                        && recordStore.getRecord(recordId, buf, 0) == RECORD_SIZE
                        && buf[0] == 77 && buf[1] == 65 && buf[2] == 67) {
                    break;
                }
            }

            enumeration.destroy();
            recordStore.setRecord(recordId, data, 0, data.length);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } finally {
            closeStore();
        }
    }

    /**
     * Returns null when the store cannot be opened, when no matching record exists, when
     * loadState rejects the bytes, or when the saved game is finishing, won or over.
     */
    public PatienceCanvas loadGame() {
        PatienceCanvas game = new PatienceCanvas(canvas);
        openStore();
        if (recordStore == null) {
            return null;
        }
        byte[] readBuf = new byte[RECORD_SIZE];

        try {
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);

            int recordId;
            // Loops until a record has exactly RECORD_SIZE bytes and the three header bytes;
            // getRecord fills readBuf, which loadState then parses.
            do {
                if (!enumeration.hasNextElement()) {
                    enumeration.destroy();
                    return null;
                }
                recordId = enumeration.nextRecordId();
            } while (recordStore.getRecordSize(recordId) != RECORD_SIZE
                    || recordStore.getRecord(recordId, readBuf, 0) != RECORD_SIZE
                    || readBuf[0] != 77 || readBuf[1] != 65 || readBuf[2] != 67);
            enumeration.destroy();

            if (!game.loadState(readBuf)) {
                return null;
            }
            // Saved games in these states are not resumed
            if (game.state != PatienceCanvas.STATE_WIN_ANIMATION && game.state != PatienceCanvas.STATE_AUTO_FINISH
                    && game.state != PatienceCanvas.STATE_GAME_OVER) {
                return game;
            }
            return null;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            closeStore();
        }
    }
}
