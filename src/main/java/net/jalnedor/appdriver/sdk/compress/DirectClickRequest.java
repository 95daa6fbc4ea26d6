/*
 * Turns a direct campaign click into a browser visit. show builds the API URL from media_id,
 * identifier and campaign_id and fires an ACTION_VIEW intent with it. isReady requires positive
 * media and campaign IDs, and the API version comes from the APPDRIVER_DIRECT_CLICK_VER property.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class DirectClickRequest extends ApiRequest implements RewardHandler {

    private final Bundle extras;

    public DirectClickRequest(final Bundle extras) {
        super(RequestType.REWARD_CLICK_C, "c");
        this.extras = extras;
    }

    @Override
    protected final String getApiPath(Context context) throws ApiException {
        return getApiDomain(context);
    }

    @Override
    protected final Map getExtraParams(final Context context) {

        SortedMap param = new TreeMap();

        param.put("media_id", String.valueOf(extras.getInt("media_id")));

        String identifier = extras.getString("identifier");
        // identifier is optional: a null one is left out of the query rather than sent empty.
        if (identifier != null)
            param.put("identifier", identifier);

        // A missing campaign_id would go out as "0", a value isReady rejects.
        param.put("campaign_id", String.valueOf(extras.getInt("campaign_id")));

        return param;
    }

    @Override
    public void show(Activity activity) throws ApiException {

        try {
            final String url = buildUrl(activity);
            DebugLog.log(url);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } finally {
            // The activity finishes even when buildUrl throws or startActivity fails, and the
            // exception still propagates to the caller.
            activity.finish();
        }

    }

    @Override
    public boolean isReady() {

        if (extras == null) {
            Log.e("appdriver-log", "no enough parameters");
            return false;
        }

        // Every check runs before returning, so each missing ID gets its own log line.
        boolean ready = true;

        if (extras.getInt("media_id") <= 0) {
            ready = false;
            Log.e("appdriver-log", "media ID is need");
        }

        if (extras.getInt("campaign_id") <= 0) {
            ready = false;
            Log.e("appdriver-log", "campain ID is need");
        }

        return ready;
    }

    @Override
    protected final String getApiVersion() throws ApiException {
        String version = new PropertyReader().getProperty("APPDRIVER_DIRECT_CLICK_VER");
        if (version == null)
            throw new ApiException("not find api version:APPDRIVER_DIRECT_CLICK_VER");
        return version;
    }

}
