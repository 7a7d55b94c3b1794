/*
 * Provides an in-memory ApplicationContext with fixed or injected values, for use without an
 * Android application. init must run before the source, selector, testing flag or version name are
 * read; until then they stay null or false.
 */
package fr.talrira.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("WeakerAccess")
public enum MockApplicationContext implements ApplicationContext {

    INSTANCE;

    private Lock mLock = new ReentrantLock();
    private String mUuid;
    private String mSource;
    private String mDeviceSelector;
    private String mVersionName;
    private boolean mTesting;

    private MockApplicationContext() {
        // Gives a new random id per process, since the enum instance is created once.
        mUuid = UUID.randomUUID().toString();
    }

    public void init(String source, String deviceSelector, boolean testing) {
        mSource = source;
        mDeviceSelector = deviceSelector;
        mTesting = testing;
        // Builds the version name from the current version, a dash, and an hour stamp in
        // yyyyMMddHH form parsed as an integer.
        mVersionName = Version.CURRENT.toString()+"-"+Integer.parseInt(new SimpleDateFormat("yyyyMMddHH").format(new Date()));
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public String getVersionName() {
        return mVersionName;
    }

    @Override
    public String getDeviceSelector() {
        return mDeviceSelector;
    }

    @Override
    public boolean isTesting() {
        return mTesting;
    }

    @Override
    public boolean lookupDataInAssets() {
        // Always false, so data is never looked up in assets.
        return false;
    }

    @Override
    public String getViewDateUserTerms() {
        return "01-01-1970";
    }

}
