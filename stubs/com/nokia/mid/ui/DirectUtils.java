/*
 * 替身：诺基亚 UI API 的 DirectUtils（没有仓库提供），只有游戏调用的成员。
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	// 用一种 ARGB 颜色填满的图片
	public static Image createImage(int width, int height, int argb) {
		int rgb[] = new int[width * height];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = argb;
		}
		// Returns an immutable image, unlike Nokia's createImage, which returns a mutable one.
		return Image.createRGBImage(rgb, width, height, true);
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
