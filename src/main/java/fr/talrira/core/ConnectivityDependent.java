package fr.talrira.core;

/**
 * A view that enables itself only while the network is reachable, once online() was called.
 */
public interface ConnectivityDependent {

    void online();

}
