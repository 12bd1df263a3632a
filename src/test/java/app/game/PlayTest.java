/*
 * Plays chapter one through the real script, with a fresh GameScreen for each test. The tests
 * cover dialogue paging and speakers, the reply branches, password input, the move and investigate
 * tabs, clue and item views, the clock kept in the script variables, and the end of the chapter.
 * var reads the private vars array by reflection, and moveTo and toMenu wrap the common key
 * sequences. One test rereads /script.bin to check the segment offset table.
 */
package app.game;

import static app.game.Phone.get;
import static app.game.Phone.press;
import static app.game.Phone.toMenu;
import static app.game.Phone.talkUntilScene;
import static app.game.Phone.talkUntilText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

// 第一章：从新游戏开始的各个画面
public class PlayTest {

	GameScreen g;

	@Before
	public void setUp() throws Exception {
		g = Phone.start();
	}

	int var(int i) throws Exception {
		// Reads the live array, so every call sees the current value.
		return ((int[]) get("vars"))[i];
	}

	// 移动到列表中第 n 个地点
	void moveTo(int n) throws Exception {
		// 53 opens the move list, each -2 moves down one place, and 53 travels; the method then
		// waits for the arrival dialogue to return to sceneMode 10.
		press(53);
		for (int i = 0; i < n; i++) {
			press(-2);
		}
		press(53);
		talkUntilScene(10);
	}

	@Test
	public void newGameStartsAtSegmentTwo() throws Exception {
		press(53);
		assertEquals(4, g.screenState);
		assertEquals(90, g.textPos);
		talkUntilText("深夜");
		assertEquals(0, g.screenState);
		// Var 16 is the day and var 17 the hour, so the story opens on day 1 at 22.
		assertEquals(8, var(15));
		assertEquals(1, var(16));
		assertEquals(22, var(17));
		assertEquals("警局", g.placeNameTable[1]);
		assertEquals("三年前仓库失窃案的卷宗，至今未破", g.clueTextTable[1][1]);
		// 每段的偏移指向该段编号之后的正文
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/script.bin"));
		byte[] b = new byte[in.available()];
		in.readFully(b);
		int segments = 0;
		// Segments are numbered from 2. For each offset that is set, the byte three places before
		// it must be the segment number; for example, segment 5 at offset 40 needs b[37] == 5.
		for (int k = 2; k < 256; k++) {
			if (g.scriptOffsets[k] != 0) {
				// The & 0xFF mask makes segment numbers above 127 compare correctly against the
				// signed byte.
				assertEquals(k, b[g.scriptOffsets[k] - 3] & 0xFF);
				segments++;
			}
		}
		// The first byte of the file must be one more than the number of segments found.
		assertEquals(b[0] - 1, segments);
	}

	@Test
	public void dialogueWrapsPagesWithSpeaker() throws Exception {
		press(53);
		talkUntilText("深夜");
		assertEquals("", get("speakerName"));
		assertEquals(2, g.textColor);
		assertNotNull(g.background);
		assertNotNull(g.animImage);
		talkUntilText("头儿");
		assertEquals("王警官", get("speakerName"));
		assertEquals(1, g.textColor);
		assertTrue(g.charsPerLine < g.lineEnd);
		// charTimer counts the characters shown; once it reaches lineEnd the first page is
		// complete, and 53 starts the next page at that position.
		Phone.waitFor("第一页", new Phone.Check() {
			public boolean ok() {
				return g.textDone && g.charTimer == g.lineEnd;
			}
		});
		int page = g.lineEnd;
		press(53);
		assertEquals(page, g.textPos);
		talkUntilText("电话铃");
		assertEquals(3, g.textColor);
		talkUntilScene(5);
		assertEquals(2, g.listItems.length);
	}

	@Test
	public void replyGoesNowSkipsTheObjection() throws Exception {
		press(53);
		talkUntilScene(5);
		// Down and then up returns to the first reply. Choosing it sets var 5 to 2, while the
		// other reply sets 1.
		press(-2, -1, 53);
		talkUntilText("第二天中午");
		assertEquals(2, var(5));
		// 22 时加 14 小时：第二天 12 时
		assertEquals(2, var(16));
		assertEquals(12, var(17));
	}

	@Test
	public void replyTomorrowTakesItsOwnBranch() throws Exception {
		press(53);
		talkUntilScene(5);
		press(-2);
		assertEquals(1, g.choiceIndex);
		press(53);
		talkUntilText("明早？");
		assertEquals(1, var(5));
		talkUntilText("第二天中午");
	}

	@Test
	public void passwordDeletesRejectsAndAccepts() throws Exception {
		press(53);
		talkUntilScene(5);
		press(53);
		talkUntilScene(6);
		// -3 deletes the last digit, so 1, 2, delete leaves "1". Three more digits make a wrong
		// four-digit code, which clears the buffer and sets textPos to 1; after that, 0801 opens
		// the cabinet.
		press(49, 50, -3);
		assertEquals("1", get("inputBuffer").toString());
		press(50, 51, 52);
		assertEquals(1, g.textPos);
		assertEquals("", get("inputBuffer").toString());
		press(48, 56, 48, 49);
		talkUntilText("档案柜打开了");
		assertEquals("旧案卷宗", g.clueTexts[1][0]);
		talkUntilScene(10);
	}

