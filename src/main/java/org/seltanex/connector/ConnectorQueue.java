/*
 * A FIFO of sessions with data waiting, filled by the receive thread and drained by pool threads.
 * Every method is synchronized, null or closed sessions are not added, and getQueue() returns null
 * when the queue is empty.
 */
package org.seltanex.connector;

import java.util.LinkedList;

/**
 * コネクタキュー.
 *
 *
 */
class ConnectorQueue {
	// queue.
	private LinkedList<ConnectorSession> queue = null;

	/**
	 * コンストラクタ.
	 */
	public ConnectorQueue() {
		queue = new LinkedList<ConnectorSession>();
	}

	/**
	 * 全情報の破棄.
	 */
	public synchronized void destroy() {
		if(queue != null) {
			queue.clear();
		}
	}

	/**
	 * Queueに追加.
	 * 
	 * @param session
	 */
	public synchronized void append(ConnectorSession session) {
		if(queue == null || session == null || session.isClosed()) {
			return;
		}
		queue.add(session);
	}

	/**
	 * Queueから取得.
	 * 
	 * @return
	 */
	public synchronized ConnectorSession getQueue() {
		if(queue == null || queue.size() <= 0) {
			return null;
		}
		return queue.removeFirst();
	}
}
