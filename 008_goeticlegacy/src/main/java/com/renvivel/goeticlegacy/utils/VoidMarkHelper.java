/*
 * Tracks a timed void mark on a living entity in a compound inside its persistent data, mirrors it
 * as the VOID mob effect, and pushes visual packets to nearby clients. apply writes the remaining
 * count, plus a separate empowered count when empowered, and adds the effect. tick must run once
 * per game tick to count both down, dropping the amplifier when empowerment ends and removing
 * everything at zero. level, isMarked and remainingTicks all read that same compound.
 */
package com.renvivel.goeticlegacy.utils;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidAttackFailure;
import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidVisual;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

public final class VoidMarkHelper {
    /**
     * Key of the nested compound holding REMAINING and EMPOWERED; removing it clears the mark
     * entirely.
     */
    private static final String TAG = "goeticlegacy_void_mark";
    private static final String REMAINING = "remainingTicks";
    private static final String EMPOWERED = "empoweredTicks";
    /**
     * Base mark length used by apply(target); empowered marks use 60 instead.
     */
    public static final int DURATION_TICKS = 80;

    private VoidMarkHelper() {}

    public static void apply(LivingEntity target) {
        apply(target, false);
    }

    public static void apply(LivingEntity target, int durationTicks) {
        // Explicit durations must be 1 to 600; 600 is also the cap visualPacket puts on the ticks
        // it sends.
        if (durationTicks <= 0 || durationTicks > 600) {
            throw new IllegalArgumentException("Void duration outside 1..600");
        }
        apply(target, false, durationTicks);
    }

    public static void applyEmpowered(LivingEntity target) {
        apply(target, true);
    }

    private static void apply(LivingEntity target, boolean empowered) {
        apply(target, empowered, empowered ? 60 : DURATION_TICKS);
    }

    private static void apply(LivingEntity target, boolean empowered, int durationTicks) {
        // Does nothing when the level's f_46443_ flag is set, so marks are written only where
        // syncVisual would also send packets.
        if (target.m_9236_().f_46443_) return;
        int before = remainingTicks(target);
        CompoundTag mark = target.getPersistentData().m_128469_(TAG);
        // Never shortens a mark: with 30 ticks left and 80 requested it becomes 80, with 100 left
        // it stays 100.
        mark.m_128405_(REMAINING, Math.max(before, durationTicks));
        // Empowerment always resets to 60 ticks independent of the base count, so empowering a
        // mark with 100 ticks left gives 60 empowered and 100 remaining.
        if (empowered) mark.m_128405_(EMPOWERED, 60);
        target.getPersistentData().m_128365_(TAG, mark);
        // Effect length follows the empowered count when present, else the remaining count;
        // amplifier is level minus one, so a fresh empowered mark gives 60 ticks at amplifier 1
        // and a plain one 80 ticks at 0.
        target.m_7292_(new MobEffectInstance((MobEffect) ModEffects.VOID.get(),
                empoweredTicks(target) > 0 ? empoweredTicks(target) : remainingTicks(target),
                level(target) - 1, false, false, true));
        syncVisual(target, false);
    }

    private static int empoweredTicks(LivingEntity target) {
        return target.getPersistentData().m_128469_(TAG).m_128451_(EMPOWERED);
    }

    public static int level(LivingEntity target) {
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
        // Unmarked entities are left untouched, so no empty mark compound gets created.
        if (!data.m_128441_(TAG)) return;
        CompoundTag mark = data.m_128469_(TAG);
        int remaining = mark.m_128451_(REMAINING) - 1;
        // The remaining count reaching zero ends the mark: a mark with 1 tick left is removed on
        // this call, its effect dropped and clients told.
        if (remaining <= 0) {
            data.m_128473_(TAG);
            target.m_21195_((MobEffect) ModEffects.VOID.get());
            syncVisual(target, false);
            return;
        }
        mark.m_128405_(REMAINING, remaining);
        int empowered = mark.m_128451_(EMPOWERED);
        if (empowered > 0) {
            mark.m_128405_(EMPOWERED, empowered - 1);
            // Empowerment just ended: drop back to the base effect level
            if (empowered == 1) {
                // The existing effect is removed first so the re-added one at amplifier 0, lasting
                // the base ticks still left, replaces the level-1 instance.
                target.m_21195_((MobEffect) ModEffects.VOID.get());
                target.m_7292_(new MobEffectInstance((MobEffect) ModEffects.VOID.get(), remaining, 0,
                        false, false, true));
            }
        }
        data.m_128365_(TAG, mark);
    }

    public static void clear(LivingEntity target) {
        target.getPersistentData().m_128473_(TAG);
        target.m_21195_((MobEffect) ModEffects.VOID.get());
        syncVisual(target, false);
    }

    public static PacketVoidVisual visualPacket(LivingEntity entity, boolean evade) {
        // Remaining ticks are clamped to 0..600 before sending; evade is passed through unchanged.
        return new PacketVoidVisual(entity.m_9236_().m_46472_().m_135782_(),
                entity.m_19879_(), entity.m_20148_(),
                Math.min(600, Math.max(0, remainingTicks(entity))), evade);
    }

    public static void syncVisual(LivingEntity entity, boolean evade) {
        // Packets go to every player tracking the entity and, if it is a player, to itself.
        if (!entity.m_9236_().f_46443_) {
            ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                    visualPacket(entity, evade));
        }
    }

    public static void attackFailed(LivingEntity entity) {
        // Sends a failure notice with the same dimension, id and UUID fields as the visual packet,
        // under the same f_46443_ guard.
        if (!entity.m_9236_().f_46443_) {
            ModNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                    new PacketVoidAttackFailure(entity.m_9236_().m_46472_().m_135782_(),
                            entity.m_19879_(), entity.m_20148_()));
        }
    }
}
