// Stand-in for AdColony's V4VC reward listener (com.jirbo.adcolony.AdColonyV4VCListener), which no registry serves.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
