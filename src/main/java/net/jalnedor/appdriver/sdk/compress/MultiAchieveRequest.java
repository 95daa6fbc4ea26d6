/*
 * Describes an ApiRequest of type APPDRIVER_MULTIACHIEVE_A with tag "a" that sends advertisement
 * and click_id as extra parameters to the API domain root. Its version comes from the
 * APPDRIVER_PROMOTION_VER property, and a missing property throws ApiException.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class MultiAchieveRequest extends ApiRequest {
    private final String advertisement;
    private final String clickId;

    /**
     * Leaves both values null, so the extra map holds two null entries.
     */
    public MultiAchieveRequest() {
        super(RequestType.APPDRIVER_MULTIACHIEVE_A, "a");
        this.advertisement = null;
        this.clickId = null;
    }

    public MultiAchieveRequest(String advertisement, String clickId) {
        super(RequestType.APPDRIVER_MULTIACHIEVE_A, "a");
        this.advertisement = advertisement;
        this.clickId = clickId;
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
        params.put("advertisement", advertisement);
        params.put("click_id", clickId);
        return params;
    }
}
