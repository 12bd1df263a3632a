/*
 * Entry point of the MIDlet: the constructor stores the running instance in a static field, and
 * startApp builds a GameScreen once and shows it again on each later start. The static quit method
 * ends the MIDlet through that stored instance.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * 游戏的 MIDlet
 */
public class MIDlet1 extends MIDlet {

	static MIDlet1 instance;
	GameScreen screen;

	public MIDlet1() {
		instance = this;
	}

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// 退出游戏
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
