package garrato.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A request/response API: the caller waits at most timeoutMillis for an answer of responseType.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GarraToServiceAPI_RR {
    Class<?> responseType();

    long timeoutMillis();
}
