package org.seltanex.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * コンフィグ情報.
 *
 * セクションとキー毎に、値を格納順で保持.
 */
public class Config {

	// セクション毎のキーと値.
	private final Map<String, Map<String, List<String>>> sections = new HashMap<String, Map<String, List<String>>>();

	/**
	 * 値を追加.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @param value
	 *            値を設定します.
	 */
	public void put(final String section, final String key, final String value) {
		Map<String, List<String>> keys = sections.get(section);
		if (keys == null) {
			keys = new HashMap<String, List<String>>();
			sections.put(section, keys);
		}
		List<String> values = keys.get(key);
		if (values == null) {
			values = new ArrayList<String>();
			keys.put(key, values);
		}
		values.add(value);
	}

	/**
	 * 値を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @return List<String> 格納順の値が返されます.存在しない場合は[null].
	 */
	public List<String> get(final String section, final String key) {
		final Map<String, List<String>> keys = sections.get(section);
		return (keys == null) ? null : keys.get(key);
	}
}
