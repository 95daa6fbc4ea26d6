/*
 * Holds the adcolony and sugar option strings. The constructor sets them and the two getters read
 * them, and the class has no way to change them afterwards.
 */
package com.zenmera.Model;

public class ClientOptions {
	private String adcolonyClientOptions;
	private String sugarClientOptions;

	public ClientOptions(String adColonyClientOptions, String sugarClientOptions) {
		this.adcolonyClientOptions = adColonyClientOptions;
		this.sugarClientOptions = sugarClientOptions;
	}

	public String getAdcolonyClientOptions() {
		return adcolonyClientOptions;
	}

	public String getSugarClientOptions() {
		return sugarClientOptions;
	}
}
