package com.syvavex.base.httpserver;

import com.syvavex.base.model.Player;

/**
 * The logged-in user as the login reply describes it.
 */
public class HTTPUserInfo {
	/**
	 * Null until the balance is known. ManageAccountActivity shows it as empty.
	 */
	public Float accountBalance;
	public String userName;
	public boolean badGuy;
	public boolean bonusTickets;
	public boolean isVip;
	public boolean canSendLogs;
	public String uid;
	public long flags;

	/**
	 * Returns true if the user's account holds tickets (the MONEY status flag), in any mode.
	 */
	public boolean isMoneyPlayer() {
		// A bit test on flags, independent of Mode.
		return (flags & Player.Flag.MONEY.value) != 0;
	}
}
