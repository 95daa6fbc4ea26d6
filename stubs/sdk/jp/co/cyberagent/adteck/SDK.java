// Stand-in for the CAReward ad SDK's SDK class (jp.co.cyberagent.adteck), which no registry serves: only its Listener.
package jp.co.cyberagent.adteck;

public class SDK {
	public interface Listener {
		void onSDKReady();
	}
}
