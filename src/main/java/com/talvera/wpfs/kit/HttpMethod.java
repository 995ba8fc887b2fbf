/*
 * Names the two request methods that HttpUtility branches on.
 */
package com.talvera.wpfs.kit;

public enum HttpMethod {
	Get, Post
}
