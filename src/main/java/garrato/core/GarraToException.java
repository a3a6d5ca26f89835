package garrato.core;

/**
 * A service group that cannot be set up.
 */
public class GarraToException extends Exception {
    public GarraToException(String message) {
        super(message);
    }
}
