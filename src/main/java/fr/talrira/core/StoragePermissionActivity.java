/*
 * Asks for write access to external storage on creation, and when the answer for request code 123
 * arrives it finishes without a transition animation, whether or not the permission was granted.
 */
package fr.talrira.core;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class StoragePermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            finish();
            overridePendingTransition(0, 0);
        }
    }

}
