/*
 * String helpers that split slash-separated paths on the last '/' or the last '.'; when the
 * separator needed is missing, each returns the input unchanged.
 */
package com.module.videoplayer.log;

public class PathUtils {
	public static String stripExtension(String path) {
		String res = path;

		int idx = res.lastIndexOf(".");
		if (idx > 0) {
			res = res.substring(0, idx);
		}

		return res;
	}

	public static String getFileNameWithoutExtension(String path) {
		String res = path;

		// "/a/b.mp4" gives s = 3 and e = 4, so "b". A dot before the last slash, as in "/a.d/b",
		// makes e < s, and the whole last segment is kept.
		int s = res.lastIndexOf("/") + 1;
		int e = res.lastIndexOf(".");

		if (s > 0) {
			if (e > s) {
				res = res.substring(s, e);
			} else {
				res = res.substring(s);
			}
		}

		return res;
	}

	public static String getFileName(String path) {
		String res = path;

		int idx = res.lastIndexOf("/") + 1;
		if (idx > 0) {
			res = res.substring(idx);
		}

		return res;
	}

	public static String getLastSegment(String path) {
		String res = path;

		int idx = res.lastIndexOf("/") + 1;
		if (idx > 0) {
			res = res.substring(idx);
		}

		return res;
	}

	public static String getParentPath(String path) {
		String res = path;

		int idx = res.lastIndexOf("/");
		// idx > 0 leaves a root-level path such as "/file" unchanged, since cutting at index 0
		// would leave an empty string.
		if (idx > 0) {
			res = res.substring(0, idx);
		}

		return res;
	}

	public static String getExtension(String path) {
		String res = path;

		// "a/Clip.MP4" gives idx 7 and "mp4", while a path ending in a dot gives "".
		int idx = res.lastIndexOf(".") + 1;
		if (idx > 0) {
			res = res.substring(idx, res.length());
			res = res.toLowerCase();
		}

		return res;
	}
}
