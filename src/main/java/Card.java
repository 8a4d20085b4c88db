/*
 * Models a playing card, keeps its suit, rank, back and empty-slot images as static tiles cut from
 * sprite sheets, and paints itself either whole or as a top strip. loadImages must run before
 * paint, which indexes rankImages by rank and suitImages by symbol. A selected card writes its
 * position into PatienceCanvas.cursorX and cursorY during paint. next and previous step through
 * the owning pile's items array, and EMPTY, with symbol and rank of -1, marks an empty slot.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Card {
	public static final int CARD_HEIGHT = 22;
	/**
	 * Quarter of the card height: 22 >> 2 gives 5.
	 */
	public static final int SLOT_MARK = CARD_HEIGHT >> 2;
	public static Image[] suitImages;
	public static Image[] rankImages;
	public static Image cardBackImage;
	public static Image emptySlotImage;

	/**
	 * Marker with symbol and rank -1. Since equals compares only those two fields, any card built
	 * with the pile constructor also equals EMPTY.
	 */
	public static Card EMPTY = new Card(null);
	public boolean selected;
	public ItemChain pile;
	/**
	 * -1 means no suit. Other values index suitImages, which holds four tiles.
	 */
	public int symbol = -1;
	public int rank = -1;
	public boolean faceDown;

	public Card(ItemChain pile) {
		this.selected = false;
		this.pile = pile;
	}

	public Card(int symbol, int rank, boolean faceDown) {
		this.symbol = symbol;
		this.rank = rank;
		this.selected = false;
		this.faceDown = faceDown;
	}

	public Card(int symbol, int rank) {
		this(symbol, rank, true);
	}

	public boolean isRed() {
		// Suits 0 and 1 count as red. Every other symbol value, including -1, is not red.
		return this.symbol == 0 || this.symbol == 1;
	}

	public static void loadImages() {
		Image symbolsImage = null;
		Image rankImage = null;
		// symbols
		try {

			symbolsImage = Image.createImage("/data/Card/symbole.png");
			emptySlotImage = Image.createImage("/data/Card/puste_pole.png");
		} catch (IOException e) {
			// A missing sheet ends loading here, which leaves rankImages and cardBackImage unset
			// as well.
			return;
		}
		suitImages = new Image[4];

		// Slices the suit sheet into 7x7 tiles: tile i is the strip starting at x = 7*i, e.g. i=2
		// covers x 14..20.
		for (int i = 0; i < suitImages.length; i++) {
			suitImages[i] = Image.createImage(7, 7);
			suitImages[i].getGraphics().drawImage(symbolsImage, (-i) * 7, 0, Graphics.TOP | Graphics.LEFT);
		}

		// ranks
		try {
			rankImage = Image.createImage("/data/Card/podpisy.png");
		} catch (IOException e) {
			return;
		}
		// Rank tiles are 4x5: tile i starts at x = 4*i, so i=3 covers x 12..15.
		rankImages = new Image[15];
		for (int i = 0; i < rankImages.length; i++) {
			rankImages[i] = Image.createImage(4, 5);
			rankImages[i].getGraphics().drawImage(rankImage, -i * 4, 0, Graphics.TOP | Graphics.LEFT);
		}

		//card back
		try {
			cardBackImage = Image.createImage("/data/Card/tyl_karty_czerwony.png");
		} catch (IOException e) {
		}
	}

	/**
	 * Expects loadImages to have created both arrays; if either array is null, its loop throws
	 * NullPointerException.
	 */
	public static void releaseImages() {
		int i;
		for (i = 0; i < suitImages.length; i++)
			suitImages[i] = null;
		for (i = 0; i < rankImages.length; i++)
			rankImages[i] = null;

		cardBackImage = null;
		emptySlotImage = null;
	}

	/**
	 * width selects the style: 1 draws the full 17x23 card with both rank corners and the suit, 2
	 * or 3 draws only the top part with rank and suit side by side, and any other value draws
	 * nothing past the empty-slot check.
	 */
	public void paint(Graphics g, int x, int y, int width) {
		//empty card
		if (this.equals(EMPTY)) {
			g.drawImage(emptySlotImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			// A dotted stroke marks the selected card.
			g.setStrokeStyle(this.selected ? Graphics.DOTTED : Graphics.SOLID);
			g.drawLine(x + 1, y, x + 16 - 1, y);
			g.drawLine(x + 1, y + CARD_HEIGHT, x + 16 - 1, y + CARD_HEIGHT);
			g.drawLine(x, y + 1, x, y + CARD_HEIGHT - 1);
			g.drawLine(x + 16, y + 1, x + 16, y + CARD_HEIGHT - 1);
			if (this.selected) {
				PatienceCanvas.cursorX = x;
				// The cursor sits 8 pixels above the bottom edge, at y + 14.
				PatienceCanvas.cursorY = y + CARD_HEIGHT - 8;
			}
			g.setStrokeStyle(Graphics.SOLID);
			return;
		}
		g.setStrokeStyle(this.selected ? Graphics.DOTTED : Graphics.SOLID);
		switch (width) {
			case 1 : {//draw whole card
				g.setColor(0xFFFFFF);
				g.fillRect(x + 1, y + 1, 16 - 1, CARD_HEIGHT - 1);
				g.setColor(0);
				g.drawLine(x, y + 1, x, y + CARD_HEIGHT - 1);
				g.drawLine(x + 16, y + 1, x + 16, y + CARD_HEIGHT - 1);
				g.drawLine(x + 1, y, x + 16 - 1, y);
				g.drawLine(x + 1, y + CARD_HEIGHT, x + 16 - 1, y + CARD_HEIGHT);
				if (this.faceDown)
					g.drawImage(cardBackImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				else {
					g.drawImage(rankImages[this.rank], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
					// The second rank glyph goes in the lower corner.
					g.drawImage(rankImages[this.rank], x + 16 - 1, y + 16, Graphics.TOP | Graphics.RIGHT);

					g.drawImage(suitImages[this.symbol], x + 16 - 11, y + 16 - 8, Graphics.TOP | Graphics.LEFT);

				}
				if (this.selected) {
					PatienceCanvas.cursorX = x;
					PatienceCanvas.cursorY = y + CARD_HEIGHT - 8;
				}
				break;
			}
			case 2 :
			case 3 : {//draw half
				g.setColor(0xFFFFFF);
				g.fillRect(x + 1, y + 1, 16 - 1, CARD_HEIGHT - 1);
				g.setColor(0);
				g.drawLine(x, y + 1, x, y + 10 - 1);
				g.drawLine(x + 16, y + 1, x + 16, y + 10 - 1);
				g.drawLine(x + 1, y, x + 16 - 1, y);
				if (this.selected) {
					PatienceCanvas.cursorX = x;
					PatienceCanvas.cursorY = y + CARD_HEIGHT - 8;
				}
				if (this.faceDown) {
					g.drawImage(cardBackImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(rankImages[this.rank], x + 2, y + 3, Graphics.TOP | Graphics.LEFT);

					g.drawImage(suitImages[this.symbol], x + 8, y + 3, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
		}
	}

	/**
	 * Identity is suit and rank only; selection, face state and pile play no part.
	 */
	public boolean equals(Object card) {
		return ((Card) card).symbol == this.symbol && ((Card) card).rank == this.rank;
	}

	public Card next() {

		// Returns itself for EMPTY or for the pile's last card (items[count - 1]); otherwise
		// returns the element after this card's indexOf position.
		if (this.equals(EMPTY) || this.equals(this.pile.items[this.pile.count - 1]))
			return this;
		else
			return this.pile.items[this.pile.indexOf(this) + 1];
	}

	public Card previous() {

		// Stays put for EMPTY, when this card sits at index 1 of a pile holding more than one
		// card, or when the card before it is face down, so stepping back never lands on a hidden
		// card.
		if (this.equals(EMPTY) || (this.pile.count > 1 && this.equals(this.pile.items[1])) || this.pile.items[this.pile.indexOf(this) - 1].faceDown)
			return this;
		else
			return this.pile.items[this.pile.indexOf(this) - 1];
	}

}
