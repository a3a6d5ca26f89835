package garrato.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a service or one of its APIs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
    String value();
}
