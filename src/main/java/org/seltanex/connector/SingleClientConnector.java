/*
 * Client connection to one address and port that opens its socket lazily and reopens it when
 * needed. sendReceive calls reconnect, which asks isDisconnection whether the socket is missing,
 * dead or idle for SESSION_TIMEOUT (30 s). It then pins updateTime to Long.MAX_VALUE during the
 * exchange and writes the header, a four-byte total length and the payload, and receive reads a
 * reply framed the same way. destroySocket closes everything and sets updateTime to -1, which
 * forces a fresh connect next time. Only the timestamp accessors are synchronized;
 * PoolingClientConnector hands each instance to one caller at a time.
 */
package org.seltanex.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.seltanex.util.ConvertParam;

/**
 * シングル接続コネクタ.
 */
public class SingleClientConnector implements ClientConnector {
	/** バッファサイズ. **/
	private static final int BUFFER = 0x20000;

	/** 切断時の遅延時間. **/
	private static final int LINGER_TIME = 15;

	/** セッションタイムアウト(ミリ秒). **/
	private static final long SESSION_TIMEOUT = 30 * 1000L;

	/** ローカルアドレス(接続時に用いる). **/
	private static final String LOCAL_HOST = "127.0.0.1";

	/** 最大受信バイト数.【32MBまで】 **/
	private static final int MAX_BYTE = 32 * 1024 * 1024;

	/** 接続先アドレス. **/
	private InetAddress addr = null;

	/** 接続ポート. **/
	private int port = -1;

	/** 接続タイムアウト値. **/
	private int timeout = -1;

	/** ヘッダバイナリ. **/
	private byte[] headerBinary = null;

	/** 接続ソケット. **/
	private Socket socket = null;

	/** インプットストリーム. **/
	private InputStream inputStream = null;

	/** アウトプットストリーム. **/
	private OutputStream outputStream = null;

	/** 通信更新時間を設定します. **/
	private long updateTime = -1L;

	/**
	 * コンストラクタ.
	 */
	private SingleClientConnector() {
	}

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
	public SingleClientConnector(final byte[] headerBinary, final InetAddress addr, final int port, int timeout)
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
		// Only stores the parameters; no connection is made until the first sendReceive.
		this.headerBinary = headerBinary;
		this.addr = addr;
		this.port = port;
		this.timeout = timeout;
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
	public void close() {
		// ソケットクローズ.
		destroySocket();
		// パラメータをクリア.
		addr = null;
		port = -1;
		timeout = -1;
		// Clearing headerBinary is what isClosed tests, and it makes any later connectSocket throw
		// IOException.
		headerBinary = null;
		socket = null;
		inputStream = null;
		outputStream = null;
	}

	/**
	 * {@link InetAddress}を取得.
	 *
	 * @return {@link InetAddress}が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public InetAddress getInetAddress() throws Exception {
		return addr;
	}

	/**
	 * ポート番号を取得.
	 *
	 * @return int ポート番号が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public int getPort() throws Exception {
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
	public byte[] sendReceive(final byte[] binary) throws Exception {
		if (binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 最大2回接続＆切断試行.
		ExpireConnectException expireException = null;
		byte[] ret = null;
		// Two attempts are made. A reply stream that ends before the length field arrives is taken
		// as a stale connection, which is closed and retried once on a new socket; any other
		// exception closes the socket and is rethrown at once.
		for(int i = 0; i < 2; i ++) {
			try {
				// 接続動作（必要であれば）
				reconnect(false);
				// 接続を切らないように処理されます.
				setUpdateTime(Long.MAX_VALUE);
				final OutputStream out = this.outputStream;
				// ヘッダ送信.
				out.write(headerBinary);
				// 送信データ情報送信.
				out.write(ConvertParam.convertInt(binary.length + headerBinary.length + 4));
				// 送信結果を送信.
				out.write(binary);
				out.flush();
				// 受信結果を設定.
				ret = this.receive();
				// 更新時間を復旧.
				updateTime();
				// Clears an exception kept from a failed first attempt, so a successful retry
				// returns normally.
				expireException = null;
				break;
			} catch(ExpireConnectException eie) {
				destroySocket();
				expireException = eie;
			} catch(Exception e) {
				destroySocket();
				throw e;
			}
		}
		if (expireException != null) {
			destroySocket();
			throw expireException;
		}
		return ret;
	}

	/**
	 * クローズ済みかチェック.
	 *
	 * @return [true]の場合、クローズされています.
	 */
	public boolean isClosed() {
		if(headerBinary == null) {
			return true;
		}
		return false;
	}

