package com.renvivel.goeticlegacy.common.prefab.structure;

import com.Polarice3.Goety.client.particles.AoEParticleOption;
import com.Polarice3.Goety.client.particles.ModParticleTypes;
import com.Polarice3.Goety.client.particles.RisingCircleParticleOption;
import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.entity.MagicCircleEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketBlockPlaceAnimation;
import com.renvivel.goeticlegacy.network.prefab.PacketStartJobMusic;
import com.renvivel.goeticlegacy.network.prefab.PacketStopJobMusic;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives animated structure deployment: places structure_void placeholders, swaps in the
 * real blocks after a short delay, applies block entity NBT, spawns the magic circle and
 * star sphere effects, plays job music and spawns the stored entities at the end.
 */
public class MagicDeploymentManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MagicDeploymentManager.class);

    public record PendingBlock(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {}

    public record PendingEntity(Vec3 worldPos, CompoundTag nbt, String entityTypeId) {}

    /**
     * Starts an animated deployment job using sensible defaults.
     * Delegates to the full overload: {@code DEFAULT_PROCESS_INTERVAL} ticks between waves
     * and a speed multiplier of 1.0x.
     *
     * @param level       the server world
     * @param blocks      the ordered list of blocks to place
     * @param entities    entities to spawn after all blocks are placed
     * @param player      the player who triggered the deployment
     * @param onComplete  callback run after all blocks are placed
     */
    public static void start(ServerLevel level, List<PendingBlock> blocks,
                             @Nullable java.util.List<PendingEntity> entities,
                             Player player, int soulCost, Runnable onComplete) {
        start(level, blocks, entities, player, soulCost, onComplete, DEFAULT_PROCESS_INTERVAL);
    }

    /**
     * Starts an animated deployment job with a custom tick interval; defaults to 1.0x speed.
     *
     * @param level           the server world
     * @param blocks          the ordered list of blocks to place
     * @param entities        entities to spawn after all blocks are placed
     * @param player          the player who triggered the deployment
     * @param onComplete      callback run after all blocks are placed
     * @param processInterval how many ticks between placement waves
     */
    public static void start(ServerLevel level, List<PendingBlock> blocks,
                             @Nullable java.util.List<PendingEntity> entities,
                             Player player, int soulCost, Runnable onComplete,
                             int processInterval) {
        start(level, blocks, entities, player, soulCost, onComplete, processInterval, 1.0f);
    }

    /**
     * Full entry point: validates soul energy, sorts blocks bottom-up, calculates job duration,
     * spawns the {@link MagicCircleEntity} and {@link StarSphereEntity} visual effects, and
     * registers the {@link DeployJob} on {@link MinecraftForge#EVENT_BUS} for server ticking.
     *
     * @param level           the server world
     * @param blocks          the ordered list of blocks to place
     * @param entities        entities to spawn after all blocks are placed
     * @param player          the player who triggered the deployment
     * @param onComplete      callback run after all blocks are placed
     * @param processInterval how many ticks between placement waves
     * @param speedMultiplier scales placement speed; values above 1 accelerate, negative = maximum speed, otherwise normal
     */
    public static void start(ServerLevel level, List<PendingBlock> blocks,
                             @Nullable java.util.List<PendingEntity> entities,
                             Player player, int soulCost, Runnable onComplete,
                             int processInterval, float speedMultiplier) {
        // With no blocks and no entities the job is skipped and onComplete still runs, so callers
        // always get their callback. With no blocks but some entities, the footprint falls back to
        // zero coordinates and only the entities are spawned.
        if (blocks.isEmpty() && (entities == null || entities.isEmpty())) {
            onComplete.run();
            return;
        }

        // Sorting ascending by Y means blocks.get(0) is the lowest block, so origin and bMinY
        // below use the bottom layer; it also makes placement run layer by layer upward. This
        // sorts the caller's list in place.
        blocks.sort(Comparator.comparingInt(b -> b.pos().m_123342_()));

        // Re-verify soul energy before committing
        if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
            LOGGER.warn("[Deploy] Soul energy check failed inside MagicDeploymentManager (caller should have checked), cost={}", soulCost);
            onComplete.run();
            return;
        }
        if (soulCost > 0) {
            GoetySoulEnergyHelper.consumeSoulEnergy(player, soulCost);
        }

        int minX = blocks.stream().mapToInt(b -> b.pos().m_123341_()).min().orElse(0);
        int maxX = blocks.stream().mapToInt(b -> b.pos().m_123341_()).max().orElse(0);
        int minZ = blocks.stream().mapToInt(b -> b.pos().m_123343_()).min().orElse(0);
        int maxZ = blocks.stream().mapToInt(b -> b.pos().m_123343_()).max().orElse(0);
        // The origin takes its X and Z from the footprint minimum and its Y from the lowest block,
        // so it need not be a position that holds a block.
        BlockPos origin = new BlockPos(minX, blocks.isEmpty() ? 0 : blocks.get(0).pos().m_123342_(), minZ);
        int sizeX = maxX - minX + 1;
        int sizeZ = maxZ - minZ + 1;

        MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        // The circle is centred on the footprint. Example: minX = 10 and sizeX = 5 gives x = 12.5,
        // the middle of blocks 10 to 14.
        circle.m_6034_(origin.m_123341_() + sizeX / 2.0, origin.m_123342_(), origin.m_123343_() + sizeZ / 2.0);
        circle.setSize(sizeX, sizeZ);
        level.m_7967_(circle);

        StarSphereEntity sphere = new StarSphereEntity(ModEntities.STAR_SPHERE.get(), level);

        int bMinY = origin.m_123342_();
        int bMaxY = blocks.stream().mapToInt(b -> b.pos().m_123342_()).max().orElse(bMinY + 1);

        float maxHorizontal = Math.max(sizeX, sizeZ);
        // maxDim is the largest extent over X, Z and height. Example: a footprint of 7×5 that is
        // 12 blocks tall gives maxDim 12 and sphereRadius 18.
        float maxDim = Math.max(maxHorizontal, (float)(bMaxY - bMinY + 1));

        // Sphere is slightly larger: covers full X,Y,Z volume
        float sphereRadius = maxDim * 1.5f;

        sphere.m_6034_(origin.m_123341_() + sizeX / 2.0,
                origin.m_123342_() + sphereRadius * 0.5,
                origin.m_123343_() + sizeZ / 2.0);

        sphere.setRadius(sphereRadius);
        level.m_7967_(sphere);

        // --- Job duration = targetJobTicks: speed multiplier on top ---
        int totalBlocks = blocks.size();
        int maxBPT = maxBlocksPerTick();
        // Base: target duration / process interval cycles, floored at 20 cycles
        int targetCycles = Config.PREFAB_CONFIG.targetJobTicks.get() / processInterval;
        // Example: with targetJobTicks 600 and interval 3, targetCycles is 200. For 1000 blocks,
        // ceil(1000/20) is 50, so there are 50 cycles and 20 blocks per cycle. Small jobs are
        // floored at 20 cycles. This divides by processInterval, so an interval of 0 throws.
        int processingCycles = Math.max(20, Math.min(targetCycles, (int) Math.ceil(totalBlocks / 20.0)));
        int blocksPerTickCalc = Math.max(1, (int) Math.ceil((double) totalBlocks / processingCycles));
        // Negative: as fast as the config allows
        if (speedMultiplier < 0.0f) {
            blocksPerTickCalc = maxBPT;
        } else if (speedMultiplier > 1.0f) {
            // Only multipliers above 1 speed things up. Values from 0 to 1 leave the rate
            // unchanged, so this can't slow a job down.
            blocksPerTickCalc = (int) Math.ceil(blocksPerTickCalc * speedMultiplier);
        }
        // Safety: never exceed maxBlocksPerTick config
        if (blocksPerTickCalc > maxBPT) blocksPerTickCalc = maxBPT;
        // Total job ticks = cycles × processInterval, minimum 3 seconds
        int actualCycles = (int) Math.ceil((double) totalBlocks / blocksPerTickCalc);
        // The minimum is MIN_JOB_TICKS (60 ticks). The circle, the sphere and the
        // job all read this total, which keeps their animations in step with each other.
        int totalJobTicks = Math.max(MIN_JOB_TICKS, actualCycles * processInterval);
        // -----------------------------------------

        circle.setTotalJobTicks(totalJobTicks);
        sphere.setTotalJobTicks(totalJobTicks);

        // The queue is a copy of the list as sorted, so the order is bottom-up. The job
        // unregisters itself once it has placed everything.
        MinecraftForge.EVENT_BUS.register(new DeployJob(level, new ArrayDeque<>(blocks), entities,
                origin, player, onComplete, sphere, totalJobTicks, processInterval, speedMultiplier));
    }

    /**
     * Starts a job for a single chunk of a chunked deployment.
     *
     * Each chunk gets its own StarSphereEntity (translucent boundary around its block region)
     * and its own jobTicks timer, but all chunks share the same sharedAllPositions list,
     * so the orphan-void cleanup covers every chunk's positions.
     *
     * Unlike start(), this does NOT spawn a MagicCircleEntity and does not charge soul energy.
     *
     * @param level                  the server world
     * @param blocks                 blocks for this chunk only
     * @param entities               entities to spawn when this chunk finishes
     * @param player                 the player (for sounds and music)
     * @param onComplete             callback after all sub-waves of this chunk finish
     * @param processInterval        ticks between placement waves
     * @param speedMultiplier        overclock
     * @param sharedAllPositions     shared list accumulating ALL block positions across chunks
     * @param sharedCommittedPositions committed-position list of the chunked deployment (not read by the job)
     */
    public static void startChunk(ServerLevel level, List<PendingBlock> blocks,
                                   @Nullable java.util.List<PendingEntity> entities,
                                   Player player, Runnable onComplete,
                                   int processInterval, float speedMultiplier,
                                   List<BlockPos> sharedAllPositions,
                                   List<BlockPos> sharedCommittedPositions) {
        if (blocks.isEmpty() && (entities == null || entities.isEmpty())) {
            onComplete.run();
            return;
        }

        blocks.sort(Comparator.comparingInt(b -> b.pos().m_123342_()));

        int minX = blocks.stream().mapToInt(b -> b.pos().m_123341_()).min().orElse(0);
        int maxX = blocks.stream().mapToInt(b -> b.pos().m_123341_()).max().orElse(0);
        int minZ = blocks.stream().mapToInt(b -> b.pos().m_123343_()).min().orElse(0);
        int maxZ = blocks.stream().mapToInt(b -> b.pos().m_123343_()).max().orElse(0);
        BlockPos origin = new BlockPos(minX, blocks.isEmpty() ? 0 : blocks.get(0).pos().m_123342_(), minZ);
        int sizeX = maxX - minX + 1;
        int sizeZ = maxZ - minZ + 1;

        int totalBlocks = blocks.size();
        int maxBPT = maxBlocksPerTick();
        int targetCycles = Config.PREFAB_CONFIG.targetJobTicks.get() / processInterval;
        int processingCycles = Math.max(20, Math.min(targetCycles, (int) Math.ceil(totalBlocks / 20.0)));
        int blocksPerTickCalc = Math.max(1, (int) Math.ceil((double) totalBlocks / processingCycles));
        if (speedMultiplier < 0.0f) {
            blocksPerTickCalc = maxBPT;
        } else if (speedMultiplier > 1.0f) {
            blocksPerTickCalc = (int) Math.ceil(blocksPerTickCalc * speedMultiplier);
        }
        if (blocksPerTickCalc > maxBPT) blocksPerTickCalc = maxBPT;
        int actualCycles = (int) Math.ceil((double) totalBlocks / blocksPerTickCalc);
        int totalJobTicks = Math.max(MIN_JOB_TICKS, actualCycles * processInterval);

        // Sphere covers this chunk's block bounds
        StarSphereEntity sphere = new StarSphereEntity(ModEntities.STAR_SPHERE.get(), level);
        int bMinY = origin.m_123342_();
        int bMaxY = blocks.stream().mapToInt(b -> b.pos().m_123342_()).max().orElse(bMinY + 1);
        // The chunk sphere uses a 1.2 factor where start() uses 1.5. Example: a chunk 16 wide, 16
        // deep and 10 tall gives a radius of 19.2.
        float sphereRadius = Math.max(sizeX, Math.max(sizeZ, bMaxY - bMinY + 1)) * 1.2f;
        sphere.m_6034_(origin.m_123341_() + sizeX / 2.0,
                origin.m_123342_() + sphereRadius * 0.5,
                origin.m_123343_() + sizeZ / 2.0);
        sphere.setRadius(sphereRadius);
        sphere.setTotalJobTicks(totalJobTicks);
        level.m_7967_(sphere);

        MinecraftForge.EVENT_BUS.register(new DeployJob(level, new ArrayDeque<>(blocks), entities,
                origin, player, onComplete, sphere, totalJobTicks, processInterval,
                speedMultiplier, sharedAllPositions, sharedCommittedPositions));
    }

    /**
     * Internal job driver registered on the Forge event bus for the duration of a single deployment.
     * On each {@link net.minecraftforge.event.TickEvent.ServerTickEvent} it:
     * <ol>
     *   <li>Completes pending block animations via the deferred-materialization queue.</li>
     *   <li>Spawns visual particles and ambient sounds at the appropriate intervals.</li>
     *   <li>Places up to {@code blocksPerTick} blocks every {@code processInterval} ticks.</li>
     *   <li>Once all blocks are placed and committed, clears leftover STRUCTURE_VOID blocks,
     *       finalizes committed blocks, spawns entities, triggers completion effects,
     *       shrinks the sphere, runs the completion callback, and unregisters itself
     *       from the event bus.</li>
     * </ol>
     */
    private static class DeployJob {
        private static final int BLOCK_PLACE_DELAY = 6;

        private final ServerLevel level;
        private final Queue<PendingBlock> pending;
        private final java.util.Queue<ScheduledBlock> scheduled = new ArrayDeque<>();
        private final BlockPos origin;
        private final Runnable onComplete;
        private final Player player;
        private final StarSphereEntity sphere;
        private final float centerX, centerZ, radius;
        private final int minY, maxY;
        private final float buildingRadius;
        private int blocksPerTick;
        private int tickCounter = 0;
        private int particleTick = 0;
        private int soundCounter = 0;
        private int currentLayerY;
        private boolean effectSpawned = false;
        private boolean completed = false;
        private final int totalJobTicks;
        // All block positions in this job — basis for orphan cleanup
        private final List<BlockPos> allPositions;
        // Positions committed by this job; finalized on completion
        private final List<BlockPos> committedPositions = new ArrayList<>();
        @Nullable private final java.util.List<PendingEntity> pendingEntities;
        /** How many server ticks to wait before placing the next wave. */
        private final int processInterval;
        /** Multiplier applied on top of the base blocksPerTick (1.0 = normal, 2.0 = double, etc.). */
        private final float speedMultiplier;

        DeployJob(ServerLevel level, Queue<PendingBlock> pending,
                  @Nullable java.util.List<PendingEntity> entities,
                  BlockPos origin, Player player, Runnable onComplete,
                  StarSphereEntity sphere, int totalJobTicks) {
            this(level, pending, entities, origin, player, onComplete, sphere, totalJobTicks,
                    DEFAULT_PROCESS_INTERVAL, 1.0f);
        }

        DeployJob(ServerLevel level, Queue<PendingBlock> pending,
                  @Nullable java.util.List<PendingEntity> entities,
                  BlockPos origin, Player player, Runnable onComplete,
                  StarSphereEntity sphere, int totalJobTicks,
                  int processInterval, float speedMultiplier) {
            this.level = level;
            this.pending = pending;
            this.pendingEntities = entities;
            this.origin = origin;
            this.player = player;
            this.onComplete = onComplete;
            this.sphere = sphere;
            this.totalJobTicks = totalJobTicks;
            this.processInterval = processInterval;
            this.speedMultiplier = speedMultiplier;
            // Capture all positions before any block is placed
            this.allPositions = pending.stream().map(PendingBlock::pos).collect(Collectors.toList());
            // Recalculate blocksPerTick from the final job duration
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
            // radius is stored but never read inside this class. buildingRadius is half of the
            // larger horizontal span plus 0.5, and it scales every particle effect.
            this.radius = Math.max(maxX - minX, maxZ - minZ) * 0.75f + 1.0f;
            this.buildingRadius = Math.max(maxX - minX, maxZ - minZ) / 2.0f + 0.5f;
            int total = pending.size();
            int maxBPT = maxBlocksPerTick();
            // processInterval ticks per cycle => fewer cycles per second => need more blocks per cycle
            int processingCycles = totalJobTicks / processInterval;
            this.blocksPerTick = Math.max(1, (int) Math.ceil((double) total / Math.max(processingCycles, 1)));
            // Negative: as fast as the config allows
            if (speedMultiplier < 0.0f) {
                this.blocksPerTick = maxBPT;
            } else if (speedMultiplier > 1.0f) {
                this.blocksPerTick = (int) Math.ceil(this.blocksPerTick * speedMultiplier);
            }
            if (this.blocksPerTick > maxBPT) this.blocksPerTick = maxBPT;

            PendingBlock first = pending.peek();
            this.currentLayerY = first != null ? first.pos().m_123342_() : minY;
        }

        /**
         * Chunked-mode constructor: adds this chunk's positions to the caller-supplied
         * allPositions list (shared across chunks) so orphan-void cleanup covers the
         * whole structure. Also accepts a custom processInterval and speedMultiplier.
         */
        DeployJob(ServerLevel level, Queue<PendingBlock> pending,
                  @Nullable java.util.List<PendingEntity> entities,
                  BlockPos origin, Player player, Runnable onComplete,
                  StarSphereEntity sphere, int totalJobTicks,
                  int processInterval, float speedMultiplier,
                  List<BlockPos> sharedAllPositions,
                  List<BlockPos> sharedCommittedPositions) {
            this.level = level;
            this.pending = pending;
            this.pendingEntities = entities;
            this.origin = origin;
            this.player = player;
            this.onComplete = onComplete;
            this.sphere = sphere;
            this.totalJobTicks = totalJobTicks;
            this.processInterval = processInterval;
            this.speedMultiplier = speedMultiplier;
            // Use the shared list so cleanup covers every chunk
            this.allPositions = sharedAllPositions;
            // Add this chunk's positions to the shared list
            for (PendingBlock b : pending) allPositions.add(b.pos());
            // Recalculate blocksPerTick for THIS chunk only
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
            this.buildingRadius = Math.max(maxX - minX, maxZ - minZ) / 2.0f + 0.5f;
            int total = pending.size();
            int maxBPT = maxBlocksPerTick();
            int processingCycles = totalJobTicks / processInterval;
            this.blocksPerTick = Math.max(1, (int) Math.ceil((double) total / Math.max(processingCycles, 1)));
            if (speedMultiplier < 0.0f) {
                this.blocksPerTick = maxBPT;
            } else if (speedMultiplier > 1.0f) {
                this.blocksPerTick = (int) Math.ceil(this.blocksPerTick * speedMultiplier);
            }
            if (this.blocksPerTick > maxBPT) this.blocksPerTick = maxBPT;
            PendingBlock first = pending.peek();
            this.currentLayerY = first != null ? first.pos().m_123342_() : minY;
        }

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // Work runs once per server tick, in the END phase. Without this check it would run
            // twice per tick, in both START and END.
            if (event.phase != TickEvent.Phase.END) return;

            // Complete any blocks whose placement animation has finished
            finishScheduledBlocks();

            particleTick++;
            final int tick = particleTick;
            final int yBase = origin.m_123342_();

            // Initial particle burst on first tick
            if (!effectSpawned) {
                effectSpawned = true;
                // Expanding ground circle
                level.m_8767_(new AoEParticleOption(
                        0.5f, 0.06f * buildingRadius, buildingRadius * 1.2f, Math.max(80, totalJobTicks)),
                        centerX, yBase + 0.1, centerZ, 0, 0, 0, 0, 0);
                // Ray particles from 4 diagonal points
                double rayRadius = buildingRadius * 0.8;
                for (int i = 0; i < 4; i++) {
                    double angle = i * Math.PI / 2.0 + Math.PI / 4.0;  // offset between circle cardinals
                    double rx = centerX + Math.cos(angle) * rayRadius;
                    double rz = centerZ + Math.sin(angle) * rayRadius;
                    level.m_8767_(ModParticleTypes.GOD_RAY.get(),
                            rx, yBase, rz, 1, 0, 0, 0, 0);
                }
                // Deepened void summon sounds
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                        ModSounds.RUMBLE.get(), SoundSource.BLOCKS, 1.2f, 0.9f);
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                        ModSounds.VOID_TOUCHED_LOOP.get(), SoundSource.BLOCKS, 0.75f, 1);

                // Start job music for the player:
                //   > 40 s  → pianoloop (looping, faded out on completion)
                //   20–40 s → pianosolo (plays once through)
                //   < 20 s  → random: silence, whisper_flute or piano_passage (one-shot)
                int durationSec = totalJobTicks / 20;
                // This cast assumes the player is a ServerPlayer, which holds true on the server
                // thread that posts ServerTickEvent.
                ServerPlayer sp = (ServerPlayer) player;
                if (durationSec > 40) {
                    boolean pickFirst = level.f_46441_.m_188499_();
                    PacketStartJobMusic.sendLoop(sp,
                            pickFirst
                                    ? ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianoloop_1")
                                    : ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianoloop_2"));
                } else if (durationSec >= 20) {
                    boolean pickFirst = level.f_46441_.m_188499_();
                    PacketStartJobMusic.sendOneShot(sp,
                            pickFirst
                                    ? ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianosolo_1")
                                    : ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_pianosolo_2"));
                } else {
                    // 0=silence (1/3), 1=whisper_flute (1/3), 2=piano_passage (1/3)
                    int pick = level.f_46441_.m_188503_(3);
                    if (pick != 0) PacketStartJobMusic.sendOneShot(sp,
                            pick == 1
                                    ? ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_whisper_flute")
                                    : ResourceLocation.fromNamespaceAndPath("goeticlegacy", "music_piano_passage"));
                }
            }

            // Ambient magic smoke
            if (tick % 2 == 0) {
                for (int i = 0; i < 4; i++) {
                    double a = level.f_46441_.m_188500_() * Math.PI * 2;
                    double r = buildingRadius * level.f_46441_.m_188500_();
                    level.m_8767_(GoetyParticleHelper.createMagicSmoke(
                            0xCC88FF, 0x5A32A3, 40, 0.3f, -0.05f),
                            centerX + Math.cos(a) * r, yBase + level.f_46441_.m_188500_() * 0.5,
                            centerZ + Math.sin(a) * r, 0, 0, 0, 0, 0);
                }
            }

            // Rising circle effect at each new layer
            PendingBlock next = pending.peek();
            // Because the queue is sorted by Y, the next block having a higher Y marks the start
            // of a new layer, and the layer effects fire once for each new Y.
            if (next != null && next.pos().m_123342_() > currentLayerY) {
                currentLayerY = next.pos().m_123342_();
                level.m_8767_(new RisingCircleParticleOption(0),
                        centerX, currentLayerY + 0.1, centerZ, 0, 0, 0, 0, 0);
                level.m_8767_(new ShockwaveParticleOption(
                        0.9f, 0.2f, 0.8f, 0.5f, buildingRadius, 0, 30, true),
                        centerX, currentLayerY, centerZ, 0, 0, 0, 0, 0);
                level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                        ModSounds.WALL_ERUPT.get(), SoundSource.BLOCKS, 0.75f, 1.0f);
                if (level.f_46441_.m_188501_() < 0.5f) {
                    level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                            ModSounds.OBSIDIAN_CLAYMORE_SMASH.get(),
                            SoundSource.BLOCKS, 0.7f, 0.8f + level.f_46441_.m_188501_() * 0.2f);
                }
            }

            // place block with animation
            tickCounter++;
            // Placement and the completion check happen only on interval ticks. The particle,
            // sound and commit steps above still run on every tick.
            if (tickCounter % processInterval != 0) return;

            for (int i = 0; i < blocksPerTick; i++) {
                PendingBlock block = pending.poll();
                if (block == null) break;
                place(block);
            }

            // Materialize when all blocks placed AND scheduled queue is empty (animations finished)
            if (!completed && pending.isEmpty() && scheduled.isEmpty()) {
                completed = true;

                // Clean structure_void blocks left behind at any of the recorded positions
                for (BlockPos pos : allPositions) {
                    // Any position still holding structure_void at this point gets turned into air
                    // instead of staying a placeholder. The flags 18 skip neighbor updates;
                    // finalizeBlock does those afterward.
                    if (level.m_8055_(pos).m_60713_(Blocks.f_50454_)) {
                        LOGGER.warn("[Deploy] Cleaning orphaned STRUCTURE_VOID at {}", pos);
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
                    }
                }

                // Finalize this job's committed blocks
                for (BlockPos pos : committedPositions) {
                    // onPlace and the neighbor updates are left until every block exists, so shape
                    // updates and block logic see the finished structure rather than a half-built
                    // one.
                    finalizeBlock(pos);
                }

                if (pendingEntities != null) {
                    for (PendingEntity pe : pendingEntities) {
                        spawnEntity(pe);
                    }
                }

                // Fade out the job music
                PacketStopJobMusic.sendFadeOut((ServerPlayer) player);

                // Spawn completion effects
                spawnCompletionEffects();

                sphere.startShrink();
                onComplete.run();
                // Unregistering ends the ticking. The completed flag makes sure this block runs
                // only once, even if another tick event arrives before the unregister takes
                // effect.
                MinecraftForge.EVENT_BUS.unregister(this);
            }
        }

        private void spawnCompletionEffects() {
            // Thunder strike sound
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                    ModSounds.THUNDER_STRIKE_FAST.get(),
                    SoundSource.BLOCKS, 1.5f, 1.0f);

            // Ground slam effect (expanding shockwave)
            level.m_8767_(GoetyParticleHelper.createSlam(
                    0.9f, 0.2f, 0.8f, buildingRadius * 1.5f, 30),
                    centerX, origin.m_123342_() + 0.5, centerZ, 0, 0, 0, 0, 0);

            // Shockwave ring (rising energy)
            level.m_8767_(new ShockwaveParticleOption(
                    0.9f, 0.2f, 0.8f, buildingRadius * 0.5f, buildingRadius * 2.0f, 0, 40, true),
                    centerX, origin.m_123342_() + 0.1, centerZ, 0, 0, 0, 0, 0);

            // Outward energy burst across full footprint
            for (int i = 0; i < 30; i++) {
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * Math.sqrt(level.f_46441_.m_188500_());
                level.m_8767_(ModParticleTypes.SUMMON.get(),
                        centerX + Math.cos(a) * r, origin.m_123342_() + level.f_46441_.m_188500_() * 0.5,
                        centerZ + Math.sin(a) * r, 1, 0, 0.3 + level.f_46441_.m_188500_() * 0.5, 0, 0.1);
            }

            // Final magic smoke burst
            for (int i = 0; i < 10; i++) {
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * level.f_46441_.m_188500_();
                level.m_8767_(GoetyParticleHelper.createMagicSmoke(
                        0xCC88FF, 0x5A32A3, 60, 0.5f, -0.05f),
                        centerX + Math.cos(a) * r, origin.m_123342_() + level.f_46441_.m_188500_() * 0.5,
                        centerZ + Math.sin(a) * r, 0, 0, 0, 0, 0);
            }

            // Rising spiral for activation
            for (int i = 0; i < 20; i++) {
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                double r = buildingRadius * (0.3 + level.f_46441_.m_188500_() * 0.7);
                level.m_8767_(ModParticleTypes.RISING_SPIRAL.get(),
                        centerX + Math.cos(a) * r, origin.m_123342_() + level.f_46441_.m_188500_() * (maxY - minY + 1),
                        centerZ + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
        }

        /**
         * Commit any placed blocks whose animation has elapsed.
         * Groups blocks of the same type: if a same-type neighbor is also queued,
         * it gets pulled forward immediately (chain completion).
         */
        private void finishScheduledBlocks() {
            // Age every entry; collect those that are ready this tick
            List<ScheduledBlock> ready = new ArrayList<>();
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
            // With nothing ready, or nothing left waiting, there are no neighbors to chain, so the
            // ready blocks are committed directly in the order they were polled.
            if (ready.isEmpty() || scheduled.isEmpty()) {
                for (ScheduledBlock sb : ready) {
                    commitBlock(sb.block);
                }
                return;
            }

            // For blocks finishing this tick, pull forward same-type neighbors still in queue
            // (transitively, so whole connected sections chain in one tick)
            Map<BlockPos, ScheduledBlock> schedMap = new HashMap<>();
            for (ScheduledBlock sb : scheduled) schedMap.put(sb.block.pos(), sb);

            // ready grows while this loop runs, which makes the chaining transitive. Removing each
            // neighbor from schedMap means it can only be added once.
            for (int i = 0; i < ready.size(); i++) {
                ScheduledBlock sb = ready.get(i);
                Block block = sb.block.state().m_60734_();
                BlockPos pos = sb.block.pos();
                for (Direction dir : Direction.values()) {
                    BlockPos neighborPos = pos.m_121945_(dir);
                    ScheduledBlock neighbor = schedMap.get(neighborPos);
                    if (neighbor != null && neighbor.block.state().m_60734_() == block) {
                        schedMap.remove(neighborPos);
                        ready.add(neighbor);
                    }
                }
            }

            // Rebuild scheduled queue with remaining entries
            scheduled.clear();
            // The rebuilt queue follows HashMap order instead of the original order. That is
            // harmless, because each entry carries its own ticksLeft.
            scheduled.addAll(schedMap.values());

            // Commit all ready blocks
            for (ScheduledBlock sb : ready) {
                commitBlock(sb.block);
            }
        }

        private void place(PendingBlock block) {
            // Remove old block entity and clear inventory
            BlockEntity oldBe = level.m_7702_(block.pos());
            if (oldBe != null) {
                // The old block entity's inventory is emptied with extractItem and then cleared,
                // so the items are thrown away and don't drop when the block is replaced.
                oldBe.getCapability(ForgeCapabilities.ITEM_HANDLER)
                        .ifPresent(handler -> {
                            for (int i = 0; i < handler.getSlots(); i++) {
                                handler.extractItem(i, Integer.MAX_VALUE, false);
                            }
                        });
                Clearable.m_18908_(oldBe);
            }

            // 1. Place a structure_void placeholder while the animation plays
            level.m_7731_(block.pos(), Blocks.f_50454_.m_49966_(), 20);

            // 2. Animation: send the state ID so nearby clients play
            //    the placement animation
            final var target = PacketDistributor.NEAR.with(
                    () -> new PacketDistributor.TargetPoint(
                            block.pos().m_123341_(),
                            block.pos().m_123342_(),
                            block.pos().m_123343_(),
                            64.0, level.m_46472_()));
            ModNetwork.INSTANCE.send(target,
                    new PacketBlockPlaceAnimation(
                            block.pos(),
                            Block.m_49956_(block.state()),
                            BLOCK_PLACE_DELAY));

            // Place particles
            level.m_8767_(ModParticleTypes.SUMMON.get(),
                    block.pos().m_123341_() + 0.5, block.pos().m_123342_() + 0.5, block.pos().m_123343_() + 0.5,
                    1, 0.2, 0.2, 0.2, 0.01);

            // Random impact/feature effects
            if (level.f_46441_.m_188501_() < 0.33f) {
                level.m_6263_(null, block.pos().m_123341_() + 0.5, block.pos().m_123342_() + 0.5,
                        block.pos().m_123343_() + 0.5, ModSounds.DIRT_DEBRIS.get(),
                        SoundSource.BLOCKS, 0.4f, 1.0f + level.f_46441_.m_188501_() * 0.2f);
            }
            if (level.f_46441_.m_188501_() < 0.05f) {
                level.m_6263_(null, block.pos().m_123341_() + 0.5, block.pos().m_123342_() + 0.5,
                        block.pos().m_123343_() + 0.5, ModSounds.RADIANCE_WAVE.get(),
                        SoundSource.BLOCKS, 0.45f, 0.9f + level.f_46441_.m_188501_() * 0.3f);
            }
            // Per-block magic smoke when block appears
            level.m_8767_(GoetyParticleHelper.createMagicSmoke(
                    0xCC88FF, 0x5A32A3, 30, 0.2f, -0.05f),
                    block.pos().m_123341_() + 0.5, block.pos().m_123342_() + 0.3, block.pos().m_123343_() + 0.5,
                    0, 0, 0, 0, 0);

            // 3. Queue for delayed materialization
            scheduled.offer(new ScheduledBlock(block, BLOCK_PLACE_DELAY));
        }

        private static class ScheduledBlock {
            final PendingBlock block;
            int ticksLeft;
            ScheduledBlock(PendingBlock block, int ticksLeft) {
                this.block = block;
                this.ticksLeft = ticksLeft;
            }
        }

        /**
         * Step 1: place the real block state over the structure_void, apply the
         * stored block entity NBT and record the position as committed.
         */
        private boolean commitBlock(PendingBlock block) {
            // If setBlock fails, the position is not recorded as committed, so finalizeBlock will
            // skip it. The cleanup can still turn it into air if structure_void is left there.
            if (!level.m_7731_(block.pos(), block.state(), 18)) {
                return false;
            }
            if (block.nbt() != null) {
                BlockEntity be = level.m_7702_(block.pos());
                if (be != null) {
                    // The stored NBT is copied and given the destination x, y and z, so the block
                    // entity loads at its new position and not at the one it was captured from.
                    var tag = block.nbt().m_6426_();
                    tag.m_128405_("x", block.pos().m_123341_());
                    tag.m_128405_("y", block.pos().m_123342_());
                    tag.m_128405_("z", block.pos().m_123343_());
                    be.m_142466_(tag);
                    be.m_6596_();
                }
            }
            // Small shockwave ring where the block materialized
            level.m_8767_(new ShockwaveParticleOption(
                    0.9f, 0.2f, 0.8f, 0.1f, 0.6f, 0, 12, true),
                    block.pos().m_123341_() + 0.5,
                    block.pos().m_123342_() + 0.05,
                    block.pos().m_123343_() + 0.5,
                    0, 0, 0, 0, 0);
            committedPositions.add(block.pos());
            return true;
        }

        /**
         * Step 2: after all blocks are committed, run the block's onPlace,
         * notify neighbors and update the block's shape against its neighbors.
         */
        private void finalizeBlock(BlockPos pos) {
            BlockState state = level.m_8055_(pos);
            // onPlace is called with air as the old state and isMoving false, which makes the
            // block act as if it were freshly placed on empty ground.
            state.m_60734_().m_6807_(state, level, pos, Blocks.f_50016_.m_49966_(), false);
            level.m_6289_(pos, state.m_60734_());
            BlockState updated = Block.m_49931_(state, level, pos);
            // Example: a fence is committed without connections, and updateFromNeighbourShapes
            // returns the connected state, which is then written here.
            if (updated != state) level.m_7731_(pos, updated, 18);
        }

        private void spawnEntity(PendingEntity pe) {
            try {
                // Resolve entity type from string ID
                Optional<EntityType<?>> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(pe.entityTypeId));
                if (type.isEmpty()) {
                    LOGGER.warn("[Deploy] Unknown entity type: {}", pe.entityTypeId);
                    return;
                }

                Entity entity = type.get().m_20615_(level);
                if (entity == null) return;

                // Restore NBT and set position to world coordinates
                CompoundTag nbt = pe.nbt.m_6426_();
                // Pos in the NBT is overwritten with world coordinates before load, so the
                // captured position is not used.
                nbt.m_128365_("Pos", WorldSnapshotHelper.newDoubleList(pe.worldPos.f_82479_, pe.worldPos.f_82480_, pe.worldPos.f_82481_));
                entity.m_20258_(nbt);

                level.m_7967_(entity);
            } catch (Exception e) {
                // A failure while spawning only logs, so one bad entity does not stop the entities
                // after it or the completion steps.
                LOGGER.error("[Deploy] Failed to spawn entity {}: {}", pe.entityTypeId, e.getMessage());
            }
        }
    }

    private static final int DEFAULT_PROCESS_INTERVAL = 3;  // three ticks between waves
    private static final int MIN_JOB_TICKS = 60;            // minimum 3s job duration

    private static int maxBlocksPerTick() {
        return Config.PREFAB_CONFIG.maxBlocksPerTick.get();
    }
}
