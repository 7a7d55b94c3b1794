/*
 * Asks for the network-state and internet permissions that ConnectivityReceiver checks, then
 * finishes without a transition once the answer arrives, granted or not. The next connectivity
 * check sees the outcome.
 */
package fr.talrira.core;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class InternetPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this ,new String[]{Manifest.permission.ACCESS_NETWORK_STATE ,Manifest.permission.INTERNET} ,123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            finish();
            overridePendingTransition(0 ,0);
        }
    }

}
