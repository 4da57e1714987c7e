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
	 * @param pid
	 * @param pid2
	 * @param time
	 */
	void sendLagMode(TCPClient.LagMode lagMode, int pid, int pid2, long time);

	/**
	 * Method to send invite
	 * @param destPid
	 * @param tid
	 */
	void sendInvite(int destPid, int tid, InviteType inviteType);
}
