/*
 * Acts as the entry activity: the first launch in the process starts GameActivity, and later
 * launches only forward their intent and close themselves. Every intent, first or later, has the
 * path after the scheme and host of a VIEW URL stored in GameActivity.linkParameter.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RootActivity extends Activity {
	//既に起動中の状態でRootActivity.onCreate()が呼ばれた場合は
	//インテントだけ渡してfinishを呼ぶ
	static boolean isRunning = false;		
	static public RootActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//例外が起きたら終了する
		{
			try {
				if (isRunning == true) {
					//already running
					onNewIntent(getIntent());
					finish();
				}
				else {
					isRunning = true;
					instance = this;					
					
					Intent i = new Intent(this, GameActivity.class);
					// linkParameter is set just after this start is requested.
					startActivity(i);
					
					onNewIntent(getIntent());
				}
			}
			catch (Throwable e) {
				finish();
			}
		}
	}
	
	@Override
    protected final void onDestroy() {
        super.onDestroy();
        
    }
	
	@Override
	protected void onNewIntent(Intent intent) {		
		String linkKey = "";
		
		//URL受信
		String action = intent.getAction();
		if (action != null) {
			String path = intent.getDataString();
			if (path != null && Intent.ACTION_VIEW.equals(action)) {
				//スキームとホストの後ろのパスを取り出す
				int index = path.indexOf("://");
				if (index >= 0) {
					index = path.indexOf("/", index + 3);
					if (index >= 0) {
						linkKey = path.substring(index + 1);
					}
				}
			}
		}
		
		GameActivity.linkParameter = linkKey;
	}
}
