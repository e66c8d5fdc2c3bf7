/*
 * Launches one upgraded Goety Pyroclast from anchor toward desired. A random roll against the
 * configured missile chance makes it either a missile or a ground shell. Its persistent data
 * records the tier 2 damage multiplier, a fixed-target flag, the optional target's identifier, the
 * shell flag, and its birth and expiry ticks. An amethyst burst and a sound then play at the
 * anchor.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.renvivel.goeticlegacy.Config;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Spawns an upgraded Goety Pyroclast as either an Axis missile or a ground shell. */
public final class AxisAmethystShower {
    private static final double SHOWER_SPEED = 1.2D;
    private static final int LIFETIME_TICKS = 100;

    private AxisAmethystShower() {
    }

    public static void spawn(ServerLevel level, LivingEntity caster, Vec3 anchor, Vec3 desired, int power, int burn,
            double sizeBonus, long spawnTick, @Nullable LivingEntity target) {
        boolean missile = level.f_46441_.m_188500_() < Config.AXIS_MUNDI.amethystShowerMissileChance.get();
        AxisCombatData.ProjectileRole role = missile ? AxisCombatData.ProjectileRole.MISSILE
                : AxisCombatData.ProjectileRole.SHELL;
        Pyroclast shot = new Pyroclast(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, level);
        shot.m_5602_(caster);
        shot.setPotency(power);
        // After negatives are clamped to zero, integer division by five sets the flaming level:
        // burn 12 gives 2, and burn 4 gives 0.
        shot.setFlaming(Math.max(0, burn) / 5);
        // A negative size bonus is ignored and never shrinks the explosion.
        shot.setExplosionPower(shot.getExplosionPower() + (float)Math.max(0.0D, sizeBonus));
        shot.setUpgraded(true);
        ((AxisPyroclastCarrier)shot).axis$setRole(role);
        CompoundTag shared = shot.getPersistentData();
        shared.m_128350_("AxisDamageMultiplier",
                Config.AXIS_MUNDI.tier2DamageMultiplier.get().floatValue());
        shared.m_128379_("AxisFixedTarget", true);
        if (target != null) {
            shared.m_128362_("AxisTarget", target.m_20148_());
        }
        if (role == AxisCombatData.ProjectileRole.SHELL) {
            shared.m_128379_("AxisGroundShell", true);
        }
        shared.m_128356_("AxisBorn", spawnTick);
        // The lifetime is fixed, so a shot born at tick 2000 expires at tick 2100.
        shared.m_128356_("AxisExpires", spawnTick + LIFETIME_TICKS);
        Vec3 direction = desired.m_82546_(anchor);
        // An offset below 1.0E-6 has no usable direction, so the shot gets a fixed (0, -1, 0)
        // velocity that SHOWER_SPEED does not scale. Otherwise the offset's direction is used at
        // SHOWER_SPEED.
        shot.m_20256_(direction.m_82556_() < 1.0E-6D ? new Vec3(0.0D, -1.0D, 0.0D)
                : direction.m_82541_().m_82490_(SHOWER_SPEED));
        level.m_7967_(shot);
        AxisScatterVisuals.amethystBurst(level, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 4, 0.7D);
        level.m_5594_(null, BlockPos.m_274446_(anchor), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.6F,
                0.9F + level.f_46441_.m_188501_() * 0.2F);
    }
}
