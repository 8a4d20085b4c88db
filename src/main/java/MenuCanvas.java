/*
 * Runs the solitaire game's menus on a full-screen canvas. A MenuThread ticks roughly every 90 ms.
 * On each tick it takes the single key that keyPressed queued, passes it to handleInput, bounces
 * the highlighted item and repaints. handleInput moves between views by calling showMenu with an
 * item array, a VIEW_ constant and a cursor row; setting running to false with a nextScreen code
 * makes the thread release the menu arrays and open a game, a text entry screen or exit. Record
 * downloads and submissions go through an HttpFetcher that the same thread starts and polls
 * through synchronized flags, and showRecordResult and parseRecordList turn the reply into a
 * result view. TextEntryCanvas, driven by its own timer thread, collects a player name by
 * multi-tap or a deal number by digits, then rebuilds the menu or starts a game.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Root menu / UI canvas class
 */

public final class MenuCanvas extends FullScreenCanvas {

    // Game modes
    public static final int GAME_RELAX = 0;
    public static final int GAME_STANDARD = 1;
    public static final int GAME_TIMED = 2;
    public static final int GAME_VEGAS = 3;

    /**
     * Copied from selectedMode whenever a new game is started, either a random deal or a numbered
     * one.
     */
    public int lastMode     = GAME_STANDARD;
    /**
     * One of the GAME_ constants. The new-game list sets it to 0 to 3 directly and the records
     * list sets it to 1 to 3; record views, requests and the entry screen read it to pick a label
     * and a score.
     */
    public int selectedMode = GAME_STANDARD;
    /**
     * Per-mode record scores, shown on result views and sent with a submission; relax mode
     * displays standardRecord.
     */
    public int standardRecord = 0;
    public int timedRecord    = 0;
    public int vegasRecord    = 0;
    /**
     * Read by initMenus to choose the settings labels, so the labels match the flags each time the
     * menus are rebuilt.
     */
    public boolean soundOn      = true;
    public boolean vibrationOn  = true;
    public boolean helpShown    = true;

    public Pasjans midlet;
    private MenuThread animationThread;
    public TextEntryCanvas textEntry;
    public Display display;

    public Image titleImage = null;
    public Image phoneImage = null;

    /**
     * A new fetcher is created for each download or submission, and showRecordResult sets this
     * back to null once the reply is handled.
     */
    public HttpFetcher request; // current server request
    /**
     * While true, MenuThread polls the request on every tick; it is cleared just before
     * showRecordResult runs.
     */
    private boolean requestRunning = false;

    /**
     * showRecordResult reads this to decide between parsing a record list and checking a
     * submission reply; MenuThread clears it before a submission.
     */
    public boolean submittingRecord = false; // true while the record list is being downloaded

    /**
     * True means the current request still has to be started; MenuThread starts it on its next
     * tick and sets this to false.
     */
    private boolean requestDone = true;
    /**
     * Set by the name entry thread so that MenuThread builds and starts the record submission on
     * its next tick.
     */
    private boolean requestStartPending = false;

    /**
     * Scratch values filled for the selected mode before a result view or a request address is
     * built.
     */
    String modeName = "";
    int recordScore = 0;

    // Static menu state constants
    public static final int MAX_TEXT_LINES = 10;


    /**
     * The ranges matter: views 8 to 11 draw centred static text, 12 is the waiting screen, and
     * anything below 8 is a selectable list; showMenu caps views 8 to 12 at 11 lines.
     */
    public static final int VIEW_MAIN         = 0;
    public static final int VIEW_NEW_GAME     = 1;
    public static final int VIEW_OPTIONS      = 2;
    public static final int VIEW_SETTINGS     = 3;
    public static final int VIEW_MODES        = 4;
    public static final int VIEW_PHONE        = 5;
    public static final int VIEW_HELP         = 6;
    public static final int VIEW_RULES        = 7;
    public static final int VIEW_PHONE_MENU   = 8;
    public static final int VIEW_TEXT         = 9;
    public static final int VIEW_CONTROLS     = 10;
    public static final int VIEW_RESULT       = 11;
    public static final int VIEW_WAITING      = 12;

    // Screen opened when the menu loop ends: 0 exit, 1 random deal, 2 deal number entry,
    // 3 continue the current game, 12 player name entry
    private int nextScreen = 0;

    private static final int PHASE_IDLE    = 0;
    private static final int PHASE_WAITING = 1;
    private static final int PHASE_RESULT  = 2;
    private static final int PHASE_ERROR   = 3;
    /**
     * These are the exact strings drawn on screen. LABEL_BACK is the last entry of every
     * selectable list, and the right soft key relies on that.
     */
    public static final String LABEL_CONTINUE      = "kontynuacja";
    public static final String LABEL_NEW_GAME      = "nowa gra";
    public static final String LABEL_SETTINGS      = "ustawienia";
    public static final String LABEL_RECORDS       = "rekordy";
    public static final String LABEL_INSTRUCTIONS  = "instrukcje";
    public static final String LABEL_ABOUT  = "o grze";
    public static final String LABEL_EXIT      = "wyjdź";
    public static final String MODE_RELAX           = "relaks";
    public static final String MODE_STANDARD        = "standard";
    public static final String MODE_STANDARD_TIMED  = "standard+czas";
    public static final String MODE_VEGAS           = "vegas";
    public static final String LABEL_BACK       = "powrót";
    public static final String LABEL_RANDOM     = "losowa";
    public static final String LABEL_DEAL_NUMBER  = "rozdanie nr.";
    public static final String LABEL_SOUND_ON      = "dźwięk:   wł";
    public static final String LABEL_SOUND_OFF     = "dźwięk: wył";
    public static final String LABEL_VIBRATION_ON  = "wibracja:   wł";
    public static final String LABEL_VIBRATION_OFF = "wibracja: wył";
    public static final String LABEL_CONTROLS  = "sterowanie";
    public static final String LABEL_RULES = "zasady";
    public static final String LABEL_GAMEPLAY      = "rozgrywki";
    public static final String LABEL_PHONE      = "komórka";
    public static final String LABEL_DOWNLOAD    = "pobierz";
    public static final String LABEL_SEND       = "wyślij";
    /**
     * The waiting screen shows these in slot 3 of its list while a request runs.
     */
    public static final String MESSAGE_BUSY     = "trwa\n komunikacja...";
    public static final String MESSAGE_BUSY_2   = "trwa\n komunikacja...";
    public static final String MESSAGE_BUSY_3   = "trwa\n komunikacja...";
    /**
     * Fills record-list rows that the reply leaves unused.
     */
    public static final String TEXT_EMPTY_SLOT  = "- pusty -";

    

    /**
     * Condition of the menu loop. Setting it to false ends MenuThread, which then acts on
     * nextScreen.
     */
    private boolean running;
    private long lastFrameTime;
    private long frameTime;
    private long frameElapsed;
    /**
     * Integer division gives 90 ms per tick, about 11 frames a second.
     */
    private final long frameDelay = 1000 / 11; // 90 ms

    /**
     * A one-slot key queue: keyPressed fills it on the event thread and handleInput empties it on
     * MenuThread.
     */
    private boolean keyQueued;
    private boolean keyHandled;
    private int pendingKey;
    private int menuType;
    /**
     * Row within the visible window; the item picked is currentItems[scrollOffset +
     * selectedIndex].
     */
    private int selectedIndex;
    private int visibleCount;
    /**
     * Index of the first item drawn.
     */
    private int scrollOffset;
    /**
     * 0 when the continue entry is shown and 1 when it is hidden; this is the lowest scrollOffset
     * allowed in the main view.
     */
    private int firstItemOffset;
    /**
     * False for static text, waiting and result views. In those views the highlight does not move,
     * up and down scroll the text, and the phone background is used.
     */
    private boolean inputEnabled = true;
    /**
     * Y position of the first row in list views.
     */
    private int itemsStartY;

