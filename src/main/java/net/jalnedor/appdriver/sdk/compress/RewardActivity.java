/*
 * Reads "requestType" from its intent extras, builds the matching RewardHandler and asks it to
 * render into this activity. The result starts as failure and becomes success only after show
 * returns normally. An unready handler, an unmatched type or any thrown error finishes the
 * activity with the failure result still set.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import net.jalnedor.appdriver.sdk.ADAService;

/**
 * A generic activity that shows things required by the SDK.
 * 
 */
public class RewardActivity extends FragmentActivity {

	/**
	 * Apply orientation setting to the activity
	 * 
	 * @param orientation landscape or portrait
	 */
	private void applyOrientation(String orientation) {
		// A null orientation leaves the current setting. Any value other than landscape forces
		// portrait.
		if (orientation != null) {
			if (ADAService.REWARD_LANDSCAPE.equals(orientation)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set first so that every early finish reports failure to the caller.
		setResult(ADAService.REWARD_ACTIVITY_FAILD);
		
        Bundle params = getIntent().getExtras();
        // valueOf throws on a null or unknown name, and this runs outside the try block, so the
        // extras must carry a valid RequestType name.
        RequestType requestType = RequestType.valueOf(params.getString("requestType"));
        String orientation = params.getString("orientation");
        RewardHandler handler = null;
        
        switch (requestType) {
        case REWARD_RETRIEVE_R:
        	handler = new RewardRequest(params);
        	break;
        case REWARD_INDEX_I:
        	handler = new RewardView(params);
        	break;
        case REWARD_CLICK_C:
        	handler = new DirectClickRequest(params);
        	break;
        case REWARD_INTERSTATIAL_SI:
        	// The interstitial request receives the screen size in pixels, added to the same
        	// extras bundle.
        	params.putInt("width", getResources().getDisplayMetrics().widthPixels);
			params.putInt("height", getResources().getDisplayMetrics().heightPixels);
        	handler = new InterstitialRequest(params);
        	// Orientation is applied only for interstitial and cross wall requests.
        	applyOrientation(orientation);
        	break;
        case REWARD_CROSSWALL_XI:
        	handler = new CrossWallRequest(params);
        	applyOrientation(orientation);
        	break;
        default:
        }
		
		try {
			if (handler != null && handler.isReady()) {
				handler.show(this);
				// Reached only if show did not throw.
				setResult(ADAService.REWARD_ACTIVITY_SUCCESS);
			} else {
				this.finish();
			}
		} catch (ApiException e) {
			Log.e("appdriver-log", "reward show failed", e);
			this.finish();
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
			this.finish();
		}
	}

}
