/*
 * Runs on the executor thread started by InterstitialRequest.show. It starts a CampaignListRequest
 * through HttpRequestTask, then hands the WebView loading to InterstitialLoadTask on the main
 * looper. Its package-visible fields are read by that task.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

final class InterstitialLoader implements Runnable {

    final Activity activity;
    final WebView webView;
    final InterstitialRequest owner;

    InterstitialLoader(InterstitialRequest owner, Activity activity, WebView webView) {
        this.owner = owner;
        this.activity = activity;
        this.webView = webView;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        CampaignListRequest reqCampaignList = new CampaignListRequest(owner.extras);

        HttpRequestTask task = new HttpRequestTask(activity, reqCampaignList);
        task.execute();

        // Posting through a main-looper Handler moves the WebView work off this executor thread
        // and onto the UI thread.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new InterstitialLoadTask(this));

    }
}