    public String playerName = "";

    private String[] currentItems;
    private String[] mainMenuItems;
    public String[] startMenuItems;
    private String[] modeMenuItems;
    private String[] gameModeItems;
    private String[] settingsItems;
    private String[] helpMenuItems;
    public String[] phoneMenuItems;
    private String[] aboutItems;
    private String[] rulesIntroText;
    private String[] scoringText;
    private String[] timedScoringText;
    private String[] phonePriceText;
    private String[] controlsText;
    private String[] goalText;
    private String[] resultItems;
    public String[] waitingItems;

    /**
     * Together these move the selected item sideways, back and forth between -4 and +4 pixels.
     */
    private int highlightOffset;
    private int highlightStep;

    /**
     * Counts polling ticks and drives the busy message on the waiting screen.
     */
    private int networkTick;

    /**
     * Only stores the midlet and its display. The item arrays stay null until initMenus runs, so
     * initMenus must be called before painting or input.
     */
    public MenuCanvas(Pasjans midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        highlightStep = 1;
        highlightOffset = 0;
        BitmapFont.setSpacing(0);
    }

    /**
     * Builds every array fresh and resets to the main view. After releaseImages has nulled the
     * arrays it must be called again before startMenuLoop, as the text entry thread does.
     */
    public void initMenus() {
        // Index 0 is the continue entry; starting the scroll at 1 hides it unless the check below
        // exposes it.
        currentItems = mainMenuItems = new String[]{
            LABEL_CONTINUE, LABEL_NEW_GAME, LABEL_SETTINGS, LABEL_RECORDS,
            LABEL_INSTRUCTIONS, LABEL_ABOUT, LABEL_EXIT
        };

        startMenuItems = new String[]{
            LABEL_RANDOM, LABEL_DEAL_NUMBER, LABEL_BACK
        };

        modeMenuItems = new String[]{
            MODE_RELAX, MODE_STANDARD, MODE_STANDARD_TIMED, MODE_VEGAS, LABEL_BACK
        };

        gameModeItems = new String[]{
            MODE_STANDARD, MODE_STANDARD_TIMED, MODE_VEGAS, LABEL_BACK
        };

        // The labels are built from the current flags, so the settings survive the menus being
        // released and rebuilt.
        settingsItems = new String[]{
            soundOn ? LABEL_SOUND_ON : LABEL_SOUND_OFF,
            vibrationOn ? LABEL_VIBRATION_ON : LABEL_VIBRATION_OFF,
            LABEL_BACK
        };

        phoneMenuItems = new String[]{
            LABEL_PHONE, LABEL_DOWNLOAD, LABEL_SEND, LABEL_BACK
        };

        helpMenuItems = new String[]{
            LABEL_RULES, LABEL_CONTROLS, LABEL_GAMEPLAY, LABEL_BACK
        };

        waitingItems = new String[]{
            " ", " ", " ", MESSAGE_BUSY
        };

        aboutItems = new String[]{
            "Pasjans 2","","Producent:","Example Studio","www.studio.example","","Wszelkie prawa","zastrzeżone","","",""
        };

        rulesIntroText = new String[]{
            "Po prostu układasz","pasjansa: żadnych","punktów, żadnej gry","na pieniądze.","Pomyśl życzenie i do","roboty !","","",""
        };

        scoringText = new String[]{
            "W tym trybie gry","otrzymujesz punkty","za:","Przeniesienie karty"," na stos  koloru 10;","Przeniesienie karty","z tali do stosu","sekwencyjnego: 5;","Odkrycie karty na","stosie","sekwencyjnym: 5;","Cofnięcie karty","ze stosu koloru: -15;","Za każde przełożenie","wolnych kart: -100;","Za ułożenie pasjansa:","100 punktów","","",""
        };

        timedScoringText = new String[]{
            "Punkty jak w trybie","Standard.","Dodatkowo za każde","zamknięte 10 sekund"," gry tracisz 2 punkty.","","",""
        };

        phonePriceText = new String[]{
            "Aby rozpocząć grę","wykładasz na stół","52 PLN.","Za każdą kartę prze-","niesioną na stos","koloru dostajesz","5 PLN.","Wolne karty możesz","przełożyć tylko raz.","","",""
        };

        controlsText = new String[]{
            "Kursor przemiesz-","czasz za pomocą","klawiszy: 4; 5; 2; 8.","Akcje (podniesienie,"," upuszczenie karty,"," rozwinięcie stosu)","wykonujesz za pomocą","klawisza 5 (lub","zielonej słuchawki).","Strzałki góra-dół","– przewijanie ekranu.","Klawisze nawigacyjne","- menu.","","",""
        };

        goalText = new String[]{
            "Celem gry jest ułoże-","nie kart kolorami na ","czterech stosach ","w kolejności: As, 2-ka","i dalej aż do Króla.","Karty z wolnego stosu","możesz przekładać","pomiędzy stosami ","kolorów oraz stosami","sekwencyjnymi.","Na stosach kolorów","karty kładzie się na","młodsze tego samego","koloru.","Na stosach sekwen-","cyjnych karty kładzie"," się na kartach","starszych przeciw-","nego koloru","(czarne-czerwone).","Na listę rekordów"," możesz się wpisać","wyłącznie grając","w trybie gry losowej.","Tryb ‘rozdanie nr’","pozwala na","uruchamianie","ulubionego rozdania.","","",""
        };

        // If this load fails, MenuThread tries again on a later tick.
        try {
            titleImage = Image.createImage("/data/title.png");
        } catch (Exception e) {
            // Silently ignore — menu UI works without image
        }

        menuType = VIEW_MAIN;
        selectedIndex = 0;
        // Without the continue entry, scrollOffset 1 and six rows show items 1 to 6, from new game
        // to exit.
        visibleCount = 6;
        scrollOffset = 1;
        firstItemOffset = 1;
        // For example, a screen height of 128 gives 72 here, and 63 when seven rows are shown, so
        // the extra row fits.
        itemsStartY = screenHeight / 2 + 8;

        // Show "kontynuacja" only when the current game can be continued
        if (midlet.savedGame != null &&
            (midlet.savedGame.state == PatienceCanvas.STATE_QUIT ||
             midlet.savedGame.state == PatienceCanvas.STATE_RECORD_SCREEN)) {
            // Scrolling to 0 and adding a row shows all seven items, with continue on top.
            firstItemOffset = 0;
            scrollOffset = 0;
            visibleCount++;
            itemsStartY = screenHeight / 2 - 1;
        }

        // Drops any key that was queued before the menus were rebuilt.
        keyQueued = false;
    }

    /**
     * A new MenuThread is created on each call. running must be true before start, or the loop
     * would exit at once.
     */
    public void startMenuLoop() {
        running = true;
        animationThread = new MenuThread(this);
        animationThread.start();
        display.setCurrent(this);
    }

