/*
 * Plain holder that pairs an app widget id with an nsWidgetId string, a type and an app id. No
 * values are checked or changed on the way in or out.
 */
package com.norlezo.common.model;

public class DBWidgetItem {

	private int appWidgetId;

	private String nsWidgetId;

	private String type;

	private int appId;

	public DBWidgetItem() {
	}

	/**
	 * Sets all four fields at once; the empty constructor leaves them 0 or null until the setters
	 * are called.
	 */
	public DBWidgetItem(int appWidgetId, String nsWidgetId, String type, int appId) {
		this.appWidgetId = appWidgetId;
		this.nsWidgetId = nsWidgetId;
		this.type = type;
		this.appId = appId;
	}

	public int getAppWidgetId() {
		return appWidgetId;
	}

	public void setAppWidgetId(int appWidgetId) {
		this.appWidgetId = appWidgetId;
	}

	public String getNsWidgetId() {
		return nsWidgetId;
	}

	public void setNsWidgetId(String nsWidgetId) {
		this.nsWidgetId = nsWidgetId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

}
