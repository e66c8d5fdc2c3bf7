/*
 * Reads the installed renderer mod's classes out of its mod file with ASM and confirms the
 * methods, fields and call sites that the desktop mirror mixins depend on. hasRequiredHooks is the
 * entry point. It requires the terrain-state check over the world renderer, section manager and
 * render section classes, then the region-list check over the visible chunk collector and chunk
 * render list. It logs and returns false on any mismatch or read failure. Both checks use small
 * predicates that match members by exact name and JVM descriptor plus access-flag masks, and each
 * class is parsed fresh on every call.
 */
package com.renvivel.goeticlegacy.mixin;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.minecraftforge.forgespi.locating.IModFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

final class MirrorEmbeddiumCompatibility {
    /**
     * These are the JVM values of ACC_STATIC and ACC_PUBLIC, used below in the required and
     * forbidden masks.
     */
    private static final int STATIC = 0x0008;
    private static final int PUBLIC = 0x0001;
    // Native or abstract methods have no body that an injection could target.
    private static final int NO_BODY = Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT;
    // Static or final fields cannot back per-instance mirror state.
    private static final int NOT_WRITABLE = Opcodes.ACC_STATIC | Opcodes.ACC_FINAL;
    /**
     * Internal names use slashes as in class files, so read can turn them directly into resource
     * paths.
     */
    private static final String RENDER = "me/jellysquid/mods/sodium/client/render/";
    private static final String REGION = RENDER + "chunk/region/RenderRegion";
    private static final String LISTS = RENDER + "chunk/lists/";
    private static final String SECTION = RENDER + "chunk/RenderSection";
    private static final String MANAGER = RENDER + "chunk/RenderSectionManager";
    private static final String WORLD = RENDER + "SodiumWorldRenderer";
    private static final String VIEWPORT = "Lme/jellysquid/mods/sodium/client/render/viewport/Viewport;";
    /**
     * The descriptor prefix is left open: setupTerrain appends "Z)V" for one more boolean, and
     * update appends ")V".
     */
    private static final String CAMERA_VIEW = "(Lnet/minecraft/client/Camera;" + VIEWPORT + "IZ";

    private MirrorEmbeddiumCompatibility() {}

    /**
     * Any IOException or RuntimeException from opening or parsing a class is caught, so callers
     * only ever see false.
     */
    static boolean hasRequiredHooks(IModFile file) {
        try {
            // The && short-circuits, so the region-list classes are read only after every terrain
            // check passes.
            if (hasTerrainState(file) && hasRegionListHook(file)) return true;
            LogUtils.getLogger().info("Desktop mirror disabled: the installed Embeddium lacks a required renderer hook or field");
            return false;
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Desktop mirror disabled: cannot inspect the installed Embeddium renderer", failure);
            return false;
        }
    }

    /**
     * All three classes are parsed up front, and a single missing or mismatched member makes the
     * whole && chain false.
     */
    private static boolean hasTerrainState(IModFile file) throws IOException {
        ClassNode world = read(file, WORLD);
        ClassNode manager = read(file, MANAGER);
        ClassNode section = read(file, SECTION);
        // Injection targets must be the only method of their name. Getters such as update and
        // getLastVisibleFrame must be public instance methods with bodies. Fields checked with
        // STATIC alone may be final, while fields checked with NOT_WRITABLE must be neither static
        // nor final.
        return hasUniqueInjectionTarget(world, "setupTerrain", CAMERA_VIEW + "Z)V")
                && hasMethod(world, "instanceNullable", "()L" + WORLD + ";", PUBLIC | STATIC, NO_BODY)
                && hasField(world, "renderSectionManager", "L" + MANAGER + ";", STATIC)
                && hasField(world, "currentViewport", VIEWPORT, NOT_WRITABLE)
                && hasField(world, "lastCameraX", "D", NOT_WRITABLE)
                && hasField(world, "lastCameraY", "D", NOT_WRITABLE)
                && hasField(world, "lastCameraZ", "D", NOT_WRITABLE)
                && hasField(world, "lastCameraPitch", "D", NOT_WRITABLE)
                && hasField(world, "lastCameraYaw", "D", NOT_WRITABLE)
                && hasField(world, "lastFogDistance", "F", NOT_WRITABLE)
                && hasMethod(manager, "update", CAMERA_VIEW + ")V", PUBLIC, NO_BODY | STATIC)
                && hasUniqueInjectionTarget(manager, "checkTranslucencyChange", "()V")
                && hasUniqueInjectionTarget(manager, "getSearchDistance", "()F")
                && hasField(manager, "sectionByPosition", "Lit/unimi/dsi/fastutil/longs/Long2ReferenceMap;", STATIC)
                && hasField(manager, "buildResults", "Ljava/util/concurrent/ConcurrentLinkedDeque;", STATIC)
                && hasField(manager, "renderLists", "L" + LISTS + "SortedRenderLists;", NOT_WRITABLE)
                && hasField(manager, "rebuildLists", "Ljava/util/Map;", NOT_WRITABLE)
                && hasField(manager, "lastUpdatedFrame", "I", NOT_WRITABLE)
                && hasField(manager, "needsUpdate", "Z", NOT_WRITABLE)
                && hasField(manager, "lastCameraPosition", "Lnet/minecraft/core/BlockPos;", NOT_WRITABLE)
                && hasField(manager, "cameraPosition", "Lnet/minecraft/world/phys/Vec3;", NOT_WRITABLE)
                && hasField(section, "lastVisibleFrame", "I", NOT_WRITABLE)
                && hasField(section, "incomingDirections", "I", NOT_WRITABLE)
                && hasMethod(section, "getLastVisibleFrame", "()I", PUBLIC, NO_BODY | STATIC)
                && hasUniqueInjectionTarget(section, "setLastVisibleFrame", "(I)V")
                && hasMethod(section, "getIncomingDirections", "()I", PUBLIC, NO_BODY | STATIC)
                && hasUniqueInjectionTarget(section, "setIncomingDirections", "(I)V")
                && hasUniqueInjectionTarget(section, "addIncomingDirections", "(I)V");
    }

