/*
 * Stand-in for the SMS billing kit, which can't be had; the stand-in answers unpaid.
 * The kit reports a purchase's result to its listener through this interface.
 */
package unnamed;

public interface GameListener {

    /**
     * paid is true when the purchase went through.
     */
    void applyOption(boolean paid);
}
