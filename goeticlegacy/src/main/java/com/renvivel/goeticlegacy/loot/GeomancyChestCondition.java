/*
 * Stateless loot condition that passes only when every check holds: the level's dimension equals a
 * fixed key, an origin and a queried table ID are present, the origin's block Y is below the
 * configured exclusive maximum, and the queried table's parameter set is one specific set. Its
 * serializer writes nothing and reads nothing.
 */
package com.renvivel.goeticlegacy.loot;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModLootModifiers;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraft.world.phys.Vec3;

/// Limits Geomancy loot to overworld chest loot tables generated below the configured Y threshold.
public final class GeomancyChestCondition implements LootItemCondition {
    @Override public LootItemConditionType m_7940_() { return ModLootModifiers.GEOMANCY_CHEST.get(); }
    @Override public boolean test(LootContext context) {
        Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
        ResourceLocation table = context.getQueriedLootTableId();
        // The && chain short-circuits, so the null checks on origin and table run before the block
        // conversion and the loot-table lookup. The maximum is exclusive: a block Y equal to the
        // configured value fails.
        return context.m_78952_().m_46472_().equals(Level.f_46428_) && origin != null && table != null
                && BlockPos.m_274446_(origin).m_123342_() <
                        Config.read(Config.LOOT_ACQUISITION.geomancyMaxYExclusive)
                && context.m_78952_().m_7654_().m_278653_().m_278676_(table).m_79122_()
                        == LootContextParamSets.f_81411_;
    }

    public static final class Serializer implements net.minecraft.world.level.storage.loot.Serializer<GeomancyChestCondition> {
        /**
         * With no fields there is nothing to write, and reading builds a fresh instance from any
         * JSON object.
         */
        @Override public void m_6170_(JsonObject json, GeomancyChestCondition value, JsonSerializationContext context) {}
        @Override public GeomancyChestCondition m_7561_(JsonObject json, JsonDeserializationContext context) {
            return new GeomancyChestCondition();
        }
    }
}
