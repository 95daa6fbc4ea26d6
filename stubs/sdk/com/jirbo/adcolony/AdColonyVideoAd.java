// Stand-in for AdColony's interstitial video ad (com.jirbo.adcolony.AdColonyVideoAd), which no registry serves.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {
	public AdColonyVideoAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener) {
		listener_ = listener;
		return this;
	}

	public void show() {
		play();
	}
}
