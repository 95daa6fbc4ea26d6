/*
 * Shows a promotional interstitial inside a dialog. show wraps a transparent CrossWebView in a
 * FrameLayout, places it in an AdDialogFragment tagged "dialog" on the host RewardActivity, and
 * passes the view to InterstitialLoader. The loader refreshes the campaign list off the UI thread
 * and then loads buildUrl's result. getExtraParams sizes the ad from the width, height and
 * orientation extras, with adjustments by OS release. isReady requires a positive cross_media_id
 * and an orientation of exactly landscape or portrait.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jalnedor.appdriver.sdk.ADAService;

public final class InterstitialRequest extends ApiRequest implements RewardHandler {

    /**
     * Package-visible so InterstitialLoader can hand the same extras to CampaignListRequest.
     */
    Bundle extras = null;

    public InterstitialRequest(Bundle extras) {
        super(RequestType.REWARD_INTERSTATIAL_SI, "si");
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
        {
            final CampaignList list = new CampaignList(context);
            final List<String> campaignList = list.getCampaigns();

            String campaigns = "";
            if (campaignList.size() > 0) {
                Random ran = new Random();
                // Unlike the cross wall, one campaign is picked at random and the list is left
                // unchanged. An empty pick omits campaign_id entirely.
                campaigns = campaignList.get(ran.nextInt(campaignList.size()));
            }

            if (campaigns != null && !"".equals(campaigns)) {
                param.put("campaign_id", campaigns);
            }
        }

        // The encoded orientation is both sent and compared below, so the size rules apply only
        // when it still equals the plain constant.
        String orientation = DebugLog.encode(extras.getString("orientation"));
        param.put("orientation", orientation);

        int width = extras.getInt("width");
        int height = extras.getInt("height");
        String os = android.os.Build.VERSION.RELEASE;

        if (ADAService.REWARD_LANDSCAPE.equals(orientation)) {
            // The compound assignment truncates back to int: a height of 1000 becomes 550, while 1
            // becomes 0 and drops the parameter.
            height *= 0.55;
            if (height != 0) {
                if (os.startsWith("4.4")) {
                    // On 4.4 the sent height is 80% of the original extra, formatted as a double,
                    // so 1000 gives "800.0".
                    param.put("height", String.valueOf(extras.getInt("height") * 0.8));
                } else {
                    param.put("height", String.valueOf(height));
                }
            }
        } else if (ADAService.REWARD_PORTRAIT.equals(orientation)) {
            // Portrait scales width the same way (720 becomes 396), and no height is sent.
            width *= 0.55;
            if (width != 0) {
                param.put("width", String.valueOf(width));
            }
        }

        return param;
    }

    @Override
    public void show(Activity activity) {

        FrameLayout layout = new FrameLayout(activity);
        // Color.alpha(0) yields 0, a fully transparent color, used for both the layout and the
        // WebView.
        layout.setBackgroundColor(Color.alpha(0));
        WebView web = new CrossWebView(activity);
        web.setBackgroundColor(Color.alpha(0));
        web.setHorizontalScrollBarEnabled(false);
        web.setVerticalScrollBarEnabled(false);

        String os = android.os.Build.VERSION.RELEASE;

        web.setInitialScale(100);
        // Scale 100 is set first, and 3.x releases then override it with 1.
        if (os.startsWith("3.")) {
            web.setInitialScale(1);
        }
        // Only releases 4.0.3 and 4.0.4 replace the transparent WebView background with dark gray.
        if (os.equals("4.0.3") || os.equals("4.0.4")) {
            web.setBackgroundColor(Color.DKGRAY);
        }

        web.setWebViewClient(new InterstitialWebViewClient(this, activity));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        {
            // Android 3.x, and 4.4 in landscape, get a centered wrap-content banner
            String orient = DebugLog.encode(extras.getString("orientation"));
            if (os.startsWith("3.") || (os.startsWith("4.4") && ADAService.REWARD_LANDSCAPE.equals(orient))) {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
            }
        }
        layout.addView(web, params);

        // check dialog existence
        RewardActivity forFragment = (RewardActivity) activity;
        // The cast requires the host activity to be a RewardActivity; any other activity throws
        // ClassCastException here.
        FragmentTransaction transaction = forFragment.getSupportFragmentManager().beginTransaction();
        Fragment prev = forFragment.getSupportFragmentManager().findFragmentByTag("dialog");
        // Removing an existing "dialog" fragment in the same transaction keeps at most one
        // interstitial dialog under that tag.
        if (prev != null) {
            transaction.remove(prev);
        }

        // Adding to the back stack lets the back key reverse this transaction.
        transaction.addToBackStack(null);

        AdDialogFragment frag = new AdDialogFragment();
        Bundle args = new Bundle();
        args.putInt("style", DialogFragment.STYLE_NO_TITLE);
        frag.setContentView(layout);
        frag.setArguments(args);
        // show(transaction, tag) adds the fragment and commits the transaction itself.
        frag.show(transaction, "dialog");

        // The loader runs on a one-off thread, and shutdown releases that thread once the loader
        // finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new InterstitialLoader(this, activity, web));
        executor.shutdown();
    }

    @Override
    public boolean isReady() {

        if (extras == null) {
            Log.e("appdriver-log", "no enough parameters");
            return false;
        }

        // All checks run before returning, so each problem is logged.
        boolean ready = true;

        if (extras.getInt("cross_media_id") <= 0) {
            ready = false;
            Log.e("appdriver-log", "media ID is need");
        }

        String orientation = extras.getString("orientation");

        // The raw extra is checked here, while getExtraParams compares the encoded form.
        if (orientation == null || !(orientation.equals(ADAService.REWARD_LANDSCAPE) || orientation.equals(ADAService.REWARD_PORTRAIT))) {
            ready = false;
            Log.e("appdriver-log", "orientation can not be : " + orientation);
        }

        return ready;
    }

    @Override
    protected final String getApiVersion() throws ApiException {
        String version = new PropertyReader().getProperty("APPDRIVER_SHOTAPP_VER");
        if (version == null)
            throw new ApiException("not find api version:APPDRIVER_SHOTAPP_VER");
        return version;
    }
}
