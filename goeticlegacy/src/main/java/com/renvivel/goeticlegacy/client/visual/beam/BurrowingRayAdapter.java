/*
 * Replaces the burrowing spell's visuals with a data-driven beam effect for eligible casters and
 * supplies impact halo data. Each frame, renderInput takes the eight nearest eligible players near
 * the camera, samples each one's ray through a replaceable Source, and starts or updates one
 * effect instance per player keyed by UUID. It then drops the playbacks of players it did not
 * sample. crack records block-break stages by entity id, and the default sampler turns them into
 * the beam's charge. All state is static and tied to the level stored in ownerLevel, and a level
 * change, a new source or disabling production clears it.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell;
import com.Polarice3.Goety.utils.WandUtil;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.api.VisualObjectState;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class BurrowingRayAdapter {

    /**
     * Charge is clamped to 0..1 when applied; a sample is used only when running is true.
     */
    public record Input(Vec3 origin, Vec3 end, Vec3 normal, float charge, boolean contact, boolean running) {}

    @FunctionalInterface
    public interface Source {
        /**
         * A null return is allowed; valid rejects it and the player gets no effect that frame.
         */
        Input sample(Player player, float partialTick);
    }

    private record Crack(BlockPos target, int stage) {}

    /**
     * Keyed by entity id; at most 64 ids are tracked.
     */
    private static final Map<Integer, Crack> cracks = new HashMap<>();
    private static final Map<UUID, Playback> plays = new HashMap<>();
    private static Source source = BurrowingRayAdapter::sampleClient;
    private static boolean productionActive;
    /**
     * Compared by reference with the current client level to detect a world change.
     */
    private static Object ownerLevel;
    private static final int MAX_CASTERS = 8;

    /**
     * Once failed is set it stays set until the entry is removed, so a broken asset is not retried
     * every frame for that player.
     */
    private static final class Playback {
        EffectInstance beam;
        Input input;
        long lastTick;
        boolean failed;

        /**
         * Leaves failed and lastTick untouched.
         */
        void close() {
            if (beam != null) {
                beam.stop();
            }
            beam = null;
            input = null;
        }
    }

    /**
     * Old playbacks came from the previous source, so they are all discarded.
     */
    public static void source(Source updated) {
        source = Objects.requireNonNull(updated);
        clear();
    }

    public static void activateProduction() {
        productionActive = true;
    }

    public static void disableProduction() {
        productionActive = false;
        clear();
    }

    public static void clear() {
        plays.values().forEach(Playback::close);
        plays.clear();
        cracks.clear();
        ownerLevel = null;
    }

    public static void crack(int entityId, BlockPos target, int stage) {
        if (!productionActive) {
            return;
        }
        Object current = Minecraft.m_91087_().f_91073_;
        // A level change resets all state, so a crack from a new world never mixes with old
        // entries.
        if (ownerLevel != current) {
            clear();
            ownerLevel = current;
        }
        // Stages outside 0..9 mean the block is no longer being broken.
        if (stage < 0 || stage > 9) {
            cracks.remove(entityId);
        } else if (cracks.size() < 64 || cracks.containsKey(entityId)) {
            cracks.put(entityId, new Crack(target.m_7949_(), stage));
        }
    }

    /**
     * Needs production on, the player using an item, the burrowing spell selected, and the
     * miner-focus enhancement active on the item in use.
     */
    static boolean eligible(Player player) {
        return productionActive && player.m_6117_() && WandUtil.getSpell(player) instanceof BurrowingSpell
                && AxisStaffEnhancement.isActive(player, player.m_21211_(),
                        AxisStaffEnhancement.Feature.BURROWING_MINER_FOCUS);
    }

    /**
     * True only if this player's playback is not failed, was updated at most one game tick ago and
     * its effect is ready. Example: lastTick 100 passes at tick 101 and fails at tick 102.
     */
    public static boolean replaces(Player player) {
        if (!eligible(player) || ownerLevel != player.m_9236_()) {
            return false;
        }
        Playback play = plays.get(player.m_20148_());
        return play != null && !play.failed
                && player.m_9236_().m_46467_() - play.lastTick <= 1L
                && ready(play.beam);
    }

    /**
     * An instance with no handles counts as ready, because allMatch on an empty stream is true.
     */
    private static boolean ready(EffectInstance instance) {
        return instance != null && !instance.isStopped()
                && instance.handles().stream()
                        .allMatch(handle -> handle.state() == VisualObjectState.ACTIVE);
    }

    private static boolean failed(EffectInstance instance) {
        return instance != null && instance.handles().stream()
                .anyMatch(handle -> handle.state() == VisualObjectState.FAILED);
    }

    /**
     * Starts at the current game time and lasts the definition's lifetime. renderInput catches any
     * exception thrown here.
     */
    private static EffectInstance start(String id) {
        Minecraft minecraft = Minecraft.m_91087_();
        EffectDefinition definition = EffectResources.require(
                EffectResources.location("goeticlegacy:" + id));
        return EffectInstance.start(
                GfbsVisualAssetService.runtime().world(), minecraft.f_91073_,
                minecraft.f_91073_.m_46467_(), definition,
                new RuntimeParameters(), definition.lifetimeTicks());
    }

    public static void renderInput(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The level check runs before the production check, so a world change releases effects
        // even while production is off.
        if (ownerLevel != minecraft.f_91073_) {
            clear();
            ownerLevel = minecraft.f_91073_;
        }
        if (!productionActive || minecraft.f_91073_ == null) {
            return;
        }
        Set<UUID> visible = new HashSet<>();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // 500 is a squared distance, about 22.4 blocks. The nearest players are kept first.
        List<AbstractClientPlayer> players = minecraft.f_91073_.m_6907_().stream()
                .filter(BurrowingRayAdapter::eligible)
                .filter(player -> player.m_20182_().m_82557_(camera) <= 500.0D)
                .sorted(Comparator.comparingDouble(player ->
                        player.m_20182_().m_82557_(camera))).limit(MAX_CASTERS).toList();
        for (Player player : players) {
            Input data = source.sample(player, partialTick);
            if (!valid(data)) {
                continue;
            }
            UUID owner = player.m_20148_();
            visible.add(owner);
            Playback play = plays.computeIfAbsent(owner, ignored -> new Playback());
            // A failed player still counts as visible, so the failed entry is kept and not
            // retried.
            if (play.failed) {
                continue;
            }
            try {
                // An asset failure is turned into an exception so it takes the same fallback path
                // as any other error.
                if (failed(play.beam)) {
                    throw new IllegalStateException("Burrowing VFX asset failed");
                }
                // Restarts the effect once it has stopped, for example when its lifetime ends.
                if (play.beam == null || play.beam.isStopped()) {
                    play.beam = start("burrowing_beam");
                }
                Vec3 offset = data.end.m_82546_(data.origin);
                Vec3 direction = offset.m_82541_();
                // Turns the effect's +Z axis onto the ray; valid guarantees the ray has a length,
                // so the direction is defined.
                Quaternionf rotation = new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F,
                        (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
                float charge = Math.max(0.0F, Math.min(1.0F, data.charge));
                play.beam.parameters().transform(VisualTransform.at(data.origin)
                                .withRotation(rotation))
                        .scalar("length", (float) offset.m_82553_()).scalar("progress", charge);
                play.input = data;
                play.lastTick = minecraft.f_91073_.m_46467_();
            } catch (RuntimeException ex) {
                play.close();
                play.failed = true;
                LogUtils.getLogger().warn("Burrowing visuals reverted to Goety for {}", owner, ex);
            }
        }
        // Closes and removes playbacks of players not sampled this frame, such as players out of
        // range or no longer eligible.
        plays.entrySet().removeIf(entry -> {
            if (visible.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().close();
            return true;
        });
    }

    public static List<BeamImpactHalo.Impact> impacts(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || ownerLevel != minecraft.f_91073_) {
            return List.of();
        }
        // Seconds within a 24000-tick cycle. Example: tick 24010 with partialTick 0.5 gives 10.5 /
        // 20 = 0.525.
        float time = ((minecraft.f_91073_.m_46467_() % 24000L) + partialTick) / 20.0F;
        // Only ready beams that touch a block with a usable normal (squared length above 0.5)
        // produce an impact.
        return plays.values().stream()
                .filter(play -> !play.failed && ready(play.beam) && play.input != null
                        && play.input.contact && play.input.normal != null
                        && play.input.normal.m_82556_() > 0.5D)
                .map(play -> new BeamImpactHalo.Impact(play.input.end,
                        play.input.normal.m_82541_(), time, 0.45F)).toList();
    }

    /**
     * Rejects null or non-running samples, non-finite positions or charge, and rays with a squared
     * length of 1e-8 or less.
     */
    private static boolean valid(Input input) {
        return input != null && input.running && input.origin != null && input.end != null
                && Double.isFinite(input.origin.m_82556_()) && Double.isFinite(input.end.m_82556_())
                && Float.isFinite(input.charge) && input.origin.m_82557_(input.end) > 1.0E-8D;
    }

    private static Input sampleClient(Player player, float partialTick) {
        // Reach is 16 plus the player's range level.
        HitResult hit = player.m_19907_(16 + WandUtil.getRangeLevel(player), partialTick, false);
        Vec3 origin = StaffBeamSocket.resolve(player, partialTick, player.m_20299_(partialTick));
        Crack crack = cracks.get(player.m_19879_());
        float charge = 0.0F;
        boolean contact = hit instanceof BlockHitResult && hit.m_6662_() == HitResult.Type.BLOCK;
        Vec3 normal = null;
        if (contact) {
            BlockHitResult block = (BlockHitResult) hit;
            // The normal is the unit vector of the block face that was hit.
            normal = Vec3.m_82528_(block.m_82434_().m_122436_());
            if (crack != null && crack.target.equals(block.m_82425_())) {
                // A crack only counts when it is on the block hit now. Stages 0..9 map to charge
                // 0.0..0.9.
                charge = crack.stage / 10.0F;
            }
        }
        // On a miss the end is the end of the ray, and contact and normal stay unset.
        return new Input(origin, hit.m_82450_(), normal, charge, contact, true);
    }

    private BurrowingRayAdapter() {
    }
}
