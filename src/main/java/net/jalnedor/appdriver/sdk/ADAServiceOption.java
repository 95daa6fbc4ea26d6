/*
 * Mutable settings holder passed to ADAService.setup. Its defaults are MODE_REWORD, a null
 * identifier, verbose off and a refresh time of 0.
 */
package net.jalnedor.appdriver.sdk;

public class ADAServiceOption {
	private int mode = ADAService.MODE_REWORD;
	private String identifier = null;
	private boolean verboseMode = false;
	private int refreshTime = 0;

	public ADAServiceOption() {
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public boolean isVerboseMode() {
		return verboseMode;
	}

	public void setVerboseMode(boolean verboseMode) {
		this.verboseMode = verboseMode;
	}

	/**
	 * Specify refresh time
	 */
	public void setRefreshTime(int refreshTime) {
		// Stored exactly as given, with no range check, so zero or negative values are kept.
		this.refreshTime = refreshTime;
	}

	public int getRefreshTime() {
		return refreshTime;
	}

}
