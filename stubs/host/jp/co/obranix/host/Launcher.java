// The start command (README): launches the game under Robolectric, with the deep link -Dlink=… if one is given,
// lets it run a second and prints the engine's journal. Not part of the test run (its name is no test's name).
package jp.co.obranix.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		String link = System.getProperty("link", "");
		Game.launch(link.isEmpty() ? null : link);
		Game.run(1000);
		System.out.print(Journal.print());
	}
}
