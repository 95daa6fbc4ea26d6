package com.zenmera.Model;

public class ClientOptions {
	private String adcolonyClientOptions;
	private String sugarClientOptions;

	public ClientOptions(String adColonyUrl, String unityAdsUrl) {
		this.adcolonyClientOptions = adColonyUrl;
		this.sugarClientOptions = unityAdsUrl;
	}

	public String getAdcolonyClientOptions() {
		return adcolonyClientOptions;
	}

	public String getSugarClientOptions() {
		return sugarClientOptions;
	}
}
