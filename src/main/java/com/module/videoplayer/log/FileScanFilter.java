/*
 * Decides which entries a directory listing keeps, in one of two modes fixed at construction. With
 * the show-hidden-files setting off, names starting with a dot are dropped in both modes. Mode 1
 * keeps directories outside a few excluded storage paths, and mode 0 keeps regular files whose
 * extension is a key of the supplied map. Any other mode value rejects everything.
 */
package com.module.videoplayer.log;

import android.content.Context;

import com.module.videoplayer.config.SettingsPrefs;
import com.module.videoplayer.data.StorageData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class FileScanFilter implements FileFilter {
	///////////////////////////////////////////////////////////
	// VARIABLES
	///////////////////////////////////////////////////////////
	private Context context = null;
	private HashMap<String, String> extensions = new HashMap<String, String>();
	// 0 = file scan, 1 = folder scan
	private int mode = 0;
	private ArrayList<StorageData> storages = null;

	///////////////////////////////////////////////////////////
	// CONSTRUCTORS
	///////////////////////////////////////////////////////////
	public FileScanFilter(Context cxt, HashMap<String, String> info, int filterMode) {
		context = cxt;
		extensions = info;
		mode = filterMode;
	}

	@Override
	public boolean accept(File file) {
		if (!SettingsPrefs.getShowHiddenFiles(context) && file.getName().startsWith(".")) {
			return false;
		}

		if (mode == 1) {
			if (file.getName().equalsIgnoreCase("external_sd") || file.getName().equalsIgnoreCase("extSdCard")) {
				return false;
			} else if (file.getAbsolutePath().indexOf("/Android/data") > 0) { // /mnt/sdcard/Android/data
				return false;
			} else if (file.getAbsolutePath().indexOf("/Android/obb") > 0) { // /mnt/sdcard/Android/obb
				return false;
			} else if (file.getAbsolutePath().indexOf("/emulated/legacy") > 0) { // /storage/emulated/legacy
				return false;
			} else if (file.isDirectory()) {
				return true;
			}
		} else if (mode == 0) {
			// getExtension lowercases, so "clip.MP4" looks up "mp4" and only lowercase keys can
			// match. A null or empty map rejects every file.
			if (file.isFile() && (extensions != null && extensions.size() > 0)) {
				String ext = PathUtils.getExtension(file.getAbsolutePath());
				if (extensions.get(ext) != null) {
					return true;
				}
			}
		}

		return false;
	}
}
