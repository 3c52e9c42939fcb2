/*
 * Wraps a socket that was accepted elsewhere as a server-side session. The constructor tunes the
 * socket, builds buffered streams and stamps the activity time. send frames each message as the
 * header bytes, a four-byte total length and the payload, then flushes. isClosed combines the
 * socket state with a 30-second idle limit counted from updateTime, which callers refresh with
 * updateTime() or pin with executionUpdateTime(); send itself does not refresh it. Every accessor
 * checks isClosed first, and that check destroys the session when the socket is gone.
 */
package org.seltanex.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.ConvertParam;

/**
 * クライアントとしてサーバーコネクターセッションを管理.
 */
public class ConnectorSession {
	/** ロギング処理. **/
	private static final Log LOG = LogFactory.getLog(ConnectorSession.class);

	/** 送信結果の受信タイムアウト時間. **/
	public static final int RECEIVE_TIMEOUT = 2500;

	/** セッションタイムアウト(ミリ秒). **/
	protected static final long SESSION_TIMEOUT = 30 * 1000L;

	/** ローカルアドレス(接続時に用いる). **/
	protected static final String LOCAL_HOST = "127.0.0.1";

	/** バッファサイズ. **/
	private static final int BUFFER = 0x20000;

	/** 切断時の遅延時間. **/
	private static final int LINGER = 5;

	/** 有効期間最終接続時間. **/
	private long updateTime = -1L;

	/** 接続ソケット. **/
	private Socket socket = null;

	/** インプットストリーム. **/
	private InputStream inputStream = null;

	/** アウトプットストリーム. **/
	private OutputStream outputStream = null;

	/** 接続先アドレス. **/
	private InetAddress connectAddress = null;

	/** 接続したポート番号. **/
	private int connectPort = -1;

	/** ヘッダバイナリ. **/
	private byte[] headerBinary = null;

	/**
	 * コンストラクタ.
	 */
	private ConnectorSession() {
	}

	/**
	 * アクセプト動作で利用できるConnectSession.
	 *
	 * @param headerBinary
	 *            ヘッダバイナリを設定します.
	 * @param accepter
	 *            接続済みのSocket情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public ConnectorSession(final byte[] headerBinary, final Socket accepter) throws Exception {
		// A null or already closed socket is rejected before any option is set, and nothing is
		// closed in that case.
		if (accepter == null || accepter.isClosed()) {
			throw new IllegalArgumentException("接続は不正です");
		}
		// 接続先のソケットを設定.
		try {
			this.socket = accepter;
			this.socket.setSendBufferSize(BUFFER);
			this.socket.setReceiveBufferSize(BUFFER);
			this.socket.setKeepAlive(true);
			this.socket.setTcpNoDelay(true);
			this.socket.setReuseAddress(true);
			// Closing blocks for up to LINGER (5) seconds while unsent bytes drain, instead of
			// returning at once.
			this.socket.setSoLinger(true, LINGER);
			// Each blocking read on the input stream waits at most RECEIVE_TIMEOUT (2500 ms)
			// before throwing a SocketTimeoutException.
			this.socket.setSoTimeout(RECEIVE_TIMEOUT);
			// バッファードストリームを構築.
			this.inputStream = new BufferedInputStream(this.socket.getInputStream());
			this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
			// 接続アドレス / ポート番号をマッピング.
			this.connectAddress = accepter.getInetAddress();
			this.connectPort = accepter.getPort();
			// 動作時間を更新.
			updateTime = System.currentTimeMillis();
			// ヘッダバイナリを設定.
			this.headerBinary = headerBinary;
		} catch (Exception e) {
			// If setup fails, the accepted socket is closed here because no session object will
			// exist to close it, and the original exception is rethrown.
			if (accepter != null) {
				try {
					accepter.close();
				} catch (Exception ee) {
				}
			}
			throw e;
		}
	}

	/**
	 * オブジェクト解放.
	 */
	@Override
	protected void finalize() throws Exception {
		// Releases the socket if the session is collected without destroy having been called.
		destroy();
	}

