/*
 * Holds one parsed subtitle file, either as a single default cue list or as cue lists keyed by
 * language name. A separate ordered list of names gives each language its index.
 */
package com.module.videoplayer.log;

import com.module.videoplayer.data.SubtitleItemData;

import java.util.ArrayList;
import java.util.HashMap;

public class SubtitleData {
	private ArrayList<String> languageNames = null;
	private HashMap<String, ArrayList<SubtitleItemData>> subtitlesByLanguage = null;
	private ArrayList<SubtitleItemData> defaultSubtitles = null;
	private String format = "";

	public SubtitleData(String format) {
		languageNames = null;
		subtitlesByLanguage = null;
		defaultSubtitles = null;
		this.format = format;
	}

	public void setLanguageNames(ArrayList<String> list) {
		languageNames = list;
	}

	public ArrayList<String> getLanguageNames() {
		return languageNames;
	}

	/**
	 * Returns null only when the name list is null or empty; otherwise an index outside the list
	 * throws IndexOutOfBoundsException.
	 */
	public String getLanguageName(int index) {
		String name = null;
		if (languageNames != null && languageNames.size() > 0) {
			name = languageNames.get(index);
		}

		return name;
	}

	public void setDefaultSubtitles(ArrayList<SubtitleItemData> list) {
		defaultSubtitles = list;
	}

	public ArrayList<SubtitleItemData> getSubtitles() {
		// The per-language map wins only when both it and the name list are non-empty, and then
		// the first listed language's cues are returned. Otherwise the default list is returned,
		// which may be null.
		if (subtitlesByLanguage != null && subtitlesByLanguage.size() > 0) {
			if (languageNames != null && languageNames.size() > 0) {
				return subtitlesByLanguage.get(getLanguageName(0));
			}
		}

		return defaultSubtitles;
	}

	public void setSubtitlesByLanguage(HashMap<String, ArrayList<SubtitleItemData>> map) {
		subtitlesByLanguage = map;
	}

	/**
	 * Needs setSubtitlesByLanguage to have been called first, and a language missing from the map
	 * gives null.
	 */
	public ArrayList<SubtitleItemData> getSubtitlesFor(final String lang) {
		return subtitlesByLanguage.get(lang);
	}

	public int getLanguageCount() {
		int size = 0;
		if (languageNames != null) {
			size = languageNames.size();
		}

		return size;
	}
}
