package garrato.core;

/**
 * An empty request or response body.
 */
public class VoidHolder {
}