	/**
	 * オブジェクト解放.
	 */
	public synchronized void destroy() {
		// destroy can run repeatedly: each step checks for null and swallows close errors, and a
		// second call finds every field already null.
		final InputStream inputStream = this.inputStream;
		final OutputStream outputStream = this.outputStream;
		final Socket socket = this.socket;
		if (connectAddress != null && LOG.isDebugEnabled()) {
			LOG.debug("## close:" + connectAddress.getHostAddress() + "/" + connectPort);
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		if (outputStream != null) {
			try {
				// Flushing before close pushes out bytes still held in the buffer, and a failure
				// here does not stop the close below.
				outputStream.flush();
			} catch (Exception e) {
			}
			try {
				outputStream.close();
			} catch (Exception e) {
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		// With the socket nulled, isClosed reports true from now on.
		this.socket = null;
		this.inputStream = null;
		this.outputStream = null;
		this.connectAddress = null;
		this.headerBinary = null;
	}

	/**
	 * 接続先アドレスを取得.
	 *
	 * @return {@link InetAddress}
	 *         接続先アドレスが返されます.
	 * @exception IOException
	 *                取得に失敗した場合は例外.
	 */
	public synchronized InetAddress getInetAddress() throws Exception {
		// isClosed may itself call destroy, so once this check passes the socket is known to be
		// non-null under this lock.
		if (isClosed()) {
			throw new IOException("オブジェクトはクローズされています");
		}
		return this.socket.getInetAddress();
	}

	/**
	 * 接続先ポートを取得.
	 *
	 * @return int 接続先ポートが返されます.
	 * @exception IOException
	 *                取得に失敗した場合は例外.
	 */
	public synchronized int getPort() throws Exception {
		if (isClosed()) {
			throw new IOException("オブジェクトはクローズされています");
		}
		return this.socket.getPort();
	}

	/**
	 * 接続元アドレスを取得.
	 *
	 * @return {@link InetAddress}
	 *         接続元アドレスが返されます.
	 * @exception IOException
	 *                取得に失敗した場合は例外.
	 */
	public synchronized InetAddress getLocalAddress() throws Exception {
		if (isClosed()) {
			throw new IOException("オブジェクトはクローズされています");
		}
		return this.socket.getLocalAddress();
	}

	/**
	 * 接続元ポートを取得.
	 *
	 * @return int 接続元ポートが返されます.
	 * @exception IOException
	 *                取得に失敗した場合は例外.
	 */
	public synchronized int getLocalPort() throws Exception {
		if (isClosed()) {
			throw new IOException("オブジェクトはクローズされています");
		}
		return this.socket.getLocalPort();
	}

	/**
	 * 接続情報を送信.
	 *
	 * @param binary
	 *            送信情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void send(final byte[] binary) throws Exception {
		if (isClosed()) {
			throw new IOException("オブジェクトはクローズされています");
		} else if (binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		final OutputStream out = this.outputStream;
		// ヘッダ送信.
		out.write(headerBinary);
		// 情報送信.
		out.write(ConvertParam.convertInt(binary.length + headerBinary.length + 4));
		out.write(binary);
		// Without the flush, the frame could stay in the buffered stream and never reach the peer.
		out.flush();
	}

	/**
	 * 接続が既に破棄されているかチェック.
	 *
	 * @return boolean [true]の場合、破棄されてます.
	 */
	public synchronized boolean isClosed() {
		boolean ret = false;
		try {
			// A missing, unbound or closed socket is torn down at once and reported as closed.
			if (socket == null || !socket.isBound() || socket.isClosed()) {
				destroy();
				ret = true;
			}
			else if (updateTime == Long.MAX_VALUE || System.currentTimeMillis() < updateTime + SESSION_TIMEOUT) {
				ret = false;
			} else {
				// An idle-expired session is reported as closed, but its socket is left open; only
				// the branches that call destroy release it.
				ret = true;
			}
		} catch (Exception e) {
			destroy();
			ret = true;
		}
		return ret;
	}

	/**
	 * 受信チェック.
	 *
	 * @return boolean [true]の場合、受信データが存在します.
	 * @exception Exception
	 *                例外.
	 */
	protected synchronized boolean isReceive() throws Exception {
		if (isClosed()) {
			throw new IOException("既にクローズされています");
		}
		boolean ret = false;
		// available() counts bytes readable without blocking, so this check does not wait on the
		// socket.
		if (inputStream().available() > 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 更新時間を設定.
	 */
	protected synchronized void updateTime() {
		// Restarts the 30-second idle window from now.
		updateTime = System.currentTimeMillis();
	}

	/**
	 * 更新時間を無限にする.
	 * <br>
	 * この更新時間が無限の場合は、Session削除時に破棄対象にならない.
	 */
	protected synchronized void executionUpdateTime() {
		// Pins the session open: isClosed ignores the idle limit until updateTime() sets a real
		// time again.
		updateTime = Long.MAX_VALUE;
	}

	/**
	 * ローカルホストかチェック.
	 *
	 * @return boolean [true]の場合、ローカルホストです.
	 * @exception Exception
	 *                例外.
	 */
	protected synchronized boolean isLocalHost() throws Exception {
		if (socket == null || socket.isClosed()) {
			return false;
		}
		// Only the literal IPv4 loopback text matches, so an IPv6 loopback peer returns false.
		return LOCAL_HOST.equals(socket.getInetAddress().getHostAddress());
	}

	/**
	 * Socket取得.
	 *
	 * @return Socket Socketが返されます.
	 */
	protected synchronized Socket socket() {
		// These three accessors return null instead of throwing once the session is closed or
		// expired, so callers must check for null.
		if (isClosed()) {
			return null;
		}
		return socket;
	}

	/**
	 * InputStream取得.
	 *
	 * @return InputStream InputStreamが返されます.
	 */
	protected synchronized InputStream inputStream() {
		if (isClosed()) {
			return null;
		}
		return inputStream;
	}

	/**
	 * OutputStream取得.
	 *
	 * @return outputStream OutputStreamが返されます.
	 */
	protected synchronized OutputStream outputStream() {
		if (isClosed()) {
			return null;
		}
		return outputStream;
	}
}
