/*
 * Mixin config plugin that decides, by each mixin's simple class name, whether it applies.
 * Adapters for optional mods apply only when the mod id is in the loading mod list. Pinned
 * adapters also require an exact verified version. Mirror adapters follow `MirrorDesktopMixins`
 * and a development-only diagnostic flag. Any unlisted mixin always applies. Each mod and pin
 * combination logs its decision once.
 */
package com.renvivel.goeticlegacy.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class WeaponActionMixinPlugin implements IMixinConfigPlugin {
	/**
	 * Keys have the form "id:pinned", so each mod and policy pair logs once even though many
	 * mixins share a gate. The concurrent set allows calls from several threads.
	 */
	private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

	@Override
	public void onLoad(String pkg) {
	}

	@Override
	public String getRefMapperConfig() {
		// Null leaves refmap selection to the mixin config.
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String target, String mixin) {
		// Only the simple name is compared, so the package does not affect the choice. For
		// example, "a.b.LevelRendererMixin" yields "LevelRendererMixin".
		String name = mixin.substring(mixin.lastIndexOf('.') + 1);
		boolean apply = switch (name) {
			case "PunchyWeaponActionMixin", "PunchyWeaponActionManagerMixin" ->
					gate("punchy", "2.8b", true);
			case "Ysm265QueryMixin", "Ysm265ContextMixin" ->
					gate("yes_steve_model", "2.6.5-forge+mc1.20.1", true);
			// Oculus is gated unpinned here and pinned below, producing separate "oculus:false"
			// and "oculus:true" log entries.
			case "IrisDimensionCompatMixin" -> gate("oculus", "1.8.0", false);
			case "IrisHeldLanternLightMixin" -> gate("oculus", "1.8.0", true);
			case "NihilDomainHandMaskMixin" -> gate("oculus", "1.8.0", true);
			case "ModernUITextRenderTypeMixin", "ModernUITextLayoutMixin",
					"ModernUIStringSplitterMixin", "ModernUITooltipRendererMixin" ->
					gate("modernui", "3.12.0.1", true);
			case "LanternArrayLightDataCacheMixin", "LanternLightDataAccessMixin",
					"LanternFlatLightPipelineMixin" ->
					gate("embeddium", "0.3.31+mc1.20.1", true);
			case "NightCubeSacrificeJeiTimingMixin", "ModRitualCategoryEchoMixin" ->
					gate("jei", "15.20.0.106", false);
			case "NightCubeKubeJsScriptsMixin" -> gate("kubejs", "2001.6.5-build.26", false);
			case "EnigmaticEventHandlerMixin", "GoldenBookPossessionMixin" ->
					gate("enigmaticlegacy", "2.30.1", false);
			case "AddonEventHandlerMixin", "GoldenBookBagMixin", "GoldenBookCombatMixin" ->
					gate("enigmaticaddons", "1.2.5", false);
			// One mixin class serves two mods, so the gate is picked by target class. The
			// EnigmaticLegacy main class checks enigmaticlegacy, and any other target checks
			// enigmaticaddons.
			case "EnigmaticLoadCompleteMixin" -> target
					.equals("com.aizistral.enigmaticlegacy.EnigmaticLegacy")
					? gate("enigmaticlegacy", "2.30.1", false)
					: gate("enigmaticaddons", "1.2.5", false);
			case "ThunderChainFalseJusticeSourceMixin" ->
					gate("enigmaticaddons", "1.2.5", true);
			case "UnknownContinentGrayscaleMixin" -> gate("unknown_continent", "1.0.1", true);
			// Mirror adapters shared by every supported renderer.
			case "ReflectionLevelRendererAccessor", "MinecraftRenderTargetAccessor",
					"MinecraftRenderBuffersAccessor", "GameRendererAccessor",
					"LevelRendererMixin", "ForgeHooksClientReflectionMixin",
					"MirrorPoseStackAccessor", "MirrorFogAccessor",
					"MirrorBufferBuilderMixin" ->
					MirrorDesktopMixins.enabled() || mirrorDiagnosticRequested();
			// These adapters are skipped on the VANILLA pipeline unless the diagnostic probe is
			// requested.
			case "SodiumWorldRendererAccessor", "RenderSectionManagerAccessor",
					"MirrorDesktopTerrainMixin", "MirrorDesktopRegionListMixin",
					"MirrorDesktopTranslucencyMixin", "MirrorDesktopSectionMarksMixin" ->
					mirrorDiagnosticRequested() || (MirrorDesktopMixins.enabled()
						&& MirrorDesktopMixins.pipeline() != MirrorDesktopMixins.Pipeline.VANILLA);
			case "MirrorCaptureMixin" -> MirrorDesktopMixins.enabled();
			case "MirrorParticleTesselatorMixin" ->
					MirrorDesktopMixins.particleTesselatorEnabled();
			// Diagnostic adapters, applied only when the mirror probe is requested.
			case "MirrorDesktopPresentationMixin", "MirrorDesktopBlitMixin",
					"MirrorDesktopMainMixin", "MirrorDesktopMainTerrainMixin",
					"MirrorDesktopFrameMixin" ->
					mirrorDiagnosticRequested();
			// Gated by `GoldenScrollLootrCompatibility.enabled()` rather than by a version check.
			case "GoldenScrollLootrInventoryMixin" -> GoldenScrollLootrCompatibility.enabled();
			// Any mixin not listed is always applied.
			default -> true;
		};
		return apply;
	}

	// The mirror A/B probe runs only outside production, on request, and on the
	// Embeddium+Oculus pipeline.
	private static boolean mirrorDiagnosticRequested() {
		// `Boolean.getBoolean` is true only when the system property equals "true", ignoring case.
		// A production launch never enables the probe.
		return !FMLEnvironment.production && Boolean.getBoolean("goetic.mirrorProbe.ab")
			&& MirrorDesktopMixins.pipeline() == MirrorDesktopMixins.Pipeline.EMBEDDIUM_OCULUS;
	}

	private static String installedVersion(String id) {
		LoadingModList mods = LoadingModList.get();
		// Returns the version of the first mod with this id. It returns null when the list is
		// unavailable or the mod is absent.
		return mods == null ? null : mods.getMods().stream()
			.filter(mod -> mod.getModId().equals(id))
			.map(mod -> mod.getVersion().toString())
			.findFirst()
			.orElse(null);
	}

	private static boolean gate(String id, String verifiedVersion, boolean pinned) {
		String installed = installedVersion(id);
		// Example with verified "2.8b": installed "2.8b" applies either way, installed "2.9"
		// applies only when unpinned, and an absent mod never applies.
		boolean apply = installed != null && (!pinned || installed.equals(verifiedVersion));
		if (REPORTED.add(id + ":" + pinned)) {
			// A version mismatch always logs a warning. The message says whether the pin disabled
			// the adapter or it stayed enabled unverified.
			if (installed != null && !installed.equals(verifiedVersion)) {
				LogUtils.getLogger().warn(
						"Optional Mixin adapter {}: detected {}, verified {}; {}",
						id, installed, verifiedVersion,
						pinned ? "disabled by exact version policy" : "unverified version; existing injection matching policy retained");
			} else {
				LogUtils.getLogger().info(
						"Optional Mixin adapter {}: {} (verified {}, exact version policy={})",
						id, apply ? "enabled for " + installed : "disabled: mod absent",
						verifiedVersion, pinned);
			}
		}
		return apply;
	}

	@Override
	public void acceptTargets(Set<String> ours, Set<String> others) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those the config lists.
		return null;
	}

	@Override
	public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {
	}

	@Override
	public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
	}
}
