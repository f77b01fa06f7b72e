package io.quarkiverse.shim;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replace the target method's body with the annotated method's body.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ShimReplace {

    /**
     * Name of the target method to replace.
     */
    String method();

    /**
     * JVM method descriptor (e.g. {@code "(Ljava/lang/String;)V"}). Required when {@link #method()} is overloaded;
     * otherwise optional.
     */
    String descriptor() default "";

    /**
     * Disambiguating parameter types for overload resolution.
     */
    Class<?>[] paramTypes() default {};
}
