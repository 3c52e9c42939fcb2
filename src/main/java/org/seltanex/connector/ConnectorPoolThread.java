/*
 * A daemon worker that takes sessions with pending data from a ConnectorQueue, reads one framed
 * message from each and handles it. Each frame has to begin with the configured header bytes. A
 * frame matching the echo layout is answered directly, and any other frame is passed to the
 * ConnectorCallback. A session that is still open afterwards is handed back to the
 * ConnectorManager. A failed, closed-by-peer or malformed session is destroyed.
 */
package org.seltanex.connector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.ConvertParam;

/**
 * コネクタプーリング処理スレッド.
 *
 *
 */
class ConnectorPoolThread extends Thread {

	// 最大のメッセージバイナリ.
	private static final int MAX_BYTE = 1024 * 1024 * 32;

	// ログ.
	private static final Log LOG = LogFactory
		.getLog(ConnectorPoolThread.class);

	// 停止フラグ.
	private volatile boolean stopFlag = true;

	// 通信ヘッダ情報.
	private byte[] headerBinary = null;

	// コネクターマネージャ.
	private ConnectorManager manager = null;

	// コネクタキュー.
	private ConnectorQueue queue = null;

	// コールバック.
	private ConnectorCallback callback = null;

	// 待機時間.
	private static final long WAIT = 30L;

	private ConnectorPoolThread() {
	}

