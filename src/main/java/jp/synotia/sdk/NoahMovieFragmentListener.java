/*
 * Callback that the hosting activity implements so a fragment can ask to be closed, with an
 * optional result intent.
 */
package jp.synotia.sdk;

import android.app.Fragment;
import android.content.Intent;

interface NoahMovieFragmentListener {

	public void requestCloseFragment(final Fragment fragment, final Intent intent);
}
