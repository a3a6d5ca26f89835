package garrato.services.core;

/**
 * A caller of a service and the time of its last call.
 */
public class CallStat {
    private String user;
    private long lastCall;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public long getLastCall() {
        return lastCall;
    }

    public void setLastCall(long lastCall) {
        this.lastCall = lastCall;
    }
}
