/*
 * Payload holding a single screen count, which reads -1 until a value is set.
 */
package com.allezo.yxf.mqtt;

public class ResponseScreenNumber implements IPayload {
	private int screenNumber = -1;

	/**
	 * 屏幕数量
	 */
	public int getScreenNumber() {
		return screenNumber;
	}

	public void setScreenNumber(int screenNumber) {
		this.screenNumber = screenNumber;
	}
}
