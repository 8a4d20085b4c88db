/*
 * Draws text from two horizontal strip images of glyphs, one red and one yellow, by clipping to
 * one glyph cell and drawing the whole strip shifted so the wanted glyph lands inside the clip.
 * loadFonts must run first: it loads both strips and records the screen size that drawText
 * restores as the clip after each glyph. glyphIndex maps a character to a slot, glyphWidths and
 * glyphOffsets give that slot's width and x position in the strip, and setChar copies both into
 * shared static fields that drawText reads right after. Alignment offsets come from measureWidth,
 * which counts only the first line.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
   /**
    * Vertical advance for each newline in drawText and the clip height of each glyph; loadFonts
    * sets it to 9.
    */
   static int lineHeight;
   /**
    * x position in the strip of the glyph chosen by the last setChar call.
    */
   private static int currentOffset;
   private static Image redFont;
   private static Image yellowFont;
   /**
    * Width of the glyph chosen by the last setChar call; loadFonts starts it at 5.
    */
   private static int charWidth;
   /**
    * Screen size, kept so drawText can reset the clip to the full screen after each glyph.
    */
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Extra pixels added after each glyph and each space in drawText, and between glyphs in
    * measureWidth.
    */
   private static int spacing = 3;
   /**
    * Compared against the align argument of drawText; any value other than centre or right leaves
    * x unchanged, so the text starts at x.
    */
   public static int ALIGN_LEFT = 0;
   public static int ALIGN_CENTER = 1;
   public static int ALIGN_RIGHT = 2;
   /**
    * Width in pixels of each glyph slot, indexed by glyphIndex: slots 0 to 33 are lower case, 34
    * to 67 upper case, and 68 to 108 digits and symbols.
    */
   static int[] glyphWidths = new int[]{6, 6, 6, 5, 5, 6, 6, 6, 5, 6, 6, 3, 4, 6, 3, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 5, 6, 7, 5, 6, 6, 6, 6, 6, 6, 6, 5, 5, 6, 5, 5, 5, 6, 6, 5, 6, 6, 5, 5, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 7, 6, 6, 5, 5, 5, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 7, 7, 6, 7, 5, 7, 5, 4, 4, 5, 5, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 6, 5, 7, 7, 5, 3, 6, 6, 6};
   /**
    * Left edge of each slot in the strip. Each entry is the previous entry plus the previous
    * width, so the glyphs sit side by side: slot 3 starts at 18 with width 5, so slot 4 starts at
    * 23.
    */
   static int[] glyphOffsets = new int[]{0, 6, 12, 18, 23, 28, 34, 40, 46, 51, 57, 63, 66, 70, 76, 79, 84, 91, 97, 103, 109, 115, 121, 127, 132, 138, 144, 149, 155, 162, 167, 173, 179, 185, 191, 197, 203, 209, 214, 219, 225, 230, 235, 240, 246, 252, 257, 263, 269, 274, 279, 286, 292, 298, 304, 310, 316, 322, 328, 334, 340, 345, 351, 358, 364, 370, 375, 380, 385, 389, 395, 401, 407, 413, 419, 425, 431, 437, 443, 446, 453, 460, 466, 473, 478, 485, 490, 494, 498, 503, 508, 511, 514, 517, 520, 524, 528, 532, 536, 541, 546, 552, 557, 564, 571, 576, 579, 585, 591};

   public static void loadFonts(int width, int height) {
      screenWidth = width;
      screenHeight = height;

      // A missing image throws IOException, which is swallowed and leaves that font null;
      // charWidth and lineHeight below are still set.
      try {
         redFont = Image.createImage("/data/fonts/smallfonts_red.png");
         yellowFont = Image.createImage("/data/fonts/smallfonts_yellow.png");
      } catch (IOException ex) {
      }

      charWidth = 5;
      lineHeight = 9;
   }

   public static void unloadFonts() {
      redFont = null;
      yellowFont = null;
   }

   public static void setSpacing(int space) {
      spacing = space;
   }

   /**
    * Maps a character to its strip slot in three passes, each returning as soon as it matches.
    * Lower-case letters give 0 to 33, upper-case letters give the same order plus 34, and digits
    * and symbols give 1 to 41 plus 67. Each accented letter comes right after its base letter, and
    * 'v' and 'V' sit at the end of the symbols.
    */
   private static int glyphIndex(char ch) {
      int index = -1;

      boolean foundLetter = true;
      if (ch == 'a') {
         index = 0;
      } else if (ch == '\u0105') {
         index = 1;
      } else if (ch == 'b') {
         index = 2;
      } else if (ch == 'c') {
         index = 3;
      } else if (ch == '\u0107') {
         index = 4;
      } else if (ch == 'd') {
         index = 5;
      } else if (ch == 'e') {
         index = 6;
      } else if (ch == '\u0119') {
         index = 7;
      } else if (ch == 'f') {
         index = 8;
      } else if (ch == 'g') {
         index = 9;
      } else if (ch == 'h') {
         index = 10;
      } else if (ch == 'i') {
         index = 11;
      } else if (ch == 'j') {
         index = 12;
      } else if (ch == 'k') {
         index = 13;
      } else if (ch == 'l') {
         index = 14;
      } else if (ch == '\u0142') {
         index = 15;
      } else if (ch == 'm') {
         index = 16;
      } else if (ch == 'n') {
         index = 17;
      } else if (ch == '\u0144') {
         index = 18;
      } else if (ch == 'o') {
         index = 19;
      } else if (ch == '\u00f3') {
         index = 20;
      } else if (ch == 'p') {
         index = 21;
      } else if (ch == 'q') {
         index = 22;
      } else if (ch == 'r') {
         index = 23;
      } else if (ch == 's') {
         index = 24;
      } else if (ch == '\u015b') {
         index = 25;
      } else if (ch == 't') {
         index = 26;
      } else if (ch == 'u') {
         index = 27;
      } else if (ch == 'w') {
         index = 28;
      } else if (ch == 'x') {
         index = 29;
      } else if (ch == 'y') {
         index = 30;
      } else if (ch == 'z') {
         index = 31;
      } else if (ch == '\u017c') {
         index = 32;
      } else if (ch == '\u017a') {
         index = 33;
      } else {
         foundLetter = false;
      }

      if (foundLetter) {
         return index;
      }

      foundLetter = true;
      if (ch == 'A') {
         index = 0;
      } else if (ch == '\u0104') {
         index = 1;
      } else if (ch == 'B') {
         index = 2;
      } else if (ch == 'C') {
         index = 3;
      } else if (ch == '\u0106') {
         index = 4;
      } else if (ch == 'D') {
         index = 5;
      } else if (ch == 'E') {
         index = 6;
      } else if (ch == '\u0118') {
         index = 7;
      } else if (ch == 'F') {
         index = 8;
      } else if (ch == 'G') {
         index = 9;
      } else if (ch == 'H') {
         index = 10;
      } else if (ch == 'I') {
         index = 11;
      } else if (ch == 'J') {
         index = 12;
      } else if (ch == 'K') {
         index = 13;
      } else if (ch == 'L') {
         index = 14;
      } else if (ch == '\u0141') {
         index = 15;
      } else if (ch == 'M') {
         index = 16;
      } else if (ch == 'N') {
         index = 17;
      } else if (ch == '\u0143') {
         index = 18;
      } else if (ch == 'O') {
         index = 19;
      } else if (ch == '\u00d3') {
         index = 20;
      } else if (ch == 'P') {
         index = 21;
      } else if (ch == 'Q') {
         index = 22;
      } else if (ch == 'R') {
         index = 23;
      } else if (ch == 'S') {
         index = 24;
      } else if (ch == '\u015a') {
         index = 25;
      } else if (ch == 'T') {
         index = 26;
      } else if (ch == 'U') {
         index = 27;
      } else if (ch == 'W') {
         index = 28;
      } else if (ch == 'X') {
         index = 29;
      } else if (ch == 'Y') {
         index = 30;
      } else if (ch == 'Z') {
         index = 31;
      } else if (ch == '\u017b') {
         index = 32;
      } else if (ch == '\u0179') {
         index = 33;
      } else {
         foundLetter = false;
      }

      // Reached with index -1 when neither letter pass matched, so it becomes 33 here. A character
      // that then matches nothing in the last pass keeps 33 and comes out as 33 + 67 = 100, so
      // every unknown character, newline included, gets slot 100.
      index += 34;
      if (foundLetter) {
         return index;
      }

      if (ch == '1') {
         index = 1;
      } else if (ch == '2') {
         index = 2;
      } else if (ch == '3') {
         index = 3;
      } else if (ch == '4') {
         index = 4;
      } else if (ch == '5') {
         index = 5;
      } else if (ch == '6') {
         index = 6;
      } else if (ch == '7') {
         index = 7;
      } else if (ch == '8') {
         index = 8;
      } else if (ch == '9') {
         index = 9;
      } else if (ch == '0') {
         index = 10;
      } else if (ch == '!') {
         index = 11;
      } else if (ch == '@') {
         index = 12;
      } else if (ch == '#') {
         index = 13;
      } else if (ch == '$') {
         index = 14;
      } else if (ch == '%') {
         index = 15;
      } else if (ch == '^') {
         index = 16;
      } else if (ch == '&') {
         index = 17;
      } else if (ch == '*') {
         index = 18;
      } else if (ch == '(') {
         index = 19;
      } else if (ch == ')') {
         index = 20;
      } else if (ch == '<') {
         index = 21;
      } else if (ch == '>') {
         index = 22;
      } else if (ch == ':') {
         index = 23;
      } else if (ch == ';') {
         index = 24;
      } else if (ch == ',') {
         index = 25;
      } else if (ch == '.') {
         index = 26;
      } else if (ch == '[') {
         index = 27;
      } else if (ch == ']') {
         index = 28;
      } else if (ch == '{') {
         index = 29;
      } else if (ch == '}') {
         index = 30;
      } else if (ch == '+') {
         index = 31;
      } else if (ch == '-') {
         index = 32;
      } else if (ch == '_') {
         index = 33;
      } else if (ch == '=') {
         index = 34;
      } else if (ch == '/') {
         index = 35;
      } else if (ch == '\\') {
         index = 36;
      } else if (ch == '"') {
         index = 37;
      } else if (ch == '\'') {
         index = 38;
      } else if (ch == '?') {
         index = 39;
      } else if (ch == 'v') {
         index = 40;
      } else if (ch == 'V') {
         index = 41;
      }

      // For example, '1' gives 1 + 67 = 68 and '?' gives 39 + 67 = 106.
      index += 67;
      return index;
   }

   public static int glyphWidth(char ch) {
      // Space has no slot of its own and is given width 2, the same gap drawText leaves for it.
      return ch == ' ' ? 2 : glyphWidths[glyphIndex(ch)];
   }

   public static int getLineHeight() {
      return lineHeight;
   }

   /**
    * Must be called just before a glyph is drawn, because drawText reads charWidth and
    * currentOffset right after.
    */
   public static void setChar(char ch) {
      charWidth = glyphWidth(ch);
      currentOffset = glyphOffsets[glyphIndex(ch)];
   }

   /**
    * Sums raw glyph widths of text from start up to but not including end, with no spacing and no
    * special handling of newlines.
    */
   public static int measureRange(String text, int start, int end) {
      int width = 0;

      for (int i = start; i < end; ++i) {
         width += glyphWidth(text.charAt(i));
      }

      return width;
   }

   /**
    * Measures the first line only, stopping at the first newline. Each glyph adds its width
    * plus spacing, and the trailing spacing is taken off. For example, "ab" with spacing 3 gives 6
    * + 3 + 6 = 15. An empty string gives -spacing.
    */
   public static int measureWidth(String text) {
      int width = 0;

      for (int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if (ch == '\n') {
            break;
         }
         width += glyphWidth(ch) + spacing;
      }

      return width - spacing;
   }

   /**
    * Alignment moves x by the first line's width only, and each newline returns to that shifted x,
    * so later lines are left-aligned under the first. For example, centring "ab" at x = 100 with
    * spacing 3 measures 15 and starts at 100 - 7 = 93, since the division truncates.
    */
   public static void drawText(Graphics g, String text, int x, int y, boolean redColor, int align) {
      if (align == ALIGN_CENTER) {
         x -= measureWidth(text) / 2;
      } else if (align == ALIGN_RIGHT) {
         x -= measureWidth(text);
      }

      int startX = x;

      for (int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         // Space draws nothing and only advances x by 2 plus spacing.
         if (ch == ' ') {
            x += 2 + spacing;
         } else if (ch == '\n') {
            x = startX;
            y += lineHeight;
         } else {
            setChar(ch);
            // Clip to one glyph cell so that only the selected glyph of the strip shows.
            g.setClip(x, y, charWidth, lineHeight);
            if (redColor) {
               // Shifting the strip left by the glyph's offset puts that glyph under the clip.
               g.drawImage(redFont, x - currentOffset, y, Graphics.TOP | Graphics.LEFT);
            } else {
               g.drawImage(yellowFont, x - currentOffset, y, Graphics.TOP | Graphics.LEFT);
            }

            // Resets the clip to the whole screen, replacing whatever clip the caller had set.
            g.setClip(0, 0, screenWidth, screenHeight);
            x += charWidth + spacing;
         }
      }
   }
}
