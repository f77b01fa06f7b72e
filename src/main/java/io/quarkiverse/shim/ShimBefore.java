package io.quarkiverse.shim;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inject the annotated method's body <em>before</em> the target method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ShimBefore {

    /**
     * Name of the target method this shim precedes.
     */
    String method();

    /**
     * JVM method descriptor. Required when {@link #method()} is overloaded; otherwise optional.
     */
    String descriptor() default "";

    /**
     * Disambiguating parameter types for overload resolution.
     */
    Class<?>[] paramTypes() default {};
}
