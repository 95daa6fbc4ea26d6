/*
 * Immutable holder whose only readable value is the success flag passed in.
 */
package com.zenmera.Model;

public class AdReward {
	private boolean success;

	public AdReward(boolean success, String name, int amount) {
		this.success = success;
	}

	public boolean success() {
		return success;
	}
}
