/*
 * Runs a whole text-adventure game on one full-screen Nokia canvas. screenState picks what is
 * shown: the boot intro, the main menu, the help and about pages, the chapter loading and download
 * screens, or the in-game screen. A single background thread ticks about every 100 ms and
 * repaints. Whenever pendingAdvance is set and no fade is running, it instead executes the next
 * opcode of an in-memory script. Opcodes change the shared world tables and hand control to the
 * key handlers by clearing pendingAdvance, and the handlers resume the script by jumping to
 * numbered sections. Chapter 1 comes from the JAR, later chapters from an HTTP download kept in
 * record store "b", and progress is saved to store "a".
 */
package app.game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * MIDP 游戏
 */
public class GameScreen extends FullCanvas implements Runnable{
	
	Image background;//背景图片
	Image selectorImage;
	Image arrowImage;
	/**
	 * Step of the boot intro (1, 2, 3, 5), set to 100 once the intro ends. It is later reused as a
	 * mark: the value 10, copied from sceneMode, tells the quit dialog that it was opened from the
	 * save menu.
	 */
	int introStage = 1;
	Image movNetImage;
	Image movLinkImage;
	Image longImage;
	Image womenImage;
	Image sceneImage;
	/**
	 * True while the script is showing dialogue (portrait and typewriter text); false while a menu
	 * or list drawn by drawScene takes the keys.
	 */
	boolean talkMode = true;
	int slot;
	int slotIndex;
	int choiceStart;//列表中第一个显示的选项
	/**
	 * Row 0 or 1 in the two-row list window; the selected entry is always listItems[choiceStart +
	 * choiceIndex].
	 */
	int choiceIndex;//选项
	/**
	 * Shared selection index reused by every screen: menu entry, tab, first line of a help or
	 * about page, entry of a single-item page, and the intro's frame counter.
	 */
	int cursor = 0;//光标
	/**
	 * Live name arrays: an empty string means locked or removed, and every list builder skips such
	 * entries.
	 */
	String placeNames[];
	/**
	 * Per place: [0] background index for loadBackground, [1] script section run once on arrival,
	 * 0 for none.
	 */
	int placeInfo[][];
	String personNames[];
	/**
	 * Per person: 1 opens the talk tabs; any other value is the script section jumped to when the
	 * person is picked.
	 */
	int personFlags[];
	/**
	 * talkLinks[place][person] holds topic ids in fixed slots, 0 meaning an empty slot.
	 */
	int talkLinks[][][];
	/**
	 * placePeople[place] holds person ids in fixed slots, 0 meaning an empty slot.
	 */
	int placePeople[][];
	String topicNames[];
	/**
	 * Per topic: [0] script section to run, [1] 1 while not yet chosen and 0 once chosen, which
	 * drawList shows underlined.
	 */
	int topicInfo[][];
	/**
	 * keyPressed handles only the values 0, 2, 3, 5 and 6, so keys do nothing during the intro (1)
	 * and the loading screen (4).
	 */
	int screenState;//记住当前屏幕的状态
	int screenWidth, screenHeight;//得到屏幕的宽度和高度
	/**
	 * Rows built by the build*List methods and by loadChoices. The meaning of each column depends
	 * on sceneMode, but [0] is always the text that is shown.
	 */
	String listItems[][];//列表记录的内容
	/**
	 * In-game submode used while talkMode is false; drawScene and handleSceneKey switch on the
	 * same numbers (10 move/investigate tab bar, 12 talk/clue/item tabs, 13 clue/item tabs, 9 and
	 * 15 system menus, 16 quit confirmation).
	 */
	int sceneMode;
	/**
	 * Dialogue colour code read from the script; drawDialogue maps 1 to 4 to colours, and any
	 * other code keeps whatever colour was set last.
	 */
	int textColor;
	/**
	 * Colour of the fade overlay: 1 black, 2 white, any other value red.
	 */
	int transitionMode = 1;
	String itemNames[];
	/**
	 * Per item: [0] the value stored by setItem, [1] the script section run when the item is shown
	 * or viewed.
	 */
	int itemInfo[][];
	String clueTexts[][];
	/**
	 * Per clue: the script section run when the clue is shown or viewed; a nonzero value also
	 * marks the clue as held when a save is applied.
	 */
	int clueFlags[];
	boolean pendingAdvance = false;//是否继续执行剧本
	/**
	 * The order matches the cursor cases in handleMainMenuKey: 0 new game, 1 continue, 2 help, 3
	 * about, 4 quit.
	 */
	final String menuItems[] = {"新游戏", "继续游戏", "游戏帮助", "游戏相关", "退出游戏"};
	/**
	 * Byte offset of each section's body inside script, indexed by the section's key byte (0 to
	 * 255); filled by loadScriptOffsets.
	 */
	int scriptOffsets[];
	/**
	 * Always a ByteArrayInputStream, so reset() returns to byte 0 and a following skip() can seek
	 * to any section.
	 */
	InputStream script;//剧本的输入流
	/**
	 * Wraps the same stream, so readUTF and script.read() advance one shared position.
	 */
	DataInputStream scriptReader;//读取剧本中的文字
	String spareTexts[][];
	/**
	 * Sleep of the main loop between repaints, in milliseconds; it sets the pace of typing, fades,
	 * blinking and the intro.
	 */
	int frameDelay = 100;
	/**
	 * Also reused as the progress bar value (0 to 90) on the loading screens and as the
	 * wrong-password flag in password mode.
	 */
	int textPos;//文本显示的位置
	/**
	 * Number of characters, counted from textPos, that fit on the first dialogue line; lineEnd
	 * counts the characters on both lines together.
	 */
	short charsPerLine;
	short lineEnd;
	/**
	 * Typewriter counter: it rises by one per paint up to lineEnd, so one more character appears
	 * each frame.
	 */
	int charTimer;//文字显示的字数
	boolean textDone = true;//控制显示的文字是否显示完毕
	/**
	 * Fade-out phase: while set, stepEffectTimer counts effectTimer down to 0, one step per paint.
	 */
	boolean effectActive = false;
	/**
	 * Fade-in phase: while set, updateEffects counts effectTimer up to 15, one step per paint, and
	 * then acts on the current state.
	 */
	boolean effectPending = false;
	boolean shakeActive = false;
	private StringBuffer inputBuffer;//输入缓存
	/**
	 * Digits the player must type in sceneMode 6; read from the script by startPasswordInput.
	 */
	private String password;
	/**
	 * savedCursor, savedMode and choiceTable[1] are captured by saveListState before each script
	 * jump and restored by enterScene.
	 */
	private int savedCursor;
	private int savedMode;
	private Sound sound;
	private String speakerName = "";//说话人物的名称
	private String dialogText = "";//对话文本
	/**
	 * 0 means no overlay. 15 gives a fully opaque overlay, because 0x11000000 * 15 = 0xFF000000.
	 * keyPressed ignores keys while the value is nonzero.
	 */
	int effectTimer = 0;//淡入淡出的进度
	/**
	 * Index of the current shake offset; paint steps through seven offsets and then ends the
	 * shake.
	 */
	int shakeAnimation = 0;
	/**
	 * [0] keeps the people-list window (start, row) while the talk tabs are open; [1] keeps the
	 * list window saved before a script jump.
	 */
	int choiceTable[][] = new int[2][2];
	/**
	 * True from picking a destination until the arrival fade and any arrival section have run.
	 */
	boolean travelling = false;
	int spareCount = 0;
	int pauseTime;//暂停时间，单位 60 毫秒
	/**
	 * Set by startTimer and cleared by the timer thread; keyPressed ignores keys while it is set.
	 */
	boolean threadBusy = false;//线程忙否
	/**
	 * Selects the job run() does in a newly started thread: 1 the main loop, 2 a script pause, 3 a
	 * short key lock. It must be set before new Thread(this).start().
	 */
	int threadMode = 1;
	boolean noSaves = false;//无游戏存档
	boolean fromSave = false;//从存档开始续玩
	boolean prevTalk;//存储是否是跟人物聊天场景
	/**
	 * Part of the snapshot taken by enterHelpMenu and restored by leaveMenu, together with
	 * prevTalk, prevMode and prevCursor.
	 */
	boolean prevAdvance;
	int prevMode;
	boolean doneSaving = false;//已经保存过了
	/**
	 * Script variables, 20 entries. The code itself uses [1] the selected person, [2] the current
	 * place, [3] the shown clue and [4] the shown item. [15] and [16] are shown as x/y before the
	 * hour, [17] is the hour, and [16] is advanced when [17] reaches 24.
	 */
	private int vars[];
	/**
	 * Full name tables filled by readStrings once per chapter; the unlock opcodes, and
	 * applySaveData after a load, copy entries from them into the live arrays.
	 */
	String placeNameTable[];
	String personNameTable[];
	String topicNameTable[];
	String itemNameTable[];
	String clueTextTable[][];
	MIDlet1 midlet;
	Image animImage;
	int animFrameEnds[];//动画帧
	/**
	 * Each rectangle has six signed values: the clip's left and top extents from the screen
	 * centre, the widths added to them, and the sprite sheet's x and y offset from the centre.
	 */
	int animRects[][][];// 动画矩形
	int animIndex; // 动画计数器
	/**
	 * In-memory copy of /a.bin, which holds animations 1 to 10.
	 */
	InputStream resourceIn;
	/**
	 * Decompressed record 2 of store b, which holds the animations numbered above 10.
	 */
	InputStream chapterAnimIn;//下载的章节动画包
	short savedTabCursor;//打开线索/物品分页前的光标
	int prevCursor;
	short chapter;
	/**
	 * 1 means that loading should start the chapter at section 2. enterScene and
	 * enterInvestigateMenu reset it to 0, so a save made afterwards resumes in the
	 * move/investigate menu.
	 */
	short storyFlag;//故事标志
	/**
	 * Stored as byte 2 of the save. Continuing a game with this flag set and a chapter above 1
	 * repeats the download.
	 */
	short downloadPending;//章节资源包还没下载
	/**
	 * run() advances it once per loop, and selectors and arrows add it to their position so they
	 * bob.
	 */
	byte blinkFrame = 0;   // 用于光标闪烁动画(0-2)
	boolean askDownload = false;//询问是否继续下载资源包
	/**
	 * True for about 250 ms after a system menu opens; keyPressed drops keys during that time.
	 */
	boolean threadRunning = false;
	
	String aboutText[] = { "", "产品：重案现场", "版本1.0", "版权所属：", "示例游戏", "开发公司", "", "", "公司网站：", "www.studio.example",
			"电子邮箱：", "support", "@studio.example", "代理发行：", "示例发行", "网络科技", "公司", "网站：",
			"www.publisher.example", "邮箱：", "help", "@publisher.example", "客服电话：", "000-00000000", "制作人员：",
			"剧本、策划：张三", "游戏引擎：李四", "美术：王五" };
	
	/**
	 * Set while loadAnimation rebuilds the animation arrays, so paint skips the frame instead of
	 * drawing half-built data.
	 */
	boolean loadingFlag = false;
	
	String helpText[] = { "游戏描述：", "一部精彩刺激，情节感", "人的警匪大片在你掌心", "上演。", "黑与白的较量，", "情与法的纠葛！",
			"是“法网恢恢，", "疏而不漏？”", "还是“道高一尺，", "魔高一丈？”", "全在你的抉择……", "游戏规则", "在谈话中寻找蛛",
			"丝马迹，识破谎言。", "运用得到的线索和", "证据揭开事件", "的真相。", "操作指南", "方向键：", "上：方向键（上）",
			"下：方向键（下）", "左：方向键（左）", "右：方向键（右）", "确定：5键", "返回：右软键", "查看物品、线索：2键",
			"调出系统菜单：左软键 ", "在特定剧情中", "要求输入密码，", "使用相应数字键", "删除密码：", "方向键左键" };

	/**
	 * Loads the shared sprites, starts the main-loop thread (threadMode is still 1) and selects
	 * the intro. An image that fails to load stops the remaining loads and leaves those fields
	 * null.
	 */
	public GameScreen(MIDlet1 midlet)
	{
		this.midlet = midlet;
		screenWidth = getWidth(); 
		screenHeight = getHeight();
		try {
			selectorImage = Image.createImage("/s.png");
			movNetImage = Image.createImage("/movnet.png");
			movLinkImage = Image.createImage("/movlnk.png");
			longImage = Image.createImage("/long.png");
			womenImage = Image.createImage("/women.png");
			arrowImage = Image.createImage("/j.png");
		}catch (Exception e){}

		new Thread(this).start();
		screenState = 1;
	}

	/**
	 * Draws one frame. It clears to white, applies any shake offset, draws the screen for
	 * screenState and lays the fade overlay on top. It then advances the fade, so each fade step
	 * costs exactly one paint.
	 */
	protected void paint(Graphics g) {
		if (loadingFlag) {
			return;
		}
		clearScreen(g);
		// 画面震动
		if (shakeActive) {
			// Each paint takes the next offset from the sequence; the seventh paint ends the
			// shake, and keyPressed accepts keys again.
			switch (shakeAnimation) {
			case 0:
				g.translate(5, 5);
				shakeAnimation++;
				break;
			case 1:
				g.translate(-3, 3);
				shakeAnimation++;
				break;
			case 2:
				g.translate(3, -3);
				shakeAnimation++;
				break;
			case 3:
				g.translate(-4, 5);
				shakeAnimation++;
				break;
			case 4:
				g.translate(4, -5);
				shakeAnimation++;
				break;
			case 5:
				g.translate(-3, -3);
				shakeAnimation++;
				break;
			default:
				g.translate(-5, 5);
				shakeActive = false;
				shakeAnimation = 0;
				break;
			}
		}

		switch (screenState) {
		case 0: // 游戏
			drawGame(g);
			break;
		case 1: // 开场
			drawIntro(g);
			break;
		case 2: // 主菜单
			drawMainMenu(g);
			break;
		case 3: // 游戏帮助
			drawHelp(g);
			break;
		case 4: // 载入游戏
			drawLoading(g, true);
			break;
		case 5: // 游戏相关
			drawAbout(g);
			break;
		case 6: // 资源包下载
			if (!askDownload) {
				drawLoading(g, false);
				break;
			}
			drawDownloadConfirm(g);
			break;
		default:
			break;
		}

		// A one-pixel-high ARGB strip is built once and drawn on every row, with alpha growing by
		// 0x11 per step; at effectTimer 5 the alpha is 0x55.
		if (effectTimer > 0) {//显示淡入淡出的效果
			Image i;
			switch (transitionMode) {
			case 1:
				i = DirectUtils.createImage(screenWidth, 1, 0x11000000 * effectTimer);
				break;
			case 2:
				i = DirectUtils.createImage(screenWidth, 1, 0x11000000 * effectTimer + 0xFFFFFF);
				break;
			default:
				i = DirectUtils.createImage(screenWidth, 1, 0x11000000 * effectTimer + 0xFF0000);
				break;
			}
			for (int j = screenHeight - 1; j >= 0; j--) {
				g.drawImage(i, 0, j, 0);
			}
			i = null;
			System.gc();
		}
		// Advancing the fade inside paint makes each direction of a fade take 15 frames at the
		// main loop's pace.
		if (effectActive) {
			stepEffectTimer();
		}
		if (effectPending) {
			updateEffects();
		}
		g.setColor(0xFF0000);
		setDefaultFont(g);
	}

