package io.quarkiverse.shim;

/**
 * Behaviour when the version of a shim's declared dependency is outside the declared versions.
 */
public enum VersionMismatch {
    /** Skip the shim silently (the default). */
    SKIP,
    /** Fail the build. */
    FAIL
}
