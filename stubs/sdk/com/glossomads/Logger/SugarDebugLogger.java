// Stand-in for the GlossomAds SDK's (com.glossomads) debug logger, which no registry serves: it writes to the Android
// log at debug level.
package com.glossomads.Logger;

import android.util.Log;

public class SugarDebugLogger {
	public static void w(String tag, String msg) {
		Log.d(tag, msg);
	}
}
