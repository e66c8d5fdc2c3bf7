/*
 * Turns each nearby eligible caster's aim and the block-crack progress into a burrowing beam
 * effect, kept in one playback per caster UUID. renderInput samples every caster each pass,
 * updates or starts the primary effect, or falls back to the backup drawer. drawBackups and
 * impacts then read the flags and input it left. The crack map, the playback map and ownerLevel
 * are shared static state, and all of it is cleared whenever the level object changes or
 * production is disabled.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell;
import com.Polarice3.Goety.utils.WandUtil;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.api.VisualObjectState;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.render.WorldVisualFrame;
import com.renvivel.goeticlegacy.client.visual.runtime.BurrowingBeamBackup;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectDefinition;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectInstance;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectResources;
import com.renvivel.goeticlegacy.client.visual.runtime.RuntimeParameters;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Drives the burrowing beam visual from each nearby caster's hit and the client's block-crack progress. */
public final class BurrowingRayAdapter {
    public record Input(Vec3 origin, Vec3 end, Vec3 normal, float charge, boolean contact, boolean running) {}
    @FunctionalInterface public interface Source { Input sample(Player player, float partial); }
    private record Crack(BlockPos target, int stage) {}
    /**
     * Holds at most 64 entries: when full, new entity ids are dropped but ids already present
     * still update.
     */
    private static final Map<Integer, Crack> cracks = new HashMap<>();
    private static final Map<UUID, Playback> plays = new HashMap<>();
    private static Source source = BurrowingRayAdapter::sampleClient;
    private static boolean productionActive;
    /**
     * Compared by identity with the current level; any mismatch clears everything before new state
     * is recorded.
     */
    private static Object ownerLevel;
    private static final int MAX_CASTERS = 8;

    /**
     * Two independent backoffs: sampling guards the source call, retry guards starting and driving
     * the primary effect.
     */
    private static final class Playback {
        EffectInstance beam; List<ResourceLocation> primaryMeshes = List.of(); Input input;
        long lastTick; final BurrowingRecovery retry = new BurrowingRecovery();
        final BurrowingRecovery sampling = new BurrowingRecovery();
        /**
         * Long.MIN_VALUE marks "not started"; close() resets neither startedTick nor the backoffs,
         * so both survive while the entry stays in the map.
         */
        boolean replacement; boolean backup; long startedTick = Long.MIN_VALUE; long pendingSince;
        void close() { if (beam != null) beam.stop(); beam = null; input = null; replacement = false; backup = false; }
    }

    /**
     * Clearing drops playbacks built from the previous source's input.
     */
    public static void source(Source replacement) { source = Objects.requireNonNull(replacement); clear(); }
    public static void activateProduction() { productionActive = true; }
    public static void disableProduction() { productionActive = false; clear(); }
    public static void clear() { plays.values().forEach(Playback::close); plays.clear(); cracks.clear(); ownerLevel = null; BurrowingBeamBackup.clear(); }

    /**
     * A stage outside 0..9 removes the caster's entry, e.g. stage 4 is stored and later read as
     * charge 0.4 by sampleClient.
     */
    public static void crack(int entityId, BlockPos pos, int stage) {
        if (!productionActive) return;
        Object current = Minecraft.m_91087_().f_91073_;
        if (ownerLevel != current) { clear(); ownerLevel = current; }
        if (stage < 0 || stage > 9) cracks.remove(entityId);
        else if (cracks.size() < 64 || cracks.containsKey(entityId)) cracks.put(entityId, new Crack(pos.m_7949_(), stage));
    }

    static boolean eligible(Player player) {
        return productionActive && player.m_6117_() && WandUtil.getSpell(player) instanceof BurrowingSpell
                && AxisStaffEnhancement.isActive(player, player.m_21211_(), AxisStaffEnhancement.Feature.BURROWING_MINER_FOCUS);
    }
    /**
     * True only when the caster was sampled in this or the previous tick and either the primary is
     * ready or the backup was prepared.
     */
    public static boolean replaces(Player player) {
        if (!eligible(player) || ownerLevel != player.m_9236_()) return false;
        Playback play = plays.get(player.m_20148_());
        return play != null && play.replacement && player.m_9236_().m_46467_() - play.lastTick <= 1L;
    }

