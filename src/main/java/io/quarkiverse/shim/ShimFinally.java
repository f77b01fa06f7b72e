package io.quarkiverse.shim;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inject the annotated method's body inside a {@code finally} block that wraps the target method. The body runs
 * whether the target returns normally or throws.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ShimFinally {

    /**
     * Name of the target method whose body this shim wraps in a {@code finally} block.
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
