package org.seltanex.connector;

/**
 * コネクタコールバック.
 *
 *
 */
public interface ConnectorCallback {
	/**
	 * 対応するコネクターの受信を実行.
	 * @param session
	 * @param binary
	 * @exception Exception
	 *          通信例外が発生した場合.
	 */
	public void execution(ConnectorSession session, byte[] binary)
		throws Exception;
}
