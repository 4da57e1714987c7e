/*
 * Stand-in for the Google Play services Task (the GMS library has no served package), used by
 * com.syvavex.base.authorization.LoginActivity through GoogleSignIn.getSignedInAccountFromIntent.
 * Only the members LoginActivity calls: a task that is already complete, with a result or a failure.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Returns the result, or throws the failure if it is of the given type. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            // Here another failure throws IllegalStateException; the GMS Task throws
            // RuntimeExecutionException.
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
