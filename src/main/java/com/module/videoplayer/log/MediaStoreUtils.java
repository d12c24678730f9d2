package com.module.videoplayer.log;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;

public class MediaStoreUtils {
	///////////////////////////////////////////////////////////
	// AUDIO
	///////////////////////////////////////////////////////////
	public static void deleteAudio(Context context, String where, String[] selectionArgs) {
		ContentResolver resolver = context.getContentResolver();

		try {
			// UnsupportedOperationException and SecurityException (no entry the app may delete)
			// are logged and swallowed, and any other exception propagates to the caller.
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
		} catch (UnsupportedOperationException | SecurityException e) {
			VideoUtils.logError("[MediaStoreUtils][delete] UnsupportedOperationException " + e);
		}
	}

	/**
	 * Builds "_data = ? OR _data = ? ..." with one placeholder per path and the paths bound as
	 * arguments. Rows are deleted from the audio table; no paths deletes nothing.
	 */
	public static void deleteByPaths(Context context, String... paths) {
		if (paths.length == 0) return;
		// build a selection matching any of the given paths
		String selection = "";
		String[] selectionArgs = new String[paths.length];

		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			selection += "_data = ?";
			if (i < paths.length - 1) {
				selection += " OR ";
			}
			// String.valueOf turns a null path into the text "null".
			selectionArgs[i] = String.valueOf(path);
		}

		deleteAudio(context, selection, selectionArgs);
	}
}
