/*
 * Runs the periodic area effect of nihil rods on a server level and turns void bottles on nearby
 * pedestals into nihil breath. Each rod's tick registers it in a per-level State and then tries
 * the shared scan. Only the first rod to tick at a given game time on a multiple of
 * SCAN_INTERVAL_TICKS runs it. The scan groups active rods, marks living entities inside their
 * boxes, and collects eligible pedestals. It then feeds those pedestals to a
 * PedestalConversionTracker, which counts elapsed ticks per pedestal until a conversion is due.
 * Break events, unloads, server stop and rod state changes reset part or all of that shared
 * progress.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.VoidShrineBlockEntity;
import com.Polarice3.Goety.common.items.ModItems;
import com.renvivel.goeticlegacy.registries.ModParticles;
import com.renvivel.goeticlegacy.registries.ModSounds;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemStackHandler;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class NihilRodFields {
    public static final int SCAN_INTERVAL_TICKS = 10;
    public static final int VOID_BOTTLE_CONVERSION_TICKS = 6000;
    private static final WeakHashMap<Level, State> LEVELS = new WeakHashMap<>();

    private NihilRodFields() {
    }

    /**
     * True only when the rod's chunk is already loaded as a full LevelChunk without forcing a
     * load, its full status reaches BLOCK_TICKING, and both level checks on the position and its
     * ChunkPos pass.
     */
    private static boolean ticking(ServerLevel level, NihilRodBlockEntity rod) {
        BlockPos pos = rod.m_58899_();
        ChunkAccess chunk = level.m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62326_, false);
        return chunk instanceof LevelChunk full
               && level.m_6857_().m_61937_(pos)
               && full.m_287138_().m_287205_(FullChunkStatus.BLOCK_TICKING)
               && level.m_183438_(ChunkPos.m_151388_(pos));
    }

    /**
     * Client levels and rods without a level are ignored. The map holds rods weakly, so a rod that
     * is no longer referenced elsewhere falls out without explicit removal.
     */
    public static void track(NihilRodBlockEntity rod) {
        Level level = rod.m_58904_();
        if (level == null || level.f_46443_) return;
        LEVELS.computeIfAbsent(level, k -> new State()).anchors.put(rod, Boolean.TRUE);
    }

    /**
     * Groups rods by the long key of their section, so rods sharing a section share one scan box.
     * The TreeMap and the per-group sort by packed position make the group order, and so entity
     * and pedestal order, repeatable between scans.
     */
    static List<List<NihilRodBlockEntity>> batches(ServerLevel level, State state) {
        TreeMap<Long, List<NihilRodBlockEntity>> buckets = new TreeMap<>();
        // Prunes stale anchors: removed rods, rods now in another level, rods whose position fails
        // the level check, and rods no longer found at their own position.
        state.anchors.keySet().removeIf(
                r -> r.m_58901_() || r.m_58904_() != level || !level.m_46805_(r.m_58899_())
                     || level.m_7702_(r.m_58899_()) != r);
        for (NihilRodBlockEntity rod : state.anchors.keySet()) {
            // Only ticking, active rods take part; inactive ones stay tracked for later scans.
            if (ticking(level, rod) && rod.active())
                buckets.computeIfAbsent(SectionPos.m_123199_(rod.m_58899_()).m_123252_(), k -> new ArrayList<>())
                        .add(rod);
        }
        for (List<NihilRodBlockEntity> group : buckets.values()) {
            group.sort(Comparator.comparingLong(r -> r.m_58899_().m_121878_()));
        }
        return new ArrayList<>(buckets.values());
    }

    /**
     * Returns the live slot-0 stack only when it is exactly one void bottle that a simulated
     * extract of one item would give up. Otherwise it returns the empty stack. The tracker
     * compares the returned instance by identity.
     */
    private static ItemStack convertibleVoidBottle(PedestalBlockEntity pedestal) {
        ItemStackHandler handler = pedestal.itemStackHandler.orElse(null);
        if (handler == null || handler.getSlots() <= 0) return ItemStack.f_41583_;
        ItemStack stack = handler.getStackInSlot(0);
        if (stack.m_41619_() || stack.m_41613_() != 1 || !stack.m_150930_(ModItems.VOID_BOTTLE.get()))
            return ItemStack.f_41583_;
        // The simulate flag means nothing is removed; a handler that refuses extraction makes the
        // bottle ineligible.
        return handler.extractItem(0, 1, true).m_41613_() == 1 ? stack : ItemStack.f_41583_;
    }

    /**
     * Adds to out each pedestal whose block centre lies inside the group's union box and inside at
     * least one rod's own area. Dark altars, void shrines, removed or locked pedestals, and
     * pedestals without a convertible bottle are excluded.
     */
    private static void collectPedestals(ServerLevel level, List<NihilRodBlockEntity> group, AABB bounds,
                                         Map<Long, PedestalBlockEntity> out) {
        // Converts the box's block coordinates to the range of chunk columns it touches, inclusive
        // at both ends.
        int minCx = SectionPos.m_123171_((int) Math.floor(bounds.f_82288_));
        int maxCx = SectionPos.m_123171_((int) Math.floor(bounds.f_82291_));
        int minCz = SectionPos.m_123171_((int) Math.floor(bounds.f_82290_));
        int maxCz = SectionPos.m_123171_((int) Math.floor(bounds.f_82293_));
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                ChunkAccess chunk = level.m_6522_(cx, cz, ChunkStatus.f_62326_, false);
                // Chunks that are not loaded or not block ticking are skipped rather than loaded.
                if (!(chunk instanceof LevelChunk full)
                    || !full.m_287138_().m_287205_(FullChunkStatus.BLOCK_TICKING)
                    || !level.m_183438_(ChunkPos.m_45589_(cx, cz))) continue;
                for (BlockEntity be : full.m_62954_().values()) {
                    if (!(be instanceof PedestalBlockEntity pedestal)
                        || (Object) pedestal instanceof DarkAltarBlockEntity
                        || (Object) pedestal instanceof VoidShrineBlockEntity
                        || pedestal.m_58901_()
                        || pedestal.isLocked()) continue;
                    BlockPos pos = pedestal.m_58899_();
                    long key = pos.m_121878_();
                    // Position keys already collected by an earlier group are skipped, so a
                    // pedestal covered by several groups is counted once.
                    if (out.containsKey(key) || !level.m_6857_().m_61937_(pos)) continue;
                    Vec3 center = Vec3.m_82512_(pos);
                    // The union box can include corners that no single rod covers, hence the
                    // per-rod containsPoint check after it.
                    if (center.f_82479_ < bounds.f_82288_ || center.f_82479_ > bounds.f_82291_
                        || center.f_82480_ < bounds.f_82289_ || center.f_82480_ > bounds.f_82292_
                        || center.f_82481_ < bounds.f_82290_ || center.f_82481_ > bounds.f_82293_
                        || convertibleVoidBottle(pedestal).m_41619_()) continue;
                    for (NihilRodBlockEntity anchor : group) {
                        if (anchor.containsPoint(center)) {
                            out.put(key, pedestal);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rechecks each collected pedestal, advances the tracker, shows progress particles, then
     * converts the pedestals whose time ran out.
     */
    private static void processPedestals(ServerLevel level, State state, long gameTime,
                                         Map<Long, PedestalBlockEntity> eligible) {
        // When eligible is empty the immutable Map.of() is never written, because the loop below
        // does not run.
        Map<Long, ObservedBottle> observations = eligible.isEmpty()
                ? Map.of() : new LinkedHashMap<>(eligible.size());
        for (Map.Entry<Long, PedestalBlockEntity> entry : eligible.entrySet()) {
            ItemStack bottle = convertibleVoidBottle(entry.getValue());
            if (!bottle.m_41619_())
                observations.put(entry.getKey(), new ObservedBottle(entry.getValue(), bottle));
        }

        // An empty observation map still matters: step then drops every tracked entry.
        List<Long> completed = state.pedestals.step(gameTime, observations);
        Set<Long> completedSet = completed.isEmpty() ? Set.of() : new HashSet<>(completed);

        for (Map.Entry<Long, PedestalBlockEntity> entry : eligible.entrySet()) {
            long key = entry.getKey();
            if (completedSet.contains(key)) continue;
            int prog = state.pedestals.progressOf(key);
            // Progress grows by 10 per scan, so this fires every second scan. For example, 20, 40
            // and 60 show particles, while 10 and 30 do not.
            if (prog <= 0 || prog % 20 != 0) continue;
            BlockPos pos = entry.getValue().m_58899_();
            level.m_8767_(ModParticles.NIHIL_DODGE_SQUARE.get(), pos.m_123341_() + 0.5, pos.m_123342_() + 1.25,
                    pos.m_123343_() + 0.5, 2, 0.16, 0.12, 0.16, 0.01);
        }

        for (long key : completed) {
            PedestalBlockEntity pedestal = eligible.get(key);
            // The pedestal may have changed since the scan, so lock, removal and bottle are
            // checked again before replacing the item.
            if (pedestal == null || pedestal.m_58901_() || pedestal.isLocked() || convertibleVoidBottle(pedestal).m_41619_())
                continue;
            ItemStackHandler handler = pedestal.itemStackHandler.orElse(null);
            if (handler == null) continue;
            // Replaces the single bottle in slot 0 with one nihil breath instead of shrinking the
            // stack.
            handler.setStackInSlot(0, new ItemStack(com.renvivel.goeticlegacy.registries.ModItems.NIHIL_BREATH.get()));
            pedestal.m_6596_();
            BlockPos pos = pedestal.m_58899_();
            level.m_8767_(ModParticles.NIHIL_DODGE_SQUARE.get(), pos.m_123341_() + 0.5, pos.m_123342_() + 1.25,
                    pos.m_123343_() + 0.5, 10, 0.22, 0.2, 0.22, 0.03);
            level.m_5594_(null, pos, ModSounds.NIHIL_BOTTLE_FEED.get(), SoundSource.BLOCKS, 0.7F, 1.15F);
        }
    }

    /**
     * Resets conversion progress for the pedestal at pos; server-side only, and a level without
     * state is ignored.
     */
    public static void onPedestalContentsChanged(Level level, BlockPos pos) {
        if (level == null || level.f_46443_) return;
        State state = LEVELS.get(level);
        if (state != null) state.pedestals.invalidate(pos.m_121878_());
    }

    /**
     * Called when a rod's state changes. While the rod is still present, ticking and active
     * nothing happens; otherwise tracked pedestals no longer inside any other valid active rod
     * lose their progress.
     */
    public static void onRodStateChanged(ServerLevel level, NihilRodBlockEntity rod) {
        State state = LEVELS.get(level);
        if (state == null || state.pedestals.isEmpty()) return;
        if (!rod.m_58901_() && ticking(level, rod) && rod.active()) return;
        List<NihilRodBlockEntity> activeRods = null;
        for (NihilRodBlockEntity other : state.anchors.keySet()) {
            if (other == rod || other.m_58901_() || other.m_58904_() != level
                || !ticking(level, other) || !other.active()
                || level.m_7702_(other.m_58899_()) != other) continue;
            if (activeRods == null) activeRods = new ArrayList<>();
            activeRods.add(other);
        }
        // No other rod is active, so every tracked pedestal is dropped.
        if (activeRods == null) {
            state.pedestals.retainCovered(k -> false);
            return;
        }
        List<NihilRodBlockEntity> remaining = activeRods;
        state.pedestals.retainCovered(posKey -> {
            Vec3 center = Vec3.m_82512_(BlockPos.m_122022_(posKey));
            for (NihilRodBlockEntity anchor : remaining) {
                if (anchor.containsPoint(center)) return true;
            }
            return false;
        });
    }

    /**
     * Lowest priority lets other listeners cancel first. A cancelled break leaves progress
     * untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPedestalBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        if (event.getLevel() instanceof Level level && !level.f_46443_)
            onPedestalContentsChanged(level, event.getPos());
    }

    /**
     * The rod is tracked even on ticks that skip the scan, so State exists before it is read
     * below.
     */
    public static void tick(NihilRodBlockEntity rod) {
        track(rod);
        // With SCAN_INTERVAL_TICKS at 10, scans run at game times 0, 10, 20 and so on.
        if (!(rod.m_58904_() instanceof ServerLevel level) || level.m_46467_() % SCAN_INTERVAL_TICKS != 0)
            return;
        State state = LEVELS.get(level);
        long gameTime = level.m_46467_();
        // Only one rod per level runs the shared scan each interval
        if (state.scanned == gameTime) return;
        state.scanned = gameTime;
        // Shared across all groups, so an entity inside several groups' boxes is marked at most
        // once per scan.
        HashSet<UUID> applied = new HashSet<>();
        LinkedHashMap<Long, PedestalBlockEntity> eligiblePedestals = new LinkedHashMap<>();
        for (List<NihilRodBlockEntity> group : batches(level, state)) {
            AABB bounds = null;
            for (NihilRodBlockEntity anchor : group) {
                Vec3 center = anchor.m_58899_().m_252807_();
                // Each rod covers 8 blocks each way horizontally and 3 vertically from its block
                // centre. A rod at (0, 64, 0) yields x and z from -7.5 to 8.5 and y from 61.5 to
                // 67.5; the group box is the union of these.
                AABB box = new AABB(center.f_82479_ - 8.0, center.f_82480_ - 3.0,
                        center.f_82481_ - 8.0,
                        center.f_82479_ + 8.0, center.f_82480_ + 3.0,
                        center.f_82481_ + 8.0);
                bounds = bounds == null ? box : bounds.m_82367_(box);
            }
            for (LivingEntity target : level.m_45976_(LivingEntity.class, bounds)) {
                if (applied.contains(target.m_20148_())) continue;
                for (NihilRodBlockEntity anchor : group) {
                    // The first rod in the group whose affects accepts the entity marks it; the
                    // remaining rods are not asked.
                    if (anchor.affects(target)) {
                        applied.add(target.m_20148_());
                        NihilMarkHelper.apply(target);
                        break;
                    }
                }
            }
            collectPedestals(level, group, bounds, eligiblePedestals);
        }
        // Runs after all groups, so the tracker sees one combined set of eligible pedestals per
        // scan.
        processPedestals(level, state, gameTime, eligiblePedestals);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (!event.getLevel().m_5776_()) LEVELS.remove(event.getLevel());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        LEVELS.clear();
    }

    private static final class State {
        final WeakHashMap<NihilRodBlockEntity, Boolean> anchors = new WeakHashMap<>();
        final PedestalConversionTracker pedestals = new PedestalConversionTracker();
        /**
         * Long.MIN_VALUE means no scan yet, so the first scan at any game time runs.
         */
        long scanned = Long.MIN_VALUE;
    }

    // Identity snapshot of a pedestal and the bottle stack it held during a scan
    static final class ObservedBottle {
        /**
         * Held as plain objects because they are only compared by identity.
         */
        final Object pedestal;
        final Object stack;

        ObservedBottle(Object pedestal, Object stack) {
            this.pedestal = Objects.requireNonNull(pedestal);
            this.stack = Objects.requireNonNull(stack);
        }
    }

    /**
     * Counts ticks per pedestal position while the same pedestal keeps holding the same bottle
     * instance, and reports the positions that reach VOID_BOTTLE_CONVERSION_TICKS.
     */
    static final class PedestalConversionTracker {
        private static final class Entry {
            int elapsed;
            /**
             * Weak references keep the tracker from holding pedestals or stacks alive; once either
             * is collected, get() returns null and the next scan restarts its progress at zero.
             */
            final WeakReference<Object> pedestalRef;
            final WeakReference<Object> stackRef;

            Entry(int elapsed, ObservedBottle observed) {
                this.elapsed = elapsed;
                this.pedestalRef = new WeakReference<>(observed.pedestal);
                this.stackRef = new WeakReference<>(observed.stack);
            }

            /**
             * Identity, not equality: an equal but different bottle stack counts as a new
             * observation.
             */
            boolean sameObservation(ObservedBottle observed) {
                return pedestalRef.get() == observed.pedestal && stackRef.get() == observed.stack;
            }
        }

        /**
         * Keyed by packed block position.
         */
        private final Map<Long, Entry> entries = new HashMap<>();
        private long lastScanTick = Long.MIN_VALUE;

        // Advances progress by the ticks since the last scan; a gap larger than one scan interval resets everything
        List<Long> step(long gameTime, Map<Long, ObservedBottle> eligible) {
            // A second call at the same game time does nothing.
            if (lastScanTick != Long.MIN_VALUE && gameTime == lastScanTick) return List.of();
            // The first call has no previous scan, so nothing advances.
            long delta = lastScanTick == Long.MIN_VALUE ? 0L : gameTime - lastScanTick;
            // A gap of more than one interval, or time going backwards, wipes all progress. For
            // example, scans at 100 and then 130 give a delta of 30, which clears everything.
            if (lastScanTick != Long.MIN_VALUE
                    && (delta < 0L || delta > SCAN_INTERVAL_TICKS)) {
                entries.clear();
                delta = 0L;
            }
            lastScanTick = gameTime;
            // Positions missing from this scan lose their progress, so coverage must be
            // continuous.
            entries.keySet().retainAll(eligible.keySet());
            if (eligible.isEmpty()) return List.of();

            int stepTicks = (int) delta;
            List<Long> completed = null;
            for (Map.Entry<Long, ObservedBottle> pair : eligible.entrySet()) {
                long posKey = pair.getKey();
                ObservedBottle observed = pair.getValue();
                Entry existing = entries.get(posKey);
                // A first sighting or a changed pedestal or stack starts at 0 without adding this
                // step. With 10-tick steps, completion therefore comes 600 scans after the first
                // sighting.
                if (existing == null || !existing.sameObservation(observed)) {
                    entries.put(posKey, new Entry(0, observed));
                    continue;
                }
                int next = existing.elapsed + stepTicks;
                // Completed entries are removed, so a later bottle on the same pedestal starts
                // from zero.
                if (next >= VOID_BOTTLE_CONVERSION_TICKS) {
                    entries.remove(posKey);
                    if (completed == null) completed = new ArrayList<>();
                    completed.add(posKey);
                } else {
                    existing.elapsed = next;
                }
            }
            return completed == null ? List.of() : completed;
        }

        /**
         * Zero means either untracked or just observed.
         */
        int progressOf(long posKey) {
            Entry entry = entries.get(posKey);
            return entry == null ? 0 : entry.elapsed;
        }

        boolean isEmpty() {
            return entries.isEmpty();
        }

        void invalidate(long posKey) {
            entries.remove(posKey);
        }

        /**
         * Removes each position for which the predicate returns false.
         */
        void retainCovered(LongPredicate stillCovered) {
            entries.keySet().removeIf(posKey -> !stillCovered.test(posKey));
        }

        /**
         * Unlike invalidate, this also forgets the last scan time, so the next step call advances
         * nothing.
         */
        void clear() {
            entries.clear();
            lastScanTick = Long.MIN_VALUE;
        }
    }
}
