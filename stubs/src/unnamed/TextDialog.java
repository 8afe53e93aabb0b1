/*
 * Stand-in for the SMS billing kit, which can't be had; the stand-in answers unpaid.
 * Shows the item name, the price and the offer text with two commands. Buy answers the listener
 * with applyOption(paid), which is false unless a test has set paid, then shows the game again.
 * Back shows the game again and answers nothing.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class TextDialog extends Form implements CommandListener {

    /**
     * The kit's answer to Buy. Nothing in the program sets it; only tests do.
     */
    public static boolean paid = false;

    public GameListener listener;

    private final Command buyCommand = new Command("购买", Command.OK, 1);
    private final Command backCommand = new Command("返回", Command.BACK, 1);

    /**
     * The service codes and the phone number belong to the real kit's SMS and are not used here.
     */
    public TextDialog(Main midlet, GameListener listener, String code1, String code2, String code3,
            String code4, int price, String itemName, String text, String phone) {
        super(itemName);
        this.listener = listener;
        append(itemName + "\n");
        append("价格：" + price + "\n");
        append(text);
        addCommand(buyCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == buyCommand) {
            listener.applyOption(paid);
        }
        Main.display.setCurrent(Main.gameScreen);
    }
}
