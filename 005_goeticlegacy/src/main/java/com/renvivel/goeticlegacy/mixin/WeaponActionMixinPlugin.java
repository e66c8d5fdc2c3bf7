/*
 * Decides whether each optional compatibility mixin is applied, based on whether its target mod is
 * loaded and which version it has. shouldApplyMixin strips the package from the mixin name and
 * routes it to gate with a mod id, a verified version and an exact-match flag. gate looks the mod
 * up in the loading mod list, logs the outcome once per mod and flag pair, and returns whether to
 * apply. Mixins not named in the switch are always applied.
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
     * Holds "modId:exact" keys already logged. Oculus is gated both with and without exact
     * matching, so it can log twice, once under each key. The set is concurrent because mixin
     * decisions may run on more than one thread.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * These hooks do nothing and getMixins adds no mixins; only shouldApplyMixin affects what is
     * applied.
     */
    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClass, ClassNode targetClassNode, String mixinClass, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClass, ClassNode targetClassNode, String mixinClass, IMixinInfo mixinInfo) {}

    @Override
    public boolean shouldApplyMixin(String targetClass, String mixinClass) {
        // Matching is on the simple name: "x.y.IrisHeldLanternLightMixin" becomes
        // "IrisHeldLanternLightMixin". A name with no dot gives index -1 + 1 = 0 and stays whole.
        String simple = mixinClass.substring(mixinClass.lastIndexOf('.') + 1);
        return switch (simple) {
            // Sculk Lobotomy: exact-build gates for the Goety lantern-soul manager mixins,
            // so a version drift skips the optional feature.
            case "LanternSoulRedstoneWandReceiptMixin",
                 "LanternSoulRedstoneBatchReceiptMixin" -> gate("goety", "2.5.57.3", true);
            // Enigmatic Addons: require the exact verified build.
            case "ThunderChainFalseJusticeSourceMixin" -> gate("enigmaticaddons", "1.2.5", true);
            case "UnknownContinentGrayscaleMixin" -> gate("unknown_continent", "1.0.1", true);
            // One mixin serves two targets, so the target class picks which mod's version is
            // checked, each without exact matching.
            case "EnigmaticLoadCompleteMixin" -> targetClass.equals("com.aizistral.enigmaticlegacy.EnigmaticLegacy")
                    ? gate("enigmaticlegacy", "2.30.1", false) : gate("enigmaticaddons", "1.2.5", false);
            case "PunchyWeaponActionMixin", "PunchyWeaponActionManagerMixin" -> gate("punchy", "2.8b", true);
            case "Ysm265QueryMixin", "Ysm265ContextMixin" -> gate("yes_steve_model", "2.6.5-forge+mc1.20.1", true);
            case "IrisDimensionCompatMixin" -> gate("oculus", "1.8.0", false);
            case "IrisHeldLanternLightMixin" -> gate("oculus", "1.8.0", true);
            case "NihilDomainHandMaskMixin" -> gate("oculus", "1.8.0", true);
            case "ModernUITextRenderTypeMixin",
                 "ModernUITextLayoutMixin",
                 "ModernUIStringSplitterMixin",
                 "ModernUITooltipRendererMixin" -> gate("modernui", "3.12.0.1", true);
            case "LanternArrayLightDataCacheMixin",
                 "LanternLightDataAccessMixin",
                 "LanternFlatLightPipelineMixin" -> gate("embeddium", "0.3.31+mc1.20.1", true);
            // Night Cube Sacrifice: JEI and KubeJS seams; applied whenever the mod is present,
            // an unverified version is only logged.
            case "NightCubeSacrificeJeiTimingMixin", "ModRitualCategoryEchoMixin" -> gate("jei", "15.20.0.106", false);
            case "NightCubeKubeJsScriptsMixin" -> gate("kubejs", "2001.6.5-build.26", false);
            // Tears of the End: applied whenever the mod is present, an unverified version is only logged.
            case "EnigmaticEventHandlerMixin", "GoldenBookPossessionMixin" -> gate("enigmaticlegacy", "2.30.1", false);
            case "AddonEventHandlerMixin", "GoldenBookBagMixin", "GoldenBookCombatMixin" -> gate("enigmaticaddons", "1.2.5", false);
            // Any mixin not listed here applies unconditionally, including when its mod is
            // missing.
            default -> true;
        };
    }

    /**
     * Returns true when the mod is present and, if exact is set, its version string equals range
     * exactly. With exact true, a detected "1.2.6" against "1.2.5" disables the mixin. With exact
     * false, any present version enables it.
     */
    private static boolean gate(String modId, String range, boolean exact) {
        // Before the loading mod list exists this is null, so version stays null and the mixin is
        // treated as if the mod were absent.
        var mods = LoadingModList.get();
        String version = mods == null ? null : mods.getMods().stream()
                .filter(mod -> mod.getModId().equals(modId))
                .map(mod -> mod.getVersion().toString())
                .findFirst()
                .orElse(null);
        boolean enabled = version != null && (!exact || version.equals(range));
        // add returns false for a key seen before, so only the first decision per mod and flag
        // pair is logged.
        if (REPORTED.add(modId + ':' + exact)) {
            // Any version mismatch warns, whether it disabled the mixin (exact) or only went
            // unverified (not exact).
            if (version != null && !version.equals(range)) {
                LogUtils.getLogger().warn("Optional Mixin adapter {}: detected {}, verified {}; {}",
                        modId, version, range, exact ? "disabled by exact version policy"
                                : "unverified version; existing injection matching policy retained");
            } else {
                // Reached when the version matches or the mod is absent; enabled tells the two
                // apart.
                LogUtils.getLogger().info("Optional Mixin adapter {}: {} (verified {}, exact version policy={})",
                        modId, enabled ? "enabled for " + version : "disabled: mod absent", range, exact);
            }
        }
        return enabled;
    }
}
