/*
 * Adds bonus loot rolls for a player wearing a GoldenScrollItem in the scroll slot when a loot
 * table fills a chest for them. append rolls the given table again a luck-dependent number of
 * times and merges each result into the chest through insert. It drops any leftover at the chest's
 * center and marks the container changed at the end.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;

public final class GoldenScrollChestLoot {
    private GoldenScrollChestLoot() {
    }

    public static void append(LootTable table, Container container, LootParams params, ServerPlayer player) {
        // Extra rolls need a chest block entity in a server level, a non-spectator player in that
        // same level, and a GoldenScrollItem worn in the goeticlegacy_scroll slot.
        if (
            !(container instanceof ChestBlockEntity chest)
                || !(chest.m_58904_() instanceof ServerLevel level)
                || player.m_5833_()
                || player.m_9236_() != level
                || ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                    stack -> stack.m_41720_() instanceof GoldenScrollItem).isEmpty()
        ) {
            return;
        }

        double luck = player.m_21133_(Attributes.f_22286_);
        // NaN or infinite luck stops here, so extraRollChance only receives finite values.
        if (!Double.isFinite(luck)) {
            return;
        }
        double probability = GoldenScrollItem.extraRollChance(luck);
        RandomSource random = level.m_213780_();
        // Each extra roll happens only if the previous one did and a fresh draw falls below
        // probability, capped at 5. With probability 0.5, at least one extra roll has chance 0.5,
        // at least two 0.25, and all five about 0.031.
        for (int extra = 0; extra < 5 && random.m_188500_() < probability; extra++) {
            // Each roll takes a new seed from the level random, so the extra rolls differ from one
            // another.
            for (ItemStack generated : table.m_287214_(params, random.m_188505_())) {
                // insert shrinks this copy in place, and whatever it cannot place is then dropped.
                ItemStack remaining = generated.m_41777_();
                insert(container, remaining);
                if (!remaining.m_41619_()) {
                    BlockPos pos = chest.m_58899_();
                    Containers.m_18992_(
                        level,
                        pos.m_123341_() + 0.5,
                        pos.m_123342_() + 0.5,
                        pos.m_123343_() + 0.5,
                        remaining
                    );
                }
            }
        }
        // Called once after all rolls, even when no extra roll happened.
        container.m_6596_();
    }

    /**
     * Two passes: first top up existing stacks with the same item and tags, then fill empty slots
     * the container accepts. remaining shrinks in place and ends empty once everything fits.
     */
    private static void insert(Container container, ItemStack remaining) {
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            ItemStack current = container.m_8020_(slot);
            if (!current.m_41619_()
                && ItemStack.m_150942_(current, remaining)
                && container.m_7013_(slot, remaining)) {
                // Room is bounded by both the container's limit and the item's own max stack size;
                // e.g. limit 64, item max 16 and 10 already present give 6.
                int capacity = Math.min(container.m_6893_(), current.m_41741_()) - current.m_41613_();
                if (capacity > 0) {
                    int moved = Math.min(capacity, remaining.m_41613_());
                    current.m_41769_(moved);
                    remaining.m_41774_(moved);
                    container.m_6836_(slot, current);
                }
            }
        }
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            if (container.m_8020_(slot).m_41619_() && container.m_7013_(slot, remaining)) {
                // Each empty slot takes at most the smaller of the two limits, split off
                // remaining; e.g. 40 items with max stack 16 fill three slots as 16, 16 and 8.
                int moved = Math.min(container.m_6893_(), remaining.m_41741_());
                container.m_6836_(slot, remaining.m_41620_(moved));
            }
        }
    }
}
