/*
 * Drives a MIDP game from launch to exit. The constructor builds the splash screen and two Signal
 * gates. The first startApp starts one worker thread running run, which builds every screen in
 * order, shows a first-run agreement, and then loops calling the game canvas's updateFrame while
 * it is on screen. All user commands arrive in commandAction, which sends menu selections to
 * handleMenu and sends the leaving of a running game to handleChoice, where the score is checked
 * against the saved best scores. Sprites, sounds and settings are loaded once during init and
 * shared through fields.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The App class controls the flow of the application. 
 * It is the MIDlet entry point.
 */
public class App extends MIDlet implements Runnable, CommandListener, SoundListener {
	/* Application components */
	// Text renderer
	protected TextRenderer textRenderer = null;
	
	/* Application state */
	protected boolean started;
	/**
	 * pacer is switched on by startApp and off by pauseApp and showMessage, and run calls
	 * awaitSignal on it before each step; soundPacer is cleared before the agreement screen is
	 * shown and set again when the yes command is chosen, so run waits on it for the user's
	 * answer.
	 */
	protected Signal pacer, soundPacer;
	
	/* Saved data */
	protected SaveData settings = null;

	/* UI components */
	protected Display display;
	private Form dialog;	
	/**
	 * Shown while run builds the screens; its progress bar advances once per screen index.
	 */
	private SplashScreen loadingScreen;
	protected OptionsMenu mainMenu = null, optionsMenu = null; 
	protected TextViewer errorText = null;
	private TextViewer helpText = null, aboutText = null;
	protected TextViewer emptyText = null;
	protected RecordForm nameScreen;
	protected ScoreList infoScreen;
	protected GemBoardCanvas gameScreen;
	
	/* UI settings */
	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Height in pixels of one line of the small system font, kept for the screens that lay out
	 * text.
	 */
	protected int lineHeight;
	
	/* Commands */
	protected static final Command okCommand = new Command("OK", Command.SCREEN, 1);
	/**
	 * The yes and no commands are attached only to the first-run agreement screen: yes records
	 * acceptance and resumes init, no exits the application.
	 */
	protected static final Command yesCommand = new Command("\u0414\u0410", Command.SCREEN, 1);
	protected static final Command noCommand = new Command("\u041D\u0415\u0422", Command.BACK, 1);
	/**
	 * The two select commands and the several OK commands share labels but are separate objects,
	 * because commandAction tells them apart by identity to know which screen issued them.
	 */
	protected static final Command selectCommand = new Command("_empty", Command.SCREEN, 1);
	protected static final Command selectFormCommand = new Command("_empty", Command.SCREEN, 1);
	protected static final Command okTextCommand = new Command("OK", Command.SCREEN, 1);
	protected static final Command okAboutCommand = new Command("OK", Command.SCREEN, 1);
	protected static final Command okEmptyCommand = new Command("OK", Command.SCREEN, 1);
	protected static final Command okInfoCommand = new Command("OK", Command.SCREEN, 1);
	protected static final Command gameCommand = new Command("_selectW", Command.BACK, 1);
	protected static final Command cancelCommand = new Command("\u041D\u0435\u0442", Command.SCREEN, 1);
	protected static final Command confirmCommand = new Command("\u0414\u0430", Command.SCREEN, 1);
	protected static final Command renameCommand = new Command("OK", Command.OK, 1);
	
	/* Resources */
	protected SpriteSheet spriteSheet = null;
	/**
	 * Indices into this array also index sounds; index 0 is the click played on every command.
	 */
	protected static final String[] soundFiles = {"s_btn.ott", "123.ott"};
	protected static Sound[] sounds = new Sound[soundFiles.length];
	/**
	 * Index of the sound now playing, or -1 when none is; soundStateChanged resets it when
	 * playback stops.
	 */
	protected static int currentSound = -1;
	
	/**
	 * Constructor.
	 */
	public App() {
		display = Display.getDisplay(this);
		loadingScreen = new SplashScreen(this);
		pacer = new Signal();
		soundPacer = new Signal();
		// Stays true until the first startApp, so only one worker thread is ever started even if
		// the MIDlet is resumed many times.
		started = true;
		lineHeight = smallFont.getHeight();
	}

