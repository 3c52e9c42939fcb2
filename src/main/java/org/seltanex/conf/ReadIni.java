/*
 * Parses Windows-style INI text from a BufferedReader and passes each entry to Config.put(prefix +
 * section, key, value). A single character loop runs over each line and moves between four modes:
 * between entries, inside a [section] name, reading a key, and reading a value. Quote state is
 * also tracked, and ';' or '#' outside quotes starts a comment. A '|' at the end of a line
 * continues the current value on the next non-empty line, and the entry is stored once a line ends
 * without '|', or when input runs out. Errors are raised as IOException with the line and column.
 */
package org.seltanex.conf;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Iniデータ解析.
 *
 * WinのIni形式を参照.
 *
 * json形式とは異なりsectionが存在.
 * なつ、iniでは文字列(json上での"や'で囲う機能)が存在するので、
 * 改行したい場合は[|]を行末に追加することで改行.
 *
 */
public class ReadIni {

	// デフォルトキーワード.
	private static final String DEFAULT_KEY = "default";

	// セクション.
	private static final char SECTION_ST = '[';
	private static final char SECTION_ED = ']';

	// コメント
	private static final String COMMENT_CD = ";#";

	// 次データ.
	private static final String NEXT_LINE_CDSTR = "|";
	/**
	 * '|' outside quotes marks a value that goes on to the next line; inside a section name it is
	 * an error instead.
	 */
	private static final char NEXT_LINE_CD = NEXT_LINE_CDSTR.charAt(0);

	// 次の値.
	private static final char NEXT_VALUE = '=';

	// タブ.
	private static final char TAB_CD = '\t';

	// 空白.
	private static final char SPC_CD = ' ';

	// 全角空白.
	private static final char SPC2_CD = '　';

	// [']コード.
	private static final char SNGL_COTE = '\'';

	// ["]コード.
	private static final char DBL_COTE = '"';

	// [コンフィグ]状態.
	private static final int MODE_NON = 0;
	/**
	 * The mode carries over from one line to the next, so a value continued with '|' resumes in
	 * MODE_VALUE on the following line.
	 */
	private static final int MODE_SECTION = 1;
	private static final int MODE_KEY = 2;
	private static final int MODE_VALUE = 3;

	// コーテの状態.
	private static final int MODE_COTE_NON = 0;
	/**
	 * modeCote is reset at the start of every line, so a quoted string has to close on the line
	 * where it opened.
	 */
	private static final int MODE_COTE_SINGLE = 1;
	private static final int MODE_COTE_DOUBLE = 2;

	/**
	 * iniデータ解析.
	 *
	 * @param config
	 * @param reader
	 * @throws Exception
	 */
	public static final void analisys(Config config, BufferedReader reader)
		throws Exception {
		// An empty prefix means section names reach Config unchanged.
		analisys(config, "", reader);
	}

	/**
	 * iniデータ解析.
	 *
	 * @param config
	 * @param prefix
	 * @param reader
	 * @throws Exception
	 */
	public static final void analisys(Config config, String prefix,
		BufferedReader reader) throws Exception {
		char[] chars = null;
		StringBuilder buf = null;
		String nowSection = null;
		String nowKey = null;
		String nowValue = null;
		String lastKey = null;
		String line = null;
		if(config == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// column is the 1-based position of the last scanned character and is used only in error
		// messages.
		int i, lineNo = 0, len, column = 0, modeCote = 0;

		try {
			int mode = MODE_NON;
			// An '=' with no key in front of it stores under lastKey, which starts as "default"
			// and goes back to it after every section header.
			lastKey = DEFAULT_KEY;
			boolean lastLink = false;
			boolean link;
			for(lineNo = 1;; lineNo++) {
				// 1行読み込み.
				if((line = reader.readLine()) == null) {
					// 読み込み終端の場合.
					if(nowKey == null || modeCote != MODE_COTE_NON) {
						// At end of input, a key can still be pending only if the last line with
						// content ended with '|'. Otherwise nothing is pending and the method just
						// returns. A pending value is stored below rather than dropped.
						if(mode != MODE_SECTION && modeCote == MODE_COTE_NON) {
							return;
						}
						if(mode == MODE_SECTION) {
							throw new IOException("セクション名の終端(" + line
								+ ")が存在しません-(行:" + lineNo + " 列:" + column + " )");
						}
						throw new IOException("コーテーションの終端(" + line
							+ ")が存在しません-(行:" + lineNo + " 列:" + column + " )");
					}
					// 最後のデータを格納.
					nowValue = (buf == null || buf.length() <= 0) ? ""
						: buf.toString();
					buf = null;
					if(nowSection == null) {
						nowSection = "";
					}
					config.put(prefix + nowSection, nowKey, nowValue);
					mode = MODE_NON;
					return;
				}
				// nextCd is the index of the first '|' anywhere on the line, or -1 if there is
				// none. The blank-skipping step compares it with an index that is always at least
				// 1, so -1 never matches.
				int nextCd = line.indexOf(NEXT_LINE_CDSTR);
				// An empty line leaves the mode and lastLink unchanged, so empty lines may sit
				// between a '|' line and its continuation.
				if((len = line.length()) <= 0) {
					continue;
				}
				chars = new char[len];
				line.getChars(0, len, chars, 0);

				// 読み込み.
				link = false;
				for(i = 0, modeCote = MODE_COTE_NON; i < len; i++) {
					column = (i + 1);
					char nowChar = chars[i];
					if(modeCote == MODE_COTE_NON) {
						// コメントコートである場合.
						if(isCode(nowChar, COMMENT_CD)) {
							// ';' or '#' outside quotes ends the line wherever it appears. For
							// example, "k=abc ;note" stores "abc".
							break;
						}
						// 次のデータ行の場合.
						else if(mode != MODE_SECTION && nowChar == NEXT_LINE_CD) {
							// The line stops here and the key and value stay pending, so the
							// end-of-line store below is skipped.
							link = true;
							break;
						}
					}

					// Right after a '|' line, characters are only checked to find where the
					// continuation starts. The first quote in a value, a letter or '[' between
					// entries, or a non-blank value character clears lastLink. Leading blanks
					// before it are ignored.
					if(lastLink == true) {
						// モード:VALUEの場合[']や["]の検出.
						if(mode == MODE_VALUE
							&& (nowChar == SNGL_COTE || nowChar == DBL_COTE)) {
							// 状態をVALUE内部コーテに設定.
							modeCote = (nowChar == SNGL_COTE) ? MODE_COTE_SINGLE
								: MODE_COTE_DOUBLE;
							lastLink = false;
						}
						// NONの場合.
						else if(mode == MODE_NON
							&& ((nowChar >= 'a' && nowChar <= 'z') || (nowChar >= 'A' && nowChar <= 'Z') || nowChar == SECTION_ST)) {
							// 無の場合.
							buf = new StringBuilder();

							// セクション名の場合.
							if(nowChar == SECTION_ST) {
								mode = MODE_SECTION;
							} else {
								mode = MODE_KEY;
								buf.append(nowChar); // 文字のみ格納.
							}
							lastLink = false;
						}
						// VALUE内部の場合.
						else if(mode == MODE_VALUE && nowChar != TAB_CD
							&& nowChar != SPC_CD) {
							// VALUE内部に格納.
							buf.append(nowChar);
							lastLink = false;
						}
					} else {
						switch(mode) {
						case MODE_NON:
							// セクションの場合.
							if(nowChar == SECTION_ST) {
								buf = new StringBuilder();
								mode = MODE_SECTION;
							}
							// キーとして認識出来るコードの場合.
							else if((nowChar >= 'a' && nowChar <= 'z')
								|| (nowChar >= 'A' && nowChar <= 'Z')) {
								// キー情報に格納.
								mode = MODE_KEY;
								buf = new StringBuilder();
								buf.append(nowChar);
							}
							// =コードの場合.
							else if(nowChar == NEXT_VALUE) {
								// キー情報に直前のキー情報をセット.
								nowKey = lastKey;
								// A line starting with '=' reuses the previous key. For example,
								// after "a=1", the line "=2" stores 2 under "a" again; right after
								// a section header it stores under "default".
								mode = MODE_VALUE;
								buf = new StringBuilder();
							}
							// タブ,空白の場合は、読み飛ばし.
							else if(nowChar == TAB_CD || nowChar == SPC_CD
								|| nowChar == SPC2_CD) {
								// 読み飛ばし.
							} else {
								// A key has to start with an ASCII letter, so a digit, '_' or any
								// other character here is a syntax error.
								throw new IOException(
									"シンタックスエラー(" + line + ")が検出されました-(行:"
										+ lineNo + " 列:" + column + " )");
							}
							break;
						case MODE_SECTION:
							// セクション終端.
							if(nowChar == SECTION_ED) {
								// The section name is trimmed, so "[ db ]" becomes "db". Resetting
								// lastKey keeps a following "=value" line from reusing a key from
								// the previous section.
								nowSection = buf.toString().trim();
								lastKey = DEFAULT_KEY;
								buf = null;
								mode = MODE_NON;
							}
							// 次の行とか、ダブルクォートやシングルクォートは不正扱い.
							else if(nowChar == NEXT_LINE_CD
								|| nowChar == SNGL_COTE || nowChar == DBL_COTE) {
								throw new IOException("セクション名内に不正なコードを検出("
									+ line + ")しました-(行:" + lineNo + " 列:"
									+ column + " )");
							}
							// セクションに文字を追加.
							else {
								buf.append(nowChar);
							}
							break;
						case MODE_KEY:
							// キー項目終端.
							if(nowChar == NEXT_VALUE) {
								// The key is trimmed, so "  name  =" gives "name". After the first
								// letter, any character except a quote may appear, blanks
								// included.
								nowKey = buf.toString().trim();
								lastKey = nowKey;
								buf = new StringBuilder();
								mode = MODE_VALUE;
							}
							// 格納する項目や文字として不正なコードの場合は例外.
							else if(nowChar == SNGL_COTE
								|| nowChar == DBL_COTE) {
								throw new IOException("キーコード内に不正なコードを検出("
									+ line + ")しました-(行:" + lineNo + " 列:"
									+ column + " )");
							} else {
								buf.append(nowChar);
							}
							break;
						case MODE_VALUE:
							// Only the kind of quote that opened a string can close it. Inside
							// "..." a ' is kept as text, and the other way round, so "it's" stores
							// it's. The quote marks themselves are never stored, so k="ab"cd
							// stores abcd.
							if(nowChar == SNGL_COTE || nowChar == DBL_COTE) {
								// =============================================================
								// 標準モードでの[']や["]はコーテが始まった場合のみの扱い.
								// =============================================================
								if(modeCote == MODE_COTE_NON) {
									modeCote = (nowChar == SNGL_COTE) ? MODE_COTE_SINGLE
										: MODE_COTE_DOUBLE;
								}
								// ============================================================
								// 現在コーテ中の場合は、[']や["]の一致を走査.
								// ============================================================
								else if(nowChar == SNGL_COTE) {
									if(modeCote == MODE_COTE_DOUBLE) {
										// 普通に処理.
										buf.append(nowChar);
									} else {
										modeCote = MODE_COTE_NON;
									}
								}
								// ============================================================
								// ["]の場合.
								// ============================================================
								else {
									if(modeCote == MODE_COTE_SINGLE) {
										// 普通に処理.
										buf.append(nowChar);
									} else {
										modeCote = MODE_COTE_NON;
									}
								}
							}
							// コーテ内の場合.
							else if(modeCote != MODE_COTE_NON) {
								// 普通に処理.
								buf.append(nowChar);
							}
							// ==================================================================
							// valueの値を切り取るかの処理(コーテ以外).
							// ==================================================================
							else if(buf == null || buf.length() == 0) {
								// 先頭がコーテ以外の場合は、ブランク以外をそのまま格納.
								if(nowChar != TAB_CD && nowChar != SPC_CD) {
									// Leading tabs and spaces of an unquoted value are skipped, so
									// "k =  v" stores "v". The full-width space is not skipped
									// here.
									buf.append(nowChar);
								}
							}

							else if(nowChar == TAB_CD || nowChar == SPC_CD) {
								// 次データ行コードまでブランクのみの場合は、ブランクコードを読み飛ばし.
								// An unquoted blank is dropped only when nothing but blanks lies
								// between it and the first '|'; then i jumps so the next pass reads
								// the '|'. For example, in "k = abc   |" the trailing blanks are
								// skipped and the value continues on the next line. A blank followed
								// by more text on the line (not a comment) is part of the value, so
								// "k=a b" stores "a b".
								int j = i + 1;
								while(j < len && (chars[j] == TAB_CD || chars[j] == SPC_CD)) {
									j++;
								}
								if(j == nextCd) {
									// ブランクコードを読み飛ばし.
									i = nextCd - 1;
								} else if(j < len && !isCode(chars[j], COMMENT_CD)) {
									// valueの値として保持.
									buf.append(nowChar);
								} else {
									// 終端を検出した場合、そのvalueの終端として終了.
									nowValue = (buf == null || buf.length() <= 0) ? ""
										: buf.toString();
									// A run of blanks that reaches the end of the line or a
									// comment ends the value. The trailing blanks are dropped and
									// the buffered text is stored when the line finishes, so
									// "k=abc  " stores "abc".
									mode = MODE_NON;
								}
							}
							// ==================================================================
							// valueの値として保持.
							// ==================================================================
							else {
								// 先頭が文字として保持.
								buf.append(nowChar);
							}
							break;
						} // switch end.
					}
				} // for end.

				// コーテが存在する場合は例外.
				if(modeCote != MODE_COTE_NON) {
					// A '|' inside quotes is literal text and not a continuation, so an unclosed
					// quote always fails at the end of its line.
					throw new IOException("コーテーションの終端(" + line
						+ ")が存在しません-(行:" + lineNo + " 列:" + column + " )");
				}

				// セクションが終端していない場合.
				if(mode == MODE_SECTION) {
					// A section header has to close on its own line.
					throw new IOException("セクション名の終端(" + line
						+ ")が存在しません-(行:" + lineNo + " 列:" + column + " )");
				}
				// 次データ行が存在せず、キーが存在する場合はデータ格納.
				if(link == false && nowKey != null) {
					// 格納.
					nowValue = (buf == null || buf.length() <= 0) ? ""
						: buf.toString();
					// The entry is stored under prefix + section, and entries before any header
					// use section "". With prefix "p." and section "db", for example, the name is
					// "p.db".
					buf = null;
					mode = MODE_NON;
					if(nowSection == null) {
						nowSection = "";
					}
					config.put(prefix + nowSection, nowKey, nowValue);
					// lastKey remembers this key so that a following "=value" line can reuse it.
					lastKey = nowKey;
					nowKey = null;
					nowValue = null;
				}

				// Records whether this line ended with '|', so the next line's first characters
				// are handled as a continuation.
				lastLink = link;
			}

		} catch(Exception e) {
			throw e;
		} finally {
			chars = null;
			buf = null;
			nowSection = null;
			nowKey = null;
			nowValue = null;
			lastKey = null;
			line = null;
		}
	}

	/**
	 * コード一致チェック.
	 *
	 * @param code
	 * @param checks
	 * @return
	 */
	private static final boolean isCode(char code, String checks) {
		// Returns true when code equals any character of checks; with COMMENT_CD this means either
		// ';' or '#'.
		boolean ret = false;
		for(int i = 0, len = checks.length(); i < len; i++) {
			if(code == checks.charAt(i)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

}
