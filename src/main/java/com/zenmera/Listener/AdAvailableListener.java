/*
 * Callback reporting that ad availability changed for a zone.
 */
package com.zenmera.Listener;

public interface AdAvailableListener {
	void onAdAvailabilityChange(String zoneId, boolean available);
}
