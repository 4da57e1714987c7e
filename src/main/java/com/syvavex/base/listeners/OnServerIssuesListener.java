package com.syvavex.base.listeners;

/**
 * This interface is used to notify that server isn't available now.
 */
public interface OnServerIssuesListener {

	/**
	 * Error from server occurred.
	 */
	void onErrorOccurred();

	/**
	 * Connection with server was lost.
	 */
	void onConnectionLost();
}
