/*
 * Collects colour tables and the standard PNG signature, and by extending the text and pause-menu
 * interfaces gives implementers all their constants unqualified.
 */
package unnamed;

import game.PauseMenu;

public interface PaletteData extends PauseMenu, TextResources,ColorConstants {

     static final short[] emptyShorts = new short[0];

     /**
      * The 8-byte PNG signature, with 0x89 written as signed -119.
      */
     static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};

     /**
      * Packed 0xRRGGBB values, so 0x53EC is 0x0053EC; BitmapRenderer indexes this by colour
      * number.
      */
     static final int[] palette = new int[]{0x1C1742, 0xBFA37E, 0xA48965, 0x857D88, 0xFAE7D6, 0xF8F8EC, 0xBA6524, 0xFFBE96, 0xF2C15A, 0xFF9857, 0xAA9C9E, 0x773A19, 0x53EC, 0xFFEA00, 0xFF0000, 0x0CAC00, 0x9CFF, 0xFF9600};
     /**
      * Image ids of the four icons of the games list (screen 99); blank placeholders.
      */
     static final int[] ICON_IMAGE_IDS = new int[]{45, 45, 45, 45};
     static final int[] frameColors = new int[]{0x1C1742, 0xFF9857, 0xBA6524, 0x857D88, 0xFAE7D6};

     static final int[] unusedShades = new int[]{65, 130, 190, 255};
     static final int[] unusedPalette1 = new int[]{0x93AD00, 0xFF0000, 0xAB0000};
     static final int[] unusedPalette2 = new int[]{0xDDEDFF, 0x78FF, 0x3A7B};
     static final int[] unusedPalette3 = new int[]{0xFCFFE9, 0xFFF600, 0x93AD00};
     static final int[] unusedPalette4 = new int[]{0x0CAC00, 0x9CFF, 0xFF9600, 0xFF0000};

}
