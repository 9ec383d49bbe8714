package net.welnebex.android.service;

/**
 * The HTTP method of a RestRequest.
 */
public enum RestAction {
	GET, POST, DELETE, PUT
}
