package garrato.core;

public final class GarraToConstants {
    /**
     * The realm URI of the core services.
     */
    public static final String CORE_SERVICE_LOCATION = "garrato://localhost/core";

    private GarraToConstants() {
    }
}
