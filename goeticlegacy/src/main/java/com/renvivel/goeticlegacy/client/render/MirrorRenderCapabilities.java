/*
 * Decides how mirrors copy the scene and whether planar reflections may run, from the GL driver
 * strings and the client config. On first use, initialize reads the vendor, renderer and version
 * strings on the render thread, and classify maps them to a Backend. On each query, select turns
 * the backend and config modes into a base Policy, and currentPolicy then applies a desktop planar
 * upgrade and a crash guard, logging only when the result changes. A marker file, written by
 * beginFirstReflection and deleted by finishFirstReflection, outlives a crash during the first
 * reflection, so the next launch starts with planar reflection held off.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.client.megastructure.ReflectionPlatformCompat;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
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

/** Picks the mirror scene-copy method and planar reflection support from the GL backend and client config. */
public final class MirrorRenderCapabilities {
    /**
     * Coarse driver family; select treats only DESKTOP and KNOWN_KW as known, and currentPolicy
     * upgrades planar reflection only for DESKTOP.
     */
    public enum Backend {
        DESKTOP,
        KNOWN_KW,
        MOBILE_GLUES,
        UNVERIFIED_GLES,
        UNKNOWN
    }

    public enum SceneCopy {
        FRAMEBUFFER_BLIT,
        TEXTURE_COPY,
        DISABLED
    }

    /**
     * Record equality is what currentPolicy compares against the last logged policy.
     */
    public record Policy(SceneCopy sceneCopy, boolean planarReflection) {}

    private static final Logger LOGGER = LoggerFactory.getLogger(MirrorRenderCapabilities.class);

    /**
     * Set once initialize has detected the backend and read the marker; resetSession clears it so
     * the next query detects both again.
     */
    private static boolean initialized;

    private static Backend backend;
    /**
     * Together with the three logged fields below, this holds the last values written to the log,
     * so repeated per-frame queries log nothing until something changes.
     */
    private static Policy loggedPolicy;

    private static ClientConfig.MirrorCompatibilityMode loggedMode;

    private static ClientConfig.MirrorSceneCopyMode loggedSceneOverride;

    private static ClientConfig.MirrorPlanarMode loggedPlanarOverride;

    /**
     * True when the marker already existed at initialization, when writing the marker failed, or
     * after failFirstReflection; it blocks the desktop planar upgrade and beginFirstReflection.
     */
    private static boolean priorReflectionInterrupted;

    private static boolean firstReflectionFinished;

    /**
     * True once the marker has been written this session; finishFirstReflection and
     * failFirstReflection act only while it is set.
     */
    private static boolean guardArmed;
    private MirrorRenderCapabilities() {}

    public static SceneCopy sceneCopy() {
        return currentPolicy().sceneCopy();
    }

    public static boolean planarReflection() {
        return currentPolicy().planarReflection();
    }

