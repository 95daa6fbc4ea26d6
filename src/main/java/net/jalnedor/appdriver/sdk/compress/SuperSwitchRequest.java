/*
 * Asks the AppDriver domain whether the SDK may run for this app version. A 401 stores "off" under
 * a per-version preference key, and every status yields Success, so the runner never retries or
 * redirects this request. Only the app version is sent, because buildCommonParams returns null and
 * buildUrl skips it.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/*
 * Get the super switch from the server
 * If the server answers 401, mark super switch as Off
 */
public final class SuperSwitchRequest extends ApiRequest {
	public SuperSwitchRequest() {
		super(RequestType.APPDRIVER_SUPER_SWITCH_Z, "z");
	}

	/**
	 * The key embeds the version code, so version code 12 gives SUPER_SWITCH_12 and each app
	 * version keeps its own entry.
	 */
	public static String getSuperSwitchKey(Context context) throws PackageManager.NameNotFoundException {
		// SUPER_SWITCH_[APPVERSION] : on or off
		int verCode = DebugLog.getVersionCode(context);
		return String.format(Locale.US, "SUPER_SWITCH_%d", verCode);
	}

	/*
	 * check the super switch state
	 */
	@Override
	public final RequestResult parseResponse(Context context, HttpResponse response) {
		int status = response.getStatusLine().getStatusCode();
		if (status == 401) { // server can not connect
			Log.i("appdriver-log", "server unavailable");
			try {
				// Without a context nothing can be stored, so the switch stays as it was.
				if (context != null) {
					String key = getSuperSwitchKey(context);
					PreferenceStore prefs = new PreferenceStore(context);
					prefs.putString(key, "off");
					Log.i("appdriver-log", "super switch changed to off");
				} else {
					DebugLog
							.log("super switch not changed since it can not cache in preference file");
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("appdriver-log", "failed to get app version code", e);
			}
		} else if (status == 200) { // server available
			DebugLog.log("switch not changed since server available");
		} else {
			DebugLog.log("switch not changed since unknown server status " + status);
		}
		return RequestResult.Success;
	}

	@Override
	protected final String getApiVersion() throws ApiException {
		String ver = new PropertyReader().getProperty("APPDRIVER_SITE_AVAILABLE_VER");
		if (ver == null) {
			throw new ApiException("not find api version:APPDRIVER_SITE_AVAILABLE_VER");
		}
		return ver;
	}

	@Override
	protected final String getApiPath(Context context) throws ApiException {
		return getApiDomain(context);
	}

	@Override
	public final Map getExtraParams(Context context) throws ApiException {
		Map params = new HashMap();
		SystemSettings sys = SystemSettings.getInstance(context);
		params.put("app", sys.getAppVersion()); // for verify apiver
		return params;
	}

	/**
	 * Returning null makes buildUrl skip the common parameters, so the URL-scheme requirement of
	 * the base version does not apply.
	 */
	@Override
	protected final Map buildCommonParams(Context context) {
		return null;
	}
}
