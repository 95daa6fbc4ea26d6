/*
 * Adapts the ZenmeRa ad SDK to the NoahGlossom interface: each static method forwards to ZenmeRa,
 * and the listener methods wrap a NoahGlossom listener in the matching ZenmeRa listener. Results
 * are translated on the way back: an Ad becomes its shown flag, and an AdReward becomes a
 * NoahGlossomAdReward built from its success flag alone.
 */
package jp.synotia.sdk;

import android.app.Activity;

import com.zenmera.Listener.AdAvailableListener;
import com.zenmera.Listener.AdListener;
import com.zenmera.Listener.AdRewardListener;
import com.zenmera.Model.Ad;
import com.zenmera.Model.AdReward;
import com.zenmera.ZenmeRa;

import java.util.List;

// NoahGlossom から ZenmeRa への橋渡し (NoahGlossom のリスナーの形に置き換える)
class AdManager {

    static void configure(Activity activity, String glossomAdsAppId, List<String> glossomAdsZoneIdList) {
        ZenmeRa.configure(activity, null, glossomAdsAppId, glossomAdsZoneIdList);
    }

    static void setUserIdentifier(String identifier) {
        ZenmeRa.setCustomID(identifier);
    }

    static String getUserIdentifier() {
        return ZenmeRa.getCustomID();
    }

    static boolean isReady(String zone) {
        return ZenmeRa.isReady(zone);
    }

    static void showRewardVideo(String zone, final NoahGlossom.AdListener adListener) {
        // The wrapper holds adListener and calls it without a check, so it must be non-null
        // whenever ZenmeRa calls back.
        ZenmeRa.showRewardVideo(zone, new AdListener() {
            @Override
            public void onAdStarted(String zoneId) {
                adListener.onAdStarted(zoneId);
            }

            @Override
            public void onAttemptFinished(String zoneId, Ad ad) {
                // Only the shown flag reaches the NoahGlossom listener.
                adListener.onAttemptFinished(zoneId, ad.shown());
            }
        });
    }

    static void setRewardListener(final NoahGlossom.AdRewardListener rewardListener) {
        ZenmeRa.setRewardListener(new AdRewardListener() {
            @Override
            public void onReward(AdReward reward) {
                // A new NoahGlossomAdReward is made per reward, carrying only the success flag.
                rewardListener.onReward(new NoahGlossom.NoahGlossomAdReward(reward.success()));
            }
        });
    }

    static void addAdAvailabilityListener(final NoahGlossom.AdAvailableListener adAvailableListener) {
        ZenmeRa.addAdAvailabilityListener(new AdAvailableListener() {
            @Override
            public void onAdAvailabilityChange(String zoneId, boolean available) {
                adAvailableListener.onAdAvailabilityChange(zoneId, available);
            }
        });
    }

    static void addTestDevice(String deviceId) {
        ZenmeRa.addTestDevice(deviceId);
    }
}
