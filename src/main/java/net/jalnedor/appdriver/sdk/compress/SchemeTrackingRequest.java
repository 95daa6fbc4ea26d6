package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SchemeTrackingRequest extends ApiRequest {

    private final Bundle params8;

    public SchemeTrackingRequest(final Bundle params) {
        super(RequestType.REWARD_SCHEME_TRACKING_N, "n");
        this.params8 = params;
    }

    @Override
    protected final String getApiPath(final Context context) throws ApiException {
        return getApiDomain(context);
    }

    @Override
    protected final Map getExtraParams(final Context context) {

        SortedMap param = new TreeMap();

        param.put("media_id", String.valueOf(params8.getInt("media_id")));
        param.put("identifier", DebugLog.encode(params8.getString("identifier")));
        param.put("campaign_id", String.valueOf(params8.getInt("campaign_id")));
        param.put("advertisement", "track");

        return param;
    }

    @Override
    protected final String getApiVersion() throws ApiException {
        String version = new PropertyReader().getProperty("APPDRIVER_SCHEME_TRACK_VER");
        if (version == null)
            throw new ApiException("not find api version:APPDRIVER_SCHEME_TRACK_VER");
        return version;
    }
}
