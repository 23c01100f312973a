/*
 * Reads the index file from stubs/langpacks with LangPackIndexParser and checks the index's
 * minimum app version and every field of one listed pack. It then shows that an index without its
 * pack list makes readIndex throw IOException; fail() runs only if no exception is thrown.
 */
package com.lanbenex.android.langpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanbenex.android.facebooksms.langpacks.dto.LangPackDetails;
import com.lanbenex.android.facebooksms.langpacks.dto.LangPacksIndex;
import com.lanbenex.android.facebooksms.langpacks.parser.json.LangPackIndexParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * The server's index as the downloader reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class LangPackIndexParserTest {

	@Test
	public void indexListsEachPackAndABrokenIndexIsAnIOException() throws Exception {
		// The path is relative to the working directory the tests run in.
		LangPacksIndex index = new LangPackIndexParser().readIndex(new FileReader("stubs/langpacks/index.json"));
		assertEquals(1, index.getMinAppVersion());
		assertEquals(4, index.getLangPacks().size());
		// Position 3 is the fourth entry, so the list keeps the file's order. This pack needs app
		// version 2, while the index itself needs only 1.
		LangPackDetails french = index.getLangPacks().get(3);
		assertEquals("fr", french.getLangCode());
		assertEquals("Français", french.getName());
		assertEquals(1, french.getVersion());
		assertEquals(2, french.getMinAppVersion());
		assertEquals("lang-fr.xml", french.getPath());

		try {
			// Only minAppVersion is present, so the pack list is missing.
			new LangPackIndexParser().readIndex(new StringReader("{\"minAppVersion\":1}"));
			fail();
		} catch (IOException expected) {
		}
	}
}
