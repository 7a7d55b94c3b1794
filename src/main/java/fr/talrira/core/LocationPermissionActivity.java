package fr.talrira.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for fine and coarse location, restarts location tracking when fine location is granted,
 * then closes whatever the answer.
 */
public class LocationPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this ,new String[]{Manifest.permission.ACCESS_FINE_LOCATION ,Manifest.permission.ACCESS_COARSE_LOCATION} ,123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            // Reads the permission state rather than grantResults, which is empty when the
            // request was interrupted.
            if (ContextCompat.checkSelfPermission(this ,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                Locations.LISTENER.setup(getApplicationContext());
            finish();
            overridePendingTransition(0 ,0);
        }
    }

}
