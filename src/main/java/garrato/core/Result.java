/*
 * Turns the callback of a call into a blocking result. The first of handleResponse or handleError
 * completes a future, and later completions are ignored. get waits until that happens.
 */
package garrato.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * A handler whose get() waits for the answer of the call.
 */
public class Result<T> implements TypedResponseHandler<T> {
    private final CompletableFuture<T> answer = new CompletableFuture<>();

    @Override
    public void handleResponse(T response) {
        answer.complete(response);
    }

    @Override
    public void handleError(int statusCode, String text) {
        // The status code travels inside the exception, so get can rethrow it unchanged.
        answer.completeExceptionally(new ResultException(statusCode, text));
    }

    /**
     * Returns the response, or throws the error of the call.
     */
    public T get() throws ResultException {
        try {
            // join waits without a limit, and rethrows the stored ResultException wrapped in a
            // CompletionException, so the cause is unwrapped.
            return answer.join();
        } catch (CompletionException e) {
            throw (ResultException) e.getCause();
        }
    }

    public static class ResultException extends Exception {
        private final int statusCode;

        public ResultException(int statusCode, String text) {
            super(text);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
