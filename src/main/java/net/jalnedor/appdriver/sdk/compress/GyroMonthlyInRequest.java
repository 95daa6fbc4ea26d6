/*
 * Monthly sign-up request sent to the Gyro domain under type GYRO_MONTHLY_IN_T and path "t",
 * carrying the advertisement as its only extra parameter; it is cancelled only in sandbox mode.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class GyroMonthlyInRequest extends ApiRequest {

    private final String advertisement;

    /**
     * Used by RequestParser; restored params mean getExtraParams, and so this null field, are
     * never read.
     */
    public GyroMonthlyInRequest() {
        super(RequestType.GYRO_MONTHLY_IN_T, "t");
        this.advertisement = null;
    }

    public GyroMonthlyInRequest(String advertisement) {
        super(RequestType.GYRO_MONTHLY_IN_T, "t");
        this.advertisement = advertisement;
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
        params.put("advertisement", advertisement);
        return params;
    }

    @Override
    protected final boolean isCanceled(Context context) throws ApiException {
        // Sandbox mode alone cancels this request; completed history and refund deadline are not
        // consulted.
        boolean isCompletedReq = SystemSettings.getInstance(context).isSandbox();
        if (isCompletedReq) {
            Log.i("appdriver-log", "skipped Gryo Request in Sandbox mode");
        }
        return isCompletedReq;
    }
}