    /**
     * Needs every handle ACTIVE; an instance with no handles also passes, because allMatch on an
     * empty stream is true.
     */
    private static boolean ready(EffectInstance instance) {
        return instance != null && !instance.isStopped() && instance.handles().stream()
                .allMatch(h -> h.state() == VisualObjectState.ACTIVE);
    }
    private static boolean failed(EffectInstance instance) {
        return instance != null && instance.handles().stream().anyMatch(h -> h.state() == VisualObjectState.FAILED);
    }
    private static EffectInstance start(Playback play, String id) {
        Minecraft minecraft = Minecraft.m_91087_();
        EffectDefinition effect = EffectResources.require(EffectResources.location("goeticlegacy:" + id));
        // Each distinct layer mesh gets its own visibility scalar in renderInput.
        play.primaryMeshes = effect.layers().stream().map(EffectDefinition.Layer::mesh).distinct().toList();
        return EffectInstance.start(GfbsVisualAssetService.runtime().world(), minecraft.f_91073_, minecraft.f_91073_.m_46467_(),
                effect, new RuntimeParameters(), effect.lifetimeTicks());
    }

    public static void renderInput(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The level check runs before the production check, so a level change clears state even
        // while production is off.
        if (ownerLevel != minecraft.f_91073_) { clear(); ownerLevel = minecraft.f_91073_; }
        if (!productionActive || minecraft.f_91073_ == null) return;
        Set<UUID> seen = new HashSet<>();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Keeps casters within squared distance 500 of the camera, about 22.4 blocks, and only the
        // MAX_CASTERS nearest.
        List<AbstractClientPlayer> candidates = minecraft.f_91073_.m_6907_().stream()
                .filter(BurrowingRayAdapter::eligible).filter(player -> player.m_20182_().m_82557_(camera) <= 500.0D)
                .sorted(Comparator.comparingDouble(player -> player.m_20182_().m_82557_(camera))).limit(MAX_CASTERS).toList();
        long tick = minecraft.f_91073_.m_46467_();
        for (Player player : candidates) {
            UUID id = player.m_20148_(); seen.add(id);
            Playback play = plays.computeIfAbsent(id, unused -> new Playback());
            // Reset every pass so a skipped or failing sample cannot leave a stale replacement.
            play.replacement = false; play.backup = false;
            // During sampling backoff the caster still counts as seen, so its playback is kept but
            // not drawn.
            if (!play.sampling.canAttempt(tick)) continue;
            try {
                Input input = source.sample(player, partialTick);
                // Invalid input, such as not running, stops the effect without starting a backoff.
                if (!valid(input)) { play.close(); continue; }
                play.sampling.healthy();
                play.input = input; play.lastTick = tick; if (play.startedTick == Long.MIN_VALUE) play.startedTick = tick;
                Vec3 delta = input.end.m_82546_(input.origin);
                Vec3 direction = delta.m_82541_();
                // Maps the effect's local +Z axis onto the beam direction.
                Quaternionf rotation = new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F, (float) direction.f_82479_,
                        (float) direction.f_82480_, (float) direction.f_82481_);
                if (play.retry.canAttempt(tick)) {
                    try {
                        if (failed(play.beam)) throw new IllegalStateException("Burrowing primary handles failed: "
                                + play.beam.handles().stream().map(h -> h.state() + ":" + h.failure().orElse("no detail")).toList());
                        // pendingSince is set only when a new instance starts, so the 100-tick
                        // limit counts from that start.
                        if (play.beam == null || play.beam.isStopped()) { play.beam = start(play, "burrowing_beam"); play.pendingSince = tick; }
                        // E.g. started at tick 1000 and still not ready at 1101: the throw stops
                        // the beam and backs off retries.
                        if (!ready(play.beam) && tick - play.pendingSince > 100L)
                            throw new IllegalStateException("Burrowing primary pending for >100 ticks");
                        play.beam.parameters().transform(VisualTransform.at(input.origin).withRotation(rotation))
                                .scalar("length", (float) delta.m_82553_()).scalar("progress", Math.max(0.0F, Math.min(1.0F, input.charge)));
                        // Replacement is claimed only once every handle is active; a pending
                        // primary does not hide the caster's normal visual.
                        if (ready(play.beam)) { play.retry.healthy(); play.replacement = true; }
                    } catch (RuntimeException exception) {
                        if (play.beam != null) play.beam.stop(); play.beam = null;
                        // Backoff grows from 20 to 60 ticks, then stays at 200 until a ready beam
                        // calls healthy().
                        play.retry.failed(tick);
                        LogUtils.getLogger().warn(
                                "Player burrowing primary failed for {}; retry at {}", id, play.retry.retryAt(), exception);
                    }
                }
                // The backup is used only when the primary did not become ready this pass and the
                // backup reports it can draw.
                if (!play.replacement && BurrowingBeamBackup.prepare(tick)) { play.backup = true; play.replacement = true; }
                // Primary meshes are shown only when the primary itself is the replacement, and
                // hidden while it is pending or the backup draws.
                if (play.beam != null) for (ResourceLocation mesh : play.primaryMeshes)
                    play.beam.parameters().scalar("visible:" + mesh, play.replacement && !play.backup ? 1.0F : 0.0F);
            } catch (RuntimeException exception) {
                // An exception from sampling or from the code outside the inner try closes the
                // playback and backs off sampling only.
                play.close(); play.sampling.failed(tick);
                LogUtils.getLogger().warn(
                        "Player burrowing input failed for {}; retry at {}", id, play.sampling.retryAt(), exception);
            }
        }
        // Removes playbacks of casters not seen this pass, including those outside the nearest
        // MAX_CASTERS.
        plays.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) return false;
            entry.getValue().close(); return true;
        });
    }
    /**
     * Does nothing until renderInput has recorded the current level as ownerLevel.
     */
    public static void drawBackups(WorldVisualFrame frame, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91073_ != ownerLevel) return;
        long tick = minecraft.f_91073_.m_46467_();
        // Draws only backups sampled this or the previous tick; a draw failure drops that caster's
        // replacement and backup flags.
        for (Playback play : plays.values()) if (play.backup && play.input != null && tick - play.lastTick <= 1L) try {
            Vec3 delta = play.input.end.m_82546_(play.input.origin);
            Vec3 direction = delta.m_82541_();
            Quaternionf rotation = new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F, (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
            // Age in seconds at 20 ticks per second, e.g. started at 100, now tick 130 with
            // partial 0.5 gives 1.525.
            BurrowingBeamBackup.draw(frame, VisualTransform.at(play.input.origin).withRotation(rotation),
                    (float) delta.m_82553_(), Math.max(0.0F, Math.min(1.0F, play.input.charge)),
                    Math.max(0.0F, (tick - play.startedTick + partialTick) / 20.0F));
        } catch (RuntimeException exception) { play.replacement = false; play.backup = false; BurrowingBeamBackup.failed(tick, exception); }
    }
    /**
     * Stops effects but keeps entries, so backoff state and startedTick carry over.
     */
    public static void discardInputs() { plays.values().forEach(Playback::close); }
    public static List<BeamImpactHalo.Impact> impacts(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || ownerLevel != minecraft.f_91073_) return List.of();
        // Wraps every 24000 ticks, e.g. tick 24010 with partial 0 gives 0.5 seconds.
        float time = ((minecraft.f_91073_.m_46467_() % 24_000L) + partialTick) / 20.0F;
        // The squared-length test drops a zero normal as well as a null one.
        return plays.values().stream().filter(play -> play.replacement && play.input != null && play.input.contact
                && play.input.normal != null && play.input.normal.m_82556_() > 0.5D)
                .map(play -> new BeamImpactHalo.Impact(play.input.end, play.input.normal.m_82541_(), time, 0.45F))
                .toList();
    }

    /**
     * Rejects ends closer than 1e-4 to the origin (squared 1e-8), so the direction normalized in
     * renderInput has a usable length.
     */
    private static boolean valid(Input input) {
        return input != null && input.running && input.origin != null && input.end != null
                && Double.isFinite(input.origin.m_82556_()) && Double.isFinite(input.end.m_82556_())
                && Float.isFinite(input.charge) && input.origin.m_82557_(input.end) > 1.0E-8D;
    }
    private static Input sampleClient(Player player, float partialTick) {
        // Reach is 16 blocks plus the caster's range level.
        HitResult hit = player.m_19907_(16 + WandUtil.getRangeLevel(player), partialTick, false);
        Vec3 origin = StaffBeamSocket.resolve(player, partialTick, player.m_20299_(partialTick));
        Crack crack = cracks.get(player.m_19879_());
        float charge = 0.0F;
        boolean contact = hit instanceof BlockHitResult && hit.m_6662_() == HitResult.Type.BLOCK;
        Vec3 normal = null;
        if (contact) {
            var block = (BlockHitResult) hit;
            normal = Vec3.m_82528_(block.m_82434_().m_122436_());
            // Charge comes only from a crack on the very block being hit; stage 9 gives 0.9, so
            // cracking alone never reaches 1.
            if (crack != null && crack.target.equals(block.m_82425_())) charge = crack.stage / 10.0F;
        }
        // Without a block hit the normal stays null and charge stays 0, but the beam still runs to
        // the hit location.
        return new Input(origin, hit.m_82450_(), normal, charge, contact, true);
    }

    private BurrowingRayAdapter() {}
}
