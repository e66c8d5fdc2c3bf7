/*
 * Builds an upgraded Pyroclast for a Star Fracture meteor and adds it to the level. The shortest
 * spawn captures a METEOR, STAR_FRACTURE geomancy cast context and forwards it to the longer
 * spawn, which calls trySpawn and drops its result. trySpawn checks the cast and configures the
 * projectile. It writes the cast plus Axis damage, target and lifetime tags into its persistent
 * data, then aims it. For a Sage owner it checks placement first, and it reports whether the
 * shower entered the world.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolResolver;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyHitRules;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Spawns the amethyst shower projectile of a Star Fracture meteor cast. */
public final class AxisAmethystShower {
    private static final double SHOWER_SPEED = 1.20D;
    private static final int LIFETIME_TICKS = 100;

    private AxisAmethystShower() {
    }

    public static void spawn(ServerLevel level, LivingEntity owner, Vec3 spawn, Vec3 aim, int potency,
            int burning, double radiusBonus, long now, @Nullable LivingEntity target) {
        // Captures a context with the METEOR source and STAR_FRACTURE policy that trySpawn
        // demands, using unconfigured hit rules and the geomancy school value from
        // SpellSchoolResolver.
        spawn(level, owner, spawn, aim, potency, burning, radiusBonus, now, target,
                GeomancyCastContext.capture(GeomancyCastContext.Source.METEOR,
                        GeomancyCastContext.Policy.STAR_FRACTURE, owner,
                        GeomancyHitRules.UNCONFIGURED,
                        SpellSchoolResolver.addedCurrent("geomancy")));
    }

    public static void spawn(ServerLevel level, LivingEntity owner, Vec3 spawn, Vec3 aim, int potency,
            int burning, double radiusBonus, long now, @Nullable LivingEntity target,
            @Nullable GeomancyCastContext cast) {
        // The boolean from trySpawn is discarded, so callers of either spawn overload cannot tell
        // whether the shower was added.
        trySpawn(level, owner, spawn, aim, potency, burning, radiusBonus, now, target, cast);
    }

    public static boolean trySpawn(ServerLevel level, LivingEntity owner, Vec3 spawn, Vec3 aim, int potency,
            int burning, double radiusBonus, long now, @Nullable LivingEntity target, @Nullable GeomancyCastContext cast) {
        // Only a Star Fracture cast coming from a meteor may spawn the shower.
        if (cast == null || cast.effectPolicy() != GeomancyCastContext.Policy.STAR_FRACTURE
                || cast.spellSource() != GeomancyCastContext.Source.METEOR) {
            return false;
        }
        // The role is fixed to MISSILE and stored on the projectile through the
        // AxisPyroclastCarrier view of the Pyroclast.
        AxisCombatData.ProjectileRole role = AxisCombatData.ProjectileRole.MISSILE;
        Pyroclast shower = new Pyroclast(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, level);
        shower.m_5602_(owner);
        shower.setPotency(potency);
        // Burning is clamped at zero, then integer-divided by five: 12 gives flaming 2, 4 gives 0,
        // and -8 gives 0.
        shower.setFlaming(Math.max(0, burning) / 5);
        // The bonus is added on top of the Pyroclast's own explosion power; a negative bonus adds
        // nothing, 1.5 adds 1.5.
        shower.setExplosionPower(shower.getExplosionPower() + (float) Math.max(0, radiusBonus));
        shower.setUpgraded(true);
        ((AxisPyroclastCarrier) shower).axis$setRole(role);
        CompoundTag data = shower.getPersistentData();
        if (cast != null) {
            cast.write(data);
        }
        // Explode damage is 12 times WandUtil.damageMultiply() plus potency: a multiplier of 1 and
        // potency 3 give 15.
        data.m_128350_("AxisExplodeDamage", 12.0F * WandUtil.damageMultiply() + potency);
        data.m_128350_("AxisDamageMultiplier", 1.25F);
        data.m_128379_("AxisFixedTarget", true);
        if (target != null) {
            data.m_128362_("AxisTarget", target.m_20148_());
        }
        if (role == AxisCombatData.ProjectileRole.SHELL) {
            data.m_128379_("AxisGroundShell", true);
        }
        // Lifetime is measured from the caller's now, not the level clock: now 2000 stores expiry
        // 2100.
        data.m_128356_("AxisBorn", now);
        data.m_128356_("AxisExpires", now + LIFETIME_TICKS);
        // Velocity points from spawn toward aim at SHOWER_SPEED; when the two points nearly
        // coincide (squared length under 1e-6) the direction cannot be normalised, so the shower
        // falls straight down at one block per tick.
        Vec3 aimed = aim.m_82546_(spawn);
        shower.m_20256_(aimed.m_82556_() < 1.0E-6D
                ? new Vec3(0.0D, -1.0D, 0.0D)
                : aimed.m_82541_().m_82490_(SHOWER_SPEED));
        // Sage-owned showers are refused when a vector is not finite, the box is unloaded or
        // outside the world border, spawn is below the minimum build height, the box top reaches
        // the maximum, or the shower would collide.
        if (owner instanceof SageEntity) {
            if (!Double.isFinite(spawn.m_82556_()) || !Double.isFinite(aim.m_82556_())
                    || !AxisCombatGeometry.loaded(level, shower.m_20191_())
                    || !level.m_6857_().m_61935_(shower.m_20191_())
                    || spawn.f_82480_ < level.m_141937_()
                    || shower.m_20191_().f_82292_ >= level.m_151558_()
                    || !level.m_45756_(shower, shower.m_20191_())) {
                return false;
            }
        }
        // If the level refuses the entity, the method returns false before any particles or sound
        // are made.
        if (!level.m_7967_(shower)) {
            return false;
        }
        AxisScatterVisuals.amethystBurst(level, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 4, 0.70D);
        // Pitch is randomised between 0.9 and 1.1.
        level.m_5594_(null, BlockPos.m_274446_(spawn), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.6F, 0.9F + level.f_46441_.m_188501_() * 0.2F);
        return true;
    }
}
