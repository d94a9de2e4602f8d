/*
 * Logs each debug message under the caller's tag and again under one shared tag.
 */
package com.obtatec.flashlight;

import android.util.Log;

/**
 * 打印log
 */
public class GnLog {
	private static final boolean DEBUG = true;
	private static final String TAG = "gnFlashLight";

	public static void d(String tag, String msg) {
		if (!DEBUG) {
			return;
		}
		Log.d(tag, msg);
		Log.d(TAG, "--TAG--:" + tag + "--:" + msg);
	}
}
