package org.seltanex.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * バイナリ配列クラス.
 */
public class ArrayBinary {

	/** デフォルトキャパシティ. **/
	private static final int DEF_LENGTH = 512;

	/** バイナリ. **/
	private byte[] binary = null;

	/** 書き込み長. **/
	private int length = 0;

	/**
	 * コンストラクタ.
	 */
	public ArrayBinary() {
		this(DEF_LENGTH);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param len
	 *            キャパシティを設定します.
	 */
	public ArrayBinary(final int len) {
		if (len <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		binary = new byte[len];
	}

	/**
	 * デストラクタ.
	 *
	 * @exception Exception
	 *                例外.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄処理.
	 */
	public void destroy() {
		binary = null;
		length = 0;
	}

	/**
	 * データをリセット.
	 */
	public void reset() {
		length = 0;
	}

	/**
	 * データを書き込み.
	 *
	 * @param buf
	 *            対象の情報を設定します.
	 */
	public void write(final int buf) throws Exception {
		capacity(1);
		binary[length++] = (byte) buf;
	}

	/**
	 * データを書き込み.
	 *
	 * @param bin
	 *            対象のbyte値を設定します.
	 */
	public void write(final byte[] bin) throws Exception {
		write(bin, bin.length);
	}

	/**
	 * データを書き込み.
	 *
	 * @param bin
	 *            対象のbyte値を設定します.
	 * @param len
	 *            対象のbinaryの長さを設定します.
	 */
	public void write(final byte[] bin, final int len) throws Exception {
		if (bin == null || len < 0 || len > bin.length) {
			throw new IllegalArgumentException("引数は不正です");
		}
		capacity(len);
		System.arraycopy(bin, 0, binary, length, len);
		length += len;
	}

	/**
	 * データを書き込み.
	 *
	 * @param bin
	 *            対象のバッファを設定します.
	 */
	public void write(final ByteBuffer bin) throws Exception {
		final int len = bin.remaining();
		capacity(len);
		bin.get(binary, length, len);
		length += len;
	}

	/**
	 * データを取得.
	 *
	 * @param no
	 *            位置を設定します.
	 * @return byte 対象の値が返されます.
	 */
	public byte getByte(final int no) {
		if (no < 0 || no >= length) {
			throw new IllegalArgumentException("引数は不正です");
		}
		return binary[no];
	}

	/**
	 * データを取得.
	 *
	 * @return byte[] データが返されます.
	 */
	public byte[] getRawBinary() {
		return binary;
	}

	/**
	 * データを取得.
	 *
	 * @return byte[] データが返されます.
	 */
	public byte[] getBinary() {
		return getBinary(length);
	}

	/**
	 * データを取得.
	 *
	 * @param len
	 *            取得サイズを設定します.
	 * @return byte[] データが返されます.
	 */
	public byte[] getBinary(final int len) {
		if (len < 0 || len > length) {
			throw new IllegalArgumentException("引数は不正です");
		}
		return Arrays.copyOf(binary, len);
	}

	/**
	 * 長さを取得.
	 *
	 * @return int 長さが返されます.
	 */
	public int length() {
		return length;
	}

	/**
	 * 追加分のキャパシティを確保.
	 *
	 * @param len
	 *            追加するサイズを設定します.
	 */
	private void capacity(final int len) {
		final int need = length + len;
		if (binary == null) {
			binary = new byte[Math.max(need, DEF_LENGTH)];
		} else if (need > binary.length) {
			binary = Arrays.copyOf(binary, Math.max(need, binary.length * 2));
		}
	}
}
