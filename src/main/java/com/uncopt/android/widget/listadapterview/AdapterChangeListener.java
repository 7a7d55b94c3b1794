/*
 * An interface with a single no-argument method, adapterChanged(), returning nothing.
 */
package com.uncopt.android.widget.listadapterview;

public interface AdapterChangeListener {

    void adapterChanged();

}
