/*
 * Static facade that forwards each call unchanged to AdManager and keeps no state of its own. It
 * also defines the callback types that callers hand through it: a start and finish listener, an
 * availability listener, a reward listener, and a reward result that carries a success flag.
 */
package jp.synotia.sdk;

import android.app.Activity;

import java.util.List;

public class NoahGlossom {

    /**
     * success is fixed when the object is built, and only code in this package can build one with
     * a value.
     */
    public static class NoahGlossomAdReward {
        private boolean success;

        private NoahGlossomAdReward() {

        }

        NoahGlossomAdReward(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return this.success;
        }
    }
    public interface AdListener {
        void onAdStarted(String zoneId);
        void onAttemptFinished(String zoneId, boolean success);
    }
    public interface AdAvailableListener {
        void onAdAvailabilityChange(String zoneId, boolean isReady);

    }

    public interface AdRewardListener {
        void onReward(NoahGlossomAdReward reward);
    }

    /**
     * The activity, app ID and zone list are passed through unchanged; this class does not check
     * them.
     */
    public static void configure(Activity activity, String glossomAdsAppId, List<String> glossomAdsZoneIdList) {
        AdManager.configure(activity, glossomAdsAppId, glossomAdsZoneIdList);
    }

    public static void setUserIdentifier(String identifier) {
        AdManager.setUserIdentifier(identifier);
    }

    public static String getUserIdentifier() {
        return AdManager.getUserIdentifier();
    }

    public static boolean isReady(String zone) {
        return AdManager.isReady(zone);
    }

    /**
     * adListener gets start and attempt-finished callbacks keyed by zone ID.
     */
    public static void showRewardVideo(String zone, AdListener adListener){
        AdManager.showRewardVideo(zone, adListener);
    }
    public static void setRewardListener(AdRewardListener rewardListener) {
        AdManager.setRewardListener(rewardListener);
    }
    public static void addAdAvailabilityListener(AdAvailableListener adAvailableListener) {
        AdManager.addAdAvailabilityListener(adAvailableListener);
    }
    public static void addTestDevice(String deviceId) {
        AdManager.addTestDevice(deviceId);
    }
}