	/**
	 * Captains the program during execution.
	 * Starts the game and installs the splash screen.
	 */
	public void run() {		
		/* Start init sequence */
		final int numScreens = 11;
		int i, j;
		
		// With 11 screen indices, progress runs from 0 to 10, so the last index fills the bar.
		loadingScreen.setMaxProgress(numScreens - 1);
		loadingScreen.setProgress(0);

		// Waits on the pacer before touching the display, so nothing is shown before startApp has
		// opened the gate.
		pacer.awaitSignal(0L);		
		display.setCurrent(loadingScreen);
		Thread.yield();
		
		/* Sleep for some time */
		try {
			// Holds the splash screen on view for about 1.5 seconds before the loading work
			// begins.
			Thread.sleep(1500);
		} catch (Exception ex) {}
		
		// Screens are built in index order because later ones rely on earlier ones: index 0 loads
		// settings, which indices 1 and 2 read, and index 7 creates the game canvas that the main
		// loop uses.
		for (i = 0; i < numScreens; ++i) {
			/* Create the screen */
			for (j = 0; j < 10; ++j) {
				pacer.awaitSignal(0L);
				// Each screen gets up to 10 attempts; the inner loop breaks as soon as initScreen
				// reports success.
				if (this.initScreen(i)) break;
			}

			// errorText is set only by initScreen(0) on a first run, and the yes command clears
			// it, so this block shows the agreement at most once.
			if (errorText != null) {				
				/* Show an informational screen and block until user presses a key */
				pacer.awaitSignal(0L);
				// soundPacer is cleared before the agreement is shown so that the awaitSignal call
				// below waits until the yes command sets it again; the no command exits instead.
				soundPacer.setSignaled(false);
				loadingScreen.reset();
				display.setCurrent(errorText);
				Thread.yield();
				soundPacer.awaitSignal(0L);
			}
			
			pacer.awaitSignal(0L);
			loadingScreen.setProgress(i);
			
			// j reaches 10 only when all 10 attempts failed, for example when a resource cannot be
			// read; init then stops with an error form whose OK command exits.
			if (j > 9) {
				pacer.awaitSignal(0L);
				this.showMessage("Ошибка загрузки данных");
				return;
			}
		}

		loadingScreen.reset();
		display.setCurrent(mainMenu);
		Thread.yield();

		// Main loop: while the game canvas is shown it draws one frame per pass, with the pacer
		// checked each time so pauseApp stops updates; otherwise the thread just yields.
		for (;;) {
			pacer.awaitSignal(0L);
			
			if (gameScreen.isShown()) {
				gameScreen.updateFrame();
				continue;
			}

			Thread.yield();
		}
	}
	
	/**
	 * This method is called when the MIDlet is resumed
	 */
	public void startApp() {
		/* Set the app start flag and start the main thread appropriately */
		pacer.setSignaled(true);
		// The pacer is opened on every start or resume, but the thread is created only on the
		// first call; later calls just let the existing run loop continue.
		if (started) {
			/* If application just started, start the main thread and return */
			(new Thread(this)).start();
			started = false;
			return;
		}
	}

	/**
	 * This method is called when the MIDlet is paused
	 */
	public void pauseApp() {
		/* Gate execution to block it */
		pacer.setSignaled(false);
	}

	/**
	 * This method is called to close the application
	 * 
	 * @param unconditional
	 *            is true when this method is guaranteed to be called. When
	 *            false, MIDlet may throw MIDletStateChangeException
	 */
	public void destroyApp(boolean unconditional) {
		/* Save the stored data */
		if (settings != null) {
			// Settings are saved and the reference dropped so a second call to destroyApp, for
			// example from handleChoice and then from the no command path, does not save twice.
			settings.saveRecords();
			settings = null;
		}
		
		notifyDestroyed();
	}
	
	/**
	 * Shows a form with a given message and pauses the main loop.
	 * The OK command of the form exits the application.
	 * 
	 * @param msg the message to display
	 */
	protected void showMessage(String msg) {		
		// Closing the pacer halts run's steps behind it; the form's OK command reaches
		// commandAction, which calls notifyDestroyed without saving settings.
		pacer.setSignaled(false);
		dialog = new Form("ГексаГем");
		dialog.append(msg);
		dialog.addCommand(okCommand);
		dialog.setCommandListener(this);
		display.setCurrent(dialog);
	}
	
