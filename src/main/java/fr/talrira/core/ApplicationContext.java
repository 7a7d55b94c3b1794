/*
 * Application values that App.getI() returns, from the live App or MockApplicationContext before
 * onCreate.
 */
package fr.talrira.core;

public interface ApplicationContext {

    public boolean isTesting();

    public boolean lookupDataInAssets();

    public String getSource();

    public String getVersionName();

    public String getDeviceSelector();

    public String getUuid();

    public String getViewDateUserTerms();
}
