package garrato.core.messaging;

/**
 * The broker cannot be reached or refuses a destination.
 */
public class MessagingException extends Exception {
    public MessagingException(Throwable cause) {
        super(cause);
    }
}
