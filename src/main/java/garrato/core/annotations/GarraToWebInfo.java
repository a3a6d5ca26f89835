package garrato.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The web path of a service or of one of its APIs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GarraToWebInfo {
    String path() default "";
}