	/**
	 * Initializes a specified screen.
	 * Doesn't show the screen.
	 * 
	 * @param screenId the ID of the screen to initialize
	 * @return <code>true</code> on success,
	 * <code>false</code> on failure
	 */
	protected boolean initScreen(int screenId) {
		// Each case creates its screen only if the field is still null, so a retry after a failure
		// reuses whatever was already built; the commands and labels are set again on every call.
		// Index 10 matches no case and simply succeeds.
		switch(screenId) {
		case 0:
			if (spriteSheet == null) {
				// A null sprite sheet means the resource was missing or unreadable, and returning
				// false makes run retry this index.
				spriteSheet = readSpritesNamed("c_iface.il");
				if (spriteSheet == null) return false;
			}
	
			// Create the text renderer
			textRenderer = new TextRenderer(this, "c_abc.il");
			
			// Restore application data
			if (settings == null) {
				settings = new SaveData(this, "setsav");
				if (settings == null) return false;
			}
			
			// A session count of 0 marks a first run, so the agreement screen is prepared;
			// commandAction sets the count to 1 and saves it once the user accepts.
			if (settings.sessionCount == 0) {
				// First run: create the agreement screen
				errorText = new TextViewer(this, "ЛИЦЕНЗИОННОЕ СОГЛАШЕНИЕ\n\n"
                        + "ВНИМАТЕЛЬНО ПРОЧТИТЕ\n"
                        + "ЭТОТ ТЕКСТ ДО КОНЦА И\n"
                        + "ВЫБЕРИТЕ \"ДА\", ЕСЛИ ВЫ\n"
                        + "ПРИНИМАЕТЕ ДАННОЕ СО-\n"
                        + "ГЛАШЕНИЕ, ИЛИ \"НЕТ\", ЕСЛИ\n"
                        + "ВЫ С НИМ НЕ СОГЛАСНЫ.\n\n"
                        + "УСТАНАВЛИВАЯ ЭТУ ПРО-\n"
                        + "ГРАММУ НА ТЕЛЕФОН ИЛИ\n"
                        + "ИНОЕ УСТРОЙСТВО, ВЫ БЕРЕ-\n"
                        + "ТЕ НА СЕБЯ ВСЮ ОТВЕТ-\n"
                        + "СТВЕННОСТЬ ЗА ЛЮБЫЕ\n"
                        + "ПОСЛЕДСТВИЯ ЭКСПЛУАТА-\n"
                        + "ЦИИ УСТАНОВЛЕННОЙ ПРО-\n"
                        + "ГРАММЫ, ВКЛЮЧАЯ ПОТЕРЮ\n\n"
                        + "ДАННЫХ, ПОРЧУ АППАРАТ-\n"
                        + "НОГО ОБЕСПЕЧЕНИЯ, НАРУШЕ-\n"
                        + "НИЕ ФУНКЦИОНИРОВАНИЯ\n"
                        + "ДРУГИХ ПРОГРАММ И Т.П.\n\n"
                        + "ТАКЖЕ ВЫ ПРИНИМАЕТЕ НА\n"
                        + "СЕБЯ  ВСЮ  ФИНАНСОВУЮ\n"
                        + "ОТВЕТСТВЕННОСТЬ ЗА GPRS\n\n"
                        + "И ИНЫЕ СОЕДИНЕНИЯ, ПРО-\n"
                        + "ИЗВОДИМЫЕ В ПРОЦЕССЕ\n"
                        + "ЭКСПЛУАТАЦИИ ЭТОЙ ПРО-\n"
                        + "ГРАММЫ.\n\n"
                        + "КОМПАНИЯ PLAYBOX.EXAMPLE\n"
                        + "(ДАЛЕЕ - 'КОМПАНИЯ') НЕ\n"
                        + "НЕСЕТ ОТВЕТСТВЕННОСТИ\n\n"
                        + "ЗА ЛЮБЫЕ ПОСЛЕДСТВИЯ\n"
                        + "ФУНКЦИОНИРОВАНИЯ ДАН-\n"
                        + "НОЙ ПРОГРАММЫ.\n\n"
                        + "КОМПАНИЯ НЕ ГАРАНТИРУЕТ\n"
                        + "ОТСУТСТВИЕ ОШИБОК В ДАН-\n"
                        + "НОЙ ПРОГРАММЕ.\n\n\n"
                        + "УСТАНАВЛИВАЯ ЭТУ ПРО-\n"
                        + "ГРАММУ, ВЫ ПРИНИМАЕТЕ\n"
                        + "УСЛОВИЯ ДАННОГО СОГЛАШЕ-\n"
                        + "НИЯ И НЕ МОЖЕТЕ ПРЕДЪЯ-\n"
                        + "ВИТЬ КОМПАНИИ НИКАКИХ\n"
                        + "ПРЕТЕНЗИЙ ПО КОМПЕНСА-\n"
                        + "ЦИИ МАТЕРИАЛЬНОГО, МО-\n"
                        + "РАЛЬНОГО ИЛИ ИНОГО\n\n"
                        + "УЩЕРБА, ПРЯМО ИЛИ КОС-\n"
                        + "ВЕННО НАНЕСЕННОГО ЭКС-\n"
                        + "ПЛУАТАЦИЕЙ ДАННОЙ ПРО-\n"
                        + "ГРАММЫ.\n\n\n\n\n\n\n\n"
                        + "С ПОЛНЫМ ТЕКСТОМ ДАННО-\n"
                        + "ГО СОГЛАШЕНИЯ ВЫ МОЖЕТЕ\n"
                        + "ОЗНАКОМИТЬСЯ НА САЙТЕ\n"
                        + "WAP.PLAYBOX.EXAMPLE\n\n\n\n\n\n"
                        + "ВЫБЕРИТЕ \"ДА\", ЕСЛИ ВЫ\n"
                        + "ПРИНИМАЕТЕ ДАННОЕ СОГЛА-\n"
                        + "ШЕНИЕ, ИЛИ \"НЕТ\", ЕСЛИ ВЫ\n"
                        + "С НИМ НЕ СОГЛАСНЫ.",
						1, 48, 2,
						-1, -1, -1, 0,
						false, 13263907, false);
				// yes is passed as the first command and no as the second, so the user must
				// explicitly pick one to continue or quit.
				errorText.setCommands(yesCommand, noCommand, this);
			}
			break;
			
		case 1:
			// Create main menu and set commands
			if (mainMenu == null) {
				mainMenu = new OptionsMenu(this, MenuText.menuItems);
				if (mainMenu == null) return false;
			}
			// The main menu has a select command only, so the user leaves it by choosing an item
			// rather than by a back command.
			mainMenu.setCommands(selectCommand, null, this);
			
			// A saved selectedIndex below 1 hides the Continue entry and moves the selection to
			// item 2; otherwise Continue is shown and selected.
			if (settings.selectedIndex < 1) {
				// Hide the "Continue" item
				clearLabel();
			} else {
				showContinueLabel();
			}
			break;
			
		case 2:
			// Create options menu and set commands
			if (optionsMenu == null) {
				optionsMenu = new OptionsMenu(this, MenuText.optionLabels);
				if (optionsMenu == null) return false;
			}
			optionsMenu.setCommands(selectFormCommand, null, this);
			
			// Set the current option labels
			optionsMenu.items[1] = "Звук" + (settings.getSoundEnabled() ? " ВКЛ" : " ВЫКЛ");
			// Item 1 reflects getSoundEnabled and item 2 reflects getVibrationEnabled, matching what
			// handleMenu toggles for those items, so the labels show the saved state at startup.
			optionsMenu.items[2] = "Вибрация" + (settings.getVibrationEnabled() ? " ВКЛ" : " ВЫКЛ");
			break;
		
		case 3:
			// Create help text
			if (helpText == null) {
				// Built once and reused; handleMenu resets its topLine to 0 each time it is
				// opened, so it always starts at the top.
				helpText = new TextViewer(this, "ЦЕЛЬ ИГРЫ - НАБРАТЬ\n" 
								+ "КАК мОЖНО БОЛЬШЕ ОЧКОВ,\n" 
								+ "ВЫСТРАИВАЯ КАмНИ ОДНОГО\n"
								+ "ЦВЕТА В ГЕКСАГЕмЫ - ШЕС-\n"
								+ "ТИУГОЛЬНЫЕ ГРУППЫ, СОС-\n"
								+ "ТОЯЩИЕ ИЗ ЦЕНТРАЛЬНОГО\n"
								+ "КАмНЯ И ШЕСТИ ОКРУЖАЮ-\n" 
								+ "ЩИХ ЕГО КАмНЕЙ.\n\n"
								+ "ГЕКСАГЕм СОСТОИТ ИЗ 7\n"
								+ "КАмНЕЙ И СТОИТ 7 ОЧКОВ.\n"
								+ "ПОСЛЕ ДОБАВЛЕНИЯ К НЕмУ\n"
								+ "8-ГО КАмНЯ ЦЕНА ПОЛУЧИВ-\n"
								+ "ШЕЙСЯ ГРУППЫ КАмНЕЙ УВЕ-\n"
								+ "ЛИЧИВАЕТСЯ НА 2 ОЧКА.\n"
								+ "9-Й КАмЕНЬ ДАЕТ 3 ОЧКА,\n"
								+ "10-Й - 4 И Т.Д.\n\n"
								+ "ПЕРЕмЕЩЕНИЕ КУРСОРА:\n\n"
								+ "<2>/<8>: ВВЕРХ/ВНИЗ,\n"
								+ "<4>/<6>: ВЛЕВО/ВПРАВО,\n"
								+ "<1>/<3>/<7>/<9>: ПО\n"
								+ "ДИАГОНАЛИ.\n"
								+ "<5>: ВЫБОР КАмНЯ ИЛИ\n"
								+ "ПОЛЯ, КУДА ЕГО ПЕРЕмЕС-\n"
								+ "ТИТЬ.\n"
								+ "ПРИОСТАНОВКА ИГРЫ И\n"
								+ "ВЫХОД В мЕНЮ - ПРАВАЯ\n"
								+ "КЛАВИША ВЫБОРА.\n\n"
								+ "* - ВКЛ/ВЫКЛ ЗВУК.\n"
								+ "# - ВКЛ/ВЫКЛ ВИБРАЦИЮ.\n\n"
								+ "БОЛЕЕ ПОДРОБНО ОБ ИГРЕ:\n"
								+ "НА САЙТЕ WWW.PLAYBOX.EXAMPLE",
								1, 48, 2,
								-1, -1, -1, 0,
								true, 13263907, false);
				
				if (helpText == null) return false;
			}
			helpText.setCommands(okTextCommand, null, this);
			break;
			
		case 4:
			// Create about screen
			if (aboutText == null) {
				aboutText = new TextViewer(this, "\"ГЕКСАГЕм\"\nВЕРСИЯ 1.0.16\n"
						+ "ОБ АВТОРАХ\n\nГРАФИКА:\n" 
						+ "ИРИНА ПЕТРОВА\n\n"
						+ "ИДЕЯ:\n"
						+ "ИВАН СИДОРОВ\nПРОГРАммИРОВАНИЕ:\n"
						+ "ИВАН СИДОРОВ\n\n"
						+ "мУЗЫКА И ЗВУКОВЫЕ\n"
						+ "ЭФФЕКТЫ:\n"
						+ "ОЛЬГА ЛЕБЕДЕВА\n\n\n"
						+ "PLAYBOX.EXAMPLE (C) 2003",
						1, 48, 2,
						-1, -1, -1, 0,
						true, 13263907, false);
				
				if (aboutText == null) return false;
			}
			aboutText.setCommands(okAboutCommand, null, this);
			break;
			
		case 5:
			// Always succeeds: loadSounds catches failures per file, so a missing sound leaves its
			// slot null and only that sound stays silent.
			this.loadSounds();
			break;
			
		case 6:
			// Create info screen and set commands
			if (infoScreen == null) {
				infoScreen = new ScoreList(this);
				if (infoScreen == null) return false;
			}
			infoScreen.setCommands(okInfoCommand, null, this);
			break;

		case 7:
			// Create game screen
			if (gameScreen == null) {
				gameScreen = new GemBoardCanvas(this);
				if (gameScreen == null) return false;
			}
			// The game screen has only a back-type command, which returns to the main menu while
			// keeping the game state for Continue.
			gameScreen.setCommands(null, gameCommand, this);
			break;
			
		case 8:
			// Empty text screen
			if (emptyText == null) {
				// A viewer with no text whose OK command drives gameScreen.advanceText until it
				// reports false.
				emptyText = new TextViewer(this, "", 1, 48, 0,
						-1, -1, -1, 0,
						true, 13263907, false);
				if (emptyText == null) return false;
			}
			emptyText.setCommands(okEmptyCommand, null, this);
			break;
			
		case 9:
			// Register name screen
			if (nameScreen == null) {
				nameScreen = new RecordForm(this);
				if (nameScreen == null) return false;
			}
			// cancel saves the name shown, while confirm opens the name editor box.
			nameScreen.addCommands(cancelCommand, confirmCommand, this);
			break;
		}
		
		// Reached for every handled index and for any index without a case, such as 10.
		return true;
	}

