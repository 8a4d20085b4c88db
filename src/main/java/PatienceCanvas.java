/*
 * Runs a Klondike patience game on a full-screen MIDP canvas. A seeded deck is dealt into seven
 * columns, four foundations, a stock and a waste pile, and keyPressed moves a cursor between these
 * piles, picks cards up, drops them and scores each move by game type. A key picks targetPile from
 * cursorPile, a held run hangs on the pile under the cursor through its child link, and every key
 * ends by copying targetPile into cursorPile and testing for a win. initGame must run before
 * painting, since it loads the images and starts TimerThread, which ticks the clock, charges the
 * timed-mode penalty and ends the game once state leaves play. saveState and loadState share one
 * byte layout, and AutoFinisher and WinAnimation run the endgame on their own threads.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in instance fields shared by the key thread, TimerThread, AutoFinisher and
 * WinAnimation; score and state are changed from more than one of them.
 */
public class PatienceCanvas extends FullScreenCanvas {

  /**
   * paint assigns cursorX inside its pile loops and draws the hand at the value left after them:
   * 108 when a held run hangs on a column, otherwise 54 after the foundation loop.
   */
  public static int cursorY;
  public static int cursorX;

  /**
   * Images are static and shared; initGame loads them and releaseResources sets them to null, so
   * paint depends on initGame having run.
   */
  static Image clockImage = null;
  static Image bottomTableImage = null;
  static Image topTableImage = null;
  static Image handOpenImage = null;
  static Image handClosedImage = null;
  static Image dogImage = null;
  /**
   * Owning menu canvas; it holds the settings flags, the three record scores and the display used
   * to switch screens.
   */
  MenuCanvas app = null;
  TimerThread timerThread = null;
  public int score;
  /**
   * Whole seconds counted before startTime; the shown time is this plus the seconds since
   * startTime, capped at 5999, which prints as 99:59.
   */
  public long elapsedSeconds;
  /**
   * Millisecond clock value taken when TimerThread begins running.
   */
  long startTime;
  public int gameType;
  /**
   * Only ranked games may set a record; startNewRandomGame sets it, and saveState and loadState
   * keep it in bit 8 of the flags byte.
   */
  public boolean rankedGame;
  /**
   * Set the first time isSolved succeeds, so the congratulation message appears once and the star
   * key can start AutoFinisher.
   */
  boolean won;
  /**
   * While true, paint shows the dog image with messageLines instead of the top bar, and the next
   * key only clears it.
   */
  private boolean showingMessage = false;
  private String[] messageLines = null;
  /**
   * Last 10-second mark already charged by TimerThread; it is static, so every instance shares it,
   * and the constructor resets it.
   */
  static long lastPenaltySecond;

  /**
   * Set by TimerThread before its repaint so paint skips the table and redraws only the top bar;
   * paint clears it.
   */
  public boolean timerTick;
  // Stosiki :

  // stos ze zdjetymi ze stolu kartami, z ktorego graczowi
  // udostepniana jest jedna na raz
  private ItemChain stock = new ItemChain();

  // stos z odkrytymi kartami pobranymi ze stosu
  private ItemChain waste = new ItemChain();
  // cztery stosiki kolekcji (fundamenty)
  private ItemChain[] foundations = new ItemChain[4];
  // siedem kolumn na stole
  private ItemChain[] tableau = new ItemChain[7];
  // aktualnie zatrzymane karty ( podczas przenoszenia karty przez uzytkownika )
  private ItemChain heldPile = null;
  /**
   * Pile the held cards came from; dropping on it always succeeds, and it decides how a drop is
   * scored.
   */
  private ItemChain heldSource = null;

  // karta wskazywana przez kursor
  private Card cursorCard = new Card(null);
  /**
   * Pile under the cursor; each key may set targetPile and the end of keyPressed copies it here,
   * so a branch that leaves targetPile alone keeps the cursor in place.
   */
  private ItemChain cursorPile;
  private ItemChain targetPile;
  /**
   * TimerThread keeps looping until state becomes STATE_QUIT, STATE_WIN_ANIMATION or
   * STATE_GAME_OVER.
   */
  public static final int STATE_PLAYING = 1;
  public static final int STATE_AUTO_FINISH = 2;
  public static final int STATE_WIN_ANIMATION = 3;
  public static final int STATE_QUIT = 4;
  public static final int STATE_GAME_OVER = 5;
  public static final int STATE_RECORD_SCREEN = 6;
  public static final int[] HIGH_RANKS = {7, 8, 9, 10, 11, 12, 13 };
  public static final int[] LOW_RANKS = {3, 4, 5, 6 };


  // Komunikaty bledow ruchow
  public static String[] messages;
  /**
   * Undealt cards occupy deck[0..deckCount-1]; drawCard takes cards out of this range.
   */
  Card[] deck;
  int deckCount;
  /**
   * Seeded in buildDeck and used only by drawCard, so the same seed always gives the same deal.
   */
  Random random;
  /**
   * Height in pixels of the status bar; the table and piles are drawn below it.
   */
  public int topBarHeight;
  /**
   * Extra scroll added after scrollY is computed; keyPressed resets it to 0 on every key.
   */
  int scrollAdjust;
  /**
   * Vertical offset for all piles, recomputed on each full paint; it is clamped to 0 or less
   * before scrollAdjust is added.
   */
  int scrollY;
  /**
   * Set when a card is picked from the waste or a column and cleared by any arrow move; while set,
   * a second select on a single held card sends it to a foundation.
   */
  boolean pickedFromWaste;
  int state;


  /**
   * Sets counters and flags only; piles are filled by startGame or loadState, and images are
   * loaded by initGame.
   */
  public PatienceCanvas(MenuCanvas app) {
    this.app = app;
    pickedFromWaste = false;
    state = STATE_PLAYING;
    scrollAdjust = 0;
    scrollY = 0;
    timerTick = false;
    elapsedSeconds = 0;
    gameType = app.lastMode;

    topBarHeight = 11;
    // Vegas starts 52 below zero and counts in PLN.
    score = (gameType == MenuCanvas.GAME_VEGAS) ? -52 : 0;
    won = false;
    rankedGame = false;
    lastPenaltySecond = 0;
  }

