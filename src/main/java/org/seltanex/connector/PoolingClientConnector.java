/*
 * Spreads request/response exchanges over a fixed array of OneUseClientConnector slots, each
 * holding its own SingleClientConnector for the same header, address, port and timeout.
 * sendReceive claims a free slot through getUseConnect under this object's lock, polls every 50 ms
 * while all slots are busy, runs the exchange without holding the lock and releases the slot in
 * finally. close destroys every slot and nulls the array, and isClosed tests that null.
 */
package org.seltanex.connector;

import java.io.IOException;
import java.net.InetAddress;

/**
 * プーリング機能を実装させたコネクタ.
 *
 */
public class PoolingClientConnector implements ClientConnector {

	/** 接続先アドレス. **/
	private InetAddress addr = null;

	/** 接続先ポート. **/
	private int port = -1;

	/** プール情報. **/
	private OneUseClientConnector[] pool = null;

	/**
	 * コンストラクタ.
	 */
	private PoolingClientConnector() {
	}

	/**
	 * コンストラクタ.
	 *
	 *
	 * @param headerBinary
	 *            ヘッダバイナリを設定します.
	 * @param addr
	 *            接続先アドレスを設定します.
	 * @param port
	 *            接続先ポートを設定します.
	 * @param timeout
	 *            受信結果のタイムアウト値を設定します.
	 * @param pooling
	 *            コネクタのプール数を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public PoolingClientConnector(final byte[] headerBinary, final InetAddress addr, final int port, int timeout, int pooling)
			throws Exception {
		if (headerBinary == null || headerBinary.length <= 0) {
			throw new IllegalArgumentException("ヘッダバイナリは不正です");
		} else if (addr == null) {
			throw new IllegalArgumentException("接続先アドレスは不正です");
		} else if (port <= -1 || port >= 65536) {
			throw new IllegalArgumentException("接続先ポート番号は不正です");
		}
		if(timeout <= 0) {
			timeout = DEF_RECEIVE_TIMEOUT;
		}
		// A count of zero or less takes DEF_POOLING; any other value is clamped to the range from
		// MIN_POOLING to MAX_POOLING.
		if(pooling <= 0) {
			pooling = DEF_POOLING;
		} else if(pooling <= MIN_POOLING) { //5以下.
			pooling = MIN_POOLING;
		} else if(pooling >= MAX_POOLING) { // 100以上.
			pooling = MAX_POOLING;
		}
		this.addr = addr;
		this.port = port;
		// No socket is opened here; each SingleClientConnector connects on its first exchange.
		OneUseClientConnector[] newPool = new OneUseClientConnector[pooling];
		for(int i = 0; i < pooling; i ++) {
			newPool[i] = new OneUseClientConnector(
					headerBinary, addr, port, timeout);
		}
		this.pool = newPool;
	}

	/**
	 * クローズ.
	 */
	@Override
	protected void finalize() throws Exception {
		this.close();
	}

	/**
	 * クローズ.
	 */
	@Override
	public synchronized void close() {
		if(pool != null) {
			final int len = pool.length;
			for(int i = 0; i < len; i ++) {
				pool[i].destroy();
			}
		}
		pool = null;
		addr = null;
		port = -1;
	}

	/**
	 * {@link InetAddress}を取得.
	 *
	 * @return {@link InetAddress}が返されます.
	 * @exception Exception
	 *                例外.
	 */
	@Override
	public synchronized InetAddress getInetAddress() throws Exception {
		return addr;
	}

	/**
	 * ポート番号を取得.
	 *
	 * @return int ポート番号が返されます.
	 * @exception Exception
	 *                例外.
	 */
	@Override
	public synchronized int getPort() throws Exception {
		return port;
	}

	/**
	 * 指定データの送受信処理.
	 *
	 * @param binary
	 *            送信したいバイナリ情報を設定します.
	 * @return byte[] 受信結果のバイナリ情報が返されます.
	 * @exception Exception
	 *                例外.
	 */
	@Override
	public byte[] sendReceive(final byte[] binary) throws Exception {
		if (isClosed()) {
			throw new IOException("オブジェクトは既にクローズされています");
		} else if (binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		OneUseClientConnector cc = null;
		// If the pool is closed while this loop waits, getUseConnect throws IOException and the
		// loop ends.
		while((cc = getUseConnect()) == null) {
			// 接続が取得できなければ待ちます.
			Thread.sleep(50L);
		}
		byte[] ret = null;
		try {
			// The slot flag gives this connector to one thread at a time, so up to pool-size
			// exchanges can run in parallel.
			ret = cc.getConnector().sendReceive(binary);
		} finally {
			// Releasing in finally frees the slot even when the exchange throws; otherwise the
			// slot would stay marked in use and the pool would shrink.
			cc.release();
		}
		return ret;
	}

	/**
	 * クローズ済みかチェック.
	 *
	 * @return [true]の場合、クローズされています.
	 */
	@Override
	public synchronized boolean isClosed() {
		if(pool == null) {
			return true;
		}
		return false;
	}

	/**
	 * 使用可能なプールを取得.
	 * [null]の場合、全ての接続が使用中です.
	 *
	 * @return OneUseClientConnector 接続情報が返されます.
	 * @exception Exception
	 *                例外.
	 */
	private synchronized OneUseClientConnector getUseConnect() throws Exception {
		// クローズされてたら例外.
		if (isClosed()) {
			throw new IOException("オブジェクトは既にクローズされています");
		}
		// 利用されてないプールを取得して現在利用してる状態にします.
		final int len = pool.length;
		// The scan starts at index 0, so low slots are reused first and higher ones are claimed
		// only when every lower slot is busy.
		for(int i = 0; i < len; i ++) {
			if(!pool[i].isUseFlag()) {
				pool[i].setUseFlag(true);
				return pool[i];
			}
		}
		return null;
	}

}