	// 询问是否继续下载资源包
	private void drawDownloadConfirm(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		setDefaultFont(g);
		g.drawString("是否继续下载资源包", screenWidth / 2, 30, 17);
		// cursor 0 is the yes row at y 60 and cursor 1 the no row at y 80, matching
		// handleDownloadKey.
		g.drawImage(selectorImage, 5 + blinkFrame, 60 + cursor * 20, 0);
		g.drawString("是", screenWidth / 2, 60, 17);
		g.drawString("不", screenWidth / 2, 80, 17);
	}

	private void updateEffects() {//淡入效果结束后进入对应的场景
		// Travel: once the overlay is opaque, two hours pass and the new place's background is
		// loaded. Reaching hour 18 ends the travel by running section 0xff. Otherwise the fade-out
		// phase starts, and stepEffectTimer may run the place's arrival section.
		if (travelling) {
			effectTimer++;
			if (effectTimer == 15) {
				effectPending = false;
				vars[17] += 2;
				loadBackground(placeInfo[vars[2]][0]);
				if (vars[17] >= 18) {
					travelling = false;
					gotoScript(0xff);
					return;
				}
				effectActive = true;
			}
			return;
		}
		switch (screenState) {
		case 0:
			// After the script's fade-in completes, the screen stays covered while the script
			// resumes; a later 0x10 opcode starts clearing it.
			effectTimer++;
			if (effectTimer == 15) {
				textPos = 0;
				effectPending = false;
				pendingAdvance = true;
			}
			break;

		case 4:
			// Loading has finished. A new game, or a freshly started chapter (storyFlag 1), begins
			// at section 2. A resumed save returns to the move/investigate tabs and only fades in,
			// because stepEffectTimer sets pendingAdvance only when fromSave is false or talkMode
			// is true.
			effectTimer++;
			if (effectTimer == 15) {
				textPos = 0;
				effectPending = false;
				if (chapter == 1) {
					if (fromSave) {
						loadBackground(placeInfo[vars[2]][0]);
						cursor = 0;
						talkMode = false;
						pendingAdvance = false;
						effectActive = true;
						sceneMode = 10;
					} else {
						gotoScript(2);
					}
				} else {
					if (storyFlag == 1) {
						gotoScript(2);
					} else {
						loadBackground(placeInfo[vars[2]][0]);
						cursor = 0;
						talkMode = false;
						pendingAdvance = false;
						effectActive = true;
						sceneMode = 10;
					}
				}
				screenState = 0;
			}
			break;
		case 6:
			// After a successful download the loading fade is skipped, and section 2 starts on the
			// next paint.
			screenState = 0;
			gotoScript(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Indexes up to 10 come from /tu.bin in the JAR; larger ones come from record 3 of store b,
	 * where index 11 is the first entry. Both start with a table of two-byte little-endian
	 * offsets, each skipped from just after its entry, followed by a two-byte length and the image
	 * bytes. For index 3, the code skips 4 bytes, reads offset D from bytes 4 and 5, skips D bytes
	 * from byte 6, and reads the length there.
	 */
	private void loadBackground(int index) {//读取背景图片
		ByteArrayInputStream ba;
		InputStream n;
		if (index > 10) {
			try {
				int a;
				RecordStore rs = RecordStore.openRecordStore("b", true);
				ba = new ByteArrayInputStream(rs.getRecord(3));
				ba.skip(2 * (index - 11));
				a = ba.read();
				ba.skip(ba.read() * 256 + a);
				a = ba.read();
				byte b[] = new byte[ba.read() * 256 + a];
				for (int i = 0; i < b.length; i++)
					b[i] = (byte) ba.read();
				background = Image.createImage(b, 0, b.length);
				rs.closeRecordStore();
				try {
					ba.close();
				} catch (IOException e) {
				}
			} catch (RecordStoreException e) {
			}
		} else {
			n = getClass().getResourceAsStream("/tu.bin");
			skipBytes(n, 2 * (index - 1));
			try {
				int a;
				a = n.read();
				skipBytes(n, a + n.read() * 256);
				a = n.read();
				byte b[] = new byte[a + n.read() * 256];
				int j = 0;
				int count;
				// read() may return fewer bytes than asked, so the loop keeps reading until the
				// buffer is full or the stream ends.
				do {
					count = n.read(b, j, b.length - j);
					j += count;
				} while (count != -1 && j < b.length);
				n.close();
				background = Image.createImage(b, 0, b.length);
			} catch (IOException e) {
				// On a read error the background is null, and drawBackground then paints the
				// screen black.
				background = null;
			}
		}
	}

	/**
	 * Repeats skip() until exactly n bytes have been passed, because InputStream.skip may skip
	 * fewer bytes than requested.
	 */
	private void skipBytes(InputStream in, long n)  {
		long i = 0;
		do {
			try {
				i = in.skip(n);
			} catch (IOException e) {
			}
			if (i == n)
				return;
			n -= i;
		} while (true);
	}

	private void stepEffectTimer() {
		// The first step, with the timer still at 15, clears the dialogue so the old text is not
		// shown over the next scene.
		if (effectTimer == 15) {
			dialogText = "";//将对话文本设置为空
			speakerName = "";//将说话人物的名称设置为空
			textPos = 0;
		}

		if (travelling) {
			// On arrival, a nonzero placeInfo[place][1] is a one-shot section. It is cleared
			// before the jump so the event never repeats, and the overlay stays at 15 until the
			// script fades it.
			if ((effectTimer == 15) && (placeInfo[vars[2]][1] != 0)) {
				dialogText = "";
				int j = placeInfo[vars[2]][1];
				placeInfo[vars[2]][1] = 0;
				travelling = false;
				effectActive = false;
				gotoScript(j);
				return;
			}
			effectTimer--;
			if (effectTimer == 0) {
				effectActive = false;
				travelling = false;
			}
			return;
		}
		effectTimer--;
		// When the overlay has cleared, the script resumes. The exception is a save resumed into
		// the menu (fromSave with talkMode false), where the keys take over instead.
		if (effectTimer == 0) {
			effectActive = false;
			if ((!fromSave) || talkMode) {
				pendingAdvance = true;
			}
		}
	}

	private void clearScreen(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
	}

	/**
	 * Paints an eight-band red gradient and seven lines of aboutText starting at cursor; the
	 * arrows show in which direction more pages exist.
	 */
	private void drawAbout(Graphics g) {
		for (int i = 0; i < 8; i++) {
			g.setColor(0x440000 + 0x110000 * i);
			g.fillRect(0, screenHeight / 8 * i, screenWidth, screenHeight / 8);
		}
		g.setColor(0xFFFFFF);
		setDefaultFont(g);
		for (int j = 0; j < 7; j++) {
			if (cursor + j < aboutText.length) {
				drawOutlinedText(g, aboutText[cursor + j], screenWidth / 2, 10 + j * 16, false);
			}
		}
		if (cursor == 0) {
			drawArrow(g, 6);
		} else if (cursor + 8 > aboutText.length) {
			drawArrow(g, 5);
		} else {
			drawArrow(g, 5);
			drawArrow(g, 6);
		}
	}

	/**
	 * Pages move seven lines at a time; with 28 lines the pages start at 0, 7, 14 and 21. Leaving
	 * returns to the main menu with entry 3 selected, the entry that opened this page.
	 */
	private void handleAboutKey(int keyCode) {
		switch (keyCode) {
		case -7:
			cursor = 3;
			screenState = 2;
			break;
		case -2:
			if (cursor + 7 < aboutText.length) {
				cursor += 7;
			}
			break;
		case -1:
			if (cursor >= 7) {
				cursor -= 7;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The bar's inner width is 91 pixels and the fill is textPos + 1, so the progress values 0 to
	 * 90 span the whole bar.
	 */
	private void drawLoading(Graphics g, boolean loadingGame) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		setDefaultFont(g);
		if (loadingGame) {
			g.drawString("载入游戏", screenWidth / 2, screenHeight / 2, 17);
		} else {
			g.drawString("资源包下载中", screenWidth / 2, screenHeight / 2, 17);
		}
		g.setColor(0x474954);
		g.drawRect(17, screenHeight / 2 + 20, 94, 10);
		g.setColor(0xA9A9A9);
		g.drawRect(18, screenHeight / 2 + 21, 92, 8);
		g.setColor(0x1C1F2D);
		g.fillRect(19, screenHeight / 2 + 22, 91, 7);
		g.setColor(0xCA0021);
		g.fillRect(19, screenHeight / 2 + 22, textPos + 1, 7);
	}

	private void setDefaultFont(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}

	private void handleMainMenuKey(int keyCode) {
		// While the no-save message is showing, any key only clears it and moves the selection to
		// the continue entry.
		if (noSaves) {
			noSaves = false;
			cursor = 1;
			return;
		}
		switch (keyCode) {
		case -6:
		case KEY_NUM5:
			switch (cursor) {
			case 0:// 新游戏
				fromSave = false;
				chapter = 1;
				startChapter(true);
				transitionMode = 1;
				effectPending = true;
				break;
			case 1:// 继续游戏
				fromSave = true;
				try {
					RecordStore rs = RecordStore.openRecordStore("a", true);
					if (rs.getNumRecords() > 0) {
						byte b[] = rs.getRecord(1);
						chapter = b[0];
						// Save byte 0 is the chapter and byte 2 the pending-download flag. A later
						// chapter whose pack never arrived is downloaded again before anything is
						// loaded.
						if (( b[0] > 1) && (b[2] == 1)) {
							screenState = 6;
							downloadPending = 1;
							// Forces the download screen to paint before downloadScript blocks on
							// the network.
							refreshScreen();
							if (downloadScript(b[0])) {
								downloadPending = 0;
								storyFlag = 1;
								startChapter(false);
								saveGameData();
								effectPending = true;
							} else {
								cursor = 0;
								askDownload = true;
							}
							rs.closeRecordStore();
							return;
						}
					}
					rs.closeRecordStore();
					// loadGameData returns false when there is no save record; that case shows the
					// no-save message.
					if (loadGameData()) {
						transitionMode = 1;
						effectPending = true;
						break;
					}
					noSaves = true;
				} catch (RecordStoreException e) {
				}
				break;
			case 2:
				cursor = 0;
				screenState = 3;
				break;
			case 3:
				cursor = 0;
				screenState = 5;
				break;
			case 4:// 退出游戏
				MIDlet1.quit();
				break;
			default:
				break;
			}
			break;
		// -2 and -1 move forward and back through menuItems, wrapping at both ends.
		case -2:
			cursor++;
			if (cursor > menuItems.length - 1) {
				cursor = 0;
			}
			break;
		case -1:
			cursor--;
			if (cursor < 0) {
				cursor = menuItems.length - 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * repaint followed by serviceRepaints paints synchronously, so the screen is current before
	 * blocking work starts.
	 */
	private void refreshScreen() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Shows only the selected menu entry, centred at y 83 over the menu background; the other
	 * entries are reached by cycling.
	 */
	private void drawMainMenu(Graphics g)
	{
		g.drawImage(background,0,0,0);
		g.setColor(0xFFFFFF);
		setDefaultFont(g);
        if (noSaves) {
            g.drawString("没有存档", this.screenWidth/2+1, 83, 17);
        }
		else {
            g.drawString(menuItems[this.cursor],this.screenWidth/2+1,83,17);
		}
	}

	/**
	 * Plays the boot intro one step per frame, with cursor as the counter. Stage 1 widens a clip
	 * by 5 pixels per frame to reveal the link logo. Stage 2 holds both logos for three frames,
	 * stage 3 shows the next image for eight frames (40 / 5), and stage 5 shows the last image for
	 * 20 frames. It then frees the intro images, loads the menu background and switches to the
	 * main menu.
	 */
	private void drawIntro(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		switch (introStage) {
		case 1: // 逐渐展开 logo
			cursor += 5;
			g.setClip((screenWidth - movLinkImage.getWidth()) >> 1, screenHeight - 2 - movLinkImage.getHeight(), cursor,
					movLinkImage.getHeight());
			g.drawImage(movLinkImage, (screenWidth - movLinkImage.getWidth()) >> 1,
					screenHeight - 2 - movLinkImage.getHeight(), 0);
			if (cursor >= movLinkImage.getWidth()) {
				introStage = 2;
				cursor = 0;
			}
			break;

		case 2: // 显示完整的 logo
			cursor++;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(movNetImage, (screenWidth - movNetImage.getWidth()) / 2,
					(screenHeight - movNetImage.getHeight()) / 2, 0);
			g.drawImage(movLinkImage, (screenWidth - movLinkImage.getWidth()) / 2,
					screenHeight - 2 - movLinkImage.getHeight(), 0);
			if (cursor > 2) {
				introStage = 3;
				cursor = 0;
			}
			break;

		case 3:
			cursor += 5;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(longImage, screenWidth / 2 - longImage.getWidth() / 2,
					screenHeight / 2 - longImage.getHeight() / 2, 0);
			if (cursor >= 40) {
				introStage = 5;
				cursor = 0;
			}
			break;

		case 5:
			cursor++;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(womenImage, screenWidth / 2 - womenImage.getWidth() / 2, 38, 0);
			if (cursor >= 20) {
				// The intro images are dropped and a collection requested, so their memory can be
				// reclaimed before the menu background is created.
				movNetImage = null; // 释放图片内存
				movLinkImage = null;
				longImage = null;
				womenImage = null;
				try {
					background = Image.createImage("/f.png");// 读取主菜单背景图片
					cursor = 0;
				} catch (IOException e) {
				}
				introStage = 100;
				System.gc();
				screenState = 2;
			}
			break;
		default:
			break;
		}
	}

	// 游戏主画面
	private void drawGame(Graphics g) {
		drawBackground(g);// 显示底色
		if (talkMode)// 聊天模式
		{
			drawAnimation(g);// 显示人物
		}
		// The boxes are drawn after the portrait, so the frames stay on top of it.
		drawTitleBox(g);// 顶部的黑框
		drawTextBox(g);// 底部的黑框
		if (talkMode) {
			drawDialogue(g);
			drawTimeStatus(g);// 顶部显示时间
		} else {
			drawScene(g);
		}
	}

	/**
	 * In dialogue, a key pressed while the page is still typing does nothing. Once textDone is
	 * set, the key either resumes the script (the page was the last one) or moves textPos to the
	 * next two-line page and restarts the typewriter.
	 */
	private void handleGameKey(int keyCode) {
		if (keyCode == -6 && talkMode) {
			enterHelpMenu();
			return;
		}
		if (talkMode) {
			if ((keyCode == -2 || keyCode == KEY_NUM5) && textDone) {
				// Example: for a 30-character text with lineEnd 24 at textPos 0, the first press
				// moves to textPos 24. computeLineBreaks then gives lineEnd 6, so the next press
				// resumes the script because 24 + 6 >= 30.
				if (textPos + lineEnd >= dialogText.length()) {
					pendingAdvance = true;
					return;
				}
				textPos = textPos + lineEnd;
				charTimer = 0;
				computeLineBreaks();
				textDone = false;
			}
		} else {
			handleSceneKey(keyCode);
		}
	}

	private void drawScene(Graphics g) {
		switch (sceneMode) {
		case 0:
			drawMoveScene(g);
			break;
		case 1:
			drawPeopleScene(g);
			break;
		case 2:
			drawTalkScene(g);
			break;
		case 3:
			drawClueScene(g);
			break;
		case 4:
			drawItemScene(g);
			break;
		case 5:
			drawChoices(g);
			break;
		case 6:
			drawPasswordInput(g);
			break;
		case 7:
			drawClueView(g);
			break;
		case 8:
			drawItemView(g);
			break;
		case 9:
			drawSaveMenu(g);
			break;
		case 10:
			drawSmallBox(g);
			break;
		case 12:
			drawTalkTab(g);
			break;
		case 13:
			drawSceneTabHighlight(g);
			break;
		case 15:
			drawReturnMenu(g);
			break;
		case 16:
			drawYesNo(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Used by the quit confirmation: cursor 0 is yes, cursor 1 is no.
	 */
	private void drawYesNo(Graphics g) {
		g.drawImage(selectorImage, blinkFrame, 35 + cursor * 20, 0);
		drawOutlinedText(g, "是", screenWidth / 2, 35, false);
		drawOutlinedText(g, "不", screenWidth / 2, 55, false);
	}

	/**
	 * System menu opened from dialogue or list modes, with two entries: back to the game, or quit.
	 */
	private void drawReturnMenu(Graphics g) {
		g.drawImage(selectorImage, blinkFrame, 32 + cursor * 30, 0);
		drawOutlinedText(g, "返回游戏", screenWidth / 2, 30, false);
		drawOutlinedText(g, "退出游戏", this.screenWidth / 2, 60, false);
	}

	/**
	 * Shows three entries while choosing; after a successful save only the success text shows,
	 * until the next key.
	 */
	private void drawSaveMenu(Graphics g) {
		g.setColor(0);
		if (!doneSaving) {
			g.drawImage(selectorImage, blinkFrame, 30 + cursor * 20, 0);
			drawOutlinedText(g, "返回游戏", screenWidth / 2, 30, false);
			drawOutlinedText(g, "保存游戏", screenWidth / 2, 50, false);
			drawOutlinedText(g, "退出游戏", screenWidth / 2, 70, false);
			return;
		}
		drawOutlinedText(g, "保存成功", screenWidth / 2, 43, false);
	}

	private void drawItemView(Graphics g) {
		drawTopTabs(g);
		if (listItems.length == 0) {
			drawMessage(g, "目前没有任何物品");
			return;
		}
		drawItemName(g);
		if (listItems.length < 2) {
			return;
		}
		drawScrollArrows(g);
	}

	/**
	 * Single-entry pages show the right-side arrow when more entries follow and the left-side
	 * arrow when earlier entries exist; both appear in the middle of the list.
	 */
	private void drawScrollArrows(Graphics g) {
		if ((cursor > 0) && (cursor < listItems.length - 1)) {
			drawArrow(g, 3);
			drawArrow(g, 4);
		} else if (cursor == 0) {
			drawArrow(g, 4);
		} else {
			drawArrow(g, 3);
		}
	}

	private void drawClueView(Graphics g) {
		drawTopTabs(g);
		if (listItems.length == 0) {
			drawMessage(g, "目前没有任何线索");
			return;
		}
		drawClueText(g);
		if (listItems.length < 2) {
			return;
		}
		drawScrollArrows(g);
	}

	/**
	 * Highlights the clue or the item tab; 43-pixel steps from x 26 place the box under labels
	 * centred at one third and two thirds of the width.
	 */
	private void drawSceneTabHighlight(Graphics g) {
		g.setColor(0xC8C8C8);
		g.fillRect(26 + cursor * 43, 3, 30, 15);
		drawTopTabs(g);
	}

	private void drawTopTabs(Graphics g) {
		g.setColor(0xFFFFFF);
		setDefaultFont(g);
		g.drawString("线索", screenWidth / 3, 3, 17);
		g.drawString("物品", screenWidth * 2 / 3, 3, 17);
	}

	private void drawMessage(Graphics g, String text) {
		g.setColor(0xFFFFFF);
		g.drawString(text, screenWidth / 2, 95, 17);
	}

	// 密码输入画面
	private void drawPasswordInput(Graphics g) {
		drawMoveTabs(g);
		setDefaultFont(g);
		g.setColor(0xFFFFFF);
		drawOutlinedText(g, inputBuffer.toString(), screenWidth / 2, 50, false);
		// textPos is 0 normally and 1 after a wrong entry; it selects between the prompt and the
		// error text read by startPasswordInput.
		if (dialogText != null && speakerName != null) {
			g.drawString(textPos == 0 ? dialogText : speakerName, screenWidth / 2, 100, 17);
		}
	}

	/**
	 * Reply choices: two options are visible at a time, with the question text below them.
	 */
	private void drawChoices(Graphics g) {
		drawList(g);
		g.setColor(0xFFFFFF);
		g.drawString(dialogText + "", screenWidth / 2, screenHeight * 6 / 8, 17);
		drawListArrows(g);
	}

	/**
	 * Hides the first arrow at the top of the list and the second at the bottom; the callers do
	 * not call it for lists with fewer than two rows.
	 */
	private void drawListArrows(Graphics g) {
		if ((choiceIndex == 0) && (choiceStart == 0)) {
			drawArrow(g, 2);
		} else if (choiceIndex + choiceStart + 1 == listItems.length) {
			drawArrow(g, 1);
		} else {
			drawArrow(g, 1);
			drawArrow(g, 2);
		}
	}

	/**
	 * Draws the arrow sprite rotated as the flag requires. Flags 1 and 2 sit at x 110 beside
	 * two-row lists, 3 and 4 at y 45 beside single-entry pages, and 5 and 6 at x 115 for the help
	 * and about pages. blinkFrame shifts each arrow by 0 to 2 pixels so it bobs.
	 */
	private void drawArrow(Graphics g, int arrowFlag) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		switch (arrowFlag) {
		case 1:
			dg.drawImage(arrowImage, 110, 30 + blinkFrame, 0, DirectGraphics.ROTATE_180);
			break;
		case 2:
			g.drawImage(arrowImage, 110, 70 - blinkFrame, 0);
			break;
		case 3:
			dg.drawImage(arrowImage, 10 + blinkFrame, 45, 0, DirectGraphics.ROTATE_270);
			break;
		case 4:
			dg.drawImage(arrowImage, 108 - blinkFrame, 45, 0, DirectGraphics.ROTATE_90);
			break;
		case 5:
			dg.drawImage(arrowImage, 115, 2 + blinkFrame, 0, DirectGraphics.ROTATE_180);
			break;
		case 6:
			g.drawImage(arrowImage, 115, 110 - blinkFrame, 0);
			break;
		default:
			break;
		}
	}

	private void drawItemScene(Graphics g) {
		drawTopTabStrip(g);
		if (listItems.length == 0) {
			drawMessage(g, "没有任何物品");
			return;
		}
		drawItemName(g);
		if (listItems.length < 2) {
			return;
		}
		drawScrollArrows(g);
	}

	private void drawItemName(Graphics g) {
		drawOutlinedText(g, listItems[cursor][0], screenWidth / 2, 45, false);
	}

	private void drawClueScene(Graphics g) {
		drawTopTabStrip(g);
		if (listItems.length == 0) {
			drawMessage(g, "没有任何线索");
			return;
		}
		drawClueText(g);
		if (listItems.length < 2) {
			return;
		}
		drawScrollArrows(g);
	}

	/**
	 * Column 0 goes in the lower box and column 1 above it. Each is split after 10 characters onto
	 * a second line, and only two lines are drawn.
	 */
	private void drawClueText(Graphics g) {
		g.setColor(0xFFFFFF);
		if (listItems[cursor][0].length() <= 10) {
			g.drawString(listItems[cursor][0], screenWidth / 2, 95, 17);
		} else {
			g.drawString(listItems[cursor][0].substring(0, 10), screenWidth / 2, 95, 17);
			g.drawString(listItems[cursor][0].substring(10), screenWidth / 2, 110, 17);
		}
		if (listItems[cursor][1].length() <= 10) {
			drawOutlinedText(g, listItems[cursor][1], screenWidth / 2, 45, false);
			return;
		}
		drawOutlinedText(g, listItems[cursor][1].substring(0, 10), screenWidth / 2, 45, false);
		drawOutlinedText(g, listItems[cursor][1].substring(10), screenWidth / 2, 60, false);
	}

	private void drawTalkScene(Graphics g) {
		drawTopTabStrip(g);
		if (listItems.length == 0) {
			drawMessage(g, "无法交谈");
			return;
		}
		drawList(g);
		if (listItems.length < 2) {
			return;
		}
		drawListArrows(g);
	}

	/**
	 * Highlights one of the three tabs in 48-pixel steps, matching the labels at x 5, 53 and 100.
	 */
	private void drawTalkTab(Graphics g) {
		g.setColor(0xC8C8C8);
		g.fillRect(4 + cursor * 48, 4, 25, 14);
		drawTopTabStrip(g);
	}

	private void drawTopTabStrip(Graphics g) {
		g.setColor(0xFFFFFF);
		setDefaultFont(g);
		g.drawString("交谈", 5, 4, 0);
		g.drawString("线索", 53, 4, 0);
		g.drawString("物品", 100, 4, 0);
	}

	private void drawPeopleScene(Graphics g) {
		drawMoveTabs(g);
		if (listItems.length == 0) {
			drawMessage(g, "这里没有人");
			return;
		}
		drawList(g);
		if (listItems.length < 2) {
			return;
		}
		drawListArrows(g);
	}

	private void drawMoveScene(Graphics g) {
		drawMoveTabs(g);
		if (listItems.length == 0) {
			drawMessage(g, "没有可移动的地点");
			return;
		}
		drawList(g);
		if (listItems.length < 2) {
			return;
		}
		drawListArrows(g);
	}

	/**
	 * Draws a single row, or a two-row window starting at choiceStart, with the selector on row
	 * choiceIndex. In the topic list (sceneMode 2), column 2 is topicInfo[..][1], and a 0 there (a
	 * topic already chosen) is drawn underlined.
	 */
	private void drawList(Graphics g) {
		setDefaultFont(g);
		if (listItems.length < 2) {
			g.setColor(0);
			g.drawImage(selectorImage, blinkFrame, 30, 0);
			if (sceneMode != 2) {
				drawOutlinedText(g, listItems[0][0], screenWidth / 2, 32, false);
				return;
			}
			if (Integer.parseInt(listItems[0][2]) == 0) {
				drawOutlinedText(g, listItems[0][0], screenWidth / 2, 32, true);
				return;
			}
			drawOutlinedText(g, listItems[0][0], screenWidth / 2, 32, false);
			return;
		}
		g.drawImage(selectorImage, blinkFrame, 30 + choiceIndex * 30, 0);
		if (sceneMode != 2) {
			drawOutlinedText(g, listItems[choiceStart][0], screenWidth / 2, 32, false);
			drawOutlinedText(g, listItems[(choiceStart + 1)][0], screenWidth / 2, 62, false);
			return;
		}
		if (Integer.parseInt(listItems[choiceStart][2]) == 0) {
			drawOutlinedText(g, listItems[choiceStart][0], screenWidth / 2, 32, true);
		} else {
			drawOutlinedText(g, listItems[choiceStart][0], screenWidth / 2, 32, false);
		}
		if (Integer.parseInt(listItems[(choiceStart + 1)][2]) == 0) {
			drawOutlinedText(g, listItems[(choiceStart + 1)][0], screenWidth / 2, 62, true);
		} else {
			drawOutlinedText(g, listItems[(choiceStart + 1)][0], screenWidth / 2, 62, false);
		}
	}

	/**
	 * Draws four black copies offset diagonally by one pixel, then white text on top, giving an
	 * outline that reads on any background; anchor 17 is TOP | HCENTER.
	 */
	private void drawOutlinedText(Graphics g, String text, int xb, int yb, boolean flag) {
		if (flag) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
		} else {
			setDefaultFont(g);
		}
		g.setColor(0);
		g.drawString(text, xb - 1, yb - 1, 17);
		g.drawString(text, xb + 1, yb - 1, 17);
		g.drawString(text, xb + 1, yb + 1, 17);
		g.drawString(text, xb - 1, yb + 1, 17);
		g.setColor(0xFFFFFF);
		g.drawString(text, xb, yb, 17);
	}

	/**
	 * Tab bar for sceneMode 10: the highlight moves 30 pixels per step over the move and
	 * investigate labels at x 4 and 34.
	 */
	private void drawSmallBox(Graphics g) {
		g.setColor(0xC8C8C8);
		g.fillRect(3 + cursor * 30, 3, 25, 15);
		drawMoveTabs(g);
	}

	/**
	 * The frames use fixed coordinates about 130 pixels wide, whatever screenWidth is.
	 */
	private void drawTextBox(Graphics g) {
		g.setColor(0x1C1F2D);
		g.fillRect(3, 93, 123, 33);
		g.setColor(0xA9A9A9);
		g.drawRect(2, 92, 125, 35);
		g.setColor(0x474954);
		g.drawRect(1, 91, 127, 37);
	}

	// 说话人物名字的小框
	private void drawNameBox(Graphics g) {
		g.setColor(0x1C1F2D);
		g.fillRect(3, 73, 38, 16);
		g.setColor(0xA9A9A9);
		g.drawRect(2, 72, 39, 17);
		g.setColor(0x474954);
		g.drawRect(1, 71, 41, 19);
	}

	private void drawTitleBox(Graphics g) {
		g.setColor(0x1C1F2D);
		g.fillRect(3, 3, 124, 15);
		g.setColor(0xA9A9A9);
		g.drawRect(2, 2, 126, 17);
		g.setColor(0x474954);
		g.drawRect(1, 1, 128, 19);
	}

	private void drawMoveTabs(Graphics g) {//绘制移动和调查的分页
		g.setColor(0xFFFFFF);
		setDefaultFont(g);
		g.drawString("移动", 4, 4, 0);
		g.drawString("调查", 34, 4, 0);
		drawTimeStatus(g);
	}

	/**
	 * Anchor 24 is TOP | RIGHT, so the text ends at x 124; vars[17] is the hour, kept below 24 by
	 * addVar.
	 */
	private void drawTimeStatus(Graphics g) {//绘制时间状态
		g.setColor(0xFFFFFF);
		g.drawString(vars[15] + "/" + vars[16] + " " + vars[17] + "时", 124, 4, 24);
	}

	private void drawDialogue(Graphics g) {//实现与人物对话
		setDefaultFont(g);
		if (!speakerName.equals("")) {
			drawNameBox(g);
			g.setColor(0xFFFFFF);
			g.drawString(speakerName + "", screenWidth / 5 - 3, screenHeight * 5 / 8 - 6, 17);
		}
		
		switch (textColor) {
		case 1:
			g.setColor(0xD7A200);
			break;
		case 2:
			g.setColor(0xFFFFFF);
			break;
		case 3:
			g.setColor(0xFF0000);
			break;
		case 4:
			g.setColor(0xFF00);
			break;
		default:
			break;
		}

		// Typewriter: charTimer grows by one per paint and is capped at lineEnd. When the rest of
		// the text fits on one row, only the first row is drawn. Otherwise row two starts once
		// charTimer passes charsPerLine. Example with charsPerLine 12 and lineEnd 24: frames 1 to
		// 11 grow row one, frame 12 completes it, frames 13 to 24 grow row two, and textDone
		// becomes true at 24.
		if (!dialogText.equals("")) {
			charTimer++;
			if (charTimer >= lineEnd) {
				charTimer = lineEnd;
				textDone = true;
			}

			if (textPos + charsPerLine >= dialogText.length()) {
				if (textPos + charTimer < dialogText.length()) {
					g.drawString(
							dialogText.substring(textPos, (textPos + charTimer <= dialogText.length()) ? (textPos + charTimer)
									: dialogText.length()), 5, screenHeight * 6 / 8, 0);
				} else {
					g.drawString(dialogText.substring(textPos), 5, screenHeight * 6 / 8, 0);
					textDone = true;
				}
			} else {
				// 显示第一行
				if (charTimer < charsPerLine) {
					g.drawString(
							dialogText.substring(textPos, (textPos + charTimer <= dialogText.length()) ? (textPos + charTimer)
									: dialogText.length()), 5, screenHeight * 6 / 8, 0);
				} else {
					g.drawString(
							dialogText.substring(textPos, ((textPos + charsPerLine) <= dialogText.length()) ? (textPos + charsPerLine)
									: dialogText.length()), 5, screenHeight * 6 / 8, 0);
				}
				// 显示第二行
				if ((textPos + lineEnd < dialogText.length()) && (charTimer >= charsPerLine)) {
					if (charTimer < lineEnd) {
						g.drawString(
								dialogText.substring(textPos + charsPerLine,
										(textPos + charTimer <= dialogText.length()) ? (textPos + charTimer)
												: dialogText.length()), 5, screenHeight * 7 / 8, 0);
					} else {
						g.drawString(
								dialogText.substring(textPos + charsPerLine,
										((textPos + lineEnd) <= dialogText.length()) ? (textPos + lineEnd)
												: dialogText.length()), 5, screenHeight * 7 / 8, 0);
						textDone = true;
					}
				} else if (charTimer >= charsPerLine) {
					if (textPos + charTimer < dialogText.length()) {
						g.drawString(
								dialogText.substring(textPos + charsPerLine,
										(textPos + charTimer <= dialogText.length()) ? (textPos + charTimer)
												: dialogText.length()), 5, screenHeight * 7 / 8, 0);
					} else {
						g.drawString(dialogText.substring(textPos + charsPerLine), 5, screenHeight * 7 / 8, 0);
						textDone = true;
					}
				}
			}
		} else {
			textDone = true;
		}
	}

	/**
	 * animFrameEnds holds cumulative end ticks, so durations 3, 2 and 4 give ends 3, 5 and 9.
	 * animIndex 0 to 3 then shows frame 0, 4 to 5 frame 1, and 6 to 9 frame 2, and the index wraps
	 * to 0 after 9. Each rectangle clips a window around the screen centre and draws the whole
	 * sprite sheet shifted by its offset, so only the wanted piece shows.
	 */
	private void drawAnimation(Graphics g) {
		if (animImage != null) {
			int i;
			for (i = 0; i < animFrameEnds.length; i++) {
				if (animIndex <= animFrameEnds[i])
					break;
			}
			if (i >= animFrameEnds.length)
				i = animFrameEnds.length-1;
			for (int j = 0; j < animRects[i].length; j++) {
				g.setClip(screenWidth / 2 - animRects[i][j][0],
						screenHeight / 2 - animRects[i][j][1],
						animRects[i][j][0] + animRects[i][j][2],
						animRects[i][j][1] + animRects[i][j][3]);
				g.drawImage(animImage, screenWidth / 2 - animRects[i][j][4], screenHeight / 2 - animRects[i][j][5], 0);
			}
			if (++animIndex > animFrameEnds[animFrameEnds.length-1])
				animIndex = 0;
		}
		// Resets the clip, because the boxes and text drawn afterwards need the full screen.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Backgrounds sit below the 20-pixel title bar; with none loaded the whole screen is painted
	 * black.
	 */
	private void drawBackground(Graphics g) {
		if (background != null) {
			g.drawImage(background, 0, 20, 0);
        }
		else {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
        }
	}

	/**
	 * Runs one of three jobs, chosen by threadMode when the thread starts. Mode 1 is the permanent
	 * main loop: it executes script opcodes back to back without sleeping while pendingAdvance is
	 * set and no fade is running, and otherwise sleeps frameDelay and repaints. Mode 2 waits
	 * pauseTime × 60 ms and resumes the script; any other mode waits 250 ms and lifts the key
	 * lock. Both short jobs reset threadMode to 1.
	 */
	public void run()
	{
		if(threadMode == 1)
		{
			do{
				blinkFrame = (byte) ((blinkFrame+1)%3);
				if( (pendingAdvance) && (!effectPending) && (!effectActive) )
				{
					try
					{
						// Each opcode handler decides whether pendingAdvance stays set; only
						// opcodes that clear it hand control back to painting and the keys.
						runScriptOp(script.read());
					}
					catch (IOException e){}
					continue;
				}
				try{Thread.sleep(frameDelay);}
				catch(InterruptedException e){}
				repaint();
			}
			while(true);
		}
		if(threadMode == 2)
		{
			try {
				// For example, pauseTime 50 waits 3 seconds.
				Thread.sleep(pauseTime * 60);
			} catch (InterruptedException e) {}
			threadBusy = false;
			threadMode = 1;
			pendingAdvance = true;
		} else {
		    sleepQuarterSecond();
			threadRunning = false;
			threadMode = 1;
		}
	}

	private void sleepQuarterSecond() {
		try{Thread.sleep(250);}
		catch(InterruptedException e)
		{}
	}

	// 执行剧本指令
	private void runScriptOp(int obj) {
		// Operand bytes follow each opcode and are read by its handler, so every handler must
		// consume exactly its own operands, or the stream loses its place.
		switch (obj) {
		case 0x10:// 淡出效果
			effectActive = true;
			pendingAdvance = false;
			break;

		case 0x11: // 淡入效果
			effectPending = true;
			try {
				transitionMode = script.read();
			} catch (IOException e) {
			}
			pendingAdvance = false;
			break;

		// Operand 0 means no place, so the background is removed instead of loaded.
		case 18: // 切换场景背景
			try {
				vars[2] = script.read();
				if (vars[2] != 0) {
					loadBackground(placeInfo[vars[2]][0]);
					break;
				}
				background = null;
			} catch (Exception e) {
			}
			break;

		case 19:
			readDialogue();
			break;

		case 20:
			loadAnimation();
			break;

		case 21:
			startTimer();
			break;

		case 23:
			setPlace();
			break;

		case 24:
			setPlaceEvent();
			break;

		case 25:
			setPerson();
			break;

		case 26:
			addPerson();
			break;

		case 27:
			removePerson();
			break;

		case 28:
			addTopic();
			break;

		case 29:
			setClue();
			break;

		case 30:
			clearClue();
			break;

		case 31:
			setItem();
			break;

		case 32:
			clearItem();
			break;

		case 33:
			nextChapter();
			break;

		case 34:
			jumpScript();
			break;

		// Operands come from single read() calls, so values assigned here are always between 0 and
		// 255.
		case 35: { // 给变量赋值
			try {
				int x = script.read();
				int y = script.read();
				vars[x] = y;
			} catch (IOException e) {
			}
			break;
		}

		case 36:
			addVar();
			break;

		case 37: { // 变量减去一个值
			try {
				int x = script.read();
				int y = script.read();
				vars[x] -= y;
			} catch (IOException e) {
			}
			break;
		}

		case 41:
			loadChoices();
			break;

		case 45:
			enterInvestigateMenu();
			break;

		case 46: // 画面震动
			shakeActive = true;
			break;

		case 47:
			startPasswordInput();
			break;

		case 48:
			enterScene();
			break;

		case 49:
			ignoreOp();
			break;

		case 51:
			conditionalJump();
			break;

		case 52:
			removeTopic();
			break;

		case 53: {
			try {
				int id = script.read();
				int value = script.read();
				clueFlags[id] = value;
			} catch (IOException e) {
			}
			break;
		}

		// Sets the script section that the item runs when it is shown or viewed.
		case 54: {
			try {
				int id = script.read();
				int value = script.read();
				itemInfo[id][1] = value;
			} catch (IOException e) {
			}
			break;
		}

		// Replaces the place's rows with fresh zeroed arrays, dropping its name, background,
		// arrival section, people and topics.
		case 55: { // 清空一个地点
			try {
				int loc = script.read();
				placeNames[loc] = "";
				placeInfo[loc] = new int[2];
				talkLinks[loc] = new int[15][10];
				placePeople[loc] = new int[10];
			} catch (IOException e) {
			}
			break;
		}

		case 56: { // 复制变量
			try {
				int from = script.read();
				int to = script.read();
				vars[to] = vars[from];
			} catch (IOException e) {
			}
			break;
		}

		// Ends the game: it releases the chapter data and returns to the main menu with its
		// background. The main loop stops running opcodes because pendingAdvance is now false.
		case 57: // 游戏结束，回到主菜单
			cursor = 0;
			screenState = 2;
			pendingAdvance = false;
			releaseResources();
			try {
				background = Image.createImage("/f.png");
			} catch (IOException e) {
			}
			break;

		default:
			break;
		}
	}

	// 进入下一章节，需要下载资源包
	private void nextChapter() {
		// The order matters. State is reset and saved with downloadPending 1 before the download,
		// so a failed download can be repeated from the main menu's continue entry. Resources are
		// then released and the download screen is painted before the blocking request.
		try {
			askDownload = false;
			chapter = (short) script.read();
			storyFlag = 1;
			pendingAdvance = false;
			screenState = 6;
			background = null;
			textPos = 0;
			resetGameState();
			downloadPending = 1;
			saveGameData();
			releaseResources();
			refreshScreen();
			// On success the chapter loads from store b and is saved again with the pending flag
			// cleared; effectPending makes updateEffects start section 2 on the next paint. On
			// failure the yes/no prompt appears.
			if (downloadScript(chapter)) {
				downloadPending = 0;
				storyFlag = 1;
				startChapter(false);
				saveGameData();
				effectPending = true;
			} else {
				cursor = 0;
				askDownload = true;
			}
			repaint();
			serviceRepaints();
		} catch (IOException e) {
		}
	}

	/**
	 * Fetches the Chapter-URL application property followed by the chapter number and ".src" over
	 * HTTP. The first two bytes are a big-endian size used only for progress: every size / 9 bytes
	 * adds 10 to the bar, and setProgress caps it at 90 (for a size of 9000 that is one step per
	 * 1000 bytes). The rest is buffered and split into records by writeRecords. Returns false on
	 * any IOException, after closing what was opened.
	 */
	private boolean downloadScript(int startChapterId) {
		HttpConnection hc = null;
		InputStream in = null;
		ByteArrayOutputStream bao = null;
		try {
			hc = (HttpConnection) Connector
					.open(midlet.getAppProperty("Chapter-URL") + startChapterId + ".src",
							Connector.READ, true);
			in = hc.openInputStream();
			bao = new ByteArrayOutputStream();
			int progressStep = (in.read() * 256 + in.read()) / 9;
			int a = 0, c_len = 0;
			textPos = 0;
			while ((a = in.read()) != -1) {
				bao.write(a);
				if (++c_len % progressStep == 0) {
					setProgress(textPos + 10);
				}
			}
			setProgress(90);
			byte[] b = bao.toByteArray();
			bao.close();
			writeRecords(new ByteArrayInputStream(b));
			in.close();
			hc.close();
		} catch (IOException e) {
			try {// 出错时也关闭连接
				if (in != null)
					in.close();
				if (hc != null)
					hc.close();
			} catch (IOException e1) {
			}
			return false;
		}
		return true;
	}

	/**
	 * Replaces store b with three records taken in order from the downloaded bytes, after skipping
	 * a six-byte header. Each block starts with a two-byte little-endian length L. For records 1
	 * and 2, two more bytes are skipped and counted in L, so L − 2 bytes are stored; record 3
	 * stores all L bytes. Record 1 becomes the compressed script, record 2 the compressed
	 * animation pack, and record 3 the background pack used by loadBackground.
	 */
	private void writeRecords(ByteArrayInputStream bai) {
		bai.reset();
		bai.skip(6);
		try {
			// Opening with create set before deleting makes sure the store exists, since
			// deleteRecordStore throws for a missing store.
			RecordStore rs = RecordStore.openRecordStore("b", true);
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("b");
			rs = RecordStore.openRecordStore("b", true);
			for (int rid = 1; rid < 4; rid++) {
				int i = bai.read() + bai.read() * 256;
				byte b[];
				if (rid == 3) {
					b = new byte[i];
				} else {
					bai.skip(2);
					b = new byte[i - 2];
				}
				for (int j = 0; j < b.length; j++) {
					b[j] = (byte) bai.read();
				}
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	// 变量加上一个值，时间满24小时进一天
	private void addVar() {
		try {
			int x = script.read();
			int y = script.read();
			vars[x] += y;
			// Example: vars[17] at 22 plus 3 gives 25, so vars[16] goes up by one and the hour
			// becomes 1. The check runs whichever variable was changed.
			if (vars[17] >= 24) {
				vars[16]++;
				vars[17] = vars[17] % 24;
			}
		} catch (IOException e) {
		}
	}

	// 装入动画
	private void loadAnimation() {
		// Operands: an animation id (0 removes the portrait) and a sequence number. Ids above 10
		// come from chapterAnimIn with 10 subtracted; the others come from resourceIn. A pack
		// starts with one byte and a table of two-byte little-endian offsets. After the image
		// bytes and one more byte come the sequences, each a frame count followed by frames made
		// of a duration byte, a rectangle count and six bytes per rectangle. Sequences before the
		// requested one are skipped.
		loadingFlag = true;
		try {
			int animId = script.read();
			if (animId == 0) {
				animImage = null;
				loadingFlag = false;
				return;
			}
			int frameCount = script.read();
			InputStream is;
			if (animId > 10) {
				is = chapterAnimIn;
				animId -= 10;
			} else {
				is = resourceIn;
			}
			// Resetting first makes each load independent of where the previous read stopped.
			is.reset();
			is.skip(1 + (animId - 1) * 2);
			is.skip(is.read() + (is.read() << 8));
			byte[] b = new byte[is.read() + (is.read() << 8)];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) is.read();
			}
			is.skip(1);
			for (int i = 0; i < frameCount - 1; i++) {
				int size = is.read();
				for (int j = 0; j < size; j++) {
					is.skip(1);
					is.skip(is.read() * 6);
				}
			}
			int size = is.read();
			animFrameEnds = new int[size];
			animRects = new int[size][][];
			for (int i = 0; i < size; i++) {
				animFrameEnds[i] = is.read() + ((i == 0) ? 0
						: animFrameEnds[i - 1]);
				int numRects = is.read();
				animRects[i] = new int[numRects][6];
				for (int j = 0; j < numRects; j++) {
					for (int k = 0; k < 6; k++) {
						int x = is.read();
						// The bytes are signed, so 200 becomes −56; this allows offsets on either
						// side of the screen centre.
						if (x >= 128)
							x -= 256;
						animRects[i][j][k] = x;
					}
				}
			}
			this.animIndex = 0;
			animImage = Image.createImage(b, 0, b.length);
		} catch (IOException e) {
		}
		loadingFlag = false;
	}

	/**
	 * Unlinks one topic from a person at a place and clears the topic's name and info; only the
	 * first matching slot is cleared.
	 */
	private void removeTopic() {
		try {
			int placeId = script.read();
			int peopleId = script.read();
			int topicId = script.read();

			for (int i = 0; i < talkLinks[placeId][peopleId].length; i++) {
				if (talkLinks[placeId][peopleId][i] == topicId) {
					talkLinks[placeId][peopleId][i] = 0;
					topicNames[topicId] = "";
					topicInfo[topicId][1] = topicInfo[topicId][0] = 0;
					return;
				}
			}
		} catch (IOException e) {
		}
	}

	// 从对话回到之前的场景
	private void enterScene() {
		// Returns from a script jump to the list mode saved by saveListState. The list is rebuilt,
		// because the script may have changed it, and the saved position is clamped to the new
		// length. For the people list, a saved window that now runs past the end moves back one
		// row, or resets when only one entry remains.
		talkMode = false;
		pendingAdvance = false;
		storyFlag = 0;
		dialogText = "";
		speakerName = "";
		textPos = 0;
		animImage = null;
		switch (savedMode) {
		case 1:
			buildPeopleList();
			if (choiceTable[1][0] + choiceTable[1][1] > listItems.length - 1) {
				if (listItems.length == 1) {
					choiceIndex = choiceStart = 0;
					break;
				}
				choiceStart = choiceTable[1][0] - 1;
			}
			break;
		case 2:
			buildTopicList();
			choiceStart = choiceTable[1][0];
			choiceIndex = choiceTable[1][1];
			break;
		case 3:
			buildClueList();
			// A shorter list clamps the cursor to its last entry. An empty list leaves cursor at
			// −1, but the view and key handlers test listItems.length before using it.
			if (savedCursor >= this.listItems.length)
				cursor = (listItems.length - 1);
			else
				cursor = savedCursor;
			break;
		case 4:
			buildItemList();
			if (savedCursor >= this.listItems.length)
				cursor = (listItems.length - 1);
			else
				cursor = savedCursor;
			break;
		case 7:
			buildClueList();
			if (savedCursor >= this.listItems.length)
				cursor = (listItems.length - 1);
			else
				cursor = savedCursor;
			break;
		case 8:
			buildItemList();
			if (savedCursor >= this.listItems.length)
				cursor = (listItems.length - 1);
			else
				cursor = savedCursor;
			break;
		default:
			break;
		}
		sceneMode = savedMode;
	}

	// 读取一段对话
	private void readDialogue() {
		try {
			charTimer = 0;
			textPos = 0;
			// Operands: a colour code, a speaker index (0xff for none) and a UTF string.
			// pendingAdvance is cleared, so the thread waits for the key that finishes the page.
			textColor = script.read();
			int speaker = script.read();
			if (speaker != 0xff) {
				speakerName = personNames[speaker];
			} else {
				speakerName = "";
			}
			dialogText = scriptReader.readUTF();
			pendingAdvance = false;
			lineEnd = 0;
			charsPerLine = 0;
			computeLineBreaks();
			textDone = false;
		} catch (IOException e) {
		}
	}

	// 计算两行文字的分行位置
	private void computeLineBreaks() {
		// Both lines are 120 pixels wide. Starting from a guess of 10 characters, the first line
		// grows while it still fits and backs off one character once it overflows; the second line
		// does the same, starting from charsPerLine + 10. If the text from textPos is narrower
		// than 120 pixels, both counts equal the remaining length. Example: if 14 characters fit
		// and 15 do not, charsPerLine is 14, and if the next 13 fit, lineEnd is 27.
		charsPerLine = 10;
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (font.stringWidth(dialogText.substring(textPos)) >= 120) {
			while (font.stringWidth(dialogText.substring(textPos,
					textPos + charsPerLine > dialogText.length() ? dialogText.length() : textPos + charsPerLine)) <= 120) {
				if (textPos + charsPerLine >= dialogText.length()) {
					charsPerLine = lineEnd = (short) (dialogText.length() - textPos);
					return;
				}
				charsPerLine++;
			}
			charsPerLine--;
			// If everything after line one fits on a single line, lineEnd simply reaches the end
			// of the text.
			if (font.stringWidth(dialogText.substring(textPos + charsPerLine)) >= 120) {
				lineEnd = (short) (charsPerLine + 10);
				while (font.stringWidth(dialogText.substring(textPos + charsPerLine,
						textPos + lineEnd > dialogText.length() ? dialogText.length() : textPos + lineEnd)) <= 120) {
					if (textPos + lineEnd >= dialogText.length()) {
						lineEnd = (short) (dialogText.length() - textPos);
						return;
					}
					lineEnd++;
				}
				lineEnd--;
			} else {
				lineEnd = (short) (dialogText.length() - textPos);
			}
			return;
		}
		charsPerLine = lineEnd = (short) (dialogText.length() - textPos);
	}

	private void ignoreOp() {
	}

	// 开始密码输入
	private void startPasswordInput() {
		try {
			// The operands are three UTF strings: the password, the prompt, and the text shown
			// after a wrong entry, which is held in speakerName.
			pendingAdvance = false;
			talkMode = false;
			inputBuffer = new StringBuffer("");
			password = scriptReader.readUTF();
			dialogText = scriptReader.readUTF();
			speakerName = scriptReader.readUTF();
			sceneMode = 6;
			textPos = 0;
		} catch (IOException e) {
		}
	}

	// 进入移动/调查菜单
	private void enterInvestigateMenu() {
		// Clears the selected person and the portrait and shows the move/investigate tab bar;
		// storyFlag 0 makes a save made from here resume in this menu.
		vars[1] = 0;
		animImage = null;
		pendingAdvance = false;
		talkMode = false;
		cursor = 0;
		textPos = 0;
		storyFlag = 0;
		sceneMode = 10;
	}

	// 加载回复选项
	private void loadChoices() {
		try {
			// Operands: the option count, colour, speaker and question text, then for each option
			// one skipped byte, a UTF label and a byte giving the section to jump to. Column 1
			// stores that section as text for handleSelectLine.
			listItems = new String[script.read()][2];
			textColor = script.read();
			int speaker = script.read();
			if (speaker != 0xff) {
				speakerName = personNames[speaker];
			} else {
				speakerName = "";
			}
			dialogText = scriptReader.readUTF();
			for (int i = 0; i < listItems.length; i++) {
				script.skip(1);
				listItems[i][0] = scriptReader.readUTF();
				listItems[i][1] = script.read() + "";
			}
		} catch (IOException e) {
		}
		pendingAdvance = false;
		talkMode = false;
		textPos = 0;
		choiceIndex = 0;
		choiceStart = 0;
		sceneMode = 5;
	}

	// 跳转脚本
	private void jumpScript() {
		try {
			// Unlike gotoScript, it leaves talkMode and textPos unchanged; the list state is saved
			// so a later opcode 48 can return to the list.
			saveListState();
			dialogText = "";
			speakerName = "";
			int pos = script.read();
			script.reset();
			script.skip(scriptOffsets[pos]);
			pendingAdvance = true;
		} catch (IOException e) {
		}
	}

	// 清除物品
	private void clearItem() {
		try {
			int id = script.read();
			itemNames[id] = "";
			itemInfo[id][0] = 0;
			itemInfo[id][1] = 0;
		} catch (IOException e) {
		}
	}

	/**
	 * Operands: the item id, itemInfo[0] and the item's script section; the name is unlocked from
	 * itemNameTable.
	 */
	private void setItem() {
		try {
			int id = script.read();
			itemInfo[id][0] = script.read();
			itemNames[id] = itemNameTable[id];
			itemInfo[id][1] = script.read();
		} catch (IOException e) {
		}
	}

	private void clearClue() {
		try {
			int id = script.read();
			clueTexts[id][0] = "";
			clueTexts[id][1] = "";
			clueFlags[id] = 0;
		} catch (IOException e) {
		}
	}

	/**
	 * Unlocks the clue's two texts and stores its script section, which the clue lists use as
	 * column 2.
	 */
	private void setClue() {
		try {
			int id = script.read();
			clueTexts[id][0] = clueTextTable[id][0];
			clueTexts[id][1] = clueTextTable[id][1];
			clueFlags[id] = script.read();
		} catch (IOException e) {
		}
	}

	/**
	 * Captures the current list position; called before every jump so enterScene can restore it.
	 */
	private void saveListState() {
		savedMode = sceneMode;
		choiceTable[1][0] = choiceStart;
		choiceTable[1][1] = choiceIndex;
		savedCursor = cursor;
	}

	// 添加话题
	private void addTopic() {
		try {
			// Operands: place, person, topic and section. A topic already linked is left
			// unchanged. Otherwise its name and section are set, it is marked as not yet chosen,
			// and it takes the first empty slot of six. With all slots taken, the topic is
			// unlocked but not linked.
			int pos = script.read();
			int key = script.read();
			int topic = script.read();
			int segment = script.read();
			for (int j = 0; j < talkLinks[0][0].length; j++) {
				if (talkLinks[pos][key][j] == topic) {
					return;
				}
			}
			topicNames[topic] = topicNameTable[topic];
			topicInfo[topic][0] = segment;
			topicInfo[topic][1] = 1;
			for (int j = 0; j < talkLinks[0][0].length; j++) {
				if (talkLinks[pos][key][j] == 0) {
					talkLinks[pos][key][j] = topic;
					return;
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Clears the first slot holding the person at that place and drops every topic linked to that
	 * person there.
	 */
	private void removePerson() {
		try {
			int pos = script.read();
			int person = script.read();
			for (int j = 0; j < placePeople[0].length; j++) {
				if (placePeople[pos][j] == person) {
					placePeople[pos][j] = 0;
					break;
				}
			}
			for (int j = 0; j < talkLinks[pos][person].length; j++) {
				talkLinks[pos][person][j] = 0;
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Does nothing if the person is already present or if all ten slots are taken.
	 */
	private void addPerson() {
		try {
			int pos = script.read();
			int person = script.read();
			for (int j = 0; j < placePeople[0].length; j++) {
				if (placePeople[pos][j] == person) {
					return;
				}
			}
			for (int j = 0; j < placePeople[0].length; j++) {
				if (placePeople[pos][j] == 0) {
					placePeople[pos][j] = person;
					return;
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Unlocks the person's name and stores the flag: 1 opens the talk tabs, any other value is a
	 * section run on selection.
	 */
	private void setPerson() {
		try {
			int id = script.read();
			personNames[id] = personNameTable[id];
			personFlags[id] = script.read();
		} catch (IOException e) {
		}
	}

	private void setPlaceEvent() {
		try {
			int loc = script.read();
			placeInfo[loc][1] = script.read();
		} catch (IOException e) {
		}
	}

	/**
	 * Operands: the place, its background index and its arrival section; 0xFF is stored as 0,
	 * meaning no arrival section.
	 */
	private void setPlace() {
		try {
			int loc = script.read();
			placeNames[loc] = placeNameTable[loc];
			placeInfo[loc][0] = script.read();
			placeInfo[loc][1] = script.read();
			if (placeInfo[loc][1] == 0xFF) {
				placeInfo[loc][1] = 0;
			}
		} catch (IOException e) {
		}
	}

	// 等待一段时间后继续执行剧本
	private void startTimer() {
		try {
			// Starts a second thread in mode 2. The main loop keeps painting while threadBusy
			// blocks keys, and the timer thread sets pendingAdvance when the pause ends.
			pauseTime = script.read();
			pendingAdvance = false;
			threadBusy = true;
			threadMode = 2;
			new Thread(this).start();
		} catch (IOException e) {
		}
	}

	// 条件跳转
	private void conditionalJump() {
		try {
			// Operands: an operator, a variable index, and a value for every operator except 0x3a.
			// The two bytes after the operands run when the condition holds and are skipped
			// otherwise. 0x3a tests for an odd value; 0x26 runs them when the variable is greater
			// than the value, 0x27 when it is less, and 0x28 when it is equal. Example: with
			// vars[5] = 3 and value 5, 0x27 runs them and 0x26 skips them.
			int operator = script.read();
			int varIndex = script.read();
			if (operator == 0x3a) {
				if (vars[varIndex] % 2 == 1) {
					pendingAdvance = true;
				} else {
					script.skip(2);
					pendingAdvance = true;
				}
			} else {
				int value = script.read();
				switch (operator) {
				case 0x26: // 不超过value
					if (vars[varIndex] <= value) {
						script.skip(2);
					} else {
						pendingAdvance = true;
					}
					return;

				case 0x27: // 小于value
					if (vars[varIndex] < value) {
						pendingAdvance = true;
					} else {
						script.skip(2);
					}
					return;

				case 0x28: // 等于value
					if (vars[varIndex] == value) {
						pendingAdvance = true;
					} else {
						script.skip(2);
					}
					return;
				default:
					break;
				}
			}
		} catch (IOException e) {
		}
	}

	private void gotoScript(int gotoPos) {// 跳到剧本中编号为gotoPos的段落
		try {
			saveListState();
			// Seeks by reset and skip from byte 0, which works because script is an in-memory
			// stream. The dialogue is cleared and talkMode set, so the section starts in dialogue
			// view.
			script.reset();
			textPos = 0;
			dialogText = "";
			speakerName = "";
			script.skip(scriptOffsets[gotoPos]);
			talkMode = true;
			pendingAdvance = true;
		} catch (IOException e) {
		}
	}

	/**
	 * Drops every key while a menu lock, fade, timed pause or shake is active, then dispatches on
	 * screenState.
	 */
	public void keyPressed(int keyCode) {
		if (threadRunning) {
			return;
		}
		if ((effectTimer != 0) || threadBusy || shakeActive)
			return;
		switch (screenState) {
		case 0:
			handleGameKey(keyCode);
			return;
		case 2:
			handleMainMenuKey(keyCode);
			return;
		case 3:
			handleHelpKey(keyCode);
			return;
		case 5:
			handleAboutKey(keyCode);
			return;
		case 6:
			handleDownloadKey(keyCode);
			return;
		default:
			return;
		}
	}

	/**
	 * Keys count only while the yes/no prompt is showing. Yes retries the download, and the prompt
	 * returns if it fails again. No goes back to the main menu, leaving the save marked as
	 * pending, so continue offers the download again.
	 */
	private void handleDownloadKey(int keyCode) {
		if (askDownload) {
			switch (keyCode) {
			case -6:
			case KEY_NUM5:
				if (cursor == 0) {
					askDownload = false;
					refreshScreen();
					if (downloadScript(chapter)) {
						downloadPending = 0;
						storyFlag = 1;
						startChapter(false);
						saveGameData();
						effectPending = true;
					} else {
						cursor = 0;
						askDownload = true;
					}
					break;
				}
				try {
					background = Image.createImage("/f.png");
				} catch (IOException e) {
				}
				cursor = 0;
				screenState = 2;
				break;

			case -2:
				if (cursor == 0) {
					cursor = 1;
				}
				break;

			case -1:
				if (cursor == 1) {
					cursor = 0;
				}
				break;

			default:
				break;
			}
		}
	}

	// 帮助画面的按键
	private void handleHelpKey(int keyCode) {
		// Pages by seven lines; with 32 help lines the pages start at 0, 7, 14, 21 and 28, and the
		// last page shows four lines. Leaving selects the help entry (2) on the main menu.
		switch (keyCode) {
		case -7:
			cursor = 2;
			screenState = 2;
			break;
		case -2:
			if (cursor + 7 < helpText.length - 1) {
				cursor += 7;
			}
			break;
		case -1:
			if (cursor >= 7) {
				cursor -= 7;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same layout as drawAbout: a gradient, seven lines starting at cursor, and arrows chosen by
	 * position.
	 */
	private void drawHelp(Graphics g) {
		for (int i = 0; i < 8; i++) {
			g.setColor(0x440000 + 0x110000 * i);
			g.fillRect(0, screenHeight / 8 * i, screenWidth, screenHeight / 8);
		}
		g.setColor(0xFFFFFF);
		setDefaultFont(g);
		for (int j = 0; j < 7; j++) {
			if (cursor + j < helpText.length) {
				drawOutlinedText(g, helpText[cursor + j], screenWidth / 2, 10 + j * 16, false);
			}

		}
		if (cursor == 0) {
			drawArrow(g, 6);
		} else if (cursor + 8 > helpText.length) {
			drawArrow(g, 5);
		} else {
			drawArrow(g, 5);
			drawArrow(g, 6);
		}
	}

	/**
	 * Stores the bar value in textPos, capped at 90, which already fills the 91-pixel bar. It
	 * paints immediately, because loading blocks the calling thread.
	 */
	private void setProgress(int percentage) {
		textPos = percentage;
		if (textPos > 90) {
			textPos = 90;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Shows the loading screen, recreates empty world tables, loads the script, animations and
	 * name tables, and then indexes the script sections. The order matters: readStrings and
	 * loadScriptOffsets read the stream and tables created by the earlier steps. loadScr true
	 * takes chapter 1 from the JAR; false takes the downloaded chapter from store b.
	 */
	private void startChapter(boolean loadScr) {
		screenState = 4;
		resetGameState();
		loadAllData(loadScr);
		loadScriptOffsets();
	}

	/**
	 * Allocates fixed-size tables for 15 places, 15 people, 100 topics, 20 items, 20 clues and 20
	 * variables; the save layout depends on these sizes. The live name arrays start as empty
	 * strings, which every list builder treats as locked.
	 */
	private void resetGameState() {
		background = null;
		placeNames = new String[15];
		personNames = new String[15];
		topicNames = new String[100];
		itemNames = new String[20];
		clueTexts = new String[20][2];
		for (int i = 0; i < placeNames.length; i++) {
			placeNames[i] = "";
		}
		for (int i = 0; i < personNames.length; i++) {
			personNames[i] = "";
		}
		for (int i = 0; i < topicNames.length; i++) {
			topicNames[i] = "";
		}
		for (int i = 0; i < itemNames.length; i++) {
			itemNames[i] = "";
		}
		for (int i = 0; i < clueTexts.length; i++) {
			for (int j = 0; j < clueTexts[0].length; j++) {
				clueTexts[i][j] = "";
			}
		}
		placeInfo = new int[15][2];
		talkLinks = new int[15][15][6];
		placePeople = new int[15][10];
		personFlags = new int[15];
		topicInfo = new int[100][2];
		itemInfo = new int[20][2];
		clueFlags = new int[20];
		vars = new int[20];
		placeNameTable = new String[15];
		personNameTable = new String[15];
		topicNameTable = new String[100];
		itemNameTable = new String[20];
		clueTextTable = new String[20][2];
		dialogText = "";
		speakerName = "";
	}

	private void loadAllData(boolean loadScr) {
		loadScript(loadScr);
		loadResources(loadScr);
		readStrings();
	}

	/**
	 * Chapter 1 copies /script.bin into memory byte by byte, adding 10 to the progress every 5000
	 * bytes; a downloaded chapter decompresses record 1 of store b instead. Either way, script
	 * ends up as a ByteArrayInputStream, so sections can be sought.
	 */
	private void loadScript(boolean loadScr) {
		setProgress(0);
		int i;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		if (loadScr) {
			script = getClass().getResourceAsStream("/script.bin");// 读取剧本文件
			i = 0;
			while (true) {
				try {// 循环获取文件的内容
					i++;
					if (i % 5000 == 0)
						setProgress(textPos + 10);
					int j = script.read();
					if (j == -1)
						break;
					bao.write(j);
				} catch (IOException e) {
				}
			}
			try {
				script.close();
			} catch (IOException e) {
			}
			script = new ByteArrayInputStream(bao.toByteArray());
		} else {
			try {
				RecordStore rs = RecordStore.openRecordStore("b", true);
				byte[] b = rs.getRecord(1);
				b = decompressLz(b);
				script = new ByteArrayInputStream(b);
				rs.closeRecordStore();
			} catch (RecordStoreException e1) {
			}
		}
		scriptReader = new DataInputStream(script);
	}

	/**
	 * /a.bin is always loaded into memory, and a downloaded chapter also decompresses record 2 of
	 * store b into chapterAnimIn. The progress step is 10 per 3000 bytes for chapter 1 and 23 per
	 * 3000 bytes otherwise.
	 */
	private void loadResources(boolean loadScr) {
		InputStream in = getClass().getResourceAsStream("/a.bin");
		int i;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		i = 0;
		try {
			int j;
			while ((j = in.read()) != -1) {
				i++;
				if (i % 3000 == 0) {
					if(loadScr) {
						setProgress(textPos + 10);
					}else {
						setProgress(textPos + 23);
					}
				}
				bao.write(j);
			}
		} catch (IOException ex) {
		}
		byte[] b = bao.toByteArray();
		try {
			bao.close();
		} catch (IOException e) {
		}
		resourceIn = new ByteArrayInputStream(b);// 得到资源包
		if (!loadScr) {
			try {
				RecordStore rs = RecordStore.openRecordStore("b", true);
				b = rs.getRecord(2);
				b = decompressLz(b);
				chapterAnimIn = new ByteArrayInputStream(b);// 装入下载的资源
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Scans the first section byte by byte from offset 4 until it reads opcode 45. After opcodes
	 * 31, 28, 23 and 25 it reads an index and one UTF name into the matching table; after 29 it
	 * reads two clue texts. Any other byte is passed over on its own.
	 */
	private void readStrings() {
		try {
			script.reset();
			script.skip(4);
			boolean notDone = true;
			while (notDone) {
				int opcode = script.read();
				int index;
				switch (opcode) {
				case 31:
					index = script.read();
					itemNameTable[index] = scriptReader.readUTF();
					break;

				case 28:
					index = script.read();
					topicNameTable[index] = scriptReader.readUTF();
					break;

				case 23:
					index = script.read();
					placeNameTable[index] = scriptReader.readUTF();
					break;

				case 25:
					index = script.read();
					personNameTable[index] = scriptReader.readUTF();
					break;

				case 29:
					index = script.read();
					clueTextTable[index][0] = scriptReader.readUTF();
					clueTextTable[index][1] = scriptReader.readUTF();
					break;

				case 45:
					notDone = false;
					break;

				default:
					break;
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Writes one record of single bytes: chapter, storyFlag and downloadPending, then placeInfo,
	 * talkLinks, placePeople, personFlags, topicInfo, itemInfo, clueFlags and vars, in that order.
	 * With the sizes from resetGameState that is 3 + 30 + 1350 + 150 + 15 + 200 + 40 + 20 + 20 =
	 * 1828 bytes of the 1830 allocated. Each value is cast to byte, so only 0 to 255 round-trips.
	 * The store is deleted and recreated so the save is always record 1.
	 */
	private boolean saveGameData() {
		int i = 0;
		byte[] b = new byte[1830];
		b[i++] = (byte) chapter;
		b[i++] = (byte) storyFlag;
		b[i++] = (byte) downloadPending;
		for (int j = 0; j < placeInfo.length; j++) {
			for (int k = 0; k < placeInfo[0].length; k++) {
				b[i++] = (byte) placeInfo[j][k];
			}
		}
		for (int j = 0; j < talkLinks.length; j++) {
			for (int k = 0; k < talkLinks[0].length; k++) {
				for (int h = 0; h < talkLinks[0][0].length; h++) {
					b[i++] = (byte) talkLinks[j][k][h];
				}
			}
		}
		for (int j = 0; j < placePeople.length; j++) {
			for (int k = 0; k < placePeople[0].length; k++) {
				b[i++] = (byte) placePeople[j][k];
			}
		}
		for (int j = 0; j < personFlags.length; j++)
			b[i++] = (byte) personFlags[j];
		for (int j = 0; j < topicInfo.length; j++) {
			for (int k = 0; k < topicInfo[0].length; k++) {
				b[i++] = (byte) topicInfo[j][k];
			}
		}
		for (int j = 0; j < itemInfo.length; j++) {
			for (int k = 0; k < itemInfo[0].length; k++) {
				b[i++] = (byte) itemInfo[j][k];
			}
		}
		for (int j = 0; j < clueFlags.length; j++) {
			b[i++] = (byte) clueFlags[j];
		}
		for (int j = 0; j < vars.length; j++) {
			b[i++] = (byte) vars[j];
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("a", true);
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("a");
			rs = RecordStore.openRecordStore("a", true);
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the chapter according to save byte 0 (1 loads from the JAR, anything else from
	 * store b), then overwrites the fresh tables with the saved bytes in the order saveGameData
	 * wrote them. (b + 256) % 256 turns each signed byte back into 0 to 255, so −56 reads as 200.
	 * Names are unlocked afterwards by applySaveData.
	 */
	private boolean loadGameData() {
		try {
			RecordStore rs = RecordStore.openRecordStore("a", true);
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return false;
			}
			if (rs.getRecord(1)[0] == 1) {
				startChapter(true);
			} else {
				startChapter(false);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("a", true);
			byte[] b = rs.getRecord(1);
			int sb = 0;
			chapter = b[sb++];
			storyFlag = b[sb++];
			downloadPending = b[sb++];
			for (int j = 0; j < placeInfo.length; j++) {
				for (int k = 0; k < placeInfo[0].length; k++) {
					placeInfo[j][k] = (b[sb++] + 256) % 256;
				}
			}
			for (int j = 0; j < talkLinks.length; j++) {
				for (int k = 0; k < talkLinks[0].length; k++) {
					for (int h = 0; h < talkLinks[0][0].length; h++) {
						talkLinks[j][k][h] = (b[sb++] + 256) % 256;
					}
				}
			}
			for (int j = 0; j < placePeople.length; j++) {
				for (int k = 0; k < placePeople[0].length; k++) {
					placePeople[j][k] = (b[sb++] + 256) % 256;
				}
			}
			for (int j = 0; j < personFlags.length; j++)
				personFlags[j] = (b[sb++] + 256) % 256;
			for (int j = 0; j < topicInfo.length; j++) {
				for (int k = 0; k < topicInfo[0].length; k++) {
					topicInfo[j][k] = (b[sb++] + 256) % 256;
				}
			}
			for (int j = 0; j < itemInfo.length; j++) {
				for (int k = 0; k < itemInfo[0].length; k++) {
					itemInfo[j][k] = (b[sb++] + 256) % 256;
				}
			}
			for (int j = 0; j < clueFlags.length; j++) {
				clueFlags[j] = (b[sb++] + 256) % 256;
			}
			for (int j = 0; j < vars.length; j++) {
				vars[j] = (b[sb++] + 256) % 256;
			}
			setProgress(90);
			applySaveData();
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			return false;
		}
		return true;
	}

	/**
	 * The live name arrays are not saved. An entry is unlocked again when its saved info is
	 * nonzero: the place background, person flag, topic section, item value or clue section.
	 */
	private void applySaveData() {
		for (int x = 0; x < placeInfo.length; x++) {
			if (placeInfo[x][0] != 0) {
				placeNames[x] = placeNameTable[x];
			}
		}
		for (int x = 0; x < personFlags.length; x++) {
			if (personFlags[x] != 0) {
				personNames[x] = personNameTable[x];
			}
		}
		for (int x = 0; x < topicInfo.length; x++) {
			if (topicInfo[x][0] != 0) {
				topicNames[x] = topicNameTable[x];
			}
		}
		for (int x = 0; x < itemNames.length; x++) {
			if (itemInfo[x][0] != 0) {
				itemNames[x] = itemNameTable[x];
			}
		}
		for (int x = 0; x < clueTexts.length; x++) {
			if (clueFlags[x] != 0) {
				clueTexts[x][0] = clueTextTable[x][0];
				clueTexts[x][1] = clueTextTable[x][1];
			}
		}
	}

	/**
	 * Byte 0 is the number of sections, and section 1's body starts at byte 4. Each body is
	 * preceded by a key byte and a two-byte little-endian length. The loop reads the length just
	 * before the current body, skips the body, reads the next key, and records the next body at
	 * current + length + 3. Example: if section 1's body is 100 bytes long, the next key is at 104
	 * and its body starts at 107.
	 */
	private void loadScriptOffsets() {
		try {
			script.reset();
			int columnSize = script.read();
			scriptOffsets = new int[0x100];
			scriptOffsets[1] = 4;
			int totalOffset = scriptOffsets[1];
			for (int i = 2; i <= columnSize; i++) {
				script.reset();
				script.skip(totalOffset - 2);
				int temp = (script.read() + script.read() * 256);
				script.skip(temp);
				int key = script.read();
				scriptOffsets[key] = totalOffset + temp + 3;
				totalOffset = scriptOffsets[key];
			}
		} catch (IOException e) {
		}
	}

	// 打开系统菜单
	private void enterHelpMenu() {
		// Snapshots the dialogue or list state for leaveMenu, then starts a mode-3 thread that
		// locks keys for about 250 ms after the menu opens.
		prevTalk = talkMode;
		prevAdvance = pendingAdvance;
		talkMode = false;
		pendingAdvance = false;
		prevMode = sceneMode;
		prevCursor = cursor;
		cursor = 0;
		sceneMode = 15;
		threadMode = 3;
		threadRunning = true;
		new Thread(this).start();
	}

	// 离开菜单
	private void leaveMenu() {
		// introStage 100 clears any save-menu mark left by handleMoveTabKey.
		introStage = 100;
		cursor = prevCursor;
		talkMode = prevTalk;
		pendingAdvance = prevAdvance;
		sceneMode = prevMode;
	}

	private void handleSceneKey(int keyCode) {
		switch (sceneMode) {
		case 0:
			handleMoveKey(keyCode);
			break;
		case 1:
			handlePeopleKey(keyCode);
			break;
		case 2:
			handleTopicKey(keyCode);
			break;
		case 3:
			handleClueSceneKey(keyCode);
			break;
		case 4:
			handleItemSceneKey(keyCode);
			break;
		case 5:
			handleSelectLine(keyCode);
			break;
		case 6:
			handlePasswordKey(keyCode);
			break;
		case 7:
			handleClueViewKey(keyCode);
			break;
		case 8:
			handleItemViewKey(keyCode);
			break;
		case 9:
			handleSaveMenuKey(keyCode);
			break;
		case 10:
			handleMoveTabKey(keyCode);
			break;
		case 12:
			handleTalkTabKey(keyCode);
			break;
		case 13:
			handleTabKey(keyCode);
			break;
		case 15:
			handleReturnKey(keyCode);
			break;
		case 16:
			handleQuitConfirmKey(keyCode);
			break;
		default:
			break;
		}
	}

	// 确认退出游戏
	private void handleQuitConfirmKey(int keyCode) {
		switch (keyCode) {
		case -7:
			// introStage 10 means the dialog came from the save menu of the move/investigate tab
			// bar. That path takes no snapshot for leaveMenu, so the dialog returns to the tab bar
			// instead.
			if (introStage == 10) {
				sceneMode = 10;
				cursor = savedCursor;
				introStage = 100;
				break;
			}
			leaveMenu();
			break;
		case -6:
		case KEY_NUM5:
			if (cursor == 1) {
				if (introStage == 10) {
					sceneMode = 10;
					cursor = savedCursor;
					introStage = 100;
					break;
				}
				leaveMenu();
				break;
			}
			// Yes (cursor 0) discards the running game without saving and returns to the main
			// menu.
			try {
				introStage = 100;
				background = Image.createImage("/f.png");
			} catch (IOException e) {
			}
			releaseResources();
			screenState = 2;
			break;
		case -2:
			if (cursor == 0) {
				cursor++;
			}
			break;
		case -1:
			if (cursor == 1) {
				cursor--;
			}
			break;
		default:
			break;
		}
	}

	private void handleReturnKey(int keyCode) {
		switch (keyCode) {
		case -7:
			leaveMenu();
			break;
		case -6:
		case KEY_NUM5:
			switch (cursor) {
			case 0:
				leaveMenu();
				return;
			case 1:
				// The confirmation opens with cursor 1, so the no entry is preselected.
				cursor = 1;
				sceneMode = 16;
				return;
			default:
				return;
			}
		case -2:
			if (cursor == 0) {
				cursor = 1;
			}
			break;
		case -1:
			if (cursor == 1) {
				cursor = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the script and pack streams and drops every chapter table so the memory can be
	 * collected. startChapter must run again before any opcode or list uses these tables.
	 */
	private void releaseResources() {
		try {
			script.close();
			scriptReader.close();
			resourceIn.close();
			if (chapterAnimIn != null)
				chapterAnimIn.close();
		} catch (IOException e) {
		}
		script = null;
		scriptReader = null;
		resourceIn = null;
		chapterAnimIn = null;
		placeNameTable = null;
		placeNames = null;
		personNameTable = null;
		personNames = null;
		topicNameTable = null;
		topicNames = null;
		itemNameTable = null;
		itemNames = null;
		clueTexts = clueTextTable = null;
		scriptOffsets = null;
		placeInfo = null;
		placePeople = null;
		personFlags = null;
		topicInfo = null;
		itemInfo = null;
		clueFlags = null;
		vars = null;
		animImage = null;
		womenImage = null;
		sceneImage = null;
		System.gc();
	}

	// 线索/物品分页的按键控制
	private void handleTabKey(int keyCode) {
		switch (keyCode) {
		case -7:
			sceneMode = 10;
			// Back restores the tab-bar selection that handleMoveTabKey saved when 2 was pressed.
			cursor = savedTabCursor;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -4:
			if (cursor != 1) {
				cursor++;
			} else {
				cursor = 0;
			}
			break;
		case -3:
			if (cursor != 0) {
				cursor--;
			} else {
				cursor = 1;
			}
			break;
		// 5 opens the clue view (7) or the item view (8); in the clue case cursor is already 0.
		case KEY_NUM5:
			if (cursor == 0) {
				sceneMode = 7;
				buildClueList();
			}
			else {
				sceneMode = 8;
				buildItemList();
				cursor = 0;
			}
			break;
		default:
			break;
		}
	}

	// 交谈/线索/物品分页的按键控制
	private void handleTalkTabKey(int keyCode) {
		switch (keyCode) {
		case -7:
			// Back returns to the people list at the window saved in choiceTable[0] when the
			// person was picked.
			buildPeopleList();
			choiceStart = choiceTable[0][0];
			choiceIndex = choiceTable[0][1];
			sceneMode = 1;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -4:
			cursor++;
			if (cursor > 2) {
				cursor = 0;
			}
			break;
		case -3:
			cursor--;
			if (cursor < 0) {
				cursor = 2;
			}
			break;
		case KEY_NUM5:
			// Each tab builds its list afresh from the tables before showing it.
			switch (cursor) {
			case 0:
				buildTopicList();
				choiceStart = 0;
				choiceIndex = 0;
				sceneMode = 2;
				break;
			case 1:
				buildClueList();
				sceneMode = 3;
				break;
			case 2:
				buildItemList();
				sceneMode = 4;
				break;
			default:
				break;
			}
			cursor = 0;
			break;
		default:
			break;
		}
	}

	// 线索列表
	private void buildClueList() {
		// Works in two passes: the first counts unlocked entries to size the array, the second
		// fills it. Index 0 is never listed. Columns: [0] and [1] the texts, [2] the clue's
		// section, [3] its index.
		int i = 0;
		for (int j = 1; j < clueTexts.length; j++) {
			if (!clueTexts[j][0].equals(""))
				i++;
		}
		listItems = new String[i][4];
		i = 0;
		for (int j = 1; j < clueTexts.length; j++) {
			if (!clueTexts[j][0].equals("")) {
				listItems[i][0] = clueTexts[j][0];
				listItems[i][1] = clueTexts[j][1];
				listItems[i][2] = clueFlags[j] + "";
				listItems[i++][3] = j + "";
			}
		}
	}

	// 物品列表
	private void buildItemList() {
		// Columns: [0] name, [1] itemInfo[0], [2] the item's section, [3] its index; index 0 is
		// skipped.
		int i = 0;
		for (int j = 1; j < itemNames.length; j++) {
			if (!itemNames[j].equals(""))
				i++;
		}
		listItems = new String[i][4];
		i = 0;
		for (int j = 1; j < itemNames.length; j++) {
			if (!itemNames[j].equals("")) {
				listItems[i][0] = itemNames[j];
				listItems[i][1] = itemInfo[j][0] + "";
				listItems[i][2] = itemInfo[j][1] + "";
				listItems[i++][3] = j + "";
			}
		}
	}

	// 当前地点当前人物的交谈话题
	private void buildTopicList() {
		// Lists the topics linked to the current place vars[2] and person vars[1]. Columns: [0]
		// name, [1] topic id, [2] chosen flag, [3] section.
		int i = 0;
		for (int j = 0; j < talkLinks[0][0].length; j++) {
			if (talkLinks[vars[2]][vars[1]][j] != 0)
				i++;
		}
		listItems = new String[i][4];
		i = 0;
		for (int j = 0; j < talkLinks[0][0].length; j++) {
			if (talkLinks[vars[2]][vars[1]][j] != 0) {
				listItems[i][0] = topicNames[talkLinks[vars[2]][vars[1]][j]];
				listItems[i][1] = talkLinks[vars[2]][vars[1]][j] + "";
				listItems[i][2] = topicInfo[talkLinks[vars[2]][vars[1]][j]][1] + "";
				listItems[i++][3] = topicInfo[talkLinks[vars[2]][vars[1]][j]][0] + "";
			}
		}
	}

	// 移动/调查分页的按键控制
	private void handleMoveTabKey(int keyCode) {
		switch (keyCode) {
		// Opens the save menu. introStage takes sceneMode (10) so the quit dialog can tell where
		// to return, and a mode-3 thread locks keys briefly.
		case -6:
			savedCursor = cursor;
			doneSaving = false;
			introStage = sceneMode;
			sceneMode = 9;
			cursor = 0;
			threadMode = 3;
			threadRunning = true;
			new Thread(this).start();
			break;
		case -4:
			cursor = (++cursor % 2);
			break;
		case -3:
			// From 0 this gives |−1| % 2 = 1, and from 1 it gives 0, so the two tabs wrap in
			// either direction.
			cursor = Math.abs(--cursor) % 2;
			break;
		case KEY_NUM2:
			savedTabCursor = (short) cursor;
			cursor = 0;
			sceneMode = 13;
			break;
		case KEY_NUM5:
			transitionMode = 1;
			if (cursor == 0) {
				buildPlaceList();
			} else {
				buildPeopleList();
			}
			break;
		default:
			break;
		}
	}

	// 当前地点的人物列表
	private void buildPeopleList() {
		// Lists everyone in the current place's slots, with the person id in [1]; it also switches
		// to the people-list mode and resets the window.
		int i = 0;
		for (int j = 0; j < placePeople[0].length; j++) {
			if (placePeople[vars[2]][j] != 0)
				i++;
		}
		listItems = new String[i][2];
		i = 0;
		for (int j = 0; j < placePeople[0].length; j++) {
			if (placePeople[vars[2]][j] != 0) {
				listItems[i][0] = personNames[placePeople[vars[2]][j]];
				listItems[i++][1] = placePeople[vars[2]][j] + "";
			}
		}
		choiceIndex = 0;
		choiceStart = 0;
		sceneMode = 1;
	}

	// 可移动的地点列表，不含当前地点
	private void buildPlaceList() {
		// Lists unlocked places other than the current one, skipping index 0; [1] holds the place
		// index that handleMoveKey writes into vars[2].
		int i = 0;
		for (int j = 1; j < placeNames.length; j++) {
			if ((j != vars[2]) && (!placeNames[j].equals("")))
				i++;
		}
		listItems = new String[i][2];
		i = 0;
		for (int j = 1; j < placeNames.length; j++) {
			if ((j != vars[2]) && (!placeNames[j].equals(""))) {
				listItems[i][0] = placeNames[j];
				listItems[i][1] = j + "";
				i++;
			}
		}
		choiceIndex = 0;
		choiceStart = 0;
		sceneMode = 0;
	}

	// 系统菜单（返回/保存/退出）
	private void handleSaveMenuKey(int keyCode) {
		// After a successful save, any key returns to the tab bar. Otherwise back and return
		// restore the saved tab cursor, save writes store a, and quit opens the confirmation with
		// no preselected.
		if (doneSaving) {
			cursor = savedCursor;
			introStage = 100;
			sceneMode = 10;
			return;
		}
		switch (keyCode) {
		case -7:
			introStage = 100;
			cursor = savedCursor;
			sceneMode = 10;
			break;
		case -6:
		case KEY_NUM5:
			if (cursor == 1) {
				if (saveGameData()) {
					doneSaving = true;
				}
			} else if (cursor == 2) {
				cursor = 1;
				sceneMode = 16;
			} else {
				introStage = 100;
				cursor = savedCursor;
				sceneMode = 10;
			}
			break;
		case -2:
			if (cursor < 2) {
				cursor++;
			}
			break;
		case -1:
			if (cursor > 0) {
				cursor--;
			}
			break;
		default:
			break;
		}
	}

	// 查看物品
	private void handleItemViewKey(int keyCode) {
		// An empty list leaves on any key, returning to the item tab; 5 runs the item's section
		// from column 2.
		if (listItems.length == 0) {
			sceneMode = 13;
			cursor = 1;
			return;
		}
		switch (keyCode) {
		case -7:
			sceneMode = 13;
			cursor = 1;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -4:
			selectNext();
			break;
		case -3:
			selectPrevious();
			break;
		case KEY_NUM5:
			if (listItems.length == 0)
				return;
			gotoScript(Integer.parseInt(listItems[cursor][2]));
			break;
		default:
			break;
		}
	}

	// 查看线索
	private void handleClueViewKey(int keyCode) {
		// An empty list leaves on any key, returning to the clue tab; 5 runs the clue's section
		// from column 2.
		if (listItems.length == 0) {
			sceneMode = 13;
			cursor = 0;
			return;
		}
		switch (keyCode) {
		case -7:
			sceneMode = 13;
			cursor = 0;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -4:
			selectNext();
			break;
		case -3:
			selectPrevious();
			break;
		case KEY_NUM5:
			if (listItems.length == 0)
				return;
			gotoScript(Integer.parseInt(listItems[cursor][2]));
			break;
		default:
			break;
		}
	}

	// 密码输入
	private void handlePasswordKey(int keyCode) {
		// A key pressed after a wrong entry clears the error text. Digits append, including 5,
		// while -3 deletes the last digit, and back leaves to the tab bar without resuming the
		// script. The check runs only when the lengths match: a match resumes the script in
		// dialogue view, and a mismatch shows the error and empties the input.
		if (textPos == 1) {
			textPos = 0;
		}
		switch (keyCode) {
		case -7:
			talkMode = false;
			pendingAdvance = false;
			cursor = 0;
			sceneMode = 10;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -3:
			if (inputBuffer.length() > 0) {
				inputBuffer.deleteCharAt(inputBuffer.length() - 1);
			}
			break;
		case KEY_NUM0:
			inputBuffer.append("0");
			break;
		case KEY_NUM1:
			inputBuffer.append("1");
			break;
		case KEY_NUM2:
			inputBuffer.append("2");
			break;
		case KEY_NUM3:
			inputBuffer.append("3");
			break;
		case KEY_NUM4:
			inputBuffer.append("4");
			break;
		case KEY_NUM5:
			inputBuffer.append("5");
			break;
		case KEY_NUM6:
			inputBuffer.append("6");
			break;
		case KEY_NUM7:
			inputBuffer.append("7");
			break;
		case KEY_NUM8:
			inputBuffer.append("8");
			break;
		case KEY_NUM9:
			inputBuffer.append("9");
			break;
		default:
			break;
		}
		if (password.length() == inputBuffer.toString().length()) {
			if (password.equals(inputBuffer.toString())) {
				textPos = 0;
				talkMode = true;
				dialogText = "";
				speakerName = "";
				pendingAdvance = true;
			} else {
				// 密码错误，显示提示并清空输入
				textPos = 1;
				inputBuffer = new StringBuffer();
			}
		}
	}

	// 选择回复
	private void handleSelectLine(int keyCode) {
		switch (keyCode) {
		case -6:
			enterHelpMenu();
			break;
		case -2:
			moveRight();
			break;
		case -1:
			moveLeft();
			break;
		case KEY_NUM5:
			// Column 1 of the selected option holds the section read by loadChoices.
			gotoScript(Integer.parseInt(listItems[choiceStart + choiceIndex][1]));
			break;
		default:
			break;
		}
	}

	// 物品分页下出示物品
	private void handleItemSceneKey(int keyCode) {
		if (listItems.length == 0) {
			sceneMode = 12;
			cursor = 2;
			return;
		}
		switch (keyCode) {
		case -7:
			sceneMode = 12;
			cursor = 2;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -4:
			selectNext();
			break;
		case -3:
			selectPrevious();
			break;
		case KEY_NUM5: {
			if (listItems.length == 0)
				return;
			// vars[4] tells the script which item was shown before its section runs.
			int target = Integer.parseInt(listItems[cursor][2]);
			vars[4] = Integer.parseInt(listItems[cursor][3]);
			gotoScript(target);
			break;
		}
		default:
			break;
		}
	}

	// 线索分页下出示线索
	private void handleClueSceneKey(int keyCode) {
		if (listItems.length == 0) {
			sceneMode = 12;
			cursor = 1;
			return;
		}
		switch (keyCode) {
		case -7:
			sceneMode = 12;
			cursor = 1;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -4:
			selectNext();
			break;
		case -3:
			selectPrevious();
			break;
		case KEY_NUM5: {
			if (listItems.length == 0)
				return;
			// vars[3] tells the script which clue was shown before its section runs.
			int target = Integer.parseInt(listItems[cursor][2]);
			vars[3] = Integer.parseInt(listItems[cursor][3]);
			gotoScript(target);
			break;
		}
		default:
			break;
		}
	}

	// 选择交谈话题
	private void handleTopicKey(int keyCode) {
		if (listItems.length == 0) {
			sceneMode = 12;
			cursor = 0;
			return;
		}
		switch (keyCode) {
		case -7:
			sceneMode = 12;
			cursor = 0;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -2:
			moveRight();
			break;
		case -1:
			moveLeft();
			break;
		case KEY_NUM5: {
			if (listItems.length == 0)
				return;
			// The topic is marked as chosen both in the current row and in topicInfo, so it is
			// drawn underlined now and again after the list is rebuilt.
			int target = Integer.parseInt(listItems[choiceIndex + choiceStart][3]);
			listItems[choiceIndex + choiceStart][2] = "0";
			int topic = Integer.parseInt(listItems[choiceIndex + choiceStart][1]);
			topicInfo[topic][1] = 0;
			gotoScript(target);
			break;
		}
		default:
			break;
		}
	}

	// 选择交谈的人物
	private void handlePeopleKey(int keyCode) {
		if (listItems.length == 0) {
			sceneMode = 10;
			vars[1] = 0;
			cursor = 1;
			return;
		}
		switch (keyCode) {
		case -7:
			sceneMode = 10;
			vars[1] = 0;
			cursor = 1;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -2:
			moveRight();
			break;
		case -1:
			moveLeft();
			break;
		case KEY_NUM5:
			if (listItems.length == 0)
				return;
			// The person id is recovered by matching the shown name against personNames from index
			// 1, so two people with the same name resolve to the lower index.
			for (int i = 1; i < personNames.length; i++) {
				if (listItems[choiceStart + choiceIndex][0].equals(personNames[i])) {
					vars[1] = i;
					break;
				}
			}
			// Flag 1 opens the talk tabs; any other flag is a section run at once, with the list
			// position saved for enterScene.
			if (personFlags[vars[1]] != 1) {
				saveListState();
				gotoScript(personFlags[vars[1]]);
				return;
			}
			choiceTable[0][0] = choiceStart;
			choiceTable[0][1] = choiceIndex;
			sceneMode = 12;
			cursor = 0;
			break;
		default:
			break;
		}
	}

	// 选择要移动到的地点
	private void handleMoveKey(int keyCode) {
		if (listItems.length == 0) {
			sceneMode = 10;
			cursor = 0;
			return;
		}
		switch (keyCode) {
		case -7:
			sceneMode = 10;
			cursor = 0;
			break;
		case -6:
			enterHelpMenu();
			break;
		case -2:
			moveRight();
			break;
		case -1:
			moveLeft();
			break;
		case KEY_NUM5:
			if (listItems.length == 0)
				return;
			// Sets the new place and starts the travel fade. updateEffects then loads the place
			// and advances the clock, and stepEffectTimer runs any arrival section.
			vars[2] = Integer.parseInt(listItems[choiceStart + choiceIndex][1]);
			effectTimer = 0;
			travelling = true;
			effectPending = true;
			sceneMode = 10;
			break;
		default:
			break;
		}
	}

	/**
	 * Steps cursor through single-entry pages, stopping at the last entry without wrapping.
	 */
	private void selectNext() {
		if (cursor == listItems.length - 1) {
			return;
		}
		cursor++;
	}

	/**
	 * Steps cursor back, stopping at the first entry without wrapping.
	 */
	private void selectPrevious() {
		if (cursor == 0) {
			return;
		}
		cursor--;
	}

	/**
	 * Moves the two-row window: the selection moves to row 1 first, and after that the window
	 * scrolls. With four entries and start 0, successive presses select entry 1, then start 1
	 * (entry 2), then start 2 (entry 3), and then stop.
	 */
	private void moveRight() {
		if (choiceStart + choiceIndex + 1 >= listItems.length) {
			return;
		}
		if (choiceIndex == 1) {
			choiceStart++;
		} else {
			choiceIndex++;
		}
	}

	/**
	 * Mirror of moveRight: the selection moves to row 0 first, then the window scrolls back until
	 * the first entry is selected.
	 */
	private void moveLeft() {
		if ((choiceIndex == 0) && (choiceStart == 0)) {
			return;
		}
		if (choiceIndex == 0) {
			choiceStart--;
		} else {
			choiceIndex--;
		}
	}

	// 按位读取，低位在前
	private int readBits(byte[] b, int i[], int len) {
		// i[0] is the byte index and i[1] the bit within that byte; both advance in place so
		// successive calls continue. Bits are taken least significant first and assembled from low
		// to high, so the byte 0x05 read as three bits gives 1, 0, 1, which is 5.
		int result = 0;
		for (int j = 0; j < len; j++) {
			result |= ((b[i[0]] >> i[1]) & 1) << j;
			i[1] = i[1] + 1;
			if (i[1] >= 8) {
				i[0] = i[0] + 1;
				i[1] = 0;
			}
		}
		return result;
	}

	// LZ 解压缩
	private byte[] decompressLz(byte[] b) {
		// Bytes 0 and 1 give the output length, little-endian, and the bit stream starts at byte
		// 2. A 0 flag is followed by an 8-bit literal. A 1 flag is followed by a 4-bit length plus
		// 2 (so 2 to 17) and a 12-bit offset, counted from the start of the output while pos is at
		// most 4095 and from pos − 4095 after that. Example: at pos 20, length field 3 and offset
		// 10 copy out[10..14] to out[20..24]. The array has 32 spare bytes, so a final match can
		// run past the declared length.
		int[] i = new int[2];
		int pos = 0;
		int windowSize = 4095;
		int j = (b[0] & 0x00FF) | ((b[1] & 0x00FF) << 8);
		byte[] out = new byte[j + 32];
		i[0] = i[0] + 2;
		while (pos < j) {
			if (readBits(b, i, 1) == 0) {
				out[pos] = (byte) readBits(b, i, 8);
				pos++;
				continue;
			}
			int len = readBits(b, i, 4) + 2;
			int off = readBits(b, i, 12);
			if (pos <= windowSize) {
				System.arraycopy(out, off, out, pos, len);
			} else {
				System.arraycopy(out, pos - windowSize + off, out, pos, len);
			}
			pos += len;
		}
		return out;
	}
}
