// Stand-in for AdColony's rewarded (V4VC) ad (com.jirbo.adcolony.AdColonyV4VCAd), which no registry serves.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
	public AdColonyV4VCAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		listener_ = listener;
		return this;
	}

	public void show() {
		play();
	}
}
