import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** Jobs 1, 2, 3, 10, 12, 13: load, licence, menu, options, exit, settings after a restart. */
public class StartAndRestartTest {
	@Test
	public void acceptedLicenceAndToggledSoundLastAfterExitAndRestart() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		App app = Phone.startAccepted("file");
		assertEquals(1, app.settings.sessionCount);
		assertNotNull(app.gameScreen.boardImage);
		assertNotNull(App.sounds[1]);

		// menu: Continue is hidden, so up from "Новая Игра" wraps to the last entry
		assertEquals(2, app.mainMenu.selected);
		app.mainMenu.keyPressed(50);
		assertEquals(5, app.mainMenu.selected);
		app.mainMenu.keyPressed(56);
		assertEquals(2, app.mainMenu.selected);

		// options: sound off
		app.mainMenu.keyPressed(56);
		app.mainMenu.keyPressed(53);
		Phone.shows(app, app.optionsMenu);
		app.optionsMenu.keyPressed(53);
		assertEquals("Звук ВЫКЛ", app.optionsMenu.items[1]);
		// help: 8 turns a page, 2 back, OK returns to the options
		app.optionsMenu.selected = 3;
		app.optionsMenu.keyPressed(53);
		Phone.waitFor(() -> app.display.getCurrent() instanceof TextViewer);
		TextViewer help = (TextViewer) app.display.getCurrent();
		Phone.shows(app, help);
		help.keyPressed(56);
		assertTrue(help.topLine > 0);
		help.keyPressed(50);
		assertEquals(0, help.topLine);
		help.keyPressed(-6);
		Phone.shows(app, app.optionsMenu);
		app.optionsMenu.selected = 1;
		app.optionsMenu.keyPressed(50);
		app.optionsMenu.keyPressed(53);
		Phone.shows(app, app.mainMenu);

		app.mainMenu.selected = 5;
		app.mainMenu.keyPressed(53);
		Phone.waitFor(() -> Phone.ended(app));

		App again = Phone.start("file");
		Phone.waitFor(() -> again.mainMenu != null);
		Phone.shows(again, again.mainMenu);
		assertEquals(2, again.settings.sessionCount);
		assertFalse(again.settings.getSoundEnabled());
		assertEquals("Звук ВЫКЛ", again.optionsMenu.items[1]);
	}
}
