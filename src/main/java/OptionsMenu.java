/*
 * Shows a scrolling menu from a string array whose element 0 is the title and whose later elements
 * are choices. Three choices are visible at a time: the selected one sits in a highlighted middle
 * row, with its wrap-around neighbours above and below. Up and down keys move the selection,
 * skipping empty strings and wrapping between index 1 and the last index. Fire passes this menu to
 * app.handleMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class OptionsMenu extends SoftKeyCanvas {
    protected App app;
    protected String[] items;
    /**
     * Index into items; it starts at 1 because index 0 is the title and is never selectable.
     */
    protected int	selected = 1;
    private int panelHeight, panelTop;

    public OptionsMenu(App app, String[] items) {
	super(app, true);

	this.app = app;
	this.items = items;
	panelHeight = 35;
	// The 35 pixel panel sits at the bottom of the 65 pixel high area, so its top is at y 30.
	panelTop = 65 - panelHeight;
    }

    protected synchronized void paint(Graphics g) {
	g.setClip(0, 0, 96, 65);
	g.setColor(0x000000);
	g.fillRect(0, 0, 96, 65);

	app.spriteSheet.drawFrame(g, 8,
	    48, 0, Graphics.HCENTER | Graphics.TOP);

	g.setColor(0xffffff);
	g.fillRect(0, panelTop, 96, panelHeight);

	g.setFont(app.smallFont);
	g.setColor(0x000000);
	g.drawRect(0, panelTop + 1, 95, panelHeight - 2);

	g.setColor(0xffffff);
	g.fillRect(1, panelTop - app.lineHeight - 3,
	    93, app.lineHeight + 1);
	g.setColor(0x000000);
	g.drawRect(1, panelTop - app.lineHeight - 4,
	    93, app.lineHeight + 2);

	g.drawString(items[0], 48,
	    panelTop - 2 - app.lineHeight,
	    Graphics.TOP | Graphics.HCENTER);

	g.setClip(0, panelTop, 96,
	    panelTop + panelHeight);

	// Highlight bar behind the selected item
	g.fillRect(1, panelTop + 4 + app.lineHeight, 94, app.lineHeight + 2);

	int lower = 0;
	int upper = 0;

	// Lower label
	lower = selected + 1;
	// Next non-empty entry after the selection, wrapping past the end back to 1 so the title is
	// skipped; with only one choice it is the selection itself.
	if (lower >= items.length) lower = 1;
	while(items[lower].length() == 0) {
	    lower++;
	    if (lower >= items.length) lower = 1;
	}
	g.drawString(items[lower], 48,
	    panelTop + 7 + 2 * app.lineHeight,
	    Graphics.TOP | Graphics.HCENTER);

	// Upper label
	upper = selected - 1;
	// Previous non-empty entry, wrapping from below 1 to the last index.
	if (upper < 1) upper = items.length - 1;
	while(items[upper].length() == 0) {
	    upper--;
	    if (upper < 1) upper = items.length - 1;
	}
	g.drawString(items[upper], 48,
	    panelTop + 3,
	    Graphics.TOP | Graphics.HCENTER);

	// Center panel
	g.setColor(0xffffff);
	g.drawString(items[selected], 48,
	    panelTop + 5 + app.lineHeight,
	    Graphics.TOP | Graphics.HCENTER);

	app.spriteSheet.drawFrame(g, 6,
	    1, 64, Graphics.BOTTOM | Graphics.LEFT);

	super.drawContent(g);
    }

    public void keyPressed(int keyCode) {
	if (hidden) return;
	super.keyPressed(keyCode);

	if (!isShown()) return;

	int action = getGameAction(keyCode);
	// Raw key codes override getGameAction: -6 and -7 are cleared to 0 so they do nothing here,
	// number keys 2 and 4 move up, 5 selects, and 6 and 8 move down.
	switch(keyCode) {
	case -7:
	case -6:
	    action = 0;
	    break;
	case KEY_NUM2:
	case KEY_NUM4:
	    action = Canvas.UP;
	    break;
	case KEY_NUM5:
	    action = Canvas.FIRE;
	    break;
	case KEY_NUM6:
	case KEY_NUM8:
	    action = Canvas.DOWN;
	    break;
	}

	boolean repaint = false;

	switch(action) {
	case Canvas.UP:
	    do {
		selected--;
		if (selected < 1) selected = items.length - 1;
	    }
	    while(items[selected].length() == 0);

	    repaint = true;
	    break;
	case Canvas.DOWN:
	    do {
		selected++;
		if (selected >= items.length) selected = 1;
	    }
	    while(items[selected].length() == 0);

	    repaint = true;
	    break;
	case Canvas.FIRE:
	    app.handleMenu(this);
	    break;
	}

	if (repaint) {
	    repaint();
	    serviceRepaints();
	}

	Thread.yield();
    }
}
