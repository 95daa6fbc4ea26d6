// Stands in for the device between tests: Robolectric's application (robolectric.properties), which after each test
// puts the game away (Game.stop), clears the engine's journal and reads its settings again, so each test starts clean.
package jp.co.obranix.host;

import android.app.Application;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

public class GameApplication extends Application implements TestLifecycleApplication {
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
