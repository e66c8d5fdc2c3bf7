package com.renvivel.goeticlegacy.common.prefab.structure;

import com.Polarice3.Goety.client.particles.AbsorbTrailParticleOption;
import com.Polarice3.Goety.client.particles.ModParticleTypes;
import com.Polarice3.Goety.client.particles.RisingCircleParticleOption;
import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.entity.RetractAnimationEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockRetractAnimation;
import com.renvivel.goeticlegacy.network.prefab.PacketStartJobMusic;
import com.renvivel.goeticlegacy.network.prefab.PacketStopJobMusic;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the magical prefab retraction animation with Goety effects.
 * 
 * Features:
 * - Top-to-bottom, layer-by-layer removal
 * - Per-block particle tracers toward the center, with delayed removal
 * - Layer transition effects with shockwaves and rising circles
 * - Opening/closing magic spell effects and job music
 * - Anti-dupe protection (drops, and ItemEntity spawns at the job's blocks, suppressed until the last
 *   running retraction ends)
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MagicRetractionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MagicRetractionManager.class);

    private static final int DEFAULT_PROCESS_INTERVAL = 3;
    private static final int MIN_JOB_TICKS = 60;
    private static final int BLOCK_REMOVE_DELAY = 8; // ticks between particle effect and block removal

    /**
     * Read from config on every call, so a changed limit applies to the next batch without a
     * restart.
     */
    private static int maxBlocksPerTick() {
        return Config.PREFAB_CONFIG.maxBlocksPerTick.get();
    }

    // Blocks of the running retractions, per level, where ItemEntity spawning is prevented (anti-dupe)
    private static final Map<ServerLevel, Set<BlockPos>> preventItemDrop = new HashMap<>();
    // Entity and tile drop rules as they stood before the first running retraction, per server's rules
    private static final Map<GameRules, boolean[]> savedDropRules = new HashMap<>();

    /**
     * Sets whether ItemEntity spawning at these blocks should be prevented during retraction.
     */
    public static void setPreventItemDrop(ServerLevel level, Collection<BlockPos> blocks, boolean prevent) {
        Set<BlockPos> guarded = preventItemDrop.computeIfAbsent(level, key -> new HashSet<>());
        if (prevent) {
            guarded.addAll(blocks);
        } else {
            blocks.forEach(guarded::remove);
        }
        if (guarded.isEmpty()) {
            preventItemDrop.remove(level);
        }
    }

    /**
     * Releases the job's blocks. The level's snapshot flag goes off once no retraction there holds
     * blocks, and the drop rules (one set per server) come back once no retraction of the server does.
     */
    private static void releaseAntiDupe(ServerLevel level, Collection<BlockPos> blocks, GameRules.BooleanValue entityDropsRule,
                                        GameRules.BooleanValue tileDropsRule, boolean prevEntityDrops, boolean prevTileDrops) {
        setPreventItemDrop(level, blocks, false);
        level.restoringBlockSnapshots = preventItemDrop.containsKey(level);
        if (preventItemDrop.keySet().stream().noneMatch(other -> other.m_46469_() == level.m_46469_())) {
            savedDropRules.remove(level.m_46469_());
            entityDropsRule.m_46246_(prevEntityDrops, level.m_7654_());
            tileDropsRule.m_46246_(prevTileDrops, level.m_7654_());
        }
    }

    /**
     * Cancels ItemEntity spawning at a block under anti-dupe protection.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinWorld(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity item
                && preventItemDrop.getOrDefault(event.getLevel(), Set.of()).contains(item.m_20183_())) {
            event.setCanceled(true);
        }
    }


    /**
     * Deprecated: Starts retraction with block state IDs captured from the current world.
     * Use the version with explicit state IDs for new code.
     */
    @Deprecated
    public static void start(ServerLevel level, List<BlockPos> blocks, Player player, int soulRefund, Runnable onComplete) {
        // Capture state IDs from current world state
        Map<BlockPos, Integer> stateIds = new LinkedHashMap<>();
        // Only positions whose current state passes the check get a captured ID; the rest are left
        // out of the job entirely.
        List<BlockPos> validBlocks = new ArrayList<>();
        
        for (BlockPos bp : blocks) {
            BlockState state = level.m_8055_(bp);
            if (!state.m_60795_()) {
                stateIds.put(bp, Block.m_49956_(state));
                validBlocks.add(bp);
            }
        }
        
        // With nothing left to capture, the callback runs at once and no gamerules or flags are
        // touched.
        if (validBlocks.isEmpty()) {
            onComplete.run();
            return;
        }
        
        start(level, validBlocks, stateIds, player, soulRefund, onComplete);
    }

    /**
     * Starts retraction with explicit state IDs (layer-by-layer ordering).
     * Uses the default process interval.
     */
    public static void start(ServerLevel level, List<BlockPos> blocks, Map<BlockPos, Integer> originalStateIds, Player player, int soulRefund, Runnable onComplete) {
        start(level, blocks, originalStateIds, player, soulRefund, onComplete, DEFAULT_PROCESS_INTERVAL);
    }

    /**
     * Starts retraction with explicit state IDs and custom process interval.
     * Uses a speed multiplier of 1.0.
     */
    public static void start(ServerLevel level, List<BlockPos> blocks, Map<BlockPos, Integer> originalStateIds, Player player, int soulRefund, Runnable onComplete, int processInterval) {
        start(level, blocks, originalStateIds, player, soulRefund, onComplete, processInterval, 1.0f);
    }

    /**
     * Starts retraction with explicit state IDs, custom process interval, and speed multiplier.
     * A placer entity handles the effect at the center, while removal uses magical particle effects.
     * Uses layer-by-layer ordering and timed removal.
     *
     * @param speedMultiplier Values above 1.0 speed up removal; negative values use the maximum rate.
     */
    public static void start(ServerLevel level, List<BlockPos> blocks, Map<BlockPos, Integer> originalStateIds, Player player, int soulRefund, Runnable onComplete, int processInterval, float speedMultiplier) {
        // Empty input completes immediately, before any gamerule is changed, so there is nothing
        // to restore.
        if (blocks.isEmpty()) {
            onComplete.run();
            return;
        }

        // Sort blocks: top layers first
        blocks.sort((first, second) -> Integer.compare(second.m_123342_(), first.m_123342_()));

        List<BlockPos> validBlocks = new ArrayList<>();
        
        // Positions without a stored state ID are dropped here, because scheduleRemoval needs the
        // ID to send the client animation.
        for (BlockPos bp : blocks) {
            if (originalStateIds.containsKey(bp)) {
                validBlocks.add(bp);
            }
        }
        
        // This check runs before anti-dupe is switched on, so returning here leaves the world
        // rules untouched.
        if (validBlocks.isEmpty()) {
            LOGGER.warn("[Retraction] No valid blocks to retract (no state IDs)");
            onComplete.run();
            return;
        }

        LOGGER.info("[Retraction] Starting retraction of {} blocks, center=({},{},{})", 
                validBlocks.size(),
                (validBlocks.stream().mapToInt(Vec3i::m_123341_).min().orElse(0) + 
                 validBlocks.stream().mapToInt(Vec3i::m_123341_).max().orElse(0)) / 2.0 + 0.5,
                validBlocks.stream().mapToInt(Vec3i::m_123342_).min().orElse(0),
                (validBlocks.stream().mapToInt(Vec3i::m_123343_).min().orElse(0) + 
                 validBlocks.stream().mapToInt(Vec3i::m_123343_).max().orElse(0)) / 2.0 + 0.5);

        // Capture gamerules before the first running retraction; later ones reuse those values
        GameRules.BooleanValue entityDropsRule = level.m_46469_().m_46170_(GameRules.f_46137_);
        GameRules.BooleanValue tileDropsRule = level.m_46469_().m_46170_(GameRules.f_46136_);
        boolean[] prevDrops = savedDropRules.computeIfAbsent(level.m_46469_(), rules -> new boolean[] {entityDropsRule.m_46223_(), tileDropsRule.m_46223_()});
        boolean prevEntityDrops = prevDrops[0];
        boolean prevTileDrops = prevDrops[1];
        
        // Disable entity and tile drops while retraction runs
        entityDropsRule.m_46246_(false, level.m_7654_());
        tileDropsRule.m_46246_(false, level.m_7654_());
        
        // Suppress drops from block changes and block ItemEntity spawning
        level.restoringBlockSnapshots = true;
        setPreventItemDrop(level, validBlocks, true);  // Enable ItemEntity spawn blocking
        
        LOGGER.info("[Retraction] Anti-dupe enabled: restoringBlockSnapshots=true, tileDrops=false, entityDrops=false, preventItemDrop=true");

        // Calculate building bounds and spawn placer entity at center
        int minX = validBlocks.stream().mapToInt(Vec3i::m_123341_).min().orElse(0);
        int maxX = validBlocks.stream().mapToInt(Vec3i::m_123341_).max().orElse(0);
        int minY = validBlocks.stream().mapToInt(Vec3i::m_123342_).min().orElse(0);
        int maxY = validBlocks.stream().mapToInt(Vec3i::m_123342_).max().orElse(0);
        int minZ = validBlocks.stream().mapToInt(Vec3i::m_123343_).min().orElse(0);
        int maxZ = validBlocks.stream().mapToInt(Vec3i::m_123343_).max().orElse(0);

        // Y is not offset by 0.5 like X and Z. For a span of 10 to 20 on X and 64 to 70 on Y, the
        // centre is (15.5, 67.0).
        double centerX = (minX + maxX) / 2.0 + 0.5;
        double centerY = minY + (maxY - minY) / 2.0;
        double centerZ = (minZ + maxZ) / 2.0 + 0.5;
        // Largest extent on any axis, scaled by 1.2. For a 10 x 5 x 7 footprint (X, Y, Z) the
        // radius is 10 * 1.2 = 12.
        float sphereRadius = Math.max(maxX - minX + 1, Math.max(maxZ - minZ + 1, maxY - minY + 1)) * 1.2f;
        
        // Spawn placer entity
        RetractAnimationEntity placerEntity = new RetractAnimationEntity(ModEntities.RETRACT_ANIMATION.get(), level);
        placerEntity.m_6034_(centerX, centerY, centerZ);
        placerEntity.setRadius(sphereRadius);
        level.m_7967_(placerEntity);
        
        // Start implosion effect after placement
        placerEntity.startImplosion();

        // Calculate block removal rate
        int maxBPT = maxBlocksPerTick();
        // Rate example, with targetJobTicks 600, interval 3 and 1000 blocks. targetCycles = 200
        // and ceil(1000 / 20) = 50, so processingCycles = max(20, min(200, 50)) = 50 and blocks
        // per cycle = ceil(1000 / 50) = 20.
        int targetCycles = Config.PREFAB_CONFIG.targetJobTicks.get() / processInterval;
        // The floor of 20 cycles keeps small structures from finishing in one burst. Ten blocks
        // still spread over 20 cycles, at one block per cycle.
        int processingCycles = Math.max(20, Math.min(targetCycles, (int) Math.ceil(validBlocks.size() / 20.0)));
        int blocksPerTickCalc = Math.max(1, (int) Math.ceil((double) validBlocks.size() / processingCycles));
        // A negative multiplier jumps straight to the configured cap. Values from 0 to 1 leave the
        // rate unchanged, so the multiplier can only speed removal up.
        if (speedMultiplier < 0.0f) {
            blocksPerTickCalc = maxBPT; // Maximum rate
        } else if (speedMultiplier > 1.0f) {
            blocksPerTickCalc = (int) Math.ceil(blocksPerTickCalc * speedMultiplier);
        }
        // The cap applies after the multiplier, so maxBlocksPerTick bounds every branch.
        if (blocksPerTickCalc > maxBPT) {
            blocksPerTickCalc = maxBPT;
        }

        int actualCycles = (int) Math.ceil((double) validBlocks.size() / blocksPerTickCalc);
        // Continuing the example, ceil(1000 / 20) = 50 cycles * 3 = 150 ticks. MIN_JOB_TICKS
        // raises very short jobs to 60 ticks so the effects and animation still get time to play.
        int totalJobTicks = Math.max(MIN_JOB_TICKS, actualCycles * processInterval);
        
        // Sync animation duration with placer entity
        placerEntity.setTotalJobTicks(totalJobTicks);

        // Register the job
        MinecraftForge.EVENT_BUS.register(new RetractJob(
            level, validBlocks, originalStateIds, player, soulRefund, onComplete,
            placerEntity, entityDropsRule, tileDropsRule, prevEntityDrops, prevTileDrops, totalJobTicks, processInterval, speedMultiplier
        ));
    }

    /**
     * Starts barrierify followed by retraction, using a speed multiplier of 1.0.
     */
    public static void startWithBarrierify(ServerLevel level, List<BlockPos> positions, Map<BlockPos, Integer> originalStateIds, Player player, int soulRefund, Runnable onComplete, int processInterval) {
        startWithBarrierify(level, positions, originalStateIds, player, soulRefund, onComplete, processInterval, 1.0f);
    }

    /**
     * Replaces all positions with STRUCTURE_VOID first, then begins magical retraction.
     * Creates a smooth transition: the structure is barrierified,
     * then magic effects begin and blocks are replaced with air.
     */
    public static void startWithBarrierify(ServerLevel level, List<BlockPos> positions, Map<BlockPos, Integer> originalStateIds, Player player, int soulRefund, Runnable onComplete, int processInterval, float speedMultiplier) {
        // Same contract as start: empty input completes before any gamerule or flag is changed.
        if (positions.isEmpty()) {
            onComplete.run();
            return;
        }

        // Capture gamerules before the first running retraction; later ones reuse those values
        GameRules.BooleanValue entityDropsRule = level.m_46469_().m_46170_(GameRules.f_46137_);
        GameRules.BooleanValue tileDropsRule = level.m_46469_().m_46170_(GameRules.f_46136_);
        // Previous values are read from the rule objects before they are switched off, so both
        // paths restore the same pre-job state.
        boolean[] prevDrops = savedDropRules.computeIfAbsent(level.m_46469_(), rules -> new boolean[] {entityDropsRule.m_46223_(), tileDropsRule.m_46223_()});
        boolean prevEntityDrops = prevDrops[0];
        boolean prevTileDrops = prevDrops[1];
        
        // Disable drops immediately
        entityDropsRule.m_46246_(false, level.m_7654_());
        tileDropsRule.m_46246_(false, level.m_7654_());
        
        // Anti-dupe is enabled before the barrier pass, since emptying containers and replacing
        // blocks could otherwise drop items.
        level.restoringBlockSnapshots = true;
        setPreventItemDrop(level, positions, true);
        
        LOGGER.info("[Retraction] startWithBarrierify: {} blocks, anti-dupe enabled", positions.size());

        // Calculate building bounds and spawn placer entity at center
        int minX = positions.stream().mapToInt(Vec3i::m_123341_).min().orElse(0);
        int maxX = positions.stream().mapToInt(Vec3i::m_123341_).max().orElse(0);
        int minY = positions.stream().mapToInt(Vec3i::m_123342_).min().orElse(0);
        int maxY = positions.stream().mapToInt(Vec3i::m_123342_).max().orElse(0);
        int minZ = positions.stream().mapToInt(Vec3i::m_123343_).min().orElse(0);
        int maxZ = positions.stream().mapToInt(Vec3i::m_123343_).max().orElse(0);

        double centerX = (minX + maxX) / 2.0 + 0.5;
        double centerY = minY + (maxY - minY) / 2.0;
        double centerZ = (minZ + maxZ) / 2.0 + 0.5;
        float sphereRadius = Math.max(maxX - minX + 1, Math.max(maxZ - minZ + 1, maxY - minY + 1)) * 1.2f;
        
        // Spawn placer entity
        RetractAnimationEntity placerEntity = new RetractAnimationEntity(ModEntities.RETRACT_ANIMATION.get(), level);
        placerEntity.m_6034_(centerX, centerY, centerZ);
        placerEntity.setRadius(sphereRadius);
        level.m_7967_(placerEntity);

        // Calculate block removal rate
        int totalBlocks = positions.size();
        int maxBPT = maxBlocksPerTick();
        int targetCycles = Config.PREFAB_CONFIG.targetJobTicks.get() / processInterval;
        int processingCycles = Math.max(20, Math.min(targetCycles, (int) Math.ceil(totalBlocks / 20.0)));
        int bpt = Math.max(1, (int) Math.ceil((double) totalBlocks / processingCycles));
        if (speedMultiplier < 0.0f) {
            bpt = maxBPT; // Maximum rate
        } else if (speedMultiplier > 1.0f) {
            bpt = (int) Math.ceil(bpt * speedMultiplier);
        }
        if (bpt > maxBPT) {
            bpt = maxBPT;
        }

        int actualCycles = (int) Math.ceil((double) totalBlocks / bpt);
        // Computed up front from all positions, including ones without a state ID, and passed
        // through unchanged to the retraction stage.
        int totalJobTicks = Math.max(MIN_JOB_TICKS, actualCycles * processInterval);
        
        // Sync animation duration
        placerEntity.setTotalJobTicks(totalJobTicks);

        // Start the barrierify job
        MinecraftForge.EVENT_BUS.register(new BarrierifyJob(
                level, positions,
                () -> {
                    // Start implosion during transition
                    placerEntity.startImplosion();
                    // Barrierify finished - now start the magic retraction
                    startWithAntiDupeState(level, positions, originalStateIds, player, soulRefund, onComplete,
                            placerEntity, entityDropsRule, tileDropsRule, prevEntityDrops, prevTileDrops, totalJobTicks, processInterval, speedMultiplier);
                }
        ));
    }

    /**
     * Starts magic removal with gamerules already set (anti-dupe pre-enabled).
     * This is called internally after barrierify completes.
     */
    private static void startWithAntiDupeState(ServerLevel level, List<BlockPos> blocks, Map<BlockPos, Integer> originalStateIds, Player player, int soulRefund, Runnable onComplete,
                                                RetractAnimationEntity placerEntity, GameRules.BooleanValue entityDropsRule,
                                                GameRules.BooleanValue tileDropsRule, boolean prevEntityDrops, boolean prevTileDrops, int totalJobTicks, int processInterval, float speedMultiplier) {
        // Anti-dupe was enabled by the caller, so every early return here must undo it before
        // running the callback.
        if (blocks.isEmpty()) {
            // Restore gamerules before completing, if no other retraction still runs
            releaseAntiDupe(level, blocks, entityDropsRule, tileDropsRule, prevEntityDrops, prevTileDrops);
            onComplete.run();
            return;
        }

        // Use the same logic as start() but with pre-enabled anti-dupe
        List<BlockPos> sorted = new ArrayList<>(blocks);
        sorted.sort((first, second) -> Integer.compare(second.m_123342_(), first.m_123342_()));

        List<BlockPos> validBlocks = new ArrayList<>();
        for (BlockPos bp : sorted) {
            if (originalStateIds.containsKey(bp)) {
                validBlocks.add(bp);
            }
        }

        if (validBlocks.isEmpty()) {
            LOGGER.warn("[Retraction] No valid blocks to retract (no state IDs)");
            // Restore gamerules before completing, if no other retraction still runs
            releaseAntiDupe(level, blocks, entityDropsRule, tileDropsRule, prevEntityDrops, prevTileDrops);
            onComplete.run();
            return;
        }

        LOGGER.info("[Retraction] Starting retraction of {} blocks with pre-set anti-dupe", validBlocks.size());
        // Positions without a state ID are not retracted, so item spawns there are no longer blocked.
        setPreventItemDrop(level, blocks.stream().filter(bp -> !originalStateIds.containsKey(bp)).toList(), false);

        // Register the job directly - anti-dupe is already enabled
        MinecraftForge.EVENT_BUS.register(new RetractJob(
            level, validBlocks, originalStateIds, player, soulRefund, onComplete,
            placerEntity, entityDropsRule, tileDropsRule, prevEntityDrops, prevTileDrops, totalJobTicks, processInterval, speedMultiplier
        ));
    }

    /**
     * Barrierify job - processes positions in batches, emptying block entity inventories
     * and replacing the blocks with STRUCTURE_VOID.
     */
    private static class BarrierifyJob {
        private final ServerLevel level;
        private final Queue<BlockPos> queue;
        private final Runnable onComplete;
        private int tickCounter = 0;

        /**
         * Every queued position is turned into the barrier block, whether or not it had a state
         * ID.
         */
        BarrierifyJob(ServerLevel level, List<BlockPos> positions, Runnable onComplete) {
            this.level = level;
            this.queue = new ArrayDeque<>(positions);
            this.onComplete = onComplete;
            LOGGER.info("[BarrierifyJob] Queued {} positions for async barrierify", positions.size());
        }

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // Only the END phase does work, so each server tick is counted once.
            if (event.phase != TickEvent.Phase.END) return;

            // At least one position per tick, so a configured limit of zero or less still lets the
            // job finish.
            int batch = Math.max(1, maxBlocksPerTick());
            int processed = 0;
            for (int i = 0; i < batch && !queue.isEmpty(); i++) {
                BlockPos pos = queue.poll();
                BlockEntity be = level.m_7702_(pos);
                if (be != null) {
                    // Inventories are extracted with simulate=false and the results discarded, so
                    // contents are removed before the block is replaced and nothing spills out as
                    // items.
                    be.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(cap -> {
                        IItemHandler handler = cap;
                        for (int s = 0; s < handler.getSlots(); s++) {
                            handler.extractItem(s, Integer.MAX_VALUE, false);
                        }
                    });
                    // Also clears block entities that keep contents outside the item handler
                    // capability.
                    Clearable.m_18908_(be);
                }
                level.m_7731_(pos, Blocks.f_50454_.m_49966_(), 20);
                processed++;
            }
            // Counts batches run, which is the number of server ticks the pass took.
            tickCounter++;

            // The queue is checked after the batch, so the callback runs on the same tick as the
            // last replacement. It runs exactly once because the job unregisters first.
            if (queue.isEmpty()) {
                LOGGER.info("[BarrierifyJob] Completed: {} positions barrierified in {} ticks", processed, tickCounter);
                // Unregistering inside our own handler is done before onComplete, so a new job
                // registered by the callback is not affected.
                MinecraftForge.EVENT_BUS.unregister(this);
                onComplete.run();
            }
        }
    }

    /**
     * Main retraction job with layer-by-layer ordering and timed removal.
     * Blocks play particle tracers to the center, then are removed after a delay.
     */
    private static class RetractJob {
        private final ServerLevel level;
        private final Queue<BlockPos> pending;
        private final Queue<ScheduledRemoval> scheduled = new ArrayDeque<>();
        private final Map<BlockPos, Integer> originalStateIds;
        private final Player player;
        private final int soulRefund;
        private final Runnable onComplete;
        
        // The placer entity handling center effects during retraction
        private final RetractAnimationEntity entity;
        private final double centerX;
        private final double centerY;
        private final double centerZ;
        private final float buildingRadius;
        private final int minY, maxY;
        
        private final GameRules.BooleanValue entityDropsRule;
        private final GameRules.BooleanValue tileDropsRule;
        private final boolean prevEntityDrops;
        private final boolean prevTileDrops;

        private int tickCounter = 0;
        private int blocksPerTick;
        private int currentLayerY;
        private boolean effectSpawned = false;
        private boolean completed = false;
        private final int totalJobTicks;
        private final int processInterval;
        private final float speedMultiplier;
        private final List<BlockPos> allBlocks;

        /**
         * Convenience form with the default interval and a multiplier of 1.0.
         */
        RetractJob(ServerLevel level, List<BlockPos> blocks, Map<BlockPos, Integer> originalStateIds, Player player, 
                         int soulRefund, Runnable onComplete, RetractAnimationEntity entity,
                         GameRules.BooleanValue entityDropsRule, GameRules.BooleanValue tileDropsRule,
                         boolean prevEntityDrops, boolean prevTileDrops, int totalJobTicks) {
            this(level, blocks, originalStateIds, player, soulRefund, onComplete, entity, entityDropsRule, tileDropsRule, prevEntityDrops, prevTileDrops, totalJobTicks, DEFAULT_PROCESS_INTERVAL, 1.0f);
        }

        RetractJob(ServerLevel level, List<BlockPos> blocks, Map<BlockPos, Integer> originalStateIds, Player player, 
                         int soulRefund, Runnable onComplete, RetractAnimationEntity entity,
                         GameRules.BooleanValue entityDropsRule, GameRules.BooleanValue tileDropsRule,
                         boolean prevEntityDrops, boolean prevTileDrops, int totalJobTicks, int processInterval, float speedMultiplier) {
            this.level = level;
            this.pending = new ArrayDeque<>(blocks);
            this.originalStateIds = originalStateIds;
            this.player = player;
            this.soulRefund = soulRefund;
            this.onComplete = onComplete;
            this.entity = entity;
            this.entityDropsRule = entityDropsRule;
            this.tileDropsRule = tileDropsRule;
            this.prevEntityDrops = prevEntityDrops;
            this.prevTileDrops = prevTileDrops;
            this.totalJobTicks = totalJobTicks;
            this.processInterval = processInterval;
            this.speedMultiplier = speedMultiplier;

            // Keep a copy for final cleanup scan
            this.allBlocks = List.copyOf(blocks);

            // Calculate building bounds
            int minX = blocks.stream().mapToInt(Vec3i::m_123341_).min().orElse(0);
            int maxX = blocks.stream().mapToInt(Vec3i::m_123341_).max().orElse(0);
            int minY = blocks.stream().mapToInt(Vec3i::m_123342_).min().orElse(0);
            int maxY = blocks.stream().mapToInt(Vec3i::m_123342_).max().orElse(0);
            int minZ = blocks.stream().mapToInt(Vec3i::m_123343_).min().orElse(0);
            int maxZ = blocks.stream().mapToInt(Vec3i::m_123343_).max().orElse(0);
            this.minY = minY;
            this.maxY = maxY;

            // Centre without the 0.5 offset that the entity position uses. Y follows the entity
            // instead, so tracers aim at its actual height.
            this.centerX = (minX + maxX) / 2.0;
            this.centerY = entity.m_20186_();  // Use entity Y position
            this.centerZ = (minZ + maxZ) / 2.0;
            // Horizontal half-extent only. A 10 x 7 footprint gives max(10, 7) / 2 = 5.
            this.buildingRadius = Math.max(maxX - minX + 1, maxZ - minZ + 1) / 2.0f;

            // Calculate blocks per tick
            int total = blocks.size();
            int maxBPT = maxBlocksPerTick();
            // Rate recomputed from totalJobTicks. In the 150-tick example, 150 / 3 = 50 cycles and
            // ceil(1000 / 50) = 20 per cycle, matching start when no multiplier is used. Math.max
            // guards against a zero cycle count.
            int processingCycles = totalJobTicks / processInterval;
            this.blocksPerTick = Math.max(1, (int) Math.ceil((double) total / Math.max(processingCycles, 1)));
            // The multiplier is applied again here on top of the rate implied by totalJobTicks,
            // and the cap is then re-applied.
            if (speedMultiplier < 0.0f) {
                this.blocksPerTick = maxBPT;
            } else if (speedMultiplier > 1.0f) {
                this.blocksPerTick = (int) Math.ceil(blocksPerTick * speedMultiplier);
            }
            if (blocksPerTick > maxBPT) {
                this.blocksPerTick = maxBPT;
            }

            // Set initial layer
            BlockPos first = blocks.get(0);
            this.currentLayerY = first.m_123342_();
        }

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;

            // Process scheduled removals first
            finishScheduledRemovals();

            // Incremented before the checks below, so the first tick is 1 and a tick with
            // tickCounter % processInterval == 0 first comes on tick processInterval.
            tickCounter++;

            // Spawn opening effects at retraction start (once)
            if (!effectSpawned) {
                effectSpawned = true;
                // Runs on the first tick the job is registered, so opening effects line up with
                // the start of the ambient particles.
                spawnOpeningEffects();
            }

            // Ambient spawn particles (every 2 ticks)
            if (tickCounter % 2 == 0) {
                for (int i = 0; i < 3; i++) {
                    double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                    double r = buildingRadius * (0.3 + level.f_46441_.m_188500_() * 0.7);
                    level.m_8767_(
                        GoetyParticleHelper.createMagicSmoke(0x9955FF, 0x2A0A55, 35, 0.25f, -0.02f),
                        centerX + Math.cos(angle) * r,
                        centerY + level.f_46441_.m_188500_() * 0.5,
                        centerZ + Math.sin(angle) * r,
                        0, 0, 0, 0, 0
                    );
                }
            }

            // Absorb trail particles
            for (int i = 0; i < 2; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * level.f_46441_.m_188500_();
                double srcX = centerX + Math.cos(angle) * r;
                double srcZ = centerZ + Math.sin(angle) * r;
                double srcY = minY + level.f_46441_.m_188500_() * (maxY - minY + 1);

                level.m_8767_(
                    new AbsorbTrailParticleOption(
                        new Vec3(centerX, centerY, centerZ),
                        0x9955FF, 25
                    ),
                    srcX, srcY, srcZ,
                    0, 0, 0, 0, 0
                );
            }

            // Log job start
            if (tickCounter == 1) {
                LOGGER.info("[Retraction] Job started, total={} blocksPerTick={}", pending.size() + scheduled.size(), blocksPerTick);
            }
            
            // Debug logging every 20 ticks
            if (tickCounter % 20 == 0) {
                LOGGER.info("[Retraction] tick={} pending={} scheduled={}", tickCounter, pending.size(), scheduled.size());
            }

            // Everything below, including scheduling and the completion check, runs only once
            // every processInterval ticks.
            if (tickCounter % processInterval != 0) return;

            // Check for layer transition
            BlockPos next = pending.peek();
            // Because pending is sorted by descending Y, a change of Y at the head means the
            // previous layer has been fully scheduled (not yet removed).
            if (next != null && next.m_123342_() != currentLayerY) {
                spawnLayerTransition(currentLayerY, next.m_123342_());
                currentLayerY = next.m_123342_();
            }

            // Schedule blocks for magical removal in queue order
            for (int i = 0; i < blocksPerTick && !pending.isEmpty(); i++) {
                scheduleRemoval(pending.poll());
            }

            // Done scheduling AND all scheduled removals are done
            if (!completed && pending.isEmpty() && scheduled.isEmpty()) {
                // The completed flag makes finishRetraction run once, even if another tick event
                // arrives before the unregister takes effect.
                completed = true;
                finishRetraction();
                MinecraftForge.EVENT_BUS.unregister(this);
            }
        }

        /**
         * Spawns opening effects: void rift sound, light beams, magic burst.
         * Plays different music based on total retraction duration.
         */
        private void spawnOpeningEffects() {
            // Void rift open sound
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                    ModSounds.VOID_RIFT_OPEN.get(),
                    SoundSource.BLOCKS, 1.0f, 0.8f);

            // Play music based on total job duration
            int durationSec = totalJobTicks / 20;
            // Assumes the player is a ServerPlayer; any other Player fails this cast.
            ServerPlayer sp = (ServerPlayer) player;

            // Integer seconds: a 150-tick job is 7 s and takes the short branch, while 820 ticks
            // is 41 s and takes the looping track.
            if (durationSec > 40) {
                // Long: random loop
                boolean pickFirst = level.f_46441_.m_188499_();
                PacketStartJobMusic.sendLoop(sp, pickFirst
                    ? ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianoloop_1")
                    : ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianoloop_2"));
            } else if (durationSec >= 20) {
                // Medium (20-40s): random piano solo
                boolean pickFirst = level.f_46441_.m_188499_();
                PacketStartJobMusic.sendOneShot(sp, pickFirst
                    ? ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianosolo_1")
                    : ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianosolo_2"));
            } else {
                // Short (<20s): 1/3 chance each
                // 0: nothing, 1: whisper flute, 2: piano passage
                int pick = level.f_46441_.m_188503_(3);
                // Pick 0 plays nothing, so short jobs are silent about one time in three.
                if (pick == 1) {
                    PacketStartJobMusic.sendOneShot(sp,
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_whisper_flute"));
                } else if (pick == 2) {
                    PacketStartJobMusic.sendOneShot(sp,
                        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_piano_passage"));
                }
            }

            // Large opening shockwave
            level.m_8767_(
                new ShockwaveParticleOption(
                    0.6f, 0.15f, 0.9f,
                    buildingRadius * 1.2f, 0.30f, 0, 35, true
                ),
                centerX, minY + 0.1, centerZ,
                0, 0, 0, 0, 0
            );

            // Pillars of light at six points around the edge, at the top layer
            for (int i = 0; i < 6; i++) {
                // Six evenly spaced points, PI / 3 radians apart, on a circle of buildingRadius
                // around the centre.
                double angle = (Math.PI / 3) * i;  // 0°, 60°, 120°, etc.
                double edgeX = centerX + Math.cos(angle) * buildingRadius;
                double edgeZ = centerZ + Math.sin(angle) * buildingRadius;

                // God ray effect at the edge
                level.m_8767_(
                    ModParticleTypes.GOD_RAY.get(),
                    edgeX, maxY, edgeZ,
                    1, 0, 0, 0, 0
                );
            }

            // Magic smoke burst at opening
            for (int i = 0; i < 15; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * (0.2 + level.f_46441_.m_188500_() * 0.8);
                level.m_8767_(
                    GoetyParticleHelper.createMagicSmoke(0x8855CC, 0x220044, 45, 0.3f, -0.03f),
                    centerX + Math.cos(angle) * r,
                    minY + level.f_46441_.m_188500_() * (maxY - minY + 1),
                    centerZ + Math.sin(angle) * r,
                    0, 0, 0, 0, 0
                );
            }
        }

        /**
         * Spawns effects when transitioning to a new layer.
         */
        private void spawnLayerTransition(int fromY, int toY) {
            // Effects sit at the layer just finished, not the one about to start.
            double layerY = fromY + 0.1;

            // Layer clear sound
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                    ModSounds.WALL_ERUPT.get(),
                    SoundSource.BLOCKS, 0.55f, 0.70f);

            // Layer clear shockwave
            level.m_8767_(
                new ShockwaveParticleOption(
                    0.5f, 0.1f, 0.7f,
                    buildingRadius * 0.6f, 0.15f, 0, 22, true
                ),
                centerX, layerY, centerZ,
                0, 0, 0, 0, 0
            );

            // Rising circle
            level.m_8767_(
                new RisingCircleParticleOption(0),
                centerX, layerY, centerZ,
                0, 0, 0, 0, 0
            );

            // Magic smoke around the layer
            for (int i = 0; i < 8; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * (0.3 + level.f_46441_.m_188500_() * 0.7);
                level.m_8767_(
                    GoetyParticleHelper.createMagicAshSmoke(0x7733AA, 0x220044),
                    centerX + Math.cos(angle) * r,
                    layerY + level.f_46441_.m_188500_() * 0.3,
                    centerZ + Math.sin(angle) * r,
                    0, 0, 0, 0, 0
                );
            }
        }

        private int blocksRemoved = 0;

        private void scheduleRemoval(BlockPos bp) {
            Integer stateId = originalStateIds.get(bp);
            // Only reached by blocks filtered before the job started, so this branch does not fire
            // for the normal callers. A skipped block is neither animated nor removed here.
            if (stateId == null) {
                LOGGER.warn("[Retraction] stateId==null for {}, SKIPPING removal!", bp);
                return;
            }

            // Send stored state ID to clients for proper material looks (stone, deepslate, etc.)
            PacketDistributor.PacketTarget target =
                PacketDistributor.NEAR.with(() ->
                    new PacketDistributor.TargetPoint(
                        bp.m_123341_(), bp.m_123342_(), bp.m_123343_(),
                        64, level.m_46472_()
                    )
                );
            // The client animation uses the same delay as the server removal below, so the block
            // disappears on the server when the client animation ends.
            ModNetwork.INSTANCE.send(target, new PacketBlockRetractAnimation(bp, stateId, BLOCK_REMOVE_DELAY));

            // Summon particles around the block
            level.m_8767_(ModParticleTypes.SUMMON.get(),
                    bp.m_123341_() + 0.5,
                    bp.m_123342_() + 0.5,
                    bp.m_123343_() + 0.5,
                    3, 0.25, 0.25, 0.25, 0.04);

            // Absorb trail pulling particle toward center
            level.m_8767_(
                new AbsorbTrailParticleOption(
                    new Vec3(centerX, centerY, centerZ),
                    0x6600CC, 20
                ),
                bp.m_123341_() + 0.5,
                bp.m_123342_() + 0.5,
                bp.m_123343_() + 0.5,
                0, 0, 0, 0, 0
            );

            // Dirt debris sound when block starts flying in
            level.m_6263_(null,
                    bp.m_123341_() + 0.5,
                    bp.m_123342_() + 0.5,
                    bp.m_123343_() + 0.5,
                    ModSounds.DIRT_DEBRIS.get(),
                    SoundSource.BLOCKS,
                    0.35f,
                    0.7f + level.f_46441_.m_188501_() * 0.15f);

            // Wind sound variant — rarer whoosh for texture
            if (level.f_46441_.m_188501_() < 0.25f) {
                level.m_6263_(null,
                        bp.m_123341_() + 0.5,
                        bp.m_123342_() + 0.5,
                        bp.m_123343_() + 0.5,
                        ModSounds.WIND.get(),
                        SoundSource.BLOCKS,
                        0.25f,
                        1.3f + level.f_46441_.m_188501_() * 0.3f);
            }

            // Queued with BLOCK_REMOVE_DELAY ticks; it is removed on the 8th later tick, because
            // the countdown runs before any new block is scheduled.
            scheduled.offer(new ScheduledRemoval(bp, BLOCK_REMOVE_DELAY));
        }

        private void finishScheduledRemovals() {
            // The size is taken first so entries re-offered this tick are not counted down twice
            // in the same call.
            int size = scheduled.size();
            for (int i = 0; i < size; i++) {
                ScheduledRemoval sr = scheduled.poll();
                if (sr == null) continue;
                
                // A count that reaches zero or below triggers removal, so a starting delay of zero
                // or less removes the block on the next tick.
                sr.ticksLeft--;
                if (sr.ticksLeft <= 0) {
                    // The neighbour update is sent separately after placing air, so adjacent
                    // blocks react to the removal.
                    level.m_7731_(sr.pos, Blocks.f_50016_.m_49966_(), 2);
                    level.m_6289_(sr.pos, Blocks.f_50016_);
                    blocksRemoved++;
                } else {
                    scheduled.offer(sr);
                }
            }
        }

        private void finishRetraction() {
            LOGGER.info("[Retraction] Done — removed {} blocks, triggering implosion finale", blocksRemoved);

            // Final safety scan: vacuum up any orphaned STRUCTURE_VOID barriers
            for (BlockPos bp : allBlocks) {
                if (level.m_8055_(bp).m_60713_(Blocks.f_50454_)) {
                    LOGGER.warn("[Retraction] Cleaning orphaned STRUCTURE_VOID at {}", bp);
                    level.m_7731_(bp, Blocks.f_50016_.m_49966_(), 2);
                }
            }

            // Stop retraction music if playing
            PacketStopJobMusic.sendFadeOut((ServerPlayer) player);

            // === MEGA IMPLOSION FINALE ===

            // 1. Dramatic early-phase triggers
            // Teleport sound — materialization transition
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                    ModSounds.APOSTLE_TELEPORT.get(),
                    SoundSource.BLOCKS, 0.90f, 1.2f);

            // Misc deactivate — distant dark magic powering down
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                    ModSounds.VOID_TOUCHED_DEACTIVATE.get(),
                    SoundSource.BLOCKS, 0.70f, 0.9f);

            level.m_8767_(
                    GoetyParticleHelper.createSphereExplode(0.6f, 0.12f, 0.9f, 0.25f, 25),
                    centerX, centerY, centerZ, 0, 0, 0, 0, 0);

            // 2. Massive soul fire explosion ring at center
            for (int i = 0; i < 15; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * level.f_46441_.m_188500_();
                level.m_8767_(
                    ModParticleTypes.SOUL_EXPLODE.get(),
                    centerX + Math.cos(angle) * r,
                    centerY + level.f_46441_.m_188500_() * 0.3,
                    centerZ + Math.sin(angle) * r,
                    1, 0, 0, 0, 0.05
                );
            }

            // Show magic smoke around center
            for (int i = 0; i < 10; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * (0.1 + level.f_46441_.m_188500_() * 0.8);
                level.m_8767_(
                    GoetyParticleHelper.createMagicSmoke(0x7733CC, 0x110033, 40, 0.35f, -0.04f),
                    centerX + Math.cos(angle) * r,
                    centerY + level.f_46441_.m_188500_() * 0.3,
                    centerZ + Math.sin(angle) * r,
                    0, 0, 0, 0, 0
                );
            }

            // Restore gamerules and drop handling before the soul energy refund, once no other
            // retraction still runs. Releases only this job's blocks; another running retraction keeps its own.
            releaseAntiDupe(level, allBlocks, entityDropsRule, tileDropsRule, prevEntityDrops, prevTileDrops);
            LOGGER.info("[Retraction] Anti-dupe released: restoringBlockSnapshots={}, tileDrops={}, entityDrops={}", level.restoringBlockSnapshots,
                    tileDropsRule.m_46223_(), entityDropsRule.m_46223_());

            // Zero or negative refunds are skipped, so this path never takes energy away.
            if (soulRefund > 0) {
                GoetySoulEnergyHelper.addSoulEnergy(player, soulRefund);
            }

            // Trigger the black hole finale on the placer entity
            entity.startBlackhole();

            // Soul heal — reward sensation for completing the retraction
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                    ModSounds.SOUL_HEAL.get(),
                    SoundSource.PLAYERS, 0.80f, 1.0f);

            // Thunder strike fast — impact accent
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                    ModSounds.THUNDER_STRIKE_FAST.get(),
                    SoundSource.BLOCKS, 1.0f, 0.80f);

            // 3. Massive upward rising spiral wave through the whole structure
            for (int i = 0; i < 15; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * (0.3 + level.f_46441_.m_188500_() * 0.7);
                level.m_8767_(
                    ModParticleTypes.RISING_SPIRAL.get(),
                    centerX + Math.cos(angle) * r,
                    centerY + level.f_46441_.m_188500_() * (maxY - minY + 1),
                    centerZ + Math.sin(angle) * r,
                    1, 0, 0, 0, 0
                );
            }

            // 4. Summon burst at center
            level.m_8767_(
                ModParticleTypes.SUMMON.get(),
                centerX, centerY, centerZ, 10, 0.5, 0.5, 0.5, 0.05
            );

            // 5. Lingering soul smoke cloud
            for (int i = 0; i < 5; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * level.f_46441_.m_188500_();
                level.m_8767_(
                    GoetyParticleHelper.createMagicSmoke(0x8855CC, 0x220044, 50, 0.2f, -0.01f),
                    centerX + Math.cos(angle) * r,
                    centerY + level.f_46441_.m_188500_() * 0.2,
                    centerZ + Math.sin(angle) * r,
                    0, 0, 0, 0, 0
                );
            }

            // The callback runs last, after all effects and the refund, and exactly once per job
            // because of the completed flag.
            onComplete.run();
        }

        /**
         * Mutable countdown; only finishScheduledRemovals changes ticksLeft.
         */
        private static class ScheduledRemoval {
            final BlockPos pos;
            int ticksLeft;
            
            ScheduledRemoval(BlockPos pos, int ticksLeft) {
                this.pos = pos;
                this.ticksLeft = ticksLeft;
            }
        }
    }
}
