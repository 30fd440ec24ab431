/*
 * Runs a hexagon-grid gem game on a 96x65 screen. The board is 15 columns of 5 cells, with even
 * columns drawn 5 pixels higher. The player selects a gem and an empty cell; markPath runs a
 * breadth-first search that writes negative distance marks into the grid, and findPath walks those
 * marks back into a route. updateFrame then advances a small state machine: 1 idle, 2 selected, 3
 * moving, 4 resolving, 5 clear animation, 6 game over. resolveMatches marks seven-gem hexagons and
 * the same-coloured gems joined to them as negative values before clearing them, and advanceText
 * moves through the intro and end text pages shown on app.emptyText.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GemBoardCanvas extends SoftKeyCanvas {
  private App app;

	/**
	 * When set, paint returns at once and draws nothing; advanceText clears it.
	 */
	private boolean paintSuspended;

	protected boolean running;
	protected boolean exiting;
	protected boolean textVisible;

	protected int storyIndex;

	/**
	 * Game state, 1 to 6, as listed in the overview; paint, updateFrame and keyPressed all branch
	 * on it.
	 */
	protected byte state;
	/**
	 * Only ever set to 0 in this class, so each phase step below takes exactly one updateFrame
	 * call.
	 */
	protected short timer;
	protected short phase;

	/**
	 * A message stays up while both counters run down; with messageTimerReset 0 and
	 * messageCountReset 5 it lasts six updateFrame calls before being cleared.
	 */
	private int messageTimer;
	private int messageCount;
	private String message;
	private static int messageTimerReset = 0;
	private static int messageCountReset = 5;

	protected short cursorCol;
	protected short cursorRow;
	protected short selCol;
	protected short selRow;
	protected short lastCol;
	protected short lastRow;
	/**
	 * grid[column][row]: 0 is empty and 1 to 6 is a gem colour. Negative values are short-lived:
	 * -k is a search distance inside markPath, and -colour marks a gem being cleared in states 4
	 * and 5.
	 */
	protected byte grid[][];
	/**
	 * Counts the empty cells. Spawning lowers it and clearing raises it, while moving a gem leaves
	 * it unchanged; it starts at 75 because 15 times 5 cells begin empty.
	 */
	protected short gemsLeft;
	/**
	 * Route cells between the selected gem and the target, ordered from the gem outward.
	 */
	protected short pathCols[];
	protected short pathRows[];
	/**
	 * -1 after markPath means no route was found. During state 3 it holds the route cell that
	 * currently contains the moving gem.
	 */
	protected short pathIndex;

	protected Image boardImage = null;
	protected Image gemsImage = null;

	protected SpriteSheet stories[] = null;

	private int lineIndex;

	protected long score;
	protected Random random;

	private Signal sound;

	/**
	 * One page list per story: index 0 is the intro and index 1 the end. Entries that begin with
	 * '|' are commands instead of pages.
	 */
	private static final String texts[][] = {

		// intro story

		{
			"|ADV",
			"\n"+
			"\n"+
			"СОБИРАЙ КАмНИ ОД-\n"+
			"НОГО ЦВЕТА В ШЕС-\n"+
			"ТИУГОЛЬНЫЕ ГРУППЫ-\n"+
			"ГЕКСАГЕмЫ.\n"+
			"\n"+
			"НЕ ДАЙ КАмНЯм ЗАПОЛНИТЬ\n"+
			"ИГРОВОЕ ПОЛЕ!",
			"\n"+
			"ПЕРЕмЕЩЕНИЕ КУРСОРА:\n"+
			"<2>, <4>, <6>, <8>\n"+
			"\n"+
			"ВЫБОР КАмНЯ, А ЗАТЕм\n"+
			"СВОБОДНОГО ПОЛЯ ДЛЯ\n"+
			"ЕГО ПЕРЕМЕЩЕНИЯ: <5>"
		},

		// end credits

		{
			"|ADV"
		},

	};

	/**
	 * Six display arguments for each entry of texts, with the same story and line indices; command
	 * entries hold -1 placeholders.
	 */
	private static final int textParams[][][] = {

		{
			{ -1, -1, -1, -1, -1, -1 },
			{ 4, 2, 2, -1, 0, 24 },
			{ 1, 48, 2, -1, -1, -1 },
		},

		{
			{ -1, -1, -1, -1, -1, -1 },
		},

	};

	/**
	 * Picks the credits page to show next; showCredits cycles it downward.
	 */
	protected int creditIndex;

	private static final String credits[] = {
		"\"ГЕКСАГЕм\"\n"+
			"ВЕРСИЯ 1.0.16\n"+
			"\n"+
			"ЭТО ТЕСТ-ВЕРСИЯ ИГРЫ.\n"+
			"НЕ ЗАБУДЬ ПРОВЕРИТЬ,\n"+
			"НЕ ПОЯВИЛАСЬ ЛИ НА\n"+
			"WAP.PORTAL.EXAMPLE\n"+
			"Б Е С П Л А Т Н А Я\n"+
			"ПОЛНАЯ ВЕРСИЯ ИГРЫ!",
	};

	private static final int creditParams[][] = {
		{ 1, 48, 2, -1, -1, -1, 0 },
	};

	protected GemBoardCanvas(App app) {
		super(app, false);
		this.app = app;

		running = false;

		// Fifteen columns by five rows, indexed [column][row].
		grid = new byte[15][5];

		boardImage = App.loadImage("/c_board.png");
		gemsImage = App.loadImage("/c_gems.png");

		stories = new SpriteSheet[2];
		stories[0] = app.readSpritesNamed("c_story.il");
		stories[1] = null;

		random = new Random();

		exiting = false;

		sound = new Signal();
		sound.setSignaled(true);

		messageTimer = messageCount = 0;
		message = null;
		textVisible = true;

		paintSuspended = false;
	}

	/**
	 * Clears the board, drops three gems and then starts the intro text. The loop only repeats
	 * while advanceText reports a page it skipped because textVisible is false.
	 */
	protected void startGame() {
		score = 0;
		app.settings.selectedIndex = -1;
		app.settings.saveRecords();
		for (int y = 4; y >= 0; y--)
			for (int x = 14; x >= 0; x--)
				grid[x][y] = 0;
		gemsLeft = 75;
		spawnGems(3);

		cursorCol = 7;
		cursorRow = 2;

		state = 1;

		messageTimer = messageCount = 0;
		message = null;

		running = true;
		System.gc();
		hidden = false;

		storyIndex = 0;
		lineIndex = 0;
		while (advanceText());
	}

	/**
	 * Places up to n random gems in empty cells. n is clamped to gemsLeft so the retry loop below
	 * can always find a free cell; when the board is full it places nothing.
	 */
	protected void spawnGems(int n) {
		if (n > gemsLeft)
			n = gemsLeft;
		gemsLeft -= n;
		while (n > 0) {
			int x, y;
			do {
				x = Math.abs(random.nextInt()) % 15;
				y = Math.abs(random.nextInt()) % 5;
			} while (grid[x][y] != 0);
			grid[x][y] = (byte) ((Math.abs(random.nextInt()) % 6) + 1);
			n--;
		}
	}

	/**
	 * Shows the next entry of the current story and returns true only when a text page was
	 * skipped. Running past the end of the end story finishes the game through app.handleChoice.
	 * Running past the end of the intro switches back to this canvas and turns pages off for later
	 * games.
	 */
	protected boolean advanceText() {
		boolean waiting = false;
		if (lineIndex >= texts[storyIndex].length) {
			// With two stories this is true only for storyIndex 1, the end story.
			if (storyIndex > texts.length - 2) {
			running = false;
			app.clearLabel();
			app.handleChoice(score, (byte)0); 
			return false;
		}
			textVisible = false;
				  if (app.display.getCurrent() == app.mainMenu) app.mainMenu.reset();
		else if (app.display.getCurrent() == app.emptyText) app.emptyText.reset();
		app.display.setCurrent(this);
		lineIndex=0;running=true;
		exiting=false;
			paintSuspended = false;
			return false;
		}
		// A '|ADV' command shows a credits page. Any other '|' entry is stepped over without
		// showing anything.
		if (texts[storyIndex][lineIndex].charAt(0) == '|') {
			if (texts[storyIndex][lineIndex].equals("|ADV")) {
				showCredits();
			}
			lineIndex++;
		} else {
			if (textVisible) {
				app.emptyText.showText(
					texts[storyIndex][lineIndex],
					textParams[storyIndex][lineIndex][0],
					textParams[storyIndex][lineIndex][1],
					textParams[storyIndex][lineIndex][2],
					textParams[storyIndex][lineIndex][3],
					0,
					textParams[storyIndex][lineIndex][4],
					textParams[storyIndex][lineIndex][5],
					true
				);
			} else
				waiting = true;
			lineIndex++;
		}
				  // Whichever screen was current is reset, and the text screen is brought to the
				  // front.
				  if (app.display.getCurrent() == app.mainMenu) app.mainMenu.reset();
		else if (app.display.getCurrent() == this) reset();
		app.display.setCurrent(app.emptyText);
		app.emptyText.repaint();
		app.emptyText.serviceRepaints();
		Thread.yield();
		return waiting;
	}

	/**
	 * Shows credits[creditIndex], then moves the index down one and wraps it to the last page.
	 * With a single page the index stays 0.
	 */
	protected void showCredits() {
		app.emptyText.showText(
			credits[creditIndex],
			creditParams[creditIndex][0],
			creditParams[creditIndex][1],
			creditParams[creditIndex][2],
			creditParams[creditIndex][3],
			1,
			creditParams[creditIndex][4],
			creditParams[creditIndex][5],
			true
		);
		creditIndex--;
		if (creditIndex < 0) creditIndex = credits.length - 1;
	}

	/**
	 * Draws text centred in a white box with a black border. For example, a text 40 pixels wide
	 * gives w 44 and x (96-44)/2 = 26.
	 */
	protected void drawMessage(Graphics graphics, String text) {
		int w = App.smallFont.stringWidth(text) + 4;
		int h = App.smallFont.getHeight() + 2;
		graphics.setFont(App.smallFont);
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(0x00FFFFFF);
		int x = (96 - w) / 2;
		int y = (65 - h) / 2 + 2;
		graphics.fillRect(x, y, w - 1, h - 1);
		graphics.setColor(0);
		graphics.drawRect(x - 1, y - 1, w, h);
		y++;
		graphics.drawString(text, 48, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Cells sit 6 pixels apart horizontally starting at x 2 and 10 pixels apart vertically
	 * starting at y 7. The gem strip holds frames 9 pixels wide, one per colour, so colour c is
	 * drawn offset by -(c-1)*9.
	 */
	protected synchronized void drawGrid(Graphics graphics) {
		int gy = 7, gx = 2;
		for (int x = 0; x < 15; x++, gx += 6) {
			int y = gy + ((x & 1) == 0?-5:0);
			for (int yy = 0; yy < 5; yy++, y += 10) {
				graphics.setClip(gx - 1, y - 1, 9, 11);
				// The selected gem is hidden on odd phases in state 2, which makes it blink.
				if (grid[x][yy] > 0 && (selCol != x || selRow != yy || state != 2 || ((phase & 1) == 0)))
					graphics.drawImage(gemsImage, gx - (grid[x][yy] - 1) * 9 - 1, y - 1, Graphics.TOP | Graphics.LEFT);
				else if (state == 5 && grid[x][yy] < 0) {
					// In state 5 a marked cell -c uses the same colour column, (1 + -c)*9 =
					// -(c-1)*9, and phase picks an 11-pixel-high animation row.
					graphics.setClip(gx, y, 7, 9);
					graphics.drawImage(gemsImage, gx + (1 + grid[x][yy]) * 9 - 1, y - 11 * phase - 1, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	protected synchronized void paint(Graphics graphics) {
		if (paintSuspended) return;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 96, 65);
		graphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// The score is drawn at the bottom-left, one line height above the screen bottom.
		app.textRenderer.drawText(graphics, "" + score, 1, 65 - app.textRenderer.getLineHeight(), Graphics.TOP | Graphics.LEFT);

		drawGrid(graphics);

		if (state == 1 || state == 2) {
			// The cursor box sits 2 pixels up and left of its cell's gem. It uses strip column 6,
			// and frames 13 pixels high chosen by phase % 3.
			int x = 2 + cursorCol * 6 - 2;
			int y = 7 + cursorRow * 10 + ((cursorCol & 1) == 0?-5:0) - 2;
			graphics.setClip(x, y, 11, 13);
			graphics.drawImage(gemsImage, x - 6 * 9, y - (phase % 3) * 13, Graphics.TOP | Graphics.LEFT);
		}

		switch (state) {
		case 4:
		case 5:
			break;
		case 6:
			// Shown only after the state 6 countdown reaches 0.
			if (phase == 0)
				drawMessage(graphics, "КОНЕЦ ИГРЫ");
			break;
		default:
			break;
		}

		if (message != null)
			drawMessage(graphics, message);

		super.drawContent(graphics);
	}

	/**
	 * length is the negative distance mark that reached the target, so |length|-1 route cells lie
	 * between the gem and the target. For length -3, pathIndex is 2, and the walk from the target
	 * writes the neighbour marked -2 to index 1 and then the one marked -1 to index 0. It returns
	 * false and allocates nothing when the target is adjacent to the gem.
	 */
	protected boolean findPath(int length) {
		pathIndex = (short) (Math.abs(length) - 1);
		if (pathIndex > 0) {
			short col = lastCol, row = lastRow;
			pathCols = new short[pathIndex];
			pathRows = new short[pathIndex];
			// walk back from the target along the decreasing distance marks
			for (int i = -pathIndex; i < 0; i++) {
				// The second neighbour in an adjacent column is one row up from even columns and
				// one row down from odd ones; the searches and the hexagon test use this same
				// rule.
				int row2 = row + ((col & 1) == 0?-1:1);
				if (col + 1 < 15) {
					if (grid[col + 1][row] == i) {
						col++;
						pathCols[-i - 1] = col;
						pathRows[-i - 1] = row;
						continue;
					}
					if (row2 >= 0 && row2 < 5 && grid[col + 1][row2] == i) {
						col++;
						pathCols[-i - 1] = col;
						row = (short) row2;
						pathRows[-i - 1] = row;
						continue;
					}
				}
				if (col - 1 >= 0) {
					if (grid[col - 1][row] == i) {
						col--;
						pathCols[-i - 1] = col;
						pathRows[-i - 1] = row;
						continue;
					}
					if (row2 >= 0 && row2 < 5 && grid[col - 1][row2] == i) {
						col--;
						pathCols[-i - 1] = col;
						row = (short) row2;
						pathRows[-i - 1] = row;
						continue;
					}
				}
				// Neighbours are tried in order: right column, left column, below, above.
				if (row + 1 < 5 && grid[col][row + 1] == i) {
					pathCols[-i - 1] = col;
					row++;
					pathRows[-i - 1] = row;
				}
				else if (row - 1 >= 0 && grid[col][row - 1] == i) {
					pathCols[-i - 1] = col;
					row--;
					pathRows[-i - 1] = row;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes clr into every empty neighbour of (x,y) and reports whether any was written. If a
	 * neighbour is the target at lastCol,lastRow, it calls findPath with clr and returns false at
	 * once, and that stops the search in markPath.
	 */
	protected boolean spreadColor(int x, int y, byte clr) {
		boolean modified = false;
		int yy = y + ((x & 1) == 0?-1:1);
		if (x + 1 < 15) {
			// The target check comes before marking, because the target is empty and would
			// otherwise be overwritten with a mark.
			if (x + 1 == lastCol && y == lastRow) {
				findPath(clr);
				return false;
			}
			else if (x + 1 == lastCol && yy == lastRow) {
				findPath(clr);
				return false;
			}
			if (grid[x + 1][y] == 0) {
				modified = true;
				grid[x + 1][y] = clr;
			}
			if (yy >= 0 && yy < 5)
				if (grid[x + 1][yy] == 0) {
					modified = true;
					grid[x + 1][yy] = clr;
				}
		}
		if (x - 1 >= 0) {
			if (x - 1 == lastCol && y == lastRow) {
				findPath(clr);
				return false;
			}
			else if (x - 1 == lastCol && yy == lastRow) {
				findPath(clr);
				return false;
			}
			if (grid[x - 1][y] == 0) {
				modified = true;
				grid[x - 1][y] = clr;
			}
			if (yy >= 0 && yy < 5)
				if (grid[x - 1][yy] == 0) {
					modified = true;
					grid[x - 1][yy] = clr;
				}
		}
		if (y + 1 < 5) {
			if (x == lastCol && y + 1 == lastRow) {
				findPath(clr);
				return false;
			}
			if (grid[x][y + 1] == 0) {
				modified = true;
				grid[x][y + 1] = clr;
			}
		}
		if (y - 1 >= 0) {
			if (x == lastCol && y - 1 == lastRow) {
				findPath(clr);
				return false;
			}
			if (grid[x][y - 1] == 0) {
				modified = true;
				grid[x][y - 1] = clr;
			}
		}
		return modified;
	}

	/**
	 * Breadth-first search from the gem at (x1,y1). The target is read from lastCol and lastRow,
	 * which the caller must set first. Ring k around the gem is written as -k until findPath sets
	 * pathIndex or no empty cell is left to mark, and every mark is then wiped back to 0.
	 */
	protected void markPath(int x1, int y1, int x2, int y2) {
		pathCols = pathRows = null;
		pathIndex = -1;
		System.gc();
		byte minSet = -1;
		boolean marks = spreadColor(x1, y1, minSet);
		while (marks) {
			marks = false;
			// Once pathIndex is set these loops stop, so the next while test sees marks false and
			// exits.
			for (int x = 0; pathIndex == -1 && x < 15; x++)
				for (int y = 0; pathIndex == -1 && y < 5; y++)
					if (grid[x][y] == minSet)
						marks |= spreadColor(x, y, (byte)(minSet - 1));
			minSet--;
		}
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 5; y++)
				if (grid[x][y] < 0)
					grid[x][y] = 0;
	}

	/**
	 * Marks a hexagon when (x,y) holds a gem and all six neighbours have the same colour by
	 * comparing absolute values, so hexagons that overlap one already marked still match. The
	 * caller keeps x in 1..13 and y in 1..3, so every neighbour index is on the board.
	 */
	protected boolean clearHexagon(int x, int y) {
		if (grid[x][y] <= 0)
			return false;
		int yy = y + ((x & 1) == 0?-1:1);
		if (
			Math.abs(grid[x + 1][y]) != grid[x][y] ||
			Math.abs(grid[x + 1][yy]) != grid[x][y] ||
			Math.abs(grid[x - 1][y]) != grid[x][y] ||
			Math.abs(grid[x - 1][yy]) != grid[x][y] ||
			Math.abs(grid[x][y - 1]) != grid[x][y] ||
			Math.abs(grid[x][y + 1]) != grid[x][y]
		)
			return false;
		byte clr = (byte)(-grid[x][y]);
		grid[x][y] = grid[x + 1][y] = grid[x + 1][yy] =
			grid[x - 1][y] = grid[x - 1][yy] =
			grid[x][y - 1] = grid[x][y + 1] = clr;
		return true;
	}

	/**
	 * Spreads a clear mark from a marked cell to each neighbour holding the same colour as a
	 * positive value. Repeated calls grow the cleared area to every gem of that colour joined to
	 * the hexagon.
	 */
	protected boolean collapseMarked(int x, int y) {
		if (grid[x][y] >= 0)
			return false;
		int yy = y + ((x & 1) == 0?-1:1);
		// A second-neighbour row of 5 or -1 becomes -1, which the yy >= 0 tests skip.
		if (yy >= 5)
			yy = -1;
		boolean modified = false;
		if (x + 1 < 15) {
			if (grid[x + 1][y] == -grid[x][y]) {
				grid[x + 1][y] = grid[x][y];
				modified = true;
			}
			if (yy >= 0 && grid[x + 1][yy] == -grid[x][y]) {
				grid[x + 1][yy] = grid[x][y];
				modified = true;
			}
		}
		if (x - 1 >= 0) {
			if (grid[x - 1][y] == -grid[x][y]) {
				grid[x - 1][y] = grid[x][y];
				modified = true;
			}
			if (yy >= 0 && grid[x - 1][yy] == -grid[x][y]) {
				grid[x - 1][yy] = grid[x][y];
				modified = true;
			}
		}
		if (y + 1 < 5)
			if (grid[x][y + 1] == -grid[x][y]) {
				grid[x][y + 1] = grid[x][y];
				modified = true;
			}
		if (y - 1 >= 0)
			if (grid[x][y - 1] == -grid[x][y]) {
				grid[x][y - 1] = grid[x][y];
				modified = true;
			}
		return modified;
	}

	/**
	 * Finds hexagons, grows their marks until a full pass changes nothing, then scores the marked
	 * cells. Up to 7 score 1 each; above 7 the score is 7 plus the sum from marked-6 down to 2.
	 * For example, 10 cells give 7+4+3+2 = 16.
	 */
	protected boolean resolveMatches() {
		boolean matches = false;
		int marked = 0;
		for (int y = 1; y < 4; y++) {
			for (int x = 1; x < 14; x++) {
				if (clearHexagon(x, y)) {
					matches = true;
				}
			}
		}
		if (!matches) return false;
		matches = true;
		while (matches) {
			matches = false;
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 15; x++)
					if (collapseMarked(x, y))
						matches = true;
		}
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 15; x++)
				if (grid[x][y] < 0)
					marked++;
		if (marked > 7) {
			score += 7;
			for (int i = marked - 6; i > 1; i--)
				score += i;
		} else
			score += marked;
		// Marked cells become empty once clearMarked runs, so they are counted back as free space
		// here.
		gemsLeft += marked;
		return marked > 0;
	}

	protected void clearMarked() {
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 15; x++)
				if (grid[x][y] < 0)
					grid[x][y] = 0;
	}

	/**
	 * Called once per frame. It times out the message, steps the current state and repaints
	 * synchronously.
	 */
	protected void updateFrame() {
		if (message != null && --messageTimer < 0) {
			if (--messageCount < 0) {
				messageCount = messageTimer = 0;
				message = null;
				System.gc();
			} else
				messageTimer = messageTimerReset;
		}
		switch (state) {
		case 1:
		case 2:
			// phase toggles 1,0,1,0 each frame, which drives the selection blink and the cursor
			// frame.
			if (--timer < 0) {
				timer = 0;
				if (--phase < 0) {
					phase = 1;
				}
			}
			break;
		case 3:
			// Each frame moves the gem one cell along the route and empties the cell it left. For
			// a two-cell route, frame 1 copies it to route cell 1, and frame 2 puts it on the
			// target and enters state 4.
			if (--timer < 0) {
				timer = 0;
				if (--phase < 0) {
					phase = 0;
					if (pathIndex < pathCols.length - 1)
						grid[pathCols[pathIndex + 1]][pathRows[pathIndex + 1]] = grid[pathCols[pathIndex]][pathRows[pathIndex]];
					else {
						grid[lastCol][lastRow] = grid[pathCols[pathIndex]][pathRows[pathIndex]];
						state = 4;
					}
					grid[pathCols[pathIndex]][pathRows[pathIndex]] = 0;
					pathIndex++;
				}
			}
			break;
		case 4:
			if (resolveMatches()) {
				state = 5;
				phase = 1;
				timer = 0;				
				if (app.settings.getSoundEnabled()) app.playSound(1);
				} else {
				// With no match after the move, two new gems drop in, and these can complete a
				// hexagon themselves.
				spawnGems(2);
				if (resolveMatches()) {
					if (app.settings.getSoundEnabled()) app.playSound(1);
					state = 5;
					phase = 1;
					timer = 0;
				} else {
					// With no empty cell left the game ends; phase 7 is counted down before the
					// end message appears.
					if (gemsLeft < 1) {
						timer = 0;
						phase = 7;
						state = 6;
					} else
						state = 1;
				}
			}
			break;
		case 5:
			if (app.settings.getVibrationEnabled()) {
				try
				{
					DeviceControl.startVibra(30, 30L);
				} catch (Exception ex)
				{}
			}

			if (--timer < 0) {
				timer = 0;
				// Phase 1 to 4 select the clear animation rows; at 5 the marked cells are emptied
				// and play resumes.
				if (++phase >= 5) {
					clearMarked();
					timer = 0;
					phase = 0;
					state = 1;
				}
			}
			break;
		case 6:
			if (phase > 0) {
				if (--timer < 0) {
					timer = 0;
					phase--;
				}
			}
			break;
		}
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	/**
	 * Keys are ignored while the canvas is hidden or not shown. In state 6 a key first skips the
	 * countdown, and a second key starts the end story.
	 */
	public void keyPressed(int keyCode) {
	    int fire = 0;
	    if (hidden) return;
	    if (!isShown()) return;
	    boolean N = false,E = false,W = false,S = false;
	    if (state == 6) {
		if (phase == 0) {
		    storyIndex = 1;
		    advanceText();
		} else
		    phase = 0;
		return;
	    }	
	    int action = getGameAction(keyCode);
	    // Raw codes -7 and -6 are checked before the digits: -7 leaves to the game command and -6
	    // does nothing.
	    switch (keyCode) {
	    case -7:
		if (app.settings.getSoundEnabled()) app.playSound(0);
		exiting = true;
		reset();
		app.commandAction(App.gameCommand, this);
		return;
	    case -6:
		return;
	    // Diagonal keys move to a neighbouring column. The row changes only when the parity rule
	    // requires it, so from even column 4, row 2, key 1 lands on column 3, row 1.
	    case KEY_NUM1:
		if ((cursorCol & 1) == 0 && --cursorRow < 0) cursorRow = 4;
		if (--cursorCol < 0) cursorCol = 14;
		break;
	    case KEY_NUM3:
		if ((cursorCol & 1) == 0 && --cursorRow < 0) cursorRow = 4;
		if (++cursorCol >= 15) cursorCol = 0;
		break;
	    case KEY_NUM7:
		if ((cursorCol & 1) == 1 && ++cursorRow >= 5) cursorRow = 0;
		if (--cursorCol < 0) cursorCol = 14;
		break;
	    case KEY_NUM9:
		if ((cursorCol & 1) == 1 && ++cursorRow >= 5) cursorRow = 0;
		if (++cursorCol >= 15) cursorCol = 0;
		break;
	    // The sound flag gates playSound. The message shows its new value and updates the same
	    // options menu label.
	    case KEY_STAR:
		message = app.optionsMenu.items[1] = "Звук" + (app.settings.setSoundEnabled(!app.settings.getSoundEnabled()) ? " ВКЛ" : " ВЫКЛ");
		messageTimer = messageTimerReset;
		messageCount = messageCountReset;
		System.gc();
		break;
	    case KEY_POUND:
		// The flag toggled here is the one that gates every DeviceControl.startVibra call.
		message = app.optionsMenu.items[2] = "Вибрация" + (app.settings.setVibrationEnabled(!app.settings.getVibrationEnabled()) ? " ВКЛ" : " ВЫКЛ");
		messageTimer = messageTimerReset;
		messageCount = messageCountReset;
		System.gc();
		break;
	    // The digit keys 2, 4, 6, 8 and 5 override whatever getGameAction reported.
	    case KEY_NUM2:
		    action = Canvas.UP;
		    break;
	    case KEY_NUM6:
		    action = Canvas.RIGHT;
		    break;
	    case KEY_NUM4:
		    action = Canvas.LEFT;
		    break;
	    case KEY_NUM8:
		    action = Canvas.DOWN;
		    break;
	    case KEY_NUM5:
		    action = Canvas.FIRE;
		    break;
		}
		switch (action) {
		case Canvas.FIRE:
		    fire = 1;
		    break;
		case Canvas.UP:
		    N = true;
		    break;
		case Canvas.LEFT:
		    W = true;
		    break;
		case Canvas.RIGHT:
		    E = true;
		    break;
		case Canvas.DOWN:
		    S = true;
		    break;
		}
		// This return comes after the first switch, so diagonal moves and the two toggles still
		// apply while a gem is moving.
		if (state == 3) return;
		if (W) {
		    if (--cursorCol < 0) cursorCol = 14;
		} else if (E) {
		    if (++cursorCol >= 15) cursorCol = 0;
		}
		if (N) {
		    if (--cursorRow < 0) cursorRow = 4;
		}
		else if (S) {
		    if (++cursorRow >= 5) cursorRow = 0;
		}
		if (fire == 1) {
				    switch (state) {
				    case 1:
					// Only a cell with a gem can be selected, and selecting enters state 2.
					if (grid[cursorCol][cursorRow] != 0) {
						    selCol = cursorCol;
						    selRow = cursorRow;
						    state = 2;
						if (app.settings.getSoundEnabled()) app.playSound(0);
						if (app.settings.getVibrationEnabled()) {
							try
							{
								DeviceControl.startVibra(30, 30L);
							} catch (Exception ex)
							{}
						}
						}
						break;
					    case 2:
						// An empty target starts a route search; choosing another gem, or the same
						// one, selects it instead.
						if (grid[cursorCol][cursorRow] == 0) {
						    lastCol = cursorCol;
						    lastRow = cursorRow;
						    markPath(selCol, selRow, lastCol, lastRow);
						    if (pathIndex >= 0) {
							// An adjacent target takes the gem at once. Otherwise the gem is
							// placed on the first route cell and state 3 animates the rest.
							if (pathIndex == 0) {
							    grid[lastCol][lastRow] = grid[selCol][selRow];
							    state = 4;
							} else {
							    grid[pathCols[0]][pathRows[0]] = grid[selCol][selRow];
							    state = 3;
							    phase = 0;
							    timer = 0;
							    pathIndex = 0;
							}
							grid[selCol][selRow] = 0;
						if (app.settings.getSoundEnabled()) app.playSound(0);
						if (app.settings.getVibrationEnabled()) {
							try
							{
								DeviceControl.startVibra(30, 30L);
							} catch (Exception ex)
							{}
						}

						} else {
							// No route was found, so only the feedback plays and the gem stays
							// selected.
							if (app.settings.getSoundEnabled()) app.playSound(0);
							if (app.settings.getVibrationEnabled()) {
								try
								{
									DeviceControl.startVibra(30, 30L);
								} catch (Exception ex)
								{}
							}

						}
					 } else {
						selCol = cursorCol;
						selRow = cursorRow;
						if (app.settings.getSoundEnabled()) app.playSound(0);
						if (app.settings.getVibrationEnabled()) {
							try
							{
								DeviceControl.startVibra(30, 30L);
							} catch (Exception ex)
							{}
						}
						}
					break;
				    }
				}

		Thread.yield();
	    }

	    
	}
