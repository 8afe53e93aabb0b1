/*
 * Bevel colours; PaletteData extends this so its implementers read them unqualified.
 */
package unnamed;

public interface ColorConstants {

    /**
     * Only index 1 is read: the inner outline of bevel style 4.
     */
    static final int[] BEVEL_COLORS = new int[]{0x1C1742, 0xFAE7D6};
}
