// Stand-in for auviotre.enigmatic.addon.registries.EnigmaticAddonEffects (host/library type; only what the mod uses).
package auviotre.enigmatic.addon.registries;

import net.minecraft.world.effect.MobEffect;

/** The effects the other mod registers; null until registered (nothing registers them in the stand-in). */
public class EnigmaticAddonEffects {
    public static MobEffect ICHOR_CORROSION_EFFECT;
    public static MobEffect PURE_RESISTANCE_EFFECT;
    public static MobEffect DRAGON_BREATH_EFFECT;
    public static MobEffect FROZEN_HEART_EFFECT;
}
