/*
 * Static helpers that read the Android ID, serial, model name and API level. Each string lookup
 * returns an empty string instead of throwing when the value is null or the lookup fails.
 */
package jp.co.obranix.plugin;

import android.os.Build;
import android.provider.Settings;

import jp.co.obranix.framework.GameActivity;

public final class Plugin {
	
	//Avoid instantiating this class
	private Plugin() {
	}
	
	/**
	 * Android Idを取得する
	 */
	public static String getAndroidId() {
		String result = "";
		try{
			// Uses the content resolver of GameActivity.getInstance(); any Throwable from this
			// leaves the empty default.
			result = Settings.Secure.getString(GameActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Throwable e) {}
		return result;
	}
	
	/**
	 * Serial-Idを取得する
	 */
	public static String getSerialId() {
		String result = "";
		try{
			result = Build.SERIAL;
			// Null is turned into "" so callers always get a string.
			if(result == null) {
				result = "";
			}
		}catch(Throwable e) {}
		return result;
	}
	
	/**
	 * 端末名を取得する
	 */
	public static String getModelName() {
		String result = "";
		try{
			result = Build.MODEL;
			if(result == null) {
				result = "";
			}
		}catch(Throwable e) {}
		return result;
	}

	/**
	 * apiLevelを取得する
	 */
	public static int getApiLevel(){
		// No guard is needed because SDK_INT is a plain int field.
		return Build.VERSION.SDK_INT;
	}
	
}
