package by.talriren.sdk;

/**
 * Callback receiving the result of an asynchronous call.
 */
public abstract class Callback<T> {

    /** Called with the result when the call succeeds. */
    public abstract void onSuccess(T result);

    /** Called with the cause when the call fails. */
    public abstract void onFailure(Throwable error);
}
