/*
 * Builds one upgraded Pyroclast for a non-player owner, adds it to the level, and writes the
 * damage, radius, target and lifetime tags that axis projectile code reads. launch returns null on
 * a bad owner, role, vector or number. It derives damage and radius through
 * AxisVolcanoProjectiles. When a Sage fires a BASIC shell, that shell becomes a gravity-free
 * "straight mother" marked with SAGE_STRAIGHT_MOTHER, and isSageStraightMother later recognises it
 * from the role and the tag together.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Launches AXIS pyroclasts on behalf of non-player bosses. */
public final class AxisBossProjectiles {
    /**
     * Boolean tag key. Only shells launched by a Sage from a BASIC cast carry this tag.
     */
    public static final String SAGE_STRAIGHT_MOTHER = "SageStraightMother";

    private AxisBossProjectiles() {}

    /**
     * Both the SHELL role and the tag are required. The tag on any other role returns false.
     */
    public static boolean isSageStraightMother(AxisCombatData.ProjectileRole role, CompoundTag data) {
        return role == AxisCombatData.ProjectileRole.SHELL && data.m_128471_(SAGE_STRAIGHT_MOTHER);
    }

    /**
     * The context's source is read only when the first two checks pass. launch has already
     * rejected a null context by that point.
     */
    static boolean shouldUseStraightMother(boolean sage, AxisCombatData.ProjectileRole role,
                                           GeomancyCastContext cast) {
        return sage && role == AxisCombatData.ProjectileRole.SHELL
                && cast.spellSource() == GeomancyCastContext.Source.BASIC;
    }

    public static Pyroclast launch(
            ServerLevel level, LivingEntity owner, AxisCombatData.ProjectileRole role, Vec3 pos,
            Vec3 dir, LivingEntity lockedTarget, GeomancyCastContext context,
            float damage, float radius, double speed, int lifetimeTicks
    ) {
        // Any failed guard returns null before an entity exists. The guards cover: a player, dead
        // or other-level owner; a null or NONE role; a non-finite or near-zero direction;
        // non-positive damage, speed or lifetime; a negative radius; and an unloaded 0.5-block box
        // around pos.
        if (owner == null || owner instanceof Player || owner.m_9236_() != level || !owner.m_6084_()
                || role == null || role == AxisCombatData.ProjectileRole.NONE
                || context == null || !validVector(pos) || !validVector(dir)
                || dir.m_82556_() < 1.0E-8 || !Float.isFinite(damage) || damage <= 0.0F
                || !Float.isFinite(radius) || radius < 0.0F || !Double.isFinite(speed) || speed <= 0.0
                || lifetimeTicks <= 0 || !AxisCombatGeometry.loaded(level, new AABB(pos, pos).m_82400_(0.25))) {
            return null;
        }
        Pyroclast shot = new Pyroclast(pos.f_82479_, pos.f_82480_, pos.f_82481_, level);
        boolean straightMother = shouldUseStraightMother(owner instanceof SageEntity, role, context);
        shot.m_5602_(owner);
        // Ordinary shells fall under gravity. Every other role, and the straight mother shell,
        // flies without gravity.
        shot.m_20242_(role != AxisCombatData.ProjectileRole.SHELL || straightMother);
        shot.setUpgraded(true);
        ((AxisPyroclastCarrier) shot).axis$setRole(role);
        CompoundTag data = shot.getPersistentData();
        if (straightMother) data.m_128379_(SAGE_STRAIGHT_MOTHER, true);
        context.write(data);
        // Shells are priced as missiles, so a shell and a missile given the same input damage
        // store the same base explode damage.
        data.m_128350_("AxisExplodeDamage",
                AxisVolcanoProjectiles.damage(role == AxisCombatData.ProjectileRole.SHELL
                ? AxisCombatData.ProjectileRole.MISSILE : role, damage));
        // Phase-one Sage BASIC casts use fixed values. A shell keeps its base explode damage and
        // gains 18 impact and 12 fragment damage. SHELL2 overwrites explode damage with 16, and
        // MISSILE overwrites it with 20.
        if (owner instanceof SageEntity sage
                && sage.currentPhase() == SagePhase.PHASE_ONE
                && context.spellSource() == GeomancyCastContext.Source.BASIC) {
            switch (role) {
                case SHELL -> {
                    data.m_128350_("AxisMotherImpactDamage", 18.0F);
                    data.m_128350_("AxisMotherFragmentDamage", 12.0F);
                }
                case SHELL2 -> data.m_128350_("AxisExplodeDamage", 16.0F);
                case MISSILE -> data.m_128350_("AxisExplodeDamage", 20.0F);
                default -> {}
            }
        }
        data.m_128350_("AxisExplodeRadius", AxisVolcanoProjectiles.radius(role, radius));
        data.m_128379_("AxisFixedTarget", true);
        // A locked target that is dead or in another level is ignored. The shot then keeps
        // AxisFixedTarget but has no AxisTarget.
        if (lockedTarget != null && lockedTarget.m_9236_() == level && lockedTarget.m_6084_()) {
            data.m_128362_("AxisTarget", lockedTarget.m_20148_());
        }
        if (role == AxisCombatData.ProjectileRole.SHELL) {
            data.m_128379_("AxisGroundShell", true);
        }
        // Both stamps use level game time. For example, a lifetime of 80 starting at tick 1000
        // expires at tick 1080.
        data.m_128356_("AxisBorn", level.m_46467_());
        data.m_128356_("AxisExpires", level.m_46467_() + lifetimeTicks);
        // dir is normalized, so only speed sets how fast the shot starts.
        shot.m_20256_(dir.m_82541_().m_82490_(speed));
        // If the level refuses the entity, the caller gets null and no effect runs.
        if (!level.m_7967_(shot)) return null;
        // Runs the volcano projectile effect once for the new shot, with 0 and a zero vector.
        AxisVolcanoProjectiles.effect(shot, 0, Vec3.f_82478_);
        return shot;
    }

    /**
     * Rejects null and any vector with a NaN or infinite component.
     */
    private static boolean validVector(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_)
                && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
}
