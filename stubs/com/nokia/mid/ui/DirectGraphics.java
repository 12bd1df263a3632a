/*
 * 替身：诺基亚 UI API 的 DirectGraphics（没有仓库提供），只有游戏调用的成员。
 * 旋转角度按逆时针计算，用 MIDP 2.0 的 drawRegion 画出。
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		switch (manipulation) {
		case ROTATE_90:
			transform = Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = Sprite.TRANS_ROT90;
			break;
		// Here flip flags, alone or combined with a rotation, draw the image unchanged, whereas
		// Nokia's drawImage applies them.
		default:
			transform = Sprite.TRANS_NONE;
			break;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
