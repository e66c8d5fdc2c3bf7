/*
 * Re-rolls a chest's loot table extra times for a player wearing the Golden scroll. append checks
 * the chest, level and player, turns the player's luck into a per-roll chance, and keeps rolling
 * until a draw fails or the configured cap is reached. Each generated stack is merged into
 * matching stacks, then placed in empty slots through insert, and whatever does not fit is dropped
 * at the chest's centre. The container is marked changed once at the end.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.Config;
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

    public static void append(
            LootTable table,
            Container container,
            LootParams params,
            ServerPlayer player
    ) {
        // Only a chest block entity in a server level qualifies, and the player must not be a
        // spectator, must be in that same level, and must wear a GoldenScrollItem in the scroll
        // slot.
        if (!(container instanceof ChestBlockEntity chest)
                || !(chest.m_58904_() instanceof ServerLevel level)
                || player.m_5833_()
                || player.m_9236_() != level
                || ItemEffectQuery.curio(
                        player,
                        "goeticlegacy_scroll",
                        stack -> stack.m_41720_() instanceof GoldenScrollItem
                ).isEmpty()) {
            return;
        }
        // Luck drives the chance; a non-finite value stops here rather than reaching
        // extraRollChance.
        double luck = player.m_21133_(Attributes.f_22286_);
        if (!Double.isFinite(luck)) {
            return;
        }
        double probability = GoldenScrollItem.extraRollChance(luck);
        RandomSource random = level.m_213780_();
        // Each pass checks the cap, then draws a uniform double, and the first failed draw stops
        // the loop; with probability 0.5 and a cap of 3, the chance of at least 1, 2 or 3 extra
        // rolls is 0.5, 0.25 and 0.125.
        for (int extra = 0;
             extra < Config.read(Config.SCROLLS.goldenMaxExtraRolls)
                     && random.m_188500_() < probability;
             extra++) {
            // Each extra roll uses a fresh seed taken from the level's random source.
            for (ItemStack generated : table.m_287214_(params, random.m_188505_())) {
                // Works on a copy; insert shrinks it in place to whatever did not fit.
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
        container.m_6596_();
    }

    /**
     * Two passes, both ending once remaining is empty and both honouring the container's placement
     * check: first top up stacks of the same item and tags, then fill empty slots.
     */
    private static void insert(Container container, ItemStack remaining) {
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            ItemStack current = container.m_8020_(slot);
            if (current.m_41619_()
                    || !ItemStack.m_150942_(current, remaining)
                    || !container.m_7013_(slot, remaining)) {
                continue;
            }
            // Room per slot is the smaller of the container limit and the item's max stack, minus
            // the current count; for example, limits 64 and 16 with 10 present leave 6.
            int capacity = Math.min(container.m_6893_(), current.m_41741_()) - current.m_41613_();
            if (capacity <= 0) continue;
            int moved = Math.min(capacity, remaining.m_41613_());
            current.m_41769_(moved);
            remaining.m_41774_(moved);
            // The grown stack is set back into the slot so the container registers the change.
            container.m_6836_(slot, current);
        }
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            if (!container.m_8020_(slot).m_41619_() || !container.m_7013_(slot, remaining)) continue;
            // Splitting up to the limit means an oversized remainder spreads over several empty
            // slots.
            int moved = Math.min(container.m_6893_(), remaining.m_41741_());
            container.m_6836_(slot, remaining.m_41620_(moved));
        }
    }
}
