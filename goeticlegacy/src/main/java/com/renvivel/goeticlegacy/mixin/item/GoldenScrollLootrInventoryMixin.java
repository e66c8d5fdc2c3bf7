/*
 * Hooks Lootr's ChestData at each unpackLootTable call inside its createInventory methods, which
 * is where a per-player inventory gets filled. The fill runs inside
 * GoldenChestEconomyModifier.fill with a snapshot of the slots occupied beforehand. Afterwards,
 * the source container is looked up again from the shadowed location fields. Only if it is still
 * one of the exact Lootr classes checked here are fresh LootParams built and
 * GoldenScrollChestLoot.append called. Any failed lookup returns quietly, leaving the ordinary
 * fill in place.
 */
package com.renvivel.goeticlegacy.mixin.item;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollChestLoot;
import com.renvivel.goeticlegacy.loot.GoldenChestEconomyModifier;

import java.util.BitSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "noobanidus.mods.lootr.data.ChestData", remap = false)
public abstract class GoldenScrollLootrInventoryMixin {
    /**
     * These mirror ChestData's private state: the entity flag chooses whether uuid or pos locates
     * the source.
     */
    @Shadow(remap = false) private BlockPos pos;
    @Shadow(remap = false) private ResourceKey<Level> dimension;
    @Shadow(remap = false) private UUID uuid;
    @Shadow(remap = false) private boolean custom;
    @Shadow(remap = false) private boolean entity;

    /**
     * The wildcard matches every createInventory overload. require and allow of 3 demand exactly
     * three wrapped call sites in total.
     */
    @WrapOperation(method = "createInventory*", require = 3, allow = 3,
            remap = false, at = @At(value = "INVOKE",
            target = "Lnoobanidus/mods/lootr/api/LootFiller;unpackLootTable(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/Container;Lnet/minecraft/resources/ResourceLocation;J)V",
            remap = false))
    private void goeticlegacy$afterPersonalFill(@Coerce Object filler, Player player, Container inventory,
                                                ResourceLocation tableId, long seed, Operation<Void> original) {
        // Custom inventories and fills without a table id get the plain fill, with neither the
        // economy wrapper nor the append.
        if (custom || tableId == null) {
            original.call(filler, player, inventory, tableId, seed);
            return;
        }

        // The snapshot is taken before the fill so that append can tell pre-existing items from
        // rolled loot.
        BitSet occupied = GoldenScrollChestLoot.occupied(inventory);
        GoldenChestEconomyModifier.fill(tableId,
                () -> original.call(filler, player, inventory, tableId, seed));

        // The fill has already happened here. Each early return below only skips the extra scroll
        // loot.
        if (dimension == null || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // This resolves the stored dimension key to the player's server's level. The null check
        // covers a key the server has no level for.
        ServerLevel sourceLevel = serverPlayer.f_8924_.m_129880_(dimension);
        if (sourceLevel == null) {
            return;
        }

        // Only append when the source is still a genuine Lootr container
        LootParams.Builder params = new LootParams.Builder(sourceLevel);
        Vec3 origin;
        // The cart must match Lootr's minecart class by exact name, so subclasses are rejected. A
        // found cart is also added to the params.
        if (entity) {
            Entity cart = uuid == null ? null : sourceLevel.m_8791_(uuid);
            if (cart == null || !cart.getClass().getName().equals(
                    "noobanidus.mods.lootr.entity.LootrChestMinecartEntity")) {
                return;
            }
            origin = cart.m_20182_();
            params.m_287286_(LootContextParams.f_81458_, cart);
        } else {
            // The block entity at pos must be exactly one of the four Lootr container classes
            // named below.
            if (pos == null) {
                return;
            }
            BlockEntity block = sourceLevel.m_7702_(pos);
            if (block == null) {
                return;
            }
            String type = block.getClass().getName();
            if (!type.equals("noobanidus.mods.lootr.block.entities.LootrChestBlockEntity")
                    && !type.equals("noobanidus.mods.lootr.block.entities.LootrTrappedChestBlockEntity")
                    && !type.equals("noobanidus.mods.lootr.block.entities.LootrBarrelBlockEntity")
                    && !type.equals("noobanidus.mods.lootr.block.entities.LootrShulkerBlockEntity")) {
                return;
            }
            // The block position is converted to a Vec3 origin for the loot context.
            origin = pos.m_252807_();
        }
        // When the table lookup returns the shared constant f_79105_, nothing is appended.
        LootTable table = sourceLevel.m_7654_().m_278653_().m_278676_(tableId);
        if (table == LootTable.f_79105_) {
            return;
        }
        // The builder gets the origin, the player, a value taken from the player and a context
        // param set before append receives it with the earlier snapshot.
        GoldenScrollChestLoot.append(table, inventory, params
                .m_287286_(LootContextParams.f_81460_, origin)
                .m_287286_(LootContextParams.f_81455_, player)
                .m_287239_(player.m_36336_())
                .m_287235_(LootContextParamSets.f_81411_), serverPlayer, occupied);
    }
}
