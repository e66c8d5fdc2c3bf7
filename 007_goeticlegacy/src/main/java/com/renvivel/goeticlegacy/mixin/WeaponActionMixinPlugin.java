/*
 * Decides for each mixin class whether the Mixin framework applies it, keyed on the simple class
 * name after the last dot. Most cases call gate, which looks up a mod id in Forge's loading list
 * and, when pinned, also requires its version string to match exactly. Other cases defer to other
 * gate classes or to a development-only diagnostic switch. gate logs one line per mod id and pin
 * mode, using the shared REPORTED set so that repeated queries stay silent. Unlisted mixins always
 * apply, and the remaining plugin hooks are empty or return null.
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
     * Keys are the id plus ":" plus the pin flag, so a mod gated both pinned and unpinned logs
     * twice. A concurrent key set keeps add atomic if queries overlap.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    @Override
    public void onLoad(final String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null leaves the refmap named in the mixin config in effect.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClass, final String mixinClass) {
        // For "a.b.PunchyWeaponActionMixin" the last dot is found and the name becomes
        // "PunchyWeaponActionMixin". A name with no dot gives index -1, so the whole string is
        // kept.
        final String name = mixinClass.substring(mixinClass.lastIndexOf('.') + 1);
        return switch (name) {
            case "GoldenScaleAltarSyncMixin",
                    "GoldenScaleAltarRenderMixin",
                    "GoldenScalePedestalMixin" -> gate("goety", "2.5.57.3", true);
            case "LanternSoulBossHurtMixin" -> GoetyCompatGates.hasMobUtilBossHurt();
            case "BoundBagReservationSealMixin" -> GoetyCompatGates.hasFocusReservation();
            case "ThunderChainFalseJusticeSourceMixin" -> gate("enigmaticaddons", "1.2.5", true);
            case "UnknownContinentGrayscaleMixin" -> gate("unknown_continent", "1.0.1", true);
            // One mixin class serves two targets. It is gated on enigmaticlegacy when the target
            // is that mod's main class, and on enigmaticaddons otherwise. Both gates are unpinned,
            // so any installed version applies.
            case "EnigmaticLoadCompleteMixin" -> targetClass.equals("com.aizistral.enigmaticlegacy.EnigmaticLegacy") ? gate("enigmaticlegacy", "2.30.1", false) : gate("enigmaticaddons", "1.2.5", false);
            case "PunchyWeaponActionMixin", "PunchyWeaponActionManagerMixin" ->
                gate("punchy", "2.8b", true);
            case "Ysm265QueryMixin", "Ysm265ContextMixin" ->
                gate("yes_steve_model", "2.6.5-forge+mc1.20.1", true);
            // This gate is unpinned while the other oculus gates are pinned, so it applies on any
            // installed version and produces its own log line.
            case "IrisDimensionCompatMixin" -> gate("oculus", "1.8.0", false);
            case "IrisHeldLanternLightMixin" ->
                gate("oculus", "1.8.0", true);
            case "NihilDomainHandMaskMixin" ->
                gate("oculus", "1.8.0", true);
            case "ModernUITextRenderTypeMixin", "ModernUITextLayoutMixin", "ModernUIStringSplitterMixin", "ModernUITooltipRendererMixin" ->
                gate("modernui", "3.12.0.1", true);
            case "LanternArrayLightDataCacheMixin", "LanternLightDataAccessMixin", "LanternFlatLightPipelineMixin" ->
                gate("embeddium", "0.3.31+mc1.20.1", true);
            case "NightCubeSacrificeJeiTimingMixin", "ModRitualCategoryEchoMixin" ->
                gate("jei", "15.20.0.106", false);
            case "NightCubeKubeJsScriptsMixin" ->
                gate("kubejs", "2001.6.5-build.26", false);
            case "EnigmaticEventHandlerMixin", "GoldenBookPossessionMixin" ->
                gate("enigmaticlegacy", "2.30.1", false);
            case "AddonEventHandlerMixin", "GoldenBookBagMixin", "GoldenBookCombatMixin" ->
                gate("enigmaticaddons", "1.2.5", false);
            // These apply when the desktop mirror is enabled, or when the diagnostic is requested.
            case "ReflectionLevelRendererAccessor", "MinecraftRenderTargetAccessor", "MinecraftRenderBuffersAccessor", "GameRendererAccessor",
                    "LevelRendererMixin", "ForgeHooksClientReflectionMixin",
                    "MirrorPoseStackAccessor", "MirrorFogAccessor", "MirrorBufferBuilderMixin" ->
                MirrorDesktopMixins.enabled() || mirrorDiagnosticRequested();
            // && binds tighter than ||, so these apply when the diagnostic is requested, or when
            // the mirror is enabled with a pipeline other than VANILLA.
            case "SodiumWorldRendererAccessor", "RenderSectionManagerAccessor",
                    "MirrorDesktopTerrainMixin", "MirrorDesktopRegionListMixin",
                    "MirrorDesktopTranslucencyMixin", "MirrorDesktopSectionMarksMixin" ->
                mirrorDiagnosticRequested() || MirrorDesktopMixins.enabled()
                        && MirrorDesktopMixins.pipeline() != MirrorDesktopMixins.Pipeline.VANILLA;
            case "MirrorCaptureMixin", "MirrorParticleTesselatorMixin" ->
                MirrorDesktopMixins.enabled();
            // These apply only while the diagnostic is requested.
            case "MirrorDesktopPresentationMixin", "MirrorDesktopBlitMixin",
                    "MirrorDesktopMainMixin", "MirrorDesktopMainTerrainMixin",
                    "MirrorDesktopFrameMixin" -> mirrorDiagnosticRequested();
            case "GoldenScrollLootrInventoryMixin" ->
                GoldenScrollLootrCompatibility.enabled();
            // Any mixin not named above is always applied.
            default -> true;
        };
    }

    /**
     * True only outside production, with the system property goetic.mirrorProbe.ab set to "true"
     * (Boolean.getBoolean ignores case), and with the EMBEDDIUM_OCULUS pipeline selected.
     */
    private static boolean mirrorDiagnosticRequested() {
        return !FMLEnvironment.production
                && Boolean.getBoolean("goetic.mirrorProbe.ab")
                && MirrorDesktopMixins.pipeline() == MirrorDesktopMixins.Pipeline.EMBEDDIUM_OCULUS;
    }

    private static boolean gate(final String id, final String verifiedVersion, final boolean pinned) {
        // When LoadingModList.get() returns null, installed stays null and the adapter is
        // disabled.
        final LoadingModList mods = LoadingModList.get();
        // The first mod whose id matches supplies the version text compared below.
        final String installed = mods == null ? null : mods.getMods().stream()
                .filter(mod -> mod.getModId().equals(id))
                .map(mod -> mod.getVersion().toString())
                .findFirst()
                .orElse(null);
        // Suppose "2.8b" is verified and "2.9" is installed: pinned gives false and unpinned gives
        // true. An absent mod gives false either way.
        final boolean apply = installed != null && (!pinned || installed.equals(verifiedVersion));
        // Only the first call per id and pin mode logs, but apply is still computed and returned
        // on every call.
        if (REPORTED.add(id + ":" + pinned)) {
            // A present mod with a differing version warns, and the message says whether the pin
            // disabled the adapter.
            if (installed != null && !installed.equals(verifiedVersion)) {
                LogUtils.getLogger().warn("Optional Mixin adapter {}: detected {}, verified {}; {}", id, installed, verifiedVersion,
                        pinned ? "disabled by exact version policy" : "unverified version; existing injection matching policy retained");
            } else {
                // This branch covers both an absent mod and an exact version match.
                LogUtils.getLogger().info("Optional Mixin adapter {}: {} (verified {}, exact version policy={})",
                        id, apply ? "enabled for " + installed : "disabled: mod absent", verifiedVersion, pinned);
            }
        }
        return apply;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixin classes beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(final String targetClass, final ClassNode targetClassNode, final String mixinClass, final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClass, final ClassNode targetClassNode, final String mixinClass, final IMixinInfo mixinInfo) {
    }
}
