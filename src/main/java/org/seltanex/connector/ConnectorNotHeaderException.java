/*
 * A checked exception that the pool's receive step throws when a frame's leading bytes don't match
 * the expected header.
 */
package org.seltanex.connector;

/**
 * 不正なヘッダ例外.
 *
 *
 */
public class ConnectorNotHeaderException extends Exception {
	private static final long serialVersionUID = 9163686300005413388L;

	public ConnectorNotHeaderException() {
		super();
	}

	public ConnectorNotHeaderException(String msg) {
		super(msg);
	}
}
