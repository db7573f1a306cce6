/*
 * Shows the tutorial layout and closes when its done button is pressed; MainActivity starts it for
 * as long as Preferences says the tutorial was not seen.
 */
package ck.billgo.overlay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.model.Utils;

/**
 * The tutorial: how to add a profile, drop overlays on the board and edit them.
 */
public class FTUEActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Utils.getApplicationTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftue_activity);
		// The flag is set on opening, not on done, so leaving with Back also stops MainActivity
		// from showing it again.
		Preferences.from(this).setTutorialSeen(true);

		findViewById(R.id.ftue_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
