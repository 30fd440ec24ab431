/*
 * Plays the game through one App started once with an in-memory record store and the licence
 * accepted. The methods run in name order and share that App's board, menus and sound setting, so
 * a later test starts from whatever an earlier one left. Each test writes gems straight into the
 * board's grid of 15 by 5 cells, presses keys with their key codes, and waits on the game's own
 * fields.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 5, 6, 15, 16 and the board's rules: path search, hexagon score, spawning. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static App app;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.startAccepted("memory");
	}

	@Test
	public void newGameShowsIntroThenBoardAndAGemMovesAlongAPath() throws Exception {
		// Key 53 is '5', which picks the highlighted menu entry; -6 is the left soft key that
		// closes each intro page.
		app.mainMenu.keyPressed(53);
		GemBoardCanvas game = app.gameScreen;
		for (int pages = 0; pages < 3; pages++) {
			Phone.shows(app, app.emptyText);
			app.emptyText.keyPressed(-6);
		}
		Phone.shows(app, game);
		assertEquals(72, game.gemsLeft);
		// Menu item 1 reads "Продолжить" only once a game is running.
		assertEquals("Продолжить", app.mainMenu.items[1]);

		// The board is replaced while holding the game's lock, so code that locks on the game
		// cannot see it half-built.
		synchronized (game) {
			game.grid = new byte[15][5];
			game.grid[7][2] = 3;
			game.gemsLeft = 74;
		}
		// Pressing '5' on the gem at (7,2) selects it and state becomes 2; three presses of '6'
		// move the cursor from column 7 to 10, and the last '5' sends the gem there.
		game.keyPressed(53);
		assertEquals(2, game.state);
		game.keyPressed(54);
		game.keyPressed(54);
		game.keyPressed(54);
		game.keyPressed(53);
		Phone.waitFor(() -> game.state == 1);
		assertEquals(3, game.grid[10][2]);
		// Once the move finishes, gemsLeft has fallen by two, from 74 to 72.
		assertEquals(72, game.gemsLeft);

		// Key '*' (42) toggles sound and '#' (35) toggles vibration straight from the board.
		game.keyPressed(42);
		assertEquals("Звук ВЫКЛ", app.optionsMenu.items[1]);
		game.keyPressed(35);
		assertEquals("Вибрация ВЫКЛ", app.optionsMenu.items[2]);
		assertFalse(app.settings.getVibrationEnabled());
		// The right soft key (-7) pauses to the menu with "Продолжить" selected, and picking it
		// brings back the same board.
		game.keyPressed(-7);
		Phone.shows(app, app.mainMenu);
		assertEquals(1, app.mainMenu.selected);
		app.mainMenu.keyPressed(53);
		Phone.shows(app, game);
		assertEquals(3, game.grid[10][2]);
	}

	@Test
	public void pathSearchAndHexagonRules() throws Exception {
		GemBoardCanvas game = app.gameScreen;
		// walled in: every neighbour of (7,2) holds a gem
		game.grid = new byte[15][5];
		game.grid[7][2] = 1;
		game.grid[8][2] = game.grid[8][3] = game.grid[6][2] = game.grid[6][3] = game.grid[7][1] = game.grid[7][3] = 2;
		game.lastCol = 0;
		game.lastRow = 0;
		game.markPath(7, 2, 0, 0);
		// A pathIndex of -1 means no path was found.
		assertEquals(-1, game.pathIndex);
		// adjacent target
		game.grid[7][1] = 0;
		game.lastCol = 7;
		game.lastRow = 1;
		game.markPath(7, 2, 7, 1);
		assertEquals(0, game.pathIndex);
		// a hexagon of seven: centre (7,2) and its six neighbours, all colour 2
		game.grid[7][2] = game.grid[7][1] = 2;
		game.score = 0;
		// resolveMatches returns true when it clears a group; seven cells in a hexagon score 7.
		assertTrue(game.resolveMatches());
		assertEquals(7, game.score);
		// three more joined to it: 10 cells score 7+4+3+2
		game.grid = new byte[15][5];
		game.grid[7][2] = game.grid[8][2] = game.grid[8][3] = game.grid[6][2] = game.grid[6][3] = 4;
		game.grid[7][1] = game.grid[7][3] = game.grid[7][0] = game.grid[7][4] = game.grid[8][1] = 4;
		game.score = 0;
		assertTrue(game.resolveMatches());
		assertEquals(16, game.score);
		// spawning never places more gems than free cells are counted
		game.grid = new byte[15][5];
		game.gemsLeft = 1;
		// Asking for two gems with only one left places one and brings gemsLeft to 0.
		game.spawnGems(2);
		int gems = 0;
		for (byte[] column : game.grid)
			for (byte cell : column)
				if (cell != 0) gems++;
		assertEquals(1, gems);
		assertEquals(0, game.gemsLeft);
	}

	@Test
	public void pauseStopsTheLoopAndClicksFollowTheSoundSetting() throws Exception {
		GemBoardCanvas game = app.gameScreen;
		Phone.shows(app, game);
		// sound is off since the * key in the first test
		if (App.currentSound != -1) App.sounds[App.currentSound].stop();
		game.keyPressed(-7);
		Phone.shows(app, app.mainMenu);
		// With sound off, pausing leaves currentSound at -1; after '*' turns it back on, pausing
		// starts sound 0.
		assertEquals(-1, App.currentSound);
		app.mainMenu.keyPressed(53);
		Phone.shows(app, game);
		game.keyPressed(42);
		game.keyPressed(-7);
		assertEquals(0, App.currentSound);
		Phone.shows(app, app.mainMenu);
		app.mainMenu.keyPressed(53);
		Phone.shows(app, game);

		app.pauseApp();
		// The first wait lets the loop stop; phase then stays the same for another 300 ms, and it
		// changes again only after startApp.
		Thread.sleep(200);
		short phase = game.phase;
		Thread.sleep(300);
		assertEquals(phase, game.phase);
		app.startApp();
		Phone.waitFor(() -> game.phase != phase);
	}
}
