/*
 * Checks drawing helpers on in-memory MIDP images. The test reads back pixels and compares them
 * with expected colours.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Dialogs;
import unnamed.Rect;
import unnamed.Tables;

/** Sprite parts drawn rotated and mirrored, numbers from their glyph strip, and the portraits of every girl. */
public class SpriteTest {
    @BeforeClass
    public static void mainMenu() {
        Phone.toMainMenu(false);
    }

    /** Where the region's pixel (x, y), w x h, lands under each transform of the sprite data. */
    private static int[] landing(int transform, int x, int y, int w, int h) {
        // This returns where a pixel lands in the transformed region, where rotations by 90 or 270
        // swap width and height. For example, transform 1 with w=3 sends (0,0) to (0,2).
        switch (transform) {
            case 1: return new int[] {y, w - 1 - x};          // 90 degrees counter-clockwise
            case 2: return new int[] {w - 1 - x, h - 1 - y};  // 180
            case 3: return new int[] {h - 1 - y, x};          // 270
            case 4: return new int[] {w - 1 - x, y};          // mirrored
            case 5: return new int[] {x, h - 1 - y};          // flipped
            case 6: return new int[] {h - 1 - y, w - 1 - x};  // 90, then mirrored
            case 7: return new int[] {y, x};                  // 270, then mirrored
            default: return new int[] {x, y};
        }
    }

    @Test
    public void partsDrawRotatedAndMirroredAsTheirDataSays() {
        int[] pixels = new int[6 * 5];
        for (int i = 0; i < pixels.length; i++) {
            // Red holds the column and green holds the row, so each of the 30 source pixels has a
            // distinct colour and none is white.
            pixels[i] = 0xFF000000 | (i % 6) << 16 | (i / 6) << 8 | 0x80;
        }
        Image source = Image.createRGBImage(pixels, 6, 5, true);
        for (int t = 0; t < 8; t++) {
            Image target = Image.createImage(20, 20);
            Graphics g = target.getGraphics();
            // A 3x2 region at (1,2) of the source is drawn at (5,5), which the expected positions
            // below mirror.
            RotatedImageDrawer.getInstance().drawRotated(g, source, 1, 2, 3, 2, 5, 5, Graphics.TOP | Graphics.LEFT, t);
            int[] drawn = new int[20 * 20];
            target.getRGB(drawn, 0, 20, 0, 0, 20, 20);
            int count = 0;
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 3; x++) {
                    int[] at = landing(t, x, y, 3, 2);
                    // Alpha is masked off, so only RGB is compared.
                    assertEquals("transform " + t + " pixel " + x + "," + y, pixels[(2 + y) * 6 + 1 + x] & 0xFFFFFF,
                            drawn[(5 + at[1]) * 20 + 5 + at[0]] & 0xFFFFFF);
                }
            }
            // A new mutable MIDP image starts white, so non-white pixels are the ones drawn.
            // Exactly 6 of them, the 3x2 region, proves nothing else was touched.
            for (int p : drawn) {
                count += (p & 0xFFFFFF) == 0xFFFFFF ? 0 : 1;
            }
            assertEquals("transform " + t + " draws the region only", 6, count);
        }
    }

    @Test
    public void numbersDrawTheirSymbolsFromTheSixteenGlyphStrip() {
        int[] pixels = new int[16 * 2];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i gets colour (i/2+1)<<4, so each 2-pixel glyph k has colour (k+1)<<4.
            pixels[i] = 0xFF000000 | (i / 2 + 1) << 4;
        }
        Image target = Image.createImage(10, 1);
        Dialogs.drawFittedNumber(target.getGraphics(), Image.createRGBImage(pixels, 32, 1, true), "-1", new Rect(0, 0, 10, 1));
        int[] drawn = new int[10];
        target.getRGB(drawn, 0, 10, 0, 0, 10, 1);
        // Glyph 11 therefore has colour 12<<4, and the one, glyph 1, has 2<<4. They sit at x 6 and
        // 8, which puts the two 2-pixel glyphs against the right edge of the 10-pixel rectangle.
        assertEquals("the minus, glyph 11", 12 << 4, drawn[6] & 0xFFFFFF);
        assertEquals("the one", 2 << 4, drawn[8] & 0xFFFFFF);
    }

    @Test
    public void everyGirlsPortraitDraws() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Both sprite references are drawn for each of the girl indices 0 to 7. The test passes if
        // no exception is recorded.
        for (int girl = 0; girl < 8; girl++) {
            Tables.drawSpriteAt(g, (short) 2, (short) 3, girl, 0);
            Tables.drawSpriteAt(g, (short) 12, (short) 2, girl, 0);
        }
        assertEquals("", Phone.exceptions());
    }
}