    /**
     * List views get the title image and static views get the phone image; MenuThread keeps only
     * the one that is needed loaded.
     */
    public void paint(Graphics graphics) {
        if (titleImage != null) {
            graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (phoneImage != null) {
            graphics.drawImage(phoneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        paintMenuItems(graphics);
    }

    private final void paintMenuItems(Graphics g) {
        int i;
        // Static text views 8 to 11 are drawn centred from y 15, with no highlight.
        if (menuType >= VIEW_PHONE_MENU && menuType <= VIEW_RESULT) {
            for (i = 0; i < visibleCount; i++) {
                BitmapFont.drawText(g, currentItems[i + scrollOffset], screenWidth / 2, 15 + i * BitmapFont.getLineHeight(), false, BitmapFont.ALIGN_CENTER);
            }
        } else if (menuType == VIEW_WAITING) {
            // The waiting screen is drawn left-aligned at x 15.
            for (i = 0; i < visibleCount; i++) {
                BitmapFont.drawText(g, currentItems[i + scrollOffset], 15, 20 + i * BitmapFont.getLineHeight(), false, BitmapFont.ALIGN_LEFT);
            }
        } else {
            // List rows are centred 20 px right of the middle. The selected row is drawn with the
            // highlight flag and shifted by highlightOffset.
            for (i = 0; i < visibleCount; i++) {
                if (i != selectedIndex) {
                    BitmapFont.drawText(g, currentItems[i + scrollOffset], screenWidth / 2 + 20, itemsStartY + i * BitmapFont.getLineHeight(), false, BitmapFont.ALIGN_CENTER);
                } else {
                    BitmapFont.drawText(g, currentItems[i + scrollOffset], screenWidth / 2 + 20 + highlightOffset, itemsStartY + i * BitmapFont.getLineHeight(), true, BitmapFont.ALIGN_CENTER);
                }
            }
        }
    }

    /**
     * Runs on the event thread. Any key pressed while one is still queued is dropped.
     */
    public void keyPressed(int keyCode) {
        // Only one key is queued until the menu thread has handled it
        if (!keyQueued) {
            pendingKey = keyCode;
            keyQueued = true;
        }
    }

    /**
     * cursorIndex counts from the first visible row, and enableHighlight becomes inputEnabled. In
     * the main view scrollOffset starts at firstItemOffset, so row 0 is continue when it is shown
     * and new game otherwise.
     */
    public void showMenu(String[] items, int viewType, int cursorIndex, boolean enableHighlight) {
        menuType = viewType;
        inputEnabled = enableHighlight;
        highlightOffset = 0;
        currentItems = items;
        selectedIndex = cursorIndex;
        itemsStartY = screenHeight / 2 + 8;

        // Becomes 1 when the continue entry is shown, which adds a seventh row to the main view.
        int topOffset = 0;
        if (viewType == VIEW_MAIN) {
            scrollOffset = firstItemOffset;
            if (firstItemOffset == 0) {
                topOffset = 1;
                itemsStartY = screenHeight / 2 - 1;
            }
        } else {
            scrollOffset = 0;
        }

        // Static views show at most 11 lines and longer texts scroll. For example, goalText has 31
        // lines, so 11 are visible and scrollOffset runs from 0 to 20.
        if (menuType >= VIEW_PHONE_MENU && menuType <= VIEW_WAITING) {
            if (currentItems.length < MAX_TEXT_LINES + 1) {
                visibleCount = currentItems.length;
            } else {
                visibleCount = MAX_TEXT_LINES + 1;
            }
        } else if (currentItems.length < 6) {
            // Lists shorter than 6 fit completely; a longer one gets 6 rows, or 7 when topOffset
            // is set.
            visibleCount = currentItems.length;
        } else {
            visibleCount = 6 + topOffset;
        }
    }

    /**
     * Runs on MenuThread with pendingKey. It maps the key to an action, then either moves the
     * cursor or acts on the picked item for the current view, and finally reopens the key queue.
     */
    public void handleInput() {
        int action = 0;
        // Absolute item index. For example, with continue hidden the scroll is 1, so cursor 0
        // gives 1, the new-game entry.
        int pickIndex = scrollOffset + selectedIndex;
        // Used to restore the cursor when returning to the main menu. Back from settings passes
        // 1+shift: with continue hidden that is scroll 1, cursor 1, item 2; with continue shown it
        // is scroll 0, cursor 2, item 2 again.
        int shift = firstItemOffset == 1 ? 0 : 1; // main menu cursor shift while "kontynuacja" is shown

        // Both soft keys select; the right one picks the last item (back) outside the main menu
        if (pendingKey == KEY_SOFTKEY2 && menuType != VIEW_MAIN) {
            // Outside the main menu the right soft key picks the last item, which is LABEL_BACK in
            // list views; in static views it acts as fire, which also leaves the view.
            action = FIRE;
            pickIndex = currentItems.length - 1;
        } else if (pendingKey == KEY_SOFTKEY1) {
            action = FIRE;
        } else {
            action = getGameAction(pendingKey);
        }

        // Up and down move the cursor only in list views. In static views they fall through to the
        // switch below as an action.
        if (action == UP && inputEnabled) {
            moveUp();
        } else if (action == DOWN && inputEnabled) {
            moveDown();
        } else if (action == FIRE || !inputEnabled) {
            // With input disabled, every key reaches this switch. Static text views then scroll on
            // up and down and leave on fire, while the result view leaves on any key.
            switch (menuType) {
                case VIEW_MAIN:
                    switch (pickIndex) {
                        case 0:
                            // Ends the loop; MenuThread then resumes the saved game.
                            nextScreen = 3;
                            running = false;
                            break;
                        case 1:
                            // Items 1 to 5 of the main menu open the mode list, settings, the
                            // records mode list, help and the static about text.
                            showMenu(modeMenuItems, VIEW_NEW_GAME, 0, true);
                            break;
                        case 2:
                            showMenu(settingsItems, VIEW_SETTINGS, 0, true);
                            break;
                        case 3:
                            showMenu(gameModeItems, VIEW_MODES, 0, true);
                            break;
                        case 4:
                            showMenu(helpMenuItems, VIEW_HELP, 0, true);
                            break;
                        case 5:
                            showMenu(aboutItems, VIEW_PHONE_MENU, 0, false);
                            break;
                        case 6:
                            nextScreen = 0;
                            running = false;
                            break;
                    }
                    break;
                case VIEW_NEW_GAME:
                    switch (pickIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // Indices 0 to 3 line up with GAME_RELAX to GAME_VEGAS.
                            selectedMode = pickIndex;
                            showMenu(startMenuItems, VIEW_OPTIONS, 0, true);
                            break;
                        case 4:
                            // Returns with new game highlighted: cursor shift always lands on item
                            // 1.
                            showMenu(mainMenuItems, VIEW_MAIN, shift, true);
                            break;
                    }
                    break;
                case VIEW_OPTIONS:
                    switch (pickIndex) {
                        case 0:
                            // Ends the loop: 1 starts a random deal and 2 opens deal number entry.
                            nextScreen = 1;
                            running = false;
                            break;
                        case 1:
                            nextScreen = 2;
                            running = false;
                            break;
                        case 2:
                            // Back to the mode list, with the cursor on the mode chosen before.
                            showMenu(modeMenuItems, VIEW_NEW_GAME, selectedMode, true);
                            break;
                    }
                    break;
                case VIEW_SETTINGS:
                    switch (pickIndex) {
                        case 0:
                            // The toggles rebuild the settings list in place, so the view stays
                            // open with the new label.
                            toggleSound();
                            break;
                        case 1:
                            toggleVibration();
                            break;
                        case 2:
                            showMenu(mainMenuItems, VIEW_MAIN, 1 + shift, true);
                            break;
                    }
                    break;
                case VIEW_MODES:
                    switch (pickIndex) {
                        case 0:
                        case 1:
                        case 2:
                            // The records list has no relax entry, so the index is shifted by one:
                            // row 0 gives GAME_STANDARD (1) and row 2 gives GAME_VEGAS (3).
                            selectedMode = pickIndex + 1;
                            showMenu(phoneMenuItems, VIEW_PHONE, 0, true);
                            break;
                        case 3:
                            showMenu(mainMenuItems, VIEW_MAIN, 2 + shift, true);
                            break;
                    }
                    break;
                case VIEW_PHONE:
                    switch (pickIndex) {
                        case 0:

                            // Shows the locally stored record for the selected mode.
                            switch (selectedMode) {
                                case GAME_STANDARD:
                                    recordScore = standardRecord;
                                    modeName = MODE_STANDARD;
                                    break;
                                case GAME_TIMED:
                                    recordScore = timedRecord;
                                    modeName = MODE_STANDARD_TIMED;
                                    break;
                                case GAME_VEGAS:
                                    recordScore = vegasRecord;
                                    modeName = MODE_VEGAS;
                                    break;
                            }

                            // The blank entries push the text down on the phone background.
                            resultItems = new String[]{ " ", " ", "Rozgrywka:", " ", modeName, " ", "Twój rekord:   " + recordScore };
                            showMenu(resultItems, VIEW_RESULT, 0, false);
                            break;
                        case 1:
                            // Download: submittingRecord = true makes showRecordResult parse a
                            // record list, and a new fetcher is used for this request.
                            submittingRecord = true;
                            request = new HttpFetcher(this.midlet);
                            switch (selectedMode) {
                                case GAME_STANDARD:
                                    modeName = MODE_STANDARD;
                                    break;
                                case GAME_TIMED:
                                    modeName = MODE_STANDARD_TIMED;
                                    break;
                                case GAME_VEGAS:
                                    modeName = MODE_VEGAS;
                                    break;
                            }

                            // The request address puts the mode label right after the game name.
                            request.url = "http://games.studio.example:8080/gamma/req?GMRR/R/0/Pasjans" + modeName + "/10/0/R";
                            // MenuThread treats isFinished() returning false as completion, so
                            // marking it true first keeps the thread in the waiting branch until
                            // the fetcher reports otherwise.
                            request.setFinished(true);

                            // The waiting view's slot 3 is animated by MenuThread while the
                            // request runs.
                            showMenu(waitingItems, VIEW_WAITING, 0, false);

                            // The done flag is set first, so that when MenuThread sees the
                            // in-progress flag it starts the fetch instead of polling one that has
                            // not begun.
                            setRequestDone(true);
                            setRequestInProgress(true);
                            break;
                        case 2:
                            // Ending the loop with 12 opens player name entry for the submission.
                            nextScreen = 12;
                            running = false;
                            break;
                        case 3:
                            showMenu(gameModeItems, VIEW_MODES, 0, true);
                            break;
                    }
                    break;
                case VIEW_HELP:
                    switch (pickIndex) {
                        case 0:
                            // The goal and controls texts both use VIEW_CONTROLS, so fire returns
                            // from either to the help menu.
                            showMenu(goalText, VIEW_CONTROLS, 0, false);
                            break;
                        case 1:
                            showMenu(controlsText, VIEW_CONTROLS, 0, false);
                            break;
                        case 2:
                            // Reuses the mode list as VIEW_RULES; picking a mode there shows that
                            // mode's rules text.
                            showMenu(modeMenuItems, VIEW_RULES, 0, true);
                            break;
                        case 3:
                            showMenu(mainMenuItems, VIEW_MAIN, 3 + shift, true);
                            break;
                    }
                    break;
                case VIEW_RULES:
                    switch (pickIndex) {
                        case 0:
                            showMenu(rulesIntroText, VIEW_TEXT, 0, false);
                            break;
                        case 1:
                            showMenu(scoringText, VIEW_TEXT, 0, false);
                            break;
                        case 2:
                            showMenu(timedScoringText, VIEW_TEXT, 0, false);
                            break;
                        case 3:
                            showMenu(phonePriceText, VIEW_TEXT, 0, false);
                            break;
                        case 4:
                            // Returns to help with the gameplay entry (row 2) highlighted.
                            showMenu(helpMenuItems, VIEW_HELP, 2, true);
                            break;
                    }
                    break;
                case VIEW_PHONE_MENU:
                    // The about text returns to the main menu with the about entry highlighted, at
                    // row 4+shift.
                    switch (action) {
                        case UP:
                            scrollUp();
                            break;
                        case DOWN:
                            scrollDown();
                            break;
                        case FIRE:
                            showMenu(mainMenuItems, VIEW_MAIN, 4 + shift, true);
                            break;
                    }
                    break;
                case VIEW_TEXT:
                    switch (action) {
                        case UP:
                            scrollUp();
                            break;
                        case DOWN:
                            scrollDown();
                            break;
                        case FIRE:
                            showMenu(modeMenuItems, VIEW_RULES, 0, true);
                            break;
                    }
                    break;
                case VIEW_CONTROLS:
                    switch (action) {
                        case UP:
                            scrollUp();
                            break;
                        case DOWN:
                            scrollDown();
                            break;
                        case FIRE:
                            showMenu(helpMenuItems, VIEW_HELP, 0, true);
                            break;
                    }
                    break;
                case VIEW_RESULT:
                    // Any key leaves a result and goes back to the record submenu.
                    showMenu(phoneMenuItems, VIEW_PHONE, 0, true);
                    break;
            }
        }

        // Clearing both flags lets keyPressed queue the next key.
        keyQueued = false;
        keyHandled = false;
    }

    /**
     * Reached when moving up from the top row, or when scrolling a static text. At the top limit
     * it wraps to the end. For example, the main menu with continue hidden has 7 items and 6 rows:
     * the offset is 1, so the scroll stays 1 and the cursor goes to row 5, exit.
     */
    private void scrollUp() {
        if (menuType == VIEW_MAIN) {
            if (scrollOffset > firstItemOffset) {
                scrollOffset--;
            } else {
                int offset = currentItems.length - visibleCount;
                scrollOffset = offset >= firstItemOffset ? offset : firstItemOffset;
                selectedIndex = offset >= firstItemOffset ? visibleCount - 1 : currentItems.length - 1;
            }
        } else if (scrollOffset > 0) {
            scrollOffset--;
        } else {
            // For example, settings has 3 items and 3 rows: the offset is 0, so the scroll is 0
            // and the cursor goes to row 2, back.
            int offset = currentItems.length - visibleCount;
            scrollOffset = offset >= 0 ? offset : 0;
            selectedIndex = offset >= 0 ? visibleCount - 1 : currentItems.length - 1;
        }
    }

    private void scrollDown() {
        // Moves the window down while items remain below it; otherwise it wraps to the top with
        // the cursor on row 0. For example, goalText at scroll 20 with 11 rows reaches 31, the
        // length, so it wraps.
        if (scrollOffset + visibleCount < currentItems.length) {
            scrollOffset++;
        } else {
            if (menuType == VIEW_MAIN) {
                scrollOffset = firstItemOffset;
            } else {
                scrollOffset = 0;
            }
            selectedIndex = 0;
        }
    }

    /**
     * Moves within the window first and scrolls or wraps only from the top row.
     */
    private void moveUp() {
        if (selectedIndex > 0) {
            selectedIndex--;
        } else {
            scrollUp();
        }
    }

    private void moveDown() {
        // The rows actually filled are the smaller of visibleCount and the items left after
        // scrollOffset.
        int visible = currentItems.length - scrollOffset >= visibleCount
                ? visibleCount
                : currentItems.length - scrollOffset;

        if (selectedIndex < visible - 1) {
            selectedIndex++;
        } else {
            scrollDown();
        }
    }

    /**
     * The array is rebuilt keeping the other label. Assigning it to both fields changes the shown
     * list at once and keeps the state for later visits.
     */
    public void toggleVibration() {
        vibrationOn = !vibrationOn;

        String[] state = vibrationOn
                ? new String[]{ settingsItems[0], LABEL_VIBRATION_ON, LABEL_BACK }
                : new String[]{ settingsItems[0], LABEL_VIBRATION_OFF, LABEL_BACK };

        settingsItems = state;
        currentItems = state;
    }

    public void toggleSound() {
        soundOn = !soundOn;

        String[] state;
        if (soundOn) {
            state = new String[]{ LABEL_SOUND_ON, settingsItems[1], LABEL_BACK };
            // Plays sound id 3 on enabling and id 0 on disabling; the ids are defined by
            // SoundEffects.
            SoundEffects.playSound(3);
        } else {
            state = new String[]{ LABEL_SOUND_OFF, settingsItems[1], LABEL_BACK };
            SoundEffects.playSound(0);
        }

        settingsItems = state;
        currentItems = state;
    }

    // Accessors shared with the menu thread
    public synchronized void setRequestInProgress(boolean state) {
        // handleInput, MenuThread and TextEntryThread all use these flags; synchronized accessors
        // make each read and write visible across the threads.
        requestRunning = state;
    }

    public synchronized boolean getRequestInProgress() {
        return requestRunning;
    }

    public synchronized void setRequestDone(boolean state) {
        requestDone = state;
    }

    public synchronized boolean getRequestDone() {
        return requestDone;
    }

    public synchronized void setPlayerName(String name) {
        playerName = name;
    }

    public synchronized String getPlayerName() {
        return playerName;
    }

    public synchronized void setRequestStartPending(boolean state) {
        requestStartPending = state;
    }

    public synchronized boolean getRequestStartPending() {
        return requestStartPending;
    }

    /**
     * MenuThread calls this when the fetch completes. It releases the fetcher's thread, picks a
     * view from isFetching and submittingRecord, and always ends by dropping the request.
     */
    public synchronized void showRecordResult() {
        menuType = VIEW_RESULT;

        request.releaseThread();

        // If isFetching reports false, a two-line connection error is shown instead of the reply.
        if (request.isFetching()) {
            if (submittingRecord) {
                parseRecordList(request.getResult());
            } else {
                String result = request.getResult();

                // A submission reply that starts with "INF" counts as accepted; any other reply
                // shows the error.
                if (result.startsWith("INF")) {

                    switch (selectedMode) {
                        case GAME_RELAX:
                            recordScore = standardRecord;
                            modeName = MODE_RELAX;
                            break;
                        case GAME_STANDARD:
                            recordScore = standardRecord;
                            modeName = MODE_STANDARD;
                            break;
                        case GAME_TIMED:
                            recordScore = timedRecord;
                            modeName = MODE_STANDARD_TIMED;
                            break;
                        case GAME_VEGAS:
                            recordScore = vegasRecord;
                            modeName = MODE_VEGAS;
                            break;
                    }

                    // The confirmation lists the mode, the record score and the player name.
                    resultItems = new String[]{ "Wyslano rekord... ", " ", "Rozgrywka:", modeName, " ", "Twój rekord:   " + recordScore, "Gracz:   " + playerName };
                    showMenu(resultItems, VIEW_RESULT, 0, false);
                } else {
                    resultItems = new String[]{ "", "", "", "", "BLĄD", "POŁĄCZENIA" };
                    showMenu(resultItems, VIEW_RESULT, 0, false);
                }
            }
        } else {
            resultItems = new String[]{ "BLĄD", "POŁĄCZENIA" };
            showMenu(resultItems, VIEW_RESULT, 0, false);
        }

        // Once in-progress is cleared, MenuThread no longer touches this field, and the next
        // request creates a new fetcher.
        request = null;
    }

    /**
     * Expects "GMRR-OK", then fields that each end with '=': a first field, the count, then name
     * and score pairs. For example, "GMRR-OK=2=ann=120=bob=95=" gives the rows "ann______120" and
     * "bob______95", followed by eight empty-slot rows.
     */
    public synchronized void parseRecordList(String rawResponse) {
        if (rawResponse != null) {
            String successPrefix = "GMRR-OK";
            String countText = "";
            String playerName = "";
            String score = "";
            int recordCount = 0;

            try {
                // A reply shorter than 7 characters makes substring throw, which the catch turns
                // into the error view.
                if (rawResponse.substring(0, 7).equals(successPrefix)) {
                    rawResponse = rawResponse.substring(rawResponse.indexOf("=") + 1, rawResponse.length());
                    countText = rawResponse.substring(0, rawResponse.indexOf("="));
                    recordCount = Integer.parseInt(countText);
                    // At most 10 entries are read, one for each row.
                    if (recordCount > MAX_TEXT_LINES) {
                        recordCount = MAX_TEXT_LINES;
                    }

                    // The list always has 10 rows; rows without an entry keep the empty-slot text.
                    resultItems = new String[MAX_TEXT_LINES];
                    for (int i1 = 0; i1 < MAX_TEXT_LINES; i1++) {
                        resultItems[i1] = TEXT_EMPTY_SLOT;
                    }
                    rawResponse = rawResponse.substring(rawResponse.indexOf("=") + 1, rawResponse.length());

                    for (int i = 0; i < recordCount; i++) {
                        // This local playerName holds the parsed entry, not the field of the same
                        // name.
                        playerName = rawResponse.substring(0, rawResponse.indexOf("="));
                        rawResponse = rawResponse.substring(rawResponse.indexOf("=") + 1, rawResponse.length());
                        score = rawResponse.substring(0, rawResponse.indexOf("="));
                        rawResponse = rawResponse.substring(rawResponse.indexOf("=") + 1, rawResponse.length());

                        // Underscores pad the name to 9 characters, so scores line up: a 3-letter
                        // name gets 6, and a name of 9 or more letters gets none.
                        resultItems[i] = playerName;

                        // Pad the name to 9 characters before the score
                        for (int letterCount = playerName.length(); letterCount < 9; letterCount++) {
                            resultItems[i] = resultItems[i] + "_";
                        }

                        resultItems[i] = resultItems[i] + score;
                    }
                } else {
                    resultItems = new String[]{ "", "", "", "", "BLĄD", "POŁĄCZENIA" };
                }
            } catch (Exception ex) {
                // A missing '=' or a count that is not a number throws and ends here.
                resultItems = new String[]{ "", "", "", "", "BLĄD", "POŁĄCZENIA" };
            }
        } else {
            resultItems = new String[]{ "", "", "", "", "BLĄD", "POŁĄCZENIA" };
        }

        // Every path ends here, showing resultItems as a static result view.
        showMenu(resultItems, VIEW_RESULT, 0, false);
    }

    /**
     * Run by MenuThread after the loop ends. It nulls the images and every menu array except
     * currentItems and resultItems, so initMenus must rebuild them before the menu is used again.
     */
    private void releaseImages() {
        titleImage = null;
        phoneImage = null;

        mainMenuItems = null;
        startMenuItems = null;
        modeMenuItems = null;
        gameModeItems = null;
        settingsItems = null;
        phoneMenuItems = null;
        helpMenuItems = null;
        waitingItems = null;
        aboutItems = null;
        rulesIntroText = null;
        scoringText = null;
        timedScoringText = null;
        phonePriceText = null;
        controlsText = null;
        goalText = null;
    }

    /**
     * Player name / deal number entry screen
     */
    public static class TextEntryCanvas extends FullCanvas {

        /**
         * Copied from the static size held by FullScreenCanvas.
         */
        public int screenWidth, screenHeight;

        /**
         * Eight slots. A slot is empty only while it holds the emptyChar object itself, because
         * the code compares by reference.
         */
        private Character[] enteredChars;
        private int cursorIndex;
        /**
         * keyLetters[i] are the letters for keyCodes[i]; for example, group 0 is key 2 with "abc".
         */
        private String[] keyLetters = {
            "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
        };
        private int[] keyCodes = {
            Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
            Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9
        };
        /**
         * Found by matching pendingKey in digitKeyCodes, then used to pick the character from
         * digitChars.
         */
        private int digitIndex;
        private char[] digitChars = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
        };
        private int[] digitKeyCodes = {
            Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
            Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9
        };
        /**
         * The key whose letters are being cycled. KEY_STAR means there is none, so the next letter
         * key starts a new letter.
         */
        private int lastKey;
        private Character emptyChar;
        /**
         * Together with letterPosition, this names the letter now in the cursor slot.
         */
        private int letterGroup;
        private int letterPosition;
        /**
         * Scratch char copies used for saving and drawing the entered text.
         */
        private char[] saveChars;
        private char[] displayChars;
        private Image backgroundImage;

        /**
         * Timing for the timer thread. lastKeyTime is set on each letter key and drives the
         * one-second auto-advance.
         */
        long currentTime;
        long lastTimerTime;
        long lastKeyTime;
        /**
         * Loop flag of the timer thread. When it becomes false, the thread acts on pendingKey.
         */
        boolean running;
        private TextEntryThread timerThread;
        /**
         * Handoff flag between threads: keyPressed waits for it to be false before posting a key,
         * and the timer thread applies the key and clears the flag.
         */
        volatile boolean keyPending;
        /**
         * The posted key. After the loop ends, SOFTKEY1 means confirm and SOFTKEY2 means go back.
         */
        int pendingKey;

        /**
         * Cycles from 0 to 5 and controls cursor blinking.
         */
        private int blinkFrame;
        int spareCounter;
        private int startIndex;
        private int bestScore;
        private String modeLabel;
        /**
         * True: digits entered here start a numbered deal. False: letters entered here make a
         * player name.
         */
        private boolean dealNumberMode = false;

        /**
         * The menu that is rebuilt or left when entry ends.
         */
        private final MenuCanvas outerMenu;

        /**
         * Every slot starts as emptyChar, with the cursor at 0 and no letter being cycled. The
         * timer thread starts later, in startTimer.
         */
        public TextEntryCanvas(MenuCanvas parent, boolean dealMode) {
            enteredChars = new Character[8];
            cursorIndex = 0;
            lastKey = Canvas.KEY_STAR;
            emptyChar = new Character('_');
            letterGroup = 0;
            letterPosition = 0;
            saveChars = new char[enteredChars.length];
            displayChars = new char[enteredChars.length];
            running = false;
            keyPending = false;
            pendingKey = KEY_SOFTKEY1;
            blinkFrame = 0;
            spareCounter = 0;

            this.outerMenu = parent;
            dealNumberMode = dealMode;

            screenWidth = FullScreenCanvas.screenWidth;
            screenHeight = FullScreenCanvas.screenHeight;

            for (int index = 0; index < enteredChars.length; index++) {
                enteredChars[index] = emptyChar;
            }
        }

        /**
         * Must run after construction and before the canvas is shown, since it sets running and
         * starts the thread that applies keys.
         */
        public void startTimer() {
            try {
                backgroundImage = Image.createImage("/data/telko.png");
            } catch (Exception ex) {
                // Silently ignore — menu UI works without image
            }

            running = true;
            startIndex = -1;
            timerThread = new TextEntryThread(this);
            timerThread.start();
        }

        /**
         * Draws the soft-key labels, the mode and record, the prompt, the entered text and the
         * blinking cursor.
         */
        public void paint(Graphics graphics) {
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (dealNumberMode) {
                BitmapFont.drawText(graphics, "Rozdaj", 13, 90, false, BitmapFont.ALIGN_LEFT);
            } else {
                BitmapFont.drawText(graphics, LABEL_SEND, 13, 90, false, BitmapFont.ALIGN_LEFT);
            }

            // Nothing entered yet
            if (enteredChars[0] == emptyChar) {
                // Matches keyPressed: with nothing entered the right soft key goes back; otherwise
                // it deletes.
                BitmapFont.drawText(graphics, "Powrót", 115, 90, false, BitmapFont.ALIGN_RIGHT);
            } else {
                BitmapFont.drawText(graphics, "Cofnij", 115, 90, false, BitmapFont.ALIGN_RIGHT);
            }

            // Relax mode gets standardRecord here, but the record line is skipped for relax below.
            switch (outerMenu.selectedMode) {
                case GAME_RELAX:
                    bestScore = outerMenu.standardRecord;
                    modeLabel = MODE_RELAX;
                    break;
                case GAME_STANDARD:
                    bestScore = outerMenu.standardRecord;
                    modeLabel = MODE_STANDARD;
                    break;
                case GAME_TIMED:
                    bestScore = outerMenu.timedRecord;
                    modeLabel = MODE_STANDARD_TIMED;
                    break;
                case GAME_VEGAS:
                    bestScore = outerMenu.vegasRecord;
                    modeLabel = MODE_VEGAS;
                    break;
            }

            BitmapFont.drawText(graphics, "Rozgrywka", 15, 25, true, BitmapFont.ALIGN_LEFT);
            BitmapFont.drawText(graphics, "          " + modeLabel, 15, 35, true, BitmapFont.ALIGN_LEFT);
            // The reference comparison holds because modeLabel is always assigned from one of
            // these constants.
            if (modeLabel != MenuCanvas.MODE_RELAX) {
                String scoreText = "Twój rekord:   " + bestScore;
                BitmapFont.drawText(graphics, scoreText, 15, 45, true, BitmapFont.ALIGN_LEFT);
            }

            if (!dealNumberMode) {
                BitmapFont.drawText(graphics, "Podaj imie:", 15, 55, true, BitmapFont.ALIGN_LEFT);
            } else {
                BitmapFont.drawText(graphics, "Numer rozdania:", 15, 55, true, BitmapFont.ALIGN_LEFT);
            }

            // Empty slots show as '_'.
            for (int charPos = 0; charPos < enteredChars.length; charPos++) {
                displayChars[charPos] = enteredChars[charPos].charValue();
            }

            BitmapFont.drawText(graphics, new String(displayChars), 20, 65, false, BitmapFont.ALIGN_LEFT);

            // The cursor character is drawn with the highlight flag in frames 0 to 2 of every 6,
            // so it shows about 270 ms and hides about 270 ms at 90 ms per frame.
            if (blinkFrame < 3) {
                // Sums the widths of the preceding characters, since glyphWidth gives a width per
                // character.
                int cursorX = 0;
                for (int charPos = 0; charPos < cursorIndex; charPos++) {
                    cursorX += BitmapFont.glyphWidth(displayChars[charPos]);
                }

                BitmapFont.drawText(graphics, new Character(displayChars[cursorIndex]).toString(), 20 + cursorX, 65, true, BitmapFont.ALIGN_LEFT);
            }
        }

        /**
         * Runs on the event thread and hands at most one key at a time to the timer thread.
         */
        public void keyPressed(int keyCode) {
            int gameAction = getGameAction(keyCode);

            if (keyCode == KEY_SOFTKEY1) {
                // Waits until the previous key has been applied, so no key is overwritten.
                while (keyPending) {
                    continue;
                }

                // Confirm does nothing while nothing is entered; otherwise it ends the loop with
                // SOFTKEY1 so the thread saves the input.
                if (enteredChars[cursorIndex] == emptyChar && cursorIndex == 0) {
                    // Nothing to confirm yet
                } else {
                    pendingKey = KEY_SOFTKEY1;
                    running = false;
                }
            } else if (keyCode == KEY_SOFTKEY2) {
                while (keyPending) {
                    continue;
                }

                // With nothing entered, the right soft key ends the loop with SOFTKEY2, which
                // returns to the menu.
                if (cursorIndex == 0 && enteredChars[cursorIndex] == emptyChar) {
                    // Return to the menu when empty
                    if (enteredChars[cursorIndex] != emptyChar && cursorIndex < enteredChars.length - 1) {
                        cursorIndex++;
                    }

                    pendingKey = KEY_SOFTKEY2;
                    running = false;
                } else {
                    // Delete the last character
                    pendingKey = Canvas.KEY_STAR;
                    // Delete is passed as the star key code.
                    keyPending = true;
                }
            } else if ((gameAction == UP && keyCode != Canvas.KEY_NUM2)
                    || (gameAction == DOWN && keyCode != Canvas.KEY_NUM8)
                    || (gameAction == LEFT && keyCode != Canvas.KEY_NUM4)
                    || (gameAction == RIGHT && keyCode != Canvas.KEY_NUM6)) {
                // Navigation keys other than the digit keys delete the last character
                while (keyPending) {
                    continue;
                }
                // Navigation keys that are not also digit keys delete. For example, a joystick
                // left deletes, while key 4 types.
                pendingKey = Canvas.KEY_STAR;
                keyPending = true;
            } else if (keyCode == Canvas.KEY_NUM2
                    || keyCode == Canvas.KEY_NUM3
                    || keyCode == Canvas.KEY_NUM4
                    || keyCode == Canvas.KEY_NUM5
                    || keyCode == Canvas.KEY_NUM6
                    || keyCode == Canvas.KEY_NUM7
                    || keyCode == Canvas.KEY_NUM8
                    || keyCode == Canvas.KEY_NUM9
                    || (dealNumberMode
                        && (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM0))) {
                // Keys 2 to 9 are always accepted, and 0 and 1 only for a deal number. keyCodes
                // has no entry for 0 or 1, and the lookup loops in the thread need a match.
                while (keyPending) {
                    continue;
                }

                pendingKey = keyCode;
                keyPending = true;
            }
        }

        /**
         * Ticks every ~90 ms. On each tick it applies the posted key, auto-advances the cursor,
         * blinks it and repaints; when the loop ends it performs the confirm or back action.
         */
        private static class TextEntryThread extends Thread {

            long elapsed;

            private final TextEntryCanvas entry;

            private TextEntryThread(TextEntryCanvas entry) {
                this.entry = entry;
            }

            public synchronized void run() {
                // Back-dating by 100 ms makes the first sleep 1 ms.
                entry.lastTimerTime = System.currentTimeMillis() - 100;

                while (entry.running) {
                    entry.currentTime = System.currentTimeMillis();

                    elapsed = entry.currentTime - entry.lastTimerTime;

                    try {
                        // Sleeps for the rest of the 90 ms frame, and at least 1 ms.
                        Thread.sleep(90 - elapsed > 1 ? 90 - elapsed : 1);
                    } catch (InterruptedException ex) {
                        // ignore
                    }

                    entry.lastTimerTime = System.currentTimeMillis();
                    entry.blinkFrame++;
                    entry.blinkFrame %= 6;

                    // If key inactive for ~1 second
                    if (entry.lastTimerTime - entry.lastKeyTime > 1000
                            && entry.enteredChars[entry.cursorIndex] != entry.emptyChar
                            && entry.cursorIndex < entry.enteredChars.length - 1) {
                        // After a second without a letter key, with the current slot filled, the
                        // cursor moves on and lastKey resets, so pressing the same key again
                        // starts a new letter instead of cycling. The last slot never advances.
                        entry.lastKey = Canvas.KEY_STAR;
                        entry.cursorIndex++;
                        entry.blinkFrame = 0;
                    }

                    // Applies the key posted by keyPressed.
                    if (entry.keyPending) {
                        entry.blinkFrame = 0;

                        if (!entry.dealNumberMode) {
                            // Multi-tap letter entry
                            if (entry.pendingKey == Canvas.KEY_STAR) {
                                // Deleting a letter: if the slot is filled, the cursor steps
                                // forward and back, clearing the current slot; if it is empty, the
                                // previous slot is cleared. For example, cursor 3 filled clears 3,
                                // and cursor 3 empty moves to 2 and clears it.
                                entry.lastKey = Canvas.KEY_STAR;

                                if (entry.enteredChars[entry.cursorIndex] != entry.emptyChar) {
                                    entry.cursorIndex++;
                                }

                                if (entry.cursorIndex > 0) {
                                    entry.cursorIndex--;
                                }

                                entry.enteredChars[entry.cursorIndex] = entry.emptyChar;
                            } else {
                                // Restarts the one-second wait before auto-advance.
                                entry.lastKeyTime = System.currentTimeMillis();

                                // The same key again cycles within its group. For example,
                                // pressing key 2 four times gives a, b, c, then a.
                                if (entry.lastKey == entry.pendingKey) {
                                    entry.letterPosition++;

                                    if (entry.letterPosition == entry.keyLetters[entry.letterGroup].length()) {
                                        entry.letterPosition = 0;
                                    }

                                    entry.enteredChars[entry.cursorIndex] = new Character(entry.keyLetters[entry.letterGroup].charAt(entry.letterPosition));
                                } else {
                                    // A different key keeps the filled slot and moves on, except
                                    // at the last slot, which is overwritten.
                                    if (entry.enteredChars[entry.cursorIndex] != entry.emptyChar
                                            && entry.cursorIndex < entry.enteredChars.length - 1) {
                                        entry.cursorIndex++;
                                    }

                                    // keyPressed admits only keys that appear in keyCodes here, so
                                    // the search always stops.
                                    for (entry.letterGroup = 0; entry.keyCodes[entry.letterGroup] != entry.pendingKey; entry.letterGroup++) {
                                        continue;
                                    }

                                    entry.letterPosition = 0;
                                    entry.enteredChars[entry.cursorIndex] = new Character(entry.keyLetters[entry.letterGroup].charAt(entry.letterPosition));
                                    entry.lastKey = entry.pendingKey;
                                }
                            }
                        } else {
                            // Each digit has already moved the cursor past itself, so delete
                            // clears the slot behind it; a filled last slot is cleared in place.
                            if (entry.pendingKey == Canvas.KEY_STAR) {
                                if (entry.cursorIndex == entry.enteredChars.length - 1 && entry.enteredChars[entry.cursorIndex] != entry.emptyChar) {
                                    // Last slot filled: clear it in place
                                } else if (entry.cursorIndex > 0) {
                                    entry.cursorIndex--;
                                }

                                entry.enteredChars[entry.cursorIndex] = entry.emptyChar;
                            } else {
                                // After storing the digit the cursor advances at once; at the last
                                // slot, further digits overwrite slot 7.
                                for (entry.digitIndex = 0; entry.digitKeyCodes[entry.digitIndex] != entry.pendingKey; entry.digitIndex++) {
                                    continue;
                                }

                                entry.enteredChars[entry.cursorIndex] = new Character(entry.digitChars[entry.digitIndex]);

                                if (entry.cursorIndex < entry.enteredChars.length - 1) {
                                    entry.cursorIndex++;
                                }
                            }
                        }

                        // Clearing the flag lets keyPressed post the next key.
                        entry.keyPending = false;
                    }

                    entry.repaint();
                }

                entry.repaint();
                entry.serviceRepaints();
                // Released once the final frame has been drawn.
                entry.backgroundImage = null;

                if (entry.pendingKey == KEY_SOFTKEY1) {
                    for (int index = 0; index < entry.enteredChars.length; index++) {
                        entry.saveChars[index] = entry.enteredChars[index].charValue();
                    }

                    // Underscores become spaces and are trimmed. For example, "ann_____" gives
                    // "ann" and "1234____" gives "1234".
                    String input = new String(entry.saveChars).replace('_', ' ').trim();

                    if (!entry.dealNumberMode) {
                        // For a name, the thread stores it, flags the submission, rebuilds the
                        // released menus, shows the waiting view and restarts the menu loop;
                        // MenuThread then builds the request.
                        entry.outerMenu.setPlayerName(input);
                        entry.outerMenu.setRequestStartPending(true);
                        entry.outerMenu.initMenus();
                        entry.outerMenu.showMenu(entry.outerMenu.waitingItems, VIEW_WAITING, 0, false);
                        entry.outerMenu.startMenuLoop();
                    } else {
                        // At most eight digits, so the value fits in a long.
                        long dealNumber = Long.parseLong(input);

                        // Starts the game the same way as a random deal, but with startGame and
                        // the entered deal number.
                        entry.outerMenu.lastMode = entry.outerMenu.selectedMode;
                        entry.outerMenu.midlet.savedGame = new PatienceCanvas(entry.outerMenu.midlet.canvas);
                        entry.outerMenu.midlet.savedGame.initGame();
                        entry.outerMenu.midlet.savedGame.startGame(dealNumber);
                        entry.outerMenu.display.setCurrent(entry.outerMenu.midlet.savedGame);
                    }
                } else if (entry.pendingKey == KEY_SOFTKEY2) {
                    // Going back rebuilds the menus and highlights the entry that opened this
                    // screen: deal number (row 1) or send (row 2).
                    entry.outerMenu.initMenus();

                    if (entry.dealNumberMode) {
                        entry.outerMenu.showMenu(entry.outerMenu.startMenuItems, VIEW_OPTIONS, 1, true);
                    } else {
                        entry.outerMenu.showMenu(entry.outerMenu.phoneMenuItems, VIEW_PHONE, 2, true);
                    }

                    entry.outerMenu.startMenuLoop();
                }
            }
        }
    }

    /**
     * MenuThread — menu animation, input and network loop
     */
    private static class MenuThread extends Thread {

        private final MenuCanvas menu;

        private MenuThread(MenuCanvas menu) {
            this.menu = menu;
        }

        /**
         * Each tick runs the network step, builds a pending submission, handles a queued key,
         * moves the highlight, swaps the background and repaints. After the loop ends, the thread
         * releases the menu data and opens the screen chosen by nextScreen.
         */
        public synchronized void run() {
            // Back-dating by 100 ms makes the first sleep 1 ms.
            menu.lastFrameTime = System.currentTimeMillis() - 100;

            while (menu.running) {
                menu.frameTime = System.currentTimeMillis();
                menu.frameElapsed = menu.frameTime - menu.lastFrameTime;

                try {
                    // Sleeps for whatever is left of frameDelay, and at least 1 ms.
                    Thread.sleep(menu.frameDelay - menu.frameElapsed > 1
                            ? menu.frameDelay - menu.frameElapsed
                            : 1);
                } catch (InterruptedException ex) {
                    // ignore
                }

                menu.lastFrameTime = System.currentTimeMillis();

                // Networking ...
                if (menu.getRequestInProgress()) {
                    // The fetch is started once; later ticks poll it. When isFinished() returns
                    // false the result is shown, and until then the busy text is updated.
                    if (menu.getRequestDone()) {
                        menu.setRequestDone(false);
                        menu.networkTick = 0;
                        menu.request.startFetch();
                    } else if (!menu.request.isFinished()) {
                        menu.setRequestInProgress(false);
                        menu.showRecordResult();
                    } else {
                        menu.networkTick++;

                        // Slot 3 of the waiting list is rewritten at ticks 0, 3 and 6 of every 10.
                        if (menu.networkTick % 10 == 0) {
                            menu.currentItems[3] = MESSAGE_BUSY;
                        } else if (menu.networkTick % 10 == 3) {
                            menu.currentItems[3] = MESSAGE_BUSY_2;
                        } else if (menu.networkTick % 10 == 6) {
                            menu.currentItems[3] = MESSAGE_BUSY_3;
                        }
                    }
                }

                // Picks up the flag set by the name entry thread and builds the submission from
                // the stored name, mode and score.
                if (menu.getRequestStartPending()) {
                    menu.setRequestStartPending(false);
                    // So that showRecordResult reads the reply as a submission confirmation, not a
                    // record list.
                    menu.submittingRecord = false;
                    menu.request = new HttpFetcher(menu.midlet); // MAXX/R/<name>/Pasjans<mode>/<score>

                    switch (menu.selectedMode) {
                        case GAME_STANDARD:
                            menu.recordScore = menu.standardRecord;
                            menu.modeName = MODE_STANDARD;
                            break;
                        case GAME_TIMED:
                            menu.recordScore = menu.timedRecord;
                            menu.modeName = MODE_STANDARD_TIMED;
                            break;
                        case GAME_VEGAS:
                            menu.recordScore = menu.vegasRecord;
                            menu.modeName = MODE_VEGAS;
                            break;
                    }

                    // The request address includes the player name, the mode label and the record
                    // score.
                    menu.request.url = "http://games.studio.example:8080/gamma/req?MAXX/R/" + menu.getPlayerName() + "/Pasjans" + menu.modeName + "/" + menu.recordScore;

                    // Follows the same order as a download: marked unfinished, done before
                    // in-progress.
                    menu.request.setFinished(true);

                    menu.setRequestDone(true);
                    menu.setRequestInProgress(true);
                }

                // Input is handled on this thread, so menu state changes only between repaints.
                if (menu.keyQueued && !menu.keyHandled) {
                    menu.keyHandled = true;
                    menu.handleInput();
                }

                if (menu.inputEnabled) {
                    // Moves 0 to 4, down to -4 and back, one pixel per tick, a 16-tick cycle.
                    menu.highlightOffset += menu.highlightStep;

                    if (menu.highlightOffset == 4) {
                        menu.highlightStep = -1;
                    }
                    if (menu.highlightOffset == -4) {
                        menu.highlightStep = 1;
                    }
                }

                // Background image follows the kind of screen shown
                try {
                    // Loads the title image for list views and the phone image for static views,
                    // dropping the other one.
                    if (menu.inputEnabled && menu.titleImage == null) {
                        menu.titleImage = Image.createImage("/data/title.png");
                        menu.phoneImage = null;
                    } else if (!menu.inputEnabled && menu.phoneImage == null) {
                        menu.titleImage = null;
                        menu.phoneImage = Image.createImage("/data/telko.png");
                    }
                } catch (Exception exc) {
                    // Silently ignore — menu UI works without image
                }

                menu.repaint();
                menu.serviceRepaints();
            }

            // Draws the final state once more before the menu data is released.
            menu.repaint();
            menu.serviceRepaints();

            // Free menu resources before switching screens
            menu.releaseImages();

            // 1 replaces the saved game with a new random deal.
            if (menu.nextScreen == 1) {
                SoundEffects.playSound(0);
                menu.lastMode = menu.selectedMode;
                menu.midlet.savedGame = new PatienceCanvas(menu.midlet.canvas);
                menu.midlet.savedGame.initGame();
                menu.midlet.savedGame.startNewRandomGame();
                menu.display.setCurrent(menu.midlet.savedGame);
            } else if (menu.nextScreen == 2) {
                // 2 opens deal number entry.
                menu.textEntry = new TextEntryCanvas(menu.midlet.canvas, true);
                menu.textEntry.startTimer();
                menu.display.setCurrent(menu.textEntry);
            } else if (menu.nextScreen == 3) {
                // 3 resumes the existing saved game.
                SoundEffects.playSound(0);
                menu.midlet.savedGame.initGame();
                menu.display.setCurrent(menu.midlet.savedGame);
            } else if (menu.nextScreen == 0) {
                // 0 exits the application.
                SoundEffects.playSound(0);
                menu.midlet.destroyApp(true);
                menu.midlet.notifyDestroyed();
            } else if (menu.nextScreen == 12) {
                // 12 opens player name entry for a record submission.
                menu.textEntry = new TextEntryCanvas(menu.midlet.canvas, false);
                menu.textEntry.startTimer();
                menu.display.setCurrent(menu.textEntry);
            }
        }
    }
}
