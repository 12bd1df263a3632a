/*
 * Checks the title flow once Phone.start returns. The intro must have finished on the main menu.
 * The menu cursor wraps in both directions. The help and about pages scroll only within their
 * bounds, and the right soft key returns to the menu entry each page was opened from.
 */
package app.game;

import static app.game.Phone.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

// 开场、主菜单、游戏帮助、游戏相关
public class MenuTest {

	GameScreen g;

	@Before
	public void setUp() throws Exception {
		g = Phone.start();
	}

	@Test
	public void introEndsOnMainMenu() {
		assertEquals(100, g.introStage);
		assertNull(g.womenImage);
		assertNotNull(g.background);
		assertEquals("新游戏", g.menuItems[g.cursor]);
	}

	@Test
	public void menuWrapsBothWays() throws Exception {
		// From the first entry, -1 wraps to the last entry (exit), and -2 from there wraps back to
		// 0.
		press(-1);
		assertEquals("退出游戏", g.menuItems[g.cursor]);
		press(-2);
		assertEquals(0, g.cursor);
		for (int i = 1; i < 5; i++) {
			press(-2);
			assertEquals(i, g.cursor);
		}
	}

	@Test
	public void helpPagesAndGoesBack() throws Exception {
		press(-2, -2, 53);
		assertEquals(3, g.screenState);
		// Help scrolls in steps of 7: four downs reach 28, a fifth stays at 28, and one up returns
		// to 21.
		press(-2, -2, -2, -2);
		assertEquals(28, g.cursor);
		press(-2);
		assertEquals(28, g.cursor);
		press(-1);
		assertEquals(21, g.cursor);
		press(-7);
		assertEquals(2, g.screenState);
		assertEquals("游戏帮助", g.menuItems[g.cursor]);
	}

	@Test
	public void aboutPagesAndGoesBack() throws Exception {
		press(-2, -2, -2, 53);
		assertEquals(5, g.screenState);
		// On the about pages, up on the first page stays at 0, and four downs stop at 21.
		press(-1);
		assertEquals(0, g.cursor);
		press(-2, -2, -2, -2);
		assertEquals(21, g.cursor);
		press(-7);
		assertEquals(2, g.screenState);
		assertEquals("游戏相关", g.menuItems[g.cursor]);
	}
}
