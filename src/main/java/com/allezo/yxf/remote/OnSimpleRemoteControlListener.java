/*
 * Implements every remote-control callback as a no-op, so a subclass overrides only the actions it
 * handles.
 */
package com.allezo.yxf.remote;

public class OnSimpleRemoteControlListener implements OnRemoteControlListener {

	@Override
	public void onBrightness(int brightness) {

	}

	@Override
	public void onVolume(int volume) {

	}

	@Override
	public void onReboot() {

	}

	@Override
	public void onShutDown() {

	}

	@Override
	public void onClear() {

	}
}