    public static Policy currentPolicy() {
        initialize();
        // When m_91087_ returns null the config is not read and every mode counts as AUTO, which
        // also rules out the desktop upgrade below.
        boolean offlineGl = Minecraft.m_91087_() == null;
        ClientConfig.MirrorCompatibilityMode mode =
                offlineGl ? ClientConfig.MirrorCompatibilityMode.AUTO : ClientConfig.MIRROR_COMPATIBILITY_MODE.get();
        ClientConfig.MirrorSceneCopyMode sceneOverride =
                offlineGl ? ClientConfig.MirrorSceneCopyMode.AUTO : ClientConfig.MIRROR_SCENE_COPY_MODE.get();
        ClientConfig.MirrorPlanarMode planarOverride =
                offlineGl ? ClientConfig.MirrorPlanarMode.AUTO : ClientConfig.MIRROR_PLANAR_MODE.get();
        // select never sets planar, so the upgrade below is the only way planar becomes true.
        Policy policy = select(backend, mode, sceneOverride, planarOverride);
        // Example: DESKTOP backend, AUTO mode, AUTO planar override, no marker, a desktop
        // candidate and a shader detector that allows capture give Policy(FRAMEBUFFER_BLIT, true);
        // a marker left by an earlier crash skips this.
        if (!offlineGl
                && !priorReflectionInterrupted
                && backend == Backend.DESKTOP
                && (mode == ClientConfig.MirrorCompatibilityMode.AUTO
                        || mode == ClientConfig.MirrorCompatibilityMode.FULL)
                && planarOverride != ClientConfig.MirrorPlanarMode.DISABLED
                && ReflectionPlatformCompat.desktopCandidateAvailable()
                && ShaderPackDetector.canCaptureMirror(ReflectionPlatformCompat.hasOculus())) {
            policy = new Policy(policy.sceneCopy(), true);
        }
        // With a crash recorded and both modes left on AUTO, planar is forced off; explicit config
        // choices keep whatever the steps above produced.
        if (priorReflectionInterrupted
                && mode == ClientConfig.MirrorCompatibilityMode.AUTO
                && planarOverride == ClientConfig.MirrorPlanarMode.AUTO) {
            policy = new Policy(policy.sceneCopy(), false);
        }
        if (!policy.equals(loggedPolicy)
                || mode != loggedMode
                || sceneOverride != loggedSceneOverride
                || planarOverride != loggedPlanarOverride) {
            LOGGER.info(
                    "[MirrorCompatibility] mode={} sceneCopyOverride={} planarOverride={} effectiveSceneCopy={} effectivePlanar={} priorReflectionInterrupted={}",
                    mode,
                    sceneOverride,
                    planarOverride,
                    policy.sceneCopy(),
                    policy.planarReflection(),
                    priorReflectionInterrupted);
            loggedPolicy = policy;
            loggedMode = mode;
            loggedSceneOverride = sceneOverride;
            loggedPlanarOverride = planarOverride;
        }
        return policy;
    }

    public static Backend classify(String vendor, String renderer, String version) {
        // Checks run in order, so GLES hints win over the later "opengl" test; for example,
        // "Qualcomm Adreno OpenGL ES 3.2" yields UNVERIFIED_GLES, not DESKTOP.
        String signature = (vendor + " " + renderer + " " + version).toLowerCase(Locale.ROOT);
        if (signature.contains("mobileglues") || signature.contains("mobile glues")) return Backend.MOBILE_GLUES;
        if (signature.contains("kw renderer") || signature.contains("krypton wrapper")) return Backend.KNOWN_KW;
        if (signature.contains("opengl es")
                || signature.contains("gles")
                || signature.contains("angle")
                || signature.contains("adreno")
                || signature.contains("mali-")
                || signature.contains("powervr")
                || signature.contains("turnip")
                || signature.contains("freedreno"))
            return Backend.UNVERIFIED_GLES;
        boolean desktopVendor = signature.contains("nvidia")
                || signature.contains("advanced micro devices")
                || signature.contains("amd")
                || signature.contains("ati technologies")
                || signature.contains("intel")
                || signature.contains("mesa/x.org");
        // Any remaining string containing "opengl" or a listed desktop vendor counts as desktop;
        // three "unavailable" strings match nothing and give UNKNOWN.
        if (signature.contains("opengl") || desktopVendor) return Backend.DESKTOP;
        return Backend.UNKNOWN;
    }

    public static Policy select(
            Backend backend,
            ClientConfig.MirrorCompatibilityMode mode,
            ClientConfig.MirrorSceneCopyMode sceneOverride,
            ClientConfig.MirrorPlanarMode planarOverride) {
        boolean known = backend == Backend.DESKTOP || backend == Backend.KNOWN_KW;
        // Example: UNVERIFIED_GLES gives DISABLED under SAFE or AUTO, but FRAMEBUFFER_BLIT under
        // FULL whatever the backend.
        SceneCopy scene =
                switch (mode) {
                    case OFF -> SceneCopy.DISABLED;
                    case FULL -> SceneCopy.FRAMEBUFFER_BLIT;
                    case SAFE, AUTO -> known ? SceneCopy.FRAMEBUFFER_BLIT : SceneCopy.DISABLED;
                };
        // Planar starts and stays false here; currentPolicy decides whether it turns on.
        boolean planar = false;
        // OFF keeps the scene copy DISABLED; any other mode lets a non-AUTO scene override replace
        // the mode's choice.
        if (mode != ClientConfig.MirrorCompatibilityMode.OFF) {
            scene = switch (sceneOverride) {
                case AUTO -> scene;
                case FRAMEBUFFER_BLIT -> SceneCopy.FRAMEBUFFER_BLIT;
                case TEXTURE_COPY -> SceneCopy.TEXTURE_COPY;
                case DISABLED -> SceneCopy.DISABLED;
            };
        }
        return new Policy(scene, planar);
    }

