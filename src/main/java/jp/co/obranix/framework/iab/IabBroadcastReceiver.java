/*
 * Forwards every received broadcast to one listener without reading the Intent; a null listener
 * turns receipt into a no-op.
 */
package jp.co.obranix.framework.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Google Play の購入更新通知（com.android.vending.billing.PURCHASES_UPDATED）を受け取るレシーバ
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener listener_;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		listener_ = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener_ != null) {
			listener_.receivedBroadcast();
		}
	}
}
