// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ContainerEntity (host type; only what the mod uses and a chest vehicle's opening).
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** A vehicle that is a container (a chest minecart): its items, and the loot table still to roll into them. */
public interface ContainerEntity extends Container, MenuProvider {
    NonNullList<ItemStack> m_213659_();

    ResourceLocation getLootTable();

    void setLootTable(ResourceLocation lootTable);

    long getLootTableSeed();

    Level m_9236_();

    Vec3 m_20182_();

    /** A player opens the vehicle's menu. */
    default InteractionResult interactWithContainerVehicle(Player player) {
        player.m_5893_(this);
        return player.m_9236_().f_46443_ ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /**
     * Rolls the loot table still to roll into the vehicle, once: the chest parameter set with the
     * vehicle's position as origin and, when a player opens it, the player (and its luck).
     */
    default void unpackChestVehicleLootTable(Player player) {
        if (getLootTable() != null && m_9236_().m_7654_() != null) {
            LootTable table = m_9236_().m_7654_().m_278653_().m_278676_(getLootTable());
            setLootTable(null);
            LootParams.Builder params = new LootParams.Builder((ServerLevel) m_9236_()).m_287286_(LootContextParams.f_81460_, m_20182_());
            if (player != null) {
                params.m_287239_(player.m_36336_()).m_287286_(LootContextParams.f_81455_, player);
            }
            table.m_287188_(this, params.m_287235_(LootContextParamSets.f_81411_), getLootTableSeed());
        }
    }
}
