/*
 * Checks weaving end to end on nested classes, so the tests rely on target/test-classes having
 * been woven before they run: Target carries members and advice from TargetShim and GivenShim, and
 * the failing shims aim at Failing. The failure helper reruns main on that directory with one
 * dependency version. Target is already marked there and is skipped. Failing is never written,
 * because each failing case throws before writing, so the error tests do not depend on each
 * other's order.
 */
package io.quarkiverse.shim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.*;

import org.junit.jupiter.api.Test;

class ShimWeaverTest {

    /**
     * Its fields and methods are what the shims must reach: count and calls are shared with
     * TargetShim, limit is final, and field and over(int) start with Deprecated since 1.
     */
    static class Target {
        int count;
        final int limit = 1;
        List<String> calls = new ArrayList<>();
        @Deprecated(since = "1")
        String field;

        String run(final String word) {
            calls.add("run " + word);
            return word;
        }

        int fail(final Exception exception) throws Exception { throw exception; }

        String join(final String first, final String second) { return first + second; }

        @Deprecated(since = "1")
        String over(final int value) { return "int"; }

        static String over(final String value) { return "string"; }
    }

    @Shim(value = Target.class, definalize = "limit", widenAccess = true)
    @ShimAnnotate
    @Deprecated(since = "2")
    static class TargetShim {
        /**
         * These have the same name and type as Target's fields, so they are not copied and the
         * shim's code works on the target's values.
         */
        int count;
        String label;
        List<String> calls;
        @ShimAnnotate(onConflict = AnnotationConflict.KEEP)
        @Deprecated(since = "2")
        String field;

        private void increment() { count++; }

        protected void reset() {}

        /**
         * Priority 2 makes this the outermost of the three advice methods on run.
         */
        @ShimBefore(method = "run")
        @ShimPriority(2)
        void run(final String word) { calls.add("before " + word); }

        @ShimAfter(method = "run")
        @ShimPriority(1)
        void after() { calls.add("after"); }

        @ShimFinally(method = "run")
        void runFinally() { calls.add("finally"); }

        @ShimCatch(method = "fail", exception = IOException.class)
        int caught(final IOException exception) { return -1; }

        @ShimAround(method = "join")
        String join(final ShimCall<String> call, final String first, final String second) {
            // proceed() reuses the received arguments and proceed(second, first) swaps them, so
            // join("a", "b") gives "ab" + "ba".
            return call.proceed() + call.proceed(second, first);
        }

        @ShimReplace(method = "over", descriptor = "(I)Ljava/lang/String;")
        String overInt() { return "int shim"; }

        @ShimReplace(method = "over", paramTypes = String.class)
        static String overString(final String value) { return value + " shim"; }

        @ShimAnnotate(target = "over", paramTypes = int.class)
        @Deprecated(since = "2")
        void annotated() {}
    }

    /**
     * This shim applies only because the weave received test:given inside [1,2); SkippedShim's
     * [2,) range is then a mismatch without FAIL, so skipped is never added.
     */
    @Shim(targetName = "io.quarkiverse.shim.ShimWeaverTest$Target", dependency = "test:given", versions = "[1,2)")
    static class GivenShim {
        void given() {}
    }

    @Shim(value = Target.class, dependency = "test:given", versions = "[2,)")
    static class SkippedShim {
        void skipped() {}
    }

    /**
     * Never woven into Target, so absent stays missing; with test:version=1 the FAIL setting makes
     * main throw.
     */
    @Shim(value = Target.class, dependency = "test:version", versions = "[2,)",
            onVersionMismatch = VersionMismatch.FAIL)
    static class FailingShim {
        void absent() {}
    }

    /**
     * Deprecated here is the annotation ConflictingShim collides with, and the two over overloads
     * leave a name-only lookup ambiguous.
     */
    @Deprecated
    static class Failing {
        void over(final int value) {}
        void over(final String value) {}
    }

    @Shim(value = Failing.class, dependency = "test:ambiguous")
    static class AmbiguousShim {
        @ShimBefore(method = "over")
        void before() {}
    }

    @Shim(value = Failing.class, dependency = "test:conflict")
    @ShimAnnotate(onConflict = AnnotationConflict.FAIL)
    @Deprecated
    static class ConflictingShim {}

    @Test
    void overlayAddsMembersThatWorkOnTheTargetWithTheShimsModifiers() throws Exception {
        Target target = new Target();
        var increment = Target.class.getDeclaredMethod("increment");
        increment.invoke(target);
        assertEquals(1, target.count);
        assertNotNull(Target.class.getDeclaredField("label"));
        assertFalse(Modifier.isFinal(Target.class.getDeclaredField("limit").getModifiers()));
        assertFalse(Modifier.isPrivate(increment.getModifiers()));
        assertTrue(Modifier.isPublic(Target.class.getDeclaredMethod("reset").getModifiers()));
    }

    @Test
    void targetNameAndDependencyDecideWhereShimsApply() throws Exception {
        assertNotNull(Target.class.getDeclaredMethod("given"));
        assertThrows(NoSuchMethodException.class, () -> Target.class.getDeclaredMethod("absent"));
        assertThrows(NoSuchMethodException.class, () -> Target.class.getDeclaredMethod("skipped"));
        assertEquals("test:version 1 is outside [2,)", failure("test:version"));
    }

    @Test
    void beforeAfterAndFinallyRunInPriorityOrder() {
        Target target = new Target();
        assertEquals("x", target.run("x"));
        // Priorities 2, 1 and 0 nest before outside after outside finally, and after runs only
        // once the finally-wrapped body has returned.
        assertEquals(List.of("before x", "run x", "finally", "after"), target.calls);
    }

    @Test
    void catchHandlesOnlyItsException() throws Exception {
        assertEquals(-1, new Target().fail(new IOException()));
        // IllegalStateException is not an IOException, so run rethrows it past caught.
        assertThrows(IllegalStateException.class, () -> new Target().fail(new IllegalStateException()));
    }

    @Test
    void aroundProceedsWithReceivedOrGivenArguments() {
        assertEquals("abba", new Target().join("a", "b"));
    }

    @Test
    void replaceFindsOverloadsByDescriptorAndParamTypes() {
        assertEquals("int shim", new Target().over(1));
        assertEquals("x shim", Target.over("x"));
        assertEquals(Failing.class.getName() + ".over matches 2 methods", failure("test:ambiguous"));
    }

    @Test
    void annotateCopiesAnnotationsByConflictStrategy() throws Exception {
        assertEquals("2", Target.class.getAnnotation(Deprecated.class).since());
        assertEquals("2", Target.class.getDeclaredMethod("over", int.class).getAnnotation(Deprecated.class).since());
        // KEEP leaves the target field at since 1; the class and over(int) take since 2 by the
        // default REPLACE.
        assertEquals("1", Target.class.getDeclaredField("field").getAnnotation(Deprecated.class).since());
        assertEquals(Failing.class.getName() + " already has Ljava/lang/Deprecated;", failure("test:conflict"));
    }

    private static String failure(final String dependency) {
        // Version 1 is passed for the one dependency named, leaving every other dependent shim
        // unapplied.
        return assertThrows(IllegalStateException.class,
                () -> ShimWeaver.main(new String[] { "target/test-classes", dependency + "=1" })).getMessage();
    }
}
