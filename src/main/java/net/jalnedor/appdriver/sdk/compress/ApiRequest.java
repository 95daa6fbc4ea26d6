/*
 * Base for queued requests: it assembles a signed URL, turns the HTTP status into a RequestResult
 * and that result into queue actions. Subclasses supply domain, version and extra params; buildUrl
 * merges them with buildCommonParams once and caches the URL. toJson and fromJson let requests be
 * stored in preferences and rebuilt by RequestParser, which isCompletedRequest uses to match the
 * current request against recorded successes. A Retry-After header stores a refund deadline that
 * canRefund checks later.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.jalnedor.appdriver.sdk.ADAService;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest extends RequestBuilder implements Comparable {
	/**
	 * Set on the first buildUrl call and reused afterwards, so later changes to params or
	 * redirectUrl do not alter the URL.
	 */
	private String cachedUrl;
	private RequestType requestType;
	/**
	 * Location from a 307 response; handleResult hands it to the runner and buildCommonParams
	 * sends it in the refresh parameter.
	 */
	public String redirectUrl = null;

	public ApiRequest(RequestType type, String baseUrl) {
		super(baseUrl);
		this.requestType = type;
	}

	@Override
	public int compareTo(Object o) {
		return compareRequest((ApiRequest) o);
	}

	/**
	 * @param req
	 * @return if same 0, else -1
	 */
	private int compareRequest(ApiRequest req) {
		// Serves as an equality test: 0 only when type, baseUrl and params apart from click_id all
		// match, otherwise -1.
		boolean isEqualType = req.requestType == this.requestType;
		boolean isEqualUrl = req.baseUrl.equals(this.baseUrl);
		boolean isEqualParams = (sortParamsWithoutClickId(req.params)
				.equals(sortParamsWithoutClickId(this.params)));

		if (isEqualType && isEqualUrl && isEqualParams) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Status 400 and above retries, 307 redirects when a Location is present and fails otherwise,
	 * 200 succeeds unless Retry-After asks for a retry; any other status leaves the result null.
	 */
	@Override
	protected RequestResult parseResponse(Context context, HttpResponse response) {
		RequestResult result = null;
		int status = response.getStatusLine().getStatusCode();
		DebugLog.log(requestType.name() + " get response status : " + status);
		if (400 <= status) {
			// retry
			Log.i("appdriver-log", "failed to send, retry later");
			result = RequestResult.Retry;
		} else if (status == 307) {
			// 307
			Header retryHeader = response.getFirstHeader("Retry-After");
			Header locationHeader = response.getFirstHeader("Location");
			if (locationHeader == null || locationHeader.getValue().equals("")) {
				// failure
				Log.e("appdriver-log", "cannot redirect without redirect url");
				result = RequestResult.Failure;
			} else {
				// Retry-After is read as whole seconds; a value of 60 moves the refund deadline to
				// one minute from now.
				if (retryHeader != null) {
					// redirect and refresh refund time
					ApiRequest.saveRefundPeriod(context, Integer.parseInt(retryHeader.getValue()));
				}
				this.redirectUrl = locationHeader.getValue();
				DebugLog.log("redirect location >> " + locationHeader);
				result = RequestResult.Redirect;
			}
		} else if (status == 200) {
			// complete
			Header retryHeader = response.getFirstHeader("Retry-After");
			// A 200 with Retry-After counts as not done yet: the deadline is refreshed and
			// handleResult queues the request again.
			if (retryHeader != null) {
				// refresh refund
				ApiRequest.saveRefundPeriod(context, Integer.parseInt(retryHeader.getValue()));
				result = RequestResult.Retry;
			} else {
				Log.i("appdriver-log", "request complete");
				result = RequestResult.Success;

			}
		}
		return result;
	}

	/**
	 * Produces {"type": name, "params": {...}}, the form stored in preferences and read back by
	 * RequestParser; with org.json a null param value adds no key.
	 */
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", requestType.name());
		JSONObject paramsJson = new JSONObject();
		for (String key : (Set<String>) params.keySet()) {
			paramsJson.put(key, params.get(key));
		}
		json.put("params", paramsJson);
		return json;
	}

	/**
	 * Loads only the params; the type is fixed by which subclass RequestParser created.
	 */
	public final void fromJson(JSONObject json) throws JSONException {
		JSONObject paramsJson = json.getJSONObject("params");
		Iterator<String> keys = paramsJson.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			addParam(key, paramsJson.getString(key));
		}
	}

	/**
	 * Failure writes the runner's whole queue to preferences and empties the runner; Retry
	 * enqueues this request again while countDown() stays above zero; Redirect points the runner
	 * at redirectUrl.
	 */
	public void handleResult(Context context, RequestResult result, RequestQueueRunner runner)
			throws ApiException {
		Log.i("appdriver-log", "request result:" + result.name());
		switch (result) {
		case Failure:
			new PreferenceStore(context).saveRequestQueue(runner.getQueue());
			runner.clearQueue();
			break;
		case Retry:
			if (countDown() > 0) {
				Log.i("appdriver-log", "retrial count down = " + counter);
				runner.enqueue(this);
			} else {
				Log.w("appdriver-log", "abandon for retrial");
			}
			break;
		case Redirect:
			runner.url = redirectUrl;
			break;
		case Success:
			break;
		case Canceled:
			Log.i("appdriver-log", requestType.name() + " is already completed.");
			break;
		default:
			throw new ApiException("unknown http response status:" + result.name());
		}
	}

	// -------------- Property accessors ----------------------
	protected abstract String getApiVersion() throws ApiException;

	protected abstract String getApiPath(Context context) throws ApiException;

	protected abstract Map getExtraParams(Context context) throws ApiException;

	protected static String getGyroDomain() throws ApiException {
		PropertyReader props = new PropertyReader();
		String domain = props.getProperty("DOMAIN_GYRO");
		if (domain == null) {
			throw new ApiException("not find api domain");
		}
		return domain;
	}

	protected static String getApiDomain(Context context) throws ApiException {
		PropertyReader props = new PropertyReader();
		String domain;
		if (SystemSettings.getInstance(context).isSandbox()) {
			domain = props.getProperty("DOMAIN_APPDRIVER_SANDBOX");
		} else {
			domain = props.getProperty("DOMAIN_APPDRIVER");
		}
		if (domain == null) {
			throw new ApiException("not find api domain");
		}
		return domain;
	}

	/**
	 * @param context
	 * @return True or False.This request is invalid at now time.
	 */
	@Override
	protected boolean isCanceled(Context context) throws ApiException {
		// Default is never cancelled; subclasses check sandbox mode, completed requests or the
		// refund deadline.
		return false;
	}

	/**
	 * buildUrl merges these before the subclass extras, so an extra with the same key replaces a
	 * common value.
	 */
	protected Map buildCommonParams(Context context) throws ApiException {
		PropertyReader props = new PropertyReader();
		SystemSettings sys = SystemSettings.getInstance(context);
		Map params = new HashMap();
		params.put("sdk", props.getProperty("APPDRIVER_SDK_VERSION"));
		params.put("app", sys.getAppVersion());
		params.put("carrier", sys.getNetworkOperatorName());
		params.put("spn", sys.getSimOperatorName());
		params.put("system", Build.VERSION.RELEASE);
		params.put("model", Build.MODEL);
		params.put("privileged", sys.getRootStatus());
		// The refresh value is the refresh time, ";URL=" and the redirect target, else the app's
		// URL scheme; outside MODE_REWORD a scheme is required, and in that mode without a
		// redirect no refresh is sent.
		if (redirectUrl != null) {
			params.put("refresh", sys.getRefreshTime() + ";URL=" + redirectUrl);
		} else if (sys.getMode() != ADAService.MODE_REWORD) {
			if (sys.getUrlScheme() == null) {
				throw new ApiException("meta-data scheme/host is required");
			}
			params.put("refresh", sys.getRefreshTime() + ";URL=" + sys.getUrlScheme());
		}
		params.put("identifier", sys.getUuid());
		String advertisingId = sys.getAdvertisingId();
		if (advertisingId != null) {
			params.put("idfa", advertisingId);
		}
		if (sys.getDebugFlag() != null) {
			params.put("verbose", String.valueOf(sys.getDebugFlag()));
		}
		return params;
	}

	//重複リクエストが存在するかどうかを判断
	protected final boolean isCompletedRequest(Context context) {
		JSONObject jsonReqs = new PreferenceStore(context)
				.getJsonObject("ACHIEVE_COMPLETED");
		boolean isCompletedReq = false;
		if (jsonReqs != null) {
			try {
				DebugLog.log("current reqs:" + toString());
				DebugLog.log("completed reqs:" + jsonReqs.toString(2));
				RequestParser parser = new RequestParser();
				JSONArray objs = jsonReqs.optJSONArray("list_req_completed");
				// Each stored entry is rebuilt through RequestParser and compared, stopping at the
				// first match; a JSON error logs a warning and keeps whatever was found so far.
				for (int i = 0; i < objs.length(); i++) {
					JSONObject obj = objs.getJSONObject(i);
					ApiRequest req = parser.parseRequest(context, obj);
					isCompletedReq = (compareRequest(req) == 0);
					if (isCompletedReq) {
						break;
					}
				}
			} catch (JSONException e) {
				Log.w("appdriver-log", "ignore completed reqs JSON format warning", e);
			}
		}
		DebugLog.log("isCompletedRequest = " + isCompletedReq);
		return isCompletedReq;
	}

	/**
	 * Copies the params into a sorted map and drops click_id, so two requests differing only in
	 * click id compare equal.
	 */
	private static SortedMap sortParamsWithoutClickId(Map params) {
		TreeMap paramsWithoutClickId = new TreeMap(params);
		String[] keys = { "click_id", };
		int len = keys.length;
		for (int i = 0; i < len; i++) {
			String k = keys[i];
			if (paramsWithoutClickId.containsKey(k)) {
				paramsWithoutClickId.remove(k);
			}
		}
		return paramsWithoutClickId;
	}

	/**
	 * Stores the deadline as epoch milliseconds: now plus seconds times 1000, widened to long
	 * before multiplying.
	 */
	private static void saveRefundPeriod(Context context, int seconds) {
		Date expire = new Date();
		expire.setTime(expire.getTime() + (long) seconds * 1000);
		new PreferenceStore(context).putString("REFUND_LIMIT",
				String.valueOf(expire.getTime()));
		DebugLog.log("save refund period:" + expire.toString());
	}

	/**
	 * True while the stored deadline is now or later; with nothing stored the default "0" gives
	 * the epoch, so the result is false, and an unparsable value also gives false.
	 */
	protected static boolean canRefund(Context context) {
		boolean canRefund = false;
		PreferenceStore prefs = new PreferenceStore(context);
		String strLimit = prefs.getString("REFUND_LIMIT", "0");
		try {
			Date limit = new Date(Long.parseLong(strLimit));
			canRefund = (limit.compareTo(new Date()) >= 0);
		} catch (NumberFormatException e) {
			Log.w("appdriver-log", "ignore refund limite date format warning", e);
		}
		DebugLog.log("couldAppRefund = " + canRefund);
		return canRefund;
	}

	/**
	 * Builds domain + version + "." + siteId + baseUrl, then the signed query; for version "2",
	 * site 15 and baseUrl "a" the path ends in "2.15a".
	 */
	@Override
	protected final String buildUrl(Context context) throws ApiException {
		if (cachedUrl == null) {
			SystemSettings sys = SystemSettings.getInstance(context);
			String domain = getApiPath(context);
			String version = getApiVersion();
			int siteId = sys.getSiteId();
			String siteKey = sys.getSiteKey();
			String signedParams = null;
			StringBuilder url = new StringBuilder();
			url.append(domain);
			url.append(version);
			url.append(".");
			url.append(siteId);
			url.append(baseUrl);
			// Params are filled only when empty, so a request restored by fromJson keeps its
			// stored params instead of re-reading settings and preferences.
			if (params.size() == 0) {
				Map commonParams = buildCommonParams(context);
				if (commonParams != null) {
					params.putAll(commonParams);
				}

				Map extraParams = getExtraParams(context);
				if (extraParams != null) {
					params.putAll(extraParams);
				}
			}
			// The params are signed with the site key; if either exception occurs the URL is
			// cached without a query string.
			try {
				signedParams = CampaignList.buildSignedParams(params, siteKey);
			} catch (UnsupportedEncodingException e) {
				Log.e("appdriver-log", "make request url failed", e);
			} catch (NoSuchAlgorithmException e) {
				Log.e("appdriver-log", "make request url failed", e);
			}
			if (signedParams != null) {
				url.append("?");
				url.append(signedParams);
			}
			cachedUrl = url.toString();
		}
		return cachedUrl;
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("[").append(requestType.name()).append("]:").append(cachedUrl);
		return buff.toString();
	}
}
