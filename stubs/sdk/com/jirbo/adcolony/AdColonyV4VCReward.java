// Stand-in for AdColony's V4VC reward (com.jirbo.adcolony.AdColonyV4VCReward), which no registry serves.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
	private final boolean success_;
	private final String name_;
	private final int amount_;

	AdColonyV4VCReward(boolean success, String name, int amount) {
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
