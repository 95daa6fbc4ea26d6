// Stand-in for the GlossomAds SDK's (com.glossomads) availability listener, which no registry serves.
package com.glossomads.Listener;

public interface GlossomAdsAdAvailabilityListener {
	void onGlossomAdsAdAvailabilityChange(String zoneId, boolean available);
}
