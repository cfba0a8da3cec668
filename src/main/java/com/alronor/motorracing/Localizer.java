package com.alronor.motorracing;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.Locale;

/**
 * Translates the game's English texts into the device language; a text with no entry in the
 * language's table is shown as it is.
 */
public final class Localizer {
	private static Localizer instance;
	private final String language;
	private JsonValue table;

	private Localizer() {
		// Only Vietnamese has its own table; every other device language falls back to English.
		language = "vi".equals(Locale.getDefault().getLanguage()) ? "vi_VN" : "en_US";
		FileHandle file = Gdx.files.internal("data/lang/" + language + ".json");
		// Without the file, table stays null and localize returns every text unchanged.
		if (file.exists())
			table = new JsonReader().parse(file);
	}

	public static Localizer getInstance() {
		if (instance == null)
			instance = new Localizer();
		return instance;
	}

	/** The device language, "vi_VN" or "en_US". */
	public String getLanguage() {
		return language;
	}

	public String localize(String text) {
		return table == null ? text : table.getString(text, text);
	}
}
