/*
 * Drives the client-side visuals and sound for prefab operations that the server announces through
 * begin, batch and end packets, keyed by operation id. A begin in retract or create mode is handed
 * to RetractDirector or CreateDirector. Any other begin gets a State, held in an insertion-ordered
 * map of at most eight entries. Batches become ghost previews and short grow or shrink animations,
 * and they mark blocks in an optional structure mask texture. An end packet starts a terminal
 * phase that the client tick counts down to removal. The render pass draws construction stages,
 * then ghost and animated blocks, while at most one operation at a time owns the job music through
 * audioOwner.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.Polarice3.Goety.init.ModSounds;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBatch;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBegin;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class PrefabVisualDirector {
    /**
     * Hard ceilings: ghostLimit and animationLimit take the smaller of these and the client config
     * value, so a configured 5000 ghosts still yields 1024.
     */
    private static final int MAX_GHOSTS = 1024;
    private static final int MAX_ANIMATIONS = 768;
    /**
     * begin evicts the oldest operations to keep ACTIVE at or below this count.
     */
    private static final int MAX_ACTIVE_OPERATIONS = 8;
    /**
     * Largest bounding volume, in blocks, that may get a structure mask; one texel stands for one
     * block.
     */
    private static final long MAX_MASK_TEXELS = 2_097_152L;
    /**
     * Insertion order matters here, because begin treats the first entry as the oldest when it
     * evicts.
     */
    private static final Map<UUID, State> ACTIVE = new LinkedHashMap<>();
    /**
     * Id of the operation whose job music is playing, or null; only that operation's releaseAudio
     * stops the music, while clearAll stops it regardless.
     */
    private static UUID audioOwner;

    private PrefabVisualDirector() {
    }

    /**
     * A repeated begin for an operation already live in the current level only refreshes its
     * liveness and realigns its age. A state left over from another level is closed and replaced.
     * Nothing is created without a level and player, while visuals are disabled, or for the silent
     * theme.
     */
    public static void begin(PacketPrefabVisualBegin packet) {
        if (packet.mode() == PacketPrefabVisualBegin.Mode.RETRACT) {
            RetractDirector.begin(packet);
            return;
        }
        if (packet.mode() == PacketPrefabVisualBegin.Mode.CREATE) {
            CreateDirector.begin(packet);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !visualsEnabled()
                || "silent".equals(packet.theme())) return;
        State state = ACTIVE.get(packet.operationId());
        if (state != null && state.level == mc.f_91073_) {
            state.lastPacketTick = mc.f_91073_.m_46467_();
            state.synchronizeSequence(packet);
            return;
        }
        if (state != null) {
            releaseAudio(state, true);
            state.close();
        }
        // Evicts in insertion order until there is room, so a ninth operation pushes out the first
        // one begun; if that one owned the music, the music stops immediately.
        while (ACTIVE.size() >= MAX_ACTIVE_OPERATIONS) {
            State oldest = ACTIVE.values().iterator().next();
            releaseAudio(oldest, true);
            oldest.close();
            ACTIVE.remove(oldest.id);
        }
        state = new State(packet, mc.f_91073_);
        ACTIVE.put(packet.operationId(), state);
        playStart(state);
    }

    /**
     * Operations claimed by RetractDirector.accepts go there first. Only then is the operation
     * looked up in ACTIVE.
     */
    public static void batch(PacketPrefabVisualBatch packet) {
        if (RetractDirector.accepts(packet.operationId())) {
            RetractDirector.batch(packet);
            return;
        }
        State state = ACTIVE.get(packet.operationId());
        Minecraft mc = Minecraft.m_91087_();
        // Unknown operations, ended operations (terminal set) and operations from another level
        // drop the batch.
        if (state == null || state.terminal != null || mc.f_91073_ == null || state.level != mc.f_91073_) return;
        // Every batch that gets this far, duplicates included, resets the 400-tick silence timer
        // that tick uses to drop operations.
        state.lastPacketTick = mc.f_91073_.m_46467_();
        // Each batch is applied once, keyed by task index, sequence and kind. A resent 3/7/PREVIEW
        // is ignored, while 3/7/MATERIALIZED still applies.
        String batchKey = packet.taskIndex() + "/" + packet.sequence() + "/" + packet.kind();
        if (!state.sequences.add(batchKey)) return;
        // Called before the kind switch, so preview batches can also seed the stage focus when
        // none exists yet.
        state.noteActivity(packet.taskIndex(), packet.kind(), packet.entries());
        switch (packet.kind()) {
            case PREVIEW -> {
                for (PacketPrefabVisualBatch.Entry entry : packet.entries()) {
                    // Ghosts are keyed by an immutable copy of the position, so a later preview of
                    // the same block replaces the earlier state. Once ghostLimit is reached,
                    // further preview blocks are skipped. States rejected by m_60795_ or not
                    // rendered as MODEL are never stored.
                    BlockState block = Block.m_49803_(entry.blockStateId());
                    if (state.ghosts.size() >= ghostLimit() || block.m_60795_()
                            || block.m_60799_() != RenderShape.MODEL) continue;
                    state.ghosts.put(entry.pos().m_7949_(), block);
                }
            }
            // Placed and removed blocks drop their ghost and update the structure mask: occupied
            // for MATERIALIZED, cleared for COMMITTED_REMOVED. Each then queues a grow animation,
            // or a shrink animation for a removal.
            case MATERIALIZED, COMMITTED_REMOVED -> {
                for (PacketPrefabVisualBatch.Entry entry : packet.entries()) {
                    state.ghosts.remove(entry.pos());
                    state.setStructureOccupied(entry.pos(),
                            packet.kind() != PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED);
                    // When the queue is at animationLimit, the oldest animation is dropped first.
                    if (state.animations.size() >= animationLimit() && !state.animations.isEmpty()) {
                        state.animations.removeFirst();
                    }
                    BlockState block = Block.m_49803_(entry.blockStateId());
                    if (!block.m_60795_() && block.m_60799_() == RenderShape.MODEL) {
                        state.animations.addLast(new AnimatedBlock(entry.pos().m_7949_(), block,
                                packet.kind() == PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED));
                    }
                }
                // Running total that localBatchFeedback uses to pace its sound.
                state.changedBlocks += packet.entries().size();
                localBatchFeedback(state, packet.entries());
            }
            default -> {
            }
        }
    }

    /**
     * Only the first end for an operation counts. The result is kept in terminal and terminalTicks
     * restarts at zero, which drives the fade curves in State and removal after 120 ticks.
     */
    public static void end(PacketPrefabVisualEnd packet) {
        if (RetractDirector.accepts(packet.operationId())) {
            RetractDirector.end(packet);
            return;
        }
        State state = ACTIVE.get(packet.operationId());
        if (state == null || state.terminal != null) return;
        state.terminal = packet.result();
        state.terminalTicks = 0;
        state.ghosts.clear();
        playEnd(state, packet.result());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Work runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Losing the level or player, or turning visuals off, discards every operation,
        // RetractDirector's included.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !visualsEnabled()) {
            clearAll(true);
            return;
        }
        long now = mc.f_91073_.m_46467_();
        for (Iterator<State> iterator = ACTIVE.values().iterator(); iterator.hasNext(); ) {
            State state = iterator.next();
            // Operations in another level, silent for 400 ticks or far from the
            // player are dropped.
            double cleanupDistance = Math.max(192.0, state.radius + 160.0);
            if (state.level != mc.f_91073_ || now - state.lastPacketTick > 400L
                    || mc.f_91074_.m_20238_(state.center) > cleanupDistance * cleanupDistance) {
                releaseAudio(state, true);
                state.close();
                iterator.remove();
                continue;
            }
            // age advances only while the operation is kept. Animations expire after 10 ticks, or
            // 14 when retracting, matching the durations render divides by.
            state.age++;
            state.animations.removeIf(animation -> ++animation.age
                    > (animation.retract ? 14 : 10));
            state.tickFocus();
            // Ended operations linger 120 ticks so the exit curves can finish; for completed runs
            // opacity reaches zero at exactly 120. The music is then released with immediate
            // false.
            if (state.terminal != null && ++state.terminalTicks > 120) {
                releaseAudio(state, false);
                state.close();
                iterator.remove();
                continue;
            }
            ambientParticles(state);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        // Drawn only in the AFTER_LEVEL stage, at LOWEST priority so it runs after other handlers
        // of this event.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Construction stages are drawn before the ghost and animated blocks.
        for (State state : ACTIVE.values()) {
            if (state.level == mc.f_91073_ && state.constructionStageEnabled()) {
                PrefabConstructionStageRenderer.render(event, state);
            }
        }
        Vec3 camera = event.getCamera().m_90583_();
        // The matrices captured here are put back by restoreMatrices after the buffer is flushed.
        WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // One counter is shared by all operations, so ghostLimit caps the total ghosts drawn per
        // frame, not the ghosts per operation.
        int rendered = 0;
        for (State state : ACTIVE.values()) {
            if (state.level != mc.f_91073_ || !state.fullEffects() || !visualsEnabled()) continue;
            // Ghost alpha swings between 0.30 and 0.62 as the sine runs from -1 to 1.
            float pulse = 0.46F + 0.16F * Mth.m_14031_((state.age + event.getPartialTick()) * 0.12F);
            // Ghost previews are only drawn from the standard tier up.
            if (state.effectiveTier().ordinal() >= PrefabVisualTier.STANDARD.ordinal()) {
                for (Map.Entry<BlockPos, BlockState> ghost : state.ghosts.entrySet()) {
                    rendered++;
                    // The first ghost beyond 96 blocks from the camera ends this operation's ghost
                    // loop. Ghosts after it in insertion order are skipped even if they are
                    // nearer.
                    if (rendered > ghostLimit() || ghost.getKey()
                            .m_203198_(camera.f_82479_, camera.f_82480_, camera.f_82481_) > 96 * 96) break;
                    // Horizontal jitter of at most 0.032 blocks, phased by age and by m_121878_ of
                    // the position.
                    double jitterX = Mth.m_14031_((state.age + ghost.getKey().m_121878_()) * 0.07F) * 0.032;
                    double jitterZ = Mth.m_14089_((state.age + ghost.getKey().m_121878_()) * 0.061F) * 0.032;
                    // Ghosts are drawn slightly shrunk, at 0.985, with a fixed tint and the
                    // pulsing alpha.
                    renderBlock(mc, pose, new AlphaVertexConsumer(buffers.m_6299_(RenderType.m_110466_()),
                            0.96F, 0.38F, 1.0F, pulse), ghost.getKey(), ghost.getValue(), 0.985F, jitterX,
                            0.0, jitterZ);
                }
            }
            for (AnimatedBlock animation : state.animations) {
                // p runs from 0 to 1 over the animation's 10 or 14 ticks, smoothed by the partial
                // tick.
                float p = Math.min(1.0F, (animation.age + event.getPartialTick())
                        / (animation.retract ? 14.0F : 10.0F));
                // Growing blocks start at 0.12 scale and overshoot: at p = 0.5, easeOutBack gives
                // about 1.088, so scale is about 1.077 before it settles at 1. Retracting blocks
                // shrink to 0.08, fade to zero alpha and rise 0.12 blocks.
                float scale = animation.retract ? 1.0F - 0.92F * p * p
                        : 0.12F + 0.88F * easeOutBack(p);
                float alpha = animation.retract ? 1.0F - p : 1.0F - p * 0.35F;
                renderBlock(mc, pose, new AlphaVertexConsumer(buffers.m_6299_(RenderType.m_110466_()),
                        1.0F, 0.86F, 1.0F, alpha), animation.pos, animation.state, scale, 0.0,
                        animation.retract ? p * 0.12 : 0.0, 0.0);
            }
        }
        // One flush after all operations, since every block wrote to the same render type buffer.
        buffers.m_109912_(RenderType.m_110466_());
        WorldBoxRenderer.restoreMatrices(matrices);
    }

    /**
     * Returns the full-effect operation in the player's level that is nearest
     * to the player, or null if there is none.
     */
    public static State primary() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        return ACTIVE.values().stream()
                .filter(state -> state.fullEffects() && state.level == mc.f_91073_)
                .min(Comparator.comparingDouble(state ->
                        mc.f_91074_.m_20238_(state.center)))
                .orElse(null);
    }

    private static void renderBlock(Minecraft mc, PoseStack pose, VertexConsumer consumer,
            BlockPos pos, BlockState state, float scale, double dx, double dy, double dz) {
        BakedModel model = mc.m_91289_().m_110910_(state);
        // Scales around the block centre. It moves to the block plus offset, shifts to the middle,
        // scales, then shifts back, so a shrinking block stays centred. Push and pop leave the
        // pose unchanged for the next block.
        pose.m_85836_();
        pose.m_85837_(pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_85841_(scale, scale, scale);
        pose.m_85837_(-0.5, -0.5, -0.5);
        // Uses a fixed packed light of 0xF000F0 and white colour; tint and alpha come from the
        // wrapping AlphaVertexConsumer.
        mc.m_91289_().m_110937_().renderModel(pose.m_85850_(), consumer, state, model,
                1.0F, 1.0F, 1.0F, 0xF000F0, OverlayTexture.f_118083_,
                ModelData.EMPTY, RenderType.m_110466_());
        pose.m_85849_();
    }

    private static void playStart(State state) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // The start sound plays at the horizontal centre on the bottom of the bounds. Deploys use
        // RUMBLE and other modes use VOID_RIFT_OPEN. Volume is 1.1 for epic, 0.72 for standard and
        // 0.40 for light.
        mc.f_91073_.m_7785_(state.center.f_82479_, state.min.m_123342_(), state.center.f_82481_,
                state.mode == PacketPrefabVisualBegin.Mode.DEPLOY
                        ? ModSounds.RUMBLE.get() : ModSounds.VOID_RIFT_OPEN.get(),
                SoundSource.BLOCKS,
                state.effectiveTier() == PrefabVisualTier.EPIC ? 1.1F
                        : state.effectiveTier() == PrefabVisualTier.STANDARD ? 0.72F : 0.40F,
                0.90F, false);
        // Only an epic operation claims the music, and only when no other operation owns it. An
        // estimate of 800 ticks or more picks the piano loop and passes true as the second
        // argument.
        if (state.effectiveTier() == PrefabVisualTier.EPIC && audioOwner == null
                && ClientConfig.PREFAB_MUSIC_ENABLED.get()) {
            audioOwner = state.id;
            ClientDistUtil.startJobMusic(
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                            state.estimatedTicks >= 800 ? "music_pianoloop_1" : "music_whisper_flute"),
                    state.estimatedTicks >= 800);
        }
    }

    private static void playEnd(State state, PacketPrefabVisualEnd.Result result) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Any result other than COMPLETED stops owned music at once and plays nothing. A completed
        // run plays a closing sound but keeps its music until tick removes the state.
        if (result != PacketPrefabVisualEnd.Result.COMPLETED) releaseAudio(state, true);
        else {
            mc.f_91073_.m_7785_(state.center.f_82479_, state.center.f_82480_, state.center.f_82481_,
                    state.mode == PacketPrefabVisualBegin.Mode.DEPLOY
                            ? ModSounds.THUNDER_STRIKE_FAST.get()
                            : ModSounds.VOID_TOUCHED_DEACTIVATE.get(),
                    SoundSource.BLOCKS, 1.25F, 1.0F, false);
            // Completion particles are only spawned when no construction stage
            // is shown, or when retracting.
            if (!state.constructionStageEnabled() || state.mode == PacketPrefabVisualBegin.Mode.RETRACT) {
                // Particles fill a box two radii wide and height tall, starting at min y: 12 for
                // the light tier, 45 otherwise.
                int count = state.effectiveTier() == PrefabVisualTier.LIGHT ? 12 : 45;
                for (int i = 0; i < count; i++) {
                    mc.f_91073_.m_7106_(state.mode == PacketPrefabVisualBegin.Mode.DEPLOY
                            ? ParticleTypes.f_123810_ : ParticleTypes.f_123789_,
                            state.center.f_82479_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * state.radius * 2.0,
                            state.min.m_123342_() + mc.f_91073_.f_46441_.m_188500_() * state.height,
                            state.center.f_82481_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * state.radius * 2.0,
                            0.0, 0.08, 0.0);
                }
            }
        }
    }

    private static void localBatchFeedback(State state, List<PacketPrefabVisualBatch.Entry> entries) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || entries.isEmpty()) return;
        BlockPos pos = entries.get(entries.size() - 1).pos();
        // Sounds at the last entry each time the running total crosses a multiple of 96. Going
        // from 90 to 100 gives 100/96 = 1 against 90/96 = 0, so it plays; going from 100 to 150
        // stays at 1 and does not.
        if (state.changedBlocks / 96 != (state.changedBlocks - entries.size()) / 96) {
            mc.f_91073_.m_245747_(pos, ModSounds.WALL_ERUPT.get(), SoundSource.BLOCKS,
                    0.45F, 1.0F, false);
        }
    }

    private static void ambientParticles(State state) {
        Minecraft mc = Minecraft.m_91087_();
        // Spawns on every third age tick, at random points on a disc of the operation's radius
        // just above min y.
        if (mc.f_91073_ == null || state.age % 3 != 0) return;
        // Full-effect deployments spawn no ambient particles.
        if (state.fullEffects() && state.mode == PacketPrefabVisualBegin.Mode.DEPLOY) return;
        // For full-effect operations, radius 14 gives 2 particles, radius 50 gives 5, and radius
        // 96 or more hits the cap of 8. Other operations always use 2.
        int count = state.fullEffects() ? Math.min(8, 2 + (int) (state.radius / 16.0)) : 2;
        for (int i = 0; i < count; i++) {
            double angle = mc.f_91073_.f_46441_.m_188500_() * Math.PI * 2.0;
            double radius = state.radius * mc.f_91073_.f_46441_.m_188500_();
            mc.f_91073_.m_7106_(state.mode == PacketPrefabVisualBegin.Mode.DEPLOY
                            ? ParticleTypes.f_123771_ : ParticleTypes.f_123789_,
                    state.center.f_82479_ + Math.cos(angle) * radius,
                    state.min.m_123342_() + 0.15,
                    state.center.f_82481_ + Math.sin(angle) * radius,
                    0.0, 0.045, 0.0);
        }
    }

    private static void releaseAudio(State state, boolean immediate) {
        // immediate is passed on to ClientDistUtil.stopJobMusic, and the owner is cleared so
        // another epic operation can claim the music.
        if (state.id.equals(audioOwner)) {
            ClientDistUtil.stopJobMusic(immediate);
            audioOwner = null;
        }
    }

    public static void clearAll(boolean immediate) {
        // Stops the music whenever any owner is recorded, closes every mask texture and also
        // empties RetractDirector.
        if (audioOwner != null) ClientDistUtil.stopJobMusic(immediate);
        audioOwner = null;
        ACTIVE.values().forEach(State::close);
        ACTIVE.clear();
        RetractDirector.clearAll();
    }

    /**
     * Back-ease curve: 0 at value 0 and 1 at value 1, with values above 1 in between (about 1.088
     * at 0.5).
     */
    private static float easeOutBack(float value) {
        float t = value - 1.0F;
        return 1.0F + 2.70158F * t * t * t + 1.70158F * t * t;
    }

    public static boolean visualsEnabled() {
        // A quality of 0 or below turns all prefab visuals off.
        return ClientConfig.PREFAB_VISUAL_QUALITY.get() > 0;
    }

    public static boolean domainEnabled() {
        return visualsEnabled()
                && ClientConfig.PREFAB_DOMAIN_ENABLED.get();
    }

    private static int ghostLimit() {
        return Math.min(MAX_GHOSTS, ClientConfig
                .PREFAB_MAX_GHOST_BLOCKS.get());
    }

    private static int animationLimit() {
        return Math.min(MAX_ANIMATIONS, ClientConfig
                .PREFAB_MAX_ANIMATED_BLOCKS.get());
    }

    /**
     * Per-operation client state. Bounds, centre and sizes are fixed at creation. Ghosts,
     * animations, the mask and the stage focus change as batches arrive. age, terminal and
     * terminalTicks feed the time-based curves that renderers read.
     */
    public static final class State {
        public final UUID id;
        public final ClientLevel level;
        public final PacketPrefabVisualBegin.Mode mode;
        public final BlockPos origin, min, max;
        public final String theme;
        public final long seed;
        public final PrefabVisualTier serverTier;
        public final int estimatedTicks;
        public final Vec3 center;
        public final float radius, height, footprintRadius;
        private final DynamicTexture structureMask;
        private final int maskWidth, maskHeight, maskSizeX, maskSizeY, maskSizeZ;
        private boolean maskDirty;
        /**
         * Ghost preview blocks in arrival order; cleared when the operation ends.
         */
        final Map<BlockPos, BlockState> ghosts = new LinkedHashMap<>();
        final Deque<AnimatedBlock> animations = new ArrayDeque<>();
        /**
         * Keys of batches already applied, used for de-duplication in batch.
         */
        final Set<String> sequences = new HashSet<>();

        // Stage navigation state. The anchor and the focus are interpolated
        // towards their targets each tick.
        private Vec3 stageAnchor;
        private Vec3 anchorFrom, targetStageAnchor;
        private Vec3 activeFocus, targetFocus, previousFocus;
        /**
         * activeTaskIndex starts at -1, so the first deploy batch always counts as a task change.
         * transitionTicks starts at 60, so the transition reads as finished until a change resets
         * it.
         */
        private int activeTaskIndex = -1, focusAge, transitionTicks = 60, idleFocusTicks;
        /**
         * Starts at 36, the full length of the anchor ease.
         */
        private int anchorTransitionTicks = 36;
        private boolean hasPreviousFocus;

        /**
         * Ages are in client ticks; changedBlocks counts materialized and removed entries.
         */
        int age, terminalTicks, changedBlocks;
        long lastPacketTick;
        PacketPrefabVisualEnd.Result terminal;

        State(PacketPrefabVisualBegin packet, ClientLevel level) {
            id = packet.operationId();
            this.level = level;
            mode = packet.mode();
            origin = packet.origin();
            min = packet.boundsMin();
            max = packet.boundsMax();
            theme = packet.theme();
            seed = packet.seed();
            serverTier = packet.visualTier();
            // Estimates below 80 ticks are raised to 80.
            estimatedTicks = Math.max(80, packet.estimatedTicks());
            // Bounds are inclusive, so the centre adds one: min x 0 and max x 9 give 5.0, the
            // middle of ten blocks.
            center = new Vec3((min.m_123341_() + max.m_123341_() + 1) * 0.5,
                    (min.m_123342_() + max.m_123342_() + 1) * 0.5,
                    (min.m_123343_() + max.m_123343_() + 1) * 0.5);
            height = Math.max(1, max.m_123342_() - min.m_123342_() + 1);
            footprintRadius = Math.max(max.m_123341_() - min.m_123341_() + 1,
                    max.m_123343_() - min.m_123343_() + 1) * 0.5F;
            // A 10 by 10 footprint that is 8 high gives footprintRadius 5, height 8 and radius 14.
            radius = Math.max(footprintRadius, height) + 6.0F;
            maskSizeX = Math.max(1, max.m_123341_() - min.m_123341_() + 1);
            maskSizeY = Math.max(1, max.m_123342_() - min.m_123342_() + 1);
            maskSizeZ = Math.max(1, max.m_123343_() - min.m_123343_() + 1);
            // The structure mask packs the bounding volume into a 2D texture. It
            // is only allocated for epic full-effect deployments within the
            // texel budget.
            long volume = (long) maskSizeX * maskSizeY * maskSizeZ;
            // Width doubles until its square covers the volume, capped at 4096, and the row count
            // is volume over width rounded up. For 10 x 5 x 10 = 500 blocks that gives width 32
            // and 16 rows.
            int width = 1;
            while ((long) width * width < volume && width < 4_096) width <<= 1;
            int requiredHeight = volume > 0L
                    ? (int) ((volume + width - 1L) / width) : 0;
            if (fullEffects() && mode == PacketPrefabVisualBegin.Mode.DEPLOY
                    && serverTier == PrefabVisualTier.EPIC
                    && volume <= MAX_MASK_TEXELS
                    && requiredHeight > 0 && requiredHeight <= 4_096) {
                maskWidth = width;
                maskHeight = requiredHeight;
                structureMask = new DynamicTexture(maskWidth, maskHeight, true);
                structureMask.m_117960_(false, false);
            } else {
                maskWidth = maskHeight = 0;
                structureMask = null;
            }
            // Liveness is counted from creation, not from the first batch.
            lastPacketTick = level.m_46467_();
            synchronizeSequence(packet);
        }

        void synchronizeSequence(PacketPrefabVisualBegin packet) {
            // A start tick of zero or less leaves age alone. Otherwise age becomes the level time
            // elapsed since that tick, never negative and capped at Integer.MAX_VALUE.
            if (packet.sequenceStartTick() <= 0L) return;
            long serverAge = Math.max(0L, level.m_46467_() - packet.sequenceStartTick());
            age = (int) Math.min(Integer.MAX_VALUE, serverAge);
        }

        void setStructureOccupied(BlockPos pos, boolean occupied) {
            // Positions outside the inclusive bounds are ignored, and so is every call when there
            // is no mask.
            if (structureMask == null || pos.m_123341_() < min.m_123341_()
                    || pos.m_123341_() > max.m_123341_() || pos.m_123342_() < min.m_123342_()
                    || pos.m_123342_() > max.m_123342_() || pos.m_123343_() < min.m_123343_()
                    || pos.m_123343_() > max.m_123343_()) {
                return;
            }
            int x = pos.m_123341_() - min.m_123341_();
            int y = pos.m_123342_() - min.m_123342_();
            int z = pos.m_123343_() - min.m_123343_();
            // Walks x first, then z, then y. In a 10 x 5 x 10 volume, offset (3, 2, 4) gives 3 +
            // 10 * (4 + 10 * 2) = 243, which is texel (19, 7) in a 32-wide mask.
            int index = x + maskSizeX * (z + maskSizeZ * y);
            NativeImage pixels = structureMask.m_117991_();
            if (pixels == null) return;
            // -1 sets every bit of the texel and 0 clears it; the upload waits for
            // structureMaskTextureId via maskDirty.
            pixels.m_84988_(index % maskWidth, index / maskWidth, occupied ? -1 : 0);
            maskDirty = true;
        }

        /**
         * Uploads pending texel changes once before returning the id; 0 means there is no mask.
         */
        public int structureMaskTextureId() {
            if (structureMask == null) return 0;
            if (maskDirty) {
                structureMask.m_117985_();
                maskDirty = false;
            }
            return structureMask.m_117963_();
        }

        public boolean hasStructureMask() { return structureMask != null; }
        public int maskWidth() { return maskWidth; }
        public int maskHeight() { return maskHeight; }
        public int maskSizeX() { return maskSizeX; }
        public int maskSizeY() { return maskSizeY; }
        public int maskSizeZ() { return maskSizeZ; }

        void noteActivity(int taskIndex, PacketPrefabVisualBatch.Kind kind,
                          List<PacketPrefabVisualBatch.Entry> entries) {
            // Only deploys track focus. The new focus target is the mean of the entry block
            // centres.
            if (mode != PacketPrefabVisualBegin.Mode.DEPLOY || entries.isEmpty()) return;
            double x = 0.0, y = 0.0, z = 0.0;
            for (PacketPrefabVisualBatch.Entry entry : entries) {
                x += entry.pos().m_123341_() + 0.5;
                y += entry.pos().m_123342_() + 0.5;
                z += entry.pos().m_123343_() + 0.5;
            }
            Vec3 next = new Vec3(x / entries.size(), y / entries.size(), z / entries.size());
            // A task change keeps the old focus for a 60-tick crossfade and restarts the intro and
            // transition timers. It also eases the stage anchor over 36 ticks towards a point on
            // the first entry's chunk at floor height.
            if (activeTaskIndex != taskIndex) {
                if (activeFocus != null) {
                    previousFocus = activeFocus;
                    hasPreviousFocus = true;
                }
                activeTaskIndex = taskIndex;
                transitionTicks = 0;
                focusAge = 0;
                if (activeFocus == null) activeFocus = new Vec3(center.f_82479_, min.m_123342_() + 0.5, center.f_82481_);
                ChunkPos chunk = new ChunkPos(entries.get(0).pos());
                Vec3 nextAnchor = new Vec3(chunk.m_151390_() + 0.5, min.m_123342_() + 0.1, chunk.m_151393_() + 0.5);
                if (stageAnchor == null) stageAnchor = nextAnchor;
                anchorFrom = stageAnchor;
                targetStageAnchor = nextAnchor;
                anchorTransitionTicks = 0;
            }
            // Preview batches only set the focus when there is none yet; all
            // other batches always move it.
            if (kind != PacketPrefabVisualBatch.Kind.PREVIEW || targetFocus == null) {
                targetFocus = next;
            }
            idleFocusTicks = 0;
        }

        void tickFocus() {
            // Called once per client tick. The focus moves 11% of the remaining distance each
            // tick. The anchor follows the smoothstep of anchorTransitionTicks/36, so at tick 18
            // it is exactly halfway. After 60 ticks the previous focus is dropped.
            if (targetFocus == null) return;
            activeFocus = activeFocus == null ? targetFocus : activeFocus.m_165921_(targetFocus, 0.11);
            if (stageAnchor != null && anchorFrom != null && targetStageAnchor != null) {
                anchorTransitionTicks++;
                double p = Mth.m_14008_(anchorTransitionTicks / 36.0, 0.0, 1.0);
                p = p * p * (3.0 - 2.0 * p);
                stageAnchor = anchorFrom.m_165921_(targetStageAnchor, p);
            }
            focusAge++;
            transitionTicks++;
            idleFocusTicks++;
            if (transitionTicks > 60) hasPreviousFocus = false;
        }

        public StageSnapshot stageSnapshot(float partialTick) {
            // Null until a deploy has received a batch. intro ramps in over 18 ticks. idle stays
            // at 1 for 80 ticks without activity, falls to 0.5 at 160 and bottoms out at 0.32, and
            // it scales intensity.
            if (mode != PacketPrefabVisualBegin.Mode.DEPLOY || activeFocus == null || targetFocus == null) {
                return null;
            }
            float intro = Mth.m_14036_((focusAge + partialTick) / 18.0F, 0.0F, 1.0F);
            float transition = Mth.m_14036_((transitionTicks + partialTick) / 60.0F, 0.0F, 1.0F);
            float idle = Mth.m_14036_(1.0F - (idleFocusTicks - 80.0F) / 160.0F, 0.32F, 1.0F);
            Vec3 anchor = stageAnchor == null ? new Vec3(activeFocus.f_82479_, min.m_123342_() + 0.1, activeFocus.f_82481_)
                    : stageAnchor;
            return new StageSnapshot(center, anchor, activeFocus, targetFocus,
                    hasPreviousFocus ? previousFocus : null, transition, intro * idle, seed,
                    age + partialTick, min.m_123342_() + 0.08, max.m_123342_() + 1.0,
                    Math.max(8.0, footprintRadius + 3.5), terminal, terminalTicks + partialTick);
        }

        /**
         * The director calls this whenever it drops or replaces a state, freeing the mask texture.
         */
        void close() { if (structureMask != null) structureMask.close(); }

        /**
         * Only the prefab_default theme gets full effects, which gate animation drawing,
         * construction stages and the mask.
         */
        public boolean fullEffects() { return "prefab_default".equals(theme); }

        /** The tier sent by the server. */
        public PrefabVisualTier effectiveTier() { return serverTier; }

        public boolean constructionStageEnabled() {
            return fullEffects() && effectiveTier().ordinal() >= PrefabVisualTier.STANDARD.ordinal();
        }

        /** -1, 0 or 1 for the light, standard and epic tiers. */
        public float domainScope() {
            return switch (effectiveTier()) {
                case EPIC -> 1.0F;
                case STANDARD -> 0.0F;
                case LIGHT -> -1.0F;
            };
        }

        public float domainRadius() {
            // With radius 14 and footprintRadius 5: epic gives 14, standard gives 22 clamped up to
            // 24, and light gives 11.
            return switch (effectiveTier()) {
                case EPIC -> radius;
                case STANDARD -> Mth.m_14036_(radius + 8.0F, 24.0F, 80.0F);
                case LIGHT -> Mth.m_14036_(footprintRadius + 6.0F, 10.0F, 32.0F);
            };
        }

        public float sequenceTime(float partialTick) {
            float time = age + partialTick;
            if (mode != PacketPrefabVisualBegin.Mode.RETRACT) return time;
            // Retracting operations never report less than 500 ticks.
            return Math.max(500.0F, time);
        }

        /** Slow rotation angle, wrapped to [0, 2π). */
        public float spinAngle(float partialTick) {
            // Turns 0.004363323 radians per tick, so age 720 gives about 3.14, half a turn.
            double angle = ((double) age + partialTick) * 0.004363323096185923;
            angle %= 6.2831854820251465;
            return (float) (angle < 0.0 ? angle + 6.2831854820251465 : angle);
        }

        /** Formation progress from the operation age, reversed when retracting. */
        public float domainProgress(float partialTick) {
            // Formation takes 18% of the estimate, kept within 70 to 120 ticks. An estimate of 400
            // gives 72, 1000 gives 120, and 80 gives 70.
            float duration = Math.min(120.0F, Math.max(70.0F, estimatedTicks * 0.18F));
            float p = Mth.m_14036_((age + partialTick) / duration, 0.0F, 1.0F);
            return mode == PacketPrefabVisualBegin.Mode.RETRACT ? 1.0F - p : p;
        }

        /** Domain progress, faded out once the operation has ended. */
        public float boundedProgress(float partialTick) {
            float opened = domainProgress(partialTick);
            if (terminal == null) return opened;
            // Results other than COMPLETED fade over 24 ticks. Completed runs hold for 8 ticks and
            // reach zero at terminalTicks 78.
            if (terminal != PacketPrefabVisualEnd.Result.COMPLETED) {
                return opened * (1.0F - Mth.m_14036_((terminalTicks + partialTick) / 24.0F, 0.0F, 1.0F));
            }
            return opened * (1.0F - Mth.m_14036_((terminalTicks + partialTick - 8.0F) / 70.0F, 0.0F, 1.0F));
        }

        public float opacity(float partialTick) {
            // Fades in over the first 12 ticks. Completed runs stay fully visible until
            // terminalTicks 112 and reach zero at 120, the tick at which tick removes them.
            if (terminal == null) return Mth.m_14036_((age + partialTick) / 12.0F, 0.0F, 1.0F);
            if (terminal != PacketPrefabVisualEnd.Result.COMPLETED) {
                return 1.0F - Mth.m_14036_((terminalTicks + partialTick) / 24.0F, 0.0F, 1.0F);
            }
            return 1.0F - Mth.m_14036_((terminalTicks + partialTick - 112.0F) / 8.0F, 0.0F, 1.0F);
        }

        /** Only a completed operation has an exit phase. */
        public float exitProgress(float partialTick) {
            if (terminal != PacketPrefabVisualEnd.Result.COMPLETED) return 0.0F;
            // Runs from 0 at terminalTicks 8 to 1 at 90.
            return Mth.m_14036_((terminalTicks + partialTick - 8.0F) / 82.0F, 0.0F, 1.0F);
        }

        public float shockProgress(float partialTick) {
            if (terminal != PacketPrefabVisualEnd.Result.COMPLETED) return 0.0F;
            // Runs from terminalTicks 76 to 114, starting before opacity begins to fall at 112.
            return Mth.m_14036_((terminalTicks + partialTick - 76.0F) / 38.0F, 0.0F, 1.0F);
        }
    }

    /** Per-frame snapshot of the construction stage. */
    public record StageSnapshot(Vec3 center, Vec3 anchor, Vec3 focus, Vec3 targetFocus, Vec3 previousFocus,
                                float transition, float intensity, long seed, float time, double floorY,
                                double roofY, double stageRadius,
                                PacketPrefabVisualEnd.Result terminal, float terminalTime) {}

    /**
     * One grow or shrink animation. tick advances age and expires it, and render turns age into
     * scale and alpha.
     */
    private static final class AnimatedBlock {
        final BlockPos pos;
        final BlockState state;
        final boolean retract;
        int age;

        AnimatedBlock(BlockPos pos, BlockState state, boolean retract) {
            this.pos = pos;
            this.state = state;
            this.retract = retract;
        }
    }

    /**
     * Wraps another consumer and multiplies the colour passed to its two colour methods by fixed
     * factors; alpha 255 times 0.46 becomes 117. All other calls are forwarded unchanged. The
     * chained ones return the wrapper, so later calls in a chain still pass through it.
     */
    private static final class AlphaVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float r, g, b, a;

        AlphaVertexConsumer(VertexConsumer delegate, float r, float g, float b, float a) {
            this.delegate = delegate;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
            delegate.m_252986_(matrix, x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            delegate.m_6122_((int) (red * r), (int) (green * g),
                    (int) (blue * b), (int) (alpha * a));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            delegate.m_7404_((int) (red * r), (int) (green * g),
                    (int) (blue * b), (int) (alpha * a));
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
