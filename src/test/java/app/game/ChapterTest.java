/*
 * Plays chapter one to its end and checks the switch to chapter two in three cases: the local HTTP
 * server is already running, it starts only after the retry prompt appears, or the player quits
 * with the download still pending and later picks Continue. Each test gets a fresh GameScreen from
 * Phone.start. tearDown kills the server, so every test begins with it down unless the test starts
 * it. The last test calls the private decompressLz directly.
 */
package app.game;

import static app.game.Phone.press;
import static app.game.Phone.talkUntil;
import static app.game.Phone.talkUntilScene;
import static app.game.Phone.talkUntilText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// 下一章：从章节服务器的替身下载资源包
public class ChapterTest {

	GameScreen g;

	@Before
	public void setUp() throws Exception {
		g = Phone.start();
	}

	@After
	public void tearDown() throws Exception {
		Phone.stopServer();
	}

	// 第一章玩到 18 时，执行 op 33 2
	void toChapterEnd() throws Exception {
		Phone.toMenu();
		// Three rounds of choosing the first entry make up the route that ends chapter one.
		for (int i = 0; i < 2; i++) {
			press(53, 53);
			talkUntilScene(10);
		}
		press(53, 53);
		talkUntil("op 33", new Phone.Check() {
			public boolean ok() {
				// Either the download prompt is up, which happens when the server is down, or
				// screenState 0 shows play has already resumed in chapter 2.
				return g.chapter == 2 && (g.askDownload || g.screenState == 0);
			}
		});
	}

	void inChapterTwo() throws Exception {
		talkUntilText("又是一起命案");
		assertEquals(2, g.chapter);
		assertEquals("码头", g.placeNames[1]);
		assertEquals(11, g.placeInfo[1][0]);
		assertNotNull(g.background);
		assertNotNull(g.animImage);
	}

	@Test
	public void nextChapterPlaysToTheEnd() throws Exception {
		Phone.startServer();
		toChapterEnd();
		inChapterTwo();
		talkUntilScene(10);
		press(53, 53);
		talkUntilText("戴帽子");
		assertEquals(12, g.placeInfo[2][0]);
		talkUntil("主菜单", new Phone.Check() {
			public boolean ok() {
				return g.screenState == 2;
			}
		});
		assertEquals(0, g.cursor);
	}

	@Test
	public void serverDownYesTriesAgain() throws Exception {
		toChapterEnd();
		// With no server, chapter one ends on screen 6, the retry prompt; starting the server
		// before pressing 53 lets the retry succeed.
		assertEquals(6, g.screenState);
		Phone.startServer();
		press(53);
		inChapterTwo();
	}

	@Test
	public void continueRunsTheOwedDownload() throws Exception {
		toChapterEnd();
		press(-2, 53);
		assertEquals(2, g.screenState);
		// Before any download has worked, record 1 of store a must already hold chapter 2 in byte
		// 0 and 1 in byte 2, so Continue can try the download again.
		RecordStore rs = RecordStore.openRecordStore("a", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		assertEquals(2, b[0]);
		assertEquals(1, b[2]);
		Phone.startServer();
		press(-2, 53);
		inChapterTwo();
	}

	@Test
	public void continueRestoresChapterTwo() throws Exception {
		Phone.startServer();
		toChapterEnd();
		inChapterTwo();
		talkUntilScene(10);
		// The server is stopped before saving and quitting, so the restore below cannot depend on
		// a new download.
		Phone.stopServer();
		press(-6, -2, 53, -2);
		press(-6, -2, -2, 53, -1, 53);
		assertEquals(2, g.screenState);
		press(-2, 53);
		Phone.waitFor("继续游戏", new Phone.Check() {
			public boolean ok() {
				return g.screenState == 0 && Phone.keysFree();
			}
		});
		assertEquals(2, g.chapter);
		assertEquals(10, g.sceneMode);
		assertEquals("码头", g.placeNames[1]);
		assertNotNull(g.background);
	}

	@Test
	public void lzUnpacksLiteralsAndCopies() throws Exception {
		// 4 字节：字面量 A、字面量 B，然后从位置 0 复制 2 字节
		byte[] out = (byte[]) Phone.call("decompressLz", byte[].class, new byte[] { 4, 0, (byte) 130, 8, 5, 0, 0 });
		assertEquals("ABAB", new String(out, 0, 4, "US-ASCII"));
	}
}
