/*
 * Chooses which mirror render pipeline applies from the loading mod list and the launch
 * environment. It then decides once whether desktop mirror rendering is enabled. All results live
 * in the nested Startup holder, whose static fields are computed the first time any accessor reads
 * them. Every later call returns those same values.
 */
package com.renvivel.goeticlegacy.mixin;

import com.mojang.logging.LogUtils;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public final class MirrorDesktopMixins {
	private static final String OCULUS_VERSION = "1.8.0";

	public enum Pipeline { UNSUPPORTED, VANILLA, EMBEDDIUM, EMBEDDIUM_OCULUS }

	private MirrorDesktopMixins() {}

	public static Pipeline pipeline() { return Startup.PIPELINE; }

	public static boolean enabled() { return Startup.ENABLED; }

	public static boolean hasAsyncParticles() { return Startup.ASYNC_PARTICLES; }

	/**
	 * Mirror-pass particle tesselation applies only while the mirror is enabled
	 * and AsyncParticles is absent.
	 */
	public static boolean particleTesselatorEnabled() {
		// Particle tesselation in the mirror pass is off whenever AsyncParticles is present, even
		// if the mirror itself is enabled.
		return Startup.ENABLED && !Startup.ASYNC_PARTICLES;
	}

	/** Detects AsyncParticles by its mod id {@code asyncparticles}. */
	private static boolean detectAsyncParticles() {
		LoadingModList mods = LoadingModList.get();
		// A missing mod list counts as AsyncParticles being absent.
		return mods != null && mods.getModFileById("asyncparticles") != null;
	}

	private static Pipeline detect() {
		LoadingModList mods = LoadingModList.get();
		// Unknown launch environments are unsupported.
		if (mods == null || !isKnownTransformationEnvironment()) {
			return Pipeline.UNSUPPORTED;
		}
		ModFileInfo embeddiumFile = mods.getModFileById("embeddium");
		ModFileInfo oculusFile = mods.getModFileById("oculus");
		// Rubidium and Iris ids are accepted only when owned by the Embeddium and
		// Oculus files; other known conflicting renderers are unsupported.
		String oculus = null;
		// Scans every mod and returns UNSUPPORTED as soon as one conflicting id is found. Later
		// mods are not examined.
		for (ModInfo mod : mods.getMods()) {
			switch (mod.getModId()) {
				// Records the Oculus version string for the exact comparison below.
				case "oculus" -> oculus = mod.getVersion().toString();
				case "rubidium" -> {
					// Comparison is by reference to the file object returned for the embeddium id.
					if (embeddiumFile == null || mod.getOwningFile() != embeddiumFile) {
						return Pipeline.UNSUPPORTED;
					}
				}
				case "iris" -> {
					if (oculusFile == null || mod.getOwningFile() != oculusFile) {
						return Pipeline.UNSUPPORTED;
					}
				}
				case "sodium", "optifine", "vulkanmod", "distanthorizons",
					 "immersive_portals", "imm_ptl_core" -> { return Pipeline.UNSUPPORTED; }
				default -> {}
			}
		}

		if (embeddiumFile == null) {
			// Without Embeddium, Oculus alone is unsupported.
			return oculusFile == null ? Pipeline.VANILLA : Pipeline.UNSUPPORTED;
		}
		// Exact string match: Oculus "1.8.0" passes, while any other version such as "1.8.1" makes
		// the pipeline unsupported.
		if (oculusFile != null && !OCULUS_VERSION.equals(oculus)) {
			return Pipeline.UNSUPPORTED;
		}
		// Even with compatible mod ids, Embeddium's jar must pass the hook check, or the pipeline
		// is UNSUPPORTED.
		if (!MirrorEmbeddiumCompatibility.hasRequiredHooks(embeddiumFile.getFile())) {
			return Pipeline.UNSUPPORTED;
		}
		return oculusFile == null ? Pipeline.EMBEDDIUM : Pipeline.EMBEDDIUM_OCULUS;
	}

	private static boolean isKnownTransformationEnvironment() {
		// The environment is known only when the Launcher exists, its SERVICE layer is present,
		// and that layer has no module named "optifine".
		return Launcher.INSTANCE != null && Launcher.INSTANCE.findLayerManager()
			.flatMap(manager -> manager.getLayer(IModuleLayerManager.Layer.SERVICE))
			.filter(layer -> layer.findModule("optifine").isEmpty())
			.isPresent();
	}

	// Computed once, on first use, so every caller sees the same result.
	private static final class Startup {
		/**
		 * Static initializers run in textual order, so PIPELINE is set before ENABLED reads it.
		 */
		private static final Pipeline PIPELINE = detect();
		private static final boolean ASYNC_PARTICLES = detectAsyncParticles();
		/**
		 * Enabled only for a supported pipeline, an os.name beginning with "Windows", and the
		 * property goetic.mirror.desktopCandidate not set to anything other than "true", which is
		 * its default.
		 */
		private static final boolean ENABLED = PIPELINE != Pipeline.UNSUPPORTED
			&& System.getProperty("os.name", "").startsWith("Windows")
			&& Boolean.parseBoolean(System.getProperty("goetic.mirror.desktopCandidate", "true"));

		static {
			if (ENABLED && ASYNC_PARTICLES) {
				LogUtils.getLogger().info("MirrorDesktopMixins: detected 'asyncparticles'; keeping desktop planar reflection enabled and skipping mirror-pass particle rendering");
			}
		}
	}
}
