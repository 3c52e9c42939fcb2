package org.seltanex.util;

import java.nio.ByteBuffer;

/**
 * 同期型のバイナリ配列クラス.
 */
public class SyncArrayBinary extends ArrayBinary {

	/**
	 * コンストラクタ.
	 */
	public SyncArrayBinary() {
		super();
	}

	/**
	 * コンストラクタ.
	 *
	 * @param len
	 *            キャパシティを設定します.
	 */
	public SyncArrayBinary(final int len) {
		super(len);
	}

	/**
	 * デストラクタ.
	 *
	 * @exception Exception
	 *                例外.
	 */
	@Override
	protected void finalize() throws Exception {
		// finalize is not synchronized. It runs once the object is unreachable, so no other thread
		// can hold the lock.
		super.finalize();
	}

	/**
	 * 破棄処理.
	 */
	@Override
	public synchronized void destroy() {
		// Every override locks this instance and delegates to ArrayBinary, so each single call is
		// atomic. A sequence such as length() followed by getBinary(len) needs the caller to hold
		// synchronized(this) around both calls.
		super.destroy();
	}

	/**
	 * データをリセット.
	 */
	@Override
	public synchronized void reset() {
		super.reset();
	}

	/**
	 * データを書き込み.
	 *
	 * @param buf
	 *            対象の情報を設定します.
	 */
	@Override
	public synchronized void write(final int buf) throws Exception {
		super.write(buf);
	}

	/**
	 * データを書き込み.
	 *
	 * @param bin
	 *            対象のbyte値を設定します.
	 */
	@Override
	public synchronized void write(final byte[] bin) throws Exception {
		super.write(bin);
	}

	/**
	 * データを書き込み.
	 *
	 * @param bin
	 *            対象のbyte値を設定します.
	 * @param len
	 *            対象のbinaryの長さを設定します.
	 */
	@Override
	public synchronized void write(final byte[] bin, final int len)
			throws Exception {
		super.write(bin, len);
	}

	/**
	 * データを書き込み.
	 *
	 * @param bin
	 *            対象のバッファを設定します.
	 */
	@Override
	public synchronized void write(final ByteBuffer bin) throws Exception {
		super.write(bin);
	}

	/**
	 * データを取得.
	 *
	 * @param no
	 *            位置を設定します.
	 * @return byte 対象の値が返されます.
	 */
	@Override
	public synchronized byte getByte(final int no) {
		return super.getByte(no);
	}

	/**
	 * データを取得.
	 *
	 * @return byte[] データが返されます.
	 */
	@Override
	public synchronized byte[] getRawBinary() {
		return super.getRawBinary();
	}

	/**
	 * データを取得.
	 *
	 * @return byte[] データが返されます.
	 */
	@Override
	public synchronized byte[] getBinary() {
		return super.getBinary();
	}

	/**
	 * データを取得.
	 *
	 * @param len
	 *            取得サイズを設定します.
	 * @return byte[] データが返されます.
	 */
	@Override
	public synchronized byte[] getBinary(final int len) {
		return super.getBinary(len);
	}

	/**
	 * 長さを取得.
	 *
	 * @return int 長さが返されます.
	 */
	@Override
	public synchronized int length() {
		return super.length();
	}
}
