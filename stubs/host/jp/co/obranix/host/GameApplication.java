// Stands in for the device between tests: Robolectric's application (robolectric.properties), which after each test
// puts the game away (Game.stop), clears the engine's journal and reads its settings again, so each test starts clean;
// a phone without a SIM card, whose operator name is empty (Robolectric's is null).
package jp.co.obranix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

public class GameApplication extends Application implements TestLifecycleApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setSimOperatorName("");
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		Game.stop();
		Journal.clear();
		EngineSettings.reset();
	}
}
