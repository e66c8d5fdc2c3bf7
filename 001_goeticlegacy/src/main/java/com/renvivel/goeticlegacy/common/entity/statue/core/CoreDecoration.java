/*
 * Binds a core record to the statue block at its stone position and moves the record to
 * INTAKE_PENDING. The block must be an unmarked, same-owner, valid lower half of a StatueBlock
 * with the matching upper half above. When the block's role differs from the record's and a body
 * is stored, throwaway entities of the new role are made only to be snapshotted, carrying over the
 * old health ratio and chosen state. The record is committed last.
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

final class CoreDecoration {
    private CoreDecoration() {
    }

    /**
     * Any failed check returns without touching the record.
     */
    static void attach(CoreRuntime runtime, StatueCoreBlockEntity core, ServerLevel level, CompoundTag record) throws IOException {
        BlockPos pos = CorePostService.stonePos(record);
        if (!(level.m_7702_(pos) instanceof StatueBlockEntity stone) || stone.coreMarked()
                || !core.owner().equals(stone.owner()) || !(stone.m_58900_().m_60734_() instanceof StatueBlock statue))
            return;
        BlockState lower = stone.m_58900_();
        if (lower.m_61143_(StatueBlock.HALF) != DoubleBlockHalf.LOWER || !lower.m_60710_(level, pos)
                || !level.m_8055_(pos.m_7494_()).equals(lower.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER))) return;
        // Conversion runs only when "Body" is a compound (tag type 10); an owner player who cannot
        // be found aborts the whole attach.
        if (statue.role() != CorePostService.role(record) && record.m_128425_("Body", 10)) {
            Player player = CorePostService.owner(level, record);
            if (player == null) return;
            CompoundTag old = record.m_128469_("Body");
            // Ratio is capped at 1 and the divisor floored at 1: health 15 of max 20 gives 0.75,
            // and a stored max of 0 divides by 1.
            float ratio = Math.min(1.0F, old.m_128457_("Health") / Math.max(1.0F, record.m_128457_("MaxHealth")));
            // Cavalry prepares a rider and horse pair; other roles create one statue. Both use the
            // record's home and the block's FACING yaw.
            var pair = statue.role() == StatueRole.CAVALRY
                    ? SageCavalryService.prepareCore(level, player, CorePostService.home(record),
                    lower.m_61143_(StatueBlock.FACING).m_122435_()) : null;
            StatueEntity candidate = pair == null
                    ? CoreSnapshot.createNew(level, player, statue.role(), CorePostService.home(record),
                    lower.m_61143_(StatueBlock.FACING).m_122435_()) : pair.rider();
            if (candidate == null) return;
            try {
                CompoundTag body = CoreSnapshot.capture(candidate);
                record.m_128365_("Birth", body.m_6426_());
                // These keys from the old body overwrite the fresh snapshot, so lifetime, combat
                // state, effects, equipment, names and tags survive the role change.
                for (String key : List.of("LifeTicks", "CoreFinite", "CoreExhausted", "StatueCombat",
                        "ActiveEffects", "ForgeData", "AbsorptionAmount", "ArmorItems", "HandItems",
                        "ArmorDropChances", "HandDropChances", "CustomName", "CustomNameVisible", "Tags")) {
                    if (old.m_128441_(key)) body.m_128365_(key, old.m_128423_(key).m_6426_());
                }
                // Old ratio applied to the new maximum, floored at 0.001 so the stored body never
                // has zero health: ratio 0.75 with max 40 stores 30.
                body.m_128350_("Health", Math.max(0.001F, candidate.m_21233_() * ratio));
                record.m_128365_("Body", body);
                record.m_128350_("MaxHealth", candidate.m_21233_());
                // Horse data is written only when no "HorseBirth" exists yet, so an existing horse
                // record is left as is; the horse reuses the rider's ratio.
                if (pair != null && !record.m_128425_("HorseBirth", 10)) {
                    CompoundTag horse = CoreSnapshot.captureLiving(pair.horse());
                    record.m_128365_("HorseBirth", horse.m_6426_());
                    horse.m_128350_("Health", Math.max(0.001F, pair.horse().m_21233_() * ratio));
                    record.m_128365_("HorseBody", horse);
                    record.m_128350_("HorseMaxHealth", pair.horse().m_21233_());
                    record.m_128356_("HorseSnapshotAt", CorePostService.now(level));
                }
            } finally {
                // Throwaway entities are discarded in finally, so none stay in the world even if
                // capture throws.
                candidate.m_146870_();
                if (pair != null) pair.horse().m_146870_();
            }
        }
        record.m_128359_("Role", statue.role().name());
        record.m_128405_("Facing", lower.m_61143_(StatueBlock.FACING).m_122416_());
        // The stone shows a lost horse only for a cavalry block whose record has "HorseLost".
        stone.setHorseLost(statue.role() == StatueRole.CAVALRY && record.m_128471_("HorseLost"));
        record.m_128365_("Stone", stone.m_187480_());
        record.m_128379_("DecorationDetached", false);
        // Phase changes last, after "Stone" and "DecorationDetached" are set, and a single commit
        // saves all of it.
        record.m_128359_("Phase", "INTAKE_PENDING");
        runtime.commit(record);
    }
}
