// Stand-in for the GlossomAds SDK's (com.glossomads) reward listener, which no registry serves.
package com.glossomads.Listener;

import com.glossomads.Model.GlossomAdsAdReward;

public interface GlossomAdsAdRewardListener {
	void onGlossomAdsAdReward(GlossomAdsAdReward reward);
}
