/*
 * Runnable that CrossWallLoader posts to the main thread. It asks the owning CrossWallRequest for
 * its URL and loads it into the shared WebView; if the URL cannot be built, it logs the error and
 * loads nothing.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.util.Log;

final class CrossWallLoadTask implements Runnable {

    private CrossWallLoader loader;

    CrossWallLoadTask(CrossWallLoader owner) {
        this.loader = owner;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {

        try {
            final String url = loader.owner.buildUrl(loader.activity);
            DebugLog.log(url);

            loader.webView.loadUrl(url);
        } catch (ApiException e) {
            Log.e("appdriver-log", "failed to load cross wall view", e);
        }
    }
}
