package io.quarkiverse.shim;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a shim type that overlays its target class and is woven into the target.
 * <p>
 * The target can be specified either via {@link #value()} (referencing the target class directly) or via
 * {@link #targetName()} (binary name of the target class). The remaining attributes opt individually into additional
 * behaviour applied during weaving.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Shim {

    /**
     * Direct reference to the target class this shim overlays.
     */
    Class<?> value() default void.class;

    /**
     * Binary name of the target class this shim overlays (e.g. {@code "com.example.MyClass$Inner"}).
     */
    String targetName() default "";

    /**
     * Logical name of the shim. Defaults to empty.
     */
    String name() default "";

    /**
     * Dependency whose presence is required for this shim to be applied.
     * Empty (the default) means "always apply".
     */
    String dependency() default "";

    /**
     * Version expression restricting the versions of {@link #dependency()} for which this shim applies.
     * Empty means "any version".
     */
    String versions() default "";

    /**
     * What to do when the targeted dependency exists but its version is outside {@link #versions()}.
     */
    VersionMismatch onVersionMismatch() default VersionMismatch.SKIP;

    /**
     * Names of members for which the {@code final} modifier should be stripped from the target class during
     * bytecode rewrite.
     */
    String[] definalize() default {};

    /**
     * Widens access of the shim members (private becomes package-private, package-private and protected become public).
     */
    boolean widenAccess() default false;
}
