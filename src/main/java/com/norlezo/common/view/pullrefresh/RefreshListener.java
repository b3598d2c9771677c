package com.norlezo.common.view.pullrefresh;

/**
 * Implemented by screens whose list a PullToRefreshListView refreshes. A refresh calls
 * doRefresh, then waits while isBusy is true, then calls refreshFinished.
 */
public interface RefreshListener {

	/** Refreshes after a pull gesture. */
	public void doRefresh();

	/**
	 * Refreshes; fullRefresh asks for fresh data instead of cached data.
	 */
	public void doRefresh(boolean fullRefresh);

	/** Called once the refresh is no longer busy. */
	public void refreshFinished();

	/** Whether the refresh that doRefresh started is still running. */
	public boolean isBusy();
}
