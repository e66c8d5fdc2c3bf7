/*
 * Decides, per mixin class, whether Mixin applies it, by which optional mod it adapts to and that
 * mod's installed version. shouldApplyMixin strips the package from the mixin name and maps each
 * known name to a gate call carrying a mod id, a verified version and a pinned flag. gate looks
 * the mod up in Forge's loading mod list and writes one log line the first time each id and policy
 * pair is seen, using the shared REPORTED set. The other plugin hooks do nothing or return null.
 */
package com.renvivel.goeticlegacy.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class WeaponActionMixinPlugin implements IMixinConfigPlugin {
    /**
     * Keys are "id:pinned", so "oculus:true" and "oculus:false" are logged separately; add on this
     * concurrent set returns true only for the first caller of a key.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Keeps only the simple class name, for example "x.y.IrisHeldLanternLightMixin" becomes
        // "IrisHeldLanternLightMixin"; with no dot, lastIndexOf gives -1 and the whole name is
        // kept.
        String name = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        return switch (name) {
            // Passing true pins the mixin to the exact verified version, while false accepts any
            // installed version of the mod.
            case "PunchyWeaponActionMixin", "PunchyWeaponActionManagerMixin" -> gate("punchy", "2.8b", true);
            case "Ysm265QueryMixin", "Ysm265ContextMixin" -> gate("yes_steve_model", "2.6.5-forge+mc1.20.1", true);
            // The same mod can be gated under both policies, so this oculus mixin survives a
            // version mismatch that would disable the pinned oculus ones below.
            case "IrisDimensionCompatMixin" -> gate("oculus", "1.8.0", false);
            case "IrisHeldLanternLightMixin" -> gate("oculus", "1.8.0", true);
            case "UnknownContinentGrayscaleMixin" -> gate("unknown_continent", "1.0.1", true);
            case "VoidDomainHandMaskMixin" -> gate("oculus", "1.8.0", true);
            case "ModernUITextRenderTypeMixin", "ModernUITextLayoutMixin",
                "ModernUIStringSplitterMixin", "ModernUITooltipRendererMixin" ->
                gate("modernui", "3.12.0.1", true);
            case "LanternArrayLightDataCacheMixin", "LanternLightDataAccessMixin",
                "LanternFlatLightPipelineMixin" -> gate("embeddium", "0.3.31+mc1.20.1", true);
            case "NightCubeSacrificeJeiTimingMixin", "ModRitualCategoryEchoMixin" -> gate("jei", "15.20.0.106", false);
            case "NightCubeKubeJsScriptsMixin" -> gate("kubejs", "2001.6.5-build.26", false);
            case "LanternSoulRedstoneWandReceiptMixin", "LanternSoulRedstoneBatchReceiptMixin" ->
                gate("goety", "2.5.57.3", true);
            case "GoldenBookPossessionMixin", "EnigmaticEventHandlerMixin" -> gate("enigmaticlegacy", "2.30.1", false);
            case "GoldenBookBagMixin", "GoldenBookCombatMixin", "AddonEventHandlerMixin" -> gate("enigmaticaddons", "1.2.5", false);
            case "ThunderChainFalseJusticeSourceMixin" -> gate("enigmaticaddons", "1.2.5", true);
            // One mixin class serves two targets, so the target picks the gate: the
            // EnigmaticLegacy main class checks enigmaticlegacy, and any other target checks
            // enigmaticaddons.
            case "EnigmaticLoadCompleteMixin" -> targetClassName.equals("com.aizistral.enigmaticlegacy.EnigmaticLegacy") ?
                gate("enigmaticlegacy", "2.30.1", false) : gate("enigmaticaddons", "1.2.5", false);
            // Mixins not listed here apply unconditionally, with no mod check and no log line.
            default -> true;
        };
    }

    // Applies only when the mod is loaded and, if pinned, exactly at the verified version; logs once per id and policy
    private static boolean gate(String id, String verifiedVersion, boolean pinned) {
        // A null mod list is treated the same as the mod being absent.
        LoadingModList mods = LoadingModList.get();
        String installed = mods == null ? null : mods.getMods().stream()
            .filter(mod -> mod.getModId().equals(id))
            .map(mod -> mod.getVersion().toString())
            .findFirst()
            .orElse(null);
        // For example, with 1.8.1 installed against a verified 1.8.0, a pinned gate returns false
        // and an unpinned one returns true; an absent mod returns false either way.
        boolean apply = installed != null && (!pinned || installed.equals(verifiedVersion));
        if (REPORTED.add(id + ":" + pinned)) {
            // This warns whenever the versions differ, pinned or not, and the message states which
            // policy took effect.
            if (installed != null && !installed.equals(verifiedVersion)) {
                LogUtils.getLogger().warn("Optional Mixin adapter {}: detected {}, verified {}; {}",
                    id, installed, verifiedVersion,
                    pinned ? "disabled by exact version policy" : "unverified version; existing injection matching policy retained");
            } else {
                // This branch covers either an absent mod or an exact version match.
                LogUtils.getLogger().info("Optional Mixin adapter {}: {} (verified {}, exact version policy={})",
                    id, apply ? "enabled for " + installed : "disabled: mod absent", verifiedVersion, pinned);
            }
        }
        return apply;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
