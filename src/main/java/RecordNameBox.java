/*
 * Text entry screen for a new record holder's name, opened with the stored player name and limited
 * to 6 characters of any input.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class RecordNameBox extends TextBox {
    private App app;

    public RecordNameBox(App app) {
        super("НОВЫЙ РЕКОРД!", app.settings.playerName,
            6, TextField.ANY);
        this.app = app;
    }

    /**
     * Null commands are skipped, so a caller can attach one or two commands.
     */
    public void addCommands(
        Command a, Command b, CommandListener l)
    {
        if (a != null) addCommand(a);
        if (b != null) addCommand(b);
        setCommandListener(l);
    }
}
