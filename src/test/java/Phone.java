/*
 * Test helper: starts the MIDlet App in MicroEmulator's Headless mode, as the phone does, and
 * waits on the running game's own state.
 */
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

class Phone {
	/** rms is "memory", or "file" for a record store that outlasts a restart. */
	static App start(String rms) throws Exception {
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "App"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof App);
		return (App) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the MIDlet on a first run and waits for the licence agreement. */
	static App startAtLicence(String rms) throws Exception {
		App app = start(rms);
		waitFor(() -> app.errorText != null && app.display.getCurrent() == app.errorText);
		return app;
	}

	/** Starts the MIDlet and accepts the first-run licence agreement with its left soft key. */
	static App startAccepted(String rms) throws Exception {
		App app = startAtLicence(rms);
		waitFor(() -> { app.errorText.keyPressed(-6); return app.errorText == null; });
		waitFor(() -> app.mainMenu != null);
		shows(app, app.mainMenu);
		return app;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** Waits until d is on the screen and takes keys. */
	static void shows(App app, Displayable d) throws Exception {
		waitFor(() -> app.display.getCurrent() == d && d.isShown()
				&& (!(d instanceof SoftKeyCanvas) || !((SoftKeyCanvas) d).hidden));
	}

	/** Picks "Новая Игра" in the main menu and closes the text pages until the board shows. */
	static GemBoardCanvas newGame(App app) throws Exception {
		app.mainMenu.selected = 2;
		app.mainMenu.keyPressed(53);
		GemBoardCanvas game = app.gameScreen;
		waitFor(() -> {
			if (app.display.getCurrent() == app.emptyText) app.emptyText.keyPressed(-6);
			return app.display.getCurrent() == game;
		});
		shows(app, game);
		return game;
	}

	static boolean ended(App app) {
		return MIDletBridge.getCurrentMIDlet() != app;
	}
}
