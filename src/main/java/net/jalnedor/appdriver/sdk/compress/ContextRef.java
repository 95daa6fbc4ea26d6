/*
 * Holds a context weakly; buildFetcher restores the saved request queue through the given context
 * and hands the runner the weakly held one, which is null once collected.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class ContextRef {
	public final WeakReference contextRef;

	public ContextRef(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	public RequestQueueRunner buildFetcher(Context context) {
		PreferenceStore prefs = new PreferenceStore(context);
		return new RequestQueueRunner((Context) this.contextRef.get(), prefs.restoreRequestQueue());
	}
}
