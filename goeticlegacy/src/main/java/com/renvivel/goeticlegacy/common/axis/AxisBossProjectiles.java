/*
 * launch returns null for player owners, owners that are dead or in another level, and any
 * missing, non-finite, zero or negative parameter. Otherwise it builds an upgraded Pyroclast and
 * writes the cast context plus Axis damage, radius, target and lifetime tags into its persistent
 * data. It then sets the velocity and adds the Pyroclast to the level. Damage and radius come from
 * AxisVolcanoProjectiles; for a phase-one Sage's basic cast, SageCombatTuning values then
 * overwrite or add per-role damage. shouldUseStraightMother picks when the SAGE_STRAIGHT_MOTHER
 * flag is written, and isSageStraightMother reads it back.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Launches boss-owned Geomancy projectiles after validating owner, cast context and parameters. */
public final class AxisBossProjectiles {
    private AxisBossProjectiles() {
    }

    /**
     * True only for a Sage owner launching a SHELL from a BASIC source; context must be non-null,
     * which launch checks before calling this.
     */
    static boolean shouldUseStraightMother(boolean sage, AxisCombatData.ProjectileRole role,
            GeomancyCastContext context) {
        return sage && role == AxisCombatData.ProjectileRole.SHELL
                && context.spellSource() == GeomancyCastContext.Source.BASIC;
    }

    /** Persisted marker for the Sage's straight-flying mother shell. */
    public static final String SAGE_STRAIGHT_MOTHER = "SageStraightMother";

    /** Whether a shell carries the straight-mother marker. */
    public static boolean isSageStraightMother(AxisCombatData.ProjectileRole role, CompoundTag data) {
        // Other roles answer false even if the flag was written, and a shell without the key reads
        // as false.
        return role == AxisCombatData.ProjectileRole.SHELL
                && data.m_128471_(SAGE_STRAIGHT_MOTHER);
    }

    @Nullable
    public static Pyroclast launch(ServerLevel level, LivingEntity owner, AxisCombatData.ProjectileRole role,
            Vec3 spawn, Vec3 velocity, @Nullable LivingEntity target, GeomancyCastContext context,
            float damage, float radius, double speed, int lifetime) {
        if (owner == null || owner instanceof Player || owner.m_9236_() != level) {
            return null;
        }
        // A velocity under 1e-8 squared length is refused because it is normalised below, and the
        // spawn point must sit in a loaded box of 0.25 blocks around it.
        if (!owner.m_6084_() || role == null || role == AxisCombatData.ProjectileRole.NONE
                || context == null || !validVector(spawn) || !validVector(velocity)
                || velocity.m_82556_() < 1.0E-8D || !Float.isFinite(damage) || damage <= 0.0F
                || !Float.isFinite(radius) || radius < 0.0F || !Double.isFinite(speed)
                || speed <= 0.0D || lifetime <= 0
                || !AxisCombatGeometry.loaded(level, new AABB(spawn, spawn).m_82400_(0.25D))) {
            return null;
        }
        Pyroclast shower = new Pyroclast(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, level);
        boolean sageStraightMother = shouldUseStraightMother(owner instanceof SageEntity, role, context);
        shower.m_5602_(owner);
        // Shells fall under gravity unless marked as the Sage straight mother.
        shower.m_20242_(role != AxisCombatData.ProjectileRole.SHELL || sageStraightMother);
        shower.setUpgraded(true);
        ((AxisPyroclastCarrier) shower).axis$setRole(role);
        CompoundTag data = shower.getPersistentData();
        if (sageStraightMother) {
            data.m_128379_(SAGE_STRAIGHT_MOTHER, true);
        }
        context.write(data);
        // A SHELL is priced as a MISSILE here, so both roles get the same base explode damage for
        // the same input.
        data.m_128350_("AxisExplodeDamage", AxisVolcanoProjectiles.damage(
                role == AxisCombatData.ProjectileRole.SHELL ? AxisCombatData.ProjectileRole.MISSILE : role,
                damage));
        // Basic casts of a phase-one Sage use the configured Sage damage for each role.
        if (owner instanceof SageEntity sage
                && sage.currentPhase() == SagePhase.PHASE_ONE
                && context.spellSource() == GeomancyCastContext.Source.BASIC) {
            // Only SHELL, SHELL2 and MISSILE are changed; a shell keeps the volcano explode damage
            // and gains separate mother impact and fragment damage.
            switch (role) {
                case SHELL ->
                    {
                        data.m_128350_("AxisMotherImpactDamage", SageCombatTuning.configuredBasicDamage());
                        data.m_128350_("AxisMotherFragmentDamage",
                                SageCombatTuning.configuredBasicAmethystFragmentDamage());
                    }
                case SHELL2 -> data.m_128350_("AxisExplodeDamage",
                        SageCombatTuning.configuredBasicAmethystChildDamage());
                case MISSILE -> data.m_128350_("AxisExplodeDamage",
                        SageCombatTuning.configuredBasicAmethystMissileDamage());
                default -> { }
            }
        }
        // Unlike damage, the radius is computed for the real role, so a shell's radius is not
        // treated as a missile's.
        data.m_128350_("AxisExplodeRadius", AxisVolcanoProjectiles.radius(role, radius));
        data.m_128379_("AxisFixedTarget", true);
        // The target UUID is kept only when that entity is alive and in the same level, while
        // AxisFixedTarget is set either way.
        if (target != null && target.m_9236_() == level && target.m_6084_()) {
            data.m_128362_("AxisTarget", target.m_20148_());
        }
        if (role == AxisCombatData.ProjectileRole.SHELL) {
            data.m_128379_("AxisGroundShell", true);
        }
        // Lifetime counts from the level's game time: time 500 with lifetime 60 stores expiry 560.
        data.m_128356_("AxisBorn", level.m_46467_());
        data.m_128356_("AxisExpires", level.m_46467_() + lifetime);
        // The velocity argument sets only the direction and speed sets the length: (0, 0, 2) at
        // speed 1.5 becomes (0, 0, 1.5).
        shower.m_20256_(velocity.m_82541_().m_82490_(speed));
        // When the level refuses the entity the caller gets null and the launch effect is never
        // played.
        if (!level.m_7967_(shower)) {
            return null;
        }
        AxisVolcanoProjectiles.effect(shower, 0, Vec3.f_82478_);
        return shower;
    }

    /**
     * Null, or any NaN or infinite component, makes the vector invalid.
     */
    private static boolean validVector(@Nullable Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }
}
