// Stand-in for the PartyTrack SDK's ReferrerReceiver (it.partytrack.sdk), which no registry serves.
// It passes the install referrer on to the PartyTrack server (see Track.sent()).
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
			Track.referrer(referrer);
		}
	}
}
