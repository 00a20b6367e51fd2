package app.screen;

/**
 * A task-4 screen as the map and the forms open it: by command number, by number with a page and
 * an entry, or as a message.
 */
public class Command extends GameScreen2 {

    public Command() {
        super(0);
    }

    public Command(int value) {
        super(value);
    }

    public Command(int value, int screenId, int level) {
        super(value);
        this.screenId = screenId;
        this.level = level;
    }

    /** A message with buttons; the labels are separated by tabs, and "" gives no button. */
    public static Command createMessage(String text, String buttons) {
        Command command = new Command();
        command.show(text, buttons);
        return command;
    }

    public static Command message(String text) {
        return createMessage(text, "");
    }
}
