/*
 * Keeps one client-side charge session per owner UUID, fed by stellar-charge packets and advanced
 * every tick, with up to five star effects placed around the owner. receive updates a session's
 * timing and yaw, and hands a slotted star over to its projectile. tick rebuilds the adapted
 * recipe when the source definition object changes, drops sessions whose owner is gone, and
 * starts, samples or stops the star in each slot. updateAnchors re-samples and repositions stars
 * and departed tails with the partial tick between ticks. All of this shares the static session
 * map and the source and recipe fields.
 */
package com.renvivel.goeticlegacy.client.visual.staffcast;

import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectDefinition;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectInstance;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectResources;
import com.renvivel.goeticlegacy.client.visual.runtime.RuntimeParameters;
import com.renvivel.goeticlegacy.common.axis.AxisStellarFormation;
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

import org.joml.Quaternionf;

public final class StellarChargeVisuals {
    /**
     * Insertion-ordered; receive limits new owners to 16 entries, and entries leave through tick
     * or clear.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
    /**
     * source is the last definition found under the staff-cast id, and recipe is its adapted copy.
     * Both stay null until a tick finds that id, and stars are only started after that.
     */
    private static EffectDefinition source;
    private static EffectDefinition recipe;

    private StellarChargeVisuals() {
    }

