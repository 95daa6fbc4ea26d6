package net.jalnedor.appdriver.sdk.compress;

/**
 * Send the tracking request for a launched campaign
 * 
 */
final class SchemeTrackingTask implements Runnable {
	
	private CrossWebViewClient client;
	
	SchemeTrackingTask(CrossWebViewClient client) {
		this.client = client;
	}
	
	/**
	 * Runs on the client's executor thread and reads the activity and extras only now, not at
	 * construction.
	 */
	public final void run() {
		HttpRequestTask task = new HttpRequestTask(client.activity, new SchemeTrackingRequest(client.extras));
		task.execute();
	}

}
