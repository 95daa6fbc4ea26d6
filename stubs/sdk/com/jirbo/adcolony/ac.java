// Stand-in for AdColony's ad listener (com.jirbo.adcolony.AdColonyAdListener, obfuscated to ac), which no registry
// serves: a(ad) when the attempt finished, b(ad) when the ad started.
package com.jirbo.adcolony;

public interface ac {
	void a(aa ad);

	void b(aa ad);
}