	@Test
	public void passwordRightSoftKeyLeavesForMenu() throws Exception {
		press(53);
		talkUntilScene(5);
		press(53);
		talkUntilScene(6);
		// Leaving with the right soft key goes straight to the menu and adds no clue.
		press(-7);
		assertEquals(10, g.sceneMode);
		assertFalse(g.talkMode);
		assertEquals("", g.clueTexts[1][0]);
	}

	@Test
	public void moveAndInvestigateTabsSwitch() throws Exception {
		toMenu();
		// Both -4 and -3 switch between the move tab (cursor 0) and the investigate tab (cursor
		// 1).
		press(-4);
		assertEquals(1, g.cursor);
		press(-4);
		assertEquals(0, g.cursor);
		press(-3);
		assertEquals(1, g.cursor);
	}

	@Test
	public void moveRunsArrivalOnce() throws Exception {
		toMenu();
		// Kept so that after travelling the test can check a different background object was
		// loaded.
		Object police = g.background;
		press(53);
		assertEquals(0, g.sceneMode);
		assertEquals(2, g.listItems.length);
		assertEquals("案发现场", g.listItems[0][0]);
		press(53);
		talkUntilText("钝器");
		assertEquals(14, var(17));
		assertNotSame(police, g.background);
		talkUntilScene(10);
		assertEquals("仓库钥匙", g.itemNames[1]);
		assertEquals(0, g.placeInfo[2][1]);
		// A second trip to the same place moves the hour on to 16 and leaves var 2 at 1.
		moveTo(0);
		assertEquals(1, var(2));
		assertEquals(16, var(17));
	}

	@Test
	public void investigateEventPersonAndTalkMenu() throws Exception {
		toMenu();
		moveTo(0);
		press(-4, 53);
		// sceneMode 1 lists the people at the current place.
		assertEquals(1, g.sceneMode);
		assertEquals("李医生", g.listItems[0][0]);
		press(53);
		talkUntilText("尸检");
		talkUntilScene(1);
		press(-2, 53);
		assertEquals(3, var(1));
		assertEquals(12, g.sceneMode);
	}

	@Test
	public void topicRunsAndIsMarkedRead() throws Exception {
		toMenu();
		press(-4, 53, 53);
		press(53);
		assertEquals(2, g.sceneMode);
		assertEquals("案情", g.listItems[0][0]);
		// The third column is "1" until a topic has been run and "0" afterwards.
		assertEquals("1", g.listItems[0][2]);
		press(-2, 53);
		talkUntilText("赵六");
		talkUntilScene(2);
		assertEquals("0", g.listItems[1][2]);
		assertEquals("1", g.listItems[0][2]);
		assertEquals("嫌疑人", g.listItems[2][0]);
	}

	@Test
	public void showClueAndItemAnswerByPerson() throws Exception {
		toMenu();
		moveTo(0);
		press(-4, 53, -2, 53);
		press(-4, 53);
		assertEquals(3, g.sceneMode);
		press(53);
		talkUntilText("我那时候就在这里值班");
		assertEquals(1, var(3));
		talkUntilScene(3);
		press(-7, -4, 53);
		assertEquals(4, g.sceneMode);
		press(53);
		talkUntilText("对方看了看钥匙");
		assertEquals(1, var(4));
		talkUntilScene(4);
	}

	@Test
	public void keyTwoViewsCluesAndNoItems() throws Exception {
		toMenu();
		press(50);
		assertEquals(13, g.sceneMode);
		press(53);
		assertEquals(7, g.sceneMode);
		assertEquals("旧案卷宗", g.listItems[0][0]);
		press(53);
		talkUntilText("至今未破");
		talkUntilScene(7);
		press(-7, -4, 53);
		assertEquals(8, g.sceneMode);
		assertEquals(0, g.listItems.length);
		press(53);
		assertEquals(13, g.sceneMode);
	}

	@Test
	public void addAfterMidnightRollsTheHourOver() throws Exception {
		toMenu();
		int[] vars = (int[]) get("vars");
		int day = vars[16], four = vars[4];
		vars[17] = 25;// 旅行后已过 24 时
		// Gives runScriptOp a hand-built operand stream for op 36. With the hour already at 25,
		// adding rolls it over to 1 and advances the day and var 4.
		g.script = new ByteArrayInputStream(new byte[] { 4, 1 });
		Phone.call("runScriptOp", int.class, 36);
		assertEquals(1, vars[17]);
		assertEquals(day + 1, vars[16]);
		assertEquals(four + 1, vars[4]);
	}

	@Test
	public void eighteenOClockEndsChapterOne() throws Exception {
		toMenu();
		moveTo(0);
		moveTo(1);
		press(53, 53);
		talkUntilText("傍晚六点");
		// No server is running, so the closing dialogue ends on the download prompt, with chapter
		// already set to 2.
		Phone.talkUntil("下一章", new Phone.Check() {
			public boolean ok() {
				return g.screenState == 6 && g.askDownload;
			}
		});
		assertEquals(2, g.chapter);
	}
}
