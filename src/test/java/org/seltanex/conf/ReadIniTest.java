/*
 * Tests that the INI reader stores sections and keys with their values in order, and that it
 * handles comments, quotes, continuation lines, lines that add another value, section prefixes and
 * syntax errors.
 */
package org.seltanex.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class ReadIniTest {

	private static Config read(String prefix, String text) throws Exception {
		Config config = new Config();
		ReadIni.analisys(config, prefix, new BufferedReader(new StringReader(text)));
		return config;
	}

	@Test
	public void readsSectionsQuotesCommentsContinuationsAndExtraValues() throws Exception {
		// The input exercises each rule. The quoted value keeps its inner space and loses the #
		// comment. "=two" adds a second value to list. "abc |" followed by "  def" joins into
		// "abcdef". Spaces around = are removed.
		String text = "; comment\n[sec]\nname=\"a b\" # tail\nlist=one\n=two\ntext=abc |\n  def\nfull = a b\n";
		Config config = new Config();
		ReadIni.analisys(config, new BufferedReader(new StringReader(text)));
		assertEquals(Arrays.asList("a b"), config.get("sec", "name"));
		assertEquals(Arrays.asList("one", "two"), config.get("sec", "list"));
		assertEquals(Arrays.asList("abcdef"), config.get("sec", "text"));
		assertEquals(Arrays.asList("a b"), config.get("sec", "full"));
		assertNull(config.get("sec", "comment"));

		// The prefix is put in front of each section name, so the section is stored as p.sec and
		// plain sec stays empty.
		Config prefixed = read("p.", text);
		assertEquals(Arrays.asList("a b"), prefixed.get("p.sec", "name"));
		assertNull(prefixed.get("sec", "name"));
	}

	@Test
	public void storesNoEntryWithoutKeyAndKeepsContinuedLastLine() throws Exception {
		Config config = read("", "[a]\nk=v\n");
		assertEquals(Arrays.asList("v"), config.get("a", "k"));
		assertNull(config.get("a", null));

		// A trailing | on the last line, with no line after it, still stores the text before it.
		config = read("", "[a]\nk=abc |");
		assertEquals(Arrays.asList("abc"), config.get("a", "k"));
	}

	@Test
	public void syntaxErrorNamesTheLine() throws Exception {
		try {
			// The unclosed section header is on the third line, and the error message must give
			// that line number.
			read("", "[a]\nk=v\n[sec\n");
			fail();
		} catch(IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("行:3"));
		}
	}
}
