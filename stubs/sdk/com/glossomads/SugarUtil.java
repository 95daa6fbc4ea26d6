// Stand-in for the GlossomAds SDK's (com.glossomads) SugarUtil, which no registry serves.
package com.glossomads;

public class SugarUtil {
	public static boolean isEmptyValue(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmptyValue(String value) {
		return !isEmptyValue(value);
	}
}
