/*
 * Runs one woven call at run time, ordering a shim handle and the moved original body by the
 * shim's kind. Each invocation goes through call, which puts the receiver and any extra value
 * first, drops a null receiver, and cuts the list to the handle's arity, so a shim may leave out
 * trailing parameters. Throwables from either handle propagate unwrapped.
 */
package io.quarkiverse.shim;

import java.lang.invoke.MethodHandle;
import java.util.*;

/** Runs the shims that {@link ShimWeaver} weaves into target methods. */
public final class ShimRuntime {

    /**
     * Runs a shim of a kind, its annotation's simple name, with the original body of a woven method on {@code self}
     * (null if static) and its arguments.
     */
    public static Object run(final String kind, final Object self, final MethodHandle shim,
            final MethodHandle original, final Class<?> exception, final Object[] arguments) {
        switch (kind) {
            case "ShimBefore":
                call(shim, arguments, self);
                return call(original, arguments, self);
            case "ShimAfter":
                Object result = call(original, arguments, self);
                // The shim is skipped when the original throws, unlike ShimFinally.
                call(shim, arguments, self);
                return result;
            case "ShimFinally":
                try {
                    return call(original, arguments, self);
                } finally {
                    call(shim, arguments, self);
                }
            case "ShimCatch":
                try {
                    return call(original, arguments, self);
                } catch (final Throwable throwable) {
                    // A throwable of another type passes through untouched; a matching one reaches
                    // the shim right after the receiver.
                    if (!exception.isInstance(throwable)) {
                        throw throwable;
                    }
                    return call(shim, arguments, self, throwable);
                }
            case "ShimAround":
                // A null given array means the received arguments are used.
                ShimCall<Object> proceed = given -> call(original, given == null ? arguments : given, self);
                return call(shim, arguments, self, proceed);
            default:
                return call(shim, arguments, self);
        }
    }

    private static Object call(final MethodHandle method, final Object[] arguments, final Object... leading) {
        List<Object> values = new ArrayList<>(Arrays.asList(leading));
        // Only the leading values are filtered, so a static method's null receiver vanishes while
        // null arguments stay.
        values.removeIf(Objects::isNull);
        values.addAll(Arrays.asList(arguments));
        try {
            // For example, after() on an instance gets [self, "x"] against arity 1, so only self
            // is passed.
            return method.invokeWithArguments(values.subList(0, method.type().parameterCount()));
        } catch (final Throwable throwable) {
            return rethrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> Object rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
