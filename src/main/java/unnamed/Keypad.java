/*
 * Draws a numeric keypad over the bottom two key rows of a screen and maps touches to digit
 * characters. While closed only an image in the bottom-right corner is drawn; a press on it opens
 * the pad, press tracks the key under the touch and release returns that key's character code or
 * 0. The ten labels are static, so shuffleKeys reorders the layout for every instance.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Keypad {

  private final Image keyImage;
  private boolean open;
  /**
   * Ten labels filling two rows of five; keyAt returns these characters as ints.
   */
  private static final char[] keyLabels;
  private final int width;
  private final int height;
  private final int keyWidth;
  private final int keyHeight;
  private final int columns = 5;
  public final int keypadTop;
  private int pressX;
  private int pressY;
  /**
   * Zero while no key has been chosen since opening, -1 after a release, otherwise the character
   * code of the pressed key.
   */
  private int pressedKey;
  private Font font;

  static {
    keyLabels = new char[] {
      '1', '2', '3',
      '4', '5', '6',
      '7', '8', '9',
      '0'
    };
  }

  public Keypad(int width, int height) throws Exception {
    this.keyImage = Image.createImage("/infotoken/keyb.png");
    this.open = false;
    this.pressedKey = 0;
    this.keyWidth = width / this.columns;
    // Key rows are an eleventh of the height and the pad sits at the bottom. Example: width 240
    // and height 220 give 48-by-20-pixel keys and keypadTop 180.
    this.keyHeight = height / 11;
    this.keypadTop = height - Keypad.keyLabels.length / this.columns * this.keyHeight;
    this.height = height;
    this.width = width;
    this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    // Picks the largest monospace font whose height plus 5% fits a key row, falling back to the
    // small font unchecked.
    int xHeight = this.font.getHeight() * 105 / 100;
    if (xHeight > this.keyHeight) {
      this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      xHeight = this.font.getHeight() * 105 / 100;
      if (xHeight > this.keyHeight) {
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      }
    }
  }

  public final void clearPress() {
    this.pressX = 0;
    this.pressY = 0;
  }

  public static void shuffleKeys() {
    Random r = new Random();
    // The remainder of a possibly negative draw lies in -53 to 53, so 55 to 161 random swaps are
    // made.
    int iterations = r.nextInt() % 54 + 108;
    while (iterations > 0) {
      int n1 = r.nextInt();
      int n2 = r.nextInt();
      // A negative draw is complemented rather than negated, which is never negative even for
      // Integer.MIN_VALUE, so the modulo below always gives a valid index.
      if (n1 < 0) {
        n1 = ~n1;
      }
      if (n2 < 0) {
        n2 = ~n2;
      }
      n1 %= Keypad.keyLabels.length;
      n2 %= Keypad.keyLabels.length;
      final char tempKey = Keypad.keyLabels[n1];
      Keypad.keyLabels[n1] = Keypad.keyLabels[n2];
      Keypad.keyLabels[n2] = tempKey;
      --iterations;
    }
  }

  public final boolean press(int newPressX, int newPressY) {
    if (this.open) {
      // Touching above the pad closes it; a true result signals that the pad's state changed.
      if (newPressY < this.keypadTop) {
        this.open = false;
        this.pressedKey = 0;
        return true;
      }
      final int newKeyPressed = this.keyAt(newPressX, newPressY);
      if (newKeyPressed != this.pressedKey) {
        this.pressX = newPressX;
        this.pressY = newPressY;
        this.pressedKey = newKeyPressed;
        return true;
      }
    } else if (this.isOnKeyImage(newPressX, newPressY)) {
      return this.open = true;
    }
    return false;
  }

  public final int release(int releaseX, int releaseY) {
    if (this.open) {
      // The release ending the opening press picks no key, so opening the pad never types a digit.
      if (this.pressedKey == 0) {
        this.pressedKey = -1;
        return 0;
      }
      if (releaseY >= this.keypadTop) {
        final int keyPressed = this.keyAt(releaseX, releaseY);
        this.pressedKey = -1;
        return keyPressed;
      }
    }
    return 0;
  }

  private int keyAt(int xPos, int yPos) {
    for (int i = 0; i < Keypad.keyLabels.length; ++i) {
      final int keyX = i % this.columns * this.keyWidth;
      final int keyY = this.keypadTop + this.keyHeight * (i / this.columns);
      // Bounds are strict, so points on a key's border match no key and give 0.
      if (keyX < xPos && xPos < keyX + this.keyWidth && keyY < yPos && yPos < keyY + this.keyHeight) {
        return Keypad.keyLabels[i];
      }
    }
    return 0;
  }

  private boolean isOnKeyImage(int xPos, int yPos) {
    final int xDiff = this.width - this.keyImage.getWidth();
    final int yDiff = this.height - this.keyImage.getHeight();
    if (xDiff <= xPos && yDiff <= yPos) {
      return true;
    }
    return false;
  }

  public final boolean paint(Graphics g) {
    if (this.open) {
      g.setColor(80, 80, 80);
      g.fillRect(0, this.keypadTop, this.width, this.keyHeight * (Keypad.keyLabels.length / this.columns));
      g.setColor(0, 0, 0);
      for (int i = 0; i < this.height; i += this.keyHeight) {
        g.drawLine(0, this.keypadTop + i, this.width, this.keypadTop + i);
      }
      for (int i = 0; i < this.width; i += this.keyWidth) {
        g.drawLine(i, this.keypadTop, i, this.height);
      }
      for (int i = 0; i < Keypad.keyLabels.length; ++i) {
        final int keyX = i % this.columns * this.keyWidth;
        final int keyY = this.keypadTop + this.keyHeight * (i / this.columns);
        // The key holding the last recorded press is drawn darker with yellow text; clearPress
        // moves that point to 0,0, which lies inside no key.
        if (keyX < this.pressX && this.pressX < keyX + this.keyWidth && keyY < this.pressY && this.pressY < keyY + this.keyHeight) {
          g.setColor(50, 50, 50);
          g.fillRect(keyX + 1, keyY + 1, this.keyWidth - 2, this.keyHeight - 2);
          g.setColor(255, 255, 100);
        } else {
          g.setColor(100, 100, 100);
          g.fillRect(keyX, keyY, this.keyWidth - 1, this.keyHeight - 1);
          g.setColor(200, 200, 200);
        }
        g.setFont(this.font);
        g.drawChar(Keypad.keyLabels[i], keyX + this.keyWidth / 2, keyY + this.keyHeight / 2 - this.font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
      }
      return true;
    }
    // Closed: only the image is drawn, anchored bottom-right, and false is returned.
    g.drawImage(this.keyImage, this.width, this.height, Graphics.BOTTOM | Graphics.RIGHT);
    return false;
  }
}