	/**
	 * Called when user issues command
	 */
	public void commandAction(Command c, Displayable d) {
		// Used only by the error form from showMessage, which comes before any settings exist; it
		// ends the MIDlet without going through destroyApp.
		if (c == okCommand) {
			notifyDestroyed();
			return;
		}
		// Every command plays click sound 0 when sound is on; playSound checks the same setting
		// again.
		if (settings.getSoundEnabled()) this.playSound(0);
		
		// Accepting the agreement frees the viewer, sets soundPacer so the waiting run thread
		// resumes loading, and saves a session count of 1 so the agreement is not shown again.
		if (c == yesCommand) {
			errorText.reset();
			display.setCurrent(loadingScreen);
			Thread.yield();
			errorText = null;
			soundPacer.setSignaled(true);
			System.gc();
			settings.sessionCount = 1;
			settings.saveRecords();
			return;
		}
		// Declining the agreement exits at once through destroyApp, which saves settings.
		if (c == noCommand) {
			this.destroyApp(true);
			return;
		}
		
		// All remaining commands save settings first, so a later exit does not lose option
		// changes.
		settings.saveRecords();
		
		if (c == selectCommand) { 
			this.handleMenu(mainMenu); 
		} else if (c == selectFormCommand) {
			this.handleMenu(optionsMenu);
		} else if (c == gameCommand) {
			gameScreen.reset();
			display.setCurrent(mainMenu);
			Thread.yield();
		} else if (c == okAboutCommand) {
			aboutText.reset();
			display.setCurrent(optionsMenu);
			Thread.yield();
		} else if (c == okTextCommand) {
			helpText.reset();
			display.setCurrent(optionsMenu);
			Thread.yield();
		} else if (c == okInfoCommand) {
			infoScreen.reset();
			// infoScreen.pendingChoice carries the choice stored by handleChoice: 0 returns to the
			// main menu, 1 starts a new game, 2 exits.
			switch(infoScreen.pendingChoice) {
			case 0: display.setCurrent(mainMenu); break;
			case 1:
				infoScreen.pendingChoice = 0;
				gameScreen.startGame();
				this.showContinueLabel();
				break;
			// Exit returns at once, skipping the index reset below since the application is
			// ending.
			case 2: infoScreen.reset(); this.destroyApp(true); return;
			}
			// Clears the score list's highlighted row, so the next time the list is opened no
			// entry is marked.
			infoScreen.selectedIndex = -1;
			Thread.yield();
		} else if (c == okEmptyCommand) {
			// Calls advanceText repeatedly until it returns false, flushing all queued text in one
			// command.
			while (gameScreen.advanceText()) {}
		} else if (c == cancelCommand) {
			nameScreen.saveName();
		} else if (c == confirmCommand) {
			display.setCurrent(nameScreen.nameBox);
		} else if (c == renameCommand) {
			// Save the new player name
			settings.playerName = nameScreen.nameBox.getString();
			// Remove the old name and question items
			nameScreen.delete(2);
			// The second delete at index 2 removes what was index 3, because items after a deleted
			// one shift down; together they replace the old name and question lines.
			nameScreen.delete(2);
			nameScreen.append("Имя: " + settings.playerName + "\n");
			nameScreen.append("Изменить имя?");
			System.gc();
			display.setCurrent(nameScreen);
		}
	}
	
