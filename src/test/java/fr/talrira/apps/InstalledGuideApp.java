package fr.talrira.apps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * GuideApp as a device installs it: the normal permissions of the manifest are granted before the
 * process starts; the dangerous ones stay to be asked at run time.
 */
public class InstalledGuideApp extends GuideApp {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
