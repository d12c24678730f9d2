/*
 * Chooses a format parser for a subtitle file, starts it, and then serves the cues active at a
 * playback time for each selected track. loadSubtitle picks the parser from the file's first line,
 * or failing that its extension, and starts an asynchronous load with the charset from settings.
 * An unrecognised file reports -1 through the listener. Once the parser has data, parseTracks
 * turns it into numbered tracks, and getSubtitles binary-searches each selected track.
 */
package com.module.videoplayer.log;

import android.content.Context;
import android.util.SparseArray;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.config.SettingsPrefs;
import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.listener.SubtitleListener;
import com.module.videoplayer.parser.AssParser;
import com.module.videoplayer.parser.RtParser;
import com.module.videoplayer.parser.SmiParser;
import com.module.videoplayer.parser.SrtParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SubtitleParser {
	///////////////////////////////////////////////////////////
	// VARIABLES
	///////////////////////////////////////////////////////////
	private Context context = null;
	private com.module.videoplayer.parser.SubtitleParser parser = null;
	private SubtitleData subtitleData = null;
	/**
	 * Maps a track number to its cue list. For the binary search in getSubtitles to work, each
	 * list has to be sorted by start time with non-overlapping cues.
	 */
	private SparseArray<ArrayList<SubtitleItemData>> subtitlesByTrack = null;
	private ArrayList<Integer> selectedTracks = null;
	/**
	 * Serves as both the reused search key and the no-cue placeholder. Every getSubtitles call
	 * overwrites its start time, so the same object appears wherever a track has no cue at that
	 * time.
	 */
	private SubtitleItemData emptySubtitle = null;
	private SubtitleListener callback = null;

	///////////////////////////////////////////////////////////
	// CONSTRUCTORS
	///////////////////////////////////////////////////////////
	public SubtitleParser(Context ctx, SubtitleListener listener) {
		context = ctx;
		callback = listener;
		emptySubtitle = new SubtitleItemData();
	}

	///////////////////////////////////////////////////////////
	// MAIN
	///////////////////////////////////////////////////////////
	public void loadSubtitle(String path) {
		int result = selectParser(path);

		if (result >= 0 && parser != null) {
			int mode = SettingsPrefs.getSubtitleEncoding(context);
			// The saved encoding setting is an index into this resource array, so it has to be
			// within the array's bounds.
			String[] charset = context.getResources().getStringArray(R.array.encoding_charset_values);
			parser.loadAsync(path, charset[mode]);
		} else {
			if (callback != null) {
				callback.onSelect(-1);
			}
		}
	}

	public int parseTracks() {
		int result = 0;
		int size = 0;

		// Throws NullPointerException when no parser was selected, and a null result from getData
		// gives -3.
		subtitleData = parser.getData();

		if (subtitleData == null) {
			// nothing was parsed
			result = -3;
		} else {
			// create new list
			subtitlesByTrack = new SparseArray<ArrayList<SubtitleItemData>>();
			selectedTracks = new ArrayList<Integer>();

			size = subtitleData.getLanguageCount();
			VideoUtils.logInfo("[doneParsing] LANG_SIZE = " + size);

			// by language
			if (size > 1) {
				for (int i = 0; i < size; i++) {
					subtitlesByTrack.put(i, subtitleData.getSubtitlesFor(subtitleData.getLanguageName(i)));
					selectedTracks.add(i);
				}
			}
			// default
			else if (size >= 0) {
				subtitlesByTrack.put(0, subtitleData.getSubtitles());
				selectedTracks.add(0);
			} else {
				result = -4;
			}
		}

		return result;
	}

	public int getTrackCount() {
		int size = 0;

		if (subtitleData != null) {
			size = subtitleData.getLanguageCount();
		}

		return size;
	}

	public ArrayList<String> getLanguageNames() {
		ArrayList<String> list = null;

		if (subtitleData != null) {
			list = subtitleData.getLanguageNames();
		}

		return list;
	}

	public int setSelectedTracks(ArrayList<Integer> list) {
		boolean canContinue = true;

		selectedTracks = list;

		if (selectedTracks == null) {
			canContinue = false;
		}

		if (canContinue) {
			return 0;
		}

		return -1;
	}

	public ArrayList<SubtitleItemData> getSubtitles(int time) {
		if (subtitlesByTrack == null) {
			return null;
		}

		// Example: with cues at 0-1000 and 2000-3000 ms, time 2500 matches the second cue. Time
		// 1500 falls in a gap, so binarySearch returns a negative index and the placeholder is
		// added instead.
		emptySubtitle.setStartTime(time);

		// get subtitles for the selected tracks.
		SubtitleItemData subtitle = null;
		ArrayList<SubtitleItemData> list = new ArrayList<SubtitleItemData>();
		if (selectedTracks != null) {
			// Adds one entry per selected track, in selection order. A track number absent from
			// subtitlesByTrack also yields the placeholder.
			for (int i = 0; i < selectedTracks.size(); i++) {
				ArrayList<SubtitleItemData> result = subtitlesByTrack.get(selectedTracks.get(i));
				if (result == null) {
					list.add(emptySubtitle);
				} else {
					int idx = Collections.binarySearch(result, emptySubtitle, new SubtitleComparator());
					if (idx < 0) {
						list.add(emptySubtitle);
					} else {
						subtitle = result.get(idx);
						list.add(subtitle);
					}
				}
			}
		}

		return list;
	}

	///////////////////////////////////////////////////////////
	// FUNCTIONS
	///////////////////////////////////////////////////////////
	private int selectParser(final String path) {
		boolean canContinue = true;
		File file = new File(path);

		try {
			BufferedReader fin = new BufferedReader(new FileReader(file));

			// skip leading non-ASCII characters (e.g. a byte order mark)
			int skip = 0;
			// read returns decoded characters, so each leading character above 128 is counted. The
			// first character at or below 128, or -1 at end of file, stops the loop without being
			// counted, which is why the second reader skips only the counted ones.
			while (fin.read() > 128) {
				++skip;
			}

			fin.close();

			inspect_file: {
				fin = new BufferedReader(new FileReader(file));
				fin.skip(skip);
				// On an empty file readLine returns null. The resulting exception, thrown once the
				// reader is closed, is caught and the extension check takes over.
				String line = fin.readLine();
				fin.close();
				line = line.trim();
				VideoUtils.logInfo("[setParser] FIRST_LINE = " + line);

				// "[Script Info]" opens an ASS/SSA file, "<SAMI>" opens a SAMI file, and "1" is
				// the first cue number of an SRT file.
				if ("[Script Info]".equalsIgnoreCase(line)) {
					parser = new AssParser();
					break inspect_file;
				}

				if ("<SAMI>".equalsIgnoreCase(line)) {
					parser = new SmiParser();
					break inspect_file;
				}

				if ("1".equalsIgnoreCase(line)) {
					parser = new SrtParser();
					break inspect_file;
				}

				canContinue = false;
			}
		} catch (Exception e) {
			VideoUtils.logError("[setParser] Exception = " + e);
			canContinue = false;
		}

		if (canContinue) {
			parser.setListener(callback);
		} else {
			// This runs when the first line matched nothing or reading failed. The comparisons
			// ignore case, and RT files are recognised only here.
			String ext = PathUtils.getExtension(path);
			canContinue = true;

			// checks file extension
			inspect_ext: {
				if (ext.equalsIgnoreCase("ASS") || ext.equalsIgnoreCase("SSA")) {
					parser = new AssParser();
					break inspect_ext;
				}

				if (ext.equalsIgnoreCase("SMI")) {
					parser = new SmiParser();
					break inspect_ext;
				}

				if (ext.equalsIgnoreCase("SRT")) {
					parser = new SrtParser();
					break inspect_ext;
				}

				if (ext.equalsIgnoreCase("RT")) {
					parser = new RtParser();
					break inspect_ext;
				}

				canContinue = false;
			}

			if (canContinue) {
				parser.setListener(callback);
			}
		}

		return canContinue ? 0 : -1;
	}

	public void addSubtitle(int index, SubtitleItemData item) {
		try {
			// An item that contains already finds in the list is not added again, and an index
			// without a list is ignored. If the map is missing because initTracks was never
			// called, the NullPointerException is caught and logged.
			ArrayList<SubtitleItemData> list = subtitlesByTrack.get(index);
			if (list != null) {
				if (!list.contains(item)) {
					list.add(item);
				}
			}
		} catch (NullPointerException e) {
			VideoUtils.logError("[setParser] Exception = " + e);
		}
	}

	public int initTracks(ArrayList<Integer> tracks) {
		// Replaces all tracks with empty lists for the given numbers. Returns -1 for an empty
		// list, and a null list throws.
		subtitlesByTrack = new SparseArray<ArrayList<SubtitleItemData>>();

		if (tracks.size() > 0) {
			int size = tracks.size();
			for (int i = 0; i < size; i++) {
				subtitlesByTrack.put(tracks.get(i), new ArrayList<SubtitleItemData>());
			}

			return 0;
		}

		return -1;
	}

	///////////////////////////////////////////////////////////
	// INNER CLASS
	///////////////////////////////////////////////////////////
	private class SubtitleComparator implements Comparator {
		@Override
		public int compare(Object first, Object second) {
			return compareByTime((SubtitleItemData) first, (SubtitleItemData) second);
		}

		public int compareByTime(SubtitleItemData current, SubtitleItemData pattern) {
			// Returns 0 when the key's time lies within the cue; a cue wholly before the time
			// compares as less, and one wholly after as greater. Example: cue 2000-3000 gives 0
			// against time 2500 and -1 against time 3500.
			if (current.getStartTime() < pattern.getStartTime() && current.getEndTime() < pattern.getStartTime()) {
				return -1;
			} else if (current.getStartTime() > pattern.getStartTime() && current.getEndTime() > pattern.getStartTime()) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
