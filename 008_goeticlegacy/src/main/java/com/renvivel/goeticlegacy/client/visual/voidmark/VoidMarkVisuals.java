/*
 * Keeps a client-side record of the void mark for each entity in that entity's persistent data and
 * turns it into animation values. Server packets arrive through receive and attackFailure, which
 * set deadlines and a timeline subtag. Each call to timeline advances that subtag: it schedules
 * seeded glitch bursts and starts a six-tick fade once the mark ends. Timeline.at then samples the
 * result at a partial tick into a Frame. When no packet has taken charge, the timeline follows the
 * VOID effect on the entity, and evade packets open a six-tick shake window whose strength and
 * variant are read back later.
 */
package com.renvivel.goeticlegacy.client.visual.voidmark;

import com.renvivel.goeticlegacy.client.visual.voiddomain.VoidDomainSounds;
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidAttackFailure;
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidVisual;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed only on the client; every member is static, and the private constructor prevents
 * instances.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidMarkVisuals {
    /**
     * Holds the absolute tick at which the server-projected mark ends; deadline deletes it once
     * that tick has passed.
     */
    private static final String MARK_END = "goeticlegacy_void_visual_mark_end";
    /**
     * Holds the evade animation variant, which is 1 to 3 once set and never repeats between
     * consecutive picks.
     */
    private static final String EVADE_VARIANT = "goeticlegacy_void_visual_evade_variant";
    private static final String EVADE_END = "goeticlegacy_void_visual_evade_end";
    /**
     * Names the subtag that holds start, end, closing, refresh, failure, fault, seed, nextFault
     * and managed.
     */
    private static final String TIMELINE = "goeticlegacy_void_visual_timeline";
    /**
     * Each visual packet sets this boolean, true while markedTicks is positive; the key's mere
     * presence shows the server has spoken.
     */
    private static final String AUTHORITY = "goeticlegacy_void_visual_authority";

    /**
     * Snapshot of the timeline subtag; closing is -1 while the mark is open, and present false
     * yields an all-zero Frame.
     */
    public record Timeline(long start, long end, long closing, long refresh, long failure, long fault, int seed, boolean present) {
        public Frame at(double tick) {
            if (!present) {
                return new Frame(0, 0, 0, 0);
            }
            // Opens over six ticks from start and fades back over six ticks after closing; smooth
            // clamps its input, so ticks before start give 0.
            float open = smooth((tick - start) / 6.0)
                * (closing < 0 ? 1 : 1 - smooth((tick - closing) / 6.0));
            // Seconds since start, at 20 ticks each.
            float time = (float) ((tick - start) / 20.0);
            // refresh is set three ticks ahead, so remaining runs from 0.15 s down to 0. The
            // envelope is zero at both ends and about 0.99 at remaining 0.1 s.
            float refresh = envelope((float) ((this.refresh - tick) / 20.0), 0.15F);
            // The failure phrase spans the ten ticks before failure (q from 0 to 1) and the
            // spontaneous fault spans the nine ticks before fault. Seed bits 8 to 15 scale the
            // fault to between 0.88 and 1.0.
            float fault = Math.max(
                faultPhrase((float) ((tick - failure + 10.0) / 10.0), seed, true),
                faultPhrase((float) ((tick - this.fault + 9.0) / 9.0), seed, false)
                    * (0.88F + 0.12F * ((seed >>> 8) & 255) / 255.0F)
            );
            // Adds a faint 0.13 flicker after opening: pulse(t, 0.18, 0.1) rises from 0.08 s,
            // holds from 0.15 to 0.21 s and is gone by 0.28 s.
            fault = Math.max(fault, pulse((float) (tick - start) / 20.0F, 0.18F, 0.1F) * 0.13F);
            // A stronger 0.18 flicker marks the start of the close.
            if (closing >= 0) {
                fault = Math.max(fault, pulse((float) (tick - closing) / 20.0F, 0.17F, 0.14F) * 0.18F);
            }
            return new Frame(open, time, refresh, fault);
        }
    }

    /**
     * progress is the open amount, age the seconds since start, refresh the refresh flash and
     * burst the glitch strength; all run from 0 to 1 except age.
     */
    public record Frame(float progress, float age, float refresh, float burst) {
    }

    /**
     * Smoothstep of the value clamped to 0..1: for example, 0.5 gives 0.5 and 0.25 gives about
     * 0.156.
     */
    private static float smooth(double value) {
        float x = (float) Math.max(0, Math.min(1, value));
        return x * x * (3 - 2 * x);
    }

    /**
     * Equals 1 between center-0.3*width and center+0.3*width, ramping up from center-width and
     * down to zero at center+width.
     */
    private static float pulse(float t, float center, float width) {
        return smooth((t - center + width) / (width * 0.7))
            * (1 - smooth((t - center - width * 0.3) / (width * 0.7)));
    }

    /**
     * Returns zero unless 0 < remaining <= length; otherwise it pulses over the elapsed time,
     * length-remaining, centred on half the length.
     */
    private static float envelope(float remaining, float length) {
        return remaining <= 0 || remaining > length
            ? 0
            : pulse(length - remaining, length * 0.5F, length * 0.5F);
    }

    /**
     * Rises within 0.025 after onset, holds until hold and falls to zero at release; every caller
     * passes a release above hold.
     */
    private static float hit(float q, float onset, float hold, float release) {
        return smooth((q - onset) / 0.025F) * (1 - smooth((q - hold) / (release - hold)));
    }

    /**
     * Shapes a phrase over q in [0,1) as the maximum of a lead hit at the start, a main hit around
     * 0.16 to 0.64 and a late echo.
     */
    private static float faultPhrase(float q, int seed, boolean opening) {
        if (q < 0 || q >= 1) {
            return 0;
        }
        // Seed bits 10 to 13 select one of 16 variants, which shift the main and echo hits.
        float variant = ((seed >>> 10) & 15) / 15.0F;
        // The onset of -0.025 makes the lead already full at q 0; it is loud for failures and
        // faint for spontaneous faults.
        float lead = hit(q, -0.025F, 0.065F, 0.12F) * (opening ? 0.96F : 0.36F);
        float main = hit(q, 0.16F + variant * 0.055F, 0.49F + variant * 0.05F, 0.64F + variant * 0.02F);
        // Variant 0 holds the echo from 0.745 to 0.86 at strength 0.72; variant 1 starts it at
        // 0.67 with strength 0.90.
        float echo = hit(q, 0.72F - variant * 0.05F, 0.86F, 1) * (0.72F + variant * 0.18F);
        return Math.max(lead, Math.max(main, echo));
    }

    /**
     * Advances and stores the timeline for the current level time and returns a snapshot of it.
     * attackFailure calls it before reading the subtag.
     */
    public static Timeline timeline(LivingEntity entity) {
        CompoundTag parent = entity.getPersistentData();
        CompoundTag tag = parent.m_128469_(TIMELINE);
        long now = entity.m_9236_().m_46467_();
        MobEffectInstance active = entity.m_21124_(ModEffects.VOID.get());
        // managed means packets own end and closing, so the effect no longer moves them.
        boolean authority = tag.m_128471_("managed");
        // With no packet in charge, the effect drives the timeline: it starts once, and each call
        // pushes end to at least one tick past now.
        if (!authority && active != null) {
            if (!tag.m_128441_("start")) {
                start(entity, tag, now);
            }
            tag.m_128356_("end", now + Math.max(1, active.m_19557_()));
        }
        if (!tag.m_128441_("start")) {
            return new Timeline(0, 0, -1, 0, 0, 0, 0, false);
        }
        long end = tag.m_128454_("end");
        long closing = tag.m_128441_("closing") ? tag.m_128454_("closing") : -1;
        // A close begins when end is reached or, while unmanaged, once the effect is gone. min
        // uses an end that has already passed as the close tick, so the fade is not delayed.
        if (end <= now || (!authority && active == null)) {
            if (closing < 0) {
                closing = Math.min(now, end);
                tag.m_128356_("closing", closing);
            }
        }
        // Once the six-tick fade is over, the timeline reports absent. The subtag is dropped only
        // if the effect is gone; otherwise it stays stored in its closed state.
        if (closing >= 0 && now >= closing + 6) {
            if (active == null) {
                parent.m_128473_(TIMELINE);
            } else {
                parent.m_128365_(TIMELINE, tag);
            }
            return new Timeline(0, 0, -1, 0, 0, 0, 0, false);
        }
        // Glitch scheduling stops once closing is set.
        if (closing < 0 && now >= tag.m_128454_("nextFault")) {
            // advance the seed with a linear congruential step
            int seed = tag.m_128451_("seed") * 1_664_525 + 1_013_904_223;
            // A pending failure phrase defers the spontaneous fault to 16 to 24 ticks after it,
            // and the new seed is not stored.
            if (tag.m_128454_("failure") > now) {
                tag.m_128356_("nextFault", tag.m_128454_("failure") + 16 + Math.floorMod(seed, 9));
            } else {
                tag.m_128405_("seed", seed);
                // Example: a stored seed of 0 becomes 1013904223, and floorMod of that by 19 is 3.
                // The fault therefore plays over the next nine ticks, and the next one falls due
                // at now + 30.
                tag.m_128356_("fault", now + 9);
                tag.m_128356_("nextFault", now + 27 + Math.floorMod(seed, 19));
            }
        }
        // Stored back on every call so the schedule changes above persist on the entity.
        parent.m_128365_(TIMELINE, tag);
        return new Timeline(
            tag.m_128454_("start"),
            end,
            closing,
            tag.m_128454_("refresh"),
            tag.m_128454_("failure"),
            tag.m_128454_("fault"),
            tag.m_128451_("seed"),
            true
        );
    }

    /**
     * Reopens the timeline at now and clears the close and burst ticks. It reseeds from the
     * entity's UUID so each entity glitches in its own pattern, with the first fault 18 to 30
     * ticks later.
     */
    private static void start(LivingEntity entity, CompoundTag tag, long now) {
        tag.m_128356_("start", now);
        tag.m_128473_("closing");
        tag.m_128473_("failure");
        tag.m_128473_("fault");
        tag.m_128473_("refresh");
        int seed = entity.m_20148_().hashCode();
        tag.m_128405_("seed", seed);
        tag.m_128356_("nextFault", now + 18 + Math.floorMod(seed, 13));
    }

    /**
     * Drops the packet if there is no world, the dimension differs, or the id does not resolve to
     * a living entity with the packet's UUID.
     */
    public static void attackFailure(PacketVoidAttackFailure payload) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || !client.f_91073_.m_46472_().m_135782_().equals(payload.dimension())) {
            return;
        }
        if (!(client.f_91073_.m_6815_(payload.entityId()) instanceof LivingEntity entity)
            || !entity.m_20148_().equals(payload.entityUuid())) {
            return;
        }
        // Brings end and closing up to date first, so the check below sees the current tick.
        timeline(entity);
        CompoundTag tag = entity.getPersistentData().m_128469_(TIMELINE);
        if (tag.m_128441_("start") && tag.m_128454_("end") > client.f_91073_.m_46467_()) {
            // A phrase already playing is not restarted. A new one pushes the next spontaneous
            // fault out to at least 26 to 34 ticks, so the two don't overlap.
            if (tag.m_128454_("failure") <= client.f_91073_.m_46467_()) {
                tag.m_128356_("failure", client.f_91073_.m_46467_() + 10);
                tag.m_128356_("nextFault", Math.max(
                    tag.m_128454_("nextFault"),
                    client.f_91073_.m_46467_() + 26 + Math.floorMod(tag.m_128451_("seed"), 9)
                ));
            }
            entity.getPersistentData().m_128365_(TIMELINE, tag);
        }
    }

    /**
     * A positive markedTicks opens or extends the mark and puts the timeline under management;
     * zero closes it at once.
     */
    public static void receive(PacketVoidVisual payload) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || !client.f_91073_.m_46472_().m_135782_().equals(payload.dimension())) {
            return;
        }
        if (!(client.f_91073_.m_6815_(payload.entityId()) instanceof LivingEntity entity)
            || !entity.m_20148_().equals(payload.entityUuid())) {
            return;
        }
        if (payload.markedTicks() == 0) {
            VoidDeathVisuals.observe(entity);
        }
        CompoundTag tag = entity.getPersistentData();
        long now = client.f_91073_.m_46467_();
        CompoundTag timeline = tag.m_128469_(TIMELINE);
        // Fires only before any AUTHORITY flag has been stored; a stored false still counts as
        // present, so later marks skip it.
        if (payload.markedTicks() > 0 && !tag.m_128441_(AUTHORITY)) {
            VoidDeathVisuals.firstProjection(entity);
        }
        tag.m_128379_(AUTHORITY, payload.markedTicks() > 0);
        if (payload.markedTicks() > 0) {
            tag.m_128356_(MARK_END, now + payload.markedTicks());
            // Restarts a timeline that is missing, expired or closing. A live timeline keeps its
            // start and, on a non-evade update, gets a refresh flash three ticks ahead.
            if (!timeline.m_128441_("start") || timeline.m_128454_("end") <= now || timeline.m_128441_("closing")) {
                start(entity, timeline, now);
            } else if (!payload.evade()) {
                timeline.m_128356_("refresh", now + 3);
            }
            timeline.m_128379_("managed", true);
            timeline.m_128356_("end", now + payload.markedTicks());
            timeline.m_128473_("closing");
        } else {
            tag.m_128473_(MARK_END);
            if (timeline.m_128441_("start")) {
                timeline.m_128379_("managed", true);
                // Setting end to now makes the next timeline call keep this close tick and fade
                // out.
                timeline.m_128356_("end", now);
                if (!timeline.m_128441_("closing")) {
                    timeline.m_128356_("closing", now);
                }
            }
        }
        // An empty subtag is not stored, so an entity that was never marked gets no TIMELINE
        // entry.
        if (!timeline.m_128456_()) {
            tag.m_128365_(TIMELINE, timeline);
        }
        if (payload.markedTicks() > 0) {
            VoidDeathVisuals.observe(entity);
        }
        if (payload.evade()) {
            VoidFirstPersonVisuals.dodge(entity);
            // A new variant is picked only when the last window has ended or has at most two ticks
            // left; otherwise an evade only plays the dodge and its sound.
            if (evadeEnd(entity) <= now + 2) {
                int previous = tag.m_128451_(EVADE_VARIANT);
                // The first pick is random from 1 to 3. Later picks add a random 0 or 1 to the
                // previous value and wrap, so previous 3 becomes 1 or 2 and the variant always
                // changes.
                tag.m_128405_(EVADE_VARIANT, previous <= 0
                    ? 1 + entity.m_217043_().m_188503_(3)
                    : 1 + (previous + entity.m_217043_().m_188503_(2)) % 3);
                tag.m_128356_(EVADE_END, now + 6);
                VoidDodgeParticles.burst(entity);
            }
            VoidDomainSounds.dodge(entity);
        }
    }

    /**
     * Returns the stored tick if it is still ahead; otherwise it deletes the key and returns 0, so
     * 0 means no active window.
     */
    private static long deadline(LivingEntity entity, String key) {
        CompoundTag tag = entity.getPersistentData();
        long end = tag.m_128454_(key);
        if (end <= entity.m_9236_().m_46467_()) {
            tag.m_128473_(key);
            return 0;
        }
        return end;
    }

    public static boolean isMarked(LivingEntity entity) {
        // Evaluated before the effect check so an expired MARK_END is pruned even while the effect
        // is present.
        boolean projected = deadline(entity, MARK_END) > 0;
        return entity.m_21023_(ModEffects.VOID.get()) || projected;
    }

    public static boolean authorityKnown(LivingEntity entity) {
        return entity.getPersistentData().m_128441_(AUTHORITY)
            || entity.m_21023_(ModEffects.VOID.get());
    }

    /**
     * The server flag wins when present. Otherwise a managed timeline counts until it closes or
     * passes end, and failing both, the effect decides.
     */
    public static boolean activeForDeath(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (data.m_128441_(AUTHORITY)) {
            return data.m_128471_(AUTHORITY);
        }
        CompoundTag timeline = entity.getPersistentData().m_128469_(TIMELINE);
        if (timeline.m_128471_("managed")) {
            return !timeline.m_128441_("closing") && timeline.m_128454_("end") >= entity.m_9236_().m_46467_();
        }
        return entity.m_21023_(ModEffects.VOID.get());
    }

    public static long evadeEnd(LivingEntity entity) {
        return deadline(entity, EVADE_END);
    }

    public static int evadeVariant(LivingEntity entity) {
        return evadeEnd(entity) == 0 ? 0 : entity.getPersistentData().m_128451_(EVADE_VARIANT);
    }

    public static float evadeStrength(LivingEntity entity, float partial) {
        long end = evadeEnd(entity);
        if (end == 0) {
            return 0;
        }
        // Ticks since the window opened, including the partial tick: end is set six ahead, so on
        // that same tick with partial 0.5 the age is 0.5.
        float age = 6 - (end - entity.m_9236_().m_46467_() - partial);
        if (age < 0 || age >= 6) {
            return 0;
        }
        // Stepped shake levels give a jerky rhythm; for example, age 2 gives 1.55.
        float shake = age < 0.85F ? 1.65F : age < 1.45F ? 1.18F : age < 3.1F ? 1.55F : age < 3.65F ? 1.05F : 1.4F;
        // Full strength until age 4.2, then fades to zero by age 6. At age 5 the factor is about
        // 0.58, which gives 0.82 with shake 1.4.
        return shake * (1 - smooth((age - 4.2F) / 1.8F));
    }

    private VoidMarkVisuals() {
    }
}