  /**
   * Fills the move-error texts, loads the card and table images and starts TimerThread; each call
   * starts a new timer thread.
   */
  public void initGame() {
    // Etykiety wkladane do tablicy.

    messages = new String[11];
    // The index matches the code passed to showError: 0 for a non-ace on an empty foundation, 1 to
    // 3 for foundation symbol or rank, 4 for a non-king on an empty column, 5 to 8 for column
    // moves, 9 for a drop on the waste and 10 for Vegas recycling.
    messages[0] = "Pierwsz\u0105 kart\u0105 musi \nby\u0107 AS!";
    messages[1] = "Karta musi by\u0107 tego \nsamego koloru!";
    messages[2] = "Karta musi by\u0107 tego \nsamego koloru!";
    messages[3] = "Karta musi by\u0107 jeden " + "\nstopie\u0144 wy\u017csza!";
    messages[4] = "Mo\u017cesz tu po\u0142o\u017cy\u0107 " + "\nwy\u0142\u0105cznie KR\u00d3LA!";
    messages[5] = "Nie mo\u017cna k\u0142a\u015b\u0107 na " + "\nkart\u0119 zakryt\u0105!";
    messages[6] = "Karta musi mie\u0107\nprzenciwny kolor!";
    messages[7] = "Karta musi mie\u0107" + "\nprzeciwny kolor!";
    messages[8] = "Karta musi by\u0107 jeden "
            + "\nstopie\u0144 ni\u017csza!";
    messages[9] = "Nie mo\u017cna tutaj" + "\ndok\u0142ana\u0107 kart!";
    messages[10] = "W\u0142\u0105czony tryb Vegas!";

    Card.loadImages();

    Image tmp = null;

    // An IOException is swallowed, and the images not yet loaded stay as they were.
    try {

      tmp = Image.createImage("/data/stol.png");

      // The background is cut into a strip topBarHeight rows tall and the rest; the lower image
      // draws the same picture shifted up by topBarHeight so the two join, and a timer repaint can
      // redraw only the strip.
      topTableImage = Image.createImage(screenWidth, topBarHeight);
      topTableImage.getGraphics().drawImage(tmp, 0, 0, Graphics.TOP | Graphics.LEFT);

      bottomTableImage = Image.createImage(screenWidth, screenHeight - topBarHeight);
      bottomTableImage.getGraphics().drawImage(tmp, 0, -topBarHeight, Graphics.TOP | Graphics.LEFT);

      tmp = null;

      // Utworzenie kursora oraz tla
      handClosedImage = Image.createImage("/data/lapa_trzymajaca.png");
      handOpenImage = Image.createImage("/data/lapa_pokazujaca.png");
      dogImage = Image.createImage("/data/piesek_z_chmurka.png");
      clockImage = Image.createImage("/data/zegareczek.png");
    } catch (IOException e) {
    }
    // The timer starts here, not in startGame, so startTime is taken when initGame runs.
    timerThread = new TimerThread();
    timerThread.start();
  }

  /**
   * Frees images and texts before the menu returns; sound 0 plays unconditionally and sound 3 only
   * with sound on.
   */
  private void releaseResources() {
    Card.releaseImages();
    SoundEffects.playSound(0);
    for (int i = 0; i < 11; i++) {
      messages[i] = null;
    }
    handOpenImage = null;
    dogImage = null;
    handClosedImage = null;
    bottomTableImage = null;
    clockImage = null;
    topTableImage = null;
    if (app.soundOn) {
      SoundEffects.playSound(3);
    }
  }

