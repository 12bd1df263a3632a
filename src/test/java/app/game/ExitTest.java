/*
 * Checks that choosing exit from the main menu leaves MicroEmulator with no context for the
 * MIDlet.
 */
package app.game;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

// 退出游戏结束 MIDlet
public class ExitTest {

	@Test
	public void exitEndsMidlet() throws Exception {
		Phone.start();
		Phone.press(-1, 53);
		assertNull(MIDletBridge.getMIDletContext(MIDlet1.instance));
	}
}
