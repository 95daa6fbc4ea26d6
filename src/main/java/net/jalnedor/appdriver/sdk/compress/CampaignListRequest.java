/*
 * Fetches the cross-promotion campaign list and caches the JSON body in PreferenceStore under
 * SHOTAPP_CAMPAIGN_LIST. isCanceled reads that cached object back and reports true while its
 * expired_time, in epoch seconds, has not yet passed. CrossWallLoader and InterstitialLoader run
 * this request through HttpRequestTask before loading their web views.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class CampaignListRequest extends ApiRequest {

    private final Bundle extras;

    public CampaignListRequest(final Bundle extras) {
        super(RequestType.REWARD_CROSSPROMOLIST_LI, "li");
        this.extras = extras;
    }

    @Override
    protected final String getApiPath(final Context context) throws ApiException {
        return getApiDomain(context);
    }

    @Override
    protected final Map getExtraParams(final Context context) {
        SortedMap param = new TreeMap();

        // Reads the same Bundle held by the wall or interstitial request. A missing key is sent as
        // "0".
        param.put("cross_media_id", String.valueOf(extras.getInt("cross_media_id")));

        return param;
    }

    @Override
    protected final RequestResult parseResponse(final Context context, final HttpResponse response) {

        PreferenceStore store = new PreferenceStore(context);

        final int status = response.getStatusLine().getStatusCode();
        Log.d("appdriver-log", "get response status : " + status);
        // Status 400 and above is only logged. Other non-200 statuses, such as 204 or 304, also
        // leave the cache untouched.
        if (status >= HttpStatus.SC_BAD_REQUEST) {
            Log.i("appdriver-log", "failed to send");
        } else {

            if (status == HttpStatus.SC_OK) {
                try {
                    final String data = EntityUtils.toString(response.getEntity());
                    // Replaces the previously cached list. A body that is not a JSON object throws
                    // JSONException and keeps the old cache.
                    store.putJsonObject("SHOTAPP_CAMPAIGN_LIST", new JSONObject(data));
                    Log.d("appdriver-log", "request complete");
                } catch (IOException e) {
                    Log.e("appdriver-log", "faild to get response", e);
                } catch (JSONException e) {
                    Log.e("appdriver-log", "faild to get response", e);
                }
            }
        }

        // Success is returned whatever the status or parse outcome.
        return RequestResult.Success;
    }

    @Override
    protected final boolean isCanceled(Context context) {

        final PreferenceStore store = new PreferenceStore(context);
        final JSONObject json = store.getJsonObject("SHOTAPP_CAMPAIGN_LIST");

        if (json != null) {
            try {
                Long expired = json.getLong("expired_time");

                // Compares seconds with seconds: an expired_time of 500 against a current 499
                // keeps the cache valid and cancels the request, and equality counts as valid too.
                if (expired.compareTo(System.currentTimeMillis() / 1000) >= 0) {
                    return true;
                }
            } catch (JSONException e) {
                // A cached object with no expired_time lands here, and the method falls through to
                // false.
                Log.e("appdriver-log", "cancel request", e);
            }
        }

        return false;
    }

    @Override
    protected final String getApiVersion() throws ApiException {
        String version = new PropertyReader().getProperty("APPDRIVER_SHOTAPP_VER");
        if (version == null)
            throw new ApiException("not find api version:APPDRIVER_SHOTAPP_VER");
        return version;
    }
}
