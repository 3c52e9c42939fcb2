package org.seltanex.connector;

import java.net.InetAddress;

/**
 * 利用用接続コネクター.
 */
class OneUseClientConnector {
	/** 接続情報を設定します. **/
	private SingleClientConnector conns = null;

	/** 利用状態を設定します. **/
	private volatile boolean useFlag = false;

	/**
	 * コンストラクタ.
	 *
	 * @param headerBinary
	 *            ヘッダバイナリを設定します.
	 * @param addr
	 *            接続先アドレスを設定します.
	 * @param port
	 *            接続先ポートを設定します.
	 * @param timeout
	 *            受信結果のタイムアウト値を設定します.
	 * @exception Exception
	 *                例外.
	 */
	protected OneUseClientConnector(final byte[] headerBinary, final InetAddress addr,
			final int port, final int timeout) throws Exception {
		// Creating the wrapped connector opens no socket. The connection is made on the first
		// sendReceive.
		conns = new SingleClientConnector(headerBinary, addr, port, timeout);
		useFlag = false;
	}

	/**
	 * クローズ.
	 *
	 * @exception Exception
	 *                例外.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	protected void destroy() {
		// After destroy, getConnector() returns null.
		if(conns != null) {
			conns.close();
		}
		conns = null;
		useFlag = false;
	}

	/**
	 * 使用状態を設定.
	 *
	 * @param flg
	 *            使用用なら[true]を設定します.
	 */
	protected synchronized void setUseFlag(final boolean flg) {
		useFlag = flg;
	}

	/**
	 * 使用状態を取得.
	 *
	 * @return boolean
	 *         [true]の場合、使用中です.
	 */
	protected synchronized boolean isUseFlag() {
		return useFlag;
	}

	/**
	 * 接続情報を取得.
	 *
	 * @return ClientConnector 接続情報が返されます.
	 */
	protected ClientConnector getConnector() {
		return conns;
	}

	/**
	 * 解放.
	 */
	protected void release() {
		// Clearing the flag makes this entry selectable again by
		// PoolingClientConnector.getUseConnect().
		if (isUseFlag()) {
			setUseFlag(false);
		}
	}
}
