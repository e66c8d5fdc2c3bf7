// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
    public static final LootContextParamSet f_81410_ = new LootContextParamSet(Set.of(), Set.of());
    /** A container's loot: the origin, and the player who opened it if any. */
    public static final LootContextParamSet f_81411_ = new LootContextParamSet(
            Set.of(LootContextParams.f_81460_), Set.of(LootContextParams.f_81455_));
    /** A gift handed over by an entity at the origin. */
    public static final LootContextParamSet f_81416_ = new LootContextParamSet(
            Set.of(LootContextParams.f_81460_, LootContextParams.f_81455_), Set.of());
}
