/*
 * Achievement request sent to the Gyro domain with the DEFAULT_THANKS advertisement as its only
 * extra parameter. Like AchieveRequest it records each success in the ACHIEVE_COMPLETED list. It
 * is cancelled in sandbox mode, when an equal request is already recorded, or while the refund
 * deadline lasts.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GyroAchieveRequest extends ApiRequest {
    /**
     * No-argument form used by RequestParser and callers alike; all request state lives in params.
     */
    public GyroAchieveRequest() {
        super(RequestType.GYRO_ACHIEVE_T, "t");
    }

    @Override
    protected final String getApiVersion() {
        return new PropertyReader().getProperty("GYRO_ACHIEVE_VER");
    }

    @Override
    protected final String getApiPath(Context context) throws ApiException {
        return getGyroDomain();
    }

    @Override
    protected final Map getExtraParams(Context context) {
        Map params = new HashMap();

        PropertyReader props = new PropertyReader();
        params.put("advertisement", props.getProperty("DEFAULT_THANKS"));

        return params;
    }

    @Override
    public final void handleResult(Context context, RequestResult result,
            RequestQueueRunner runner) throws ApiException {
        super.handleResult(context, result, runner);
        // Appends this request's JSON to the shared completed list, read and written back whole,
        // which isCompletedRequest searches later.
        if (result == RequestResult.Success) {
            PreferenceStore prefs = new PreferenceStore(context);
            JSONObject json = prefs.getJsonObject("ACHIEVE_COMPLETED");
            if (json == null) {
                json = new JSONObject();
            }
            try {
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
    protected final boolean isCanceled(Context context) throws ApiException {
        // Checks run in order and stop at the first true: sandbox mode, then a matching completed
        // request, then a future refund deadline.
        boolean isCompletedReq = SystemSettings.getInstance(context).isSandbox();
        if (isCompletedReq) {
            Log.i("appdriver-log", "skipped Gryo Request in Sandbox mode");
        }
        if (!isCompletedReq) {
            isCompletedReq = isCompletedRequest(context);
        }
        if (!isCompletedReq) {
            isCompletedReq = canRefund(context);
        }
        return isCompletedReq;
    }
}
