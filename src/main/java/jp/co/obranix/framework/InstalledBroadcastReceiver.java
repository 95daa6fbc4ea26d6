/*
 * Passes each received broadcast, with its context and intent unchanged, to a new ReferrerReceiver
 * from the imported analytics SDK.
 */
package jp.co.obranix.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.partytrack.sdk.ReferrerReceiver;

public class InstalledBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {		
		/********************************************************
		 *  データ解析用SDK
		 ********************************************************/
		// PartyTrack
		ReferrerReceiver partyReceiver = new ReferrerReceiver();
		partyReceiver.onReceive(context, intent);
	}
}
