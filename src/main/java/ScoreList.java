/*
 * Shows the high score table: one row per entry in app.settings.playerNames, with the name on the
 * left and the matching score on the right. Rows alternate between two background colours, and the
 * row at selectedIndex is drawn with its colours swapped. A sprite frame is drawn at the top
 * centre, then the soft-key content.
 */
import javax.microedition.lcdui.Graphics;

class ScoreList extends SoftKeyCanvas {
    private App app;

    protected int selectedIndex;
    protected byte pendingChoice;

    public ScoreList(App app) {
	super(app, true);

	this.app = app;
	// -1 matches no row, so nothing is highlighted.
	selectedIndex = -1;
	pendingChoice = 0;
    }

    protected synchronized void paint(Graphics g) {
	g.setClip(0, 0, 96, 65);
	g.setFont(app.smallFont);

	g.setColor(0x000000);
	g.fillRect(0, 0, 96, 65);

	// Panel border
	g.setColor(0xca6423);
	g.drawRect(0, 2, 95, 62);

	for(int i = app.settings.playerNames.length - 1; i >= 0; i--) {
	    int y = 4 + app.lineHeight * (i + 1);
	    // i & 1 picks between the first two Constants.rowColors colours for even and odd rows.
	    int background = Constants.rowColors[i & 1];
	    int text = 0xfdff80;

	    if (selectedIndex == i) {
		background = text;
		text = 0x000000;
	    }

	    // Draw rectangle
	    g.setColor(background);
	    g.fillRect(1, y - 1,
		94, app.lineHeight + 1);

	    // Draw player name
	    g.setColor(text);

	    g.drawString(app.settings.playerNames[i],
		2, y, Graphics.TOP | Graphics.LEFT);

	    g.drawString("" + app.settings.bestScores[i],
		94, y, Graphics.TOP | Graphics.RIGHT);
	}

	app.spriteSheet.drawFrame(g, 5,
	    48, 0, Graphics.HCENTER | Graphics.TOP);

	super.drawContent(g);
    }
}
