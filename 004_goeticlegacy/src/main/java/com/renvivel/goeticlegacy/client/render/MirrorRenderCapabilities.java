/*
 * Detects once per session which GL backend is running by matching its vendor, renderer and
 * version strings. It then combines that backend with three client settings into a Policy that
 * chooses a scene-copy method and whether planar reflection is used. currentPolicy initializes
 * lazily on the render thread and logs only when the result or its inputs change. A marker file
 * guards the first reflection: it is written before that reflection and deleted once it finishes.
 * If the marker is still present at the next initialization, AUTO turns planar reflection off.
 * resetSession clears all static state so that detection runs again.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.config.ClientConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Detects the active GL backend and selects which mirror effects to use on it. */
public final class MirrorRenderCapabilities {
    private static final Logger LOGGER = LoggerFactory.getLogger(MirrorRenderCapabilities.class);

    private static boolean initialized;
    private static Backend backend;
    /**
     * The logged fields hold the last values written to the log and are compared on each call so
     * repeated identical results are not logged again.
     */
    private static Policy loggedPolicy;
    private static ClientConfig.MirrorCompatibilityMode loggedMode;
    private static ClientConfig.MirrorSceneCopyMode loggedSceneOverride;
    private static ClientConfig.MirrorPlanarMode loggedPlanarOverride;

    /**
     * This is true when the marker existed at initialization or failFirstReflection ran, and it is
     * cleared only by finishFirstReflection or resetSession.
     */
    private static boolean priorReflectionInterrupted;
    private static boolean firstReflectionFinished;
    private static boolean guardArmed;

    private MirrorRenderCapabilities() {}

    /**
     * Each call runs the full currentPolicy path, including config reads and possible logging.
     */
    public static SceneCopy sceneCopy() {
        return currentPolicy().sceneCopy();
    }

    public static boolean planarReflection() {
        return currentPolicy().planarReflection();
    }

    public static Policy currentPolicy() {
        initialize();
        boolean atBootstrap = Minecraft.m_91087_() == null;
        // When no client instance exists yet, config is not read and all three settings count as
        // AUTO.
        ClientConfig.MirrorCompatibilityMode mode = atBootstrap
                ? ClientConfig.MirrorCompatibilityMode.AUTO
                : ClientConfig.MIRROR_COMPATIBILITY_MODE.get();
        ClientConfig.MirrorSceneCopyMode sceneOverride = atBootstrap
                ? ClientConfig.MirrorSceneCopyMode.AUTO
                : ClientConfig.MIRROR_SCENE_COPY_MODE.get();
        ClientConfig.MirrorPlanarMode planarOverride = atBootstrap
                ? ClientConfig.MirrorPlanarMode.AUTO
                : ClientConfig.MIRROR_PLANAR_MODE.get();
        Policy policy = select(backend, mode, sceneOverride, planarOverride);
        // An interrupted earlier reflection turns planar off only when both the mode and the
        // planar override are AUTO; an explicit FULL still enables it, and the scene copy is kept.
        if (priorReflectionInterrupted && mode == ClientConfig.MirrorCompatibilityMode.AUTO
                && planarOverride == ClientConfig.MirrorPlanarMode.AUTO) {
            policy = new Policy(policy.sceneCopy(), false);
        }
        // loggedPolicy starts as null, so the first call always logs.
        if (!policy.equals(loggedPolicy) || mode != loggedMode || sceneOverride != loggedSceneOverride
                || planarOverride != loggedPlanarOverride) {
            LOGGER.info(
                    "[MirrorCompatibility] mode={} sceneCopyOverride={} planarOverride={} effectiveSceneCopy={}"
                            + " effectivePlanar={} priorReflectionInterrupted={}",
                    mode, sceneOverride, planarOverride, policy.sceneCopy(),
                    policy.planarReflection(), priorReflectionInterrupted);
            loggedPolicy = policy;
            loggedMode = mode;
            loggedSceneOverride = sceneOverride;
            loggedPlanarOverride = planarOverride;
        }
        return policy;
    }

    /** Classifies the backend from the GL vendor, renderer and version strings. */
    public static Backend classify(String vendor, String renderer, String version) {
        // Checks run in order, so a MobileGlues or KW signature that also contains a GLES term
        // keeps its own backend, and a GLES term wins over a desktop vendor name.
        String signature = (vendor + ' ' + renderer + ' ' + version).toLowerCase(Locale.ROOT);
        if (signature.contains("mobileglues") || signature.contains("mobile glues")) {
            return Backend.MOBILE_GLUES;
        }
        if (signature.contains("kw renderer") || signature.contains("krypton wrapper")) {
            return Backend.KNOWN_KW;
        }
        if (signature.contains("opengl es") || signature.contains("gles")
                || signature.contains("angle") || signature.contains("adreno")
                || signature.contains("mali-") || signature.contains("powervr")
                || signature.contains("turnip") || signature.contains("freedreno")) {
            return Backend.UNVERIFIED_GLES;
        }
        boolean desktop = signature.contains("nvidia") || signature.contains("advanced micro devices")
                || signature.contains("amd") || signature.contains("ati technologies")
                || signature.contains("intel") || signature.contains("mesa/x.org");
        // Because || binds tighter than ?:, either a plain "opengl" match or a desktop vendor
        // gives DESKTOP; for example, "NVIDIA Corporation GeForce 4.6.0" contains "nvidia".
        return signature.contains("opengl") || desktop ? Backend.DESKTOP : Backend.UNKNOWN;
    }

