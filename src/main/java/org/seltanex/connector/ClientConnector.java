package org.seltanex.connector;

import java.net.InetAddress;

/**
 * クライアント用コネクタ.
 *
 *
 */
public interface ClientConnector {
	// Receiveタイムアウトのデフォルト値.
	public static final int DEF_RECEIVE_TIMEOUT = 30000;

	// プーリングチェックのデフォルト値.
	public static final int DEF_POOLING = 15;

	// プーリングチェックの最小値.
	public static final int MIN_POOLING = 5;

	// プーリングチェックの最大値.
	public static final int MAX_POOLING = 100;

	/**
	 * クローズ処理.
	 */
	public void close();

	/**
	 * インタネットアドレス情報を取得.
	 *
	 * @return
	 */
	public InetAddress getInetAddress() throws Exception;

	/**
	 * ポートを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public int getPort() throws Exception;

	/**
	 * データ送受信.
	 * @param buf
	 * @return
	 */
	public byte[] sendReceive(byte[] buf) throws Exception;

	/**
	 * クローズ情報を取得.
	 *
	 * @return
	 */
	public boolean isClosed();
}
