/*
 * Form shown after a game that set a record. showRecord fills four text items with the score,
 * place and name, then makes the form current. saveName inserts the score at selectedIndex when
 * the name box holds a non-blank name, shifting lower entries down and dropping the last one,
 * saves the records and then switches to app.infoScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

class RecordForm extends Form {
    private App	app;

    protected int selectedIndex;
    protected long score;
    protected boolean ready;
    protected RecordNameBox nameBox;

    public RecordForm(App app) {
	super("НОВЫЙ РЕКОРД!");

	this.app = app;

	nameBox = new RecordNameBox(this.app);
	nameBox.addCommands(App.renameCommand, null, this.app);

	// Four placeholder items, so that showRecord can always delete four items at index 0 before
	// appending.
	append("");
	append("");
	append("");
	append("");

	ready = true;
    }

    public void addCommands(Command a, Command b, CommandListener l) {
	if (a != null) addCommand(a);
	if (b != null) addCommand(b);
	setCommandListener(l);
    }

    public void saveName() {
	// Forward data
	if (nameBox.getString().trim().length() > 0) {
	    app.settings.playerName = nameBox.getString().trim();

	    // Shift array
	    for(int i = app.settings.bestScores.length - 1;
		i > selectedIndex;
		i--)
	    {
		app.settings.bestScores[i] = app.settings.bestScores[i - 1];
		app.settings.playerNames[i] = app.settings.playerNames[i - 1];
		app.settings.entryFlags[i]  = app.settings.entryFlags[i - 1];
	    }

	    app.settings.bestScores[selectedIndex] = score;
	    app.settings.playerNames[selectedIndex] = app.settings.playerName;
	    app.settings.entryFlags[selectedIndex] = true;

	    // Highlight the new entry in the score list
	    app.infoScreen.selectedIndex = selectedIndex;

	    app.settings.saveRecords();
	}

	// This runs even for a blank name and resets the box to the stored name.
	nameBox.setString(app.settings.playerName);

	System.gc();

	markReady();

	app.display.setCurrent(app.infoScreen);
    }

    protected void showRecord(long score, int index) {
	delete(0);
	delete(0);
	delete(0);
	delete(0);

	append("Счёт: " + score + "\n");
	// index is zero based, so index 0 shows as first place with an exclamation mark.
	append((index + 1) + " место" +
	    (index == 0 ? "!" : ".") + "\n");
	append("Имя: " + app.settings.playerName + "\n");
	append("Изменить имя?");

	selectedIndex = index;
	this.score = score;

	app.gameScreen.reset();

	app.display.setCurrent(this);
    }

    protected void markReady() {
	ready = true;
    }
}
