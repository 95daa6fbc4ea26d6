/*
 * Lazily created singleton that fronts two ad networks, GlossomAds and AdColony, behind one
 * combined id scheme where each app id and zone id is written 'sugarPart-adColonyPart'.
 * configureSdks must succeed once first: it validates and splits the ids, stores the full zone ids
 * in a static list and configures both SDKs, after which show, readiness, pause and resume calls
 * take effect. AdCallbackForwarder instances bridge SDK callbacks back by reading the static zone
 * list to translate ids. They write two per-network state maps whose OR gives isAdAvailable, and
 * they clear the noAdShowing flag that show calls set to block overlapping ads.
 */
package com.zenmera;

import android.app.Activity;

import com.glossomads.GlossomAds;
import com.glossomads.Logger.SugarDebugLogger;
import com.glossomads.Logger.SugarLogger;
import com.glossomads.SugarUtil;
import com.zenmera.Listener.AdAvailableListener;
import com.zenmera.Listener.AdListener;
import com.zenmera.Listener.AdRewardListener;
import com.zenmera.Model.ClientOptions;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PremiumAdsManager {
	/**
	 * True while no ad is on screen; markAdShowing clears it after a successful show, and
	 * forwarders restore it through resetAdShowing.
	 */
	private boolean noAdShowing;
	private static PremiumAdsManager instance;
	/**
	 * Set once configureSdks succeeds; setCustomId works only before it, while show, readiness,
	 * pause and resume work only after.
	 */
	private static Boolean configured;
	/**
	 * Full zone ids accepted by configureSdks, scanned linearly by the findFullZoneId methods.
	 */
	private static List zoneIds;
	/**
	 * Full zone id to AvailabilityState for each network, filled by forwarder callbacks.
	 */
	private ConcurrentHashMap adColonyStates;
	private ConcurrentHashMap sugarStates;
	/**
	 * One forwarder per distinct availability listener, kept so removal can unregister the same
	 * object from both SDKs.
	 */
	List<AdCallbackForwarder> availabilityBridges;
	/**
	 * Last reward forwarder, kept so a later setRewardListener can unregister it from AdColony.
	 */
	AdCallbackForwarder rewardBridge;

	static {
		instance = null;
		configured = Boolean.valueOf(false);
		zoneIds = new ArrayList();
	}

	private PremiumAdsManager() {
		noAdShowing = true;
		availabilityBridges = new ArrayList<AdCallbackForwarder>();
		adColonyStates = new ConcurrentHashMap();
		sugarStates = new ConcurrentHashMap();
	}

	public static PremiumAdsManager getInstance() {
		if (instance == null) {
			instance = new PremiumAdsManager();
		}
		return instance;
	}

	public ClientOptions createClientOptions(String adColonyClientOptions, String sugarClientOptions) {
		return new ClientOptions(adColonyClientOptions, sugarClientOptions);
	}

	/**
	 * Splits at the first hyphen only, so 's1-a1-x' gives AdColony part 'a1-x'; no hyphen, or a
	 * part spelled literally 'null', yields null.
	 */
	public String getAdColonyZoneId(String fullZoneId) {
		String[] arr = fullZoneId.split("-", 2);
		if (arr.length != 2)
			return null;
		String adColonyZoneId = arr[1];
		if (adColonyZoneId.equals("null"))
			return null;
		return adColonyZoneId;
	}

	/**
	 * Takes the part before the first hyphen, so 's1-a1' gives 's1'.
	 */
	public String getSugarZoneId(String fullZoneId) {
		String[] arr = fullZoneId.split("-", 2);
		if (arr.length != 2)
			return null;
		String sugarZoneId = arr[0];
		if (sugarZoneId.equals("null"))
			return null;
		return sugarZoneId;
	}

	/**
	 * The id is pushed to both SDKs, so this must precede configureSdks; an empty id is only
	 * logged.
	 */
	public void setCustomId(String customId) {
		if (configured.booleanValue()) {
			logError("please call setCustomID before configure");
			return;
		}
		if (SugarUtil.isEmptyValue(customId)) {
			logError("customId is null");
			return;
		}
		AdColony.setCustomID(customId);
		GlossomAds.setCustomID(customId);
	}

	/**
	 * Returns the shared id only when both SDKs agree; a mismatch returns an empty string.
	 */
	public String getCustomId() {
		String adColonyCustomId = AdColony.getCustomID();
		String sugarCustomId = GlossomAds.getCustomID();

		if (!adColonyCustomId.equals(sugarCustomId)) {
			return "";
		}

		return sugarCustomId;
	}

	/**
	 * Same first-hyphen split as for zone ids, applied to the combined app id.
	 */
	public String getAdColonyAppId(String fullAppId) {
		String[] arr = fullAppId.split("-", 2);
		if (arr.length != 2)
			return null;
		String adColonyAppId = arr[1];
		if (adColonyAppId.equals("null"))
			return null;
		return adColonyAppId;
	}

	public String getSugarAppId(String fullAppId) {
		String[] arr = fullAppId.split("-", 2);
		if (arr.length != 2)
			return null;
		String sugarAppId = arr[0];
		if (sugarAppId.equals("null"))
			return null;
		return sugarAppId;
	}

	/**
	 * Unlike the getters, this splits on every hyphen and requires exactly two non-empty parts.
	 * 's1-a1' passes; 's1-a1-x' gives three parts, and 's1-' loses its trailing empty part, so
	 * both fail.
	 */
	public boolean isValidZoneId(String fullZoneId) {
		if (SugarUtil.isEmptyValue(fullZoneId))
			return false;
		String[] arr = fullZoneId.split("-", 0);
		if (arr.length != 2)
			return false;
		String sugarZoneId = arr[0];
		String adColonyZoneId = arr[1];
		if (SugarUtil.isEmptyValue(sugarZoneId) || SugarUtil.isEmptyValue(adColonyZoneId))
			return false;
		return true;
	}

	public boolean isValidAppId(String fullAppId) {
		if (SugarUtil.isEmptyValue(fullAppId))
			return false;
		String[] arr = fullAppId.split("-", 0);
		if (arr.length != 2)
			return false;
		String sugarAppId = arr[0];
		String adColonyAppId = arr[1];
		if (SugarUtil.isEmptyValue(sugarAppId) || SugarUtil.isEmptyValue(adColonyAppId))
			return false;
		return true;
	}

	/**
	 * Only GlossomAds receives lifecycle events, and only after configuration.
	 */
	public void onPause() {
		if (configured.booleanValue()) {
			GlossomAds.onPause();
		}
	}

	public void onResume() {
		if (configured.booleanValue()) {
			GlossomAds.onResume();
		}
	}

	/**
	 * The guards run in order, and each one logs and returns early: null activity, bad app id, a
	 * repeated call, more than 99 zones, or none.
	 */
	public void configureSdks(Activity activity, ClientOptions options, String appId, List zoneIds, boolean isPlugin) {
		if (activity == null) {
			logError("configure error (reason = activity is null)");
			return;
		}
		if (!isValidAppId(appId)) {
			logError("configure error (reason = invalid appid:" + appId + ")");
			return;
		}
		if (configured.booleanValue()) {
			logError("configure error (reason = configure should be called just once)");
			return;
		}
		if (zoneIds.size() > 99) {
			logError("configure error (reason = too many zones)");
			return;
		}
		if (zoneIds.size() == 0) {
			logError("configure error (reason = zoneid is null)");
			return;
		}

		ArrayList sugarZones = new ArrayList();
		ArrayList adColonyZones = new ArrayList();
		// this.zoneIds is the static list, not the parameter of the same name.
		this.zoneIds.clear();

		String[] sugarZoneIds = new String[zoneIds.size()];
		String[] adColonyZoneIds = new String[zoneIds.size()];

		int i = 0;
		boolean isError = false;
		if (zoneIds.size() > 0) {
			// Each entry is cast to String, validated, recorded, then split into parallel arrays
			// indexed by i; any failure logs, sets isError and stops the loop, leaving configured
			// false.
			for (Object o : zoneIds) {
				String zoneId = (String) o;

				if (SugarUtil.isEmptyValue(zoneId)) {
					logError("configure error (reason = zoneIds include null)");
					isError = true;
					break;
				}

				if (!isValidZoneId(zoneId)) {
					logError("configure error (reason = invalid zoneid:" + zoneId + ")");
					isError = true;
					break;
				}

				this.zoneIds.add(zoneId);

				String sugarZoneId = getSugarZoneId(zoneId);
				String adColonyZoneId = getAdColonyZoneId(zoneId);

				if (SugarUtil.isEmptyValue(adColonyZoneId)) {
					logError("configure error (reason = adcolony zoneId is null)");
					isError = true;
					break;
				}
				if (SugarUtil.isEmptyValue(sugarZoneId)) {
					logError("configure error (reason = sugar zoneId is null)");
					isError = true;
					break;
				}

				sugarZoneIds[i] = sugarZoneId;
				adColonyZoneIds[i] = adColonyZoneId;

				i++;
				// Each network's zone ids must be unique across entries: 's1-a1' followed by
				// 's2-a1' stops at the repeated 'a1'.
				if (adColonyZones.contains(adColonyZoneId)) {
					logError("configure error (reason = adcolony zoneId is duplicate)");
					isError = true;
					break;
				}
				if (sugarZones.contains(sugarZoneId)) {
					logError("configure error (reason = sugar zoneId is duplicate)");
					isError = true;
					break;
				}

				sugarZones.add(getSugarZoneId(zoneId));
				adColonyZones.add(getAdColonyZoneId(zoneId));
			}
		}

		// The SDKs are configured only when every zone passed and both halves of the app id are
		// non-empty.
		if (!isError) {
			if (SugarUtil.isEmptyValue(getAdColonyAppId(appId))) {
				logError("configure error (reason = adcolony appId is null)");
			} else if (SugarUtil.isEmptyValue(getSugarAppId(appId))) {
				logError("configure error (reason = sugar appId is null)");
			} else {
				// A non-null options object supplies a separate options string to each SDK, while
				// null gives both an empty string; the Unity plugin flag changes only the
				// GlossomAds entry point.
				if (options instanceof ClientOptions) {
					if (isPlugin)
						GlossomAds.configureForUnityPlugin(activity, options.getSugarClientOptions(), getSugarAppId(appId), sugarZoneIds);
					else
						GlossomAds.configure(activity, options.getSugarClientOptions(), getSugarAppId(appId), sugarZoneIds);

					AdColony.configure(activity, options.getAdcolonyClientOptions(), getAdColonyAppId(appId), adColonyZoneIds);
				} else if (options == null) {
					if (isPlugin)
						GlossomAds.configureForUnityPlugin(activity, "", getSugarAppId(appId), sugarZoneIds);
					else
						GlossomAds.configure(activity, "", getSugarAppId(appId), sugarZoneIds);
					AdColony.configure(activity, "", getAdColonyAppId(appId), adColonyZoneIds);
				} else {
					logError("client options is incorrect");
					if (isPlugin)
						GlossomAds.configureForUnityPlugin(activity, "", getSugarAppId(appId), sugarZoneIds);
					else
						GlossomAds.configure(activity, "", getSugarAppId(appId), sugarZoneIds);

					AdColony.configure(activity, "", getAdColonyAppId(appId), adColonyZoneIds);
				}

				logInfo("ZenmeRa library version: 1.0.3\nconfigure ( zoneids = " + zoneIds.toString() + " )");
				// Set last, so any failed call leaves configuration open for another attempt.
				configured = Boolean.valueOf(true);
			}
		}
	}

	/**
	 * Adding a new listener wipes both state maps, so availability is rebuilt from later SDK
	 * callbacks and the new listener hears each zone's first READY as a change.
	 */
	public void addAdAvailabilityListener(AdAvailableListener listener) {
		for (AdCallbackForwarder existing : availabilityBridges) {
			if (existing.matchesAvailabilityListener(listener)) {
				return;
			}
		}

		clearStates();
		AdCallbackForwarder bridge = new AdCallbackForwarder(listener, ListenerType.AVAILABLE);
		availabilityBridges.add(bridge);
		// The same bridge goes to both SDKs so availability from either network reaches it.
		GlossomAds.addAdAvailabilityListener(bridge);
		AdColony.addAdAvailabilityListener(bridge);
	}

	/**
	 * Listeners that were never added are ignored.
	 */
	public void removeAdAvailabilityListener(AdAvailableListener listener) {
		AdCallbackForwarder bridge = null;

		for (AdCallbackForwarder existing : availabilityBridges) {
			if (existing.matchesAvailabilityListener(listener)) {
				bridge = existing;
				break;
			}
		}
		if (bridge != null) {
			availabilityBridges.remove(bridge);
			GlossomAds.removeAdAvailabilityListener(bridge);
			AdColony.removeAdAvailabilityListener(bridge);
		}
	}

	/**
	 * AdColony registration is add/remove, so the previous bridge is removed first; GlossomAds
	 * uses a setter, so it is overwritten or set to null.
	 */
	public void setRewardListener(AdRewardListener listener) {
		if (rewardBridge != null) {
			AdColony.removeV4VCListener(getInstance().rewardBridge);
		}

		if (listener != null) {
			AdCallbackForwarder bridge = new AdCallbackForwarder(listener, ListenerType.REWORD);
			AdColony.addV4VCListener(bridge);
			GlossomAds.setSugarAdRewardListener(bridge);
			rewardBridge = bridge;
		} else {
			GlossomAds.setSugarAdRewardListener(null);
		}
	}

	/**
	 * Rejected while another ad shows. GlossomAds is tried first when its half is ready for a
	 * reward; otherwise AdColony is used only if its zone is a V4VC zone with a ready ad.
	 */
	public void showRewardVideo(String zoneId, AdListener listener) {
		if (!configured.booleanValue()) {
			logError("please call showRewardVideo after configure");
			return;
		}
		if (!noAdShowing) {
			logErrorPair("show reward video error (zoneid = " + zoneId + ", impid = , reason = your other ad is already showing.)", "show reward video error (zoneid = " + zoneId + ", reason = your other ad is already showing.)");
		} else {
			String adColonyZoneId = getAdColonyZoneId(zoneId);
			String sugarZoneId = getSugarZoneId(zoneId);
			AdCallbackForwarder bridge = new AdCallbackForwarder(listener, ListenerType.AD);
			if (SugarUtil.isNotEmptyValue(sugarZoneId) && GlossomAds.isReadyForReward(sugarZoneId)) {
				// The showing flag is set only when GlossomAds reports that the show started.
				if (GlossomAds.showRewardVideo(sugarZoneId, bridge))
					markAdShowing();
			} else if (SugarUtil.isNotEmptyValue(adColonyZoneId) && AdColony.isZoneV4VC(adColonyZoneId)) {
				AdColonyV4VCAd ad = new AdColonyV4VCAd(adColonyZoneId);
				if (ad.isReady()) {
					ad.withListener(bridge).show();
					markAdShowing();
				} else {
					logErrorPair("show reward video error (zoneid = " + zoneId + ", impid = [], reason = Ads are not ready for zone)", "show reward video error (zoneid = " + zoneId + ", reason = Ads are not ready for zone)");
				}
			} else {
				logErrorPair("show reward video error (zoneid = " + zoneId + ", impid = [], reason = Ads are not ready for zone)", "show reward video error (zoneid = " + zoneId + ", reason = Ads are not ready for zone)");
			}
		}
	}

	/**
	 * Same selection as showRewardVideo, except that GlossomAds must be ready for an interstitial
	 * and the AdColony zone must not be V4VC.
	 */
	public void showInterstitialVideo(String zoneId, AdListener listener) {
		if (!configured.booleanValue()) {
			logError("please call showInterstitialVideo after configure");
			return;
		}

		if (!noAdShowing)
			logErrorPair("show interstitial video error (zoneid = " + zoneId + ", impid = , reason = your other ad is already showing.)", "show interstitial video error (zoneid = " + zoneId + ", reason = your other ad is already showing.)");
		else {
			String adColonyZoneId = getAdColonyZoneId(zoneId);
			String sugarZoneId = getSugarZoneId(zoneId);

			AdCallbackForwarder bridge = new AdCallbackForwarder(listener, ListenerType.AD);
			if (SugarUtil.isNotEmptyValue(sugarZoneId) && GlossomAds.isReadyForInterstitial(sugarZoneId)) {
				if (GlossomAds.showVideo(sugarZoneId, bridge))
					markAdShowing();
			} else if ((SugarUtil.isNotEmptyValue(adColonyZoneId)) && !AdColony.isZoneV4VC(adColonyZoneId)) {
				AdColonyVideoAd ad = new AdColonyVideoAd(adColonyZoneId);
				if (ad.isReady()) {
					ad.withListener(bridge).show();
					markAdShowing();
				} else {
					logErrorPair("show interstitial video error (zoneid = " + zoneId + ", impid = [], reason = Ads are not ready for zone)", "show interstitial video error (zoneid = " + zoneId + ", reason = Ads are not ready for zone)");
				}
			} else {
				logErrorPair("show interstitial video error (zoneid = " + zoneId + ", impid = [], reason = Ads are not ready for zone)", "show interstitial video error (zoneid = " + zoneId + ", reason = Ads are not ready for zone)");
			}
		}
	}

	/**
	 * Returns false before configuration. GlossomAds readiness wins; otherwise the AdColony check
	 * picks the ad class by zone type.
	 */
	public boolean isReady(String zoneId) {
		boolean ready = false;
		if (configured.booleanValue()) {
			String adColonyZoneId = getAdColonyZoneId(zoneId);
			String sugarZoneId = getSugarZoneId(zoneId);

			if ((!SugarUtil.isEmptyValue(sugarZoneId)) && GlossomAds.isReady(sugarZoneId)) {
				ready = true;
			} else if (!SugarUtil.isEmptyValue(adColonyZoneId)) {
				if (AdColony.isZoneV4VC(adColonyZoneId)) {
					AdColonyV4VCAd ad = new AdColonyV4VCAd(adColonyZoneId);
					if (ad.isReady())
						ready = true;
				} else {
					AdColonyVideoAd ad = new AdColonyVideoAd(adColonyZoneId);
					if (ad.isReady())
						ready = true;
				}
			}
		}
		return ready;
	}

	public boolean isAdColonyReady(String zoneId) {
		boolean ready = false;

		// An absent zone or WAIT counts as not ready.
		synchronized (adColonyStates) {
			if ((!adColonyStates.isEmpty()) && (adColonyStates.get(zoneId) != null) && ((AvailabilityState) adColonyStates.get(zoneId)) == AvailabilityState.READY) {
				ready = true;
			}
		}
		return ready;
	}

	public void setAdColonyState(String zoneId, AvailabilityState state) {
		if (SugarUtil.isEmptyValue(zoneId)) return;
		synchronized (adColonyStates) {
			adColonyStates.put(zoneId, state);
		}
	}

	public boolean isSugarReady(String zoneId) {
		boolean ready = false;
		synchronized (sugarStates) {
			if ((!sugarStates.isEmpty()) && (sugarStates.get(zoneId) != null) && ((AvailabilityState) sugarStates.get(zoneId)) == AvailabilityState.READY) {
				ready = true;
			}
		}
		return ready;
	}

	public void setSugarState(String zoneId, AvailabilityState state) {
		if (SugarUtil.isEmptyValue(zoneId)) return;
		synchronized (sugarStates) {
			sugarStates.put(zoneId, state);
		}
	}

	/**
	 * Combined availability is true when either network reports READY for the full zone id, e.g.
	 * sugar WAIT with AdColony READY gives true.
	 */
	public boolean isAdAvailable(String zoneId) {
		return (isSugarReady(zoneId)) || (isAdColonyReady(zoneId));
	}

	public void resetAdShowing() {
		noAdShowing = true;
	}

	public void markAdShowing() {
		noAdShowing = false;
	}

	public void clearStates() {
		if (adColonyStates != null) {
			adColonyStates.clear();
		}

		if (sugarStates != null) {
			sugarStates.clear();
		}
	}

	/**
	 * Returns the first configured full zone id whose sugar half equals the given id, or null for
	 * empty input or no match.
	 */
	public String findFullZoneIdBySugarZone(String sugarZone) {
		if (SugarUtil.isEmptyValue(sugarZone))
			return null;
		for (Object obj : zoneIds) {
			String fullZoneId = (String) obj;
			String sugarZoneId = getSugarZoneId(fullZoneId);
			if (sugarZoneId.equals(sugarZone)) {
				return fullZoneId;
			}
		}
		return null;
	}

	/**
	 * AdColony counterpart of the sugar lookup.
	 */
	public String findFullZoneIdByAdColonyZone(String adColonyZone) {
		if (SugarUtil.isEmptyValue(adColonyZone))
			return null;
		for (Object obj : zoneIds) {
			String fullZoneId = (String) obj;
			String adColonyZoneId = getAdColonyZoneId(fullZoneId);
			if (adColonyZoneId.equals(adColonyZone)) {
				return fullZoneId;
			}
		}
		return null;
	}

	public static void addTestDevice(String uuid) {
		GlossomAds.addTestDevice(uuid);
	}

	/**
	 * Sends the detailed message to the debug logger and the shorter one to the regular logger,
	 * both at warning level.
	 */
	public void logErrorPair(String debugMessage, String warningMessage) {
		logDebug(debugMessage);
		logWarning(warningMessage);
	}

	public void logInfo(String msg) {
		SugarLogger.i("ZenmeRa", msg);
	}

	public void logError(String msg) {
		SugarLogger.e("ZenmeRa", msg);
	}

	public void logDebug(String msg) {
		SugarDebugLogger.w("ZenmeRa", msg);
	}

	public void logWarning(String msg) {
		SugarLogger.w("ZenmeRa", msg);
	}
}
