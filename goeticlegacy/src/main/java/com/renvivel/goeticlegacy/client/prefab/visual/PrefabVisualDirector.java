/*
 * Runs the client-side visuals and audio for server-driven prefab operations, keyed by operation
 * id. Begin, batch and end packets are either routed to RetractDirector or CreateDirector, or they
 * create and update a State in ACTIVE. The client tick advances each State's animations, camera
 * focus and ingress and printer helpers, and drops any State that has gone stale. The level render
 * pass draws ghost previews and pop-in or shrink-out animations. Only one operation at a time
 * holds the music track, tracked by audioOwner. State also packs a per-voxel occupancy mask into a
 * texture and exposes timing curves for other renderers.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.Polarice3.Goety.init.ModSounds;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerShards;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBatch;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBegin;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.util.ArrayDeque;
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
import net.minecraft.world.phys.AABB;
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
     * Hard caps: the client config can only lower the ghost and animation limits below these.
     * ACTIVE never holds more than MAX_ACTIVE_OPERATIONS states. MAX_MASK_TEXELS bounds the volume
     * a structure mask may cover.
     */
    private static final int MAX_GHOSTS = 1024;
    private static final int MAX_ANIMATIONS = 768;
    private static final int MAX_ACTIVE_OPERATIONS = 8;
    private static final long MAX_MASK_TEXELS = 2_097_152L;
    /**
     * Insertion-ordered, so the first value in iteration is the oldest operation, which begin
     * evicts first.
     */
    private static final Map<UUID, State> ACTIVE = new LinkedHashMap<>();
    /**
     * Id of the operation whose music is playing, or null when none is playing. Cleared only
     * through releaseAudio or clearAll.
     */
    private static UUID audioOwner;
    private PrefabVisualDirector() {
    }

    /**
     * Modes other than RETRACT and CREATE are handled here. A repeated begin for an operation
     * already tracked in the same level only refreshes its timeout and re-synchronises its clock,
     * so resent packets do not restart sounds or state.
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
        // A "silent" theme gets no client state at all, so its later batch and end packets find
        // nothing in ACTIVE and are ignored.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !visualsEnabled()
                || "silent".equals(packet.theme())) return;

        State state = ACTIVE.get(packet.operationId());
        if (state != null && state.level == mc.f_91073_) {
            state.lastPacketTick = mc.f_91073_.m_46467_();
            state.synchronizeSequence(packet);
            return;
        }
        // The same id seen in a different level is treated as a fresh operation: the old state is
        // closed and its music stopped at once.
        if (state != null) {
            releaseAudio(state, true);
            state.close();
        }
        // Evicts oldest-first until there is room. With the cap at 8, a ninth operation closes the
        // first one inserted.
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
     * Ignored once the end packet has set terminal or the level has changed. Every accepted batch
     * counts as activity for the 400-tick timeout in tick.
     */
    public static void batch(PacketPrefabVisualBatch packet) {
        if (RetractDirector.accepts(packet.operationId())) {
            RetractDirector.batch(packet);
            return;
        }
        State state = ACTIVE.get(packet.operationId());
        Minecraft mc = Minecraft.m_91087_();
        if (state == null || state.terminal != null || mc.f_91073_ == null || state.level != mc.f_91073_) return;
        state.lastPacketTick = mc.f_91073_.m_46467_();
        // Deduplicates resent batches by task, sequence and kind. For example, "3/17/PREVIEW" is
        // processed only once, while "3/17/MATERIALIZED" is a separate key.
        String batchKey = packet.taskIndex() + "/" + packet.sequence() + "/" + packet.kind();
        if (!state.sequences.add(batchKey)) return;
        state.noteActivity(packet.taskIndex(), packet.kind(), packet.entries());
        // Removal batches feed focus tracking but not the ingress effect.
        if (packet.kind() != PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED) {
            state.ingress.offer(state, packet.entries());
        }
        switch (packet.kind()) {
            case PREVIEW -> {
                for (PacketPrefabVisualBatch.Entry entry : packet.entries()) {
                    BlockState block = Block.m_49803_(entry.blockStateId());
                    // Air and blocks that do not render as a baked model are skipped, because
                    // renderBlock draws only models. Once the ghost limit is reached, later
                    // previews are dropped rather than replacing earlier ones.
                    if (state.ghosts.size() < ghostLimit() && !block.m_60795_()
                            && block.m_60799_() == RenderShape.MODEL) {
                        state.ghosts.put(entry.pos().m_7949_(), block);
                    }
                }
            }
            case MATERIALIZED, COMMITTED_REMOVED -> {
                for (PacketPrefabVisualBatch.Entry entry : packet.entries()) {
                    state.ghosts.remove(entry.pos());
                    state.setStructureOccupied(entry.pos(),
                            packet.kind() != PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED);
                    // The deque works as a ring: the oldest animation is discarded before
                    // appending. This happens even when the new block turns out not to be
                    // renderable.
                    if (state.animations.size() >= animationLimit() && !state.animations.isEmpty()) {
                        state.animations.removeFirst();
                    }
                    BlockState block = Block.m_49803_(entry.blockStateId());
                    if (!block.m_60795_() && block.m_60799_() == RenderShape.MODEL) {
                        state.animations.addLast(new AnimatedBlock(entry.pos().m_7949_(), block,
                                packet.kind() == PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED));
                    }
                }
                // Counts every entry, renderable or not. localBatchFeedback relies on this running
                // total.
                state.changedBlocks += packet.entries().size();
                if (packet.kind() == PacketPrefabVisualBatch.Kind.MATERIALIZED) {
                    state.printer.offer(state, packet.entries());
                }
                // Any block change resets groundSampleAge to its initial Integer.MIN_VALUE for
                // every tower-ground operation, not just the one this batch belongs to.
                for (State active : ACTIVE.values()) {
                    if (active.towerGround()) active.groundSampleAge = Integer.MIN_VALUE;
                }
                localBatchFeedback(state, packet.entries());
            }
            default -> {
            }
        }
    }

    /**
     * Only the first end packet counts. Ghosts vanish at once, but the State stays for 120 more
     * ticks so its exit curves can play out.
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

    /**
     * Runs once per client tick at END. Losing the level or player, or turning visuals off, drops
     * every operation and stops music immediately.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !visualsEnabled()) {
            clearAll(true);
            return;
        }
        long now = mc.f_91073_.m_46467_();
        Iterator<State> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            State state = iterator.next();
            // The cleanup range grows with the operation. For example, radius 40 gives max(192,
            // 200) = 200, which is compared against a squared distance of 40000.
            double cleanupDistance = Math.max(192.0D, state.radius + 160.0D);
            if (state.level != mc.f_91073_ || now - state.lastPacketTick > 400L
                    || mc.f_91074_.m_20238_(state.center) > cleanupDistance * cleanupDistance) {
                releaseAudio(state, true);
                state.close();
                iterator.remove();
                continue;
            }
            state.age++;
            // Pre-increment means a materialize animation lives 10 ticks and a retract animation
            // 14. These are the same divisors the render pass uses for progress.
            state.animations.removeIf(animation -> ++animation.age
                    > (animation.retract ? 14 : 10));
            state.tickFocus();
            // The helpers advance before the terminal check, so they still get a tick on the
            // State's last tick.
            state.ingress.tick(state);
            state.printer.tick(state);
            // About 120 ticks after the end packet the State is closed. Music is stopped without
            // the immediate flag here, unlike the other removal paths.
            if (state.terminal != null && ++state.terminalTicks > 120) {
                releaseAudio(state, false);
                state.close();
                iterator.remove();
                continue;
            }
            ambientParticles(state);
        }
    }

    /**
     * LOWEST priority at AFTER_LEVEL, so this draws after other handlers. The construction stage
     * is drawn for every eligible State before any ghost or animation.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        for (State state : ACTIVE.values()) {
            if (state.level == mc.f_91073_ && state.constructionStageEnabled()) {
                PairedConstructionStageRenderer.render(event, state);
            }
        }
        Vec3 camera = event.getCamera().m_90583_();
        WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Shared across all States, so the ghost limit is a global budget per frame, not a
        // per-operation one.
        int rendered = 0;
        for (State state : ACTIVE.values()) {
            if (state.level != mc.f_91073_ || !state.fullEffects() || !visualsEnabled()) continue;
            // Breathing alpha between 0.30 and 0.62.
            float pulse = 0.46F + 0.16F * Mth.m_14031_((state.age + event.getPartialTick()) * 0.12F);
            if (state.effectiveTier().ordinal() >= PrefabVisualTier.STANDARD.ordinal()) {
                for (Map.Entry<BlockPos, BlockState> ghost : state.ghosts.entrySet()) {
                    if (++rendered > ghostLimit()) break;
                    // Breaks out rather than skipping, so the first ghost beyond 96 blocks in
                    // insertion order ends that State's ghost pass.
                    if (ghost.getKey().m_203198_(camera.f_82479_, camera.f_82480_, camera.f_82481_)
                            > 96.0D * 96.0D) break;
                    // Each ghost wobbles up to ±0.032 blocks horizontally. The phase is derived
                    // from its packed position, so neighbouring ghosts drift out of step.
                    double jitterX = Mth.m_14031_((state.age + ghost.getKey().m_121878_()) * 0.07F) * 0.032D;
                    double jitterZ = Mth.m_14089_((state.age + ghost.getKey().m_121878_()) * 0.061F) * 0.032D;
                    renderBlock(mc, pose, new AlphaVertexConsumer(buffers.m_6299_(RenderType.m_110466_()),
                            0.96F, 0.38F, 1.0F, pulse), ghost.getKey(), ghost.getValue(), 0.985F,
                            jitterX, 0.0D, jitterZ);
                }
            }
            for (AnimatedBlock animation : state.animations) {
                float p = Math.min(1.0F, (animation.age + event.getPartialTick())
                        / (animation.retract ? 14.0F : 10.0F));
                // Materialize grows from 0.12 scale with an overshoot (see easeOutBack), while
                // alpha falls only to 0.65. Retract shrinks quadratically to 0.08, fades to zero
                // and rises 0.12 blocks.
                float scale = animation.retract ? 1.0F - 0.92F * p * p : 0.12F + 0.88F * easeOutBack(p);
                float alpha = animation.retract ? 1.0F - p : 1.0F - p * 0.35F;
                renderBlock(mc, pose, new AlphaVertexConsumer(buffers.m_6299_(RenderType.m_110466_()),
                        1.0F, 0.86F, 1.0F, alpha), animation.pos, animation.state, scale, 0.0D,
                        animation.retract ? p * 0.12D : 0.0D, 0.0D);
            }
        }
        // Every ghost and animation of every State goes into one translucent buffer, which is
        // flushed once here before the matrices are restored.
        buffers.m_109912_(RenderType.m_110466_());
        WorldBoxRenderer.restoreMatrices(matrices);
    }

    /**
     * Only full-effects operations in the current level are exposed to the domain renderers.
     */
    public static List<State> domains() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return List.of();
        return ACTIVE.values().stream()
                .filter(state -> state.fullEffects() && state.level == mc.f_91073_).toList();
    }

    public static List<SageTowerShards.Draw> constructionIngress(WorldVisualFrame world, float partial) {
        return ConstructionIngress.collect(world, partial);
    }

    /**
     * Full-bright light and no overlay, so ghosts ignore world lighting. The caller's
     * AlphaVertexConsumer supplies the tint. Each call pushes and pops its own pose entry, so
     * calls do not accumulate transforms.
     */
    private static void renderBlock(Minecraft mc, PoseStack pose, VertexConsumer consumer,
                                    BlockPos pos, BlockState state, float scale,
                                    double dx, double dy, double dz) {
        BakedModel model = mc.m_91289_().m_110910_(state);
        pose.m_85836_();
        // The offset is applied before the centre scale, so jitter and retract lift move the block
        // without distorting it.
        pose.m_85837_(pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
        // scale around the block centre
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        pose.m_85841_(scale, scale, scale);
        pose.m_85837_(-0.5D, -0.5D, -0.5D);
        mc.m_91289_().m_110937_().renderModel(pose.m_85850_(), consumer, state,
                model, 1.0F, 1.0F, 1.0F, 0xF000F0, OverlayTexture.f_118083_,
                ModelData.EMPTY, RenderType.m_110466_());
        pose.m_85849_();
    }

    /**
     * Sound plays at the footprint centre on the floor level. Volume falls by tier: 1.1 for EPIC,
     * 0.72 for STANDARD, 0.4 otherwise.
     */
    private static void playStart(State state) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        mc.f_91073_.m_7785_(state.center.f_82479_, state.min.m_123342_(), state.center.f_82481_,
                state.mode == PacketPrefabVisualBegin.Mode.DEPLOY
                        ? ModSounds.RUMBLE.get()
                        : ModSounds.VOID_RIFT_OPEN.get(),
                SoundSource.BLOCKS,
                state.effectiveTier() == PrefabVisualTier.EPIC ? 1.1F
                        : state.effectiveTier() == PrefabVisualTier.STANDARD ? 0.72F : 0.4F,
                0.9F, false);
        // Music only for EPIC operations, and only while no other operation owns it. An estimated
        // 800 or more ticks selects the other track and passes true as the second argument to
        // startJobMusic.
        if (state.effectiveTier() == PrefabVisualTier.EPIC && audioOwner == null
                && ClientConfig.PREFAB_MUSIC_ENABLED.get()) {
            audioOwner = state.id;
            ClientDistUtil.startJobMusic(ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    state.estimatedTicks >= 800 ? "music_pianoloop_1" : "music_whisper_flute"),
                    state.estimatedTicks >= 800);
        }
    }

    /**
     * A failed or cancelled result only stops the music at once. A completed result leaves the
     * music running until tick removes the State.
     */
    private static void playEnd(State state, PacketPrefabVisualEnd.Result result) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (result != PacketPrefabVisualEnd.Result.COMPLETED) {
            releaseAudio(state, true);
            return;
        }
        mc.f_91073_.m_7785_(state.center.f_82479_, state.center.f_82480_, state.center.f_82481_,
                state.mode == PacketPrefabVisualBegin.Mode.DEPLOY
                        ? ModSounds.THUNDER_STRIKE_FAST.get()
                        : ModSounds.VOID_TOUCHED_DEACTIVATE.get(),
                SoundSource.BLOCKS, 1.25F, 1.0F, false);
        // When the construction stage renderer handles the finale, this burst is skipped. LIGHT
        // tier gets 12 particles, others 45, scattered across a square of side 2 × radius and the
        // full height.
        if (!state.constructionStageEnabled() || state.mode == PacketPrefabVisualBegin.Mode.RETRACT) {
            int count = state.effectiveTier() == PrefabVisualTier.LIGHT ? 12 : 45;
            for (int i = 0; i < count; i++) {
                mc.f_91073_.m_7106_(state.mode == PacketPrefabVisualBegin.Mode.DEPLOY
                                ? ParticleTypes.f_123810_ : ParticleTypes.f_123789_,
                        state.center.f_82479_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * state.radius * 2.0D,
                        state.min.m_123342_() + mc.f_91073_.f_46441_.m_188500_() * state.height,
                        state.center.f_82481_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * state.radius * 2.0D,
                        0.0D, 0.08D, 0.0D);
            }
        }
    }

    /**
     * The sound comes from the position of the batch's last entry.
     */
    private static void localBatchFeedback(State state, List<PacketPrefabVisualBatch.Entry> entries) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || entries.isEmpty()) return;
        BlockPos pos = entries.get(entries.size() - 1).pos();
        // play once every time the changed-block count crosses a multiple of 96
        if (state.changedBlocks / 96 != (state.changedBlocks - entries.size()) / 96) {
            mc.f_91073_.m_245747_(pos, ModSounds.WALL_ERUPT.get(),
                    SoundSource.BLOCKS, 0.45F, 1.0F, false);
        }
    }

    /**
     * Every third tick. Full-effects deploys get no ambient particles here.
     */
    private static void ambientParticles(State state) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || state.age % 3 != 0) return;
        if (state.fullEffects() && state.mode == PacketPrefabVisualBegin.Mode.DEPLOY) return;
        // Scales with size but is capped. For example, radius 70 gives 2 + 4 = 6 particles, and
        // radius 200 gives 8.
        int count = state.fullEffects()
                ? Math.min(8, 2 + (int) (state.radius / 16.0D)) : 2;
        for (int i = 0; i < count; i++) {
            double angle = mc.f_91073_.f_46441_.m_188500_() * Math.PI * 2.0D;
            double radius = state.radius * mc.f_91073_.f_46441_.m_188500_();
            mc.f_91073_.m_7106_(
                    state.mode == PacketPrefabVisualBegin.Mode.DEPLOY
                            ? ParticleTypes.f_123771_ : ParticleTypes.f_123789_,
                    state.center.f_82479_ + Math.cos(angle) * radius,
                    state.min.m_123342_() + 0.15D,
                    state.center.f_82481_ + Math.sin(angle) * radius,
                    0.0D, 0.045D, 0.0D);
        }
    }

    /**
     * Has no effect unless this State owns the music, so releasing a non-owner never cuts another
     * operation's track.
     */
    private static void releaseAudio(State state, boolean immediate) {
        if (state.id.equals(audioOwner)) {
            ClientDistUtil.stopJobMusic(immediate);
            audioOwner = null;
        }
    }

    /**
     * Stops music whoever owns it. Closes every State so mask textures are released, and also
     * clears the retract director's own operations.
     */
    public static void clearAll(boolean immediate) {
        if (audioOwner != null) ClientDistUtil.stopJobMusic(immediate);
        audioOwner = null;
        ACTIVE.values().forEach(State::close);
        ACTIVE.clear();
        RetractDirector.clearAll();
    }

    /**
     * Equals 0 at 0 and 1 at 1, peaking near 1.10 around value 0.58. For example, t = -0.42 gives
     * 1 - 0.200 + 0.300 ≈ 1.10, which is the pop-in overshoot.
     */
    private static float easeOutBack(float value) {
        float t = value - 1.0F;
        return 1.0F + 2.70158F * t * t * t + 1.70158F * t * t;
    }

    /**
     * Half the larger footprint side plus 3.5, never below 8. For example, a 21×9 footprint gives
     * 10.5 + 3.5 = 14, and a 5×5 footprint gives max(8, 6) = 8.
     */
    static float constructionStageRadius(BlockPos min, BlockPos max) {
        float footprintRadius = Math.max(max.m_123341_() - min.m_123341_() + 1,
                max.m_123343_() - min.m_123343_() + 1) * 0.5F;
        return Math.max(8.0F, footprintRadius + 3.5F);
    }

    /**
     * A quality of 0 or below disables every visual, including ghosts, music and ambient effects.
     */
    public static boolean visualsEnabled() {
        return ClientConfig.PREFAB_VISUAL_QUALITY.get() > 0;
    }

    public static boolean domainEnabled() {
        return visualsEnabled() && ClientConfig.PREFAB_DOMAIN_ENABLED.get();
    }

    private static int ghostLimit() {
        return Math.min(MAX_GHOSTS, ClientConfig.PREFAB_MAX_GHOST_BLOCKS.get());
    }

    private static int animationLimit() {
        return Math.min(MAX_ANIMATIONS, ClientConfig.PREFAB_MAX_ANIMATED_BLOCKS.get());
    }

    /**
     * A per-frame view handed to the construction-stage renderer. previousFocus is null once a
     * focus handoff is older than 60 ticks.
     */
    public record StageSnapshot(Vec3 center, Vec3 anchor, Vec3 focus, Vec3 targetFocus, Vec3 previousFocus,
                                float transition, float intensity, long seed, float time, double floorY,
                                double roofY, double stageRadius,
                                PacketPrefabVisualEnd.Result terminal, float terminalTime) {
    }

    /**
     * Per-operation client state. Geometry is fixed at construction from the begin packet.
     * Animations, focus and mask contents change through batch, tick and end. close must run
     * before a State is dropped so the mask texture is released.
     */
    public static final class State {
        public final UUID id;
        public final ClientLevel level;
        public final PacketPrefabVisualBegin.Mode mode;
        public final BlockPos origin;
        public final BlockPos min;
        public final BlockPos max;
        public final String theme;
        public final long seed;
        public final PrefabVisualTier serverTier;
        public final int estimatedTicks;
        /**
         * Centre of the inclusive bounds. For example, x from 0 to 9 gives (0 + 9 + 1) / 2 = 5.0.
         */
        public final Vec3 center;
        public final float radius;
        public final float height;
        public final float footprintRadius;
        /**
         * Occupancy of every voxel in the bounds, packed row-wise into a 2D texture. It is null
         * unless the operation is a full-effects deploy that fits the size caps.
         */
        private final DynamicTexture structureMask;
        private final int maskWidth;
        private final int maskHeight;
        private final int maskSizeX;
        private final int maskSizeY;
        private final int maskSizeZ;
        private boolean maskDirty;
        List<AABB> groundFaces = List.of();
        int groundSampleAge = Integer.MIN_VALUE;
        /**
         * Insertion-ordered, so the render pass's distance cutoff and global limit apply in
         * arrival order.
         */
        final Map<BlockPos, BlockState> ghosts = new LinkedHashMap<>();
        final ConstructionIngress ingress = new ConstructionIngress();
        final ConstructionPrinter printer = new ConstructionPrinter();
        final Deque<AnimatedBlock> animations = new ArrayDeque<>();
        /**
         * Batch keys already handled, used by batch to ignore duplicates.
         */
        final Set<String> sequences = new HashSet<>();
        /**
         * Focus is the point the stage camera-like effects track. Anchor is the ground point they
         * sit on. Both move between tasks through the transitions in tickFocus.
         */
        private Vec3 stageAnchor, anchorFrom, targetStageAnchor, activeFocus, targetFocus, previousFocus, handoffFocusFrom;
        /**
         * The initial counts mark every transition as already finished: 60 for the previous-focus
         * window and 36 for the handoff and anchor blends.
         */
        private int activeTaskIndex = -1, focusAge, transitionTicks = 60, idleFocusTicks, anchorTransitionTicks = 36, handoffTicks = 36;
        private boolean hasPreviousFocus;
        int age;
        int terminalTicks;
        int changedBlocks;
        /**
         * Game time of the last accepted packet. tick drops the State after 400 ticks without one.
         */
        long lastPacketTick;
        /**
         * Null while running. Once set by end it drives the exit curves and the 120-tick removal.
         */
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
            // Floor of 80 ticks, so timing derived from it never collapses for tiny estimates.
            estimatedTicks = Math.max(80, packet.estimatedTicks());
            center = new Vec3((min.m_123341_() + max.m_123341_() + 1) * 0.5D,
                    (min.m_123342_() + max.m_123342_() + 1) * 0.5D,
                    (min.m_123343_() + max.m_123343_() + 1) * 0.5D);
            height = Math.max(1, max.m_123342_() - min.m_123342_() + 1);
            footprintRadius = Math.max(max.m_123341_() - min.m_123341_() + 1,
                    max.m_123343_() - min.m_123343_() + 1) * 0.5F;
            // For example, a 10×10 footprint 5 tall gives max(5, 5) + 6 = 11.
            radius = Math.max(footprintRadius, height) + 6.0F;
            maskSizeX = Math.max(1, max.m_123341_() - min.m_123341_() + 1);
            maskSizeY = Math.max(1, max.m_123342_() - min.m_123342_() + 1);
            maskSizeZ = Math.max(1, max.m_123343_() - min.m_123343_() + 1);
            long volume = (long) maskSizeX * maskSizeY * maskSizeZ;
            // smallest power-of-two width whose square covers the volume, capped at 4096
            int width = 1;
            while ((long) width * width < volume && width < 4096) width <<= 1;
            int requiredHeight = volume > 0 ? (int) ((volume + width - 1) / width) : 0;
            // The texture is only made when every limit holds. Otherwise both dimensions are 0 and
            // mask-dependent code falls back to the whole box.
            if (fullEffects() && mode == PacketPrefabVisualBegin.Mode.DEPLOY
                    && volume <= MAX_MASK_TEXELS
                    && requiredHeight > 0 && requiredHeight <= 4096) {
                maskWidth = width;
                maskHeight = requiredHeight;
                structureMask = new DynamicTexture(maskWidth, maskHeight, true);
                // Both filter flags off, so the texture's pixels are not filtered.
                structureMask.m_117960_(false, false);
            } else {
                maskWidth = maskHeight = 0;
                structureMask = null;
            }
            // The creation time starts the timeout clock, so an operation that never gets a batch
            // still expires.
            lastPacketTick = level.m_46467_();
            synchronizeSequence(packet);
        }

        /**
         * Aligns age with the server's start tick, so a client that joins late sees the sequence
         * at the right point. A start tick of 0 or below leaves age untouched, and clock skew
         * never makes age negative.
         */
        void synchronizeSequence(PacketPrefabVisualBegin packet) {
            if (packet.sequenceStartTick() <= 0L) return;
            long serverAge = Math.max(0L, level.m_46467_() - packet.sequenceStartTick());
            age = (int) Math.min(Integer.MAX_VALUE, serverAge);
        }

        void setStructureOccupied(BlockPos pos, boolean occupied) {
            // Positions outside the bounds, or any change when there is no mask, are ignored.
            if (structureMask == null
                    || pos.m_123341_() < min.m_123341_() || pos.m_123341_() > max.m_123341_()
                    || pos.m_123342_() < min.m_123342_() || pos.m_123342_() > max.m_123342_()
                    || pos.m_123343_() < min.m_123343_() || pos.m_123343_() > max.m_123343_()) return;
            int x = pos.m_123341_() - min.m_123341_();
            int y = pos.m_123342_() - min.m_123342_();
            int z = pos.m_123343_() - min.m_123343_();
            // voxels are laid out x-fastest, then z, then y, wrapped into rows of maskWidth texels
            int index = x + maskSizeX * (z + maskSizeZ * y);
            NativeImage pixels = structureMask.m_117991_();
            if (pixels != null) {
                pixels.m_84988_(index % maskWidth, index / maskWidth,
                        occupied ? 0xFFFFFFFF : 0);
                // Only the CPU copy changes here. The upload is deferred to
                // structureMaskTextureId, so a batch of many blocks uploads once.
                maskDirty = true;
            }
        }

        /**
         * Returns 0 when there is no mask. Otherwise it uploads pending changes before returning
         * the texture id, so callers always sample current data.
         */
        public int structureMaskTextureId() {
            if (structureMask == null) return 0;
            if (maskDirty) {
                structureMask.m_117985_();
                maskDirty = false;
            }
            return structureMask.m_117963_();
        }

        public boolean hasStructureMask() {
            return structureMask != null;
        }

        public int maskWidth() { return maskWidth; }

        public int maskHeight() { return maskHeight; }

        public int maskSizeX() { return maskSizeX; }

        public int maskSizeY() { return maskSizeY; }

        public int maskSizeZ() { return maskSizeZ; }

        /**
         * Deploys only. The new focus is the mean of the entries' block centres.
         */
        void noteActivity(int taskIndex, PacketPrefabVisualBatch.Kind kind, List<PacketPrefabVisualBatch.Entry> entries) {
            if (mode != PacketPrefabVisualBegin.Mode.DEPLOY || entries.isEmpty()) return;
            double x = 0, y = 0, z = 0;
            for (PacketPrefabVisualBatch.Entry entry : entries) {
                x += entry.pos().m_123341_() + 0.5D; y += entry.pos().m_123342_() + 0.5D; z += entry.pos().m_123343_() + 0.5D;
            }
            Vec3 next = new Vec3(x / entries.size(), y / entries.size(), z / entries.size());
            // A task change keeps the old focus for the previous-focus window. It starts a 36-tick
            // handoff from the old focus when a task was already active. The first task starts
            // from the floor centre with focusAge reset.
            if (activeTaskIndex != taskIndex) {
                boolean handingOff = activeTaskIndex >= 0;
                if (activeFocus != null) {
                    previousFocus = activeFocus;
                    hasPreviousFocus = true;
                }
                activeTaskIndex = taskIndex; transitionTicks = 0;
                if (!handingOff) focusAge = 0;
                if (activeFocus == null) activeFocus = new Vec3(center.f_82479_, min.m_123342_() + 0.5D, center.f_82481_);
                handoffFocusFrom = handingOff ? activeFocus : null;
                handoffTicks = handingOff ? 0 : 36;
                // The anchor target comes from the ChunkPos of the batch's first entry, just above
                // the floor. The anchor blends from wherever it currently is.
                ChunkPos chunk = new ChunkPos(entries.get(0).pos());
                Vec3 nextAnchor = new Vec3(chunk.m_151390_() + 0.5D, min.m_123342_() + 0.1D,
                        chunk.m_151393_() + 0.5D);
                if (stageAnchor == null) stageAnchor = nextAnchor;
                anchorFrom = stageAnchor;
                targetStageAnchor = nextAnchor;
                anchorTransitionTicks = 0;
                targetFocus = next;
            }
            // Within one task, preview batches only set the target when none exists. Materialize
            // and removal batches always retarget.
            if (kind != PacketPrefabVisualBatch.Kind.PREVIEW || targetFocus == null) targetFocus = next;
            idleFocusTicks = 0;
        }

        /**
         * During a handoff the focus follows a smoothstep over 36 ticks (p = 0.25 gives 0.156).
         * Otherwise it closes 11% of the remaining gap each tick. The anchor blend clamps at 1 and
         * then stays on its target.
         */
        void tickFocus() {
            if (targetFocus == null) return;
            if (handoffTicks < 36 && handoffFocusFrom != null) {
                handoffTicks++;
                double p = Mth.m_14008_(handoffTicks / 36.0D, 0.0D, 1.0D);
                p = p * p * (3.0D - 2.0D * p);
                activeFocus = handoffFocusFrom.m_165921_(targetFocus, p);
                if (handoffTicks >= 36) handoffFocusFrom = null;
            } else activeFocus = activeFocus == null ? targetFocus : activeFocus.m_165921_(targetFocus, 0.11D);
            if (stageAnchor != null && anchorFrom != null && targetStageAnchor != null) {
                anchorTransitionTicks++;
                double p = Mth.m_14008_(anchorTransitionTicks / 36.0D, 0.0D, 1.0D);
                p = p * p * (3.0D - 2.0D * p);
                stageAnchor = anchorFrom.m_165921_(targetStageAnchor, p);
            }
            focusAge++; transitionTicks++; idleFocusTicks++;
            if (transitionTicks > 60) hasPreviousFocus = false;
        }

        /**
         * Null unless this is a deploy that has received at least one batch. Intensity ramps in
         * over 18 ticks. The idle factor holds at 1 for 80 idle ticks, then falls to its 0.32
         * floor at about 189.
         */
        public StageSnapshot stageSnapshot(float partialTick) {
            if (mode != PacketPrefabVisualBegin.Mode.DEPLOY || activeFocus == null || targetFocus == null) return null;
            float intro = Mth.m_14036_((focusAge + partialTick) / 18.0F, 0.0F, 1.0F);
            float transition = Mth.m_14036_((transitionTicks + partialTick) / 60.0F, 0.0F, 1.0F);
            float idle = Mth.m_14036_(1.0F - (idleFocusTicks - 80.0F) / 160.0F, 0.32F, 1.0F);
            Vec3 anchor = stageAnchor == null
                    ? new Vec3(activeFocus.f_82479_, min.m_123342_() + 0.1D, activeFocus.f_82481_)
                    : stageAnchor;
            return new StageSnapshot(center, anchor, activeFocus, targetFocus,
                    hasPreviousFocus ? previousFocus : null, transition,
                    intro * idle, seed, age + partialTick, min.m_123342_() + 0.08D,
                    max.m_123342_() + 1.0D,
                    constructionStageRadius(min, max), terminal, terminalTicks + partialTick);
        }

        /**
         * Frees the mask texture. Calling it more than once is tolerated only as far as the
         * texture's own close allows.
         */
        void close() {
            ingress.clear();
            printer.clear();
            groundFaces = List.of();
            if (structureMask != null) structureMask.close();
        }

        public boolean towerGround() {
            return mode == PacketPrefabVisualBegin.Mode.DEPLOY
                    && "sage_arcane_tower".equals(theme);
        }

        public boolean fullEffects() {
            return "prefab_default".equals(theme) || towerGround();
        }

        /**
         * Outside the bounds this is false. Without a mask the whole box counts as owned.
         * Otherwise it is true only for voxels whose texel was written non-zero by
         * setStructureOccupied, using the same index layout.
         */
        boolean ownsGroundBlock(BlockPos pos) {
            if (pos.m_123341_() < min.m_123341_() || pos.m_123341_() > max.m_123341_()
                    || pos.m_123342_() < min.m_123342_() || pos.m_123342_() > max.m_123342_()
                    || pos.m_123343_() < min.m_123343_() || pos.m_123343_() > max.m_123343_()) return false;
            if (structureMask == null) return true;
            NativeImage pixels = structureMask.m_117991_();
            int index = (pos.m_123341_() - min.m_123341_())
                    + maskSizeX * ((pos.m_123343_() - min.m_123343_()) + maskSizeZ * (pos.m_123342_() - min.m_123342_()));
            return pixels != null && pixels.m_84985_(index % maskWidth,
                    index / maskWidth) != 0;
        }

        /**
         * Grows to 10.5 along a 60-tick smoothstep. On completion it shrinks from 8 ticks after
         * end over 70 ticks, and on any other result it shrinks over 24.
         */
        float groundRadius(float partialTick) {
            float p = Mth.m_14036_((age + partialTick) / 60.0F, 0.0F, 1.0F);
            p = p * p * (3.0F - 2.0F * p);
            float exit = terminal == null ? 0.0F
                    : terminal == PacketPrefabVisualEnd.Result.COMPLETED
                    ? Mth.m_14036_((terminalTicks + partialTick - 8.0F) / 70.0F, 0.0F, 1.0F)
                    : Mth.m_14036_((terminalTicks + partialTick) / 24.0F, 0.0F, 1.0F);
            return 10.5F * p * (1.0F - exit);
        }

        public PrefabVisualTier effectiveTier() {
            return serverTier;
        }

        public boolean constructionStageEnabled() {
            return mode == PacketPrefabVisualBegin.Mode.DEPLOY && fullEffects();
        }

        /**
         * Tower-ground deploys report -2 whatever their tier. The other values follow the tier:
         * -1, 0 and 1.
         */
        public float domainScope() {
            if (towerGround()) return -2.0F;
            return switch (effectiveTier()) {
                case LIGHT -> -1.0F;
                case STANDARD -> 0.0F;
                case EPIC -> 1.0F;
            };
        }

        /**
         * For example, with radius 11, STANDARD gives clamp(19, 24, 80) = 24, while EPIC uses the
         * raw radius.
         */
        public float domainRadius() {
            return switch (effectiveTier()) {
                case LIGHT -> Mth.m_14036_(footprintRadius + 6.0F, 10.0F, 32.0F);
                case STANDARD -> Mth.m_14036_(radius + 8.0F, 24.0F, 80.0F);
                case EPIC -> radius;
            };
        }

        /**
         * Retract sequences start their clock at 500 at the earliest.
         */
        public float sequenceTime(float partialTick) {
            float time = age + partialTick;
            return mode == PacketPrefabVisualBegin.Mode.RETRACT
                    ? Math.max(500.0F, time) : time;
        }

        public float spinAngle(float partialTick) {
            // 0.004363323 radians per tick is a quarter degree, so one full turn takes 1440 ticks.
            // The result is wrapped into [0, 2π).
            double angle = (age + (double) partialTick) * 0.004363323096185923D;
            angle %= 6.2831854820251465D;
            return (float) (angle < 0.0D ? angle + 6.2831854820251465D : angle);
        }

        public float domainProgress(float partialTick) {
            // 18% of the estimated duration, clamped to 70–120 ticks. For example, 400 estimated
            // ticks opens over 72. Retract runs the same curve backwards.
            float duration = Math.min(120.0F, Math.max(70.0F, estimatedTicks * 0.18F));
            float p = Mth.m_14036_((age + partialTick) / duration, 0.0F, 1.0F);
            return mode == PacketPrefabVisualBegin.Mode.RETRACT ? 1.0F - p : p;
        }

        /**
         * The open amount times a closing factor that matches the terminal branches of
         * groundRadius.
         */
        public float boundedProgress(float partialTick) {
            float opened = domainProgress(partialTick);
            if (terminal == null) return opened;
            if (terminal != PacketPrefabVisualEnd.Result.COMPLETED) {
                return opened * (1.0F - Mth.m_14036_((terminalTicks + partialTick) / 24.0F, 0.0F, 1.0F));
            }
            return opened * (1.0F - Mth.m_14036_((terminalTicks + partialTick - 8.0F) / 70.0F, 0.0F, 1.0F));
        }

        /**
         * Fades in over 12 ticks. A failed result fades out over 24. A completed result holds full
         * until 112 ticks after end and reaches zero at 120, the same tick tick removes the State.
         */
        public float opacity(float partialTick) {
            if (terminal == null) return Mth.m_14036_((age + partialTick) / 12.0F, 0.0F, 1.0F);
            if (terminal != PacketPrefabVisualEnd.Result.COMPLETED) {
                return 1.0F - Mth.m_14036_((terminalTicks + partialTick) / 24.0F, 0.0F, 1.0F);
            }
            return 1.0F - Mth.m_14036_((terminalTicks + partialTick - 112.0F) / 8.0F, 0.0F, 1.0F);
        }

        /**
         * Ramps from 8 to 90 ticks after a completed end, and is always 0 otherwise.
         */
        public float exitProgress(float partialTick) {
            if (terminal != PacketPrefabVisualEnd.Result.COMPLETED) {
                return 0.0F;
            }
            return Mth.m_14036_((terminalTicks + partialTick - 8.0F) / 82.0F, 0.0F, 1.0F);
        }

        /**
         * Ramps from 76 to 114 ticks after a completed end, so it finishes just before the final
         * fade.
         */
        public float shockProgress(float partialTick) {
            if (terminal != PacketPrefabVisualEnd.Result.COMPLETED) return 0.0F;
            return Mth.m_14036_((terminalTicks + partialTick - 76.0F) / 38.0F, 0.0F, 1.0F);
        }

    }

    /**
     * tick increments age and drops the block after 10 ticks, or 14 when retract is set.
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
     * Multiplies every colour written by fixed per-channel factors and passes all other vertex
     * data through. This lets one baked model be tinted and faded without changing it.
     */
    private static final class AlphaVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float r;
        private final float g;
        private final float b;
        private final float a;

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
        public VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) {
            delegate.m_252986_(m, x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // Integer truncation after scaling. For example, 255 × 0.38 gives 96.
            delegate.m_6122_((int) (red * r), (int) (green * g), (int) (blue * b),
                    (int) (alpha * a));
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
        public void m_7404_(int r, int g, int b, int a) {
            // The default colour is scaled with the same factors, so vertices that rely on it are
            // tinted too.
            delegate.m_7404_((int) (r * this.r), (int) (g * this.g),
                    (int) (b * this.b), (int) (a * this.a));
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }

}
