/*
 * Starts the game: the constructor stores the MIDlet in a static field, builds the screen manager
 * with its loading, menu and game screens, loads the saved slot list and makes the canvas current.
 * The screens, canvas and manager are static so other code reaches them directly. pauseApp records
 * the manager state and hides the canvas, and startApp puts that state back, or 0 when no pause
 * was recorded.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SaveData;
import unnamed.LoadingScreen;
import unnamed.ScreenManager;
import unnamed.GameScreen;
import unnamed.GameCanvas;
import unnamed.MenuScreen;

public class huluwa extends MIDlet {

	public huluwa() {
		instance = this;
		screenManager = new ScreenManager();
		try {
			new LoadingScreen("load", screenManager);
			mainMenu = new MenuScreen("mainmenu", screenManager);
			gameScreen = new GameScreen("gameScreen", screenManager);
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println(exception.toString());
		}
		LoadingScreen.lines = GameScreen.readLines("/LodingTalk.bin");
		screenManager.show(mainMenu);
		// initStore fills the record IDs that loadSlotList reads through, so it has to run first.
		SaveData.initStore();
		SaveData.loadSlotList();
		if (canvas == null)
			canvas = new GameCanvas(screenManager);
		mainMenu.loadLogoImages();
		GameCanvas.clearInput();
		Display.getDisplay(instance).setCurrent(canvas);
	}

	public void startApp() {
		// pauseApp hid the canvas; it paints again, first the pause screen
		canvas.hidden = false;
		if (savedState >= 0) {
			screenManager.state = savedState;
			return;
		} else {
			screenManager.state = 0;
			return;
		}
	}

	public final void openWebsite() {
		// The thread calls platformRequest through the static instance, which destroyApp leaves
		// set.
		new SiteLauncher(this).start();
		destroyApp(true);
	}

	public void pauseApp() {
		if (canvas != null) {
			savedState = screenManager.state;
			GameScreen.gameWorld.manager.state = 6;
			GameCanvas.paused = true;
			canvas.hidden = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stopped = true;
			canvas = null;
		}
		notifyDestroyed();
	}

	private byte savedState = -1;
	public static huluwa instance = null;
	public static GameCanvas canvas;
	public static ScreenManager screenManager;
	public static MenuScreen mainMenu;
	public static GameScreen gameScreen;
}
