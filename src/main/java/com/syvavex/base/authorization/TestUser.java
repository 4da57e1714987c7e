/*
 * Holds login and password pairs and finds one by login, ignoring case. While the list is empty,
 * areTestUsersEnabled returns false and getTestUser returns null for every login.
 */
package com.syvavex.base.authorization;

import java.util.Collections;
import java.util.List;

/**
 * Test accounts that fill in an empty login form. The game ships none.
 */
public class TestUser {

	/**
	 * Collections.emptyList is immutable, so accounts can only be added by changing this
	 * initializer, never at run time.
	 */
	private static final List<TestUser> TEST_USERS = Collections.emptyList();

	private final String login;
	private final String password;

	private TestUser(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public static boolean areTestUsersEnabled() {
		return !TEST_USERS.isEmpty();
	}

	public static List<TestUser> getTestUsers() {
		return TEST_USERS;
	}

	public static TestUser getTestUser(String login) {
		for (TestUser user : TEST_USERS) {
			if (user.login.equalsIgnoreCase(login)) {
				return user;
			}
		}
		return null;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}
}
