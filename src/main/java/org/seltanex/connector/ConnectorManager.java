/*
 * Accepts TCP connections for a framed protocol and keeps each one as a ConnectorSession in a list
 * shared under this object's lock. The constructor validates its arguments, binds the server
 * socket and builds one queue shared by a receive thread and a pool of worker threads, which all
 * get the same header, callback and manager. A daemon thread then accepts sockets until closeFlag
 * is set. close sets the flag only once, closes the socket to unblock accept, stops the threads,
 * destroys queued sessions and then destroys listed sessions. get hands a session out by removing
 * it from the list.
 */
package org.seltanex.connector;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

/**
 * サーバーコネクターマネージャ.
 *
 * 接続を受け付け、受信スレッドとプーリングスレッドでセッションを処理.
 */
public class ConnectorManager {

	/** 接続受付ソケット. **/
	private ServerSocket server = null;

	/** 管理中のセッション. **/
	private final ArrayList<ConnectorSession> sessions = new ArrayList<ConnectorSession>();

	/** コネクタキュー. **/
	private ConnectorQueue queue = null;

	/** 受信スレッド. **/
	private ConnectorReceiveThread receive = null;

	/** プーリングスレッド. **/
	private ConnectorPoolThread[] pool = null;

	/** クローズフラグ. **/
	private volatile boolean closeFlag = false;

	/**
	 * コンストラクタ.
	 *
	 * @param headerBinary
	 *            ヘッダバイナリを設定します.
	 * @param addr
	 *            受付アドレスを設定します.
	 * @param port
	 *            受付ポートを設定します.
	 * @param callback
	 *            受信時のコールバックを設定します.
	 * @param threads
	 *            プーリングスレッド数を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public ConnectorManager(final byte[] headerBinary, final InetAddress addr, final int port,
			final ConnectorCallback callback, int threads) throws Exception {
		if (headerBinary == null || headerBinary.length <= 0) {
			throw new IllegalArgumentException("ヘッダバイナリは不正です");
		} else if (addr == null) {
			throw new IllegalArgumentException("接続先アドレスは不正です");
		} else if (port <= -1 || port >= 65536) {
			throw new IllegalArgumentException("接続先ポート番号は不正です");
		} else if (callback == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// A count of zero or less still starts one worker, so the queue is always served.
		if (threads <= 0) {
			threads = 1;
		}
		final ServerSocket server = new ServerSocket(port, 0, addr);
		this.server = server;
		queue = new ConnectorQueue();
		receive = new ConnectorReceiveThread(this, queue);
		pool = new ConnectorPoolThread[threads];
		for (int i = 0; i < threads; i++) {
			pool[i] = new ConnectorPoolThread(headerBinary, this, callback, queue);
		}
		// 接続受付スレッド.
		final Thread accept = new Thread(() -> {
			// After close, server.close makes the blocked accept throw; the exception is swallowed
			// and this check then ends the loop.
			while (!isClosed()) {
				try {
					// If close runs between accept and this call, append destroys the session
					// instead of keeping it.
					append(new ConnectorSession(headerBinary, server.accept()));
				} catch (Exception e) {
					// クローズ時はループを抜ける.
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/**
	 * クローズ処理.
	 */
	public void close() {
		// The check and set run under the lock, so only the first call goes on to tear down and
		// any later call returns at once.
		synchronized (this) {
			if (closeFlag) {
				return;
			}
			closeFlag = true;
		}
		try {
			server.close();
		} catch (Exception e) {
		}
		receive.destroy();
		for (int i = 0; i < pool.length; i++) {
			pool[i].destroy();
		}
		// Queue内のセッションも破棄.
		ConnectorSession c;
		// Sessions still waiting in the queue belong to no thread any more and would otherwise
		// stay open.
		while ((c = queue.getQueue()) != null) {
			c.destroy();
		}
		queue.destroy();
		// append takes the same lock and checks the flag set earlier, so no session can be added
		// after this clear.
		synchronized (this) {
			for (int i = 0; i < sessions.size(); i++) {
				sessions.get(i).destroy();
			}
			sessions.clear();
		}
	}

	/**
	 * クローズ情報を取得.
	 *
	 * @return boolean [true]の場合、クローズされています.
	 */
	public boolean isClosed() {
		return closeFlag;
	}

	/**
	 * セッションを追加.
	 * <br>
	 * クローズ済みの場合は、セッションを破棄.
	 *
	 * @param session
	 *            セッションを設定します.
	 */
	public synchronized void append(final ConnectorSession session) {
		if (closeFlag) {
			session.destroy();
		} else {
			sessions.add(session);
		}
	}

	/**
	 * セッションを取り出す.
	 *
	 * @param no
	 *            位置を設定します.
	 * @return ConnectorSession 取り出したセッションが返されます.範囲外の場合は[null].
	 */
	public synchronized ConnectorSession get(final int no) {
		if (no < 0 || no >= sessions.size()) {
			return null;
		}
		return sessions.remove(no);
	}

	/**
	 * セッション数を取得.
	 *
	 * @return int セッション数が返されます.
	 */
	public synchronized int size() {
		return sessions.size();
	}
}
