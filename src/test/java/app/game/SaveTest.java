/*
 * Covers the in-game system menu opened with -6, saving to RMS store a, and the yes/no quit
 * prompt. It also covers Continue from the main menu, which must restore every saved table and
 * variable. onMainMenu checks the state after quitting: the main menu with the cursor on the first
 * entry, a background loaded, and the script stream released.
 */
package app.game;

import static app.game.Phone.get;
import static app.game.Phone.press;
import static app.game.Phone.toMenu;
import static app.game.Phone.talkUntilScene;
import static app.game.Phone.talkUntilText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// 游戏中的菜单、保存与继续游戏
public class SaveTest {

	GameScreen g;

	@Before
	public void setUp() throws Exception {
		g = Phone.start();
	}

	void onMainMenu() {
		assertEquals(2, g.screenState);
		assertEquals(0, g.cursor);
		assertNotNull(g.background);
		assertNull(g.script);
	}

	@Test
	public void systemMenuReturnsToGame() throws Exception {
		toMenu();
		// Switching to the investigate tab first shows that the cursor comes back as 1 when the
		// system menu closes.
		press(-4, -6);
		assertEquals(9, g.sceneMode);
		press(53);
		assertEquals(10, g.sceneMode);
		assertEquals(1, g.cursor);
		press(-6, -7);
		assertEquals(10, g.sceneMode);
	}

	@Test
	public void saveWritesStoreA() throws Exception {
		toMenu();
		// The second system menu entry saves: record 1 begins with chapter 1, and -2 then closes
		// the saved notice.
		press(-6, -2, 53);
		assertTrue(g.doneSaving);
		RecordStore rs = RecordStore.openRecordStore("a", false);
		assertEquals(1, rs.getRecord(1)[0]);
		rs.closeRecordStore();
		press(-2);
		assertEquals(10, g.sceneMode);
	}

	@Test
	public void exitAsksYesOrNo() throws Exception {
		toMenu();
		// The quit prompt opens on "no" (cursor 1). Either 53 on "no" or -7 cancels back to the
		// game, while -1 then 53 picks "yes".
		press(-6, -2, -2, 53);
		assertEquals(16, g.sceneMode);
		assertEquals(1, g.cursor);
		press(53);
		assertEquals(10, g.sceneMode);
		press(-6, -2, -2, 53, -7);
		assertEquals(10, g.sceneMode);
		press(-6, -2, -2, 53, -1, 53);
		onMainMenu();
	}

	@Test
	public void dialogueMenuResumesOrExits() throws Exception {
		press(53);
		talkUntilText("头儿");
		// During dialogue the system menu uses sceneMode 15 and turns talkMode off; 53 resumes the
		// same dialogue.
		press(-6);
		assertEquals(15, g.sceneMode);
		assertFalse(g.talkMode);
		press(53);
		assertTrue(g.talkMode);
		talkUntilText("电话铃");
		talkUntilScene(5);
		press(-6, -2, 53);
		assertEquals(16, g.sceneMode);
		press(-7);
		assertEquals(5, g.sceneMode);
		press(-6, -2, 53, -1, 53);
		onMainMenu();
	}

	@Test
	public void continueWithoutSave() throws Exception {
		// Phone.start has wiped the stores, so Continue shows the no-save notice; the next key
		// clears it and leaves the cursor on Continue.
		press(-2, 53);
		assertTrue(g.noSaves);
		press(-2);
		assertFalse(g.noSaves);
		assertEquals(1, g.cursor);
	}

	@Test
	public void continueRestoresTheSave() throws Exception {
		toMenu();
		press(53, 53);
		talkUntilScene(10);
		press(-4, 53, -2, 53, 53, 53);
		talkUntilScene(2);
		press(-7, -7, -7);
		// Copies are taken before quitting, so the checks after Continue compare against values
		// from before the save.
		String[] places = g.placeNames.clone();
		String[] items = g.itemNames.clone();
		String[][] clues = { g.clueTexts[1].clone() };
		String[] topics = g.topicNames.clone();
		int[][][] talk = g.talkLinks;
		int[][] people = g.placePeople;
		int[] vars = ((int[]) get("vars")).clone();
		// -6, -2, 53 saves and -2 closes the notice; the next sequence quits and answers yes.
		press(-6, -2, 53, -2);
		press(-6, -2, -2, 53, -1, 53);
		onMainMenu();
		press(-2, 53);
		Phone.waitFor("继续游戏", new Phone.Check() {
			public boolean ok() {
				return g.screenState == 0 && Phone.keysFree();
			}
		});
		assertEquals(10, g.sceneMode);
		assertFalse(g.talkMode);
		assertNotNull(g.background);
		assertArrayEquals(vars, (int[]) get("vars"));
		assertArrayEquals(places, g.placeNames);
		assertArrayEquals(items, g.itemNames);
		assertArrayEquals(clues[0], g.clueTexts[1]);
		assertArrayEquals(topics, g.topicNames);
		assertArrayEquals(talk, g.talkLinks);
		assertArrayEquals(people, g.placePeople);
		// Opening the investigate tab shows that the restored people lists are used in play, not
		// just equal.
		press(-4, 53);
		assertEquals("李医生", g.listItems[0][0]);
	}
}
