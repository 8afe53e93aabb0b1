/*
 * Tile image sets per level for loadTileImages. The map's tiles are drawn from the image cache, so
 * every level's set is empty; imageFiles is read only by the branch that loads a set's files.
 */
package unnamed;

public final class ResourceTable {

   public static final short[][] imageSets = new short[20][0];

   public static final String[] imageFiles = {};
}
