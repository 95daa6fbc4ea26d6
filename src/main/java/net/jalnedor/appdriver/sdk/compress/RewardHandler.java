package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;

/**
 * The handler of a reward show task. A reward request can only be readnered
 * after its {@link #isReady()} function returns true.
 * 
 */
public interface RewardHandler {
	
	/**
	 * Render the reward results to a given activity
	 *  
	 * @param activity the activity to render on
	 * @throws ApiException if something goes wrong
	 */
	public void show(Activity activity) throws ApiException;
	
	/**
	 * Check if the reward request is ready to render
	 * 
	 * @return true if ready
	 */
	public boolean isReady();
	
}
