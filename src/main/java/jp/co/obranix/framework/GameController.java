/*
 * Callbacks a game implements to receive activity lifecycle steps, activity results, finishing,
 * and purchase completion with transaction ID, receipt and price.
 */
package jp.co.obranix.framework;

import android.content.Intent;
import android.os.Bundle;

public interface GameController {
	void	onCreate(final Bundle state);
	void	onStart();
	void	onResume();
	void	onPause();
	void	onStop();
	void	onActivityResult(final int requestCode,final int resultCode,final Intent data);
	void	onFinished();
	void	onPurchased(final String transactionID,final String receipt,final double price);
}
