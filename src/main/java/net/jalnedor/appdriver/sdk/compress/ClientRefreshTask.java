package net.jalnedor.appdriver.sdk.compress;

/**
 * Send the tracking request for a launched campaign
 * 
 */
final class ClientRefreshTask implements Runnable {
	
	private CrossWebViewClient client;
	
	ClientRefreshTask(CrossWebViewClient client) {
		this.client = client;
	}
	
	public final void run() {
		HttpRequestTask task = new HttpRequestTask(client.activity, new SchemeTrackingRequest(client.extras));
		task.execute();
	}

}
