/*
 * Fires one fast, upgraded Pyroclast from a source point toward a target for a Fractured Star
 * meteor cast. It tags the shot with the combat data that axis projectile code reads. Both spawn
 * overloads end in trySpawn. The shorter one first captures a METEOR / STAR_FRACTURE context from
 * the caster. Any context that does not match that pair gets no shot. A successful spawn also
 * plays an amethyst burst and a sound at the source.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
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

public final class AxisAmethystShower {
    /**
     * Launch speed in blocks per tick. The direction toward the target is normalized and then
     * scaled by this value.
     */
    private static final double SHOWER_SPEED = 1.2;
    /**
     * Used as AxisExpires = now + 100, so a shot born at tick 5000 expires at tick 5100.
     */
    private static final int LIFETIME_TICKS = 100;

    private AxisAmethystShower() {
    }

    public static void spawn(ServerLevel level, LivingEntity caster, Vec3 source, Vec3 target, int potency,
                             int burningTime, double radiusBonus, long now, @Nullable LivingEntity lockedTarget) {
        // The cast defaults to a meteor source, the star-fracture policy, unconfigured hit rules
        // and whatever SpellSchoolResolver reports as the current added geomancy value.
        spawn(level, caster, source, target, potency, burningTime, radiusBonus, now, lockedTarget,
                GeomancyCastContext.capture(
                GeomancyCastContext.Source.METEOR,
                GeomancyCastContext.Policy.STAR_FRACTURE,
                caster, GeomancyHitRules.UNCONFIGURED,
                SpellSchoolResolver.addedCurrent("geomancy")));
    }

    public static void spawn(ServerLevel level, LivingEntity caster, Vec3 source, Vec3 target, int potency,
                             int burningTime, double radiusBonus, long now, @Nullable LivingEntity lockedTarget,
                             @Nullable GeomancyCastContext cast) {
        // The boolean result is dropped here. Callers that need to know whether a shot was added
        // must call trySpawn.
        trySpawn(level, caster, source, target, potency, burningTime, radiusBonus, now, lockedTarget, cast);
    }

    /** Spawns one upgraded Pyroclast for a Fractured Star meteor cast; returns false if it was not spawned. */
    public static boolean trySpawn(ServerLevel level, LivingEntity caster, Vec3 source, Vec3 target, int potency,
                                   int burningTime, double radiusBonus, long now, @Nullable LivingEntity lockedTarget,
                                   @Nullable GeomancyCastContext cast) {
        // Only a meteor cast under the star-fracture policy makes a shot. A null context or any
        // other pairing returns false before any entity is created.
        if (cast == null
                || cast.effectPolicy() != GeomancyCastContext.Policy.STAR_FRACTURE
                || cast.spellSource() != GeomancyCastContext.Source.METEOR) {
            return false;
        }
        // Every shot from this method carries the MISSILE role.
        AxisCombatData.ProjectileRole role = AxisCombatData.ProjectileRole.MISSILE;
        Pyroclast shot = new Pyroclast(source.f_82479_, source.f_82480_, source.f_82481_, level);
        shot.m_5602_(caster);
        shot.setPotency(potency);
        // Burn time is floored at zero and then integer-divided by 5. For example, 23 ticks gives
        // 4, and any negative value gives 0.
        shot.setFlaming(Math.max(0, burningTime) / 5);
        // The radius bonus is added on top of the Pyroclast's own explosion power. A negative
        // bonus adds nothing.
        shot.setExplosionPower(shot.getExplosionPower() + (float) Math.max(0.0, radiusBonus));
        shot.setUpgraded(true);
        ((AxisPyroclastCarrier) shot).axis$setRole(role);
        // The cast context is written into the shot's persistent data so it travels with the
        // projectile.
        CompoundTag data = shot.getPersistentData();
        if (cast != null) cast.write(data);
        // Explosion damage is 12 times the wand damage multiplier, plus potency. With a multiplier
        // of 1 and potency 3, that gives 15.
        data.m_128350_("AxisExplodeDamage", 12.0F * WandUtil.damageMultiply() + potency);
        // The tier-two multiplier is read from config at spawn time, so a config change only
        // affects shots fired after it.
        data.m_128350_("AxisDamageMultiplier",
                ((Double) Config.AXIS_MUNDI.tier2DamageMultiplier.get()).floatValue());
        data.m_128379_("AxisFixedTarget", true);
        // Without a locked target, no AxisTarget UUID is stored, although AxisFixedTarget is still
        // set.
        if (lockedTarget != null) {
            data.m_128362_("AxisTarget", lockedTarget.m_20148_());
        }
        if (role == AxisCombatData.ProjectileRole.SHELL) {
            data.m_128379_("AxisGroundShell", true);
        }
        data.m_128356_("AxisBorn", now);
        data.m_128356_("AxisExpires", now + LIFETIME_TICKS);
        // When source and target are under 0.001 blocks apart (squared length below 1e-6), there
        // is no usable direction. In that case the shot drops straight down at speed 1 instead of
        // 1.2.
        Vec3 delta = target.m_82546_(source);
        shot.m_20256_(delta.m_82556_() < 1e-6 ? new Vec3(0.0, -1.0, 0.0)
                : delta.m_82541_().m_82490_(SHOWER_SPEED));
        // Only Sage casters go through these checks. The shot is refused for a non-finite
        // position, an unloaded area, a box outside the world border, a source below the minimum
        // build height, a box top at or above the maximum height, or a colliding spawn box.
        if (caster instanceof SageEntity
                && (!Double.isFinite(source.m_82556_())
                || !Double.isFinite(target.m_82556_())
                || !AxisCombatGeometry.loaded(level, shot.m_20191_())
                || !level.m_6857_().m_61935_(shot.m_20191_())
                || source.f_82480_ < level.m_141937_()
                || shot.m_20191_().f_82292_ >= level.m_151558_()
                || !level.m_45756_(shot, shot.m_20191_()))) {
            return false;
        }
        // The burst and sound play only after the level has accepted the entity.
        if (!level.m_7967_(shot)) {
            return false;
        }
        AxisScatterVisuals.amethystBurst(level, source.f_82479_, source.f_82480_, source.f_82481_,
                4, 0.7);
        // Pitch varies randomly between 0.9 and 1.1.
        level.m_5594_(null, BlockPos.m_274446_(source), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.6F,
                0.9F + level.f_46441_.m_188501_() * 0.2F);
        return true;
    }
}
