/*
 * Tracks a timed Nihil mark on a living entity in its persistent data under one nested tag,
 * holding a remaining-tick count and an optional empowered-tick count. The apply overloads set or
 * extend those counts and add the NIHIL effect. Each tick call counts both down, ends the mark
 * when the remaining count runs out, and lowers the effect to amplifier 0 when the empowered count
 * runs out. Apply, clear and the end of a mark send a visual packet through ModNetwork to clients
 * tracking the entity and to the entity itself.
 */
package com.renvivel.goeticlegacy.utils;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilAttackFailure;
import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilVisual;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

public final class NihilMarkHelper {
    private static final String TAG = "goeticlegacy_nihil_mark";
    private static final String REMAINING = "remainingTicks";
    private static final String EMPOWERED = "empoweredTicks";
    /**
     * 80 ticks, which is 4 seconds at 20 ticks per second; empowered marks use three quarters of
     * this, 60 ticks.
     */
    public static final int DURATION_TICKS = 20 * 4;

    private NihilMarkHelper() {}

    public static void apply(LivingEntity target) {
        apply(target, false);
    }

    public static void apply(LivingEntity target, int durationTicks) {
        // Accepts 1 to 600 ticks (30 seconds); zero, negative or longer values throw before any
        // state changes.
        if (durationTicks <= 0 || durationTicks > 20 * 30) {
            throw new IllegalArgumentException("Void duration outside 1..600");
        }
        apply(target, false, durationTicks);
    }

    public static void applyEmpowered(LivingEntity target) {
        apply(target, true);
    }

    private static void apply(LivingEntity target, boolean empowered) {
        // Empowered marks get 80 * 3 / 4 = 60 ticks, and plain marks get the full 80.
        apply(target, empowered, empowered ? DURATION_TICKS * 3 / 4 : DURATION_TICKS);
    }

    private static void apply(LivingEntity target, boolean empowered, int durationTicks) {
        // Nothing is stored when the m_9236_() flag f_46443_ is set, which is the same guard
        // syncVisual checks before sending.
        if (target.m_9236_().f_46443_) {
            return;
        }

        int before = remainingTicks(target);
        CompoundTag mark = target.getPersistentData().m_128469_(TAG);
        // Taking the maximum means reapplying never shortens a mark: with 50 ticks left, a 60-tick
        // empowered apply leaves 60, while 70 ticks left stays 70.
        mark.m_128405_(REMAINING, Math.max(before, durationTicks));
        if (empowered) {
            mark.m_128405_(EMPOWERED, DURATION_TICKS * 3 / 4);
        }
        target.getPersistentData().m_128365_(TAG, mark);
        // The effect lasts for the empowered count while it runs, otherwise for the remaining
        // count; the amplifier is level minus one, so 0 for a plain mark and 1 for an empowered
        // one.
        target.m_7292_(new MobEffectInstance(ModEffects.NIHIL.get(),
                empoweredTicks(target) > 0 ? empoweredTicks(target) : remainingTicks(target),
                level(target) - 1,
                false,
                false,
                true));
        syncVisual(target, false);
    }

    private static int empoweredTicks(LivingEntity target) {
        return target.getPersistentData().m_128469_(TAG).m_128451_(EMPOWERED);
    }

    public static int level(LivingEntity target) {
        // Returns 0 when unmarked, 2 while empowered ticks remain, and otherwise 1.
        return isMarked(target) ? (empoweredTicks(target) > 0 ? 2 : 1) : 0;
    }

    public static boolean isMarked(LivingEntity target) {
        CompoundTag mark = target.getPersistentData().m_128469_(TAG);
        return mark.m_128451_(REMAINING) > 0;
    }

    public static int remainingTicks(LivingEntity target) {
        return target.getPersistentData().m_128469_(TAG).m_128451_(REMAINING);
    }

    public static void tick(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        if (!data.m_128441_(TAG)) {
            return;
        }

        CompoundTag mark = data.m_128469_(TAG);
        // Each call removes one tick from the remaining count and, if it is positive, from the
        // empowered count.
        int remaining = mark.m_128451_(REMAINING) - 1;
        if (remaining <= 0) {
            data.m_128473_(TAG);
            target.m_21195_(ModEffects.NIHIL.get());
            syncVisual(target, false);
        } else {
            mark.m_128405_(REMAINING, remaining);
            int empowered = mark.m_128451_(EMPOWERED);
            if (empowered > 0) {
                mark.m_128405_(EMPOWERED, empowered - 1);
                // A previous value of 1 means the empowered count just reached 0, so the effect is
                // replaced by an amplifier-0 one lasting the ticks still remaining.
                if (empowered == 1) {
                    target.m_21195_(ModEffects.NIHIL.get());
                    target.m_7292_(new MobEffectInstance(ModEffects.NIHIL.get(), remaining, 0, false, false, true));
                }
            }
            data.m_128365_(TAG, mark);
        }
    }

    public static void clear(LivingEntity target) {
        target.getPersistentData().m_128473_(TAG);
        target.m_21195_(ModEffects.NIHIL.get());
        syncVisual(target, false);
    }

    public static PacketNihilVisual visualPacket(LivingEntity entity, boolean evade) {
        // Remaining ticks are clamped into 0..600, the same range the public duration overload
        // accepts.
        return new PacketNihilVisual(entity.m_9236_().m_46472_().m_135782_(), entity.m_19879_(),
                entity.m_20148_(), Math.min(20 * 30, Math.max(0, remainingTicks(entity))), evade);
    }

    public static void syncVisual(LivingEntity entity, boolean evade) {
        if (!entity.m_9236_().f_46443_) {
            ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), visualPacket(entity, evade));
        }
    }

    /**
     * Sends only the entity's identity, with no mark state, to the same recipients as syncVisual.
     */
    public static void attackFailed(LivingEntity entity) {
        if (!entity.m_9236_().f_46443_) {
            ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                    new PacketNihilAttackFailure(entity.m_9236_().m_46472_().m_135782_(), entity.m_19879_(), entity.m_20148_()));
        }
    }
}