    private static boolean hasRegionListHook(IModFile file) throws IOException {
        ClassNode collector = read(file, LISTS + "VisibleChunkCollector");
        ClassNode chunkList = read(file, LISTS + "ChunkRenderList");
        // visit must be a unique injection target, and ChunkRenderList needs a public, non-static
        // constructor with a body that takes a RenderRegion.
        if (!hasUniqueInjectionTarget(collector, "visit", "(L" + SECTION + ";Z)V")
                || !hasMethod(chunkList, "<init>", "(L" + REGION + ";)V", PUBLIC, NO_BODY | STATIC)) return false;
        // The redirect needs exactly one getRenderList call inside visit.
        int matches = 0;
        // Scans every method named visit, though the check above has already proved there is
        // exactly one.
        for (MethodNode method : collector.methods) {
            if (!method.name.equals("visit")) continue;
            for (AbstractInsnNode instruction : method.instructions) {
                // Only a virtual call to RenderRegion.getRenderList returning ChunkRenderList
                // counts.
                if (instruction instanceof MethodInsnNode call
                        && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && call.owner.equals(REGION)
                        && call.name.equals("getRenderList")
                        && call.desc.equals("()L" + LISTS + "ChunkRenderList;")) matches++;
            }
        }
        // Zero calls, or two calls, both reject the hook.
        return matches == 1;
    }

    /**
     * Resolves owner + ".class" inside the mod file and skips frames and debug info, which no
     * check reads. Try-with-resources closes the stream even when parsing throws.
     */
    private static ClassNode read(IModFile file, String owner) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream stream = Files.newInputStream(file.findResource(owner + ".class"))) {
            new ClassReader(stream).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        }
        return node;
    }

    /**
     * Two setupTerrain overloads give a count of 2 and fail, even if one matches the descriptor. A
     * required mask of 0 demands no flag, while native, abstract and static methods are refused.
     */
    private static boolean hasUniqueInjectionTarget(ClassNode owner, String name, String descriptor) {
        return owner.methods.stream().filter(method -> method.name.equals(name)).count() == 1
                && hasMethod(owner, name, descriptor, 0, NO_BODY | STATIC);
    }

    /**
     * All required bits must be set and all forbidden bits clear. With PUBLIC|STATIC required and
     * access 0x0009, 0x0009 & 0x0009 equals 0x0009, so the check passes.
     */
    private static boolean hasMethod(ClassNode owner, String name, String descriptor, int required, int forbidden) {
        return owner.methods.stream().anyMatch(method -> method.name.equals(name) && method.desc.equals(descriptor)
                && (method.access & required) == required
                && (method.access & forbidden) == 0);
    }

    /**
     * Fields have only a forbidden mask. A private final field fails NOT_WRITABLE because its
     * ACC_FINAL bit is set.
     */
    private static boolean hasField(ClassNode owner, String name, String descriptor, int forbidden) {
        return owner.fields.stream().anyMatch(field -> field.name.equals(name) && field.desc.equals(descriptor)
                && (field.access & forbidden) == 0);
    }
}
