/*
 * Extends LootTable.fill for containers that are entities. For those, the table fill runs inside
 * GoldenChestEconomyModifier.fill. When the loot params carry a ServerPlayer, the slots occupied
 * before the fill are recorded and passed to GoldenScrollChestLoot.append afterwards. Other
 * containers get the unmodified fill.
 */
package com.renvivel.goeticlegacy.mixin.item;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollChestLoot;
import com.renvivel.goeticlegacy.loot.GoldenChestEconomyModifier;

import java.util.BitSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LootTable.class)
public abstract class GoldenScrollChestVehicleLootMixin {
    @WrapMethod(method = "fill(Lnet/minecraft/world/Container;Lnet/minecraft/world/level/storage/loot/LootParams;J)V")
    private void goeticlegacy$fillVehicle(Container container, LootParams params,
                                          long seed, Operation<Void> original) {
        // Block containers skip all of this and reach the plain call at the end.
        if (container instanceof ContainerEntity vehicle) {
            LootTable table = (LootTable) (Object) this;
            // If this parameter is absent or is not a ServerPlayer, occupied stays null. That is
            // harmless because append is then skipped as well.
            Entity player = params.m_287251_(LootContextParams.f_81455_);
            // Slots already filled before the table rolls its loot
            BitSet occupied = player instanceof ServerPlayer ? GoldenScrollChestLoot.occupied(
                    container.m_6643_(), i -> !vehicle.m_213659_().get(i).m_41619_()) : null;
            // The economy wrapper is keyed by the table's id and runs the real fill through the
            // callback.
            GoldenChestEconomyModifier.fill(table.getLootTableId(),
                    () -> original.call(container, params, seed));
            if (player instanceof ServerPlayer serverPlayer) {
                GoldenScrollChestLoot.append(table, container, params, serverPlayer, occupied);
            }
            // Returning here keeps the original fill from running a second time.
            return;
        }
        original.call(container, params, seed);
    }
}
