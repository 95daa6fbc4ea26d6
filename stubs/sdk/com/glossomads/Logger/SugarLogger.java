// Stand-in for the GlossomAds SDK's (com.glossomads) logger, which no registry serves: it writes to the Android log.
package com.glossomads.Logger;

import android.util.Log;

public class SugarLogger {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
