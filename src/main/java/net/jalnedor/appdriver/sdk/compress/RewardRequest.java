/*
 * Shows a single campaign's reward page. show makes a full-screen CrossWebView the activity's
 * content, attaches a CrossWebViewClient built with the extras, and loads the URL built from
 * media_id, an optional identifier and campaign_id. isReady requires positive media and campaign
 * IDs, and the API version comes from APPDRIVER_REWARD_VER.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class RewardRequest extends ApiRequest implements RewardHandler {

    private final Bundle extras;

    public RewardRequest(final Bundle extras) {
        super(RequestType.REWARD_RETRIEVE_R, "r");
        this.extras = extras;
    }

    @Override
    protected final String getApiPath(final Context context) throws ApiException {
        return getApiDomain(context);
    }

    @Override
    protected final Map getExtraParams(final Context context) {
        SortedMap param = new TreeMap();

        param.put("media_id", String.valueOf(extras.getInt("media_id")));

        String identifier = extras.getString("identifier");
        // A null identifier is left out of the query instead of being sent.
        if (identifier != null)
            param.put("identifier", identifier);

        param.put("campaign_id", String.valueOf(extras.getInt("campaign_id")));

        return param;
    }

    @Override
    public void show(Activity activity) throws ApiException {

        FrameLayout layout = new FrameLayout(activity);
        WebView web = new CrossWebView(activity);

        // The client receives the same extras, unlike the cross-wall client, which gets only the
        // activity.
        web.setWebViewClient(new CrossWebViewClient(activity, extras));
        layout.addView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(layout);

        // buildUrl runs after the content view is set, so an ApiException propagates with the web
        // view already on screen but nothing loaded.
        final String url = buildUrl(activity);
        DebugLog.log(url);

        web.loadUrl(url);
    }

    @Override
    public boolean isReady() {

        if (extras == null) {
            Log.e("appdriver-log", "no enough parameters");
            return false;
        }

        // Both ID checks run before returning, so each missing ID is logged.
        boolean ready = true;

        if (extras.getInt("media_id") <= 0) {
            ready = false;
            Log.e("appdriver-log", "media ID is need");
        }

        if (extras.getInt("campaign_id") <= 0) {
            ready = false;
            Log.e("appdriver-log", "campain ID is need");
        }

        return ready;
    }

    @Override
    protected final String getApiVersion() throws ApiException {
        String version = new PropertyReader().getProperty("APPDRIVER_REWARD_VER");
        if (version == null)
            throw new ApiException("not find api version:APPDRIVER_REWARD_VER");
        return version;
    }

}
