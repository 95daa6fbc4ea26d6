// Stand-in for the CAReward ad SDK's offer-wall activity CARMIntent (jp.co.CAReward_Media), which no registry serves.
// It shows the loading message it is given; the offer wall itself would come from CAReward's server, which is not reached.
package jp.co.CAReward_Media;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CARMIntent extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("loading_msg"));
		setContentView(text);
	}
}
