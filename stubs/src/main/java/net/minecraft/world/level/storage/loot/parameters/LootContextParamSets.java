// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class LootContextParamSets {
    private static final Map<ResourceLocation, LootContextParamSet> BY_NAME = new HashMap<>();

    public static final LootContextParamSet f_81410_ = register("empty", new LootContextParamSet(Set.of(), Set.of()));
    /** A container's loot: the origin, and the player who opened it if any. */
    public static final LootContextParamSet f_81411_ = register("chest", new LootContextParamSet(
            Set.of(LootContextParams.f_81460_), Set.of(LootContextParams.f_81455_)));
    /** A killed entity's loot (ENTITY): the entity, where and how it died, and who killed it, if known. */
    public static final LootContextParamSet f_81415_ = register("entity", new LootContextParamSet(
            Set.of(LootContextParams.f_81455_, LootContextParams.f_81460_, LootContextParams.f_81457_),
            Set.of(LootContextParams.f_81458_, LootContextParams.f_81459_, LootContextParams.LAST_DAMAGE_PLAYER)));
    /** A broken block's loot: the state, where it was, the tool; the breaker and the block entity if any. */
    public static final LootContextParamSet f_81421_ = register("block", new LootContextParamSet(
            Set.of(LootContextParams.f_81461_, LootContextParams.f_81460_, LootContextParams.f_81463_),
            Set.of(LootContextParams.f_81455_, LootContextParams.f_81462_)));
    /** A gift handed over by an entity at the origin. */
    public static final LootContextParamSet f_81416_ = register("gift", new LootContextParamSet(
            Set.of(LootContextParams.f_81460_, LootContextParams.f_81455_), Set.of()));

    private static LootContextParamSet register(String name, LootContextParamSet set) {
        BY_NAME.put(new ResourceLocation(name), set);
        return set;
    }

    /** The set a loot table's "type" names, or null when there is none of that name. */
    public static LootContextParamSet get(ResourceLocation name) {
        return BY_NAME.get(name);
    }
}
