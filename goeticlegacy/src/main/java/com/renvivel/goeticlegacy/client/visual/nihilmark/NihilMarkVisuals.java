/*
 * Keeps client-side visual state for the nihil mark in each living entity's persistent data, fed
 * by the local NIHIL effect and by server packets. receive and attackFailure accept a packet only
 * when its dimension, entity id and UUID all match; receive then starts, extends or closes a
 * timeline, records server authority and a mark deadline, and plays dodge effects. Each call to
 * timeline brings the stored state up to the current world tick, closing it and scheduling seeded
 * faults. The returned Timeline turns a fractional tick into a Frame of eased strengths.
 */
package com.renvivel.goeticlegacy.client.visual.nihilmark;

import com.renvivel.goeticlegacy.client.visual.nihildomain.NihilDomainSounds;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilAttackFailure;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilVisual;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NihilMarkVisuals {
    private static final String MARK_END = "goeticlegacy_nihil_visual_mark_end";
    private static final String EVADE_VARIANT = "goeticlegacy_nihil_visual_evade_variant";
    private static final String EVADE_END = "goeticlegacy_nihil_visual_evade_end";
    private static final String TIMELINE = "goeticlegacy_nihil_visual_timeline";
    private static final String AUTHORITY = "goeticlegacy_nihil_visual_authority";

    /**
     * Snapshot of the stored timeline in world ticks; closing is -1 while open, and present false
     * yields an all-zero Frame.
     */
    public record Timeline(long start, long end, long closing, long refresh, long failure, long fault, int seed,
                boolean present) {
        public Frame at(double tick) {
            if (!present) return new Frame(0, 0, 0, 0);
            // Strength eases in over the 6 ticks after start and, once closing is set, eases out
            // over 6 ticks, e.g. start+3 gives smooth(0.5) = 0.5.
            float strength = smooth((tick - start) / 6.0)
                    * (closing < 0 ? 1.0F : 1.0F - smooth((tick - closing) / 6.0));
            float age = (float) ((tick - start) / 20.0);
            // refresh is set 3 ticks ahead, so the flash covers the final 0.15 s (3 ticks) before
            // it and is 0 at or after it.
            float refreshFlash = envelope((float) ((refresh - tick) / 20.0), 0.15F);
            // failure is set 10 ticks after the report, so q runs from 0 to 1 across those 10
            // ticks; ambient faults use a 9-tick window ending at fault.
            float recentFault = faultPhrase((float) ((tick - failure + 10.0) / 10.0), seed, true);
            // Bits 8 to 15 of the seed scale ambient faults between 0.88 and 1.0.
            float ambientFault = faultPhrase((float) ((tick - fault + 9.0) / 9.0), seed, false)
                    * (0.88F + 0.12F * ((seed >>> 8) & 255) / 255.0F);
            float fault = Math.max(recentFault, ambientFault);
            // A small blip centred 0.18 s after start (peak 0.13), and one after closing (peak
            // 0.18), keep opening and closing from looking perfectly smooth.
            fault = Math.max(fault, pulse((float) (tick - start) / 20.0F, 0.18F, 0.10F) * 0.13F);
            if (closing >= 0) fault = Math.max(fault, pulse((float) (tick - closing) / 20.0F, 0.17F, 0.14F) * 0.18F);
            return new Frame(strength, age, refreshFlash, fault);
        }
    }
    /**
     * age is in seconds (ticks / 20); burst is the strongest active fault.
     */
    public record Frame(float progress, float age, float refresh, float burst) {}

    /**
     * Clamped smoothstep: 0.25 maps to 0.0625 * 2.5 = 0.15625.
     */
    private static float smooth(double value) { float x = (float) Math.max(0, Math.min(1, value)); return x * x * (3 - 2 * x); }
    /**
     * Rises from center - width to center - 0.3 width, holds, then falls to 0 at center + width;
     * center 0.18, width 0.10 is full between 0.15 and 0.21.
     */
    private static float pulse(float t, float center, float width) {
        return smooth((t - center + width) / (width * 0.7)) * (1 - smooth((t - center - width * 0.3) / (width * 0.7)));
    }
    private static float envelope(float remaining, float length) {
        if (remaining <= 0 || remaining > length) return 0;
        return pulse(length - remaining, length * 0.5F, length * 0.5F);
    }
    /**
     * Ramps up over 0.025 of q from onset, holds until hold, then falls off by release.
     */
    private static float hit(float q, float onset, float hold, float release) {
        return smooth((q - onset) / 0.025F) * (1 - smooth((q - hold) / (release - hold)));
    }
    /** Seed-varied phrase of a lead, a main and an echo hit over q in [0, 1). */
    private static float faultPhrase(float q, int seed, boolean urgent) {
        if (q < 0 || q >= 1) return 0;
        // Four seed bits give variation 0..1, shifting the main and echo hits.
        float variation = ((seed >>> 10) & 15) / 15.0F;
        // Urgent (reported failure) phrases lead with a near-full hit; ambient ones lead at 0.36.
        float lead = hit(q, -0.025F, 0.065F, 0.12F) * (urgent ? 0.96F : 0.36F);
        float main = hit(q, 0.16F + variation * 0.055F, 0.49F + variation * 0.05F, 0.64F + variation * 0.02F);
        float echo = hit(q, 0.72F - variation * 0.05F, 0.86F, 1.0F) * (0.72F + variation * 0.18F);
        return Math.max(lead, Math.max(main, echo));
    }

    public static Timeline timeline(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData();
        CompoundTag data = root.m_128469_(TIMELINE);
        long now = entity.m_9236_().m_46467_();
        MobEffectInstance prism = entity.m_21124_(ModEffects.NIHIL.get());
        boolean managed = data.m_128471_("managed");
        // With no server-managed timeline, the local effect drives it; end follows the effect's
        // remaining duration, at least one tick ahead.
        if (!managed && prism != null) {
            if (!data.m_128441_("start")) start(entity, data, now);
            data.m_128356_("end", now + Math.max(1, prism.m_19557_()));
        }
        if (!data.m_128441_("start"))
            return new Timeline(0, 0, -1, 0, 0, 0, 0, false);

        long end = data.m_128454_("end");
        long closing = data.m_128441_("closing") ? data.m_128454_("closing") : -1;
        // Closing begins once end passes or, when unmanaged, the effect is gone; it is clamped to
        // end so the fade starts where the mark ended.
        if ((end <= now || !managed && prism == null) && closing < 0) {
            closing = Math.min(now, end);
            data.m_128356_("closing", closing);
        }
        if (closing >= 0 && now >= closing + 6) {
            if (prism == null) root.m_128473_(TIMELINE);
            else root.m_128365_(TIMELINE, data);
            return new Timeline(0, 0, -1, 0, 0, 0, 0, false);
        }

        if (closing < 0 && now >= data.m_128454_("nextFault")) {
            // Linear congruential step; int overflow wraps.
            int seed = data.m_128451_("seed") * 1664525 + 1013904223;
            // While a reported failure phrase is still pending, the ambient fault is postponed 16
            // to 24 ticks past it and the seed is left unchanged.
            if (data.m_128454_("failure") > now) {
                data.m_128356_("nextFault", data.m_128454_("failure") + 16 + Math.floorMod(seed, 9));
            } else {
                data.m_128405_("seed", seed);
                // Commits the new seed, plays a 9-tick fault now, and schedules the next one 18 to
                // 30 ticks later.
                data.m_128356_("fault", now + 9);
                data.m_128356_("nextFault", now + 18 + Math.floorMod(seed, 13));
            }
        }
        root.m_128365_(TIMELINE, data);
        return new Timeline(data.m_128454_("start"), end, closing, data.m_128454_("refresh"),
                data.m_128454_("failure"), data.m_128454_("fault"), data.m_128451_("seed"), true);
    }
    /**
     * Resets per-run keys so an old closing, failure, fault or refresh cannot leak into a new run;
     * the seed comes from the UUID, and the first fault follows 12 to 20 ticks in.
     */
    private static void start(LivingEntity entity, CompoundTag data, long now) {
        data.m_128356_("start", now); data.m_128473_("closing"); data.m_128473_("failure");
        data.m_128473_("fault"); data.m_128473_("refresh");
        int seed = entity.m_20148_().hashCode();
        data.m_128405_("seed", seed);
        data.m_128356_("nextFault", now + 12 + Math.floorMod(seed, 9));
    }
    public static void attackFailure(PacketNihilAttackFailure message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().m_135782_().equals(message.dimension())) return;
        Entity found = minecraft.f_91073_.m_6815_(message.entityId());
        if (!(found instanceof LivingEntity entity) || !entity.m_20148_().equals(message.entityUuid())) return;
        // Brings the timeline up to date first so a mark that has just ended is seen as closed.
        timeline(entity);
        CompoundTag data = entity.getPersistentData().m_128469_(TIMELINE);
        if (!data.m_128441_("start") || data.m_128454_("end") <= minecraft.f_91073_.m_46467_()) return;
        // A failure reported while one is still playing is ignored; otherwise ambient faults wait
        // at least 26 to 34 ticks so they cannot overlap it.
        if (data.m_128454_("failure") <= minecraft.f_91073_.m_46467_()) {
            data.m_128356_("failure", minecraft.f_91073_.m_46467_() + 10);
            data.m_128356_("nextFault", Math.max(data.m_128454_("nextFault"),
                    minecraft.f_91073_.m_46467_() + 26 + Math.floorMod(data.m_128451_("seed"), 9)));
        }
        entity.getPersistentData().m_128365_(TIMELINE, data);
    }

    public static void receive(PacketNihilVisual message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().m_135782_().equals(message.dimension())) return;
        Entity found = minecraft.f_91073_.m_6815_(message.entityId());
        if (!(found instanceof LivingEntity entity) || !entity.m_20148_().equals(message.entityUuid())) return;
        // Observe the entity before a cleared mark closes its timeline.
        if (message.markedTicks() == 0) NihilDeathVisuals.observe(entity);
        CompoundTag data = entity.getPersistentData();
        long now = minecraft.f_91073_.m_46467_();
        CompoundTag timeline = data.m_128469_(TIMELINE);
        if (message.markedTicks() > 0 && !data.m_128441_(AUTHORITY))
            NihilDeathVisuals.firstProjection(entity);
        data.m_128379_(AUTHORITY, message.markedTicks() > 0);
        if (message.markedTicks() > 0) {
            data.m_128356_(MARK_END, now + message.markedTicks());
            // A live timeline is extended, otherwise a new one starts.
            // Evade packets skip the refresh flash.
            if (!timeline.m_128441_("start") || timeline.m_128454_("end") <= now || timeline.m_128441_("closing")) {
                start(entity, timeline, now);
            } else if (!message.evade()) timeline.m_128356_("refresh", now + 3);
            timeline.m_128379_("managed", true);
            timeline.m_128356_("end", now + message.markedTicks());
            timeline.m_128473_("closing");
        } else {
            data.m_128473_(MARK_END);
            if (timeline.m_128441_("start")) {
                timeline.m_128379_("managed", true);
                timeline.m_128356_("end", now);
                if (!timeline.m_128441_("closing")) timeline.m_128356_("closing", now);
            }
        }
        if (!timeline.m_128456_()) data.m_128365_(TIMELINE, timeline);
        if (message.markedTicks() > 0) NihilDeathVisuals.observe(entity);
        if (message.evade()) {
            NihilFirstPersonVisuals.dodge(entity);
            // A new dodge burst and variant begin only when no evade is active or the current one
            // ends within 2 ticks.
            if (evadeEnd(entity) <= now + 2) {
                int first = data.m_128451_(EVADE_VARIANT);
                // Mod 3 plus 1 keeps the variant in 1..3 for a non-negative draw; adding 0 turns 1
                // into 2 and 3 into 1, adding 1 turns 1 into 3, so the next variant differs from
                // the last.
                data.m_128405_(EVADE_VARIANT, first <= 0
                        ? 1 + entity.m_217043_().m_188503_(3)
                        : 1 + (first + entity.m_217043_().m_188503_(2)) % 3);
                data.m_128356_(EVADE_END, now + 6);
                NihilDodgeParticles.burst(entity);
            }
            NihilDomainSounds.dodge(entity);
        }
    }
    /**
     * A deadline at or before the current world tick is removed and reported as 0, so callers read
     * 0 as none.
     */
    private static long deadline(LivingEntity entity, String key) {
        CompoundTag data = entity.getPersistentData();
        long end = data.m_128454_(key);
        if (end <= entity.m_9236_().m_46467_()) {
            data.m_128473_(key);
            return 0;
        }
        return end;
    }
    public static boolean isMarked(LivingEntity entity) {
        // Evaluated before the effect check so an expired server deadline is pruned even while the
        // effect is present.
        boolean authoritative = deadline(entity, MARK_END) > 0;
        return entity.m_21023_(ModEffects.NIHIL.get()) || authoritative;
    }

    public static boolean authorityKnown(LivingEntity entity) {
        return entity.getPersistentData().m_128441_(AUTHORITY)
                || entity.m_21023_(ModEffects.NIHIL.get());
    }

    /** Server authority first, then the managed timeline, then the local effect. */
    public static boolean activeForDeath(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // Once any packet has arrived, the server's last word overrides both the timeline and the
        // local effect.
        if (data.m_128441_(AUTHORITY)) return data.m_128471_(AUTHORITY);
        CompoundTag timeline = entity.getPersistentData().m_128469_(TIMELINE);
        // A managed timeline stays active until it closes or its end passes.
        if (timeline.m_128471_("managed"))
            return !timeline.m_128441_("closing")
                    && timeline.m_128454_("end") >= entity.m_9236_().m_46467_();
        return entity.m_21023_(ModEffects.NIHIL.get());
    }
    public static long evadeEnd(LivingEntity entity) { return deadline(entity, EVADE_END); }
    public static int evadeVariant(LivingEntity entity) {
        return evadeEnd(entity) == 0 ? 0 : entity.getPersistentData().m_128451_(EVADE_VARIANT);
    }

    public static float evadeStrength(LivingEntity entity, float partialTick) {
        long end = evadeEnd(entity);
        if (end == 0) return 0;
        // EVADE_END is set 6 ticks ahead, so age starts near partialTick and counts up to 6.
        float age = 6 - (end - entity.m_9236_().m_46467_() - partialTick);
        if (age < 0 || age >= 6) return 0;
        // Stepped strikes over the evade, then a fade from age 4.2 to 6; for example age 5.1 gives
        // 1.40 * (1 - smooth(0.5)) = 0.70.
        float strike = age < 0.85F ? 1.65F : age < 1.45F ? 1.18F
                : age < 3.10F ? 1.55F : age < 3.65F ? 1.05F : 1.40F;
        return strike * (1 - smooth((age - 4.2F) / 1.8F));
    }
    private NihilMarkVisuals() {}
}
