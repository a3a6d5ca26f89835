package garrato.core;

/**
 * A single string as a request or response body.
 */
public class StringHolder {
    private String value;

    public static StringHolder valueOf(String value) {
        StringHolder holder = new StringHolder();
        holder.setValue(value);
        return holder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
