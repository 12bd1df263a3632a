/*
 * 替身：诺基亚 UI API 的 FullCanvas（没有仓库提供），全屏模式的 Canvas。
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/**
	 * Commands are still allowed here, whereas Nokia's FullCanvas throws on addCommand.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
