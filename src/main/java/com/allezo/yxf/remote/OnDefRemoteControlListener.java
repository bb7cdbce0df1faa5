/*
 * Default remote-control handler that applies each request to the device itself. Brightness and
 * volume go through RemoteControlUtils, reboot and shutdown through root shell commands, and
 * clearing is handed to Yxf's material cleanup.
 */
package com.allezo.yxf.remote;

import com.allezo.yxf.Yxf;

public class OnDefRemoteControlListener implements OnRemoteControlListener {

	@Override
	public void onBrightness(int brightness) {
		// The returned boolean is not used, so a missing settings permission only shows up in the
		// log.
		RemoteControlUtils.setBrightnessByNative(Yxf.getInstance().application, brightness);
	}

	@Override
	public void onVolume(int volume) {
		RemoteControlUtils.setVolumeByNative(Yxf.getInstance().application, volume);
	}

	@Override
	public void onReboot() {
		RemoteControlUtils.rebootByCommand();
	}

	@Override
	public void onShutDown() {
		RemoteControlUtils.shutdownByCommand();
	}

	@Override
	public void onClear() {
		Yxf.getInstance().cleanUpMaterial();
	}

}
