package io.quarkiverse.shim;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wrap the annotated method's body <em>around</em> the target method. The shim delegates to the original through a
 * {@link ShimCall}; before and after that invocation the shim body runs.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ShimAround {

    /**
     * Name of the target method being wrapped.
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
