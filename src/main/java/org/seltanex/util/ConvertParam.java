package org.seltanex.util;

/**
 * パラメータ変換.
 */
public class ConvertParam {

	/**
	 * int値をバイナリに変換.
	 *
	 * @param value
	 *            対象の値を設定します.
	 * @return byte[] 4バイトのバイナリ(ビッグエンディアン)が返されます.
	 */
	public static final byte[] convertInt(final int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	/**
	 * バイナリをint値に変換.
	 *
	 * @param offset
	 *            読み込み開始位置を設定します.
	 * @param binary
	 *            対象のバイナリ(ビッグエンディアン)を設定します.
	 * @return int 変換された値が返されます.
	 */
	public static final int convertInt(final int offset, final byte[] binary) {
		return ((binary[offset] & 0xff) << 24) | ((binary[offset + 1] & 0xff) << 16)
				| ((binary[offset + 2] & 0xff) << 8) | (binary[offset + 3] & 0xff);
	}
}
