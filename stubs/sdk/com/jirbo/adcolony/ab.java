// Stand-in for AdColony's availability listener (com.jirbo.adcolony.AdColonyAdAvailabilityListener, obfuscated to ab),
// which no registry serves: a(available, zoneId).
package com.jirbo.adcolony;

public interface ab {
	void a(boolean available, String zoneId);
}
