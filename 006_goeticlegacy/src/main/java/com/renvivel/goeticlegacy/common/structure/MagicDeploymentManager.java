/*
 * Deploys a captured set of blocks and entities into a server level over many ticks, with
 * particles, sounds and music along the way. start checks and charges the soul cost, measures the
 * footprint, spawns a magic circle and a star sphere sized to it, derives the job length from the
 * block count, and registers a DeployJob on the Forge event bus. On the end phase of each server
 * tick the job commits any blocks whose delay has run out and plays ambient effects. Every
 * processInterval ticks it also takes a batch from a Y-sorted queue, fills each spot with
 * STRUCTURE_VOID and schedules the real state for BLOCK_PLACE_DELAY ticks later. Once both queues
 * are empty it finalizes the committed blocks, spawns the entities, stops the music, plays the
 * closing effects, shrinks the sphere, runs onComplete and unregisters itself.
 */
package com.renvivel.goeticlegacy.common.structure;

import com.Polarice3.Goety.client.particles.AoEParticleOption;
import com.Polarice3.Goety.client.particles.MagicSmokeParticleOption;
import com.Polarice3.Goety.client.particles.ModParticleTypes;
import com.Polarice3.Goety.client.particles.RisingCircleParticleOption;
import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.client.particles.SlamParticleOption;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.MagicCircleEntity;
import com.renvivel.goeticlegacy.common.entity.StarSphereEntity;
import com.renvivel.goeticlegacy.network.prefab.PacketStartJobMusic;
import com.renvivel.goeticlegacy.network.prefab.PacketStopJobMusic;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Magical deployment system for prefab decorations.
 *
 * Scales the job duration based on the number of blocks to place, then spawns
 * {@link MagicCircleEntity} and {@link StarSphereEntity} sized to cover the
 * full footprint. All block placements occur server-side over several ticks.
 */
