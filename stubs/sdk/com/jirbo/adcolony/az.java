// Stand-in for AdColony's V4VC reward (com.jirbo.adcolony.AdColonyV4VCReward, obfuscated to az), which no registry
// serves: a() success, b() name, c() amount.
package com.jirbo.adcolony;

public class az {
	private final boolean success_;
	private final String name_;
	private final int amount_;

	az(boolean success, String name, int amount) {
		success_ = success;
		name_ = name;
		amount_ = amount;
	}

	public boolean a() {
		return success_;
	}

	public String b() {
		return name_;
	}

	public int c() {
		return amount_;
	}
}