    public static Policy select(
            Backend backend,
            ClientConfig.MirrorCompatibilityMode mode,
            ClientConfig.MirrorSceneCopyMode sceneOverride,
            ClientConfig.MirrorPlanarMode planarOverride) {
        // Only DESKTOP and KNOWN_KW get a framebuffer blit under AUTO or SAFE; for example,
        // UNVERIFIED_GLES with every setting on AUTO yields Policy(DISABLED, false).
        boolean verifiedCopy = backend == Backend.DESKTOP || backend == Backend.KNOWN_KW;
        SceneCopy automaticCopy = switch (mode) {
            case AUTO, SAFE -> verifiedCopy ? SceneCopy.FRAMEBUFFER_BLIT : SceneCopy.DISABLED;
            case FULL -> SceneCopy.FRAMEBUFFER_BLIT;
            case OFF -> SceneCopy.DISABLED;
        };
        SceneCopy sceneCopy = automaticCopy;
        boolean planar = false;
        // OFF ignores both overrides, leaving the scene copy disabled and planar false.
        if (mode != ClientConfig.MirrorCompatibilityMode.OFF) {
            sceneCopy = switch (sceneOverride) {
                case AUTO -> automaticCopy;
                case FRAMEBUFFER_BLIT -> SceneCopy.FRAMEBUFFER_BLIT;
                case TEXTURE_COPY -> SceneCopy.TEXTURE_COPY;
                case DISABLED -> SceneCopy.DISABLED;
            };
            planar = switch (planarOverride) {
                // AUTO follows the mode: planar on a desktop backend, never under SAFE.
                case AUTO -> mode != ClientConfig.MirrorCompatibilityMode.SAFE && backend == Backend.DESKTOP;
                case FULL -> true;
                case DISABLED -> false;
            };
        }
        return new Policy(sceneCopy, planar);
    }

    /**
     * The marker file on disk is left as is, so the next initialization reads it again.
     */
    public static void resetSession() {
        initialized = false;
        backend = null;
        loggedPolicy = null;
        loggedMode = null;
        loggedSceneOverride = null;
        loggedPlanarOverride = null;
        firstReflectionFinished = false;
        priorReflectionInterrupted = false;
        guardArmed = false;
    }

    /** Writes a marker file that stays behind if the first reflection never finishes. */
    public static void beginFirstReflection() {
        // The guard arms at most once per session, and only when a marker path is available.
        if (firstReflectionFinished || guardArmed) {
            return;
        }
        Path marker = recoveryMarker();
        if (marker == null) {
            return;
        }
        // The guard is armed before the write, so a failed write is not retried and
        // finishFirstReflection can still complete.
        guardArmed = true;
        try {
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "Mirror reflection did not finish. AUTO will use static reflection until this file is removed.\n");
        } catch (IOException exception) {
            LOGGER.warn("[MirrorCompatibility] unable to write reflection recovery marker", exception);
        }
    }

    public static void finishFirstReflection() {
        if (!guardArmed || firstReflectionFinished) {
            return;
        }
        // Clearing the interrupted flag lets later currentPolicy calls in this session return to
        // AUTO planar behaviour.
        firstReflectionFinished = true;
        priorReflectionInterrupted = false;
        try {
            Path marker = recoveryMarker();
            if (marker != null) {
                Files.deleteIfExists(marker);
            }
        } catch (IOException exception) {
            LOGGER.warn("[MirrorCompatibility] unable to clear reflection recovery marker", exception);
        }
    }

    /**
     * This sets only the in-memory flag; the marker stays on disk, so the next session also sees
     * the interruption.
     */
    public static void failFirstReflection() {
        if (guardArmed && !firstReflectionFinished) {
            priorReflectionInterrupted = true;
        }
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        // glGetString needs the current GL context, so detection must run on the render thread.
        RenderSystem.assertOnRenderThread();
        String vendor = glString(GL11.GL_VENDOR);
        String renderer = glString(GL11.GL_RENDERER);
        String version = glString(GL11.GL_VERSION);
        backend = classify(vendor, renderer, version);
        Path marker = recoveryMarker();
        // A leftover marker from an earlier session is read here, once, and sets the interrupted
        // flag.
        priorReflectionInterrupted = marker != null && Files.exists(marker);
        initialized = true;
        LOGGER.info("[MirrorCompatibility] vendor='{}' renderer='{}' version='{}' backend={}",
                vendor, renderer, version, backend);
    }

    private static String glString(int name) {
        String value = GL11.glGetString(name);
        // A null GL string becomes "unavailable" so the concatenation and matching in classify
        // still work.
        return value == null ? "unavailable" : value;
    }

    @Nullable
    private static Path recoveryMarker() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The result is null when no client exists, which makes the marker methods do nothing.
        return minecraft == null ? null : minecraft.f_91069_.toPath().resolve("config/goeticlegacy-mirror-reflection-pending.marker");
    }

    public enum Backend {
        DESKTOP,
        /**
         * KNOWN_KW counts as verified for scene copy but does not get planar reflection under
         * AUTO.
         */
        KNOWN_KW,
        MOBILE_GLUES,
        UNVERIFIED_GLES,
        UNKNOWN
    }

    public enum SceneCopy {
        FRAMEBUFFER_BLIT,
        /**
         * TEXTURE_COPY is chosen only through an explicit scene-copy override.
         */
        TEXTURE_COPY,
        DISABLED
    }

    public record Policy(SceneCopy sceneCopy, boolean planarReflection) {
    }
}
