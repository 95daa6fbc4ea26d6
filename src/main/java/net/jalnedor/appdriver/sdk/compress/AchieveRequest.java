/*
 * Builds the achievement request sent to the AppDriver domain, adding the advertisement, an
 * optional requirement and tracking values kept in preferences to the common parameters. After a
 * successful send it appends itself to the completed list under ACHIEVE_COMPLETED. isCanceled
 * consults that list and the stored refund deadline, so an equal achievement is not sent again.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AchieveRequest extends ApiRequest {
    /**
     * Advertisement id sent in place of the DEFAULT_THANKS property; null keeps that default.
     */
    private String advertisement;
    private final String requirement;

    /**
     * Empty form used by RequestParser; fromJson then fills params, so buildUrl never calls
     * getExtraParams and these null fields are not read.
     */
    public AchieveRequest() {
        super(RequestType.APPDRIVER_ACHIEVE_A, "a");
        this.advertisement = null;
        this.requirement = null;
    }

    public AchieveRequest(String advertisement) {
        super(RequestType.APPDRIVER_ACHIEVE_A, "a");
        this.advertisement = advertisement;
        this.requirement = null;
    }

    public AchieveRequest(String advertisement, String requirement) {
        super(RequestType.APPDRIVER_ACHIEVE_A, "a");
        this.advertisement = advertisement;
        this.requirement = requirement;
    }

    @Override
    protected final String getApiVersion() throws ApiException {
    	String ver = new PropertyReader().getProperty("APPDRIVER_PROMOTION_VER");
    	if (ver == null) {
    		throw new ApiException("not find api version:APPDRIVER_PROMOTION_VER");
    	}
        return ver;
    }

    @Override
    protected final String getApiPath(Context context) throws ApiException {
        return getApiDomain(context);
    }

    @Override
    protected final Map getExtraParams(Context context) {
    	Map params = new HashMap();
        PropertyReader props = new PropertyReader();
        // The property value is only the fallback; the put below overwrites the same key when an
        // advertisement was given.
        params.put("advertisement", props.getProperty("DEFAULT_THANKS"));
        if (this.advertisement != null) {
            params.put("advertisement", advertisement);
        }
        if (this.requirement != null) {
            params.put("requirement", requirement);
        }

        // Each tracking value is read from preferences and sent only when stored; the stored key
        // identifier goes out under the name cookie_identifier.
        PreferenceStore pstore = new PreferenceStore(context);
        String referrer = pstore.getString("REFERRER", null);
        if (referrer != null) {
            params.put("referrer", referrer);
        }

        String clickId = pstore.getString("click_id",null);
        if (clickId != null) {
            params.put("click_id", clickId);
        }

        String cookieIdentifier = pstore.getString("identifier",null);
        if (cookieIdentifier != null) {
            params.put("cookie_identifier", cookieIdentifier);
        }

        String msisdn = pstore.getString("user",null);
        if (msisdn != null) {
            params.put("user", msisdn);
        }
        return params;
    }

    @Override
    public final void handleResult(Context context, RequestResult result, RequestQueueRunner runner) throws ApiException {
        super.handleResult(context, result, runner);
        // The base call has already logged the result and acted on the queue; only Success is
        // recorded here.
        if (result == RequestResult.Success) {
            PreferenceStore prefs = new PreferenceStore(context);
            JSONObject json = prefs.getJsonObject("ACHIEVE_COMPLETED");
            if (json == null) {
                json = new JSONObject();
            }
            try {
                // The list is read, extended and written back whole, so each success adds one
                // {type, params} entry, and isCompletedRequest later cancels any request equal to
                // an entry.
                JSONArray objs = json.optJSONArray("list_req_completed");
                if (objs == null) {
                    objs = new JSONArray();
                }
                objs.put(toJson());
                json.put("list_req_completed", objs);
                prefs.putJsonObject("ACHIEVE_COMPLETED", json);
                DebugLog.log("saved completed req:" + json.toString());
            } catch (JSONException e) {
                Log.w("appdriver-log", "completed achieve JSON format error", e);
            }
        }
    }

    @Override
    protected final boolean isCanceled(Context context) {
        // Cancelled when an equal request already succeeded or, failing that, while the refund
        // deadline is still in the future; the second check is skipped once the first is true.
        boolean isCompletedReq = isCompletedRequest(context);
        if (!isCompletedReq) {
            isCompletedReq = canRefund(context);
        }
        return isCompletedReq;
    }
}