	/**
	 * Acts on a user's selection in a menu
	 * 
	 * @param activeMenu the active menu screen
	 */
	protected void handleMenu(OptionsMenu activeMenu) {
		// Saved again here so the state is written before any menu action, including exit.
		settings.saveRecords();
		if (activeMenu == mainMenu) {
			// Set the currently selected menu item
			switch (activeMenu.selected) {
			// Continue: clearing exiting and showing the canvas lets the run loop resume frame
			// updates.
			case 1:
				gameScreen.exiting = false;
				activeMenu.reset();
				display.setCurrent(gameScreen);
				
				break;
			case 2:
				// New game while a game is running goes through handleChoice with choice 1, so a
				// qualifying score is recorded before the restart.
				if (gameScreen.running) {
					this.handleChoice(gameScreen.score, (byte)1);
				} else {
					gameScreen.startGame();
					this.showContinueLabel();
				}
				
				break;
			case 3:
				optionsMenu.selected = 1;
				activeMenu.reset();
				display.setCurrent(optionsMenu);
				Thread.yield();
				
				break;
			case 4:
				infoScreen.selectedIndex = -1;
				activeMenu.reset();
				display.setCurrent(infoScreen);
				Thread.yield();

				break;
			case 5:
				// Exit while a game is running goes through handleChoice with choice 2, so a
				// qualifying score gets a chance to be recorded before quitting.
				if (gameScreen.running) {
					this.handleChoice(gameScreen.score, (byte)2);
				} else {
					activeMenu.reset();
					this.destroyApp(true);
				}
				
				break;
			}
		} else if (activeMenu == optionsMenu) {
			switch (activeMenu.selected) {
			case 1: // Sound
				// Toggle sound and save the setting
				optionsMenu.items[optionsMenu.selected] = "Звук" + (settings.getSoundEnabled() ? " ВЫКЛ" : " ВКЛ");
				// The label was set to the opposite of the current state before the toggle below,
				// so once the repaint is serviced it already shows the new state.
				optionsMenu.repaint();
				optionsMenu.serviceRepaints();
				Thread.yield();
				// The return value of setSoundEnabled is ignored; only the vibration toggle uses
				// its result.
				settings.setSoundEnabled(!settings.getSoundEnabled());
				System.gc();
				break;
				
			case 2: // Vibration
				// Toggle vibration and save the setting 
				optionsMenu.items[optionsMenu.selected] = "Вибрация" + (settings.getVibrationEnabled() ? " ВЫКЛ" : " ВКЛ");
				optionsMenu.repaint();
				optionsMenu.serviceRepaints();
				Thread.yield();
				// When setVibrationEnabled reports true, the phone vibrates briefly as feedback;
				// devices without vibration throw, which is ignored.
				if (settings.setVibrationEnabled(!settings.getVibrationEnabled())) {
					try {
						DeviceControl.startVibra(30, 30);
					} catch (Exception ex) {}
				}
				System.gc();
				break;
				
			case 3: // Help
				// Set screen focus to the top
				helpText.topLine = 0;
				// topLine was set to 0 first so the help text opens at its first line.
				activeMenu.reset();
				display.setCurrent(helpText);
				Thread.yield();
				break;
			
			case 4:	// About
				// Set screen focus to the top
				aboutText.topLine = 0;
				activeMenu.reset();
				display.setCurrent(aboutText);
				Thread.yield();
				break;
			
			case 5: // Back
				activeMenu.reset();
				display.setCurrent(mainMenu);
				Thread.yield();
				break;
			}
		}
	}
	
