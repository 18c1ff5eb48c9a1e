package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' task (play-services-tasks): here every task is complete when
 * returned, and a success listener gets its result at once. Called members only.
 */
public class Task<T> {
    final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Called at once here, not on the main thread.
        listener.onSuccess(result);
        return this;
    }
}
