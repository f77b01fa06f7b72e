package io.quarkiverse.shim;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inject the annotated method's body as a {@code catch} handler for the target method, matching {@link #exception()}
 * (or {@code Throwable} when unspecified).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ShimCatch {

    /**
     * Name of the target method whose body this shim wraps.
     */
    String method();

    /**
     * Throwable subtype to catch.
     */
    Class<? extends Throwable> exception() default Throwable.class;

    /**
     * JVM method descriptor. Required when {@link #method()} is overloaded; otherwise optional.
     */
    String descriptor() default "";

    /**
     * Disambiguating parameter types for overload resolution.
     */
    Class<?>[] paramTypes() default {};
}
