package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws a logo, up to three text lines, two digit strings in seven-segment style, an
 * optional progress bar, an optional pointer keypad and a footer line. Subclasses receive key
 * input through onKeyDigit.
 */
public abstract class BaseScreen extends Canvas {

    private String line1;
    private String line2;
    private String line3;
    /**
     * Filled width of the progress bar in pixels, measured from 10% of the screen width; -1 hides
     * the bar.
     */
    public int progress;
    public String topHint;
    public String bottomHint;
    /**
     * Static, so the scaled logo is built by the first screen and shared by later ones, which skip
     * loading.
     */
    private static Image logo;
    private int digitWidth;
    private int digitSpacing;
    private boolean hasLogo = true;
    private boolean menuActive = false;
    private boolean nokiaPlatform;
    private Keypad softMenu;
    // Seven-segment layout per digit 0-9
    private static final boolean[][] digitSegments = {
        {true, true, true, false, true, true, true},
        {false, false, true, false, false, true, false},
        {false, true, true, true, true, false, true},
        {false, true, true, true, false, true, true},
        {true, false, true, true, false, true, false},
        {true, true, false, true, false, true, true},
        {true, true, false, true, true, true, true},
        {false, true, true, false, false, true, false},
        {true, true, true, true, true, true, true},
        {true, true, true, true, false, true, true}
    };

    public BaseScreen() {
        try {
            String platform = System.getProperty("microedition.platform");
            // The property can be absent. Only names longer than eight characters are compared;
            // shorter ones leave nokiaPlatform false.
            if (platform != null && platform.length() > 8) {
                String prefix = platform.substring(0, 8);
                if (prefix.compareTo("NokiaE61") == 0 || prefix.compareTo("NokiaE62") == 0) {
                    nokiaPlatform = true;
                } else {
                    nokiaPlatform = false;
                }
            }
        } catch (Throwable t) {
            nokiaPlatform = false;
        }
        progress = -1;
        line1 = "";
        line2 = "";
        line3 = "";
        topHint = "";
        bottomHint = "";
        // Segment length and thickness scale with the screen. On a 240-pixel-wide screen,
        // digitWidth is 9 and digitSpacing is 4.
        digitWidth = getWidth() * 4 / 100;
        digitSpacing = getWidth() * 2 / 100;
        if (logo == null) {
            try {
                // Screens wider than 176 pixels use the large logo at 23% of the height; others
                // use the small logo at 25%.
                if (getWidth() > 176) {
                    logo = scaleImage(Image.createImage("/infotoken/logol.png"), getWidth(), getHeight() * 23 / 100);
                } else {
                    logo = scaleImage(Image.createImage("/infotoken/logos.png"), getWidth(), getHeight() * 25 / 100);
                }
                hasLogo = true;
            } catch (Throwable t) {
                // If the chosen image fails, the small logo is tried. Logo drawing is turned off
                // only when that also fails.
                try {
                    logo = scaleImage(Image.createImage("/infotoken/logos.png"), getWidth(), getHeight() * 25 / 100);
                } catch (Throwable u) {
                    hasLogo = false;
                }
            }
        }
    }