	/**
	 * The header has to be non-empty, because receive() compares each frame's leading bytes with
	 * it. The thread starts as soon as construction finishes.
	 */
	public ConnectorPoolThread(byte[] binary, ConnectorManager manager,
		ConnectorCallback c, ConnectorQueue queue) throws Exception {
		if(binary == null || binary.length <= 0 || manager == null
			|| c == null || queue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.headerBinary = binary;
		this.manager = manager;
		this.callback = c;
		this.queue = queue;
		stopFlag = false;
		setDaemon(true);
		this.start();
	}

	/**
	 * 破棄.
	 */
	@Override
	public void destroy() {
		// Only sets the stop flag. The loop sees it at its next check, so a sleep or a blocking
		// read in progress is not interrupted.
		setStop(true);
	}

	/**
	 * 停止されているかチェック.
	 * 
	 * @return
	 */
	public synchronized boolean isStop() {
		return stopFlag;
	}

	/**
	 * 停止状態をセット.
	 * 
	 * @param flag
	 */
	private synchronized void setStop(boolean flag) {
		stopFlag = flag;
	}

	/**
	 * 常に受信動作を実行.
	 * 
	 */
	@Override
	public void run() {
		ConnectorSession c = null;
		boolean endFlag = false;
		ThreadDeath e_td = null;
		InetAddress addr = null;
		int port = -1;
		byte[] b = null;
		while(endFlag == false && isStop() == false) {
			try {
				// 処理が行えるコネクションを取得.
				c = queue.getQueue();
				if(c == null) {
					// queueに存在しない場合は少し待機.
					Thread.sleep(WAIT);
					continue;
				}

				if(c.isClosed()) {
					// クローズされている場合は、処理しない.
					c = null;
					continue;
				}

				// The address and port are captured before reading, so a header failure can be
				// logged with the peer's address.
				addr = c.getInetAddress();
				port = c.getPort();

				// データを受信.
				if((b = receive(c)) != null) {
					// 受信処理を実行.
					// クライアント接続の実行時間を更新.
					c.executionUpdateTime();
					// The echo check runs first, so the callback never sees echo frames.
					try {
						// 優先として反響確認を行う(反響確認だった場合はtrue).
						if(echo(c, b) != true) {
							// コールバック実行.
							callback.execution(c, b);
						}
					} finally {
						// 接続更新時間を更新.
						if(c != null) {
							c.updateTime();
						}
					}
				}
				b = null;

				// コネクションが有効な場合にリターン.
				if(c.isClosed() != true) {
					// The still-open session goes back to the manager, and c is cleared so the
					// finally block won't destroy it. On every path that leaves c set, the session
					// is destroyed.
					c.updateTime();
					manager.append(c);
					c = null;
				}
			} catch(ConnectorNotHeaderException cn) {
				// 不正ヘッダの場合.
				if(addr == null) {
					// ログ出力.
					LOG.warn("## 不正な通信ヘッダを検知しました");
				} else {
					// ログ出力.
					LOG.warn("## 不正な通信ヘッダを検知しました[" + addr.getHostAddress() + "/" + port + "]");
				}
				// 接続を破棄.
				c.destroy();
				c = null;

			} catch(InterruptedException ie) {
				// 割り込み例外が発生.
				endFlag = true;
			} catch(OutOfMemoryError e) {
				// OutOfMemoryErrorは処理しない.
			} catch(Exception e) {
				// コネクションを破棄.
				if(c != null) {
					c.destroy();
				}
				c = null;
			} catch(ThreadDeath td) {
				// 死亡例外が発生した場合.
				endFlag = true;
				// ThreadDeath is kept and rethrown only after the loop ends and the queue
				// reference is released.
				e_td = td;
			} finally {
				if(c != null) {
					c.destroy();
				}
				c = null;
			}
		}

		this.queue = null;
		setStop(true);

		if(e_td != null) {
			// 死亡例外を再生成.
			throw e_td;
		}
	}

	/**
	 * 受信処理.
	 * 
	 * @param session
	 * @return
	 * @throws Exception
	 */
	private byte[] receive(ConnectorSession session) throws Exception {
		byte[] ret;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// A frame is headerBinary, then 4 bytes decoded by ConvertParam.convertInt at offset
		// headLen, then the body. The decoded length counts the whole frame, header included,
		// because it is compared with readCount. For example, with a 4-byte header and length 20,
		// the check happens after 8 bytes and all 20 bytes are returned.
		int headLen = headerBinary.length;
		int i;
		int len = -1;
		int readCount = 0;
		InputStream in = session.inputStream();
		try {
			// インタネットセッションがクローズされている場合は処理しない.
			if(session.isClosed()) {
				return null;
			}
			ret = null;
			for(;;) {
				// If the stream ends mid-frame, the session is destroyed and null is returned.
				if((i = in.read()) <= -1) {
					// 通信が切断.
					session.destroy();
					break;
				}
				bs.write(i);
				readCount++;
				if(len <= -1) {

					if(readCount < headLen + 4) {
						continue;
					}
					// 受信電文サイズを取得.
					byte[] bin = bs.toByteArray();
					for(i = 0; i < headLen; i++) {
						if(headerBinary[i] != bin[i]) {
							// 通信ヘッダ情報が不正な場合は例外.
							throw new ConnectorNotHeaderException(
								"通信ヘッダは不正です");
						}
					}

					len = ConvertParam.convertInt(headLen, bin);
					// A length of zero or less, or of at least 32 MiB, destroys the session and
					// returns null without reading the body.
					if(len <= 0 || len >= MAX_BYTE) {
						// パラメータのデータ量が異常に大きい場合エラーで処理しない.
						session.destroy();
						session = null;
						break;
					}
					continue;
				} else if(readCount < len) {
					continue;
				}
				ret = bs.toByteArray();
				break;
			}
			return ret;
		} catch(ConnectorNotHeaderException ce) {
			if(session != null) {
				session.destroy();
			}
			// Only a header mismatch is rethrown, so run() can log it; any other failure destroys
			// the session and returns null.
			throw ce;
		} catch(Exception e) {
			if(session != null) {
				session.destroy();
			}
			return null;
		} finally {
			try {
				bs.close();
			} catch(Exception e) {
			}
			bs = null;
		}
	}

	/**
	 * 受信した電文が反響テストの場合の処理.
	 * 
	 */
	private final boolean echo(ConnectorSession c, byte[] b) {
		try {
			// 反響テストの場合.
			if(b.length == headerBinary.length + 8) {
				// An echo frame is exactly the header plus 8 bytes, and its int after the length
				// field equals a fixed marker. That marker is sent back, and true is returned even
				// if sending fails.
				int n = ConvertParam.convertInt(headerBinary.length + 4, b);
				if(n == -334495745) {
					// 対象の電文を返す.
					try {
						c.send(ConvertParam.convertInt(-334495745));
					} catch(Exception e) {
						return true;
					}
					return true;
				}
			}
		} catch(Exception e) {
		}
		return false;
	}
}
