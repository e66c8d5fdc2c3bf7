// Stand-in for com.aizistral.enigmaticlegacy.registries.EnigmaticEffects (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.registries;

import net.minecraft.world.effect.MobEffect;

/** The effects the other mod registers; null until registered (nothing registers them in the stand-in). */
public class EnigmaticEffects {
    public static MobEffect BLAZING_STRENGTH;
    public static MobEffect MOLTEN_HEART;
}
