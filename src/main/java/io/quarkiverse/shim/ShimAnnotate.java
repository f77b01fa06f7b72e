package io.quarkiverse.shim;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Copies this shim element's annotations onto the targeted element (class when applied at the type level, method
 * when applied at the method level, field when applied at the field level).
 *
 * <h2>Conflict resolution</h2>
 * <p>
 * When an annotation already exists on the target with the same type as a shim-provided annotation, the strategy in
 * {@link #onConflict()} applies. Default is {@link AnnotationConflict#REPLACE}: the existing one is dropped in favour
 * of the shim-provided one.
 */
@Target({
        // These three kinds are the only places the compiler accepts this annotation, matching the
        // class, method and field targets described above. Constructors, parameters and local
        // variables are rejected at compile time. Each placement copies onto the same kind of
        // element in the target.
        ElementType.TYPE,
        ElementType.METHOD,
        ElementType.FIELD
})
@Retention(RetentionPolicy.CLASS)
public @interface ShimAnnotate {

    /**
     * Binary name of the target class or member. Empty means "the target referenced by the enclosing shim's @Shim".
     */
    String target() default "";

    /**
     * JVM descriptor for method/field targets when the target itself is a member.
     */
    String descriptor() default "";

    /**
     * Disambiguating parameter types when {@link #target()} is an overloaded method within the targeted class.
     */
    Class<?>[] paramTypes() default {};

    /**
     * What to do when an annotation with the same type already exists on the target element.
     */
    AnnotationConflict onConflict() default AnnotationConflict.REPLACE;
}
