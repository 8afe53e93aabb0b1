/*
 * Seconds allowed per level; finishing inside the limit earns ten points for every second left.
 */
package unnamed;

public final class LevelData {

   public static final int[] timeLimits = {
       60, 60, 60, 60, 60,
       90, 90, 90, 90, 90,
       120, 120, 120, 120, 120,
       150, 150, 150, 150, 150};
}
