package app.game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Headless;

/*
 * 测试助手：在无界面的 MicroEmulator 中启动 MIDlet1，按键并等待画面状态。
 */
public class Phone {

	/**
	 * Replaced on every start, so each helper acts on the current test's screen.
	 */
	static GameScreen game;

	// 启动游戏（每个 JVM 一次），清空存档，等到主菜单
	static GameScreen start() throws Exception {
		if (MIDlet1.instance == null) {
			System.setProperty("java.awt.headless", "true");
			// Headless.main blocks while the emulator runs, so it gets its own thread; the test
			// thread then polls until startApp has set the screen.
			new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "game.jad", "--appclassloader", "system", "app.game.MIDlet1" });
				}
			}).start();
			waitFor("MIDlet 启动", new Check() {
				public boolean ok() {
					return MIDlet1.instance != null && MIDlet1.instance.screen != null;
				}
			});
			game = MIDlet1.instance.screen;
		} else {
			// Deleting the stores makes Continue find no save, and the new GameScreen drops the
			// previous test's state.
			deleteStore("a");
			deleteStore("b");
			game = new GameScreen(MIDlet1.instance);
			Display.getDisplay(MIDlet1.instance).setCurrent(game);
		}
		game.frameDelay = 20;// 画面节奏加快，测试跑得快些
		waitFor("主菜单", new Check() {
			public boolean ok() {
				return game.screenState == 2;
			}
		});
		return game;
	}

	static void deleteStore(String name) {
		// Any failure, such as the store not existing yet, is ignored, so start can clear stores
		// that no earlier test created.
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check c) throws Exception {
		// Gives a deadline 30 s away; the check is polled every 20 ms, and the assert fails once
		// the deadline has passed.
		long end = System.currentTimeMillis() + 30000;
		while (!c.ok()) {
			Assert.assertTrue("等待超时：" + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static boolean keysFree() {
		// True only when no timer, shake, effect or screen thread is active; press and talkUntil
		// send nothing until then.
		return game.effectTimer == 0 && !game.threadBusy && !game.shakeActive && !game.threadRunning && !game.effectPending && !game.effectActive;
	}

	// 等到按键能被接受时再按
	static void press(int... keys) throws Exception {
		for (int k : keys) {
			waitFor("可以按键", new Check() {
				public boolean ok() throws Exception {
					return keysFree() && !game.pendingAdvance;
				}
			});
			// Called directly from the test thread; the 50 ms sleep lets the screen react before
			// the next key waits again.
			game.keyPressed(k);
			Thread.sleep(50);
		}
	}

	// 对话中按 5 翻页，直到条件成立
	static void talkUntil(String what, Check c) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!c.ok()) {
			Assert.assertTrue("等待超时：" + what, System.currentTimeMillis() < end);
			// A page is turned only if dialogText is the same object 30 ms later and the condition
			// is still false, so a page that has just changed is not skipped by a stray 53.
			if (game.talkMode && game.textDone && !game.pendingAdvance && keysFree()) {
				Object text = get("dialogText");
				Thread.sleep(30);
				if (game.textDone && !game.pendingAdvance && text == get("dialogText") && !c.ok()) {
					game.keyPressed(53);
				}
			}
			Thread.sleep(20);
		}
	}

	static void talkUntilText(final String part) throws Exception {
		talkUntil(part, new Check() {
			public boolean ok() throws Exception {
				return ((String) get("dialogText")).indexOf(part) >= 0;
			}
		});
	}

	// 对话结束，回到菜单或列表
	static void talkUntilScene(final int sceneMode) throws Exception {
		talkUntil("场景 " + sceneMode, new Check() {
			public boolean ok() throws Exception {
				return !game.talkMode && game.sceneMode == sceneMode && !game.pendingAdvance && keysFree();
			}
		});
	}

	static Object get(String name) throws Exception {
		// getDeclaredField finds only fields declared in GameScreen itself, not inherited ones.
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	// 新游戏，选第一个回复，输入密码，到移动/调查菜单
	static void toMenu() throws Exception {
		press(53);
		talkUntilScene(5);
		press(53);
		talkUntilScene(6);
		press(48, 56, 48, 49);
		talkUntilScene(10);
	}

	static Object call(String name, Class<?> type, Object arg) throws Exception {
		// The parameter type must match exactly, for example int.class for runScriptOp.
		Method m = GameScreen.class.getDeclaredMethod(name, type);
		m.setAccessible(true);
		return m.invoke(game, arg);
	}

	static Process server;

	// 章节服务器的替身：README 中的命令，在 127.0.0.1:8000 提供 stubs/
	static void startServer() throws Exception {
		// Run from the stubs directory, so its files are served from the root; python3 must be on
		// the PATH.
		server = new ProcessBuilder("python3", "-m", "http.server", "8000", "--bind", "127.0.0.1").directory(new File("stubs")).start();
		waitFor("章节服务器", new Check() {
			public boolean ok() {
				try {
					// The process starts before it listens, so this polls until a TCP connection
					// is accepted.
					new Socket("127.0.0.1", 8000).close();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});
	}

	static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// Waits for the process to exit, so a later startServer does not race the old one for
			// port 8000.
			server.waitFor();
			server = null;
		}
	}
}
