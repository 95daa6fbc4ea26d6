/*
 * Builds the offer-wall view once and reuses it. getLayout creates a FrameLayout holding a
 * CrossWebView, loads the URL from buildUrl, and keeps the layout in a field, so later calls,
 * including show, return that same instance. The parameters carry media_id and identifier, plus
 * the item fields when an item identifier is given.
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

public final class RewardView extends ApiRequest implements RewardHandler {

    private final Bundle extras;
    /**
     * Null until the first getLayout call; every later call returns this instance.
     */
    private FrameLayout view;

    public RewardView(final Bundle extras) {
        super(RequestType.REWARD_INDEX_I, "i");
        this.extras = extras;
    }

    public final FrameLayout getLayout(Activity activity) throws ApiException {

        // Once the layout exists, the Activity passed on later calls is not used.
        if (view == null) {

            view = new FrameLayout(activity);
            WebView wv = new CrossWebView(activity);

            wv.setWebViewClient(new CrossWebViewClient(activity, extras));
            view.addView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final String url = buildUrl(activity);
            DebugLog.log(url);

            wv.loadUrl(url);
        }

        return view;
    }

    @Override
    protected final String getApiPath(final Context context) throws ApiException {
        return getApiDomain(context);
    }

    @Override
    protected final Map getExtraParams(final Context context) {
        SortedMap param = new TreeMap();

        param.put("media_id", String.valueOf(extras.getInt("media_id")));
        // Unlike RewardRequest, identifier is always sent here, passed through DebugLog.encode.
        param.put("identifier", DebugLog.encode(extras.getString("identifier")));

        String itemIdentifier = extras.getString("item_identifier");

        // The four item fields are sent together and only for a non-empty item_identifier. A
        // missing item_price is sent as 0.
        if (itemIdentifier != null && !"".equals(itemIdentifier)) {
            param.put("item_identifier", itemIdentifier);
            param.put("item_price", DebugLog.encode(String.valueOf(extras.getInt("item_price"))));
            param.put("item_name", DebugLog.encode(extras.getString("item_name")));
            param.put("item_image", DebugLog.encode(extras.getString("item_image")));
        }

        return param;
    }

    @Override
    public void show(Activity activity) throws ApiException {
        activity.setContentView(getLayout(activity));
    }

    @Override
    public boolean isReady() {

        if (extras == null) {
            Log.e("appdriver-log", "no enough parameters");
            return false;
        }

        boolean ready = true;

        if (extras.getInt("media_id") <= 0) {
            ready = false;
            Log.e("appdriver-log", "media ID is need");
        }

        // The price is checked only when an item identifier is present: 0 passes and -1 fails.
        if (!(extras.getString("item_identifier") == null || extras.getString("item_identifier").equals(""))) {
            if (extras.getInt("item_price") < 0) {
                ready = false;
                Log.e("appdriver-log", "item price can not less than 0");
            }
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
