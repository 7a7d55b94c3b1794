/*
 * Shows a broken-data-source screen for three seconds, then switches the app to online mode
 * through Events.MAIN, starts MainActivity and finishes. The delayed runnable is kept in a field
 * so onDestroy can cancel it if the activity goes away first, and back presses are ignored.
 */
package fr.talrira.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import fr.talrira.core.Events;
import fr.talrira.ui.R;

public class BrokenDataSourceActivity extends AbstractActivity {

	private Runnable switchToOnlineRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broken_data_source);

		findViewById(R.id.root).postDelayed(switchToOnlineRunnable = new Runnable() {
			@Override
			public void run() {
				// Switch to online mode
				Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);

		        // Start the main activity
		        Intent mainIntent = new Intent(BrokenDataSourceActivity.this, MainActivity.class);
		        startActivity(mainIntent);

		        // finishing current activity
		        finish();
			}
		}, 3000);
	}

	@Override
	protected void onDestroy() {
		findViewById(R.id.root).removeCallbacks(switchToOnlineRunnable);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Can't be skipped
	}
}
