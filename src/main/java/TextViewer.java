/*
 * Displays text split at newline characters one page at a time, over an optional picture frame,
 * with small arrow marks for scrolling. showText records the layout, precomputes where each line
 * ends and repaints. paint draws the picture from app.gameScreen.stories, then the lines from
 * topLine onward through app.textRenderer, then the arrows and either a spinner or the soft-key
 * content. The up and down keys scroll a whole page and play a sound when sound is enabled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Multiline text viewer
 */

class TextViewer extends SoftKeyCanvas {
    private App	app;

    private String text;
    /**
     * Position of each newline in text; the last slot stays 0 because the final line runs to the
     * end of the string.
     */
    private int[] lineBreaks;
    private int lineCount;
    protected int topLine;
    private int linesPerPage;

    private int color = 0xfdff80;
    private int backgroundColor = 0x010623;
    private int textAlign = Graphics.LEFT;
    /**
     * Picture frame drawn behind the text; -1 means none.
     */
    private int frameIndex = -1;

    private int textX = 0;
    private int textY;
    private int visibleHeight;
    private int alignFlags;
    private boolean busy;

    private boolean bordered;
    private int	borderColor;

    private int sheetIndex;

    public TextViewer(App app, String text, int align,
	int x, int y, int visibleHeight, int sheet, int frame,
	int alignFlags, boolean withSoftKeys, int borderColor, boolean bordered)
    {
	super(app, withSoftKeys);

	this.app = app;

	this.borderColor = borderColor;

	showText(text, align, x, y, visibleHeight, sheet, frame,
	    alignFlags, bordered);
    }

    public void showText(String text, int align,
	int x, int y, int visibleHeight, int sheet, int frame, int alignFlags,
	boolean bordered)
    {
	this.bordered = bordered;

	// While busy is set, paint draws a spinner; repaint and serviceRepaints push that frame out
	// before the fields below change.
	busy = true;
	repaint();
	serviceRepaints();
	Thread.yield();

	topLine = 0;

	// An align of -1 keeps the previous alignment, a y of -1 means the top, and a visibleHeight of
	// -1 means all the space above the height of app.spriteSheet frame 4.
	if (align != -1) {
	    textAlign = align;
	}

	sheetIndex = sheet;
	frameIndex = frame;
	this.alignFlags = alignFlags;
	textY = (y == -1) ? 0 : y;

	int maxVisibleHeight = 65 -
	    app.spriteSheet.getFrameHeight(4) - textY;

	// Example: with y 10 and a frame 4 height of 9 the maximum is 65 - 9 - 10 = 46, so a request
	// of 60 is cut to 46, which at a 6 pixel line height gives 7 lines per page.
	this.visibleHeight = (visibleHeight == -1) ? maxVisibleHeight :
	    (visibleHeight <= maxVisibleHeight) ? visibleHeight :
	    maxVisibleHeight;

	if (textY < 0) textY = 0;

	linesPerPage = this.visibleHeight /
	    app.textRenderer.getLineHeight();

	textX = x;
	this.text = text;

	// Break text into lines, searching for newline characters
	lineCount = 1;
	for(int i = 0; i < this.text.length(); i++) {
	    if (this.text.charAt(i) == '\n') {
		lineCount++;
	    }
	}

	// The lines are counted first so the array has exactly one slot per line.
	lineBreaks = new int[lineCount];

	for(int i = 0, index = 0;	i < this.text.length(); i++) {
	    if (this.text.charAt(i) == '\n') {
		lineBreaks[index++] = i;
	    }
	}

	busy = false;
	repaint();
	serviceRepaints();
	Thread.yield();
    }

