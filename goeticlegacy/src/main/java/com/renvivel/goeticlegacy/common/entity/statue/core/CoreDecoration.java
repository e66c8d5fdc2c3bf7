/*
 * Binds the statue stone at the record's stone position to its core post, but only if the stone is
 * unmarked, shares the core's owner and is the lower half of an intact two-block statue. When the
 * stone's role differs from the stored role and a Body exists, a fresh member of the new role is
 * built just to capture new Birth and Body stock. That stock keeps the persistent keys and the old
 * health ratio. The record then takes the new role, facing and stone and moves to INTAKE_PENDING
 * through runtime.commit.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import java.io.IOException;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Applies a placed statue decoration's role and stone to a core post record. */
final class CoreDecoration {
    private CoreDecoration() {
    }

    static void attach(
            CoreRuntime runtime, StatueCoreBlockEntity core, ServerLevel level, CompoundTag record)
            throws IOException {
        BlockPos pos = CorePostService.stonePos(record);
        // Any failed check returns silently with the record unchanged.
        if (!(level.m_7702_(pos) instanceof StatueBlockEntity stone)
                || stone.coreMarked() || !core.owner().equals(stone.owner())
                || !(stone.m_58900_().m_60734_() instanceof StatueBlock block)) {
            return;
        }
        BlockState lower = stone.m_58900_();
        // The block above must equal the lower state with HALF set to UPPER, so a broken or
        // mismatched pair is rejected.
        if (lower.m_61143_(StatueBlock.HALF) != DoubleBlockHalf.LOWER
                || !lower.m_60710_(level, pos)
                || !level.m_8055_(pos.m_7494_())
                .equals(lower.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER))) {
            return;
        }
        if (block.role() != CorePostService.role(record) && record.m_128425_("Body", 10)) {
            Player player = CorePostService.owner(level, record);
            // Without the owning player no candidate can be built, so the stone is not attached
            // this time.
            if (player == null) {
                return;
            }
            CompoundTag old = record.m_128469_("Body");
            // Keeps damage proportional across roles: Health 10 with MaxHealth 40 gives 0.25, and
            // a new max of 60 gives 15; MaxHealth below 1 counts as 1 and the ratio is capped at
            // 1.
            float ratio = Math.min(1.0F, old.m_128457_("Health")
                    / Math.max(1.0F, record.m_128457_("MaxHealth")));
            SageCavalryService.CorePair pair = block.role() == StatueRole.CAVALRY
                    ? SageCavalryService.prepareCore(level, player, CorePostService.home(record),
                    lower.m_61143_(StatueBlock.FACING).m_122435_()) : null;
            // Cavalry takes its rider from a pair prepared by SageCavalryService; other roles use
            // CoreSnapshot.createNew.
            StatueEntity candidate = pair == null
                    ? CoreSnapshot.createNew(level, player, block.role(), CorePostService.home(record),
                    lower.m_61143_(StatueBlock.FACING).m_122435_()) : pair.rider();
            if (candidate == null) {
                return;
            }
            try {
                CompoundTag body = CoreSnapshot.capture(candidate);
                record.m_128365_("Birth", body.m_6426_());
                // These keys carry member state across the role change: life counters, combat and
                // effects, forge data, equipment, names and tags.
                for (String key : List.of("LifeTicks", "CoreFinite", "CoreExhausted", "StatueCombat",
                        "ActiveEffects", "ForgeData", "AbsorptionAmount", "ArmorItems", "HandItems",
                        "ArmorDropChances", "HandDropChances", "CustomName", "CustomNameVisible",
                        "Tags")) {
                    if (old.m_128441_(key)) {
                        body.m_128365_(key, old.m_128423_(key).m_6426_());
                    }
                }
                // The 0.001 floor keeps Health positive even when the old ratio was zero.
                body.m_128350_("Health", Math.max(0.001F, candidate.m_21233_() * ratio));
                record.m_128365_("Body", body);
                record.m_128350_("MaxHealth", candidate.m_21233_());
                // A cavalry body built here is already single-body, so newborn marks it version 3
                // and clears stale horse keys.
                if (pair != null) {
                    CoreCavalryStock.newborn(record, record.m_128469_("Birth"));
                }
            } finally {
                // The candidate exists only to be captured and is removed even if capture throws.
                candidate.m_146870_();
            }
        }
        record.m_128359_("Role", block.role().name());
        record.m_128405_("Facing", lower.m_61143_(StatueBlock.FACING).m_122416_());
        // Shows HorseLost only for cavalry; other roles always clear it.
        stone.setHorseLost(block.role() == StatueRole.CAVALRY && record.m_128471_("HorseLost"));
        record.m_128365_("Stone", stone.m_187480_());
        record.m_128379_("DecorationDetached", false);
        record.m_128359_("Phase", "INTAKE_PENDING");
        runtime.commit(record);
    }
}
