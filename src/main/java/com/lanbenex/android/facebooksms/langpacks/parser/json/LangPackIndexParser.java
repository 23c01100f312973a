/*
 * Parses the language pack index from JSON into a LangPacksIndex. The whole reader is read into a
 * string, each langPacks entry becomes a LangPackDetails in array order, and any JSON error
 * becomes an IOException.
 */
package com.lanbenex.android.facebooksms.langpacks.parser.json;

import com.lanbenex.android.facebooksms.langpacks.dto.LangPackDetails;
import com.lanbenex.android.facebooksms.langpacks.dto.LangPacksIndex;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON index:
 * {"minAppVersion":1,"langPacks":[{"langCode":"en","name":"English","version":2,"minAppVersion":1,"path":"lang-en.xml"}]}
 */
public class LangPackIndexParser {

	public LangPacksIndex readIndex(Reader reader) throws IOException {
		try {
			// The reader is consumed but not closed; the caller keeps it.
			JSONObject index = new JSONObject(IOUtils.toString(reader));
			JSONArray packs = index.getJSONArray("langPacks");
			List<LangPackDetails> langPacks = new ArrayList<LangPackDetails>();
			for (int i = 0; i < packs.length(); i++) {
				JSONObject pack = packs.getJSONObject(i);
				// All five keys are required: one missing or mistyped field in any entry aborts
				// the whole index.
				langPacks.add(new LangPackDetails(pack.getString("langCode"), pack.getString("name"),
						pack.getInt("version"), pack.getInt("minAppVersion"), pack.getString("path")));
			}
			return new LangPacksIndex(index.getInt("minAppVersion"), langPacks);
		} catch (JSONException e) {
			throw new IOException("Invalid language pack index: " + e.getMessage(), e);
		}
	}
}