    public static void receive(PacketStellarCharge packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level, another dimension or a non-finite yaw, the packet is dropped before any
        // session is touched.
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())
                || !Float.isFinite(packet.yaw())) {
            return;
        }
        Session s = SESSIONS.get(packet.owner());
        // A stop cancels only the session whose started value it carries; a stop for another start
        // leaves the current session running.
        if (packet.stopped()) {
            if (s != null && s.started == packet.started()) {
                s.cancel();
            }
            return;
        }
        // A packet from an older start than the current session is ignored.
        if (s != null && s.started > packet.started()) {
            return;
        }
        // A fresh session replaces the old one when the start differs, the level changed or the
        // old one is ending, and the old one's effects are stopped at once. The 16-entry cap is
        // checked only for owners without an entry, so a known owner can always restart.
        if (s == null || s.started != packet.started() || s.level != level || s.ending) {
            if (s != null) {
                s.close();
            }
            if (SESSIONS.size() >= 16 && s == null) {
                return;
            }
            s = new Session(level, packet.started(), packet.yaw());
            SESSIONS.put(packet.owner(), s);
        }
        // Keeping the prior yaw lets transform blend toward the new one over the two ticks after
        // receipt.
        s.previousYaw = s.yaw;
        s.yaw = packet.yaw();
        s.cast = packet.castTicks();
        s.received = level.m_46467_();
        s.duration = packet.durationTicks();
        // A non-negative projectile id marks the star born for this cast time as launched. It
        // moves from its slot to tails, where updateAnchors makes it follow that entity, and the
        // slot is freed.
        if (packet.projectileId() >= 0) {
            int slot = AxisStellarFormation.slotForCastTime(packet.castTicks());
            if (slot >= 0 && s.slots[slot] != null) {
                Star star = s.slots[slot];
                star.projectile = packet.projectileId();
                star.departed = level.m_46467_();
                s.tails.add(star);
                s.slots[slot] = null;
            }
        }
    }

    public static void tick(ClientLevel level) {
        if (level == null) {
            clear();
            return;
        }
        // If the staff-cast definition isn't loaded, every session is closed and dropped.
        ResourceLocation id = EffectResources.location("goeticlegacy:staffcast_spatial");
        if (!EffectResources.ids().contains(id)) {
            clear();
            return;
        }
        EffectDefinition current = EffectResources.require(id);
        // Compared by reference: a new definition object stops every live effect and resets the
        // attempted births, so each slot restarts its star with the new recipe.
        if (current != source) {
            source = current;
            recipe = StellarChargeRecipe.adapt(current);
            for (Session s : SESSIONS.values()) {
                s.close();
                Arrays.fill(s.slots, null);
                Arrays.fill(s.attempted, -1);
            }
        }
        for (var it = SESSIONS.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            Session s = entry.getValue();
            LivingEntity owner = null;
            // Linear scan for the owner UUID. A session whose owner isn't a living entity in this
            // level, or fails m_6084_(), is closed and removed.
            for (Entity e : level.m_104735_()) {
                if (e.m_20148_().equals(entry.getKey()) && e instanceof LivingEntity l) {
                    owner = l;
                    break;
                }
            }
            if (s.level != level || owner == null || !owner.m_6084_()) {
                s.close();
                it.remove();
                continue;
            }
            s.owner = owner;
            // More than 8 ticks of level.m_46467_() without a packet cancels the session, retiring
            // its stars into tails.
            if (level.m_46467_() - s.received > 8) {
                s.cancel();
            }
            // Launched tails are stopped 6 ticks after departure. Any tail leaves the list once
            // its effect reports stopped.
            s.tails.removeIf(star -> {
                if (star.projectile >= 0 && level.m_46467_() - star.departed >= 6) {
                    star.effect.stop();
                }
                return star.effect.isStopped();
            });
            // An ending session stays only until its tails are gone.
            if (s.ending) {
                if (s.tails.isEmpty()) {
                    it.remove();
                }
                continue;
            }
            // Cast time is truncated here, so birth and age are whole numbers; updateAnchors
            // re-samples with the fractional time.
            int cast = (int) s.time(0);
            for (int slot = 0; slot < 5; slot++) {
                int birth = AxisStellarFormation.birthAt(cast, slot);
                float age = cast - birth;
                Star star = s.slots[slot];
                // If the formation now expects a different birth for this slot, or the effect
                // stopped, the star is cleared first so a new one can start.
                if (star != null && (star.birth != birth || star.effect.isStopped())) {
                    star.effect.stop();
                    s.slots[slot] = null;
                    star = null;
                }
                // Outside ages 0 to 33 the slot holds no star.
                if (age < 0 || age > 33) {
                    if (star != null) {
                        star.effect.stop();
                        s.slots[slot] = null;
                    }
                    continue;
                }
                // A start is tried only once per birth, only before age 30, and only if
                // canComplete accepts the birth for the session duration. A tryStart that is
                // refused isn't retried for the same birth.
                if (star == null && age < 30 && s.attempted[slot] != birth
                        && AxisStellarFormation.canComplete(birth, s.duration)) {
                    s.attempted[slot] = birth;
                    RuntimeParameters input = new RuntimeParameters()
                            .scalar("seed", (slot * .173F + .07F) % 1)
                            .transform(s.transform(slot, 1));
                    // The seed spreads slots apart: slot 2 gives 2 × 0.173 + 0.07 = 0.416.
                    var result = GfbsVisualAssetService.runtime().group("staffcast")
                            .tryStart(entry.getKey(), level, level.m_46467_(), recipe, input, 48);
                    if (result.accepted()) {
                        star = new Star(result.instance(), slot, birth);
                        s.slots[slot] = star;
                    }
                }
                if (star != null) {
                    StellarChargeRecipe.sample(star.effect, recipe, age);
                }
            }
        }
    }

    public static void updateAnchors(ClientLevel level, float partial) {
        for (Session s : SESSIONS.values()) {
            if (s.level != level || s.owner == null) {
                continue;
            }
            for (Star star : s.slots) {
                if (star != null) {
                    // Same session clock as tick plus the partial tick, so core size and
                    // visibility move smoothly between ticks.
                    StellarChargeRecipe.sample(star.effect, recipe,
                            (float) s.time(partial) - star.birth);
                    star.effect.parameters().transform(s.transform(star.slot, partial));
                }
            }
            // Departed stars follow their projectile and shrink away.
            for (Star star : s.tails) {
                // Cancelled stars keep projectile -1 and stay at their last transform while they
                // retire.
                if (star.projectile < 0) {
                    continue;
                }
                Entity projectile = level.m_6815_(star.projectile);
                if (projectile == null) {
                    continue;
                }
                // Tails are sampled as full-grown at age 30, and only the scale fades. It stays
                // 0.55 until 2 ticks after departure, then falls linearly to 0 at 6, so 4 ticks
                // gives 0.55 × 0.5 = 0.275.
                StellarChargeRecipe.sample(star.effect, recipe, 30);
                float age = level.m_46467_() - star.departed + partial;
                float size = .55F * (1 - Mth.m_14036_((age - 2) / 4, 0, 1));
                star.effect.parameters().transform(star.effect.parameters().transform()
                        .withPosition(projectile.m_20318_(partial)).withScale(size));
            }
        }
    }

    public static void clear() {
        SESSIONS.values().forEach(Session::close);
        SESSIONS.clear();
    }

    /**
     * A star effect tied to a slot and its birth; projectile and departed are set only when it
     * launches.
     */
    private static final class Star {
        final EffectInstance effect;
        final int slot;
        final int birth;
        int projectile = -1;
        long departed;

        Star(EffectInstance effect, int slot, int birth) {
            this.effect = effect;
            this.slot = slot;
            this.birth = birth;
        }
    }

    private static final class Session {
        final ClientLevel level;
        final long started;
        final Star[] slots = new Star[5];
        /**
         * The last birth a start was tried for in each slot; -1 means none yet.
         */
        final int[] attempted = {-1, -1, -1, -1, -1};
        final List<Star> tails = new ArrayList<>();
        LivingEntity owner;
        long received;
        int cast;
        int duration;
        float yaw;
        float previousYaw;
        boolean ending;

        Session(ClientLevel level, long started, float yaw) {
            this.level = level;
            this.started = started;
            this.previousYaw = yaw;
            this.yaw = yaw;
        }

        /**
         * Extrapolates the cast time from the last packet by at most 3 ticks. With cast 20,
         * received 2 ticks ago and partial 0.5, this gives 22.5; 5 ticks ago gives 23.
         */
        double time(float partial) {
            return cast + Math.min(3, level.m_46467_() - received + partial);
        }

        /**
         * heading blends from previousYaw to yaw over two ticks after receipt. Each slot turns a
         * further 17 degrees and scales to 0.55. owner must be set, which tick does before
         * starting any star.
         */
        VisualTransform transform(int slot, float partial) {
            float heading = Mth.m_14189_(Math.min(1, (level.m_46467_() - received + partial) / 2),
                    previousYaw, yaw);
            return VisualTransform.at(AxisStellarFormation.anchor(owner.m_20318_(partial),
                            owner.m_20206_(), heading, slot))
                    .withRotation(new Quaternionf().rotationY((float) Math.toRadians(-heading + slot * 17)))
                    .withScale(.55F);
        }

        /**
         * Runs once per session. retire(5 + i % 3) gives slots 0 to 4 the values 5, 6, 7, 5 and 6,
         * and the stars move to tails so the session lingers until they stop.
         */
        void cancel() {
            if (ending) {
                return;
            }
            ending = true;
            for (int i = 0; i < 5; i++) {
                if (slots[i] != null) {
                    slots[i].effect.retire(5 + i % 3);
                    tails.add(slots[i]);
                    slots[i] = null;
                }
            }
        }

        /**
         * Stops every slotted and tail effect at once with no retire; the slot array itself is
         * left as it is.
         */
        void close() {
            for (Star star : slots) {
                if (star != null) {
                    star.effect.stop();
                }
            }
            tails.forEach(star -> star.effect.stop());
            tails.clear();
        }
    }
}