	/**
	 * Clears the "Continue" label
	 */
	protected void clearLabel() {
		// An empty string hides the Continue item while keeping its slot, so the other items keep
		// their indices and selection moves to item 2, New game.
		mainMenu.items[1] = "";
		mainMenu.selected = 2;
	}
	
	/**
	 * Shows the "Continue" label and sets it selected
	 */
	protected void showContinueLabel() {
		// Puts Continue back in slot 1 and selects it, as after starting a game.
		mainMenu.items[1] = "Продолжить";
		mainMenu.selected = 1;
	}

	/**
	 * Loads an image resource.
	 * 
	 * @param resourceName the name of the image resource
	 * @return the image, or <code>null</code> on error
	 */
	protected static Image loadImage(String resourceName) {
		Image image = null;
		int i = 0;
		
		// Each createImage call either returns an image, which ends the loop, or throws
		// IOException, which returns null at once.
		while (i < 10 && image == null) {
			try {
				image = Image.createImage(resourceName);
				++i;
			} catch (IOException ex) { return null; }
		}
		
		return image;
	}
	
	/**
	 * Reads a sprite sheet (image and frame table) from a stream.
	 * 
	 * @param inp the input stream to read the SpriteSheet from
	 * @return the SpriteSheet data structure, or <code>null</code> on error
	 */
	protected SpriteSheet readSprites(InputStream inp) {
		// Each record starts with a 5-byte header: a tag byte and a 4-byte little-endian payload
		// size.
		byte[] data = new byte[5];
		byte[] buffer;
		int offset;
		int n;
		long datasize;
		boolean continue_ = true;
		SpriteSheet result = new SpriteSheet(this);
		
		try {
			// Records are read in sequence until the stream ends or a 'D' record is handled; a tag
			// with no case reads its next 5 bytes as a new header.
			while (continue_ && (readFully(inp, data) != -1)) {
				// Get data size
				datasize = toLong(data[1], data[2], data[3], data[4]);
				
				// 'P' carries image bytes and 'D' carries the frame table; the image must come
				// before 'D' to be loaded, since 'D' ends the read.
				switch (data[0]) {
				case 'P':					
					// Allocate a buffer of appropriate size
					buffer = new byte[(int)datasize];
					// A read returning -1 means the stream ended before the whole payload, which
					// stops the loop with whatever was loaded so far.
					if (readFully(inp, buffer) == -1) {
						continue_ = false;
						break;
					}
					
					// createImage decodes the payload as an image file; the buffer is dropped and
					// gc is called right after to free the raw bytes on a low-memory device.
					result.image = Image.createImage(buffer, 0, buffer.length);
					buffer = null;
					System.gc();
					break;
					
				case 'D':
					continue_ = false;
					
					// Allocate a buffer of appropriate size
					buffer = new byte[(int)datasize];
					if (readFully(inp, buffer) == -1) {
						continue_ = false;
						break;
					}
					
					// Parse the frame table
					n = (int)toLong(buffer[0], buffer[1], (byte)0, (byte)0);
					// The first two payload bytes give the frame count n; each frame then takes 10
					// bytes, five 2-byte little-endian values, so frame i starts at offset 2 + 10
					// * i.
					result.frames = new int[n][5];
					offset = 2;
					
					for (int i = 0; i < n; ++i) {
						// Read the 4 ints
						for (int i2 = 0; i2 < 4; ++i2) {
							result.frames[i][i2] = (int)toLong(buffer[offset], buffer[offset + 1], (byte)0, (byte)0);
							offset+=2;
						}
						
						// Read the fifth value; 0xFFFF and 0xFFFE map to special values
						result.frames[i][4] = (int)toLong(buffer[offset], buffer[offset + 1], (byte)0, (byte)0);
						// The two top 16-bit codes become the flip flags: 0xFFFF becomes
						// FLIP_HORIZONTAL and 0xFFFE FLIP_VERTICAL; all other values are stored as
						// read.
						if (result.frames[i][4] == 0xFFFF) result.frames[i][4] = DirectGraphics.FLIP_HORIZONTAL;
						else if (result.frames[i][4] == 0xFFFE) result.frames[i][4] = DirectGraphics.FLIP_VERTICAL;						
						offset+=2;
					}
					
					break;
				}
			}
		} catch (Exception ex) {return null;}
		
		return result;
	}
	
