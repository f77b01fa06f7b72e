package io.quarkiverse.shim;

/**
 * Strategy applied when a {@link ShimAnnotate} annotation is copied onto a target element (class, method, or field)
 * that already carries an annotation with the same type. Default is {@link #REPLACE}.
 */
public enum AnnotationConflict {
    /** Replace any existing annotation of the same type on the target element. */
    REPLACE,
    /** Keep the existing annotation and skip the shim-provided one. */
    KEEP,
    /** Fail the build if the target already declares the same annotation type. */
    FAIL
}
