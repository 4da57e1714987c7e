package com.syvavex.base.listeners;

import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.TCPClient;

/**
 * This interface is used to provide actions, which can be performed by user.
 *
 */
public interface TCPClientActionProvider {

	/**
	 * Method to join table with specified id.
	 * @param tid
	 * @param joinMode
	 */
	void sendJoinTable(int tid, TCPClient.JoinMode joinMode);

    /**
     * Sends "alive" packet to the server.
     * @param kind argument for "alive" packet
     */
    void sendAlive(byte kind);

	/**
	 * Method to send lag mode to server.
	 * @param lagMode
	 * @param maxTime
	 * @param suddenTime
	 * @param delay
	 */
	void sendLagMode(TCPClient.LagMode lagMode, int maxTime, int suddenTime, long delay);

	/**
	 * Method to send invite
	 * @param tid
	 * @param pid
	 */
	void sendInvite(int tid, int pid, InviteType inviteType);
}
