/*
 * Holds only whether an ad was shown, fixed at construction.
 */
package com.zenmera.Model;

public class Ad {
	private boolean shown;

	public Ad(boolean shown) {
		this.shown = shown;
	}

	public boolean shown() {
		return shown;
	}
}
