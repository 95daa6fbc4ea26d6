/*
 * Callbacks for an ad zone when playback starts and an attempt finishes.
 */
package com.zenmera.Listener;

import com.zenmera.Model.Ad;

public interface AdListener {
	void onAdStarted(String zoneId);

	void onAttemptFinished(String zoneId, Ad ad);
}
