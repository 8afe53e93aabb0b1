/*
 * Plots a monochrome glyph pixel by pixel from two bytes per row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapRenderer implements PaletteData {
   
   public static void drawBitmapRows(byte[] rows, Graphics graphics, int width, int x, int y, int colorIndex) {
      for (int row = 0; row < width; row++) {
        // Values beyond the table size are used directly as RGB.
        if(colorIndex >= primaryColors.length){
           graphics.setColor(colorIndex);
        } else if(width == 12){
           graphics.setColor(primaryColors[colorIndex]);
        } else if(width == 16){
           graphics.setColor(primaryColors[colorIndex]);
        }
         int hi = rows[row << 1] & 255;
         // Big-endian 16-bit mask with bit 15 as the leftmost column: bytes 0x80,0x01 light
         // columns 0 and 15. rows needs 2*width bytes.
         int bitmask = hi << 8 | rows[(row << 1) + 1] & 255;
         for (int col = 0; col < width; col++) {
            if ((bitmask & 32768 >> col) != 0) {
               graphics.drawLine(x + col, y + row, x + col, y + row);
            }
         }
      }
   }
   
}
