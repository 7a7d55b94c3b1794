// Stand-in for Firebase instance ids (the push service can't be had here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