    /**
     * Nulling the logged fields makes the next currentPolicy call log again, and clearing
     * initialized forces GL detection and the marker check to run again.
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

    /** Writes a persistent marker before the first risky capture of the launch. */
    public static boolean beginFirstReflection() {
        // The return value says whether a reflection may go ahead: false once a crash is recorded,
        // true without touching disk once the guard is armed or done.
        if (priorReflectionInterrupted) return false;
        if (firstReflectionFinished || guardArmed) return true;
        Path marker = recoveryMarker();
        // No game instance means no marker path, so the reflection is refused rather than run
        // unguarded.
        if (marker == null) return false;
        try {
            Files.createDirectories(marker.getParent());
            Files.writeString(
                    marker,
                    "Mirror reflection did not finish. Static mirror material will be used until this file is removed.\n");
            guardArmed = true;
            return true;
        } catch (IOException exception) {
            // A marker that cannot be written is treated like a recorded crash, so later calls are
            // refused and currentPolicy drops the desktop upgrade.
            priorReflectionInterrupted = true;
            LOGGER.warn("[MirrorCompatibility] unable to write reflection recovery marker", exception);
            return false;
        }
    }

    /** Only the first finished reflection clears the recovery marker. */
    public static void finishFirstReflection() {
        // Only the first armed reflection counts; later calls, or calls without
        // beginFirstReflection succeeding, do nothing.
        if (!guardArmed || firstReflectionFinished) return;
        firstReflectionFinished = true;
        priorReflectionInterrupted = false;
        try {
            Path marker = recoveryMarker();
            if (marker != null) Files.deleteIfExists(marker);
        } catch (IOException exception) {
            // If deletion fails the marker stays on disk, so the next initialization again sees a
            // recorded crash.
            LOGGER.warn("[MirrorCompatibility] unable to clear reflection recovery marker", exception);
        }
    }

    /** Marks the armed first reflection as interrupted so further reflections are refused this session. */
    public static void failFirstReflection() {
        // The marker is left on disk, so the next launch also starts with
        // priorReflectionInterrupted set.
        if (guardArmed && !firstReflectionFinished) priorReflectionInterrupted = true;
    }

    private static void initialize() {
        if (initialized) return;
        // GL strings can only be read on the thread that owns the context, so the first
        // currentPolicy call must come from the render thread.
        RenderSystem.assertOnRenderThread();
        String vendor = glString(GL11.GL_VENDOR);
        String renderer = glString(GL11.GL_RENDERER);
        String version = glString(GL11.GL_VERSION);
        backend = classify(vendor, renderer, version);
        Path marker = recoveryMarker();
        priorReflectionInterrupted = marker != null && Files.exists(marker);
        initialized = true;
        LOGGER.info(
                "[MirrorCompatibility] vendor='{}' renderer='{}' version='{}' backend={}",
                vendor,
                renderer,
                version,
                backend);
    }

    private static String glString(int name) {
        String value = GL11.glGetString(name);
        // Substituting "unavailable" keeps a missing string from entering classify as the text
        // "null".
        return value == null ? "unavailable" : value;
    }

    @Nullable
    private static Path recoveryMarker() {
        // Returns null when m_91087_ returns null; otherwise the marker lives in the config folder
        // under f_91069_.
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null
                ? null
                : minecraft.f_91069_
                        .toPath()
                        .resolve("config/goeticlegacy-mirror-reflection-pending.marker");
    }
}
