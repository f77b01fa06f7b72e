/*
 * Rewrites compiled classes in place so that shim classes extend and wrap their targets. main
 * scans a classes directory for classes with an invisible Shim annotation, keeps those whose
 * dependency version fits, and groups them by target. weave copies each shim's members into its
 * target after renaming the shim to the target, merges annotations, and collects advice methods.
 * wrap then moves each advised method's body into a private synthetic method and rewrites the
 * method to hand both handles to ShimRuntime.run. A ShimWeaver marker on each written class makes
 * later runs skip it.
 */
package io.quarkiverse.shim;

import static org.objectweb.asm.Opcodes.*;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.maven.artifact.versioning.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;
import org.objectweb.asm.tree.*;

/**
 * Weaves the {@link Shim} classes of a compiled classes directory into their targets' class files, in place.
 */
public final class ShimWeaver {

    /**
     * Stripping this prefix and the trailing semicolon from a descriptor gives the simple names
     * used by annotation and by ShimRuntime.
     */
    private static final String PREFIX = "Lio/quarkiverse/shim/";

    private static final String[] KINDS = { "ShimBefore", "ShimAfter", "ShimAround", "ShimCatch", "ShimFinally",
            "ShimReplace" };

    /** Weaves directory {@code arguments[0]} for the dependencies after it, as {@code groupId:artifactId=version}. */
    public static void main(final String[] arguments) throws Exception {
        Path directory = Path.of(arguments[0]);
        Map<String, List<ClassNode>> targets = new HashMap<>();
        try (Stream<Path> files = Files.walk(directory)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                ClassNode shim = read(file);
                AnnotationNode declaration = annotation(shim.invisibleAnnotations, "Shim");
                if (declaration != null && applies(declaration, arguments)) {
                    // A Class value arrives as an ASM Type and wins over targetName, which is a
                    // dotted name converted to an internal name.
                    Object target = value(declaration, "value", value(declaration, "targetName", ""));
                    targets.computeIfAbsent(target instanceof Type type ? type.getInternalName()
                            : target.toString().replace('.', '/'), name -> new ArrayList<>()).add(shim);
                }
            }
        }
        for (String target : targets.keySet()) {
            weave(directory.resolve(target + ".class"), targets.get(target));
        }
    }

    private static boolean applies(final AnnotationNode declaration, final String[] arguments) throws Exception {
        String dependency = (String) value(declaration, "dependency", "");
        String range = (String) value(declaration, "versions", "");
        String version = Arrays.stream(arguments).filter(argument -> argument.startsWith(dependency + "="))
                .map(argument -> argument.substring(dependency.length() + 1)).findFirst().orElse(null);
        // Reached when no version was passed, no range is set, or the range holds the version: a
        // passed version applies, and a missing one applies only when no dependency is named.
        if (version == null || range.isEmpty()
                || VersionRange.createFromVersionSpec(range).containsVersion(new DefaultArtifactVersion(version))) {
            return version != null || dependency.isEmpty();
        }
        // Enum values are ASM two-element arrays whose second entry is the constant; version 1
        // against [2,) with FAIL gives "test:version 1 is outside [2,)".
        if (value(declaration, "onVersionMismatch", null) instanceof String[] mismatch && mismatch[1].equals("FAIL")) {
            throw new IllegalStateException(dependency + " " + version + " is outside " + range);
        }
        return false;
    }

    private static void weave(final Path file, final List<ClassNode> shims) throws Exception {
        ClassNode target = read(file);
        // Because of this check, rerunning over the same directory never wraps a method twice.
        if (annotation(target.invisibleAnnotations, "ShimWeaver") != null) {
            return;
        }
        // A shim member whose name and descriptor are already here is not copied, so shim fields
        // such as count stand for the target's own fields.
        Set<String> declared = new HashSet<>();
        target.fields.forEach(field -> declared.add(field.name + field.desc));
        target.methods.forEach(method -> declared.add(method.name + method.desc));
        List<MethodNode> wrappers = new ArrayList<>();
        for (ClassNode original : shims) {
            ClassNode shim = new ClassNode();
            // Renaming the shim's internal name to the target's makes the copied code use the
            // target's members and type.
            original.accept(new ClassRemapper(shim, new SimpleRemapper(original.name, target.name)));
            AnnotationNode declaration = annotation(shim.invisibleAnnotations, "Shim");
            List<?> definalize = (List<?>) value(declaration, "definalize", List.of());
            boolean widen = (Boolean) value(declaration, "widenAccess", false);
            // Matching is by name alone, so every listed field or overload loses ACC_FINAL; ~0
            // leaves the rest unchanged.
            target.fields.forEach(field -> field.access &= definalize.contains(field.name) ? ~ACC_FINAL : ~0);
            target.methods.forEach(method -> method.access &= definalize.contains(method.name) ? ~ACC_FINAL : ~0);
            annotate(annotation(shim.invisibleAnnotations, "ShimAnnotate"), shim, target, target.name);
            for (FieldNode field : shim.fields) {
                AnnotationNode annotate = annotation(field.invisibleAnnotations, "ShimAnnotate");
                // The target field is named by target, defaulting to the shim field's name, and
                // any descriptor matches unless one is given; no match throws.
                String name = (String) value(annotate, "target", field.name);
                if (annotate != null) {
                    annotate(annotate, field, target.fields.stream().filter(candidate -> candidate.name.equals(name)
                            && candidate.desc.equals(value(annotate, "descriptor", candidate.desc))).findFirst()
                            .orElseThrow(), target.name + "." + name);
                } else if (declared.add(field.name + field.desc)) {
                    field.access = widen(field.access, widen);
                    target.fields.add(field);
                }
            }
            for (MethodNode method : shim.methods) {
                AnnotationNode annotate = annotation(method.invisibleAnnotations, "ShimAnnotate");
                if (annotate != null) {
                    // Such a method only donates annotations to the method it selects and is never
                    // copied itself.
                    MethodNode into = method(target, annotate, (String) value(annotate, "target", method.name));
                    annotate(annotate, method, into, target.name + "." + into.name);
                    continue;
                }
                if (annotation(method.invisibleAnnotations, KINDS) != null) {
                    wrappers.add(method);
                    // The suffix is the target's method count, which grows with every added
                    // method, keeping advice such as run apart from the target's own run.
                    method.name += "$shim" + target.methods.size();
                }
                if (!method.name.startsWith("<") && declared.add(method.name + method.desc)) {
                    method.access = widen(method.access, widen);
                    target.methods.add(method);
                }
            }
        }
        // The sort is stable and ascending, and each wrap encloses the previous one, so higher
        // priority runs outermost: before(2), after(1) and finally(0) on run give before, body,
        // finally, after.
        wrappers.sort(Comparator.comparingInt(
                method -> (Integer) value(annotation(method.invisibleAnnotations, "ShimPriority"), "value", 0)));
        wrappers.forEach(shim -> wrap(target, shim));
        target.visitAnnotation(PREFIX + "ShimWeaver;", false);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        Files.write(file, writer.toByteArray());
    }

    private static void wrap(final ClassNode target, final MethodNode shim) {
        AnnotationNode kind = annotation(shim.invisibleAnnotations, KINDS);
        MethodNode method = method(target, kind, (String) value(kind, "method", ""));
        // The body keeps only the static bit of the original's access.
        MethodNode body = new MethodNode(method.access & ACC_STATIC | ACC_PRIVATE | ACC_SYNTHETIC,
                method.name + "$shim" + target.methods.size(), method.desc, null, null);
        body.instructions = method.instructions;
        body.tryCatchBlocks = method.tryCatchBlocks;
        target.methods.add(body);
        method.instructions = new InsnList();
        method.tryCatchBlocks = new ArrayList<>();
        // Debug local ranges refer to labels that now live in the moved body.
        method.localVariables = null;
        boolean isStatic = (method.access & ACC_STATIC) != 0;
        GeneratorAdapter code = new GeneratorAdapter(method, method.access, method.name, method.desc);
        // The simple name, such as ShimBefore, picks the case in ShimRuntime.run; ShimReplace
        // falls to its default.
        code.push(kind.desc.substring(PREFIX.length(), kind.desc.length() - 1));
        if (isStatic) {
            code.push((String) null);
        } else {
            code.loadThis();
        }
        for (MethodNode called : List.of(shim, body)) {
            // Both handles take their kind from the wrapped method: static calls for a static
            // method, otherwise special calls on the receiver.
            code.push(new Handle(isStatic ? H_INVOKESTATIC : H_INVOKESPECIAL, target.name, called.name, called.desc,
                    false));
        }
        // Without an exception value, Throwable is pushed; run reads it only for ShimCatch.
        code.push((Type) value(kind, "exception", Type.getType(Throwable.class)));
        code.loadArgArray();
        code.invokeStatic(Type.getType(ShimRuntime.class), Method.getMethod("Object run(String, Object, "
                + "java.lang.invoke.MethodHandle, java.lang.invoke.MethodHandle, Class, Object[])"));
        code.unbox(Type.getReturnType(method.desc));
        code.returnValue();
    }

    private static MethodNode method(final ClassNode target, final AnnotationNode annotation, final String name) {
        // A descriptor selects one exact signature; otherwise paramTypes, a list of ASM Types, is
        // compared with the parameters, and with neither only the name counts.
        Object descriptor = value(annotation, "descriptor", null);
        Object types = value(annotation, "paramTypes", null);
        List<MethodNode> found = target.methods.stream().filter(method -> method.name.equals(name)
                && (descriptor == null ? types == null || types.equals(List.of(Type.getArgumentTypes(method.desc)))
                        : method.desc.equals(descriptor))).toList();
        // With no descriptor, Failing's two over methods give "Failing.over matches 2 methods".
        if (found.size() != 1) {
            throw new IllegalStateException(
                    target.name.replace('/', '.') + "." + name + " matches " + found.size() + " methods");
        }
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static void annotate(final AnnotationNode annotate, final Object shim, final Object target,
            final String where) throws Exception {
        // Index 1 of the enum array is the constant, REPLACE when unset; any value other than FAIL
        // or REPLACE keeps the target's annotation.
        String conflict = ((String[]) value(annotate, "onConflict", new String[] { "", "REPLACE" }))[1];
        for (String name : annotate == null ? new String[0]
                : new String[] { "visibleAnnotations", "invisibleAnnotations" }) {
            // Class, field and method nodes all expose these lists as public fields of the same
            // names, which are read here reflectively.
            Field list = target.getClass().getField(name);
            List<AnnotationNode> result = new ArrayList<>();
            Optional.ofNullable((List<AnnotationNode>) list.get(target)).ifPresent(result::addAll);
            for (AnnotationNode annotation : Optional.ofNullable((List<AnnotationNode>) list.get(shim))
                    .orElse(List.of())) {
                Predicate<AnnotationNode> same = existing -> existing.desc.equals(annotation.desc);
                boolean exists = result.stream().anyMatch(same);
                if (exists && conflict.equals("FAIL")) {
                    throw new IllegalStateException(where.replace('/', '.') + " already has " + annotation.desc);
                }
                // This package's Shim annotations are never copied; REPLACE drops the target's
                // copy before adding the shim's.
                if (!annotation.desc.startsWith(PREFIX + "Shim") && (!exists || conflict.equals("REPLACE"))) {
                    result.removeIf(same);
                    result.add(annotation);
                }
            }
            list.set(target, result);
        }
    }

    private static int widen(final int access, final boolean widen) {
        // Private becomes package access; anything else loses protected and becomes public, as
        // with increment and reset in the tests.
        return !widen ? access
                : (access & ACC_PRIVATE) != 0 ? access & ~ACC_PRIVATE : access & ~ACC_PROTECTED | ACC_PUBLIC;
    }

    private static AnnotationNode annotation(final List<AnnotationNode> annotations, final String... names) {
        return annotations == null ? null : annotations.stream().filter(annotation -> Arrays.asList(names)
                .contains(annotation.desc.replace(PREFIX, "").replace(";", ""))).findFirst().orElse(null);
    }

    private static Object value(final AnnotationNode annotation, final String name, final Object otherwise) {
        for (int i = 0; annotation != null && annotation.values != null && i < annotation.values.size(); i += 2) {
            Object value = annotation.values.get(i + 1);
            // ASM keeps values as a flat name, value list; empty strings and empty arrays count as
            // unset, so an empty paramTypes means no filter.
            if (annotation.values.get(i).equals(name) && !"".equals(value) && !List.of().equals(value)) {
                return value;
            }
        }
        return otherwise;
    }

    private static ClassNode read(final Path file) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(Files.readAllBytes(file)).accept(node, 0);
        return node;
    }
}
