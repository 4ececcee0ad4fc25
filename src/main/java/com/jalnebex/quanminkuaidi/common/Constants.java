package com.jalnebex.quanminkuaidi.common;

import android.content.Context;

import java.io.File;

public class Constants {

	/**
	 * The app's writable storage folder: external files when mounted, else internal files.
	 */
	public static String getStoreDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
