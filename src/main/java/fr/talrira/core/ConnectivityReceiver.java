/*
 * Tracks network availability. The receiver re-checks connectivity on each broadcast and feeds the
 * shared MANAGER, which caches the last state under a lock. MANAGER posts a restored or lost event
 * on the MAIN bus only when that state changes. When the network permissions are missing, the
 * check launches InternetPermissionActivity and yields null, which leaves the cached state
 * untouched.
 */
package fr.talrira.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null result means the permission prompt was launched, so no state is recorded.
        Boolean connected = Connectivity.MANAGER.checkConnectivity(context);
        if (connected != null) Connectivity.MANAGER.setConnected(connected);
    }

    public enum Connectivity {

        MANAGER;

        private final Lock mLock = new ReentrantLock();
        /**
         * Stays null until the first check that has the permissions it needs.
         */
        private Boolean mConnected = null;

        public boolean isConnected() {
            mLock.lock();
            try {
                // The first call checks lazily; if permissions are missing the value stays null
                // and the next call retries.
                if (mConnected == null)
                    mConnected = checkConnectivity(App.get());
                return mConnected != null && mConnected;
            } finally {
                mLock.unlock();
            }
        }

        private void setConnected(boolean connected) {
            boolean changed;
            mLock.lock();
            // The first known state always counts as a change, so the first broadcast posts an
            // event.
            changed = mConnected == null || connected != mConnected;
            if (changed) mConnected = connected;
            mLock.unlock();

            // The event is posted after the lock is released, so subscribers do not run while it
            // is held.
            if (changed)
                Events.MAIN.post(mConnected? ConnectivityRestoredEvent.INSTANCE : ConnectivityLostEvent.INSTANCE);
        }

        private Boolean checkConnectivity(Context context) {

            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected;

            if (ContextCompat.checkSelfPermission(context ,Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context ,Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED ) {

                NetworkInfo info = manager.getActiveNetworkInfo();
                // isConnectedOrConnecting counts a network that is still connecting as connected.
                connected = info != null && info.isAvailable() && info.isConnectedOrConnecting();
            } else {
                Intent intent = new Intent(context, InternetPermissionActivity.class);
                // NEW_TASK is needed because the context may be the application or a receiver
                // rather than an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
                return null;
            }

            return connected;
        }

    }

    public enum ConnectivityRestoredEvent implements Events.Event {
        INSTANCE
    }

    public enum ConnectivityLostEvent implements Events.Event {
        INSTANCE
    }

}
