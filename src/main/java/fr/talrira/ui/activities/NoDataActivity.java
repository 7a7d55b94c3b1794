/*
 * Shown while no data is available, this screen waits for a network connection and then hands off
 * to the main screen. It listens on the main event bus only between onResume and onPause. It also
 * checks connectivity on each resume, because a restored-connection event sent while it was paused
 * is never delivered. Going online posts the ONLINE data-source selection, starts MainActivity and
 * finishes this screen.
 */
package fr.talrira.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.ui.R;

public class NoDataActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_data);

        // The layout may hold either of two logo views, and each gets its own drawable.
        // getIdentifier returns 0 when no drawable has that name, so the 0 checks keep the
        // layout's own image in that case.
        ImageView logo = (ImageView) findViewById(R.id.nodata_logo);
        if (null == logo) {
            logo = (ImageView) findViewById(R.id.nodata_launcher_logo);

            if (null != logo) {
                int resId = getResources().getIdentifier("ic_launcher", "drawable", getPackageName());

                if (0 != resId) {
                    logo.setImageResource(resId);
                }
            }
        } else {
            int resId = getResources().getIdentifier("ic_app_512px", "drawable", getPackageName());

            if (0 != resId) {
                logo.setImageResource(resId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscribing before the connectivity check means a connection that returns right after
        // the check still reaches onEventMainThread.
        Events.MAIN.register(this);

        if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
            online();
        }
    }

    @Override
    protected void onPause() {
        Events.MAIN.unregister(this);

        super.onPause();
    }

    public void onEventMainThread(ConnectivityReceiver.ConnectivityRestoredEvent event) {
        online();
    }

    private void online() {
        // The selection is posted before the activity starts, so it is already on the bus when
        // MainActivity is created.
        Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Impossible
    }

}