    protected synchronized void paint(Graphics g) {
	g.setClip(0, 0, 96, 65);

	g.setColor(backgroundColor);
	g.fillRect(0, 0, 96, 65);

	if (frameIndex >= 0) {
	    int x, y;

	    // TOP puts the picture at y 0; otherwise it sits right above the frame 4 area, or halfway
	    // down to there with VCENTER.
	    if ((alignFlags & Graphics.TOP) == Graphics.TOP) {
		y = 0;
	    }
	    else {
		y = (65 -
		    app.spriteSheet.getFrameHeight(4) -
		        app.gameScreen.stories[sheetIndex].
			    getFrameHeight(frameIndex));

		if ((alignFlags & Graphics.VCENTER) ==
		    Graphics.VCENTER)
		{
		    y /= 2;
		}
	    }

	    // LEFT puts the picture at x 0; otherwise it is right-aligned, or centred with HCENTER.
	    if ((alignFlags & Graphics.LEFT) == Graphics.LEFT) {
		x = 0;
	    }
	    else {
		x = (96 -
		    app.gameScreen.stories[sheetIndex].getFrameWidth(frameIndex));

		if ((alignFlags & Graphics.HCENTER) ==
		    Graphics.HCENTER)
		{
		    x /= 2;
		}
	    }
	    app.gameScreen.stories[sheetIndex].drawFrame(g,
		frameIndex, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Draw as many lines of text as we can fit on the screen
	int start = 0;
	// The first visible line starts just after the newline that ends line topLine - 1.
	if (topLine > 0) {
	    start = lineBreaks[topLine - 1] + 1;
	}

	for(int j = 0, lineIndex = topLine;
	    lineIndex < lineCount && j < linesPerPage;
	    j++, lineIndex++)
	{
	    // The final line has no newline after it, so it takes the rest of the string.
	    if (lineIndex + 1 == lineCount) {
		app.textRenderer.drawText(g, text.substring(start),
		    textX, textY + j * app.textRenderer.getLineHeight(),
		    textAlign);
	    }
	    else {
		app.textRenderer.drawText(g, text.substring(start, lineBreaks[lineIndex]),
		    textX, textY + j * app.textRenderer.getLineHeight(),
		    textAlign);
	    }
	    start = lineBreaks[lineIndex] + 1;
	}

	// Draw scroll buttons
	g.setColor(color);

	// upAllowed is true when earlier lines exist and downAllowed when later lines remain; each
	// arrow is drawn only when scrolling that way is possible.
	boolean upAllowed = (topLine > 0);
	boolean downAllowed = (topLine + linesPerPage < lineCount);

	// Both marks are 5 pixels wide and sit at x 44 and 50 together; a lone mark moves to x 47 so
	// it stays centred.
	int arrowX = 50 + ((upAllowed) ? 0 : -3);
	if (downAllowed) {
	    g.fillRect(arrowX, 60, 5, 1);
	    g.fillRect(arrowX + 1, 61, 3, 1);
	    g.fillRect(arrowX + 2, 62, 1, 1);
	}

	arrowX = 44 + ((downAllowed) ? 0 : 3);
	if (upAllowed) {
	    g.fillRect(arrowX, 62, 5, 1);
	    g.fillRect(arrowX + 1, 61, 3, 1);
	    g.fillRect(arrowX + 2, 60, 1, 1);
	}

	// During showText only the spinner is drawn, in place of the soft-key content.
	if (busy) {
	    drawSpinner(g);
	}
	else {
	    super.drawContent(g);
	}

	if (bordered) {
	    // Draw border
	    g.setClip(0, 0, 96, 65);
	    g.setColor(borderColor);
	    g.drawRect(0, 0,
		95, 64);
	}
    }

    public void keyPressed(int keyCode) {
	if (hidden) return;
	super.keyPressed(keyCode);

	if (!isShown()) return;

	int action = getGameAction(keyCode);
	switch(keyCode) {
	case -7:
	case -6:
	    action = 0;
	    break;
	case KEY_NUM2:
	    action = Canvas.UP;
	    break;
	case KEY_NUM8:
	    action = Canvas.DOWN;
	    break;
	}

	boolean repaint = false;

	switch(action) {
	case Canvas.UP:
	    if (topLine > 0) {
		if (app.settings.getSoundEnabled()) {
		    app.playSound(0);
		}

		// Example: with 10 lines and 4 per page, topLine goes 0, 4, 8 going down and 4, 0 going
		// back up, clamped at 0.
		topLine -= linesPerPage;
		if (topLine < 0) topLine = 0;

		repaint = true;
	    }
	    break;
	case Canvas.DOWN:
	    // Scrolling down is allowed only while lines remain past the page, so topLine always stays
	    // below lineCount.
	    if (topLine + linesPerPage < lineCount) {
		if (app.settings.getSoundEnabled()) {
		    app.playSound(0);
		}

		topLine += linesPerPage;
		repaint = true;
	    }
	    break;
	}

	if (repaint) {
	    repaint();
	    serviceRepaints();
	}

	Thread.yield();
    }
}