	/**
	 * 再接続動作.
	 * <br>
	 * 前回通信に切断されていた場合などに行われます.
	 *
	 * @param mode
	 *            trueの場合、ローカルホスト接続では接続しなおされます.
	 * @exception Exception
	 *                例外.
	 */
	private void reconnect(boolean mode) throws Exception {
		if(mode) {
			if(isDisconnection()) {
				connectSocket();
			} else if(LOCAL_HOST.equals(addr.getHostAddress())) {
				connectSocket();
			}
		} else {
			if(isDisconnection()) {
				connectSocket();
			}
		}
	}

	/*
	 * 切断していたらtrueを返します.
	 * <br>
	 * 切断していたらtrueが返り、再接続動作が行われます.
	 * <br>
	 */
	protected boolean isDisconnection() {
		boolean ret = false;
		try {
			// 通信更新時間を取得.
			long time = getUpdateTime();
			// -1 is the value destroySocket leaves, so a destroyed or never-opened connection
			// always reconnects.
			if(time <= -1L) {
				destroySocket();
				ret = true;
			}
			// ソケットが利用できる状態か、既に破棄されてるか.
			else if(!(socket != null && socket.isBound() && !socket.isClosed())) {
				destroySocket();
				ret = true;
			}
			// 通信更新時間が無限（Long.MAX_VALUE）の場合は接続したままにします.
			//　送受信が連続して連続しまくってるなどの場合に用います.
			else if(time == Long.MAX_VALUE) {
				// 接続状態をそのままにします.
			}
			// 更新時間から、接続を切らないように期間を定めます.
			// 規定時間を超えていた場合は、接続切らないといけません.
			else if(System.currentTimeMillis() >= time + SESSION_TIMEOUT) {
				// A socket idle for 30 s or longer is closed; the MAX_VALUE branch comes before
				// this sum because adding to MAX_VALUE would overflow.
				destroySocket();
				ret = true;
			}
		} catch (Exception e) {
			destroySocket();
			ret = true;
		}
		return ret;
	}