    /**
     * Returns false, and creates no keypad, when the device has no pointer or the query throws.
     * paint draws softMenu only after this has set menuActive.
     */
    public final boolean enablePointerMenu(boolean scrambled) {
        try {
            if (!hasPointerEvents()) {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
        try {
            softMenu = new Keypad(getWidth(), getHeight() - 1);
            if (scrambled) {
                Keypad.shuffleKeys();
            }
            menuActive = true;
            repaint();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tries large, then medium, then small proportional fonts, keeping the first at which all
     * three lines fit the screen width. Small is returned even if a line still does not fit.
     */
    public final Font pickFont(String first, String second, String third) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int width = getWidth();
        if (font.stringWidth(first) > width || font.stringWidth(second) > width || font.stringWidth(third) > width) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            if (font.stringWidth(first) > width || font.stringWidth(second) > width || font.stringWidth(third) > width) {
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
        }
        return font;
    }

    public final void paint(Graphics graphics) {

        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setFont(pickFont(line1, line2, line3));

        if (hasLogo) {
            graphics.drawImage(logo, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }

        int offsetY = getHeight() * 40 / 100;
        graphics.setColor(0, 0, 0);
        graphics.drawString(line1, getWidth() / 2, offsetY, Graphics.HCENTER | Graphics.BOTTOM);
        offsetY += getHeight() * 10 / 100;

        if (!topHint.equals("")) {
            drawDigitString(graphics, topHint, offsetY);
            offsetY += getHeight() * 20 / 100;
        }

        graphics.setColor(0, 0, 0);
        graphics.drawString(line2, getWidth() / 2, offsetY, Graphics.HCENTER | Graphics.BOTTOM);
        offsetY += getHeight() * 10 / 100;

        if (!bottomHint.equals("")) {
            drawDigitString(graphics, bottomHint, offsetY);
            offsetY += getHeight() * 10 / 100;
        } else if (!line3.equals("")) {
            graphics.setColor(0, 0, 0);
            graphics.drawString(line3, getWidth() / 2, offsetY, Graphics.HCENTER | Graphics.BOTTOM);
            progress = -1;
        }

        if (progress > -1) {
            int barHeight = getHeight() / 20;
            graphics.setColor(253, 184, 19);
            // The frame spans the middle 80% of the width. The fill starts one pixel below the
            // frame's top edge.
            graphics.fillRect(getWidth() / 10, offsetY - 3, getWidth() * 80 / 100, barHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(getWidth() / 10, offsetY - 2, progress, barHeight);
            graphics.setColor(167, 167, 167);
            graphics.drawRect(getWidth() / 10, offsetY - 3, getWidth() * 80 / 100, barHeight);
        }

        // The footer sits at the bottom edge, or just above the keypad when the keypad reports
        // that it was drawn.
        offsetY = getHeight();
        if (menuActive) {
            boolean keypadVisible = softMenu.paint(graphics);
            if (keypadVisible) {
                offsetY = softMenu.keypadTop;
            }
        }

        graphics.setColor(255, 0, 0);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString("Ajuda 700 00 00 00", getWidth() / 2, offsetY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Clears the pressed state and repaints the keypad area, then returns what the keypad maps the
     * release point to. MenuForm feeds that value to keyPressed as a key code.
     */
    public final int handlePointerRelease(int x, int y) {
        softMenu.clearPress();
        repaint(0, softMenu.keypadTop, getWidth(), softMenu.keypadTop);
        return softMenu.release(x, y);
    }

    public final void handlePointerPress(int x, int y) {
        boolean pressRegistered = softMenu.press(x, y);
        if (pressRegistered) {
            repaint(0, softMenu.keypadTop, getWidth(), softMenu.keypadTop);
        }
    }

    public final void clearLines() {
        line1 = "";
        line2 = "";
        line3 = "";
        repaint();
    }

    /**
     * Only indices 1 to 3 are accepted. Any other index changes nothing, skips the repaint and
     * returns false.
     */
    public final boolean setLine(int index, String value) {
        switch (index) {
            case 1:
                line1 = value;
                break;
            case 2:
                line2 = value;
                break;
            case 3:
                line3 = value;
                break;
            default:
                return false;
        }

        repaint();
        return true;
    }

    // Nearest-neighbour scaling of an ARGB pixel buffer
    private static int[] scalePixels(int[] source, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int[] target = new int[dstWidth * dstHeight];
        for (int y = 0; y < dstHeight; y++) {
            // Integer division maps each target row to a source row. Halving 100 rows reads source
            // rows 0, 2, 4, and so on; columns are mapped the same way.
            int sourceY = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                int sourceX = x * srcWidth / dstWidth;
                target[dstWidth * y + x] = source[srcWidth * sourceY + sourceX];
            }
        }
        return target;
    }

    /**
     * Reads ARGB pixels and rebuilds the image with alpha processing on, so transparent logo
     * pixels stay transparent after scaling.
     */
    private final Image scaleImage(Image input, int width, int height) throws Exception {
        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();
        int[] source = new int[srcWidth * srcHeight];
        input.getRGB(source, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] scaled = scalePixels(source, srcWidth, srcHeight, width, height);
        return Image.createRGBImage(scaled, width, height, true);
    }

    /**
     * digit arrives as an ASCII byte; subtracting 48 turns '0' to '9' into a row of digitSegments.
     * Any other byte indexes outside the table and throws. width is the segment length and height
     * its thickness.
     */
    private static void drawDigit(Graphics graphics, int x, int y, byte digit, int width, int height) {
        graphics.setColor(108, 108, 108);
        graphics.setStrokeStyle(Graphics.SOLID);
        digit -= 48;
        if (digit == 1) {
            // A 1 lights only right-hand segments, so it is shifted left by half a segment to stay
            // centred in its slot.
            x -= width / 2;
        }
        // Segment indices are 0 upper left, 1 top, 2 upper right, 3 middle, 4 lower left, 5 lower
        // right and 6 bottom. y is the middle bar, and the digit extends one segment length above
        // and below it.
        if (digitSegments[digit][0]) {
            graphics.fillRect(x - height / 2, y - width - height / 2, height, width + height / 2);
        }
        if (digitSegments[digit][1]) {
            graphics.fillRect(x - height / 2, y - width - height / 2, width + height, height);
        }
        if (digitSegments[digit][2]) {
            graphics.fillRect(width + x - height / 2, y - width - height / 2, height, width + height / 2);
        }
        if (digitSegments[digit][3]) {
            graphics.fillRect(x - height / 2, y - height / 2, width + height, height);
        }
        if (digitSegments[digit][4]) {
            graphics.fillRect(x - height / 2, y, height, width + height / 2);
        }
        if (digitSegments[digit][5]) {
            graphics.fillRect(x + width - height / 2, y, height, width + height / 2);
        }
        if (digitSegments[digit][6]) {
            graphics.fillRect(x - height / 2, y + width - height / 2, width + height, height);
        }
    }

    private final void drawDigitString(Graphics graphics, String value, int y) {
        int length = value.length();
        // Each digit after the first adds its width plus spacing on both sides. With digitWidth 9,
        // digitSpacing 4 and three digits, the total is 9 + 2 * 17 = 43, centred horizontally.
        int totalWidth = digitWidth + (length - 1) * (digitWidth + 2 * digitSpacing);
        int x = (getWidth() - totalWidth) / 2;
        // Each character must be an ASCII digit, so that it maps to exactly one byte.
        byte[] digits = value.getBytes();
        int index = 0;
        while (index < value.length()) {
            drawDigit(graphics, x, y, digits[index], digitWidth, digitSpacing);
            x += digitWidth + 2 * digitSpacing;
            index++;
        }
    }

    public final void setHints(String topValue, String bottomValue) {
        topHint = topValue;
        bottomHint = bottomValue;
        repaint();
    }

    public abstract void onKeyDigit(int keyCode);

    /**
     * Codes not remapped below, and all codes on other platforms, reach onKeyDigit unchanged.
     */
    public final void keyPressed(int keyCode) {
        int effectiveCode = keyCode;
        // On Nokia E61/E62 letter keys are mapped to the digits they carry
        if (nokiaPlatform) {
            switch (keyCode) {
                case 'M':
                case 'm':
                    effectiveCode = '0';
                    break;
                case 'R':
                case 'r':
                    effectiveCode = '1';
                    break;
                case 'T':
                case 't':
                    effectiveCode = '2';
                    break;
                case 'Y':
                case 'y':
                    effectiveCode = '3';
                    break;
                case 'F':
                case 'f':
                    effectiveCode = '4';
                    break;
                case 'G':
                case 'g':
                    effectiveCode = '5';
                    break;
                case 'H':
                case 'h':
                    effectiveCode = '6';
                    break;
                case 'V':
                case 'v':
                    effectiveCode = '7';
                    break;
                case 'B':
                case 'b':
                    effectiveCode = '8';
                    break;
                case 'N':
                case 'n':
                    effectiveCode = '9';
                    break;
            }
        }
        onKeyDigit(effectiveCode);
    }
}
