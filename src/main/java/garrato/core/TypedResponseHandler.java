package garrato.core;

/**
 * Receives the answer of a call: the response, or the status code and text of an error.
 */
public interface TypedResponseHandler<T> {
    void handleResponse(T response);

    void handleError(int statusCode, String text);
}
