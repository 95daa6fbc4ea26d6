/*
 * Adapts callbacks from the GlossomAds and AdColony SDKs to the library's own listener interfaces.
 * It translates each network's zone id back into the combined full zone id registered with
 * PremiumAdsManager. One instance wraps one user listener, and a callback acts only when that
 * listener implements the matching interface and the zone maps to a configured zone. Availability
 * callbacks write per-network state into the manager singleton and notify only when the combined
 * availability flips. Attempt-finished, finish and close callbacks clear the manager's ad-showing
 * flag so another show call can proceed.
 */
package com.zenmera;

import com.glossomads.Listener.GlossomAdsAdAvailabilityListener;
import com.glossomads.Listener.GlossomAdsAdListener;
import com.glossomads.Listener.GlossomAdsAdRewardListener;
import com.glossomads.Model.GlossomAdsAdReward;
import com.glossomads.SugarUtil;
import com.zenmera.Listener.AdAvailableListener;
import com.zenmera.Listener.AdListener;
import com.zenmera.Listener.AdRewardListener;
import com.zenmera.Model.Ad;
import com.zenmera.Model.AdReward;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

/**
 * One class serves every role: PremiumAdsManager registers instances with one or both SDKs
 * depending on whether they forward availability, reward or per-show events.
 */
public class AdCallbackForwarder implements GlossomAdsAdAvailabilityListener, GlossomAdsAdListener, GlossomAdsAdRewardListener, AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener {
	/**
	 * Held as an Object; each callback checks the runtime interface before casting, so callbacks
	 * for other roles are ignored.
	 */
	private Object listener;
	/**
	 * Role tag, read only by matchesAvailabilityListener.
	 */
	private ListenerType listenerType;

	public AdCallbackForwarder(Object listener, ListenerType listenerType) {
		this.listener = listener;
		this.listenerType = listenerType;
	}

	/**
	 * The sugar id is the first half of a full zone id, e.g. sugar 's1' maps back to 's1-a1'; an
	 * unmapped zone yields null and the event is dropped.
	 */
	@Override
	public void onGlossomAdsAdAvailabilityChange(String sugarZoneId, boolean available) {
		if (listener instanceof AdAvailableListener) {
			AdAvailableListener listener = (AdAvailableListener) this.listener;
			String zoneId = PremiumAdsManager.getInstance().findFullZoneIdBySugarZone(sugarZoneId);
			if (!SugarUtil.isEmptyValue(zoneId)) {
				// Availability is sampled before and after the state write so the listener hears
				// only real transitions: with AdColony already READY, a Glossom READY leaves
				// isAdAvailable true and nothing is reported.
				Boolean beforeFlag = PremiumAdsManager.getInstance().isAdAvailable(zoneId);
				AvailabilityState state = AvailabilityState.WAIT;
				if (available) {
					state = AvailabilityState.READY;
				}

				PremiumAdsManager.getInstance().setSugarState(zoneId, state);
				Boolean afterFlag = PremiumAdsManager.getInstance().isAdAvailable(zoneId);
				// isAdAvailable returns a primitive autoboxed to the cached Boolean.TRUE or
				// Boolean.FALSE, so this reference comparison matches a value comparison.
				if (beforeFlag != afterFlag)
					listener.onAdAvailabilityChange(zoneId, afterFlag.booleanValue());
			}
		}
	}

	// AdColony availability change
	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {
		// Mirrors the Glossom handler but writes the AdColony state map; both maps feed the one
		// combined flag.
		if (listener instanceof AdAvailableListener) {
			AdAvailableListener listener = (AdAvailableListener) this.listener;
			String zoneId = PremiumAdsManager.getInstance().findFullZoneIdByAdColonyZone(zone_id);
			if (!SugarUtil.isEmptyValue(zoneId)) {
				Boolean beforeFlag = PremiumAdsManager.getInstance().isAdAvailable(zoneId);

				AvailabilityState state = AvailabilityState.WAIT;

				if (available) {
					state = AvailabilityState.READY;
				}
				PremiumAdsManager.getInstance().setAdColonyState(zoneId, state);
				Boolean afterFlag = PremiumAdsManager.getInstance().isAdAvailable(zoneId);
				if (beforeFlag != afterFlag) {
					listener.onAdAvailabilityChange(zoneId, afterFlag);
				}
			}
		}
	}

