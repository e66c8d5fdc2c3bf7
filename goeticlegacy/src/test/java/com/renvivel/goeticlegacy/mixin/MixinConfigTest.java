/*
 * Checks goeticlegacy.mixins.json against the compiled mod. annotatedMixins walks the location
 * GoeticLegacy was loaded from, reads each class with ASM, and collects every class carrying
 * @Mixin. listed joins the config's package name with the entries of the chosen sections. targets
 * reads the classes a mixin's @Mixin names. One test requires every listed mixin to name a target,
 * and no mixin in the common or server sections to target client-only packages. The other requires
 * the config to list exactly the annotated classes, each once, and to name a plugin implementing
 * IMixinConfigPlugin.
 */
package com.renvivel.goeticlegacy.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.GoeticLegacy;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class MixinConfigTest {
    /**
     * The annotation's type descriptor, in the form AnnotationNode.desc uses.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    /** Every class of the built mod that carries the (class-file only) @Mixin annotation. */
    private static Set<String> annotatedMixins() throws Exception {
        // The location the mod's compiled classes were loaded from, walked as a file tree below.
        Path root = Path.of(GoeticLegacy.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Set<String> mixins = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                // Only class-level annotations are needed, so method bodies are skipped.
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                List<AnnotationNode> annotations = new ArrayList<>();
                // Either list is null when the class has no annotations of that kind, hence the
                // null checks before merging.
                if (node.invisibleAnnotations != null) annotations.addAll(node.invisibleAnnotations);
                if (node.visibleAnnotations != null) annotations.addAll(node.visibleAnnotations);
                if (annotations.stream().anyMatch(annotation -> annotation.desc.equals(MIXIN))) {
                    // ASM names use slashes; converting to dots makes them comparable with the
                    // config entries built by listed.
                    mixins.add(node.name.replace('/', '.'));
                }
            }
        }
        return mixins;
    }

    private static JsonObject config() throws Exception {
        try (InputStream in = GoeticLegacy.class.getClassLoader().getResourceAsStream("goeticlegacy.mixins.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static List<String> listed(JsonObject config, String... sides) {
        // For example, package "com.renvivel.goeticlegacy.mixin" and entry "font.FontMixin" give
        // com.renvivel.goeticlegacy.mixin.font.FontMixin.
        String pkg = config.get("package").getAsString();
        List<String> listed = new ArrayList<>();
        for (String side : sides) {
            // A section absent from the config contributes nothing rather than failing.
            if (config.has(side)) {
                for (JsonElement name : config.getAsJsonArray(side)) {
                    listed.add(pkg + "." + name.getAsString());
                }
            }
        }
        return listed;
    }

    /** The classes a mixin names as its targets, in internal form. */
    private static List<String> targets(String mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = GoeticLegacy.class.getClassLoader().getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        // Only the invisible annotations are searched here, unlike annotatedMixins, which also
        // merges the visible ones.
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals(MIXIN) || annotation.values == null) continue;
            // AnnotationNode.values alternates name and value, so i steps by 2 and i + 1 holds the
            // value.
            for (int i = 0; i < annotation.values.size(); i += 2) {
                Object value = annotation.values.get(i + 1);
                // "value" holds ASM Type objects and "targets" holds dotted class names. Both are
                // turned into slash-separated internal names, so the prefix checks below see one
                // form.
                if (annotation.values.get(i).equals("value")) {
                    ((List<?>) value).forEach(type -> targets.add(((org.objectweb.asm.Type) type).getInternalName()));
                } else if (annotation.values.get(i).equals("targets")) {
                    ((List<?>) value).forEach(name -> targets.add(((String) name).replace('.', '/')));
                }
            }
        }
        return targets;
    }

    @Test
    void everyMixinHasATargetAndThoseOnClientOnlyClassesAreListedForTheClientOnly() throws Exception {
        for (String mixin : listed(config(), "mixins", "client", "server")) {
            assertFalse(targets(mixin).isEmpty(), mixin + " names no target");
        }
        List<String> wrong = new ArrayList<>();
        for (String mixin : listed(config(), "mixins", "server")) {
            for (String target : targets(mixin)) {
                // Targets under these three prefixes count as client-only.
                if (target.startsWith("net/minecraft/client/") || target.startsWith("com/mojang/blaze3d/")
                        || target.startsWith("net/minecraftforge/client/")) {
                    wrong.add(mixin + " -> " + target);
                }
            }
        }
        // Comparing with an empty list makes a failure print every offending mixin and target pair
        // at once.
        assertEquals(List.of(), wrong);
    }

    @Test
    void theConfigListsEveryMixinClassOfTheBuildOnceAndNothingElse() throws Exception {
        JsonObject config = config();
        List<String> listed = listed(config, "mixins", "client", "server");

        // A TreeSet drops duplicates, so a smaller set size means some class is listed more than
        // once.
        assertEquals(listed.size(), new TreeSet<>(listed).size(), "a mixin listed twice");
        // Set equality checks both ways: every annotated class must be listed, and every listed
        // name must be an annotated class.
        assertEquals(annotatedMixins(), new TreeSet<>(listed));
        // The plugin class must load and implement IMixinConfigPlugin.
        Class<?> plugin = Class.forName(config.get("plugin").getAsString());
        assertTrue(IMixinConfigPlugin.class.isAssignableFrom(plugin));
    }
}
