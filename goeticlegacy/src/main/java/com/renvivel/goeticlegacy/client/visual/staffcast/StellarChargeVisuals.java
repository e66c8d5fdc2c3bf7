/*
 * Tracks client-side stellar charge sessions, one per owner UUID, and the star effects each one
 * shows. receive applies PacketStellarCharge updates and moves launched stars into a session's
 * tails. tick, run per level tick, rebuilds the cached recipes when the resource changes, drops
 * sessions whose owner is gone, and starts or stops the five slot stars on the schedule from
 * AxisStellarFormation. updateAnchors runs per frame: it resamples and places slot stars, and pins
 * projectile tails to their entity. All of this is shared static state, and updateAnchors reads
 * the recipe that tick sets.
 */
package com.renvivel.goeticlegacy.client.visual.staffcast;

import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectDefinition;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectInstance;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectResources;
import com.renvivel.goeticlegacy.client.visual.runtime.RuntimeParameters;
import com.renvivel.goeticlegacy.common.axis.AxisStellarFormation;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.network.axis.PacketStellarCharge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class StellarChargeVisuals {
    /**
     * Insertion order decides which sessions appendSageChargeWindows reports first under its cap
     * of 8.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
    /**
     * These are rebuilt together whenever the loaded definition is a different instance; the sage
     * recipe uses core scale 3.
     */
    private static EffectDefinition source, recipe, sageRecipe;

    private StellarChargeVisuals() {}

    public static void receive(PacketStellarCharge packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets for another dimension, or with a NaN or infinite yaw, are ignored.
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension()) || !Float.isFinite(packet.yaw())) return;
        Session session = SESSIONS.get(packet.owner());
        if (packet.stopped()) {
            // A stop cancels only the session with the matching start, so a late stop from an
            // earlier cast cannot end a newer one.
            if (session != null && session.started == packet.started()) session.cancel();
            return;
        }
        // Packets from an older start than the current session are stale and ignored.
        if (session != null && session.started > packet.started()) return;
        // A new start, a level change or an ending session is replaced outright. close() stops the
        // old stars immediately rather than letting them retire.
        if (session == null || session.started != packet.started() || session.level != level || session.ending) {
            if (session != null) session.close();
            // Once 16 sessions exist, new owners are refused, but an owner replacing its own
            // session is still allowed.
            if (SESSIONS.size() >= 16 && session == null) return;
            session = new Session(level, packet.started(), packet.yaw());
            SESSIONS.put(packet.owner(), session);
        }
        // The previous yaw is kept so transform can blend toward the new yaw over two ticks.
        session.previousYaw = session.yaw; session.yaw = packet.yaw(); session.cast = packet.castTicks();
        session.received = level.m_46467_(); session.duration = packet.durationTicks();
        // A non-negative projectile id marks a launched star. The star for this cast time's slot
        // leaves the slots and becomes a tail that follows the entity.
        if (packet.projectileId() >= 0) {
            int slot = AxisStellarFormation.slotForCastTime(packet.castTicks());
            if (slot >= 0 && session.slots[slot] != null) {
                Star star = session.slots[slot];
                star.projectile = packet.projectileId(); star.departed = level.m_46467_();
                session.tails.add(star); session.slots[slot] = null;
            }
        }
    }

    public static void tick(ClientLevel level) {
        if (level == null) { clear(); return; }
        ResourceLocation id = EffectResources.location("goeticlegacy:staffcast_spatial");
        // Without the staffcast_spatial resource no star can be built, so every session is closed
        // and dropped.
        if (!EffectResources.ids().contains(id)) { clear(); return; }
        EffectDefinition current = EffectResources.require(id);
        // This is an identity check, not equality. On change, all effects stop and attempted
        // resets to -1, so each slot restarts with the new recipe.
        if (current != source) {
            source = current; recipe = StellarChargeRecipe.adapt(current); sageRecipe = StellarChargeRecipe.adapt(current, 3f);
            for (Session session : SESSIONS.values()) {
                session.close(); Arrays.fill(session.slots, null); Arrays.fill(session.attempted, -1);
            }
        }
        var iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Session session = entry.getValue();
            LivingEntity owner = null;
            // The owner is found by scanning all entities for a matching UUID, and only a
            // LivingEntity counts.
            for (Entity entity : level.m_104735_()) {
                if (entity.m_20148_().equals(entry.getKey()) && entity instanceof LivingEntity living) { owner = living; break; }
            }
            if (session.level != level || owner == null || !owner.m_6084_()) { session.close(); iterator.remove(); continue; }
            session.owner = owner;
            // After more than 8 ticks without a packet, the session is cancelled and its stars
            // retire into tails.
            if (level.m_46467_() - session.received > 8) session.cancel();
            session.tails.removeIf(tail -> {
                // Projectile tails are stopped 6 ticks after departure. A tail is removed once its
                // effect reports stopped, so retired ones linger until their retire finishes.
                if (tail.projectile >= 0 && level.m_46467_() - tail.departed >= 6) tail.effect.stop();
                return tail.effect.isStopped();
            });
            // Ending sessions do nothing more than drain tails, and they are removed once none
            // remain.
            if (session.ending) {
                if (session.tails.isEmpty()) iterator.remove();
                continue;
            }
            // The cast time is truncated to whole ticks and includes up to 3 ticks of
            // extrapolation past the last packet.
            int cast = (int) session.time(0f);
            for (int slot = 0; slot < 5; slot++) {
                int birth = AxisStellarFormation.birthAt(cast, slot);
                float age = cast - birth;
                Star star = session.slots[slot];
                // A star is discarded when its slot's birth has moved to a new cycle or its effect
                // stopped on its own.
                if (star != null && (star.birth != birth || star.effect.isStopped())) {
                    star.effect.stop(); session.slots[slot] = null; star = null;
                }
                // A star is kept only for ages 0 to 33.
                if (age < 0 || age > 33f) {
                    if (star != null) { star.effect.stop(); session.slots[slot] = null; }
                    continue;
                }
                // A star is started only before age 30, once per birth (a refused start is not
                // retried until the next birth), and only if canComplete allows it within the
                // duration.
                if (star == null && age < 30f && session.attempted[slot] != birth
                        && AxisStellarFormation.canComplete(birth, session.duration)) {
                    session.attempted[slot] = birth;
                    // Seeds differ per slot: slot 0 gives .07, slot 2 gives .416 and slot 4 gives
                    // .762.
                    RuntimeParameters parameters = new RuntimeParameters().scalar("seed", (slot * .173f + .07f) % 1f)
                            .transform(session.transform(slot, 1f));
                    EffectDefinition ownerRecipe = owner instanceof SageEntity ? sageRecipe : recipe;
                    var result = GfbsVisualAssetService.runtime().group("staffcast")
                            .tryStart(entry.getKey(), level, level.m_46467_(), ownerRecipe, parameters, 48);
                    // If tryStart refuses, the slot stays empty; attempted already holds this
                    // birth.
                    if (result.accepted()) { star = new Star(result.instance(), slot, birth); session.slots[slot] = star; }
                }
                // sage stars are also sampled with recipe; this works because adapt keeps the same
                // layers and meshes in both.
                if (star != null) StellarChargeRecipe.sample(star.effect, recipe, age);
            }
        }
    }

    public static void updateAnchors(ClientLevel level, float partialTick) {
        for (Session session : SESSIONS.values()) {
            if (session.level != level || session.owner == null) continue;
            for (Star star : session.slots) {
                if (star == null) continue;
                // Sampling here uses the partial tick, so age advances smoothly between ticks.
                StellarChargeRecipe.sample(star.effect, recipe, (float) session.time(partialTick) - star.birth);
                star.effect.parameters().transform(session.transform(star.slot, partialTick));
            }
            for (Star star : session.tails) {
                // Tails without a projectile came from cancel and keep their last parameters while
                // they retire.
                if (star.projectile < 0) continue;
                Entity entity = level.m_6815_(star.projectile);
                if (entity == null) continue;
                StellarChargeRecipe.sample(star.effect, recipe, 30f);
                float age = level.m_46467_() - star.departed + partialTick;
                // Scale holds .55 for 2 ticks, then falls linearly to 0 at 6 ticks; age 4 gives
                // .275. tick stops the tail at that point.
                float scale = .55f * (1f - Mth.m_14036_((age - 2f) / 4f, 0f, 1f));
                star.effect.parameters().transform(star.effect.parameters().transform()
                        .withPosition(entity.m_20318_(partialTick)).withScale(scale));
            }
        }
    }

    public static void appendSageChargeWindows(ClientLevel level, float partialTick, Vec3 camera,
                                               List<SageChargeWindow> output) {
        int count = 0;
        for (var entry : SESSIONS.entrySet()) {
            Session session = entry.getValue();
            if (count >= 8) break;
            // Reports at most 8 sessions, in map order, skipping ending or stale ones (more than 8
            // ticks since the last packet).
            if (session.level != level || session.ending || level.m_46467_() - session.received > 8) continue;
            // The owner must be a live SageEntity in its combat phase, with this session starting
            // within its current action. The action must not have ended, the owner must be within
            // 48 blocks of the camera (squared distance 2304), and the charge must still be
            // running.
            if (!(session.owner instanceof SageEntity owner) || !owner.m_6084_() || owner.m_213877_()
                    || owner.m_20145_() || !owner.isCombatPhase() || session.started < owner.actionStartGameTime()
                    || owner.actionEndGameTime() <= level.m_46467_() + (double) partialTick
                    || owner.m_20182_().m_82557_(camera) > 48 * 48 || session.time(partialTick) >= session.duration) continue;
            ++count;
            // Age and duration are shifted by the session's start offset within the action. For
            // example, with the action at 100, the session at 110, time 5 and duration 40, age is
            // 15 and duration is 50.
            output.add(new SageChargeWindow(owner, owner.actionStartGameTime(),
                    Math.max(0L, session.started - owner.actionStartGameTime()) + session.time(partialTick),
                    Math.max(0L, session.started - owner.actionStartGameTime()) + session.duration));
        }
    }

    /**
     * started is the owner's action start, while age and duration are measured from that same
     * point.
     */
    public record SageChargeWindow(SageEntity owner, long started, double age, double duration) {}

    public static void clear() {
        SESSIONS.values().forEach(Session::close);
        SESSIONS.clear();
    }

    private static final class Session {
        final ClientLevel level;
        final long started;
        final Star[] slots = new Star[5];
        final int[] attempted = {-1, -1, -1, -1, -1};
        final List<Star> tails = new ArrayList<>();
        LivingEntity owner;
        long received;
        int cast, duration;
        float yaw, previousYaw;
        boolean ending;

        Session(ClientLevel level, long started, float yaw) {
            this.level = level; this.started = started; previousYaw = yaw; this.yaw = yaw;
        }

        /**
         * This is the last cast tick plus time since the packet, capped at 3, so progress freezes
         * when packets stop. For example, cast 20 and 1.5 ticks later gives 21.5.
         */
        double time(float partialTick) {
            return cast + Math.min(3f, level.m_46467_() - received + partialTick);
        }

        /**
         * This requires owner to be set, which happens in tick. Each slot gets its anchor from
         * AxisStellarFormation, with rotation offset by 17 degrees per slot.
         */
        VisualTransform transform(int slot, float partialTick) {
            float age = level.m_46467_() - received + partialTick;
            float render = Mth.m_14189_(Math.min(1f, age / 2f), previousYaw, yaw);
            return VisualTransform.at(AxisStellarFormation.anchor(owner.m_20318_(partialTick), owner.m_20206_(), render, slot))
                    .withRotation(new Quaternionf().rotationY((float) Math.toRadians(-render + slot * 17)))
                    .withScale(.55f);
        }

        /**
         * This is idempotent. Slot stars retire over 5, 6, 7, 5, 6 ticks by index and move into
         * tails, where tick removes them once stopped.
         */
        void cancel() {
            if (ending) return;
            ending = true;
            for (int i = 0; i < slots.length; i++) if (slots[i] != null) {
                slots[i].effect.retire(5 + i % 3); tails.add(slots[i]); slots[i] = null;
            }
        }

        /**
         * This stops all effects immediately but leaves the slots array filled; callers that reuse
         * the session clear it themselves.
         */
        void close() {
            for (Star star : slots) if (star != null) star.effect.stop();
            tails.forEach(tail -> tail.effect.stop());
            tails.clear();
        }
    }

    private static final class Star {
        final EffectInstance effect;
        final int slot, birth;
        /**
         * This is -1 until receive assigns the launching projectile, and departed then records
         * that tick.
         */
        int projectile = -1;
        long departed;
        Star(EffectInstance effect, int slot, int birth) {
            this.effect = effect; this.slot = slot; this.birth = birth;
        }
    }
}
