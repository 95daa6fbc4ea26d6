/*
 * Builds and shows the cross-promotion wall. show makes a full-screen CrossWebView the activity's
 * content, then hands it to CrossWallLoader on a single-thread executor; the loader refreshes the
 * campaign list and then loads buildUrl's result. getExtraParams sends the cross media ID, a
 * dialog flag and up to two campaign IDs drawn at random from CampaignList. isReady requires a
 * positive cross_media_id.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CrossWallRequest extends ApiRequest implements RewardHandler {

    /**
     * Package-visible so CrossWallLoader can pass the same extras to CampaignListRequest.
     */
    final Bundle extras;

    public CrossWallRequest(final Bundle extras) {
        super(RequestType.REWARD_CROSSWALL_XI, "xi");
        this.extras = extras;
    }

    @Override
    protected final String getApiPath(final Context context) throws ApiException {
        return getApiDomain(context);
    }

    @Override
    protected final Map getExtraParams(final Context context) {
        SortedMap param = new TreeMap();

        param.put("cross_media_id", String.valueOf(extras.getInt("cross_media_id")));
        param.put("dialog", "1");

        final CampaignList list = new CampaignList(context);
        final List<String> campaignList = list.getCampaigns();

        // Draws without replacement: for [a, b, c] it may give "c-a". A single entry gives just
        // that ID, and an empty list sends an empty campaign_id.
        String campaigns = "";
        if (campaignList.size() > 0) {
            Random ran = new Random();
            campaigns = campaignList.remove(ran.nextInt(campaignList.size()));
            if (campaignList.size() > 0) {
                campaigns += "-" + campaignList.remove(ran.nextInt(campaignList.size()));
            }
        }
        param.put("campaign_id", campaigns);

        return param;
    }

    @Override
    public final void show(Activity activity) {

        FrameLayout layout = new FrameLayout(activity);
        WebView web = new CrossWebView(activity);

        web.setWebViewClient(new CrossWebViewClient(activity));
        layout.addView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(layout);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new CrossWallLoader(this, activity, web));
        // shutdown lets the submitted loader run to completion and then releases the thread.
        executor.shutdown();
    }

    @Override
    public final boolean isReady() {

        if (extras == null) {
            Log.e("appdriver-log", "no enough parameters");
            return false;
        }

        if (extras.getInt("cross_media_id") <= 0) {
            Log.e("appdriver-log", "media ID is need");
            return false;
        }

        return true;
    }

    @Override
    protected final String getApiVersion() throws ApiException {
        String version = new PropertyReader().getProperty("APPDRIVER_SHOTAPP_VER");
        if (version == null)
            throw new ApiException("not find api version:APPDRIVER_SHOTAPP_VER");
        return version;
    }
}
