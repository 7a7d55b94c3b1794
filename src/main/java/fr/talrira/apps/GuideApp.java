package fr.talrira.apps;

import android.location.Location;

import fr.talrira.core.App;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: one city guide, its source id given by the "app" string.
 */
public class GuideApp extends App {

    private static final String GCM_SENDER_ID = "talrira-guide";

    @Override
    public boolean isTesting() {
        return BuildConfig.DEBUG;
    }

    @Override
    public String getSource() {
        return getString(R.string.app);
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String getDeviceSelector() {
        return "android";
    }

    @Override
    public boolean arePlayServicesRequired() {
        return true;
    }

    @Override
    public String getGCMRegistrationUrl() {
        return API.getServer() + "/push/register";
    }

    @Override
    public String getGCMSenderId() {
        return GCM_SENDER_ID;
    }

    /**
     * This guide has beacons; their places come from the beacon API.
     */
    @Override
    public Map<String, Location> getBeaconsLocation() {
        return new HashMap<>();
    }
}