	/**
	 * Fills the buffer from the stream; one read may return fewer bytes than asked for, as a
	 * packed resource often does.
	 * 
	 * @return the buffer's length, or -1 when the stream ends before the buffer is full
	 */
	protected int readFully(InputStream inp, byte[] buffer) throws IOException {
		int count = 0, n;
		while (count < buffer.length && (n = inp.read(buffer, count, buffer.length - count)) != -1)
			count += n;
		return count < buffer.length ? -1 : count;
	}
	
	/**
	 * Reads a sprite sheet from a resource.
	 * 
	 * @param resourceName the name of the file containing the sprites
	 * @return the SpriteSheet data structure, or <code>null</code> on error
	 */
	protected SpriteSheet readSpritesNamed(String resourceName) {
		InputStream inp;
		SpriteSheet result;
		
		// Open a stream to load the sprites
		try {
			// A missing resource gives a null stream; the exception it causes lands in the catch
			// and returns null.
			inp = this.getClass().getResourceAsStream(resourceName);
			result = this.readSprites(inp);
			inp.close();
			return result;
		} catch (Exception ex) {return null;}
	}
	
	/**
	 * Unsignes a byte (Java hell)
	 */
	protected int unsigned(byte number) {
		// Maps a signed byte to 0..255: for example -1 becomes 256 - 1 = 255, while 100 stays 100.
		return (number < 0 ? 256 + number : number);
	}

