package io.quarkiverse.shim;

/**
 * Handle to the wrapped target method used inside {@code @ShimAround} bodies. The shim method invokes one
 * of the {@code proceed(...)} variants to delegate to the original; the call returns whatever the target produces.
 * <p>
 * Calling {@code proceed()} without an explicit argument vector forwards the arguments received by the shim method
 * unchanged. Calling {@code proceed(arg1, ...)} overrides those arguments for the wrapped call.
 */
@FunctionalInterface
public interface ShimCall<T> {

    /**
     * Invokes the wrapped target with the same arguments received by the shim method.
     */
    @SuppressWarnings("unchecked")
    default T proceed() {
        // A null vector is the marker for forwarding the enclosing method's own arguments
        // untouched.
        return (T) invokeWith(null);
    }

    /**
     * Invokes the wrapped target with the explicitly provided argument vector.
     */
    @SuppressWarnings("unchecked")
    default T proceed(final Object... arguments) {
        // A null varargs array becomes an empty vector, so the target gets zero arguments rather
        // than the forwarded ones.
        return (T) invokeWith(arguments == null ? new Object[0] : arguments);
    }

    /**
     * Actual invocation point. {@code null} argument vector means "forward the arguments
     * received by the enclosing method untouched".
     */
    Object invokeWith(Object[] arguments);
}
