/*
 * Thin pass-throughs into Enigmatic Addons and Enigmatic Legacy: the etherium shield capability,
 * the shield threshold as a multiplier, LostEngine config values, the ichor corrosion effect, and
 * adding betrayal. No method here checks whether those mods are loaded, so callers are expected to
 * guard first, for example with EnigmaticAddonsHelper.isLoaded.
 */
package com.renvivel.goeticlegacy.utils.enigmaticaddons;

import auviotre.enigmatic.addon.contents.items.BlessRing;
import auviotre.enigmatic.addon.contents.items.LostEngine;
import auviotre.enigmatic.addon.contents.objects.etheriumSheild.EtheriumShieldCapability;
import auviotre.enigmatic.addon.contents.objects.etheriumSheild.IEtheriumShieldData;
import auviotre.enigmatic.addon.handlers.SuperAddonHandler;
import auviotre.enigmatic.addon.registries.EnigmaticAddonEffects;

import com.aizistral.enigmaticlegacy.config.EtheriumConfigHandler;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;

public class NightCubeAddonsCompat {

    public static LazyOptional<IEtheriumShieldData> getEtheriumShieldData(Player player) {
        return SuperAddonHandler.getCapability(player, EtheriumShieldCapability.ETHERIUM_SHIELD_DATA);
    }

    public static double getShieldThreshold(Player player) {
        // The threshold for this player is read through asMultiplier and widened to double.
        return (double) EtheriumConfigHandler.instance().getShieldThreshold(player).asMultiplier();
    }

    public static double getLostEngineGravityModifier(){
        // Each LostEngine getter calls getValue on every call, and nothing is cached here.
        return LostEngine.gravityModifier.getValue();
    }

    public static double getLostEngineSpeedModifier(){
        return LostEngine.speedModifier.getValue();
    }

    public static double getLostEngineToughnessModifier(){
        return LostEngine.toughnessModifier.getValue();
    }

    public static double getLostEngineKRModifier() {
        return LostEngine.KRModifier.getValue();
    }

    public static double getLostEngineVulnerabilityModifier() {
        return LostEngine.vulnerabilityModifier.getValue();
    }

    public static MobEffect getCorrosionEffect() {
        return EnigmaticAddonEffects.ICHOR_CORROSION_EFFECT;
    }

    public static void addBetrayal(Player player, int count) {
        // count is passed through unchanged, with no bounds check here.
        BlessRing.Helper.addBetrayal(player, count);
    }

}
