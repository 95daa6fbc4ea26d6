package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Debug log lines and small device helpers used across the SDK
 * 
 */
public final class DebugLog {

	private DebugLog() {
	}

	/**
	 * Write a debug log line
	 * 
	 * @param msg the message
	 */
	public static void log(String msg) {
		Log.d("appdriver-log", msg);
	}

	/**
	 * Write a debug log line
	 * 
	 * @param msg the message
	 */
	public static void debug(String msg) {
		Log.d("appdriver-log", msg);
	}

	/**
	 * Write an error log line with its cause
	 * 
	 * @param msg the message
	 * @param t the cause
	 */
	public static void error(String msg, Throwable t) {
		Log.e("appdriver-log", msg, t);
	}

	/**
	 * Write a debug log line with the exception that was handled
	 * 
	 * @param msg the message
	 * @param t the exception
	 */
	public static void logException(String msg, Throwable t) {
		Log.d("appdriver-log", msg, t);
	}

	/**
	 * Launch an installed application
	 * 
	 * @param context the context to start from
	 * @param pkg the package name of the application
	 * @return true if the application was started
	 */
	public static boolean launchPackage(Context context, String pkg) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/**
	 * Open an uri with a view intent
	 * 
	 * @param context the context to start from
	 * @param uri the uri to open
	 * @return true if an activity was started for the uri
	 */
	public static boolean launchUri(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/**
	 * Check if an application is installed
	 * 
	 * @param context the context
	 * @param pkg the package name of the application
	 * @return true if installed
	 */
	public static boolean isInstalled(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * URL encode a string in UTF-8
	 * 
	 * @param value the string to encode
	 * @return the encoded string
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Get the version code of the application
	 * 
	 * @param context the context of the application
	 * @return the version code in AndroidManifest.xml
	 */
	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}
}