public class MagicDeploymentManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MagicDeploymentManager.class);

    /**
     * Number of server ticks between placement batches. The six-argument start and the
     * eight-argument DeployJob constructor both use it.
     */
    private static final int DEFAULT_PROCESS_INTERVAL = 3;
    /**
     * Read from config on every call, so a changed value applies to the next job that is started.
     */
    private static int maxBlocksPerTick() { return Config.PREFAB_CONFIG.maxBlocksPerTick.get(); }

    /**
     * Lower bound on the total job length in ticks, used even when very few blocks are placed.
     */
    private static final int MIN_JOB_TICKS = 60;

    /**
     * Number of ticks a position stays STRUCTURE_VOID before its real state is set. The same value
     * goes to clients in the animation packet, so the client animation and the server commit use
     * one delay.
     */
    private static final int BLOCK_PLACE_DELAY = 6;

    // ─── Pending world data ───────────────────────────────────────────

    public record PendingBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, @Nullable net.minecraft.nbt.CompoundTag nbt) {}

    /**
     * worldPos is an absolute position that replaces the Pos entry of nbt at spawn time, and
     * entityTypeId is parsed as a registry id.
     */
    public record PendingEntity(net.minecraft.world.phys.Vec3 worldPos, net.minecraft.nbt.CompoundTag nbt, String entityTypeId) {}

    // ─── Entry points ─────────────────────────────────────────────────

    public static void start(
            ServerLevel level,
            List<PendingBlock> blocks,
            @Nullable List<PendingEntity> entities,
            net.minecraft.world.entity.player.Player player,
            int soulCost,
            Runnable onComplete) {
        // Delegates with DEFAULT_PROCESS_INTERVAL, so blocks are placed in batches every third
        // tick.
        start(level, blocks, entities, player, soulCost, onComplete, DEFAULT_PROCESS_INTERVAL);
    }

    /**
     * processInterval must be positive, since it is a divisor below and in DeployJob. Zero throws
     * ArithmeticException. The blocks list is sorted in place, so it must be a mutable list.
     */
    public static void start(
            ServerLevel level,
            List<PendingBlock> blocks,
            @Nullable List<PendingEntity> entities,
            net.minecraft.world.entity.player.Player player,
            int soulCost,
            Runnable onComplete,
            int processInterval) {
        // An empty block list with entities still proceeds; the footprint then falls back to
        // zero coordinates and only the entities are spawned.
        if (blocks.isEmpty() && (entities == null || entities.isEmpty())) {
            // onComplete still runs when there is nothing to deploy, so callers receive the
            // callback on every early exit.
            onComplete.run();
            return;
        }

        // Sort by Y so blocks place in correct layer order
        blocks.sort(Comparator.comparingInt(b -> b.pos().m_123342_()));

        // ── Soul energy check and payment ────────────────────────────
        if (soulCost > 0 && !com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
            // The callback also runs here, so a failed payment still completes from the caller's
            // view, but nothing is spawned or placed.
            LOGGER.warn("[Deploy] Soul energy check failed inside MagicDeploymentManager (caller should have checked), cost={}", soulCost);
            onComplete.run();
            return;
        }

        if (soulCost > 0) {
            // Payment happens before any entity spawns or block changes. Nothing below refunds it
            // if a later step throws.
            com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper.consumeSoulEnergy(player, soulCost);
        }

        // ── Compute footprint AABB ────────────────────────────────────
        int minX = blocks.stream().mapToInt(b -> b.pos().m_123341_()).min().orElse(0);
        // The four streams are each a separate pass over the list. With an empty list they fall
        // back to 0, giving a one-block footprint at the origin column.
        int maxX = blocks.stream().mapToInt(b -> b.pos().m_123341_()).max().orElse(0);
        int minZ = blocks.stream().mapToInt(b -> b.pos().m_123343_()).min().orElse(0);
        int maxZ = blocks.stream().mapToInt(b -> b.pos().m_123343_()).max().orElse(0);

        // Because the list was just sorted by Y, index 0 holds the lowest layer, so origin sits at
        // the bottom corner of the footprint.
        BlockPos origin = new BlockPos(minX, blocks.isEmpty() ? 0 : blocks.get(0).pos().m_123342_(), minZ);
        // Sizes are inclusive counts. For example, minX 10 and maxX 14 give sizeX 5.
        int sizeX = maxX - minX + 1;
        int sizeZ = maxZ - minZ + 1;

        // ── Spawn MagicCircleEntity ───────────────────────────────────
        MagicCircleEntity magicCircle = new MagicCircleEntity(
                ModEntities.MAGIC_CIRCLE.get(), level
        );
        // The circle is centred on the footprint. With minX 10 and sizeX 5 its X is 12.5, the
        // middle of the span from 10 to 15.
        magicCircle.m_6034_(
                origin.m_123341_() + (double) sizeX / 2,
                origin.m_123342_(),
                origin.m_123343_() + (double) sizeZ / 2
        );
        // The circle receives the whole X and Z extent, so it covers every column that will
        // receive a block.
        magicCircle.setSize(sizeX, sizeZ);
        level.m_7967_(magicCircle);

        // ── Spawn StarSphereEntity ────────────────────────────────────
        StarSphereEntity starSphere = new StarSphereEntity(
                ModEntities.STAR_SPHERE.get(), level
        );
        // Set initial position and radius before adding to level
        int bMinY = origin.m_123342_();
        // The fallback bMinY + 1 applies only when the list is empty, which gives a height of 2 in
        // that case.
        int bMaxY = blocks.stream().mapToInt(b -> b.pos().m_123342_()).max().orElse(bMinY + 1);
        // The sphere radius is 1.5 times the largest extent. A 10×6 footprint that is 4 tall gives
        // max(10, 6, 4) × 1.5 = 15.
        float initialRadius = Math.max(sizeX, Math.max(sizeZ, bMaxY - bMinY + 1)) * 1.5f;

        // The centre is raised by half the radius, so a 15 radius puts the centre 7.5 above the
        // lowest layer.
        starSphere.m_6034_(
                origin.m_123341_() + (double) sizeX / 2,
                origin.m_123342_() + initialRadius * 0.5,
                origin.m_123343_() + (double) sizeZ / 2
        );
        starSphere.setRadius(initialRadius);
        level.m_7967_(starSphere);

        // ── Scale job duration based on block count ───────────────────
        int totalBlocks = blocks.size();
        // Use declared config target, converted from real ticks to our cycle count
        int targetCycles = Config.PREFAB_CONFIG.targetJobTicks.get() / processInterval;
        // At least 20 cycles, about 20 blocks per cycle, capped by the config target
        int processingCycles = Math.max(20, Math.min(targetCycles, (int) Math.ceil((double) totalBlocks / 20)));
        // Worked example with processInterval 3 and a target of 600 ticks: 1000 blocks give
        // targetCycles 200 and ceil(1000/20) = 50, so processingCycles = max(20, min(200, 50)) =
        // 50 and blocksPerTickCalc = 20, unless the config cap is lower. With only 10 blocks the
        // floor of 20 cycles wins, giving 1 block per cycle. The floor of 20 also wins when the
        // config target gives fewer than 20 cycles.
        int blocksPerTickCalc = Math.max(1, (int) Math.ceil((double) totalBlocks / processingCycles));
        int maxBPT = maxBlocksPerTick();
        if (blocksPerTickCalc > maxBPT) {
            blocksPerTickCalc = maxBPT;
        }
        // When the cap lowered the rate, this count grows. For example, 1000 blocks at a cap of 10
        // need 100 cycles instead of 50.
        int actualCycles = (int) Math.ceil((double) totalBlocks / blocksPerTickCalc);
        // Convert cycles to real ticks — total job runtime accounts for processInterval
        int totalJobTicks = Math.max(MIN_JOB_TICKS, actualCycles * processInterval);

        // Both entities receive the same job length that the DeployJob uses to derive its
        // placement rate.
        magicCircle.setTotalJobTicks(totalJobTicks);
        starSphere.setTotalJobTicks(totalJobTicks);

        // ── Register tick job ─────────────────────────────────────────
        DeployJob job = new DeployJob(
                level,
                new ArrayDeque<>(blocks),
                entities,
                origin,
                player,
                onComplete,
                starSphere,
                totalJobTicks,
                processInterval
        );
        // onServerTick is an @SubscribeEvent instance method, so registering this object
        // subscribes it. The job then runs until it unregisters itself on completion.
        MinecraftForge.EVENT_BUS.register(job);
    }

    // ─── Deploy job ─────────────────────────────────────────────────

    private static class DeployJob {
        /**
         * Holds all runtime state of a single deployment. Nothing is shared between jobs, so
         * several jobs can run in the same level at once.
         */
        private final ServerLevel level;
        /**
         * The Y-sorted queue built in start, consumed from the head in placement batches.
         */
        private final Queue<PendingBlock> pending;
        /**
         * Blocks currently shown as STRUCTURE_VOID, each waiting for its countdown to reach zero
         * before its real state is set.
         */
        private final Queue<ScheduledBlock> scheduled = new ArrayDeque<>();
        private final BlockPos origin;
        private final Runnable onComplete;
        private final net.minecraft.world.entity.player.Player player;
        private final StarSphereEntity starSphere;

        // Particle AoE state
        private final float centerX, centerZ;
        /**
         * Half the largest extent plus 0.5. It scales most ambient and completion particles below.
         */
        private final float radius;
        private final int minY, maxY;
        private final float buildingRadius;

        // Dynamic rate: how many blocks to place per tick
        private int blocksPerTick;

        // Tick counters
        private int tickCounter = 0;
        /**
         * Incremented every end-phase tick. It drives the every-other-tick smoke independently of
         * processInterval.
         */
        private int particleTick = 0;
        private int soundCounter = 0;
        /**
         * Y of the layer last announced. Since the queue is sorted ascending it only ever
         * increases.
         */
        private int currentLayerY;
        /**
         * Makes the opening burst, music choice and startup sounds happen on the first tick only.
         */
        private boolean effectSpawned = false;
        private boolean completed = false;

        private final int totalJobTicks;
        /**
         * Snapshot of every block taken before any polling. The completion sweep uses it after
         * pending is empty.
         */
        private final List<PendingBlock> allBlocks;
        /**
         * Only blocks whose real state was set successfully. These are the only blocks
         * finalizeBlock is run on.
         */
        private final List<PendingBlock> committedBlocks = new ArrayList<>();
        @Nullable private final List<PendingEntity> pendingEntities;
        private final int processInterval;

        DeployJob(ServerLevel level, Queue<PendingBlock> pending,
                  @Nullable List<PendingEntity> entities, BlockPos origin,
                  net.minecraft.world.entity.player.Player player, Runnable onComplete,
                  StarSphereEntity starSphere, int totalJobTicks) {
            // Delegates with DEFAULT_PROCESS_INTERVAL. start always calls the nine-argument form
            // directly.
            this(level, pending, entities, origin, player, onComplete, starSphere, totalJobTicks, DEFAULT_PROCESS_INTERVAL);
        }

        DeployJob(ServerLevel level, Queue<PendingBlock> pending,
                  @Nullable List<PendingEntity> entities, BlockPos origin,
                  net.minecraft.world.entity.player.Player player, Runnable onComplete,
                  StarSphereEntity starSphere, int totalJobTicks, int processInterval) {
            this.level = level;
            this.pending = pending;
            this.pendingEntities = entities;
            this.origin = origin;
            this.player = player;
            this.onComplete = onComplete;
            this.starSphere = starSphere;
            this.totalJobTicks = totalJobTicks;
            this.processInterval = processInterval;
            // Taken before anything is polled, so it contains the full set. List.copyOf rejects
            // null elements.
            this.allBlocks = List.copyOf(pending);

            // Compute particle AoE bounds
            int minX = pending.stream().mapToInt(b -> b.pos().m_123341_()).min().orElse(0);
            int maxX = pending.stream().mapToInt(b -> b.pos().m_123341_()).max().orElse(0);
            int minZ = pending.stream().mapToInt(b -> b.pos().m_123343_()).min().orElse(0);
            int maxZ = pending.stream().mapToInt(b -> b.pos().m_123343_()).max().orElse(0);
            int minY = pending.stream().mapToInt(b -> b.pos().m_123342_()).min().orElse(0);
            int maxY = pending.stream().mapToInt(b -> b.pos().m_123342_()).max().orElse(0);

            this.minY = minY;
            this.maxY = maxY;
            this.centerX = (minX + maxX) / 2.0f;
            this.centerZ = (minZ + maxZ) / 2.0f;
            this.radius = Math.max(maxX - minX, maxZ - minZ) * 0.75f + 1.0f;
            // Uses the span rather than the size, so a footprint 10 wide (span 9) gives 9 / 2 +
            // 0.5 = 5.0.
            this.buildingRadius = Math.max(maxX - minX, maxZ - minZ) / 2.0f + 0.5f;

            // Compute how many blocks to place per tick so all blocks are done
            // within totalJobTicks real ticks (accounting for processInterval)
            int total = pending.size();
            // Re-derives the rate from the job length that start computed. For 1000 blocks over
            // 150 ticks at interval 3, that is 50 cycles and ceil(1000/50) = 20 blocks per batch,
            // matching start.
            int processingCycles = totalJobTicks / processInterval;
            // The inner max keeps the divisor at 1 or more when totalJobTicks is smaller than
            // processInterval. An empty queue gives a rate of 1.
            this.blocksPerTick = Math.max(1, (int) Math.ceil((double) total / Math.max(processingCycles, 1)));
            // Hard cap from config
            int maxBPT = maxBlocksPerTick();
            if (this.blocksPerTick > maxBPT) {
                this.blocksPerTick = maxBPT;
            }

            PendingBlock firstBlock = pending.peek();
            // Starting at the first block's Y means the lowest layer never triggers the new-layer
            // effects. Only higher layers do.
            this.currentLayerY = firstBlock != null ? firstBlock.pos().m_123342_() : minY;
        }

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // ServerTickEvent fires in both the start and end phases. Filtering to END keeps the
            // work to one pass per server tick.
            if (event.phase != TickEvent.Phase.END) return;

            // Process scheduled blocks every tick regardless of processInterval
            finishScheduledBlocks();

            particleTick++;
            int tick = particleTick;
            int yBase = origin.m_123342_();

            // ── 1. Initial burst of particles and effects ────────────
            if (!effectSpawned) {
                // Set at once, so the burst below runs exactly once.
                effectSpawned = true;

                // AoE particle centered on the building footprint
                level.m_8767_(new AoEParticleOption(0.5f, 0.06f * buildingRadius, buildingRadius * 1.2f, Math.max(80, totalJobTicks)),
                        centerX, yBase + 0.1, centerZ, 0, 0, 0, 0, 0);

                // God rays around the footprint
                double godRayRadius = buildingRadius * 0.8;
                for (int i = 0; i < 4; i++) {
                    // The angles are 45°, 135°, 225° and 315°, which places the four rays on the
                    // diagonals of the footprint.
                    double angle = i * Math.PI / 2 + Math.PI / 4;
                    double x = centerX + Math.cos(angle) * godRayRadius;
                    double z = centerZ + Math.sin(angle) * godRayRadius;
                    level.m_8767_(ModParticleTypes.GOD_RAY.get(), x, yBase, z, 1, 0, 0, 0, 0);
                }

                // Startup sounds
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                        ModSounds.RUMBLE.get(), SoundSource.BLOCKS, 1.2f, 0.9f);
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                        ModSounds.VOID_TOUCHED_LOOP.get(), SoundSource.BLOCKS, 0.75f, 1.0f);

                // ── Piano job music: randomized by duration ──
                int durationSec = totalJobTicks / 20;
                // The job assumes the deploying player is a ServerPlayer, since the music packets
                // need one.
                net.minecraft.server.level.ServerPlayer serverPlayer = (net.minecraft.server.level.ServerPlayer) player;
                if (durationSec > 40) {
                    // The level's random source picks one of the two tracks for the looping case.
                    boolean pickPiano1 = level.f_46441_.m_188499_();
                    PacketStartJobMusic.sendLoop(serverPlayer,
                            pickPiano1 ? ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianoloop_1")
                                    : ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianoloop_2"));
                } else if (durationSec >= 20) {
                    boolean pickPiano1 = level.f_46441_.m_188499_();
                    PacketStartJobMusic.sendOneShot(serverPlayer,
                            pickPiano1 ? ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianosolo_1")
                                    : ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianosolo_2"));
                } else {
                    // Short job: 2/3 chance of playing music
                    int pick = level.f_46441_.m_188503_(3);
                    // A pick of 0 out of 0–2 plays nothing, 1 plays the flute track and 2 plays
                    // the passage.
                    if (pick != 0) {
                        PacketStartJobMusic.sendOneShot(serverPlayer,
                                pick == 1 ? ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_whisper_flute")
                                        : ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_piano_passage"));
                    }
                }
            }

            // ── 2. Continuous Layered Effects ─────────────────────────

            // A. Inner Magic Smoke (rising)
            if (tick % 2 == 0) {
                // Four puffs every other tick, at random angles and distances within
                // buildingRadius of the centre.
                for (int i = 0; i < 4; i++) {
                    double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                    double distance = buildingRadius * level.f_46441_.m_188500_();
                    level.m_8767_(new MagicSmokeParticleOption(0xCC55FF, 0x5A32A3, 40, 0.3f, -0.05f),
                            centerX + Math.cos(angle) * distance,
                            yBase + level.f_46441_.m_188500_() * 0.5,
                            centerZ + Math.sin(angle) * distance,
                            0, 0, 0, 0, 0);
                }
            }

            // C. Periodic, Layer-Triggered Effects

            // Detect when a new layer starts and trigger a dramatic event
            PendingBlock nextBlock = pending.peek();
            // Layer effects are tied to the next block to be placed. They fire once per higher Y,
            // on the first tick the queue head reaches it, even between placement batches.
            if (nextBlock != null && nextBlock.pos().m_123342_() > currentLayerY) {
                currentLayerY = nextBlock.pos().m_123342_();

                // Rising circle at the new layer
                level.m_8767_(new RisingCircleParticleOption(0),
                        centerX, currentLayerY + 0.1, centerZ, 0, 0, 0, 0, 0);

                // Shockwave across the new layer
                level.m_8767_(new ShockwaveParticleOption(0.9f, 0.2f, 0.8f, 0.5f, buildingRadius, 0, 30, true),
                        centerX, currentLayerY, centerZ, 0, 0, 0, 0, 0);

                // Audio event for new layer
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                        ModSounds.WALL_ERUPT.get(), SoundSource.BLOCKS, 0.75f, 1.0f);

                // Random impact sound (50% chance)
                if (level.f_46441_.m_188501_() < 0.5f) {
                    level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                            ModSounds.OBSIDIAN_CLAYMORE_SMASH.get(), SoundSource.BLOCKS,
                            0.7f, 0.8f + level.f_46441_.m_188501_() * 0.2f);
                }
            }

            // --- Block Placement Logic ---
            tickCounter++;
            // Everything above runs every tick. Placement and the completion check run only when
            // tickCounter is a multiple of processInterval, which is 3, 6, 9 and so on for
            // interval 3.
            if (tickCounter % processInterval != 0) return;

            // ── 3. Block placement ───────────────────────────────────
            for (int i = 0; i < blocksPerTick && !pending.isEmpty(); i++) {
                // The isEmpty guard ensures poll never returns null here, and the last batch may
                // be smaller than blocksPerTick.
                place(pending.poll());
            }

            // ── 4. Completion ────────────────────────────────────────
            if (!completed && pending.isEmpty() && scheduled.isEmpty()) {
                completed = true;

                // Safety net: clean any remaining STRUCTURE_VOID
                for (PendingBlock b : allBlocks) {
                    // Any position still holding STRUCTURE_VOID, for example one whose commit
                    // failed, is set to its intended state here. This sets the state only: its NBT
                    // is not restored and it is not in committedBlocks.
                    if (level.m_8055_(b.pos()).m_60713_(Blocks.f_50454_)) {
                        LOGGER.warn("[Deploy] Cleaning orphaned STRUCTURE_VOID at {}", b.pos());
                        level.m_7731_(b.pos(), b.state(), 18);
                    }
                }

                // Finalizing waits until every block is in place, so neighbour-shape updates see
                // the finished structure, not a partly built one.
                for (PendingBlock block : committedBlocks) {
                    finalizeBlock(block);
                }

                // Spawn entities
                if (pendingEntities != null) {
                    // Entities are spawned only after the blocks are finalized, so they appear in
                    // the completed structure.
                    for (PendingEntity pe : pendingEntities) {
                        spawnEntity(pe);
                    }
                }

                // ── Dramatic completion effects ──────────────────────
                net.minecraft.server.level.ServerPlayer serverPlayer = (net.minecraft.server.level.ServerPlayer) player;
                PacketStopJobMusic.sendFadeOut(serverPlayer);
                spawnCompletionEffects();

                // Start shrinking the sphere
                starSphere.startShrink();


                // The callback runs before unregistering. Since completed is already set, a
                // re-entrant tick would not repeat this block.
                onComplete.run();
                MinecraftForge.EVENT_BUS.unregister(this);
            }
        }

        /**
         * Plays the closing sound and particles once at the base of the footprint. The burst
         * positions use sqrt on a uniform random value, which spreads points evenly over the disc
         * area rather than bunching them at the centre.
         */
        private void spawnCompletionEffects() {
            // Combination of SLAM + SHOCKWAVE

            // Slam effect
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                    ModSounds.THUNDER_STRIKE_FAST.get(), SoundSource.BLOCKS, 1.5f, 1.0f);

            level.m_8767_(new SlamParticleOption(0.9f, 0.2f, 0.8f, buildingRadius * 1.5f, 30),
                    centerX, origin.m_123342_() + 0.5, centerZ, 0, 0, 0, 0, 0);

            // Shockwave effect
            level.m_8767_(new ShockwaveParticleOption(0.9f, 0.2f, 0.8f, buildingRadius * 0.5f, buildingRadius * 2.0f, 0, 40, true),
                    centerX, origin.m_123342_() + 0.1, centerZ, 0, 0, 0, 0, 0);

            // Summon particle burst
            for (int i = 0; i < 30; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double dist = buildingRadius * Math.sqrt(level.f_46441_.m_188500_());
                level.m_8767_(ModParticleTypes.SUMMON.get(),
                        centerX + Math.cos(angle) * dist,
                        origin.m_123342_() + level.f_46441_.m_188500_() * 0.5,
                        centerZ + Math.sin(angle) * dist,
                        1, 0.0, 0.3 + level.f_46441_.m_188500_() * 0.5, 0.0, 0.1);
            }

            // Finishing smoke trails
            for (int i = 0; i < 10; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double distance = buildingRadius * level.f_46441_.m_188500_();
                level.m_8767_(new MagicSmokeParticleOption(0xCC55FF, 0x5A32A3, 60, 0.5f, -0.05f),
                        centerX + Math.cos(angle) * distance,
                        origin.m_123342_() + level.f_46441_.m_188500_() * 0.5,
                        centerZ + Math.sin(angle) * distance,
                        0, 0, 0, 0, 0);
            }

            // Rising spirals across the building height
            for (int i = 0; i < 20; i++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double dist = buildingRadius * (0.3 + level.f_46441_.m_188500_() * 0.7);
                level.m_8767_(ModParticleTypes.RISING_SPIRAL.get(),
                        centerX + Math.cos(angle) * dist,
                        origin.m_123342_() + level.f_46441_.m_188500_() * (maxY - minY + 1),
                        centerZ + Math.sin(angle) * dist,
                        1, 0, 0, 0, 0);
            }
        }

        /** Process scheduled blocks every tick: decrement timer, activate ready blocks + linked neighbors. */
        private void finishScheduledBlocks() {
            // Decrement all timers
            List<ScheduledBlock> ready = new ArrayList<>();
            // The size is fixed before the loop, so entries re-offered during this pass are not
            // seen again in it. Each entry is decremented once per tick.
            int size = scheduled.size();
            for (int i = 0; i < size; i++) {
                ScheduledBlock sb = scheduled.poll();
                if (sb == null) continue;
                sb.ticksLeft--;
                if (sb.ticksLeft <= 0) {
                    ready.add(sb);
                } else {
                    scheduled.offer(sb);
                }
            }

            // BFS linking: activate adjacent scheduled blocks of the same block type as each ready block
            if (!ready.isEmpty() && !scheduled.isEmpty()) {
                // Build a map of scheduled blocks by position for O(1) lookup
                Map<BlockPos, ScheduledBlock> schedMap = new HashMap<>();
                for (ScheduledBlock sb : scheduled) {
                    schedMap.put(sb.block.pos(), sb);
                }

                // BFS from each ready block to all neighbors sharing the same Block
                for (int i = 0; i < ready.size(); i++) {
                    ScheduledBlock sb = ready.get(i);
                    Block block = sb.block.state().m_60734_();
                    BlockPos pos = sb.block.pos();
                    for (Direction dir : Direction.values()) {
                        BlockPos neighborPos = pos.m_121945_(dir);
                        ScheduledBlock neighbor = schedMap.get(neighborPos);
                        if (neighbor == null) continue;
                        if (neighbor.block.state().m_60734_() != block) continue;
                        // Add to ready, remove from schedMap so it's only activated once
                        schedMap.remove(neighborPos);
                        ready.add(neighbor);
                    }
                }

                // Rebuild scheduled queue without the activated blocks
                scheduled.clear();
                scheduled.addAll(schedMap.values());
            }

            // Commit all ready blocks
            for (ScheduledBlock sb : ready) {
                commitBlock(sb.block);
            }
        }

        /**
         * Starts one block's two-phase placement. The old block entity is emptied, the spot is
         * filled with STRUCTURE_VOID with effects, and the real state is queued for
         * BLOCK_PLACE_DELAY ticks later.
         */
        private void place(PendingBlock block) {
            // Clear inventory and remove old block entity
            BlockEntity oldBe = level.m_7702_(block.pos());
            if (oldBe != null) {
                // Extracts everything from every slot without simulation, then Clearable clears
                // the rest of the block entity's content before the spot is overwritten.
                oldBe.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                    for (int i = 0; i < handler.getSlots(); i++) {
                        handler.extractItem(i, Integer.MAX_VALUE, false);
                    }
                });
                Clearable.m_18908_(oldBe);
            }

            // Phase 1: Place STRUCTURE_VOID as deploying frame
            level.m_7731_(block.pos(), Blocks.f_50454_.m_49966_(), 20);

            // Send deploy animation packet to nearby players
            PacketDistributor.PacketTarget target = PacketDistributor.NEAR.with(() ->
                    new PacketDistributor.TargetPoint(
                            block.pos().m_123341_(), block.pos().m_123342_(), block.pos().m_123343_(),
                            64.0, level.m_46472_()));
            // Sent to players within 64 blocks in this dimension. The packet carries the position,
            // the numeric id of the target state, and the same delay used for the commit.
            com.renvivel.goeticlegacy.network.ModNetwork.INSTANCE.send(target,
                    new com.renvivel.goeticlegacy.network.prefab.PacketBlockPlaceAnimation(
                            block.pos(), net.minecraft.world.level.block.Block.m_49956_(block.state()), BLOCK_PLACE_DELAY));

            // Summon particles at block center
            level.m_8767_(ModParticleTypes.SUMMON.get(),
                    block.pos().m_123341_() + 0.5, block.pos().m_123342_() + 0.5, block.pos().m_123343_() + 0.5,
                    1, 0.2, 0.2, 0.2, 0.01);

            // Debris sound (1/3 chance)
            if (level.f_46441_.m_188501_() < 0.33f) {
                level.m_6263_(null,
                        block.pos().m_123341_() + 0.5, block.pos().m_123342_() + 0.5, block.pos().m_123343_() + 0.5,
                        ModSounds.DIRT_DEBRIS.get(), SoundSource.BLOCKS,
                        0.4f, 1.0f + level.f_46441_.m_188501_() * 0.2f);
            }

            // Radiance sound (rare, 5% chance)
            if (level.f_46441_.m_188501_() < 0.05f) {
                level.m_6263_(null,
                        block.pos().m_123341_() + 0.5, block.pos().m_123342_() + 0.5, block.pos().m_123343_() + 0.5,
                        ModSounds.RADIANCE_WAVE.get(), SoundSource.BLOCKS,
                        0.45f, 0.9f + level.f_46441_.m_188501_() * 0.3f);
            }

            // Magic smoke at the placed block
            level.m_8767_(new MagicSmokeParticleOption(0xCC55FF, 0x5A32A3, 30, 0.2f, -0.05f),
                    block.pos().m_123341_() + 0.5, block.pos().m_123342_() + 0.3, block.pos().m_123343_() + 0.5,
                    0, 0, 0, 0, 0);

            // Schedule commit after delay
            scheduled.offer(new ScheduledBlock(block, BLOCK_PLACE_DELAY));
        }

        /**
         * Returns false when the state cannot be set. The block is then left out of
         * committedBlocks and stays STRUCTURE_VOID until the completion sweep.
         */
        private boolean commitBlock(PendingBlock block) {
            // Phase 2: Replace STRUCTURE_VOID with real block
            if (!level.m_7731_(block.pos(), block.state(), 18)) {
                return false;
            }

            // Restore block entity NBT
            if (block.nbt() != null) {
                BlockEntity be = level.m_7702_(block.pos());
                if (be != null) {
                    // The stored tag is copied so the PendingBlock keeps its original. x, y and z
                    // are overwritten so the block entity loads at its new position, not where it
                    // was captured.
                    CompoundTag nbtCopy = block.nbt().m_6426_();
                    nbtCopy.m_128405_("x", block.pos().m_123341_());
                    nbtCopy.m_128405_("y", block.pos().m_123342_());
                    nbtCopy.m_128405_("z", block.pos().m_123343_());
                    be.m_142466_(nbtCopy);
                    // The block entity is marked changed after loading, so the restored data is
                    // treated as modified.
                    be.m_6596_();
                }
            }

            // Ground-level shockwave when block lands
            level.m_8767_(new ShockwaveParticleOption(0.9f, 0.2f, 0.8f, 0.1f, 0.6f, 0, 12, true),
                    block.pos().m_123341_() + 0.5, block.pos().m_123342_() + 0.05, block.pos().m_123343_() + 0.5,
                    0, 0, 0, 0, 0);

            committedBlocks.add(block);
            return true;
        }

        /**
         * Runs for committed blocks only, and only at completion. The placement hook receives air
         * as the old state, neighbours are notified, and the state is then reshaped from its
         * now-complete surroundings.
         */
        private void finalizeBlock(PendingBlock block) {
            // Run placement logic, notify neighbors and update shape from neighbors
            block.state().m_60734_().m_6807_(block.state(), level, block.pos(),
                    Blocks.f_50016_.m_49966_(), false);
            level.m_6289_(block.pos(), block.state().m_60734_());
            var updatedState = net.minecraft.world.level.block.Block.m_49931_(block.state(), level, block.pos());
            // This is a reference comparison, so the block is written again only when reshaping
            // produced a different state instance.
            if (updatedState != block.state()) {
                level.m_7731_(block.pos(), updatedState, 18);
            }
        }

        /**
         * Each entity is spawned on its own. A failure is logged and skipped, so the remaining
         * entities still spawn.
         */
        private void spawnEntity(PendingEntity entity) {
            try {
                // An id that fails to parse throws inside the try block and is caught below. A
                // valid but unregistered id yields an empty result and logs a warning instead.
                var entityType = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_6612_(
                        new net.minecraft.resources.ResourceLocation(entity.entityTypeId));
                if (entityType.isEmpty()) {
                    LOGGER.warn("[Deploy] Unknown entity type: {}", entity.entityTypeId);
                    return;
                }
                var newEntity = entityType.get().m_20615_(level);
                if (newEntity == null) return;

                // The stored tag is copied, and its Pos is replaced with worldPos, so the entity
                // loads at the deploy location regardless of the position it was saved with.
                CompoundTag nbtCopy = entity.nbt.m_6426_();
                nbtCopy.m_128365_("Pos", com.renvivel.goeticlegacy.common.structure.WorldSnapshotHelper.newDoubleList(
                        entity.worldPos.f_82479_, entity.worldPos.f_82480_, entity.worldPos.f_82481_));
                newEntity.m_20258_(nbtCopy);
                level.m_7967_(newEntity);
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace.
                LOGGER.error("[Deploy] Failed to spawn entity {}: {}", entity.entityTypeId, e.getMessage());
            }
        }

        private static class ScheduledBlock {
            final PendingBlock block;
            /**
             * Decremented once per tick by finishScheduledBlocks. The block becomes ready at zero
             * or below, or earlier when a same-type neighbour becomes ready.
             */
            int ticksLeft;

            ScheduledBlock(PendingBlock block, int ticks) {
                this.block = block;
                this.ticksLeft = ticks;
            }
        }
    }

}
