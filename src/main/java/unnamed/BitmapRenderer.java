/*
 * Plots a monochrome glyph pixel by pixel from two bytes per row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapRenderer implements PaletteData {
   
   public static void drawBitmapRows(byte[] rows, Graphics graphics, int size, int x, int y, int colorIndex) {
      for (int row = 0; row < size; row++) {
        // Values beyond the table size are used directly as RGB.
        if(colorIndex >= palette.length){
           graphics.setColor(colorIndex);
        } else if(size == 12){
           graphics.setColor(palette[colorIndex]);
        } else if(size == 16){
           graphics.setColor(palette[colorIndex]);
        }
         int hi = rows[row << 1] & 255;
         // Big-endian 16-bit mask with bit 15 as the leftmost column: bytes 0x80,0x01 light
         // columns 0 and 15. rows needs 2*size bytes.
         int bitmask = hi << 8 | rows[(row << 1) + 1] & 255;
         for (int col = 0; col < size; col++) {
            if ((bitmask & 32768 >> col) != 0) {
               graphics.drawLine(x + col, y + row, x + col, y + row);
            }
         }
      }
   }
   
}
