/*
 * Moves a statue core between its placed form in the world and a portable item, and keeps a ledger
 * record in step through a sequence of phases. Extraction rotates the nonce, commits UNRESOLVED,
 * clears the blocks, waits on CoreSaveFence until the chunk on disk shows the change, and only
 * then commits PORTABLE. Placement saves the prior placement fields and commits an UNRESOLVED
 * PLACE_CORE revision. It then writes the core block and later either settles to DORMANT or rolls
 * back to PORTABLE with the previous nonce. Every step commits through CoreRuntime, and reconcile
 * picks finishExtract, finishPlace or rollback for a record left midway.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class CorePortability {
    /**
     * Update flags passed to every block write in this class.
     */
    private static final int FLAGS = 50;

    private CorePortability() {
    }

    /**
     * Returns true unless a healthy ledger exists and has no entry for this core's id, so a
     * missing or unhealthy ledger counts as having stock.
     */
    public static boolean hasStock(ServerLevel level, StatueCoreBlockEntity core) {
        CoreLedger store = CoreRuntime.get(level.m_7654_()).ledger();
        return store == null || !store.healthy() || store.core(core.coreId()).isPresent();
    }

    /**
     * The item carries the record's identity under StatueCoreSource. place and nativeUse later
     * require its nonce to equal the record's current Nonce, so an item made before a later commit
     * is refused.
     */
    public static ItemStack item(CoreRuntime runtime, CompoundTag record) {
        ItemStack stack = new ItemStack(ModBlocks.STATUE_CORE.get());
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("StatueCoreSource", CorePostService.identity(runtime, record).save());
        stack.m_41784_().m_128365_("BlockEntityTag", tag);
        return stack;
    }

    /**
     * Turns a dormant core owned by the player into a portable item. It returns false on a missing
     * or unhealthy ledger, no entry, a phase other than DORMANT, an invalid core, another owner, a
     * failed commit, or an end phase other than PORTABLE. Items drop only when drop is set and the
     * player cannot build instantly.
     */
    public static boolean extract(ServerLevel level, StatueCoreBlockEntity core, Player player, boolean drop) {
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        CoreLedger store = runtime.ledger();
        if (store == null || !store.healthy()) {
            return false;
        }
        // Entries are keyed by dimension and the packed position of the stone, one block above the
        // core, so the lookup uses the position above.
        Optional<CompoundTag> found = store.at(level.m_46472_().m_135782_().toString(), core.m_58899_().m_7494_().m_121878_());
        if (found.isEmpty()) {
            return false;
        }
        CompoundTag record = runtime.current(found.get().m_128342_("Asset"));
        if (!record.m_128461_("Phase").equals("DORMANT") || !CorePostService.validCore(level, record) || !player.m_20148_().equals(record.m_128342_("Owner"))) {
            return false;
        }
        // The statue above the core drops as a decoration carrying its appearance.
        ItemStack decoration = ItemStack.f_41583_;
        // The decoration is captured before the commit because finishExtract removes the statue.
        // It stays empty when the stone is invalid or holds no statue block entity.
        if (CorePostService.validStone(runtime, level, record)
                && level.m_7702_(CorePostService.stonePos(record)) instanceof StatueBlockEntity statue) {
            decoration = new ItemStack(statue.m_58900_().m_60734_());
            decoration.m_41784_().m_128365_("BlockEntityTag", statue.appearanceTag());
        }
        try {
            // Keeping the old nonce as PreviousNonce lets finishExtract recognise a statue still
            // bound to the old identity. Any item carrying the old nonce becomes stale. UNRESOLVED
            // plus EXTRACT_CORE is what reconcile uses to resume this extraction.
            record.m_128359_("ItemKind", "CORE");
            record.m_128362_("PreviousNonce", record.m_128342_("Nonce"));
            record.m_128362_("Nonce", UUID.randomUUID());
            record.m_128359_("Phase", "UNRESOLVED");
            record.m_128359_("Operation", "EXTRACT_CORE");
            record = runtime.commit(record);
            finishExtract(runtime, level, record);
            // The record is read again because finishExtract can stop without committing PORTABLE.
            // Extraction then reports false and the record stays UNRESOLVED.
            CompoundTag portable = runtime.current(record.m_128342_("Asset"));
            if (!portable.m_128461_("Phase").equals("PORTABLE")) {
                return false;
            }
            if (drop && !player.m_150110_().f_35937_) {
                Block.m_49840_(level, core.m_58899_(), item(runtime, portable));
                if (!decoration.m_41619_()) {
                    Block.m_49840_(level, core.m_58899_().m_7494_(), decoration);
                }
            }
            return true;
        } catch (IOException e) {
            LogUtils.getLogger().error("Core extraction sealed", e);
            return false;
        }
    }

    private static boolean ownCore(ServerLevel level, CompoundTag record) {
        return CorePostService.validCore(level, record);
    }

    /**
     * Second half of extraction, also run by reconcile. The statue at the stone position, and the
     * block above it when that is the same block type, are cleared only if the statue still holds
     * the pre-rotation identity.
     */
    private static void finishExtract(CoreRuntime runtime, ServerLevel level, CompoundTag record) throws IOException {
        BlockPos base = CorePostService.stonePos(record);
        BlockPos pos = base.m_7495_();
        // Identity from before the nonce rotation; the save fence below waits until the saved
        // chunk no longer holds it at the stone.
        CompoundTag oldIdentity = new CoreIdentity(runtime.ledger().world(), record.m_128342_("Asset"), record.m_128342_("PreviousNonce")).save();
        // Only remove the statue if it still points at this asset's previous identity.
        if (level.m_7702_(base) instanceof StatueBlockEntity statue
                && CoreIdentity.read(statue.coreSource()).filter(id -> id.world().equals(runtime.ledger().world()) && id.asset().equals(record.m_128342_("Asset")) && id.nonce().equals(record.m_128342_("PreviousNonce"))).isPresent()) {
            if (level.m_8055_(base.m_7494_()).m_60713_(statue.m_58900_().m_60734_())) {
                level.m_7731_(base.m_7494_(), Blocks.f_50016_.m_49966_(), FLAGS);
            }
            level.m_7731_(base, Blocks.f_50016_.m_49966_(), FLAGS);
        }
        // A valid core is removed. Otherwise extraction continues only if the spot is already air;
        // if not, it stops without committing, so the record stays UNRESOLVED.
        if (ownCore(level, record)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
        } else if (!level.m_8055_(pos).m_60795_()) {
            return;
        }
        // Persist the chunk so the removed core and statue are on disk before the record turns portable.
        CoreSaveFence.save(level, new ChunkPos(pos), disk -> CoreSaveFence.blockMatches(disk, pos, Blocks.f_50016_.m_49966_()) && !CoreSaveFence.blockEntityMatches(disk, base, "StatueCoreSource", oldIdentity));
        record.m_128359_("Phase", "PORTABLE");
        record.m_128379_("DecorationDetached", true);
        record.m_128473_("Operation");
        runtime.commit(record);
    }

    /**
     * Server-side placement of a portable core item; on the client it returns SUCCESS without
     * checks. The item must belong to this ledger's world and match a PORTABLE CORE record with
     * the same nonce. The target must also pass the level, world border, replaceability,
     * reservation, player permission and collision checks.
     */
    public static InteractionResult place(BlockPlaceContext context) {
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(context.m_43725_() instanceof ServerLevel level) || context.m_43723_() == null) {
            return InteractionResult.FAIL;
        }
        Optional<CoreIdentity> supplied = CoreIdentity.read(context.m_43722_().m_41737_("BlockEntityTag").m_128469_("StatueCoreSource"));
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        CoreLedger store = runtime.ledger();
        if (store == null || !store.healthy() || supplied.isEmpty() || !store.world().equals(supplied.get().world())) {
            return InteractionResult.FAIL;
        }
        CompoundTag record = runtime.current(supplied.get().asset());
        BlockPos pos = context.m_8083_();
        BlockState state = ModBlocks.STATUE_CORE.get().m_49966_();
        if (record == null || !record.m_128461_("Phase").equals("PORTABLE") || !record.m_128461_("ItemKind").equals("CORE") || !record.m_128342_("Nonce").equals(supplied.get().nonce())
                || !context.m_7059_() || !level.m_46805_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_6857_().m_61937_(pos.m_7494_())
                || !level.m_8055_(pos).m_60629_(context) || CorePlacement.reserved(level, pos.m_7494_()) || !context.m_43723_().m_36204_(pos, context.m_43719_(), context.m_43722_())
                || !level.m_45752_(state, pos, CollisionContext.m_82750_(context.m_43723_()))) {
            return InteractionResult.FAIL;
        }
        try {
            // Copies the placement fields as they were before this placement. rollback restores
            // exactly these keys and leaves any key that was absent absent.
            CompoundTag prior = new CompoundTag();
            for (String key : List.of("Owner", "Core", "CorePos", "Dimension", "StonePos", "Facing", "Enabled")) {
                if (record.m_128441_(key)) {
                    prior.m_128365_(key, record.m_128423_(key).m_6426_());
                }
            }
            record.m_128365_("PriorPlacement", prior);
            record.m_128362_("PreviousNonce", record.m_128342_("Nonce"));
            record.m_128362_("Nonce", UUID.randomUUID());
            record.m_128362_("Owner", context.m_43723_().m_20148_());
            record.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            record.m_128356_("CorePos", pos.m_121878_());
            // The stone is always one block above the core; extract, writeCandidate, finishPlace
            // and rollback all derive positions from that.
            record.m_128356_("StonePos", pos.m_7494_().m_121878_());
            record.m_128359_("Phase", "UNRESOLVED");
            record.m_128359_("Operation", "PLACE_CORE");
            record = runtime.commit(record);
            // If the block cannot be written, the placement is undone at once and the item is not
            // consumed. The restored previous nonce keeps the item in hand valid.
            if (!writeCandidate(level, record)) {
                rollback(runtime, level, record);
                return InteractionResult.FAIL;
            }
            if (!context.m_43723_().m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
            // No DORMANT commit happens here; of the shown code, only nativeUse and reconcile
            // reach finishPlace.
            return InteractionResult.CONSUME;
        } catch (IOException e) {
            LogUtils.getLogger().error("Core placement sealed", e);
            return InteractionResult.FAIL;
        }
    }

    /**
     * Writes a core block below the stone only when no valid core is there and the spot is
     * replaceable. It then loads Core, Owner and Enabled into it, and returns false if the write
     * fails or no core block entity results.
     */
    private static boolean writeCandidate(ServerLevel level, CompoundTag record) {
        BlockPos pos = CorePostService.stonePos(record).m_7495_();
        if (!ownCore(level, record) && (!level.m_8055_(pos).m_247087_() || !level.m_7731_(pos, ModBlocks.STATUE_CORE.get().m_49966_(), FLAGS))) {
            return false;
        }
        if (level.m_7702_(pos) instanceof StatueCoreBlockEntity core) {
            core.restorePost(record.m_128342_("Core"), record.m_128342_("Owner"), record.m_128471_("Enabled"));
            return true;
        }
        return false;
    }

    /**
     * Wraps the normal item use for items carrying StatueCoreSource; others, and non-server
     * levels, go straight to the original. Matching items must fit a PORTABLE CORE record by world
     * and nonce first. The finally block settles whatever the original committed, even if it
     * threw.
     */
    public static InteractionResult nativeUse(ItemStack stack, UseOnContext context, Supplier<InteractionResult> original) {
        CompoundTag tag = stack.m_41737_("BlockEntityTag");
        if (!(context.m_43725_() instanceof ServerLevel level) || tag == null || !tag.m_128441_("StatueCoreSource")) {
            return original.get();
        }
        Optional<CoreIdentity> identity = CoreIdentity.read(tag.m_128469_("StatueCoreSource"));
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        if (runtime.ledger() == null || !runtime.ledger().healthy() || identity.isEmpty() || !identity.get().world().equals(runtime.ledger().world())) {
            return InteractionResult.FAIL;
        }
        CompoundTag before = runtime.current(identity.get().asset());
        if (before == null || !before.m_128461_("Phase").equals("PORTABLE") || !before.m_128461_("ItemKind").equals("CORE") || !before.m_128342_("Nonce").equals(identity.get().nonce())) {
            return InteractionResult.FAIL;
        }
        boolean accepted = false;
        try {
            InteractionResult result = original.get();
            // If original throws, accepted stays false and the finally block rolls the placement
            // back.
            accepted = result.m_19077_();
            return result;
        } finally {
            // Settle the placement only if the native use committed exactly one PLACE_CORE revision for this item.
            CompoundTag record = runtime.current(identity.get().asset());
            // Example: with before at Revision 7, only a Revision 8 record with Operation
            // PLACE_CORE and PreviousNonce equal to this item's nonce is settled. Any other state
            // is left untouched.
            if (record != null && record.m_128454_("Revision") == before.m_128454_("Revision") + 1L && record.m_128461_("Operation").equals("PLACE_CORE") && record.m_128342_("PreviousNonce").equals(identity.get().nonce())) {
                try {
                    // PlacementAccepted is committed first, so reconcile resumes with finishPlace
                    // rather than rolling back if work stops before DORMANT.
                    if (accepted && ownCore(level, record)) {
                        record.m_128379_("PlacementAccepted", true);
                        record = runtime.commit(record);
                        finishPlace(runtime, level, record);
                    } else {
                        rollback(runtime, level, record);
                    }
                } catch (IOException e) {
                    LogUtils.getLogger().error("Core placement result sealed", e);
                }
            }
        }
    }

    /**
     * Settles an accepted placement. It waits until the saved chunk shows the core block and its
     * post data, then commits DORMANT and drops the bookkeeping keys. Without PlacementAccepted,
     * or if the core cannot be written, the record stays UNRESOLVED.
     */
    private static void finishPlace(CoreRuntime runtime, ServerLevel level, CompoundTag record) throws IOException {
        if (!record.m_128471_("PlacementAccepted") || !writeCandidate(level, record)) {
            return;
        }
        BlockPos pos = CorePostService.stonePos(record).m_7495_();
        // The cast holds because writeCandidate returns true only after finding a
        // StatueCoreBlockEntity here.
        StatueCoreBlockEntity core = (StatueCoreBlockEntity) level.m_7702_(pos);
        CoreSaveFence.save(level, new ChunkPos(pos), disk -> CoreSaveFence.blockMatches(disk, pos, core.m_58900_()) && CoreSaveFence.blockEntityMatches(disk, pos, "StatueCorePost", core.postTag()));
        record.m_128359_("Phase", "DORMANT");
        record.m_128379_("DecorationDetached", true);
        record.m_128473_("Operation");
        record.m_128473_("PriorPlacement");
        record.m_128473_("PlacementAccepted");
        runtime.commit(record);
    }

    /**
     * Undoes a placement. It removes a valid core and waits until the saved chunk no longer holds
     * a post with this record's Core and Owner. It then restores the prior fields and commits
     * PORTABLE with the previous nonce, so the original item matches again.
     */
    private static void rollback(CoreRuntime runtime, ServerLevel level, CompoundTag record) throws IOException {
        BlockPos pos = CorePostService.stonePos(record).m_7495_();
        boolean remove = ownCore(level, record);
        CompoundTag rejectedPost = new CompoundTag();
        rejectedPost.m_128362_("Core", record.m_128342_("Core"));
        rejectedPost.m_128362_("Owner", record.m_128342_("Owner"));
        if (remove) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
        }
        CoreSaveFence.save(level, new ChunkPos(pos), disk -> !CoreSaveFence.blockEntityMatches(disk, pos, "StatueCorePost", rejectedPost));
        CompoundTag prior = record.m_128469_("PriorPlacement");
        // Each key is cleared first, so fields absent before the placement end up absent again.
        for (String key : List.of("Owner", "Core", "CorePos", "Dimension", "StonePos", "Facing", "Enabled")) {
            record.m_128473_(key);
            if (prior.m_128441_(key)) {
                record.m_128365_(key, prior.m_128423_(key).m_6426_());
            }
        }
        record.m_128362_("Nonce", record.m_128342_("PreviousNonce"));
        record.m_128359_("Phase", "PORTABLE");
        record.m_128473_("Operation");
        record.m_128473_("PriorPlacement");
        record.m_128473_("PlacementAccepted");
        runtime.commit(record);
    }

    /**
     * Resumes an interrupted record by its markers: an extraction is finished, an accepted
     * placement settled, and any other placement rolled back.
     */
    static void reconcile(CoreRuntime runtime, ServerLevel level, CompoundTag record) throws IOException {
        if (record.m_128461_("Operation").equals("EXTRACT_CORE")) {
            finishExtract(runtime, level, record);
        } else if (record.m_128471_("PlacementAccepted")) {
            finishPlace(runtime, level, record);
        } else {
            rollback(runtime, level, record);
        }
    }
}
