/*
 * Walks through game over, new records and the record table on one shared App. Tests run in letter
 * order and depend on each other: b ends a game, c inserts a score of 150 and changes the table,
 * and d checks that table again. leaveANewGameWith starts a game, sets its score, pauses it and
 * picks a menu entry, which leads to the record form; line reads that form's text rows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7, 8, 9, 11: game over, new record and its insertion, the record table, leaving a game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {
	static App app;

	@BeforeClass
	public static void start() throws Exception {
		app = Phone.startAccepted("memory");
	}

	static String line(int item) {
		return ((StringItem) app.nameScreen.get(item)).getText();
	}

	/** Plays a new game to the given score, pauses it and picks a menu item, reaching the record form. */
	static GemBoardCanvas leaveANewGameWith(long score, int menuItem) throws Exception {
		GemBoardCanvas game = Phone.newGame(app);
		game.score = score;
		game.keyPressed(-7);
		Phone.shows(app, app.mainMenu);
		app.mainMenu.selected = menuItem;
		app.mainMenu.keyPressed(53);
		Phone.waitFor(() -> app.display.getCurrent() == app.nameScreen);
		return game;
	}

	@Test
	public void a_recordTableShowsTheDefaultsAndOkGoesBack() throws Exception {
		app.mainMenu.selected = 4;
		app.mainMenu.keyPressed(53);
		Phone.shows(app, app.infoScreen);
		// The default table holds five scores, from 200 down to 80.
		assertArrayEquals(new long[] {200, 170, 140, 110, 80}, app.settings.bestScores);
		app.infoScreen.keyPressed(-6);
		Phone.shows(app, app.mainMenu);
	}

	@Test
	public void b_fullBoardEndsTheGameThroughEndCreditsToTheMenu() throws Exception {
		GemBoardCanvas game = Phone.newGame(app);
		synchronized (game) {
			// Each column gets colour x % 6 + 1, so neighbouring columns differ; only (7,2) and
			// (7,3) are left free.
			for (int x = 0; x < 15; x++)
				for (int y = 0; y < 5; y++)
					game.grid[x][y] = (byte) (x % 6 + 1);
			game.grid[7][2] = game.grid[7][3] = 0;
			game.gemsLeft = 2;
			game.cursorCol = 7;
			game.cursorRow = 1;
		}
		// '5' picks the gem at (7,1), '8' moves the cursor down to (7,2), and '5' moves the gem
		// there; the last two gems are used and state turns 6.
		game.keyPressed(53);
		game.keyPressed(56);
		game.keyPressed(53);
		Phone.waitFor(() -> game.state == 6);
		assertEquals(0, game.gemsLeft);
		// The first '5' resets phase to 0, and the second leaves for the end text.
		game.keyPressed(53);
		assertEquals(0, game.phase);
		game.keyPressed(53);
		Phone.shows(app, app.emptyText);
		app.emptyText.keyPressed(-6);
		Phone.shows(app, app.mainMenu);
		// An empty item 1 means there is no game left to continue.
		assertEquals("", app.mainMenu.items[1]);
	}

	@Test
	public void c_recordFromANewGameIsInsertedAndShiftsLowerRows() throws Exception {
		// Menu item 2 is a new game; 150 falls between 170 and 140, so it ranks third.
		GemBoardCanvas game = leaveANewGameWith(150, 2);
		assertEquals("Счёт: 150\n", line(0));
		assertEquals("3 место.\n", line(1));

		app.commandAction(App.confirmCommand, app.nameScreen);
		app.nameScreen.nameBox.setString("Ann");
		app.commandAction(App.renameCommand, app.nameScreen.nameBox);
		assertEquals("Имя: Ann\n", line(2));
		// Cancel on the form saves the row: 140 and 110 move down, 80 drops out, and the table
		// highlights row 2.
		app.commandAction(App.cancelCommand, app.nameScreen);
		assertArrayEquals(new long[] {200, 170, 150, 140, 110}, app.settings.bestScores);
		assertEquals("Ann", app.settings.playerNames[2]);
		assertEquals(2, app.infoScreen.selectedIndex);

		Phone.shows(app, app.infoScreen);
		app.infoScreen.keyPressed(-6);
		// Leaving the table starts the new game picked earlier, with its score back at 0.
		Phone.waitFor(() -> game.running && game.score == 0);
	}

	@Test
	public void d_blankNameSavesNothingAndExitEnds() throws Exception {
		// Menu item 5 is exit, and 300 beats 200 for first place.
		leaveANewGameWith(300, 5);
		assertEquals("1 место!\n", line(1));
		app.nameScreen.nameBox.setString("  ");
		app.commandAction(App.cancelCommand, app.nameScreen);
		// A name of only spaces leaves the table unchanged.
		assertArrayEquals(new long[] {200, 170, 150, 140, 110}, app.settings.bestScores);
		Phone.shows(app, app.infoScreen);
		app.infoScreen.keyPressed(-6);
		Phone.waitFor(() -> Phone.ended(app));
	}
}
