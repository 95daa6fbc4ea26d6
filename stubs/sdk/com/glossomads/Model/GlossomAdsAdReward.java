// Stand-in for the GlossomAds SDK's (com.glossomads) reward, which no registry serves.
package com.glossomads.Model;

public class GlossomAdsAdReward {
	private final boolean success_;
	private final String name_;
	private final int amount_;

	public GlossomAdsAdReward(boolean success, String name, int amount) {
		success_ = success;
		name_ = name;
		amount_ = amount;
	}

	public boolean success() {
		return success_;
	}

	public String name() {
		return name_;
	}

	public int amount() {
		return amount_;
	}
}
