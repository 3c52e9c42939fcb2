/*
 * A daemon poller that wakes every 30 ms and checks each session held by the ConnectorManager.
 * Closed sessions are destroyed, and sessions reporting pending data are put on the ConnectorQueue
 * for pool threads to read. All other sessions are appended back to the manager after a 5 ms
 * pause. An interrupt or ThreadDeath ends the loop, and ThreadDeath is rethrown after the
 * references are cleared.
 */
package org.seltanex.connector;

/**
 * コネクタ受信処理スレッド.
 *
 *
 */
class ConnectorReceiveThread extends Thread {

	// 停止フラグ.
	private volatile boolean stopFlag = true;

	// コネクタQueue.
	private ConnectorQueue queue = null;

	// コネクターマネージャ.
	private ConnectorManager man = null;

	// 待機時間.
	private static final long WAIT = 30L;

	private ConnectorReceiveThread() {
	}

	/**
	 * The manager has to be open when the thread is built. The thread starts immediately.
	 */
	public ConnectorReceiveThread(ConnectorManager man, ConnectorQueue queue)
		throws Exception {
		if(man == null || man.isClosed() || queue == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.man = man;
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
	 * 常にSession中型接続について、受信動作を実行.
	 * 
	 */
	@Override
	public void run() {
		boolean endFlag = false;
		ThreadDeath e_td = null;
		while(endFlag == false && isStop() == false) {
			try {
				// 少し待機.
				Thread.sleep(WAIT);
			} catch(InterruptedException ie) {
				// 割り込み例外が発生.
				endFlag = true;
				continue;
			}
			try {
				// 接続中のコネクタについて受信処理を実行.
				int len = man.size();
				if(len <= 0) {
					// 空の場合.
					continue;
				}
				int i;
				ConnectorSession c;
				// Indices are visited from size - 1 down to 0, and a stop request breaks out part
				// way through a pass.
				for(i = (len - 1); i >= 0; i--) {
					if(isStop()) {
						// [stop]の場合.
						break;
					}
					// Queueへ登録.
					c = null;
					try {
						// A failure on one session destroys only that session. An
						// InterruptedException is rethrown to the outer catch, which ends the
						// loop.
						c = man.get(i);
						if(c != null) {
							if(c.isClosed()) {
								// コネクタがクローズされている場合.
								c.destroy();
								c = null;
							} else if(c.isReceive()) {
								// データが存在する場合は、QueueへAppend.
								queue.append(c);
							} else {
								// データが存在しない場合.

								// 最後に少し待機.
								Thread.sleep(5L);
								// A session with no data waiting is handed back to the manager
								// rather than queued.
								man.append(c);
							}
						}
					} catch(InterruptedException iee) {
						// 割り込みが走った場合.
						throw iee;
					} catch(Exception ee) {
						// Connectorを破棄.
						if(c != null) {
							c.destroy();
						}
						c = null;
					}
				}
			} catch(InterruptedException ie) {
				// 割り込み例外が発生.
				endFlag = true;
			} catch(OutOfMemoryError e) {
			} catch(Exception e) {
			} catch(ThreadDeath td) {
				// 死亡例外が発生した場合.
				endFlag = true;
				e_td = td;
			}
		}

		this.man = null;
		this.queue = null;
		setStop(true);

		if(e_td != null) {
			// 死亡例外を再生成.
			throw e_td;
		}
	}
}
