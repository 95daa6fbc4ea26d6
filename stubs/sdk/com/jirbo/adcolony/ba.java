// Stand-in for AdColony's interstitial video ad (com.jirbo.adcolony.AdColonyVideoAd, obfuscated to ba), which no
// registry serves: a(listener) sets its listener, d() shows it.
package com.jirbo.adcolony;

public class ba extends aa {
	public ba(String zoneId) {
		super(zoneId);
	}

	public ba a(ac listener) {
		listener_ = listener;
		return this;
	}

	public void d() {
		play();
	}
}
