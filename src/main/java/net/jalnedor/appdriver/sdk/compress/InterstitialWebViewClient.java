package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

final class InterstitialWebViewClient extends CrossWebViewClient {

    public InterstitialWebViewClient(InterstitialRequest req, Activity activity) {
        super(activity);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = super.shouldOverrideUrlLoading(view, url);

        // These two schemes always count as handled, whatever the parent returned.
        if (url.startsWith("appdriver://") || url.startsWith("appdrivers://")) {
            activity.finish();
            handled = true;
        }

        return handled;
    }

}
