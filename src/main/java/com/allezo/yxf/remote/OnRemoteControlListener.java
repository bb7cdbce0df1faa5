/*
 * Callbacks for remote-control actions. Brightness is annotated as 0 to 255 and volume as 0 to
 * 100.
 */
package com.allezo.yxf.remote;

import androidx.annotation.IntRange;

/**
 * 远程遥控器
 */
public interface OnRemoteControlListener {

	void onBrightness(@IntRange(from = 0, to = 255) int brightness);

	void onVolume(@IntRange(from = 0, to = 100) int volume);

	void onReboot();

	void onShutDown();

	void onClear();
}