	/**
	 * Converts 4 little-endian bytes to an integer
	 */
	protected long toLong(byte b0, byte b1, byte b2, byte b3) {
		// b0 is the lowest byte: bytes 0x10, 0x02, 0, 0 give 0x0210 = 528. The shifts are done in
		// int, so a b3 of 0x80 or more makes the result negative before it is widened.
		return ((unsigned(b3) << 24) | (unsigned(b2) << 16) | (unsigned(b1) << 8) | unsigned(b0));
	}

	/**
	 * Event handler
	 */
	public void soundStateChanged(Sound sound, int state) {
		// Only the stopped state matters: it marks that no sound is playing, so playSound will not
		// call stop on it again.
		if (state == Sound.SOUND_STOPPED) currentSound = -1;
	}
	
	/**
	 * Loads sound and melody files
	 */
	protected void loadSounds() {
		int bytesRead;
		
		// Each file is read byte by byte into memory and wrapped as a tone-format Sound; a failure
		// on one file leaves its slot null and the loop goes on to the next.
		for (int i = 0; i < soundFiles.length; ++i) {
			try {
				InputStream stream = this.getClass().getResourceAsStream(soundFiles[i]);				
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				
				while( (bytesRead = stream.read()) != -1 ) {
					output.write(bytesRead);
				}
				
				stream.close();
				output.close();                       
				
				// Registering this App as listener lets soundStateChanged clear currentSound when
				// playback ends.
				sounds[i] = new Sound(output.toByteArray(), Sound.FORMAT_TONE);
				sounds[i].setSoundListener(this);
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * Plays a sound
	 */
	protected void playSound(int which) {				
		// Do nothing while sound is off
		if (!settings.getSoundEnabled()) return;
		
		// Indices outside the sound table are ignored, so a bad index never reaches the array.
		if (which < 0 || which >= soundFiles.length) return;
		try {
			// Stop the currently playing sound before starting another one
			if (currentSound != -1) sounds[currentSound].stop();
			currentSound = which;
			// Plays the sound once; a slot left null by loadSounds throws, which the catch
			// silences.
			sounds[currentSound].play(1);
		} catch (Exception ex) {}
	}
	
	/**
	 * Processes a player's choice in main menu:
	 * displays "Enter name" screen if player's score is
	 * among the best scores, otherwise continues with the choice
	 * 
	 * @param playerScore the player's score
	 * @param choice the menu choice to continue with
	 */
	protected void handleChoice(long playerScore, byte choice) {
		// Ending the game and hiding Continue come first, so the menu is right whatever path
		// follows.
		gameScreen.running = false;
		this.clearLabel();
		int i;
		
		// Does the score make it into the best scores?
		for (i = 0; i < settings.bestScores.length; ++i) {
			// Finds the first slot whose stored score is not above the player's; with best scores
			// {500, 300, 100} a score of 300 stops at i = 1, while 50 runs to i = 3.
			if (settings.bestScores[i] <= playerScore) break;
		}
		// A slot within the table means the score qualifies: the choice is parked in
		// infoScreen.pendingChoice for the OK command on the score list, and the name screen shows
		// the record for slot i.
		if (i < settings.bestScores.length) {
			infoScreen.pendingChoice = choice;
			nameScreen.showRecord(playerScore, i);
		} else {
			// With no record to save, the choice is carried out at once: 0 returns to the menu, 1
			// starts a new game, 2 exits.
			switch(choice) {
			case 0:
				gameScreen.reset();
				display.setCurrent(mainMenu);
				break;
			case 1:
				gameScreen.startGame();
				this.showContinueLabel();
				break;
			case 2: mainMenu.reset(); this.destroyApp(true);
			}
		}
	}
}
