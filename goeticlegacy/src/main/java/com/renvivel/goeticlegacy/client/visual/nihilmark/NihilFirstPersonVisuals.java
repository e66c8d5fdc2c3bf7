/*
 * Computes the per-frame shader inputs for the first-person composite from three sources: the
 * entity's mark timeline, its NIHIL effect level, and a short dodge record kept in its persistent
 * data. dodge() writes that record with a start time and an alternating direction. frame() reads
 * it back, drops it once it expires, and combines smoothstep envelopes into mark, fault and dodge
 * strengths. Times are in ticks and are divided by 20 to give seconds.
 */
package com.renvivel.goeticlegacy.client.visual.nihilmark;

import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class NihilFirstPersonVisuals {
    /**
     * Key of the persistent-data compound; frame() removes it once the dodge window has passed.
     */
    private static final String DODGE = "goeticlegacy_nihil_screen_dodge";

    private NihilFirstPersonVisuals() {
    }

    /** Shader inputs for one rendered frame. */
    public record Frame(
        float clock,
        float mark,
        float age,
        float fault,
        float dodge,
        float phase,
        float direction
    ) {
        public boolean active() {
            // Fault alone never activates the composite.
            return mark > 0.0F || dodge > 0.0F;
        }
    }

    /** Start a screen dodge for the local player, alternating its direction each time. */
    static void dodge(LivingEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (entity != minecraft.player) {
            return;
        }
        // getCompound returns an empty tag when the key is absent. The first dodge therefore reads
        // direction 0 and stores +1, the next stores -1, then +1 again, and so on.
        CompoundTag data = entity.getPersistentData().getCompound(DODGE);
        data.putDouble(
            "start",
            entity.level().getGameTime() + minecraft.getFrameTime()
        );
        data.putFloat(
            "direction",
            data.getFloat("direction") > 0.0F ? -1.0F : 1.0F
        );
        entity.getPersistentData().put(DODGE, data);
    }

    public static Frame frame(LivingEntity entity, float partial) {
        double active = entity.level().getGameTime() + partial;
        NihilMarkVisuals.Timeline timeline = NihilMarkVisuals.timeline(entity);
        // Seconds since the timeline start, or 0 without a timeline.
        float age = timeline.present()
            ? (float) ((active - timeline.start()) / 20.0D)
            : 0.0F;
        MobEffectInstance effect = entity.getEffect(
            ModEffects.NIHIL.get()
        );
        // At amplifier 1 or higher, mark is scaled by 1.22 and the fault period shrinks from 1.5 s
        // to 1.05 s.
        boolean second = effect != null && effect.getAmplifier() >= 1;
        float mark = timeline.at(active).progress()
            * (second ? 1.22F : 1.0F);
        // Opening fault pulse, then periodic faults with per-entity jitter.
        float fault = phrase(age - 0.08F) * 0.35F;
        float period = second ? 1.05F : 1.5F;
        // A phrase in slot i starts at i×period + 0.7 + jitter, which can be up to about 1.02 s
        // into the slot, and lasts 0.34 s. With period 1.05 it can end near i×1.05 + 1.36, still
        // inside slot i+1, so checking the previous and current slots is enough.
        int slot = (int) Math.floor(age / period);
        for (int i = Math.max(0, slot - 1); i <= slot; i++) {
            // Multiplication and addition bind tighter than ^, so the hash is XORed with
            // i×1,664,525 + 1,013,904,223. floorMod keeps the result in 0..999 even for negative
            // bits, giving jitter from 0 to 0.3197 s.
            int bits = entity.getUUID().hashCode()
                ^ i * 1_664_525 + 1_013_904_223;
            float jitter = Math.floorMod(bits, 1_000) / 1_000.0F * 0.32F;
            fault = Math.max(fault, phrase(age - (i * period + 0.7F + jitter)));
        }
        if (timeline.failure() > 0L) {
            // The +10 ticks start the phrase half a second before the failure tick; the 0.34 s
            // phrase therefore ends 0.16 s before it.
            fault = Math.max(
                fault, phrase((float) ((active - timeline.failure() + 10.0D) / 20.0D))
            );
        }
        float dodge = 0.0F;
        float phase = 0.0F;
        float direction = 1.0F;
        CompoundTag persistent = entity.getPersistentData();
        if (persistent.contains(DODGE)) {
            CompoundTag data = persistent.getCompound(DODGE);
            float elapsed = (float) ((active - data.getDouble("start")) / 20.0D);
            // Outside the window from -0.1 s to 0.29 s the record is dropped. The small negative
            // allowance covers a start stamped with frame time that is ahead of the partial tick
            // used here.
            if (elapsed >= 0.29F || elapsed < -0.1F) {
                persistent.remove(DODGE);
            } else {
                dodge = impulse(elapsed);
                // Runs from 0 to 1 across the 0.29 s dodge.
                phase = Math.max(0.0F, elapsed / 0.29F);
                direction = data.getFloat("direction");
            }
        }
        return new Frame(
            (entity.tickCount + partial) / 20.0F,
            mark,
            age,
            fault,
            dodge,
            phase,
            direction
        );
    }

    /**
     * Computes a clamped smoothstep 3t² − 2t³; for example, x halfway between the edges gives t =
     * 0.5 and a result of 0.5.
     */
    private static float smooth(float edge0, float edge1, float x) {
        float t = Math.max(
            0.0F, Math.min(1.0F, (x - edge0) / (edge1 - edge0))
        );
        return t * t * (3.0F - 2.0F * t);
    }

    private static float impulse(float t) {
        if (t < 0.0F || t > 0.29F) {
            return 0.0F;
        }
        // Rises to full within 18 ms, holds until 0.1 s, then fades out by 0.29 s; at t = 0.05 the
        // value is 1.0.
        return smooth(0.0F, 0.018F, t) * (1.0F - smooth(0.1F, 0.29F, t));
    }

    private static float phrase(float t) {
        // Maps a 0.34 s phrase onto q in 0..1. It opens at 0.28 (at q = 0 only the first term
        // counts) and fades by q = 0.2. A full pulse holds from q = 0.23 to 0.53 and fades by
        // 0.70. A 0.43 tail rises by q = 0.80 and fades from 0.86 to 1.
        float q = t / 0.34F;
        if (q < 0.0F || q > 1.0F) {
            return 0.0F;
        }
        return Math.max(
            (1.0F - smooth(0.10F, 0.20F, q)) * 0.28F,
            Math.max(
                smooth(0.18F, 0.23F, q) * (1.0F - smooth(0.53F, 0.70F, q)),
                smooth(0.76F, 0.80F, q) * (1.0F - smooth(0.86F, 1.0F, q)) * 0.43F
            )
        );
    }
}
