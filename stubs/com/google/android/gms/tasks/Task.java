package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task, the result of an asynchronous call: here it is complete when
 * handed out, and a listener added to it is called at once.
 */
public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