	/**
	 * 受信処理.
	 *
	 * @return byte[] 受信結果のバイナリが返されます.
	 * @exception Exception
	 *                例外.
	 */
	private byte[] receive() throws Exception {
		if (socket == null || socket.isClosed()) {
			destroySocket();
			throw new IOException("接続は既に破棄されています");
		}
		// ヘッダバイナリ長.
		final int headerLen = headerBinary.length;
		int len = -1;
		// バイナリバッファ.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		final InputStream in = inputStream;

		try {
			if (socket.isClosed()) {
				bs.close();
				bs = null;
				return null;
			}
			byte[] ret = null;
			// ヘッダの後の4バイトは受信バイナリ長.
			int cnt = 0;
			int n;
			// Bytes are read one at a time into bs, and the first headerLen + 4 of them are
			// checked and decoded before the body is counted. With a 3-byte header and a decoded
			// length of 20, the header is checked at byte 7 and the loop stops at byte 20,
			// returning all 20 bytes including the header and length field.
			while ((n = in.read()) > -1) {
				// 受信バイナリを書き込み.
				bs.write(n);
				cnt++;
				if (len <= -1) {
					// ４バイト + ヘッダバイナリ長 を受信するまではループ.
					if (cnt < headerLen + 4) {
						continue;
					}
					// 受信バイナリ中のバイナリ長を取得.
					final byte[] bin = bs.toByteArray();
					for (int i = 0; i < headerLen; i++) {
						if (headerBinary[i] != bin[i]) {
							// ヘッダが一致しない場合.
							throw new ConnectorNotHeaderException("通信ヘッダは不正です");
						}
					}
					len = ConvertParam.convertInt(headerLen, bin);
					// A length of zero or less, or of 32 MiB and above, closes the connection
					// instead of buffering the data.
					if (len <= 0 || len >= MAX_BYTE) {
						destroySocket();
						bs.close();
						bs = null;
						throw new IOException("最大サイズを越した受信データを検知しました");
					}
					continue;
					// 受信開始しているとき.
				} else if (cnt < len) {
					// 受信が終わってない場合.
					continue;
				}
				// 受信が完了した場合.
				ret = bs.toByteArray();
				break;
			}
			// If the stream ended before any length was decoded, this exception triggers the retry
			// in sendReceive. If it ended after the length was decoded, an IOException is thrown
			// without a retry.
			if (len <= -1) {
				// 受信エラーの場合.
				throw new ExpireConnectException("通信は切断されています");
			} else if (ret == null) {
				// 受信途中で切断された場合.
				throw new IOException("受信途中で通信は切断されています");
			}
			return ret;
		} catch(ConnectorNotHeaderException ch) {
			// Every failure path closes the socket, so the next call starts from a fresh connect.
			destroySocket();
			throw ch;
		} catch(ExpireConnectException ce) {
			destroySocket();
			throw ce;
		} catch (Exception e) {
			destroySocket();
			throw e;
		} finally {
			if (bs != null) {
				try {
					bs.close();
				} catch (Exception e) {
				}
			}
			bs = null;
		}
	}

	/**
	 * 接続.
	 *
	 * @exception Exception
	 *                例外.
	 */
	private void connectSocket() throws Exception {
		if (isClosed()) {
			// 既にクローズされている場合.
			throw new IOException("オブジェクトは既にクローズされています");
		}

		// 既に接続済みの場合は破棄.
		destroySocket();

		// 新しく接続.
		Socket socket = null;

		// The Socket constructor connects immediately. setSoTimeout bounds each read in receive,
		// and a read timeout arrives as SocketTimeoutException, an IOException, so sendReceive
		// rethrows it without a retry.
		socket = new Socket(addr, port);
		socket.setSendBufferSize(BUFFER);
		socket.setReceiveBufferSize(BUFFER);
		socket.setKeepAlive(true);
		socket.setTcpNoDelay(true);
		socket.setReuseAddress(true);
		socket.setSoLinger(true, LINGER_TIME);
		socket.setSoTimeout(timeout);
		this.socket = socket;

		this.inputStream = new BufferedInputStream(socket.getInputStream());
		this.outputStream = new BufferedOutputStream(socket.getOutputStream());
		// 通信更新時間を設定.
		this.updateTime();
	}

	/**
	 * ソケットクローズ.
	 */
	protected void destroySocket() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		if (outputStream != null) {
			try {
				// Flush errors on a broken connection are ignored, so the close steps below still
				// run.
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
		this.socket = null;
		this.inputStream = null;
		this.outputStream = null;
		// Resetting to -1 makes isDisconnection report true, which forces connectSocket on the
		// next exchange.
		setUpdateTime(-1L);
	}

	/**
	 * 通信更新時間を設定.
	 *
	 * @param t
	 *            更新時間を設定します.
	 */
	private synchronized void setUpdateTime(long t) {
		updateTime = t;
	}

	/**
	 * 通信更新時間を現在の時間に設定.
	 */
	private synchronized void updateTime() {
		updateTime = System.currentTimeMillis();
	}

	/**
	 * 通信更新時間を取得.
	 *
	 * @return long 更新時間が返されます.
	 */
	private synchronized long getUpdateTime() {
		return updateTime;
	}

}
