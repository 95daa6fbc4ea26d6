/*
 * Request for scheme tracking. It sends media_id, identifier, campaign_id and a fixed
 * advertisement=track parameter, and reads its API version from APPDRIVER_SCHEME_TRACK_VER. It
 * does not implement RewardHandler, so it has no show or isReady of its own.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SchemeTrackingRequest extends ApiRequest {

    private final Bundle extras;

    public SchemeTrackingRequest(final Bundle extras) {
        super(RequestType.REWARD_SCHEME_TRACKING_N, "n");
        this.extras = extras;
    }

    @Override
    protected final String getApiPath(final Context context) throws ApiException {
        return getApiDomain(context);
    }

    @Override
    protected final Map getExtraParams(final Context context) {

        SortedMap param = new TreeMap();

        // With no isReady in this class, a missing media_id or campaign_id is sent as "0".
        param.put("media_id", String.valueOf(extras.getInt("media_id")));
        param.put("identifier", DebugLog.encode(extras.getString("identifier")));
        param.put("campaign_id", String.valueOf(extras.getInt("campaign_id")));
        param.put("advertisement", "track");

        return param;
    }

    @Override
    protected final String getApiVersion() throws ApiException {
        String version = new PropertyReader().getProperty("APPDRIVER_SCHEME_TRACK_VER");
        // A missing property raises ApiException rather than letting the request go out without a
        // version.
        if (version == null)
            throw new ApiException("not find api version:APPDRIVER_SCHEME_TRACK_VER");
        return version;
    }
}
