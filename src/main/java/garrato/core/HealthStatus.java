/*
 * The answer of healthCheck, encoded as a JSON bean: Jackson uses the no-argument constructor and
 * setters to decode it. The base service sends healthy true with a null description.
 */
package garrato.core;

/**
 * The answer of the healthCheck API that every service has.
 */
public class HealthStatus {
    private boolean healthy;
    private String description;

    public HealthStatus() {
    }

    public HealthStatus(boolean healthy) {
        this.healthy = healthy;
    }

    public boolean isHealthy() {
        return healthy;
    }

    public void setHealthy(boolean healthy) {
        this.healthy = healthy;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
