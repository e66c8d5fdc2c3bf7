/*
 * Decides once whether the Mirror desktop mixins may apply, from the mods in the loading list. The
 * nested Startup holder computes PIPELINE and ENABLED on first access through either public
 * accessor, relying on class initialization to run detect once. detect rejects conflicting mods
 * and requires rubidium and iris to come from the same files as embeddium and oculus. It also
 * accepts Oculus only at OCULUS_VERSION and has MirrorEmbeddiumCompatibility check embeddium for
 * required hooks.
 */
package com.renvivel.goeticlegacy.mixin;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

/** Gates the Mirror desktop mixins on the detected rendering pipeline. */
public final class MirrorDesktopMixins {
    private static final String OCULUS_VERSION = "1.8.0";

    public enum Pipeline {
        UNSUPPORTED,
        VANILLA,
        EMBEDDIUM,
        EMBEDDIUM_OCULUS
    }

    /** Computed once, on first access. */
    private static final class Startup {
        private static final Pipeline PIPELINE = detect();
        /**
         * Requires a supported pipeline and an os.name starting with Windows; the property counts
         * only if it parses as true ignoring case, and an unset property defaults to true.
         */
        private static final boolean ENABLED = PIPELINE != Pipeline.UNSUPPORTED
                && System.getProperty("os.name", "").startsWith("Windows")
                && Boolean.parseBoolean(System.getProperty("goetic.mirror.desktopCandidate", "true"));
    }

    private MirrorDesktopMixins() {}

    /** Classification of the Mirror rendering pipeline. */
    public static Pipeline pipeline() {
        return Startup.PIPELINE;
    }

    /** Supported pipeline on Windows, unless disabled by the desktop candidate property. */
    public static boolean enabled() {
        return Startup.ENABLED;
    }

    private static Pipeline detect() {
        LoadingModList mods = LoadingModList.get();
        // Without a loading list, a launcher, or a service layer free of an optifine module,
        // nothing else is examined.
        if (mods == null || !isKnownTransformationEnvironment()) return Pipeline.UNSUPPORTED;
        ModFileInfo embeddiumFile = mods.getModFileById("embeddium");
        ModFileInfo oculusFile = mods.getModFileById("oculus");
        String oculus = null;
        // The loop returns UNSUPPORTED at the first conflicting id; the oculus version is only
        // recorded here and compared after the loop.
        for (ModInfo mod : mods.getMods()) {
            switch (mod.getModId()) {
                case "optifine", "distanthorizons" -> { return Pipeline.UNSUPPORTED; }
                case "oculus" -> oculus = mod.getVersion().toString();
                // rubidium and iris pass only when provided by the same file object as embeddium
                // or oculus; a standalone jar declaring either id is rejected.
                case "rubidium" -> { if (embeddiumFile == null || mod.getOwningFile() != embeddiumFile) return Pipeline.UNSUPPORTED; }
                case "iris" -> { if (oculusFile == null || mod.getOwningFile() != oculusFile) return Pipeline.UNSUPPORTED; }
                case "immersive_portals", "imm_ptl_core" -> {
                    return Pipeline.UNSUPPORTED;
                }
                case "sodium", "vulkanmod" -> { return Pipeline.UNSUPPORTED; }
                default -> {}
            }
        }
        if (embeddiumFile == null) {
            // Oculus without embeddium is rejected, and neither mod present means VANILLA.
            if (oculusFile != null) return Pipeline.UNSUPPORTED;
            return Pipeline.VANILLA;
        }
        // Exact string match, so 1.8.1 is rejected; if oculusFile exists but the loop saw no
        // oculus id, oculus stays null and this also rejects.
        if (oculusFile != null && !OCULUS_VERSION.equals(oculus)) return Pipeline.UNSUPPORTED;
        if (!MirrorEmbeddiumCompatibility.hasRequiredHooks(embeddiumFile.getFile())) {
            return Pipeline.UNSUPPORTED;
        }
        return oculusFile == null ? Pipeline.EMBEDDIUM : Pipeline.EMBEDDIUM_OCULUS;
    }

    private static boolean isKnownTransformationEnvironment() {
        return Launcher.INSTANCE != null
                && Launcher.INSTANCE.findLayerManager()
                .flatMap(manager -> manager.getLayer(IModuleLayerManager.Layer.SERVICE))
                .filter(layer -> layer.findModule("optifine").isEmpty())
                .isPresent();
    }
}
