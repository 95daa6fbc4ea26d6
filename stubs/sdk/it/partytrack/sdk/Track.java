// Stand-in for the PartyTrack SDK's Track (it.partytrack.sdk), an install and event tracking SDK that no registry serves.
// What the SDK would send to the PartyTrack server is kept, in order, in sent().
package it.partytrack.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track {
	private static final List<String> sent_ = Collections.synchronizedList(new ArrayList<String>());

	public static void start(Context context, int appId, String appKey) {
		sent_.add("start " + appId + " " + appKey);
	}

	public static void event(int eventId) {
		sent_.add("event " + eventId);
	}

	public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
		sent_.add("payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " " + itemNum);
	}

	static void referrer(String referrer) {
		sent_.add("referrer " + referrer);
	}

	/** what went to the PartyTrack server, oldest first (a test may clear it) */
	public static List<String> sent() {
		return sent_;
	}
}
