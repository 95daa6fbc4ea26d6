// Stand-in for the GlossomAds SDK's (com.glossomads) video listener, which no registry serves.
package com.glossomads.Listener;

public interface GlossomAdsAdListener {
	void onGlossomAdsVideoStart(String zoneId);

	void onGlossomAdsVideoFinish(String zoneId, boolean didComplete);

	void onGlossomAdsVideoClose(String zoneId);

	void onGlossomAdsVideoPause(String zoneId);

	void onGlossomAdsVideoResume(String zoneId);
}
