/*
 * Moves a statue between a portable item and a placed two-cell stone on the server, and journals
 * each move in the core ledger around the world edits. Placement and extraction first commit an
 * UNRESOLVED record with a fresh Nonce, keeping the old one as PreviousNonce. They then edit the
 * world and commit the final phase (PORTABLE, DORMANT or UNBOUND_STONE), or roll back. reconcile
 * replays an interrupted record by its Operation, so the finish and rollback steps check the world
 * before writing. Items and placed block entities carry a CoreIdentity, and each step acts only
 * when its world, asset and nonce match the ledger record.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.item.StatueCoreBlockItem;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class CoreHandles {
    // Update clients, keep known shapes and suppress drops.
    private static final int FLAGS = 50;

    private CoreHandles() {
    }

    /**
     * Wraps another use-on action for a stack that is not a core block item but carries an
     * identity. The action runs and the placement journal is settled only when the identity
     * matches a PORTABLE record with the same nonce in a healthy ledger of the same world.
     * Otherwise the original result is returned untouched.
     */
    public static InteractionResult nativeUse(ItemStack stack, UseOnContext context, Supplier<InteractionResult> original) {
        if (stack.m_41720_() instanceof StatueCoreBlockItem) {
            return CorePortability.nativeUse(stack, context, original);
        }
        CompoundTag appearance = stack.m_41737_("BlockEntityTag");
        if (!(context.m_43725_() instanceof ServerLevel level) || appearance == null || !appearance.m_128441_(CoreIdentity.KEY)) {
            return original.get();
        }
        Optional<CoreIdentity> supplied = CoreIdentity.read(appearance.m_128469_(CoreIdentity.KEY));
        if (supplied.isEmpty()) {
            return original.get();
        }
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        if (runtime.ledger() == null || !runtime.ledger().healthy() || !runtime.ledger().world().equals(supplied.get().world())) {
            return original.get();
        }
        CompoundTag before = runtime.current(supplied.get().asset());
        if (before == null || !before.m_128461_("Phase").equals("PORTABLE") || !before.m_128342_("Nonce").equals(supplied.get().nonce())) {
            return original.get();
        }
        // finishNative acts only if the action moved the record exactly one revision on. For
        // example, Revision 7 here means it must find Revision 8, the UNRESOLVED PLACE written by
        // place.
        long expected = before.m_128454_("Revision") + 1L;
        InteractionResult result;
        try {
            result = original.get();
        } catch (RuntimeException failure) {
            finishNative(runtime, level, supplied.get(), expected, false);
            throw failure;
        }
        finishNative(runtime, level, supplied.get(), expected, result.m_19077_());
        return result;
    }

    /**
     * Settles the PLACE that the wrapped action left UNRESOLVED. The check on PreviousNonce ties
     * the record to this stack's nonce, and the revision check ties it to this one use. Errors are
     * logged and swallowed, so the caller still gets the action's result.
     */
    private static void finishNative(CoreRuntime runtime, ServerLevel level, CoreIdentity supplied, long expected, boolean accepted) {
        if (runtime.ledger() == null
                || !runtime.ledger().healthy()
                || !runtime.ledger().world().equals(supplied.world())) {
            return;
        }
        CompoundTag record = runtime.current(supplied.asset());
        if (record == null
                || !record.m_128461_("Phase").equals("UNRESOLVED")
                || !record.m_128461_("Operation").equals("PLACE")
                || record.m_128454_("Revision") != expected
                || !record.m_128342_("PreviousNonce").equals(supplied.nonce())) {
            return;
        }
        try {
            // own accepts the stone's identity under either the new Nonce or PreviousNonce.
            if (accepted && own(runtime, level, CorePostService.stonePos(record), record)) {
                record.m_128379_("PlacementAccepted", true);
                // PlacementAccepted is committed before finishPlace runs, so if finishPlace is cut
                // short, reconcile completes the placement instead of rolling it back.
                record = runtime.commit(record);
                finishPlace(runtime, level, record);
            } else {
                rollbackPlace(runtime, level, record);
            }
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().error("Core native placement result sealed", failure);
        }
    }

    /**
     * Builds the portable item as a stack of the record's lower block. Its BlockEntityTag is a
     * copy of the saved Stone data, cut down to the five appearance keys, plus an identity built
     * from the record.
     */
    private static ItemStack item(CoreRuntime runtime, CompoundTag record) {
        ItemStack stack = new ItemStack(CorePostService.lower(record).m_60734_());
        CompoundTag appearance = record.m_128469_("Stone").m_6426_();
        // Iterates over a copy of the keys because the loop removes keys from the same tag.
        for (String key : Set.copyOf(appearance.m_128431_())) {
            if (!Set.of("StatueSkin", "StatueGlow", "StatueAppearance", "StatuePose", "CoreHorseLost").contains(key)) {
                appearance.m_128473_(key);
            }
        }
        appearance.m_128365_(CoreIdentity.KEY, CorePostService.identity(runtime, record).save());
        stack.m_41784_().m_128365_("BlockEntityTag", appearance);
        return stack;
    }

    /**
     * Turns a placed statue at base back into a portable item for its owner. It requires a healthy
     * ledger, a record indexed at this dimension and packed position, phase DORMANT or
     * UNBOUND_STONE, and a valid stone. Returns true when the record ends PORTABLE, or DORMANT
     * with the decoration detached.
     */
    public static boolean extract(ServerLevel level, BlockPos base, Player player, boolean drop) {
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        CoreLedger store = runtime.ledger();
        if (store == null || !store.healthy()) {
            return false;
        }
        Optional<CompoundTag> found = store.at(level.m_46472_().m_135782_().toString(), base.m_121878_());
        if (found.isEmpty()) {
            return false;
        }
        CompoundTag record = runtime.current(found.get().m_128342_("Asset"));
        if (!Set.of("DORMANT", "UNBOUND_STONE").contains(record.m_128461_("Phase"))
                || !record.m_128342_("Owner").equals(player.m_20148_())
                || !CorePostService.validStone(runtime, level, record)) {
            return false;
        }
        try {
            // Snapshots the live block entity data into Stone before the cells are cleared, so
            // item() and later placements rebuild the same appearance.
            record.m_128365_("Stone", ((StatueBlockEntity) level.m_7702_(base)).m_187480_());
            // The old nonce is kept so own() still recognises the stone, whose block entity holds
            // that nonce.
            record.m_128362_("PreviousNonce", record.m_128342_("Nonce"));
            record.m_128362_("Nonce", UUID.randomUUID());
            record.m_128359_("Phase", "UNRESOLVED");
            record.m_128359_("Operation", "EXTRACT");
            record = runtime.commit(record);
            finishExtract(runtime, level, record);
            // Re-reads the record because finishExtract commits its own changes. If finishExtract
            // returned early, the phase is still UNRESOLVED, so nothing drops and false is
            // returned.
            CompoundTag portable = runtime.current(record.m_128342_("Asset"));
            boolean detached = portable.m_128471_("DecorationDetached") && portable.m_128461_("Phase").equals("DORMANT");
            if ((detached || portable.m_128461_("Phase").equals("PORTABLE")) && drop && !player.m_150110_().f_35937_) {
                ItemStack stack = item(runtime, portable);
                if (detached) {
                    // A detached decoration leaves the core bound, so the dropped item loses its
                    // identity tag and cannot go through place() as this asset.
                    stack.m_41737_("BlockEntityTag").m_128473_(CoreIdentity.KEY);
                }
                Block.m_49840_(level, base, stack);
            }
            return detached || portable.m_128461_("Phase").equals("PORTABLE");
        } catch (IOException failure) {
            LogUtils.getLogger().error("Core extraction sealed", failure);
            return false;
        }
    }

    /**
     * True only when the block entity at pos is a statue whose identity names this ledger world
     * and the record's asset. Its nonce must equal the record's Nonce or, if present, its
     * PreviousNonce, so both sides of a nonce rotation recognise the same stone.
     */
    private static boolean own(CoreRuntime runtime, ServerLevel level, BlockPos pos, CompoundTag record) {
        if (!(level.m_7702_(pos) instanceof StatueBlockEntity stone)) {
            return false;
        }
        return CoreIdentity.read(stone.coreSource())
                .filter(identity -> identity.world().equals(runtime.ledger().world())
                        && identity.asset().equals(record.m_128342_("Asset"))
                        && (identity.nonce().equals(record.m_128342_("Nonce"))
                        || record.m_128403_("PreviousNonce") && identity.nonce().equals(record.m_128342_("PreviousNonce"))))
                .isPresent();
    }

    /**
     * Settles an EXTRACT. An owned stone has both cells cleared, unless the upper cell holds a
     * different block, in which case it stops. An unowned stone must already be gone from both
     * cells. The save fence is given a check that both cells are cleared on disk before the final
     * phase is committed. Early returns leave the record UNRESOLVED for a later reconcile.
     */
    private static void finishExtract(CoreRuntime runtime, ServerLevel level, CompoundTag record) throws IOException {
        BlockPos base = CorePostService.stonePos(record);
        if (own(runtime, level, base, record)) {
            BlockState lower = level.m_8055_(base);
            if (!level.m_8055_(base.m_7494_()).m_60795_() && !level.m_8055_(base.m_7494_()).m_60713_(lower.m_60734_())) {
                return;
            }
            level.m_7731_(base.m_7494_(), Blocks.f_50016_.m_49966_(), FLAGS);
            level.m_7731_(base, Blocks.f_50016_.m_49966_(), FLAGS);
        } else if (!level.m_8055_(base).m_60795_() || !level.m_8055_(base.m_7494_()).m_60795_()) {
            return;
        }
        CoreSaveFence.save(level, new ChunkPos(base), disk -> CoreSaveFence.blockMatches(disk, base, Blocks.f_50016_.m_49966_()) && CoreSaveFence.blockMatches(disk, base.m_7494_(), Blocks.f_50016_.m_49966_()));
        // If a bound core is still valid, the record stays DORMANT with the decoration detached.
        // Otherwise the core fields are dropped and the statue becomes PORTABLE.
        if (record.m_128403_("Core") && CorePostService.validCore(level, record)) {
            record.m_128359_("Phase", "DORMANT");
            record.m_128379_("DecorationDetached", true);
        } else {
            record.m_128359_("Phase", "PORTABLE");
            record.m_128473_("Core");
            record.m_128473_("CorePos");
        }
        record.m_128473_("Operation");
        runtime.commit(record);
    }

    /**
     * Places a portable statue item as a new stone. The server accepts only an identity that
     * matches a PORTABLE, non-CORE record of this role with the same nonce, and a position that is
     * unreserved and can hold both halves. The old location goes into PriorPlacement and the nonce
     * rotates. UNRESOLVED PLACE is committed before any block is written.
     */
    public static InteractionResult place(BlockPlaceContext context, StatueRole role) {
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(context.m_43725_() instanceof ServerLevel level) || context.m_43723_() == null) {
            return InteractionResult.FAIL;
        }
        CoreRuntime runtime = CoreRuntime.get(level.m_7654_());
        CoreLedger store = runtime.ledger();
        if (store == null || !store.healthy()) {
            return InteractionResult.FAIL;
        }
        Optional<CoreIdentity> supplied = CoreIdentity.read(context.m_43722_().m_41737_("BlockEntityTag").m_128469_(CoreIdentity.KEY));
        if (supplied.isEmpty() || !store.world().equals(supplied.get().world())) {
            return InteractionResult.FAIL;
        }
        CompoundTag record = runtime.current(supplied.get().asset());
        if (record == null
                || !record.m_128461_("Phase").equals("PORTABLE")
                || !record.m_128342_("Nonce").equals(supplied.get().nonce())
                || record.m_128461_("ItemKind").equals("CORE")
                || !record.m_128461_("Role").equals(role.name())) {
            return InteractionResult.FAIL;
        }
        StatueBlock block = (StatueBlock) ((BlockItem) context.m_43722_().m_41720_()).m_40614_();
        BlockState state = block.m_5573_(context);
        BlockPos base = context.m_8083_();
        if (CorePlacement.reserved(level, base)) {
            return InteractionResult.FAIL;
        }
        // Both the lower and upper cells are checked against the border and for collision, because
        // the statue occupies two cells.
        if (state == null || !context.m_7059_() || !level.m_46805_(base) || !level.m_6857_().m_61937_(base)
                || !level.m_6857_().m_61937_(base.m_7494_())
                || !context.m_43723_().m_36204_(base, context.m_43719_(), context.m_43722_())
                || !level.m_45752_(state, base, CollisionContext.m_82750_(context.m_43723_()))
                || !level.m_45752_(state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER), base.m_7494_(), CollisionContext.m_82750_(context.m_43723_()))) {
            return InteractionResult.FAIL;
        }
        // The copy keeps the pre-placement values, so PriorPlacement and the catch block still see
        // the old location and the asset.
        CompoundTag prior = record.m_6426_();
        try {
            CompoundTag source = new CompoundTag();
            source.m_128362_("Owner", prior.m_128342_("Owner"));
            source.m_128359_("Dimension", prior.m_128461_("Dimension"));
            source.m_128356_("StonePos", prior.m_128454_("StonePos"));
            source.m_128405_("Facing", prior.m_128451_("Facing"));
            record.m_128365_("PriorPlacement", source);
            record.m_128362_("PreviousNonce", record.m_128342_("Nonce"));
            record.m_128362_("Nonce", UUID.randomUUID());
            record.m_128362_("Owner", context.m_43723_().m_20148_());
            record.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            record.m_128356_("StonePos", base.m_121878_());
            record.m_128405_("Facing", state.m_61143_(StatueBlock.FACING).m_122416_());
            record.m_128359_("Phase", "UNRESOLVED");
            record.m_128359_("Operation", "PLACE");
            record = runtime.commit(record);
            // Throwing sends a blocked write into the same rollback path as any other failure.
            if (!writeCandidate(runtime, level, record)) {
                throw new IOException("Core target placement blocked");
            }
            if (!context.m_43723_().m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
            level.m_5594_(null, base, state.getSoundType(level, base, context.m_43723_()).m_56777_(), SoundSource.BLOCKS, 1.0F, 0.8F);
            // The record stays UNRESOLVED PLACE without PlacementAccepted. When called through
            // nativeUse, finishNative settles it after this returns.
            return InteractionResult.CONSUME;
        } catch (IOException | RuntimeException failure) {
            // Rolls back only if the stored record is still the UNRESOLVED PLACE this call
            // committed, with the same nonce. If another step already moved it on, the use is
            // reported as consumed.
            if (store.healthy()) {
                try {
                    CompoundTag latest = runtime.current(prior.m_128342_("Asset"));
                    if (!latest.m_128461_("Phase").equals("UNRESOLVED")
                            || !latest.m_128461_("Operation").equals("PLACE")
                            || !latest.m_128342_("Nonce").equals(record.m_128342_("Nonce"))) {
                        return InteractionResult.CONSUME;
                    }
                    rollbackPlace(runtime, level, latest);
                } catch (IOException rollbackFailure) {
                    LogUtils.getLogger().error("Core placement rollback sealed", rollbackFailure);
                }
            }
            LogUtils.getLogger().error("Core placement not committed", failure);
            return InteractionResult.FAIL;
        }
    }

    /**
     * Completes an accepted placement. It rewrites the stone if needed, gives the save fence a
     * check that both halves and the identity are on disk, then commits UNBOUND_STONE and removes
     * the journal fields. Returns false without committing when the placement is not accepted or
     * the write is blocked, leaving the record for reconcile.
     */
    private static boolean finishPlace(CoreRuntime runtime, ServerLevel level, CompoundTag record) throws IOException {
        if (!record.m_128471_("PlacementAccepted")) {
            return false;
        }
        if (!writeCandidate(runtime, level, record)) {
            return false;
        }
        BlockPos base = CorePostService.stonePos(record);
        BlockState state = CorePostService.lower(record);
        CoreSaveFence.save(level, new ChunkPos(base), disk -> CoreSaveFence.blockMatches(disk, base, state) && CoreSaveFence.blockMatches(disk, base.m_7494_(), state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER)) && CoreSaveFence.blockEntityMatches(disk, base, CoreIdentity.KEY, CorePostService.identity(runtime, record).save()));
        record.m_128359_("Phase", "UNBOUND_STONE");
        record.m_128473_("Operation");
        record.m_128473_("PriorPlacement");
        record.m_128473_("PlacementAccepted");
        runtime.commit(record);
        return true;
    }

    /**
     * Writes or repairs the two-cell stone and stamps its block entity with the Stone data, the
     * owner and the identity. An owned stone is reused unless a foreign block fills its upper
     * cell. A new stone needs both cells to pass the replaceable check and the lower state to pass
     * its position check.
     */
    private static boolean writeCandidate(CoreRuntime runtime, ServerLevel level, CompoundTag record) {
        BlockPos base = CorePostService.stonePos(record);
        BlockState state = CorePostService.lower(record);
        boolean existing = own(runtime, level, base, record);
        if (existing
                && !level.m_8055_(base.m_7494_()).m_60795_()
                && !level.m_8055_(base.m_7494_()).m_60713_(state.m_60734_())) {
            return false;
        }
        if (!existing
                && (!level.m_8055_(base).m_247087_()
                || !level.m_8055_(base.m_7494_()).m_247087_())) {
            return false;
        }
        if (!existing && !state.m_60710_(level, base)) {
            return false;
        }
        // Only cells that differ are written, so a repeat run on a finished stone changes no
        // blocks.
        if (!existing
                || !level.m_8055_(base).equals(state)
                || !level.m_8055_(base.m_7494_()).equals(state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER))) {
            if (!level.m_8055_(base).equals(state)
                    && !level.m_7731_(base, state, FLAGS)) {
                return false;
            }
            if (!(level.m_7702_(base) instanceof StatueBlockEntity partial)) {
                return false;
            }
            // The lower half is stamped before the upper half is written, so a retry or rollback
            // can recognise a half-built stone through own().
            partial.m_142466_(record.m_128469_("Stone"));
            partial.setOwner(record.m_128342_("Owner"));
            partial.setCoreSource(CorePostService.identity(runtime, record).save());
            if (!level.m_8055_(base.m_7494_()).equals(state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER))
                    && !level.m_7731_(base.m_7494_(), state.m_61124_(StatueBlock.HALF, DoubleBlockHalf.UPPER), FLAGS)) {
                return false;
            }
        }
        // Restamps even when no block was written, keeping Stone, the owner and the identity in
        // step with the committed record.
        if (level.m_7702_(base) instanceof StatueBlockEntity stone) {
            stone.m_142466_(record.m_128469_("Stone"));
            stone.setOwner(record.m_128342_("Owner"));
            stone.setCoreSource(CorePostService.identity(runtime, record).save());
            return true;
        }
        return false;
    }

    /**
     * Undoes a placement that was not accepted. Nonce, owner, dimension, position and facing are
     * restored from PriorPlacement and committed as PORTABLE, then the stone is removed only if it
     * carries this asset's identity. A matching lower block with no mark is stamped first, so it
     * counts as this placement's stone. A marked one cannot be proven and throws.
     */
    private static void rollbackPlace(CoreRuntime runtime, ServerLevel level, CompoundTag record) throws IOException {
        BlockPos base = CorePostService.stonePos(record);
        if (level.m_8055_(base).equals(CorePostService.lower(record)) && !own(runtime, level, base, record)) {
            if (!(level.m_7702_(base) instanceof StatueBlockEntity partial) || partial.coreMarked()) {
                throw new IOException("Partial placement identity cannot be proven");
            }
            partial.setCoreSource(CorePostService.identity(runtime, record).save());
        }
        // Evaluated before Nonce is restored, because afterwards own() no longer accepts the nonce
        // written by the placement.
        boolean remove = own(runtime, level, base, record);
        CompoundTag prior = record.m_128469_("PriorPlacement");
        record.m_128362_("Nonce", record.m_128342_("PreviousNonce"));
        record.m_128362_("Owner", prior.m_128342_("Owner"));
        record.m_128359_("Dimension", prior.m_128461_("Dimension"));
        record.m_128356_("StonePos", prior.m_128454_("StonePos"));
        record.m_128405_("Facing", prior.m_128451_("Facing"));
        record.m_128359_("Phase", "PORTABLE");
        record.m_128473_("Operation");
        record.m_128473_("PriorPlacement");
        record.m_128473_("PlacementAccepted");
        runtime.commit(record);
        // base was taken before StonePos was restored, so the removal targets the attempted spot,
        // not the prior one.
        if (remove) {
            BlockState upper = level.m_8055_(base.m_7494_());
            // The upper cell is cleared only when it holds a statue upper half, so an unrelated
            // block there is kept.
            if (upper.m_60734_() instanceof StatueBlock && upper.m_61143_(StatueBlock.HALF) == DoubleBlockHalf.UPPER) {
                level.m_7731_(base.m_7494_(), Blocks.f_50016_.m_49966_(), FLAGS);
            }
            level.m_7731_(base, Blocks.f_50016_.m_49966_(), FLAGS);
        }
    }

    /**
     * Recovery entry for a journaled record. It skips when the chunk lookup for the stone's
     * position returns null or the runtime budget refuses. Otherwise it dispatches on Operation.
     * Errors are logged, and the record stays as it was for a later pass.
     */
    public static void reconcile(CoreRuntime runtime, ServerLevel level, CompoundTag record) {
        BlockPos pos = CorePostService.stonePos(record);
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x=37 gives chunk 2
        // and x=-1 gives chunk -1.
        if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null || !runtime.budget(level, true)) {
            return;
        }
        try {
            if (record.m_128461_("Operation").endsWith("_CORE")) {
                CorePortability.reconcile(runtime, level, record);
            } else if (record.m_128461_("Operation").equals("EXTRACT")) {
                finishExtract(runtime, level, record);
            } else if (record.m_128461_("Operation").equals("PLACE")) {
                if (record.m_128471_("PlacementAccepted")) {
                    finishPlace(runtime, level, record);
                } else {
                    rollbackPlace(runtime, level, record);
                }
            }
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().error("Core handle recovery sealed", failure);
        }
    }
}
