/*
 * Rebuilds a stored request from its {type, params} JSON: the type name picks the subclass,
 * fromJson loads the params and buildUrl fixes the URL. An ApiException from an unsupported type
 * or from building the URL is only logged, returning null in the first case and the half-built
 * request in the second.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestParser {
	public final ApiRequest parseRequest(Context context, JSONObject json) throws JSONException {
		ApiRequest request = null;
		String type = json.getString("type");
		try {
			// valueOf needs the exact enum constant name, as written by toJson.
			RequestType reqType = RequestType.valueOf(type);
			switch (reqType) {
			case APPDRIVER_ACHIEVE_A:
				request = new AchieveRequest();
				break;
			case APPDRIVER_MULTIACHIEVE_A:
				request = new MultiAchieveRequest();
				break;
			case APPDRIVER_PAY_T:
				request = new PurchaseRecordRequest();
				break;
			case GYRO_PAY_T:
			    request = new GyroPayRequest();
			    break;
			case GYRO_ACHIEVE_T:
				request = new GyroAchieveRequest();
				break;
            case GYRO_MONTHLY_IN_T:
                request = new GyroMonthlyInRequest();
                break;
            case GYRO_MONTHLY_OUT_Z:
                request = new GyroMonthlyOutRequest();
                break;
			default:
				throw new ApiException("unsupport json parse for request " + reqType.name());
			}
			request.fromJson(json);
			request.buildUrl(context); // init url
		} catch (ApiException e) {
			DebugLog.logException("parse request from json failed:" + json, e);
			Log.w("appdriver-log", "parse request from json failed");
		}
		return request;
	}
}
