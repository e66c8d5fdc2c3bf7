/*
 * Computes, per frame, the values VoidFirstPersonComposite passes to its shader: mark strength
 * from the Void mark timeline, fault pulses and a short screen dodge. dodge stores a start tick
 * and direction in the entity's persistent data; frame reads them back and removes them once
 * expired. Tick times become seconds by dividing by 20.
 */
package com.renvivel.goeticlegacy.client.visual.voidmark;

import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** First-person screen values derived from the Void mark timeline. */
public final class VoidFirstPersonVisuals {
    private static final String DODGE = "goeticlegacy_void_screen_dodge";
    private VoidFirstPersonVisuals() {
    }

    /**
     * clock is f_19797_ plus partial, in seconds; age is seconds since the timeline start, or 0
     * without one.
     */
    public record Frame(float clock, float mark, float age,
        float fault, float dodge, float phase, float direction) {
        public boolean active() { return mark > 0F || dodge > 0F; }
    }

    /** Starts a screen dodge for the local player, alternating its direction each time. */
    static void dodge(LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (entity != mc.f_91074_) return;
        CompoundTag data = entity.getPersistentData().m_128469_(DODGE);
        data.m_128347_("start", entity.m_9236_().m_46467_() + mc.m_91296_());
        // Direction flips each call: a missing key reads 0, which is not positive, so the first
        // dodge gets 1 and the next gets -1.
        data.m_128350_("direction", data.m_128457_("direction") > 0F ? -1F : 1F);
        entity.getPersistentData().m_128365_(DODGE, data);
    }

    public static Frame frame(LivingEntity entity, float partial) {
        double now = entity.m_9236_().m_46467_() + partial;
        VoidMarkVisuals.Timeline timeline = VoidMarkVisuals.timeline(entity);
        float age = timeline.present() ? (float) ((now - timeline.start()) / 20.0) : 0F;
        MobEffectInstance effect = entity.m_21124_(ModEffects.VOID.get());
        // Amplifier 1 or higher scales mark by 1.22 and shortens the fault period from 1.5 to 1.05
        // seconds.
        boolean second = effect != null && effect.m_19564_() >= 1;
        float mark = timeline.at(now).progress() * (second ? 1.22F : 1F);
        float fault = phrase(age - .08F) * .35F;
        float period = second ? 1.05F : 1.5F;
        int slot = (int) Math.floor(age / period);
        // The previous slot is checked too, because a pulse lasting 0.34 s that starts up to 1.02
        // s into a 1.05 s slot runs past it: at age 1.2, slot 0's pulse may still be active.
        for (int i = Math.max(0, slot - 1); i <= slot; i++) {
            // The UUID hash is xored with i*1664525+1013904223; floorMod keeps negative values in
            // 0..999, so jitter ranges from 0 to 0.31968 s.
            int bits = entity.m_20148_().hashCode() ^ i * 1_664_525 + 1_013_904_223;
            float jitter = Math.floorMod(bits, 1000) / 1000F * .32F;
            fault = Math.max(fault, phrase(age - (i * period + .70F + jitter)));
        }
        if (timeline.failure() > 0L)
            fault = Math.max(fault, phrase((float) ((now - timeline.failure() + 10.0) / 20.0)));
        float dodge = 0F;
        float phase = 0F;
        float direction = 1F;
        CompoundTag parent = entity.getPersistentData();
        if (parent.m_128441_(DODGE)) {
            CompoundTag data = parent.m_128469_(DODGE);
            float elapsed = (float) ((now - data.m_128459_("start")) / 20.0);
            // Records more than 0.29 s old or over 0.10 s in the future are removed.
            if (elapsed >= .29F || elapsed < -.10F) parent.m_128473_(DODGE);
            else {
                dodge = impulse(elapsed);
                phase = Math.max(0F, elapsed / .29F);
                direction = data.m_128457_("direction");
            }
        }
        return new Frame((entity.f_19797_ + partial) / 20F, mark, age,
            fault, dodge, phase, direction);
    }

    private static float smooth(float a, float b, float x) {
        float t = Math.max(0F, Math.min(1F, (x - a) / (b - a)));
        return t * t * (3F - 2F * t);
    }

    private static float impulse(float t) {
        if (t < 0F || t > .29F) return 0F;
        return smooth(0F, .018F, t) * (1F - smooth(.10F, .29F, t));
    }

    /**
     * Envelope over 0.34 s: a 0.28 floor fading out by q 0.20, a main swell from q 0.18 to 0.70
     * and a 0.43-high echo from q 0.76. At t 0.136, q is 0.4 and the result is 1.
     */
    private static float phrase(float t) {
        float q = t / .34F;
        if (q < 0F || q > 1F) return 0F;
        float in = smooth(.18F, .23F, q) * (1F - smooth(.53F, .70F, q));
        float out = smooth(.76F, .80F, q) * (1F - smooth(.86F, 1F, q));
        return Math.max((1F - smooth(.10F, .20F, q)) * .28F, Math.max(in, out * .43F));
    }
}
