/*
 * Signals that a reply stream ended before its length arrived; SingleClientConnector retries once
 * on it.
 */
package org.seltanex.connector;

/**
 * 接続有効タイムアウト例外.
 */
public class ExpireConnectException extends Exception {

	/** シリアル番号. **/
	private static final long serialVersionUID = -1451035490960249069L;

	/**
	 * コンストラクタ.
	 */
	public ExpireConnectException() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param msg
	 *            メッセージを設定します.
	 */
	public ExpireConnectException(final String msg) {
		super(msg);
	}
}
