/*
 * Runnable that InterstitialLoader posts to the main thread. It asks the owning
 * InterstitialRequest for its URL and loads it into the dialog's WebView; if the URL cannot be
 * built, it logs the error and loads nothing.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.util.Log;

final class InterstitialLoadTask implements Runnable {

    private InterstitialLoader loader;

    InterstitialLoadTask(InterstitialLoader owner) {
        this.loader = owner;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        try {
            final String url = loader.owner.buildUrl(loader.activity);
            DebugLog.log(url);

            loader.webView.loadUrl(url);
        } catch (ApiException e) {
            Log.e("appdriver-log", "failed to load cross wall view", e);
        }
    }
}
