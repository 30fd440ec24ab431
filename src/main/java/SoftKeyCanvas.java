/*
 * Draws a full-screen 96x65 area whose bottom corners show two soft key labels, as white text on a
 * black box or as sprite frames, and turns left and right soft key presses into command callbacks.
 * setCommands fills the command, label and type arrays that paint reads. While hidden is set, by
 * the constructor and by reset, only an optional spinner is drawn and keys are ignored; showNotify
 * clears it and restarts the app.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

class SoftKeyCanvas extends FullCanvas {
	App app;

	public int barHeight;
	public int labelWidth;

	protected String[] labels = { null, null };
	protected int[] labelTypes = { 0, 0 };
	Command[] commands = { null, null };
	CommandListener listener;

	protected boolean hidden;
	protected boolean paused;
	protected boolean showIcon;

	public SoftKeyCanvas(App a, boolean showIcon) {
		app = a;

		barHeight = app.lineHeight + 2;
		labelWidth = App.smallFont.stringWidth("_select") + 2;

		hidden = true;
		paused = false;

		this.showIcon = showIcon;
	}

	protected synchronized void paint(Graphics g) {
		drawContent(g);
	}

	protected void drawSpinner(Graphics g) {
		int cx = 48;
		int cy = 32;
		int r = 5;

		g.setColor(0x00FFFFFF);
		g.fillArc(cx - r - 1, cy - r - 1, r * 2 + 3, r * 2 + 3, 0, 360);

		g.setColor(0x00000000);
		g.drawArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
		g.drawLine(cx, cy, cx, cy - (r - 2));
		g.drawLine(cx, cy, cx + (r - 3), cy);
	}

	protected void drawContent(Graphics g) {
		g.setClip(0, 0, 96, 65);

		if (hidden) {
			if (showIcon)
				drawSpinner(g);
		} else {
			if ((labels[0] != null) && (labelTypes[0] != 5))
				drawSoftKey(g, labels[0], 0, labelTypes[0]);
			if ((labels[1] != null) && (labelTypes[1] != 5))
				drawSoftKey(g, labels[1], 1, labelTypes[1]);
		}
	}

	/**
	 * A SCREEN command of priority 1 goes to the left key, cmd1 being checked first. Otherwise
	 * cmd2 goes left and cmd1 right, and a lone command lands right: cmd1 BACK with cmd2 null
	 * gives left null, right BACK.
	 */
	protected void setCommands(Command cmd1, Command cmd2, CommandListener l) {
		if (cmd1 != null) {
			if ((cmd1.getCommandType() == Command.SCREEN)
					&& (cmd1.getPriority() == 1)) {
				commands[0] = cmd1;
				commands[1] = cmd2;
			} else {
				commands[0] = cmd2;
				commands[1] = cmd1;
			}
		} else if (cmd2 != null) {
			if ((cmd2.getCommandType() == Command.SCREEN)
					&& (cmd2.getPriority() == 1)) {
				commands[0] = cmd2;
				commands[1] = cmd1;
			} else {
				commands[0] = cmd1;
				commands[1] = cmd2;
			}
		} else {
			commands[0] = cmd1;
			commands[1] = cmd2;
		}

		listener = l;

		if (commands[0] != null)
			labels[0] = commands[0].getLabel();
		else
			labels[0] = null;

		if (commands[1] != null)
			labels[1] = commands[1].getLabel();
		else
			labels[1] = null;

		for (int i = 0; i < 2; i++)
			if (commands[i] != null) {
				if (labels[i].equals("_selectB"))
					labelTypes[i] = 1;
				else if (labels[i].equals("_selectW"))
					labelTypes[i] = 2;
				else if (labels[i].equals("OK"))
					labelTypes[i] = 3;
				else if (labels[i].equals("_empty"))
					labelTypes[i] = 5;
				else
					labelTypes[i] = 0;
			}
	}

	protected void drawSoftKey(Graphics g, String text, int pos, int type) {
		if (text == null)
			return;

		int x;
		int frame = -1;
		int anchor;
		int top = 65 - barHeight;

		if (pos == 0) {
			x = 0;
			anchor = Graphics.LEFT;
		} else {
			x = 95;
			anchor = Graphics.RIGHT;
		}

		switch (type) {
		case 0: /* text */
			// Only the right key at x 95 shifts left, so with labelWidth 40 its box starts at x 55
			// and is 42 wide.
			if (x > 0)
				x -= labelWidth;
			g.setColor(0x00000000);
			g.fillRect(x, top, labelWidth + 2, barHeight);
			g.setColor(0x00FFFFFF);
			g.setFont(App.smallFont);
			g.drawString(text, x + (labelWidth / 2) + 1, ++top,
					Graphics.TOP | Graphics.HCENTER);
			return;
		case 1: /* selectB */
			frame = 3;
			break;
		case 2: /* selectW */
			frame = 3;
			break;
		case 3: /* OK */
			frame = 4;
			break;
		case 5: /* empty */
			return;
		}

		// Types with no case, such as 4, keep -1 and draw nothing; the others pass frame 3 or 4,
		// anchored at the screen bottom at x 0 or x 95.
		if (frame < 0)
			return;

		/* draw sprite here */
		app.spriteSheet.drawFrame(g, frame, x, 65,
				anchor | Graphics.BOTTOM);
	}

	protected void keyPressed(int keyCode) {
		if (!hidden && isShown()) {
			switch (keyCode) {
			case -6: /* left soft key */
				if (commands[0] != null)
					listener.commandAction(commands[0], this);
				break;
			case -7: /* right soft key */
				if (commands[1] != null)
					listener.commandAction(commands[1], this);
				break;
			}
		}
	}

	protected void reset() {
		hidden = true;
		paused = false;

		// serviceRepaints waits for the queued paint, so the spinner is on screen before the
		// caller goes on.
		if (showIcon) {
			repaint();
			serviceRepaints();
			Thread.yield();
		}
	}

	public void hideNotify() {
		// A hide during the spinner state clears paused and leaves the app running.
		if (!hidden) {
			paused = true;
			app.pauseApp();
		} else
			paused = false;
	}

	public void showNotify() {
		app.startApp();
		hidden = false;
	}
}
