/*
 * Holds two shared system fonts, metrics of the small font, and a sixteen-entry integer palette,
 * all set once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font normal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static final int lineHeight;
   private static final int baseline;
   public static final int[] palette;

   static {
      // Both metrics come from smallFont only; lineHeight is its height minus one, while the
      // medium font contributes no metrics.
      lineHeight = smallFont.getHeight() - 1;
      baseline = smallFont.getBaselinePosition();
      palette = new int[]{65535, 0, 255, 16711935, 8421504, 32768, 65280, 8388608, 128, 8421376, 8388736, 16711680, 12632256, 32896, 16777215, 16776960};
   }
}
