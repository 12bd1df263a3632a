/*
 * 替身：诺基亚 Sound API 的 Sound（没有仓库提供），游戏只声明了这个类型的字段。
 */
package com.nokia.mid.sound;

/**
 * Empty here, while Nokia's Sound has methods that play tones.
 */
public class Sound {
}
