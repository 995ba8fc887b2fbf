package com.talvera.wpfs.custom;

/**
 * A request to the server that failed.
 */
public class WpwException extends Exception {

	public WpwException(String message) {
		super(message);
	}
}