  /**
   * Resets the random source and makes 4 × 13 = 52 cards in a fixed order; shuffling happens
   * later, one card at a time, in drawCard.
   */
  private void buildDeck(long seed) {
    random = new Random(seed);
    deck = new Card[52];
    deckCount = 0;

    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 13; j++) {
        deck[deckCount++] = new Card(i, j, true);
      }
    }
  }

  // Losowo zdejmuje jedna karte z talii

  private Card drawCard() {
    // An empty deck returns null, which ends the stock loop in startGame.
    if (deckCount == 0) {
      return null;
    }

    // nextInt() % deckCount lies between -(deckCount-1) and deckCount-1, and Math.abs maps it into
    // 0..deckCount-1; for example -107 % 52 = -3 gives index 3.
    int index = Math.abs(random.nextInt() % deckCount);
    Card card = deck[index];
    // The last undealt card fills the gap, so undealt cards stay packed at the front without
    // shifting.
    deck[index] = deck[deckCount - 1];
    deckCount--;

    return card;
  }

  /**
   * A fresh random seed makes a new deal, and the game is marked ranked, unlike a direct call to
   * startGame with a chosen seed.
   */
  public void startNewRandomGame() {
    rankedGame = true;
    startGame(new Random().nextLong());
  }

  /**
   * Deals from the seeded deck: column i gets i + 1 cards, 28 cards in all, the other 24 go to the
   * stock, and the cursor starts on the stock.
   */
  public void startGame(long seed) {
    pickedFromWaste = false;
    state = STATE_PLAYING;
    scrollAdjust = 0;
    scrollY = 0;
    buildDeck(seed);

    // Siedem kolumn na stole
    for (int i = 0; i < 7; i++) {
      tableau[i] = new ItemChain();
    }
    // Cztery fundamenty
    for (int i = 0; i < 4; i++) {
      foundations[i] = new ItemChain();
    }
    for (int i = 0; i < 7; i++) {
      for (int j = 0; j < i + 1; j++) {
        Card card = drawCard();
        // j != i leaves every card but the last face down; column 3, for example, gets four cards
        // with three face down.
        card.faceDown = (j != i);
        tableau[i].addItem(card);
      }
    }
    Card card;
    while ((card = drawCard()) != null) {
      stock.addItem(card);
    }

    cursorPile = stock;
    targetPile = stock;

    stock.setLastLocked(true);
    heldPile = null;
    heldSource = null;
  }

  /**
   * A full paint redraws the table, piles and hand; a timer tick skips the table and draws only
   * the top bar or the message.
   */
  protected void paint(Graphics g) {
    int lastOffset;
    int k;


    if (!timerTick) {
      g.drawImage(bottomTableImage, 0, topBarHeight, Graphics.TOP
              | Graphics.LEFT);

      g.setColor(0x000000);

      scrollY = 0;

      // k ends at 7 when the cursor is not on a column, and scrolling is then skipped.
      for (k = 0; k < tableau.length; k++) {
        if (cursorPile == tableau[k]) {
          break;
        }
      }
      if (k != tableau.length) {
        if (heldPile == null) {
          // With nothing held, scroll only when the column plus one card height and an 8-pixel
          // margin overflows the area below the bar; the offset first brings the cursor card's
          // bottom into view, then shows up to 32 more pixels of the column below it.
          if (getHeight() - topBarHeight
                  - (cursorPile.measureHeight() + Card.CARD_HEIGHT
                  + 10 - 2) < 0) {
            scrollY += getHeight() - topBarHeight
                    - (cursorPile.offsetOf(cursorCard) + Card.CARD_HEIGHT
                    + 10 - 2);

            if (cursorPile.measureHeight() - cursorPile.offsetOf(cursorCard) > 32) {
              scrollY -= 32;
            } else {
              scrollY -= (cursorPile.measureHeight() - cursorPile.offsetOf(cursorCard));
            }
          }
        } else {

          // While holding, the held run is drawn below the column starting at lastOffset, which is
          // 29 pixels plus the column height; the view scrolls so the whole run fits or, if the
          // run alone is taller than the area, so its start lands CARD_HEIGHT + 10 pixels down.
          lastOffset = 34 + cursorPile.measureHeight() - 5;

          if (lastOffset + (cursorPile.child.measureHeight() + Card.CARD_HEIGHT) > getHeight() - topBarHeight) {
            if (cursorPile.child.measureHeight() + Card.CARD_HEIGHT > getHeight() - topBarHeight) {

              scrollY += -lastOffset + Card.CARD_HEIGHT + 10;
            } else {
              scrollY += -(lastOffset + (cursorPile.child.measureHeight() - (getHeight() - topBarHeight)));
            }
          }
        }
      }
      // Clamping to 0 keeps the view from scrolling past the top; scrollAdjust is added after the
      // clamp.
      scrollY = Math.min(scrollY, 0);
      scrollY += scrollAdjust;
      // holding is true when any pile has a child, which is where keyPressed hangs the held run;
      // it picks the closed or open hand image.
      boolean holding = false;
      for (int i = 0; i < 7; i++) {
        PatienceCanvas.cursorX = i * 18;
        if (tableau[i].child != null) {
          holding = true;
        }
      }

      if (!holding) {
        for (int i = 3; i >= 0; i--) {
          PatienceCanvas.cursorX = 126 - (4 - i) * 18;
          if (foundations[i].child != null) {
            holding = true;
          }
        }
      }

      if (!holding) {
        if (stock.child != null) {
          holding = true;
        }
      }

      if (!holding) {
        if (waste.child != null) {
          holding = true;
        }
      }

      // Top row layout: stock at x 0, waste at 18 and foundations at 54, 72, 90 and 108; columns
      // sit one card height plus 5 pixels lower at i × 18, so foundation i lines up above column i
      // + 3.
      stock.drawLast(g, 0, 1 + 1 + scrollY + topBarHeight);
      waste.drawLast(g, 16 + 2, 1 + 1 + scrollY + topBarHeight);

      for (int i = 0; i < 4; i++) {
        foundations[i].drawLast(g, 126 - (4 - i) * 18, 1 + 1 + scrollY + topBarHeight);
      }

      for (int i = 0; i < 7; i++) {
        tableau[i].drawChain(g, i * 18, 1 + 1 + scrollY + Card.CARD_HEIGHT + 5 + topBarHeight);
      }

      if (holding) {
        g.drawImage(handClosedImage, PatienceCanvas.cursorX, PatienceCanvas.cursorY, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(handOpenImage, PatienceCanvas.cursorX, PatienceCanvas.cursorY, Graphics.TOP | Graphics.LEFT);
      }
    }
    // Cleared after every paint so the next key repaint draws the table again.
    timerTick = false;

    if (!showingMessage) {
      g.drawImage(topTableImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      // Relax games show no score or clock.
      if (gameType != MenuCanvas.GAME_RELAX) {
        drawStatus(g);
      }
    } else {
      g.drawImage(dogImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // The title goes at y 10 and the text at y 25.
      if (messageLines[0] != null) {
        BitmapFont.drawText(g, messageLines[0], 6, 10, true, BitmapFont.ALIGN_LEFT);
      }
      if (messageLines[1] != null) {
        BitmapFont.drawText(g, messageLines[1], 6, 25, false, BitmapFont.ALIGN_LEFT);
      }
    }
  }

  /**
   * Prints the score right-aligned ending at x 34, then the unit label at x 36, PLN in Vegas and
   * PKT otherwise; timed games also show the clock and its icon near the right edge.
   */
  public void drawStatus(Graphics graphics) {
    if (gameType == MenuCanvas.GAME_VEGAS) {
      BitmapFont.drawText(graphics, "PLN", 36, 1, true, BitmapFont.ALIGN_LEFT);
    } else {
      BitmapFont.drawText(graphics, "PKT", 36, 1, true, BitmapFont.ALIGN_LEFT);
    }

    if (gameType == MenuCanvas.GAME_TIMED) {
      // The local shadows the field and adds the running seconds without storing them; 125 s
      // prints 2:05, since 125 / 60 = 2 and the remaining 5 splits into the digits 0 and 5.
      long elapsedSeconds = Math.min(this.elapsedSeconds + (new Date().getTime() - startTime) / 1000, 5999);
      BitmapFont.drawText(graphics, elapsedSeconds / 60 + ":" + (elapsedSeconds % 60 / 10) + "" + (elapsedSeconds % 60 % 10), getWidth() - 40, 1, true, BitmapFont.ALIGN_LEFT);
      graphics.drawImage(clockImage, getWidth() - 55, 0, Graphics.TOP | Graphics.LEFT);
    }

    BitmapFont.drawText(graphics, score + "", 34, 1, true, BitmapFont.ALIGN_RIGHT);
  }

  /**
   * Runs one branch for the kind of pile under the cursor, whether stock, waste, a foundation or a
   * column; the branch may pick up, drop or set targetPile, and the tail then moves the cursor,
   * marks its card and checks for a win or a finished game before repainting.
   */
  public void keyPressed(int keyCode) {
    // Zamiana klawiszy kierunkowych na klawisze numeryczne
    switch (keyCode) {
      case KEY_RIGHT_ARROW:
        keyCode = Canvas.KEY_NUM6;
        break;
      case KEY_LEFT_ARROW:
        keyCode = Canvas.KEY_NUM4;
        break;
      case KEY_DOWN_ARROW:
        keyCode = Canvas.KEY_NUM8;
        break;
      case KEY_UP_ARROW:
        keyCode = Canvas.KEY_NUM2;
        break;
      case KEY_SEND:
        keyCode = Canvas.KEY_NUM5;
        break;
    }


    // Keys are ignored while AutoFinisher moves cards.
    if (state == STATE_AUTO_FINISH) {
      return;
    }
    // Star starts the auto finish only after isSolved has set won, and never in the timed mode.
    if (gameType != MenuCanvas.GAME_TIMED && state != STATE_AUTO_FINISH && won && keyCode == Canvas.KEY_STAR) {
      state = STATE_AUTO_FINISH;
      showingMessage = false;
      new Thread(new AutoFinisher()).start();
      return;
    }

    // On the game-over and record screens any key returns to the menu.
    if (state == STATE_RECORD_SCREEN || state == STATE_GAME_OVER) {
      releaseResources();
      showingMessage = false;
      app.initMenus();
      app.startMenuLoop();
      return;
    }
    switch (keyCode) {
      // Soft keys fold the running seconds into elapsedSeconds and set STATE_QUIT; TimerThread
      // sees that state and ends the game, while this key still runs the code below.
      case KEY_SOFTKEY1:
      case KEY_SOFTKEY2:
        elapsedSeconds += (new Date().getTime() - startTime) / 1000;
        elapsedSeconds = Math.min(elapsedSeconds, 5999);
        state = STATE_QUIT;

        break;
    }

    scrollAdjust = 0;

    // A key while a message is shown only dismisses it and is not used as a move.
    if (showingMessage) {
      showingMessage = false;
      repaint();
      serviceRepaints();
      return;
    }

    cursorPile.setAllLocked(false);

    // Resetowanie flagi przy przeniesieniu kursora
    if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM2
            || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6) {
      pickedFromWaste = false;
    }

    if (cursorPile == stock) {
      switch (keyCode) {
        case KEY_SEND:
        case Canvas.KEY_NUM5:
          // count includes a base entry at index 0, so more than 1 means the stock still has a
          // card to turn.
          if (stock.count > 1) {
            Card card = stock.removeLast();
            card.faceDown = false;
            waste.addItem(card);
            // Wybieranie karty ze stosu
            if (app.soundOn) {
              SoundEffects.playSound(1);
            }
          } else {
            if (gameType == MenuCanvas.GAME_VEGAS) {
              showError(10);
              break;
            }

            // Cards go back one at a time from the waste top, so the card turned first ends on top
            // of the stock and later turns repeat the same order; c - 1 leaves the base entry in
            // place.
            int c = waste.count;
            for (int i = 0; i < c - 1; i++) {
              Card card = waste.removeLast();
              card.faceDown = true;
              stock.addItem(card);
            }

            // Recycling costs 100 only when at least one card moved back. Vegas never
            // recycles and shows message 10 instead.
            if (c > 1) {
              score -= 100;
            }
          }
          break;
        // Left wraps to the last foundation, right goes to the waste and down to the first column.
        case Canvas.KEY_NUM4:
          targetPile = foundations[3];
          break;
        case Canvas.KEY_NUM6:
          targetPile = waste;
          break;
        case Canvas.KEY_NUM8:
          targetPile = tableau[0];
          break;
      }

      // The cursor lands on the top entry of the chosen pile, which is the base entry when that
      // pile is empty.
      cursorCard = targetPile.items[targetPile.count - 1];
    }

    if (cursorPile == waste) {
      switch (keyCode) {
        case KEY_SEND:
        case Canvas.KEY_NUM5:
          // Podniesienie karty, jesli odpadki nie sa puste
          if (heldPile == null && !waste.items[waste.count - 1].equals(Card.EMPTY)) {
            pickedFromWaste = true;
            heldSource = waste;
            // wrapLast moves the top card into a new held pile; the code treats a held count of 2
            // as one card plus its base entry.
            heldPile = waste.wrapLast();
            heldPile.setAllLocked(true);
            if (app.soundOn) {
              SoundEffects.playSound(1);
            }
            break;
          }
          // Ponowne wybranie pojedynczej karty przenosi ja na fundament
          if (pickedFromWaste && heldPile.count == 2 && heldSource == waste
                  && findFoundation(heldPile.items[heldPile.count - 1]) != null) {
            // This is the same double-press rule for the waste. It scores 10, or 5 in Vegas.
            pickedFromWaste = false;
            // The waste's child link is cleared before the card goes to the foundation, so the
            // waste no longer carries a held run.
            waste.child = null;
            heldPile.setAllLocked(false);
            findFoundation(heldPile.items[heldPile.count - 1]).addAll(heldPile);
            heldPile = null;
            heldSource = null;
            cursorCard = waste.items[waste.count - 1];
            score += (gameType == MenuCanvas.GAME_VEGAS) ? 5 : 10;
            if (app.soundOn) {
              SoundEffects.playSound(5);
            }
            break;
          }
          // Odlozenie karty z powrotem na odpadki
          if (heldPile != null && heldSource == waste) {
            // Reached only when the double select did not apply, for example with no fitting
            // foundation or after an arrow move cleared pickedFromWaste.
            waste.child = null;
            waste.addAll(heldPile);
            waste.setAllLocked(false);
            heldPile = null;
            heldSource = null;
            if (app.soundOn) {
              SoundEffects.playSound(4);
            }
            break;
          }
          // Cards held from another pile cannot be dropped on the waste.
          if (heldPile != null && heldSource != waste) {
            showError(9);
          }

          break;

        // Jumping to the stock is allowed only with empty hands, since the stock takes no drops.
        case Canvas.KEY_NUM0:
          if (heldPile == null) {
            targetPile = stock;
          }
          break;
        case Canvas.KEY_NUM4:
          if (heldPile == null) {
            // Idz do stosu

            targetPile = stock;
          } else {
            // With cards held, the move skips the stock and wraps to the last foundation.
            targetPile = foundations[3];
          }
          break;
        case Canvas.KEY_NUM6:
          targetPile = foundations[0];
          break;
        case Canvas.KEY_NUM8:
          targetPile = tableau[1];
          break;
      }

      // Przeniesienie trzymanych kart razem z kursorem
      if (heldPile != null) {
        cursorPile.child = null;

        targetPile.child = heldPile;

        cursorCard = null;
      } else {
        cursorCard = targetPile.items[targetPile.count - 1];
      }
    }

    // Kursor na jednym z fundamentow
    int cursorIndex;
    // cursorIndex ends at 4 when the cursor is not on a foundation.
    for (cursorIndex = 0; cursorIndex < foundations.length; cursorIndex++) {
      if (cursorPile == foundations[cursorIndex]) {
        break;
      }
    }

    if (cursorIndex != foundations.length) {
      switch (keyCode) {
        case KEY_SEND:
        case Canvas.KEY_NUM5:

          ItemChain foundation = foundations[cursorIndex];

          if (heldPile == null) {

            // Jesli fundament nie jest pusty
            if (!foundation.items[foundation.count - 1].equals(Card.EMPTY)) {
              heldSource = foundations[cursorIndex];
              heldPile = foundations[cursorIndex].wrapLast();
              heldPile.setAllLocked(true);
              if (app.soundOn) {
                SoundEffects.playSound(1);
              }
            }

          } else if (heldPile != null
                  && (heldSource == foundations[cursorIndex] || canMove(
                  cursorPile, heldPile))) {
            
            
            // Jesli karta pochodzi z fundamentu, to nie
            // doliczaj punktow
            boolean fromFoundation = false;
            // Moves between foundations score nothing; a card from the waste or a column scores
            // 10, or 5 in Vegas.
            for (int i = 0; i < foundations.length; i++) {
              if (heldSource == foundations[i]) {
                fromFoundation = true;
              }
            }
            if (!fromFoundation) {
              score += (gameType == MenuCanvas.GAME_VEGAS) ? 5 : 10;
            }

            // The child link is cleared before the cards are added, so the foundation no longer
            // carries a held run.
            foundations[cursorIndex].child = null;
            foundations[cursorIndex].addAll(heldPile);
            waste.setAllLocked(false);
            heldPile = null;
            heldSource = null;

            if (app.soundOn) {
              if (fromFoundation) {
                SoundEffects.playSound(4);
              } else {
                SoundEffects.playSound(5);
              }
            }
          }
          break;
        case Canvas.KEY_NUM0:
          if (heldPile == null) {
            targetPile = stock;
          }
          break;
        case Canvas.KEY_NUM4:
          // Przesuniecie w lewo
          targetPile = 0 == cursorIndex ? waste : foundations[cursorIndex - 1];
          break;
        case Canvas.KEY_NUM6:
          // Przesuniecie w prawo
          if (heldPile == null) {
            targetPile = 3 == cursorIndex ? stock
                    : foundations[cursorIndex + 1];
          } else {
            targetPile = 3 == cursorIndex ? waste
                    : foundations[cursorIndex + 1];
          }

          break;
        case Canvas.KEY_NUM8:
          // A tu go wysylam na dol
          // 3 to odleglosc pomiedzy tablami tableau a fundamentami foundation
          targetPile = tableau[cursorIndex + 3];
          break;
      }

      // Przeniesienie trzymanych kart razem z kursorem
      if (heldPile != null) {
        cursorPile.child = null;

        targetPile.child = heldPile;

        cursorCard = null;
      } else {
        cursorCard = targetPile.items[targetPile.count - 1];
      }
    }

    // Teraz sprawdzic czy kursor nie jest na ktorejs z kolumn

    for (cursorIndex = 0; cursorIndex < tableau.length; cursorIndex++) {
      if (cursorPile == tableau[cursorIndex]) {
        break;
      }
    }

    // cursorIndex ends at 7 when the cursor is not on a column.
    if (cursorIndex != tableau.length) {
      switch (keyCode) {
        case KEY_SEND:
        case Canvas.KEY_NUM5:
          if (heldPile == null) {
            // A select flips a face-down cursor card; otherwise it picks up the cursor card and
            // every card below it.
            if (!cursorCard.equals(Card.EMPTY)) {
              // Odkrycie zakrytej karty
              if (cursorCard.faceDown) {
                cursorCard.faceDown = false;
                // Punkty za odkrycie karty
                if (gameType != MenuCanvas.GAME_VEGAS) {
                  score += 5;
                }
                if (app.soundOn) {
                  SoundEffects.playSound(5);
                }
              } else {

                // Lub poprostu wybierz

                Card card = cursorPile.firstPending();

                // Pierwsze wybranie pierwszej odkrytej karty dluzszego
                // ciagu tylko zwija stos
                if (cursorCard.equals(card)
                        && !card.equals(cursorPile.items[cursorPile.count - 1])
                        && !card.next().equals(
                        cursorPile.items[cursorPile.count - 1])) {
                  // Reached when the cursor is on the first face-up card with at least two cards
                  // after it; the first select only collapses the column, and the next select
                  // falls through and picks the run up.
                  if (!cursorPile.collapsed) {
                    cursorPile.collapsed = true;
                    break;
                  }
                }

                // Set here too, so selecting a single picked-up column card again sends it to a
                // foundation.
                pickedFromWaste = true;
                cursorPile.collapsed = false;

                heldSource = tableau[cursorIndex];
                // splitChild detaches the cursor card and every card below it as the held run.
                heldPile = tableau[cursorIndex].splitChild(cursorCard);
                heldPile.setAllLocked(true);
                if (app.soundOn) {
                  SoundEffects.playSound(1);
                }
              }
            }
            // Trzymanie karty
          } else {

            // Ponowne wybranie pojedynczej karty przenosi ja na fundament
            if (pickedFromWaste && heldPile.count == 2) {
              if (heldSource == tableau[cursorIndex] && findFoundation(heldPile.items[heldPile.count - 1]) != null) {
                pickedFromWaste = false;
                tableau[cursorIndex].child = null;
                heldPile.setAllLocked(false);
                findFoundation(heldPile.items[heldPile.count - 1]).addAll(heldPile);
                heldPile = null;
                heldSource = null;
                // The cursor returns to the column's new top card, the one that lay under the
                // moved card.
                cursorCard = tableau[cursorIndex].items[tableau[cursorIndex].count - 1];
                score += (gameType == MenuCanvas.GAME_VEGAS) ? 5 : 10;
                if (app.soundOn) {
                  SoundEffects.playSound(5);
                }
                break;
              }
            } // Czy mozesz przerzucic kartami
            // Dropping on the source column always succeeds, which simply puts the cards back.
            // Waste to column scores 5 except in Vegas. A card taken back from a foundation
            // costs 15, or 5 in Vegas.
            if (heldSource == tableau[cursorIndex]
                    || canMove(tableau[cursorIndex], heldPile)) {

              // Karta z odpadkow daje punkty
              if (heldSource == waste && gameType != MenuCanvas.GAME_VEGAS) {
                score += 5;
                if (app.soundOn) {
                  SoundEffects.playSound(5);
                }
              } else {
                if (app.soundOn) {
                  SoundEffects.playSound(4);
                }
                // Jesli z fundamentow na kolumny, to odejmij pkt.
                if (heldSource == foundations[0]
                        || heldSource == foundations[1]
                        || heldSource == foundations[2]
                        || heldSource == foundations[3]) {
                  score -= (gameType == MenuCanvas.GAME_VEGAS) ? 5 : 15;
                }
              }

              // The child link is cleared before the run is added, then the cursor moves to the
              // column's new top card; if canMove failed, the run stays held and the error has
              // already been shown.
              tableau[cursorIndex].child = null;
              tableau[cursorIndex].addAll(heldPile);
              heldPile = null;
              heldSource = null;
              cursorCard = tableau[cursorIndex].items[tableau[cursorIndex].count - 1];
              tableau[cursorIndex].setAllLocked(false);
            }
          }
          break;

        // Jumping to the stock is allowed only with empty hands, and the column is expanded first.
        case Canvas.KEY_NUM0:
          if (heldPile == null) {
            targetPile = stock;
            cursorPile.collapsed = false;
            cursorCard = targetPile.items[targetPile.count - 1];
          }
          break;
        case Canvas.KEY_NUM2:

          // With an expanded column whose countPending() is above 2, up from the last card jumps
          // to the first face-up card instead of stepping one card.
          if (heldPile == null) {
            // Ruch w gore po kartach kolumny; z ostatniej karty dluzszego
            // ciagu skok do pierwszej odkrytej
            if (cursorPile.collapsed
                    || cursorPile.countPending() <= 2
                    || !cursorCard.equals(cursorPile.items[cursorPile.count - 1])) {

              // When previous returns the same card the cursor is at the column's first card and
              // leaves for the top row: column 0 goes to the stock, 1 and 2 to the waste, and 3 to
              // 6 to the foundation above them.
              Card card = cursorCard.previous();
              if (card == cursorCard) {
                cursorPile.collapsed = false;

                switch (cursorIndex) {
                  case 0:
                    targetPile = stock;
                    break;
                  case 1:
                  case 2:
                    targetPile = waste;
                    break;
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                    targetPile = foundations[cursorIndex - 3];
                    break;
                }

                cursorCard = targetPile.items[targetPile.count - 1];
                break;
              }

              cursorCard = card;
            } else {

              // Inaczej przejdz do pierwszej odkrytej karty w stosie

              cursorCard = cursorPile.firstPending();
            }
          } else {
            // Pojedyncza trzymana karta moze isc w gore
            if (heldPile.count == 2) {
              cursorPile.collapsed = false;
              // Only a single held card may move up, to the waste from columns 0 to 2 or to
              // foundation index - 3 from columns 3 to 6; a longer run stays where it is.
              if (cursorIndex >= 0 && cursorIndex <= 2) {
                targetPile = waste;
              } else {
                targetPile = foundations[cursorIndex - 3];
              }
              cursorPile.child = null;

              targetPile.child = heldPile;
            }
          }
          break;
        case Canvas.KEY_NUM6:

          cursorPile.collapsed = false;

          // Right wraps from column 6 to column 0, and a held run moves with the cursor.
          targetPile = tableau[(cursorIndex == 6 ? 0 : cursorIndex + 1)];

          if (heldPile == null) {
            cursorCard = targetPile.items[targetPile.count - 1];
          } else {
            cursorPile.child = null;

            targetPile.child = heldPile;
          }
          break;
        case Canvas.KEY_NUM8:

          // Down steps one card, except that with an expanded column whose countPending() is above
          // 2 the first face-up card jumps straight to the last card.
          if (heldPile == null) {

            // Rozwijak.
            if (cursorPile.collapsed
                    || cursorPile.countPending() <= 2
                    || !cursorCard.equals(cursorPile.firstPending())) {

              cursorCard = cursorCard.next();
            } else {
              cursorCard = cursorPile.items[cursorPile.count - 1];
            }
          }
          break;
        case Canvas.KEY_NUM4:
          cursorPile.collapsed = false;

          // Left wraps from column 0 to column 6.
          targetPile = tableau[(cursorIndex == 0 ? 6 : cursorIndex - 1)];
          if (heldPile == null) {
            cursorCard = targetPile.items[targetPile.count - 1];
          } else {
            cursorPile.child = null;

            targetPile.child = heldPile;
          }
          break;
      }
    }

    // Commits the move chosen above.
    cursorPile = targetPile;

    if (heldPile == null) {
      // Marks the card under the cursor; while holding there is no cursor card.
      cursorCard.selected = true;
    }

    if (gameType != MenuCanvas.GAME_TIMED && state == STATE_PLAYING && !won
            && isSolved()) {
      // This shows the dialog saying "You won, now you can press the
      // auto finish"
      showMessage("Gratulacje",
              "Pasjans mo\u017cna uzna\u0107\nza zako\u0144czony.\nWci\u015bni\u0119cie gwiazdki (*) "
              + "\nspowoduje automatycz-\nne doko\u0144czenie\nuk\u0142adania.");
      // won stops this check from showing the message again on later keys.
      won = true;
    }
    // Relax plays the win animation; the other types show the final score.
    if (isDeadlocked()) {
      // isDeadlocked returns true once nothing is held and the columns, stock and waste are all
      // empty.
      if (gameType == MenuCanvas.GAME_RELAX) {
        WinAnimation winAnimation = new WinAnimation();
        app.display.setCurrent(winAnimation);
        new Thread(winAnimation).start();
      } else {
        showFinishMessage();
      }
    }

    repaint();
    serviceRepaints();
  }

  /**
   * Builds the win text, updates the matching record for ranked games and sets STATE_GAME_OVER,
   * which stops TimerThread so the next key returns to the menu; a standard score of 430, for
   * example, shows 430 + 100 = 530.
   */
  private void showFinishMessage() {
    int finalScore = score;
    // The 100-point finish bonus applies to standard and timed games only. The message lists
    // score, the bonus and then finalScore.
    if (gameType == MenuCanvas.GAME_STANDARD || gameType == MenuCanvas.GAME_TIMED) {
      finalScore += 100;
    }

    if (app.soundOn) {
      SoundEffects.playSound(6);
    }

    String msg = "Uda\u0142o Ci si\u0119 uko\u0144czy\u0107\npasjansa !\nRazem: "
            + score + (gameType == MenuCanvas.GAME_VEGAS ? " PLN" : " pkt");

    if (gameType == MenuCanvas.GAME_TIMED || gameType == MenuCanvas.GAME_STANDARD) {
      msg += " + bonus\nza zako\u0144czenie 100 pkt\n";
    }

    if (gameType != MenuCanvas.GAME_VEGAS) {
      msg += "= " + finalScore + " pkt.";
    }

    // Vegas shows no bonus or total line; only a result above 0 wins the bet and can set a record.
    if (gameType == MenuCanvas.GAME_VEGAS) {
      if (finalScore > 0) {
        msg += "\nUda\u0142o Ci si\u0119 wygra\u0107\nzak\u0142ad";
        if (finalScore > app.vegasRecord && rankedGame) {
          msg += " i rekord !!!";
          app.vegasRecord = finalScore;
        }
      } else {
        msg += "\nNiestety nie uda\u0142o Ci\n si\u0119 wygra\u0107 zak\u0142adu :(";
      }
    } else if (gameType == MenuCanvas.GAME_STANDARD) {
      if (finalScore > app.standardRecord && rankedGame) {
        msg += "\nPobi\u0142e\u015b dotychczasowy\nrekord !!!";
        app.standardRecord = finalScore;
      }
    } else if (gameType == MenuCanvas.GAME_TIMED) {
      if (finalScore > app.timedRecord && rankedGame) {
        msg += "\nPobi\u0142e\u015b dotychczasowy\nrekord !!!";
        app.timedRecord = finalScore;
      }
    }

    showMessage("Gratulacje [" + finalScore + "]", msg);

    state = STATE_GAME_OVER;
  }

  /**
   * Called from TimerThread when a non-relax game is quit unfinished. Only a positive score from a
   * ranked game can set a record; a record shows a message and waits in STATE_RECORD_SCREEN for a
   * key, and any other result returns straight to the menu. No finish bonus is added here.
   */
  private void showEndOfGame() {
    int finalScore = score;
    if (finalScore > 0) {
      boolean isRecord = false;
      switch (gameType) {
        case MenuCanvas.GAME_STANDARD:
          if (finalScore > app.standardRecord && rankedGame) {
            app.standardRecord = finalScore;
            isRecord = true;
          }
          break;
        case MenuCanvas.GAME_TIMED:
          if (finalScore > app.timedRecord && rankedGame) {
            app.timedRecord = finalScore;
            isRecord = true;
          }
          break;
        case MenuCanvas.GAME_VEGAS:
          if (finalScore > app.vegasRecord && rankedGame) {
            app.vegasRecord = finalScore;
            isRecord = true;
          }
          break;
        default:
          break;
      }
      if (isRecord && rankedGame) {
        if (app.soundOn) {
          SoundEffects.playSound(6);
        }
        String msg = "Mimo \u017ce nie uko\u0144czono\npasjansa, "
                + "   uda\u0142o    si\u0119\npobi\u0107 rekord !!!\n";
        msg += "\n";
        msg += "Razem: " + finalScore
                + (gameType == MenuCanvas.GAME_VEGAS ? " PLN.\n" : " pkt\n");
        showMessage("Gratulacje !!!", msg);

        state = STATE_RECORD_SCREEN;
      } else {
        releaseResources();
        app.initMenus();
        app.startMenuLoop();
        return;
      }
    } else {
      releaseResources();
      app.initMenus();
      app.startMenuLoop();
      return;
    }
  }

  /**
   * Checks the first held card, items[1] after the base entry, against the target's top card and
   * shows one error for the first rule broken. Foundations take rank 0 when empty, else the same
   * symbol one rank higher; columns take rank 12 when empty, else a card one rank lower than a
   * face-up top card whose isRed() differs. A held rank 6 that isRed() on a non-red rank 7 passes,
   * while both red gives error 7.
   */
  private boolean canMove(ItemChain target, ItemChain heldPile) {

    Card itemTo = target.items[target.count - 1];
    Card itemFrom = heldPile.items[1];

    int i = 0;
    for (i = 0; i < foundations.length; i++) {
      if (target == foundations[i]) {
        break;
      }
    }

    // Pole docelowe to fundament
    if (i != foundations.length) {
      if (itemTo.equals(Card.EMPTY)) {

        // Na pusty fundament mozna polozyc tylko asa
        if (itemFrom.rank != 0) {
          showError(0);
        }

        return itemFrom.rank == 0;
      }

      // Both symbol and rank wrong gives error 1, only the symbol wrong gives 2 and only the rank
      // wrong gives 3; the return repeats the test.
      if (itemFrom.symbol != itemTo.symbol && itemFrom.rank != itemTo.rank + 1) {
        showError(1);
      } else if (itemFrom.symbol != itemTo.symbol) {
        showError(2);
      } else if (itemFrom.rank != itemTo.rank + 1) {
        showError(3);
      }

      // Czy karta moze byc przerzucona
      return itemFrom.symbol == itemTo.symbol && itemFrom.rank
              == itemTo.rank + 1;
    }

    // Pole to odkryte stosiki

    // Jesli pusto
    if (itemTo.equals(Card.EMPTY)) {

      // Na puste pole mozna polozyc tylko krola
      if (itemFrom.rank != 12) {
        showError(4);
      }

      return itemFrom.rank == 12;
    }

    // gdy karta jest zakryta
    if (itemTo.faceDown) {
      showError(5);
    } else if (itemFrom.isRed() == itemTo.isRed()
            && itemFrom.rank != itemTo.rank - 1) {
      showError(6);
    } else if (itemFrom.isRed() == itemTo.isRed()) {
      // Wybrana karta nie zmienia koloru.
      showError(7);
    } else if (itemFrom.rank != itemTo.rank - 1) {
      // Karta musi byc jeden punkt nizej
      showError(8);
    }

    return !itemTo.faceDown && itemFrom.isRed() != itemTo.isRed() && itemFrom.rank == itemTo.rank - 1;
  }

  /**
   * Serializes the game: the marker bytes, state, a flags byte, the game type, three records,
   * score and elapsed seconds as ints, then stock, waste, four foundations and seven columns
   * through writePile. Held cards are first put back on their source, so saving also changes the
   * live game.
   */
  public byte[] saveState() {

    if (heldPile != null && heldSource != null) {
      heldSource.addAll(heldPile);
      heldSource = null;
      heldPile = null;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // Znacznik rozpoznawczy zapisu 'MAC'
      dos.writeByte('M');
      dos.writeByte('A');
      dos.writeByte('C');

      // Set state - the state of the actual game
      dos.writeByte(state);

      // Miejsce do przechowywania wlasciwosci gry

      // Dzwiek
      byte flags = 0;
      if (app.soundOn) {
        flags += 1;
      }
      // Wlaczenie/wylaczenie wibracji
      if (app.vibrationOn) {
        flags += 2;
      }
      // Wyswietlanie podpowiedzi o blednych ruchach
      if (app.helpShown) {
        flags += 4;
      }

      if (rankedGame) {
        flags += 8;
      }
      dos.writeByte(flags);

      // Tryb gry
      dos.writeByte(gameType);

      // Zapisywanie rekordu
      dos.writeInt(app.standardRecord);
      dos.writeInt(app.timedRecord);
      dos.writeInt(app.vegasRecord);

      // Zapisywanie punktow oraz czasu
      dos.writeInt(score);
      // Only seconds already folded into elapsedSeconds are written; the running seconds since
      // startTime are not added here.
      dos.writeInt((int) elapsedSeconds);

    } // Gra nie moze byc zapisana
    catch (IOException e) {
    }

    // Zapisywanie stosikow
    writePile(dos, stock);
    writePile(dos, waste);
    for (int i = 0; i < foundations.length; i++) {
      writePile(dos, foundations[i]);
    }
    for (int i = 0; i < tableau.length; i++) {
      writePile(dos, tableau[i]);
    }

    // Zwraca tablice bajtow z zapisanym stanem gry
    return baos.toByteArray();
  }

  /**
   * Reads the layout saveState writes, in the same order, into fresh piles and back into app's
   * settings and records. The three marker bytes are skipped without checking. It returns false if
   * the stream ends early, leaving the piles read so far in place.
   */
  public boolean loadState(byte[] state) {
    // Tworzenie nowych stosikow
    stock = new ItemChain();
    waste = new ItemChain();
    foundations = new ItemChain[4];
    tableau = new ItemChain[7];
    heldPile = null;
    heldSource = null;
    cursorPile = stock;
    targetPile = stock;
    ByteArrayInputStream bais = new ByteArrayInputStream(state);
    DataInputStream dis = new DataInputStream(bais);

    try {
      // Pominiecie znacznika zapisu
      dis.skipBytes(3);

      this.state = dis.readByte();

      byte flags = dis.readByte();
      app.soundOn = (flags & 1) != 0;
      app.vibrationOn = (flags & 2) != 0;
      app.helpShown = (flags & 4) != 0;
      rankedGame = (flags & 8) != 0;

      // The saved mode becomes the current game type and both of app's mode fields.
      app.selectedMode = app.lastMode =
              gameType = dis.readByte();

      // Rekord
      app.standardRecord = dis.readInt();
      app.timedRecord = dis.readInt();
      app.vegasRecord = dis.readInt();

      score = dis.readInt();
      elapsedSeconds = dis.readInt();

      // Czytanie stosikow
      readPile(dis, stock);
      readPile(dis, waste);
      for (int i = 0; i < foundations.length; i++) {
        foundations[i] = new ItemChain();
        readPile(dis, foundations[i]);
      }
      for (int i = 0; i < tableau.length; i++) {
        tableau[i] = new ItemChain();
        readPile(dis, tableau[i]);
      }
      stock.setLastLocked(true);

      // True jesli operacja sie udala
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /*
   * Odczytywanie stosika: liczba kart, a dla kazdej karty kolejno
   * SYMBOL, RANK, FACEDOWN
   */
  public void readPile(DataInputStream dis, ItemChain pile) throws IOException {
    // The first byte, read as a signed byte, is the card count; each card is rebuilt from three
    // bytes and appended.
    int cardCount = dis.readByte();
    for (; cardCount-- > 0;) {
      Card card = new Card(pile);
      card.symbol = dis.readByte();
      card.rank = dis.readByte();
      card.faceDown = dis.readByte() == 1;
      pile.addItem(card);
    }
  }

  public void writeCard(DataOutputStream dos, Card card) throws IOException {
    dos.writeByte(card.symbol);
    dos.writeByte(card.rank);
    // 1 marks face down and 2 face up; readPile treats any value other than 1 as face up.
    dos.writeByte(card.faceDown ? 1 : 2);
  }

  public void writePile(DataOutputStream dos, ItemChain pile) {
    try {
      // The base entry at index 0 is left out of both the count and the cards.
      dos.writeByte(pile.count - 1);
      // Pozycja 0 nie jest zapisywana
      for (int j = 1; j < pile.count; j++) {
        writeCard(dos, pile.items[j]);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the first foundation, in order 0 to 3, that can take the card: an empty one (count 1)
   * for rank 0, or one whose top card has the same symbol and the rank one below. It returns null
   * for null, the empty marker or no fit. Rank 4 of a symbol, for example, goes on the foundation
   * topped by rank 3 of that symbol.
   */
  private ItemChain findFoundation(Card card) {
    if (card == null || card.equals(Card.EMPTY)) {
      return null;
    }

    for (int i = 0; i < foundations.length; i++) {
      if (foundations[i].count == 1) {
        if (card.rank == 0) {
          return foundations[i];
        }
      } else {
        if (foundations[i].items[foundations[i].count - 1].rank + 1 == card.rank
                && foundations[i].items[foundations[i].count - 1].symbol == card.symbol) {
          return foundations[i];
        }
      }
    }

    return null;
  }

  /**
   * True when nothing is held, the stock and waste are empty and no column card is face down,
   * which is when the star key may start AutoFinisher.
   */
  public boolean isSolved() {
    if (heldPile != null) {
      return false;
    }
    if (stock.count != 1) {
      return false;
    }
    if (waste.count != 1) {
      return false;
    }

    // Jesli przynajmniej 1 karta jest zakryta to jeszcze nie
    // rozwiazana
    for (int i = 0; i < tableau.length; i++) {
      final ItemChain stack = tableau[i];
      // j starts at 1 to skip the base entry.
      for (int j = 1; j < stack.count; j++) {
        if (stack.items[j].faceDown) {
          return false;
        }
      }
    }
    return true;
  }

  /*
   * Sprawdza, czy wszystkie kolumny oraz stos sa puste
   */
  public boolean isDeadlocked() {
    if (heldPile != null) {
      return false;
    }
    // Returns true only when nothing is held and every column, the stock and the waste are empty.
    for (int i = 0; i < tableau.length; i++) {
      ItemChain stack = tableau[i];
      // A column counts as empty when its top entry equals Card.EMPTY.
      if (!stack.items[stack.count - 1].equals(Card.EMPTY)) {
        return false;
      }
    }
    if (stock.count > 1 || waste.count > 1) {
      return false;
    }
    return true;
  }

  /**
   * Plays the error sound and a short vibration where available, then shows the text for type only
   * when help texts are on; a type outside 0..10 shows a generic text. Exceptions from sound or
   * vibration are ignored so the move handling goes on.
   */
  public void showError(int type) {
    if (app.soundOn) {
      try {
        SoundEffects.playSound(2);
      } catch (Exception ex) {
      }
    }

    if (app.vibrationOn) {
      try {
        DeviceControl.startVibra(10, 50);
      } catch (Exception ex) {
        // Urzadzenie nie obsluguje wibracji
      }
    }
    if (!app.helpShown) {
      return;
    }

    showMessage("Niepoprawny ruch", type >= 0 && type < messages.length
            ? messages[type] : "Nieznany b\u0142\u0105d");
  }

  /**
   * Stores the two lines and paints at once; paint keeps showing them until keyPressed clears
   * showingMessage.
   */
  private void showMessage(String title, String text) {
    messageLines = new String[] {title, text};
    showingMessage = true;
    repaint();
    serviceRepaints();
  }

  /**
   * Watek do wykonywania animacji konca gry w przypadku gdy uzytkownik chce dokonczyc ulozenie kart
   */
  public class AutoFinisher
          implements Runnable {

    /**
     * Runs on the key thread before the worker starts: it returns any held run to its source,
     * clears the cursor card and resets both scroll values.
     */
    public AutoFinisher() {
      cursorPile.child = null;

      if (heldPile != null) {
        heldPile.setAllLocked(false);
        heldSource.addAll(heldPile);
      }
      heldPile = null;
      heldSource = null;
      if (cursorCard != null) {
        cursorCard.selected = false;
      }
      cursorCard = null;
      scrollY = 0;
      scrollAdjust = 0;
    }

    public void run() {
      // Only column tops are checked, since isSolved required an empty stock and waste before the
      // star key was accepted; 20 cards left take 21 passes, about 5 s.
      boolean somethingChanged = true;
      while (somethingChanged) {
        somethingChanged = false;
        // Each pass moves at most one card, then sleeps 250 ms and repaints so every move is seen.
        // The loop ends after a pass that moves nothing. Only standard and Vegas games add points
        // here.
        for (int i = 0; i < tableau.length && !somethingChanged; i++) {
          ItemChain pile = tableau[i];
          if (findFoundation(pile.items[pile.count - 1]) != null) {
            somethingChanged = true;
            Card x = tableau[i].removeLast();
            findFoundation(x).addItem(x);

            switch (gameType) {
              case MenuCanvas.GAME_STANDARD:
                score += 10;
                break;
              case MenuCanvas.GAME_VEGAS:
                score += 5;
                break;
            }
          }
        }
        try {
          Thread.sleep(250);
        } catch (InterruptedException iex) {
        }
        PatienceCanvas.this.repaint();
        PatienceCanvas.this.serviceRepaints();
      }

      // After the last move, relax plays WinAnimation and other types show the finish message with
      // its bonus.
      if (gameType == MenuCanvas.GAME_RELAX) {
        WinAnimation winAnimation = new WinAnimation();
        app.display.setCurrent(winAnimation);
        new Thread(winAnimation).start();
      } else {
        showFinishMessage();
      }
    }
  }

  /**
   * Ekran pokazujacy animacje przy wygranej (zwyciestwie).
   */
  private class WinAnimation
          extends FullScreenCanvas
          implements Runnable {

    boolean finished;
    int step;
    boolean firstFrame;
    boolean blink;

    /**
     * Setting STATE_WIN_ANIMATION here ends the TimerThread loop; setLights asks DeviceControl for
     * light 0 at level 100.
     */
    public WinAnimation() {
      blink = true;
      state = STATE_WIN_ANIMATION;
      firstFrame = true;
      finished = false;
      step = 0;
      DeviceControl.setLights(0, 100);
    }

    /**
     * The table is drawn only on the first frame and later frames paint over it. Each frame paints
     * entry step of every foundation, moving across d = 13 steps along one screen edge each:
     * foundation 0 along the top from the left, 1 along the bottom from the right, 2 up the left
     * edge and 3 down the right edge.
     */
    protected void paint(Graphics graphics) {
      if (firstFrame) {
        graphics.drawImage(topTableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(bottomTableImage, 0, topBarHeight, Graphics.TOP
                | Graphics.LEFT);

        firstFrame = false;
      }

      graphics.setColor(0x000000);
      int d = 13;
      int i = step;
      // Entry 0 is the base entry, so steps 1 to 13 need a foundation of 13 cards, which a
      // finished game gives; on a 128-pixel-wide screen x = 1 + step × 110 / 13 runs from 1 at
      // step 0 to 111 at step 13.
      foundations[0].items[i].paint(graphics, 1 + (i * (getWidth() - 16 - 2)) / d, 1, 1);
      foundations[1].items[i].paint(graphics, (getWidth() - 16 - 1) - ((i * (getWidth() - 16 - 2)) / d),
              getHeight() - Card.CARD_HEIGHT - 1, 1);

      foundations[2].items[i].paint(graphics, 1, (getHeight() - Card.CARD_HEIGHT - 1)
              - ((i * (getHeight() - Card.CARD_HEIGHT - 2)) / d), 1);

      foundations[3].items[i].paint(graphics, (getWidth() - 16 - 1),
              1 + (i * (getHeight() - Card.CARD_HEIGHT - 2)) / d,
              1);

      if (app.vibrationOn) {
        try {
          DeviceControl.startVibra(50, 20);
        } catch (Exception ex) {
          // Device doesn't support vibrations
        }
      }

      // Once step reaches 13 the last cards stay and the text blinks, since blink flips on every
      // frame.
      if (step < d) {
        step++;
      } else {
        BitmapFont.drawText(graphics, "BRAWO !", screenWidth / 2, screenHeight / 2, blink, BitmapFont.ALIGN_CENTER);
      }
      blink = !blink;
    }

    /**
     * Repaints every 500 ms until any key sets finished, then frees resources and returns to the
     * menu.
     */
    public void run() {
      if (app.soundOn) {
        SoundEffects.playSound(6);
      }
      while (!finished) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException ex) {
        }
        repaint();
        serviceRepaints();
      }

      releaseResources();
      app.initMenus();
      app.startMenuLoop();
    }

    protected void keyPressed(int keyCode) {
      finished = true;
    }
  }

  /**
   * Zegarek dla trybu gry na czas.
   */
  private class TimerThread
          extends Thread {

    /**
     * Runs for the whole game: it sets STATE_PLAYING and startTime when it begins, then repaints
     * the top bar every 200 ms until state leaves play.
     */
    public synchronized void run() {
      state = STATE_PLAYING;
      startTime = new Date().getTime();

      if (app.soundOn) {
        SoundEffects.playSound(7);
      }

      if (app.vibrationOn) {
        try {
          DeviceControl.startVibra(10, 50);
        } catch (Exception ex) {
        }
      }

      while (state != STATE_QUIT && state != STATE_WIN_ANIMATION
              && state != STATE_GAME_OVER) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException ex) {
        }
        timerTick = true;
        long elapsedSeconds = Math.min(PatienceCanvas.this.elapsedSeconds
          + (new Date().getTime() - startTime) / 1000, 5999);
        // The loop ticks every 200 ms, so each second is seen about five times. lastPenaltySecond
        // limits the 2-point penalty to once per 10-second mark. For example, at 30 s the first
        // tick deducts 2 and the later ticks at 30 s skip it. Only the timed mode is penalized.
        if (elapsedSeconds % 10 == 0 && elapsedSeconds != 0
                && elapsedSeconds != lastPenaltySecond
                && gameType == MenuCanvas.GAME_TIMED) {
          lastPenaltySecond = elapsedSeconds;
          score -= 2;
        }
        PatienceCanvas.this.repaint();
        PatienceCanvas.this.serviceRepaints();
        timerTick = false;
      }
      // A final full repaint after the loop shows the state that ended it.
      PatienceCanvas.this.repaint();
      PatienceCanvas.this.serviceRepaints();

      // Quitting relax goes straight back to the menu. Other types first check for a new
      // record.
      if (state == STATE_QUIT) {
        if (gameType == MenuCanvas.GAME_RELAX) {
          releaseResources();
          app.initMenus();
          app.startMenuLoop();
        } else {
          showEndOfGame();
        }
      }
    }
  }
}
