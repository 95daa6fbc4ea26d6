// Stand-in for AdColony's V4VC reward listener (com.jirbo.adcolony.AdColonyV4VCListener, obfuscated to ay), which no
// registry serves.
package com.jirbo.adcolony;

public interface ay {
	void a(az reward);
}
