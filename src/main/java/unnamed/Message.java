/*
 * A queued popup message: its text waits in messageQueue until the popup shows it.
 */
package unnamed;

public class Message {

    public String text;
}
