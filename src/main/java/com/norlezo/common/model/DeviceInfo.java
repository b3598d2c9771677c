/*
 * A mutable holder of two strings filled through setters; getDeviceId and getUdid return the same
 * field, and DataSource.getDeviceId reads it while it has no device id of its own.
 */
package com.norlezo.common.model;

/**
 * The device identity sent to the app's services and to the ad networks: the unique device id
 * (udid), which is also the device id the app's services get, and the browser's HTTP user
 * agent. The application fills it.
 */
public class DeviceInfo {

	private String udid;
	private String httpUserAgent;

	public DeviceInfo() {
	}

	public String getDeviceId() {
		return udid;
	}

	public String getUdid() {
		return udid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public String getHttpUserAgent() {
		return httpUserAgent;
	}

	public void setHttpUserAgent(String httpUserAgent) {
		this.httpUserAgent = httpUserAgent;
	}
}
