package com.talvera.wpfs.custom;

/**
 * The signed-in user, stored as JSON in the user table.
 */
public class UserBean {
	private String userName;

	public String getUserName() {
		return userName;
	}
}
