package app.game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Headless;

/*
 * 测试助手：在无界面的 MicroEmulator 中启动 MIDlet1，按键并等待画面状态。
 */
public class Phone {

	static GameScreen game;

	// 启动游戏（每个 JVM 一次），清空存档，等到主菜单
	static GameScreen start() throws Exception {
		if (MIDlet1.instance == null) {
			System.setProperty("java.awt.headless", "true");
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
			deleteStore("a");
			deleteStore("b");
			game = new GameScreen(MIDlet1.instance);
			Display.getDisplay(MIDlet1.instance).setCurrent(game);
		}
		waitFor("主菜单", new Check() {
			public boolean ok() {
				return game.screenState == 2;
			}
		});
		return game;
	}

	static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.ok()) {
			Assert.assertTrue("等待超时：" + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	// 等到按键能被接受时再按
	static void press(int... keys) throws Exception {
		for (int k : keys) {
			waitFor("可以按键", new Check() {
				public boolean ok() throws Exception {
					return game.effectTimer == 0 && !game.threadBusy && !game.shakeActive && !game.threadRunning && !game.effectPending && !game.effectActive;
				}
			});
			game.keyPressed(k);
			Thread.sleep(50);
		}
	}

	static Object get(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}
}
