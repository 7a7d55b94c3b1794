// Stand-in for Google Play services tasks: a task that already holds its result.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T mResult;

    public Task(T result) {
        mResult = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(mResult);
        return this;
    }
}
