/*
 * Reads an SRT subtitle file line by line with a three-state machine (order number, timecode,
 * text) and turns each cue into a SubtitleItemData with start and end times in milliseconds and
 * its text lines joined by "<BR>". parse appends to the shared items list and sorts it, while
 * getData attaches that list to the track, so parse must run before getData. Calling parse again
 * adds to the same list. parse returns 0 on success and -1, -2 or -3 for an unsupported encoding,
 * a missing file or a read error.
 */
package com.module.videoplayer.parser;

import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.log.SubtitleData;
import com.module.videoplayer.log.VideoUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字幕解析
 */
public class SrtParser extends SubtitleParser {
	// parse state
	private static final int SIGN_READ_ORDER = 100;
	private static final int SIGN_READ_TIMECODE = 101;
	private static final int SIGN_READ_TEXT = 102;

	/**
	 * Each of the eight groups captures one number: "00:01:02,500 --> 00:01:04,000" gives groups
	 * 1-4 as 0, 1, 2, 500 and groups 5-8 as 0, 1, 4, 0.
	 */
	private static final Pattern TIMECODE_PATTERN = Pattern.compile("(?:(\\d+):)+" + "(?:(\\d+):)+" + "(?:(\\d+),)+" + "(?:(\\d+)\\s-->\\s)+" + "(?:(\\d+):)+" + "(?:(\\d+):)+" + "(?:(\\d+),)+" + "(?:(\\d+))+", Pattern.DOTALL);
	private SubtitleData track = null;
	private ArrayList<SubtitleItemData> items = null;

	public SrtParser() {
		track = new SubtitleData("SRT");
		items = new ArrayList<SubtitleItemData>();
	}

	@Override
	public SubtitleData getData() {
		VideoUtils.logInfo("[ParserSrt][getSubtitle]");
		track.setDefaultSubtitles(items);
		return track;
	}

	@Override
	public int parse(String path, String encode) {
		BufferedReader reader = null;
		String text = "";
		int startTime = 0, endTime = 0;
		int sign = SIGN_READ_ORDER;

		try {
			if (encode.equals("AUTO")) {
				encode = detectEncoding(path);
			}
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), encode));
			String line = null;
			// A cue still open when the file ends goes round once more with a null line.
			while ((line = reader.readLine()) != null || sign == SIGN_READ_TEXT) {
				// empty line or null ends the current item
				if (line == null || line.length() == 0) {
					// remove last <BR>
					int index = text.lastIndexOf("<BR>");
					if (index > 0) {
						text = text.substring(0, index);
					}
					// A blank line closes a cue in any state, so each extra blank line between
					// cues also adds an item with empty text and zero times.
					SubtitleItemData subItem = new SubtitleItemData();
					subItem.setStartTime(startTime);
					subItem.setEndTime(endTime);
					subItem.setText(text);
					items.add(subItem);
					text = "";
					sign = SIGN_READ_ORDER;
					startTime = endTime = 0;
					continue;
				}

				switch (sign) {
				case SIGN_READ_ORDER:
					// strip the UTF-8 BOM
					if (line.startsWith("\ufeff")) {
						line = line.substring(1);
					}
					try {
						// Lines that are not whole integers are skipped, and the state stays on
						// the order number until one appears.
						Integer.parseInt(line);
						sign = SIGN_READ_TIMECODE;
					} catch (NumberFormatException e) {
						// not an order number, keep looking
					}
					break;
				case SIGN_READ_TIMECODE:
					Matcher matcher = TIMECODE_PATTERN.matcher(line);
					while (matcher.find()) {
						try {
							// Hours, minutes, seconds and milliseconds are folded into
							// milliseconds, so 0:01:02,500 gives 60000 + 2000 + 500 = 62500.
							startTime = Integer.parseInt(matcher.group(1)) * 60 * 60 * 1000 + Integer.parseInt(matcher.group(2)) * 60 * 1000 + Integer.parseInt(matcher.group(3)) * 1000 + Integer.parseInt(matcher.group(4));
							endTime = Integer.parseInt(matcher.group(5)) * 60 * 60 * 1000 + Integer.parseInt(matcher.group(6)) * 60 * 1000 + Integer.parseInt(matcher.group(7)) * 1000 + Integer.parseInt(matcher.group(8));
						} catch (NumberFormatException e) {
							// Ignore
							startTime = endTime = 0;
						}
					}
					// The state moves to text even when the line has no timecode, and then the cue
					// keeps times of 0.
					sign = SIGN_READ_TEXT;
					break;
				case SIGN_READ_TEXT:
					// Every text line gets a trailing "<BR>", and the last one is cut off when the
					// cue closes.
					text = text + line + "<BR>";
					break;
				default:
					break;
				}
			}

			sortSubtitles(items);
			return 0;
		} catch (UnsupportedEncodingException e) {
			return -1;
		} catch (FileNotFoundException e) {
			return -2;
		} catch (IOException e) {
			return -3;
		} finally {
			// The reader is closed on every return path, and an error raised while closing is
			// ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