	/**
	 * Uses equals against the wrapped listener so PremiumAdsManager can skip duplicates and find
	 * the bridge to remove; forwarders of other roles never match.
	 */
	public boolean matchesAvailabilityListener(AdAvailableListener listener) {
		if (ListenerType.AVAILABLE.equals(this.listenerType)) {
			return this.listener.equals(listener);
		} else {
			return false;
		}
	}

	@Override
	public void onGlossomAdsAdReward(GlossomAdsAdReward reward) {
		// Rewards from either network are copied into the same AdReward shape without any zone
		// translation.
		if (listener instanceof AdRewardListener) {
			AdRewardListener listener = (AdRewardListener) this.listener;
			listener.onReward(new AdReward(reward.success(), reward.name(), reward.amount()));
		}
	}

	// AdColony reward granted
	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		if (listener instanceof AdRewardListener) {
			AdRewardListener listener = (AdRewardListener) this.listener;
			listener.onReward(new AdReward(reward.success(), reward.name(), reward.amount()));
		}
	}

	// AdColony ad attempt finished
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
		if (listener instanceof AdListener) {
			AdListener listener = (AdListener) this.listener;
			// Ad records whether AdColony reports the ad as shown.
			Ad ad = new Ad(adColonyAd.shown());
			String zoneId = PremiumAdsManager.getInstance().findFullZoneIdByAdColonyZone(adColonyAd.getZoneID());
			if (!SugarUtil.isEmptyValue(zoneId)) {
				listener.onAttemptFinished(zoneId, ad);
			}
		}
		// Sits outside the listener check, so the showing flag is cleared even when no AdListener
		// is wrapped or the zone does not map.
		PremiumAdsManager.getInstance().resetAdShowing();
	}

	// AdColony ad started
	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		if (listener instanceof AdListener) {
			AdListener listener = (AdListener) this.listener;
			String zoneId = PremiumAdsManager.getInstance().findFullZoneIdByAdColonyZone(ad.getZoneID());
			if (!SugarUtil.isEmptyValue(zoneId)) {
				listener.onAdStarted(zoneId);
			}
		}
	}

	@Override
	public void onGlossomAdsVideoStart(String sugarZoneId) {
		if (listener instanceof AdListener) {
			AdListener listener = (AdListener) this.listener;
			String zoneId = PremiumAdsManager.getInstance().findFullZoneIdBySugarZone(sugarZoneId);
			if (!SugarUtil.isEmptyValue(zoneId)) {
				listener.onAdStarted(zoneId);
			}
		}
	}

	@Override
	public void onGlossomAdsVideoFinish(String sugarZoneId, boolean didComplete) {
		if (listener instanceof AdListener) {
			AdListener listener = (AdListener) this.listener;
			String zoneId = PremiumAdsManager.getInstance().findFullZoneIdBySugarZone(sugarZoneId);
			if (!SugarUtil.isEmptyValue(zoneId)) {
				// Only an incomplete video is reported here, as not shown; for a completed one the
				// listener relies on the close callback, which reports Ad(true).
				if (!didComplete) {
					listener.onAttemptFinished(zoneId, new Ad(false));
				}
			}
		}
		PremiumAdsManager.getInstance().resetAdShowing();
	}

	@Override
	public void onGlossomAdsVideoClose(String sugarZoneId) {
		if (listener instanceof AdListener) {
			AdListener listener = (AdListener) this.listener;

			Ad ad = new Ad(true);
			String zoneId = PremiumAdsManager.getInstance().findFullZoneIdBySugarZone(sugarZoneId);

			if (!SugarUtil.isEmptyValue(zoneId)) {
				listener.onAttemptFinished(zoneId, ad);
			}
		}
		PremiumAdsManager.getInstance().resetAdShowing();
	}

	/**
	 * Pause and resume carry nothing for the wrapped listeners.
	 */
	@Override
	public void onGlossomAdsVideoPause(String zoneId) {}

	@Override
	public void onGlossomAdsVideoResume(String zoneId) {}
}
