/*
 * Server-side rules for volcano projectiles that ride on Goety's Pyroclast. Each projectile's role
 * maps to how it ends, whether a vanilla finish, a four-way split or an area explosion. Per-tick
 * helpers decide when a shot finishes, how split children accelerate and how missiles pick and
 * steer toward targets. finish() then splits or explodes, sends one effect packet and discards the
 * shot. All state passes through keys in the shot's persistent CompoundTag, so values written by
 * childData, capturePlayerAim and missileTarget are what the later helpers read back.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageStunPolicy;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolCarriers;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;
import com.renvivel.goeticlegacy.config.VolcanoConfig;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketVolcanoEffect;

import java.util.Comparator;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.network.PacketDistributor;

public final class AxisVolcanoProjectiles {
    public static final String DAMAGE_MULTIPLIER = "AxisDamageMultiplier";
    public static final String MOTHER_IMPACT_DAMAGE = "AxisMotherImpactDamage";
    public static final String MOTHER_FRAGMENT_DAMAGE = "AxisMotherFragmentDamage";
    public static final String FIXED_TARGET = "AxisFixedTarget";
    private static final String PLAYER_AIM = "AxisPlayerAim";

    /**
     * VANILLA means finish() does nothing, SPLIT spawns childCount children, and EXPLODE damages
     * living entities around the shot.
     */
    public enum Terminal { VANILLA, SPLIT, EXPLODE }

    private AxisVolcanoProjectiles() {
    }

    public static Terminal terminal(AxisCombatData.ProjectileRole role) {
        return switch (role) {
            case NONE -> Terminal.VANILLA;
            case SHELL -> Terminal.SPLIT;
            case SHELL2, MISSILE -> Terminal.EXPLODE;
        };
    }

    // Projectiles finish on expiry; airborne shells also finish once they stop rising.
    public static boolean shouldFinish(AxisCombatData.ProjectileRole role, CompoundTag data, long now,
                                       double verticalSpeed) {
        // NONE shots never finish here. Because && binds tighter than ||, the expiry check applies
        // to every other role, while the stalled-ascent check applies only to airborne shells. For
        // example, a shell born at tick 100 that is moving down or level first finishes at tick
        // 103.
        if (role == AxisCombatData.ProjectileRole.NONE) return false;

        return now >= data.m_128454_("AxisExpires")
                || role == AxisCombatData.ProjectileRole.SHELL
                && !data.m_128471_("AxisGroundShell")
                && now > data.m_128454_("AxisBorn") + 2L
                && verticalSpeed <= 0.0;
    }

    public static Vec3 impactPosition(HitResult hit) {
        // A block hit is moved 0.05 blocks out along the struck face's normal, so the returned
        // point lies just outside the block rather than on its surface.
        return hit instanceof BlockHitResult blockHit
                ? hit.m_82450_().m_82549_(Vec3.m_82528_(blockHit.m_82434_().m_122436_()).m_82490_(0.05))
                : hit.m_82450_();
    }

    public static float damage(AxisCombatData.ProjectileRole role, float base) {
        // Shells deal no damage themselves; child fragments are scaled by the configured factor.
        if (role == AxisCombatData.ProjectileRole.SHELL) return 0.0F;
        // SHELL2 fragments are scaled by VolcanoConfig.CHILD_DAMAGE, and NONE and MISSILE keep the
        // base. For example, a base of 10 with a factor of 0.5 gives 5.
        return base * (role == AxisCombatData.ProjectileRole.SHELL2 ? configured(() -> VolcanoConfig.CHILD_DAMAGE) : 1.0F);
    }

    private static float configured(Supplier<ForgeConfigSpec.DoubleValue> field) {
        return Config.read(field).floatValue();
    }

    public static int childCount(AxisCombatData.ProjectileRole role) {
        // Only SHELL gives a count, and the 4 matches the 0 to 3 index range that childVelocity
        // accepts.
        return terminal(role) == Terminal.SPLIT ? 4 : 0;
    }

    // Builds a fresh child tag from the parent's inheritable state, with its own lifetime.
    public static CompoundTag childData(CompoundTag parent, long now) {
        CompoundTag data = new CompoundTag();
        // Only the turret and generation UUIDs, the damage multiplier, the cast context and the
        // spell schools carry over. Keys such as AxisGroundShell and the parent's timestamps do
        // not, so the child starts with fresh airborne behavior.
        for (String key : new String[]{"AxisTurret", "AxisGeneration"}) {
            if (parent.m_128403_(key)) data.m_128362_(key, parent.m_128342_(key));
        }
        if (parent.m_128441_(DAMAGE_MULTIPLIER)) {
            data.m_128350_(DAMAGE_MULTIPLIER, parent.m_128457_(DAMAGE_MULTIPLIER));
        }
        GeomancyCastContext.inherit(parent, data);
        SpellSchoolData.inherit(parent, data);

        // A stored mother fragment damage is used as-is; otherwise the parent's
        // explode damage is scaled down for the child.
        if (parent.m_128425_(MOTHER_FRAGMENT_DAMAGE, 99)) {
            data.m_128350_("AxisExplodeDamage", parent.m_128457_(MOTHER_FRAGMENT_DAMAGE));
        } else if (parent.m_128441_("AxisExplodeDamage")) {
            data.m_128350_("AxisExplodeDamage",
                    damage(AxisCombatData.ProjectileRole.SHELL2, parent.m_128457_("AxisExplodeDamage")));
        }
        // The child's radius is 95% of the parent's, so a parent radius of 4.0 becomes 3.8.
        if (parent.m_128441_("AxisExplodeRadius")) {
            data.m_128350_("AxisExplodeRadius",
                    radius(AxisCombatData.ProjectileRole.SHELL2,
                            parent.m_128457_("AxisExplodeRadius")));
        }

        data.m_128356_("AxisBorn", now);
        // Children live 100 ticks from their split, whatever remains of the parent's lifetime.
        data.m_128356_("AxisExpires", now + 100L);
        return data;
    }

    public static float radius(AxisCombatData.ProjectileRole role, float base) {
        // Only SHELL2 is shrunk, and childData relies on this to reduce inherited radii.
        return base * (role == AxisCombatData.ProjectileRole.SHELL2 ? 0.95F : 1.0F);
    }

    public static Vec3 closestPoint(Vec3 origin, AABB bounds) {
        // Each coordinate is clamped into the box. An origin inside the box is returned unchanged,
        // so its distance to the box is zero.
        return new Vec3(
                Math.max(bounds.f_82288_, Math.min(bounds.f_82291_, origin.f_82479_)),
                Math.max(bounds.f_82289_, Math.min(bounds.f_82292_, origin.f_82480_)),
                Math.max(bounds.f_82290_, Math.min(bounds.f_82293_, origin.f_82481_)));
    }

    // Spherical test against the nearest point of the box rather than a grown cube.
    public static boolean withinRadius(Vec3 origin, AABB bounds, double radius) {
        // A negative radius always fails. For example, an origin at (0,0,0) against a box whose
        // nearest face is at x = 2 passes with a radius of 2, since the squared distance 4 is at
        // most 4.
        return radius >= 0.0 && origin.m_82557_(closestPoint(origin, bounds)) <= radius * radius;
    }

    public static Vec3 childVelocity(Vec3 incoming, int child, double phase, double spread) {
        if (child < 0 || child >= 4) throw new IllegalArgumentException("child outside split");
        // The four children sit 90 degrees apart starting at phase, and each gets spread added
        // horizontally in its own direction.
        double angle = phase + child * Math.PI / 2.0;
        return new Vec3(
                incoming.f_82479_ + Math.cos(angle) * spread,
                Math.min(-0.25, incoming.f_82480_ - 0.25),
                incoming.f_82481_ + Math.sin(angle) * spread);
    }

    public static Vec3 accelerateChild(Vec3 velocity, long age) {
        // The two-argument form is the airborne case, with no ground scatter.
        return accelerateChild(velocity, age, false);
    }

    public static boolean isBasicChild(AxisCombatData.ProjectileRole role, CompoundTag data) {
        // Children made by split carry AxisParent, so only SHELL2 shots spawned some other way,
        // and cast from a BASIC source, count as basic children.
        if (role != AxisCombatData.ProjectileRole.SHELL2 || data.m_128441_("AxisParent")) return false;
        GeomancyCastContext cast = GeomancyCastContext.read(data);
        return cast != null && cast.spellSource() == GeomancyCastContext.Source.BASIC;
    }

    public static Vec3 accelerateBasicChild(Vec3 velocity, long age) {
        // The ramp runs from age 1 to age 9. At age 5 the progress is 0.5, so the shot moves at
        // 0.85 + 0.55 = 1.4 along its current heading.
        double progress = Math.max(0.0, Math.min(1.0, (age - 1L) / 8.0));
        return velocity.m_82541_().m_82490_(0.85 + 1.1 * progress);
    }

    public static Vec3 accelerateChild(Vec3 velocity, long age, boolean groundScatter) {
        double progress = Math.max(0.0, Math.min(1.0, (age - 1L) / 8.0));
        if (groundScatter) {
            // Ground scatter keeps only the horizontal motion, scaled from 0.9 up to 1.65 over the
            // same ramp.
            Vec3 horizontal = AxisCombatGeometry.horizontal(velocity).m_82490_(0.9 + 0.75 * progress);
            // A small lift for the first three ticks lets fragments clear the surface before they
            // settle down at -0.04.
            return new Vec3(horizontal.f_82479_, age < 3L ? 0.025 : -0.04, horizontal.f_82481_);
        }

        // From age 1 on, a 0.18 downward bias is added before normalizing, so airborne fragments
        // curve toward the ground while their speed ramps from 0.85 to 1.95.
        Vec3 direction = velocity.m_82520_(0.0, age < 1L ? 0.0 : -0.18, 0.0).m_82541_();
        return direction.m_82490_(0.85 + 1.1 * progress);
    }

    // Project the splitter's launch vector onto the struck surface, with a slight lift off it.
    public static Vec3 surfaceChildVelocity(Vec3 velocity, Vec3 normal) {
        // The normal component is removed with v - n(v·n). This assumes a unit normal, which block
        // face normals are.
        Vec3 tangent = velocity.m_82546_(normal.m_82490_(velocity.m_82526_(normal)));
        // A shot that hits a face head-on has no tangent left, so a perpendicular is built from
        // the cross product with an axis that is not parallel to the normal. On a floor normal
        // (0,1,0) this gives (0,0,-1).
        if (tangent.m_82556_() < 1.0e-8) {
            Vec3 basis = Math.abs(normal.f_82480_) > 0.5
                    ? new Vec3(1.0, 0.0, 0.0)
                    : new Vec3(0.0, 1.0, 0.0);
            tangent = normal.m_82537_(basis);
        }
        return tangent.m_82541_().m_82490_(0.9).m_82549_(normal.m_82490_(0.025));
    }

    public static Vec3 steerMissile(Vec3 velocity, Vec3 position, Vec3 target,
                                    Vec3 targetVelocity, long age, int slot) {
        double distance = position.m_82554_(target);
        // The lead is measured in ticks of target velocity and fades in between distances 1 and 6.
        // At a distance of 11 it is min(6, 8.8) × 1, which is 6.
        double lead = Math.min(6.0, distance / 1.25)
                * Math.max(0.0, Math.min(1.0, (distance - 1.0) / 5.0));
        // The envelope grows between distances 8 and 16 and decays to zero by age 55. At a
        // distance of 11 and age 11 it is 0.375 × 0.8, which is 0.3.
        double envelope = Math.max(0.0, Math.min(1.0, (distance - 8.0) / 8.0))
                * Math.max(0.0, 1.0 - age / 55.0);
        // Each slot aims at a different side of the target, offset up to 2 blocks sideways and 0.5
        // up, so four missiles converge from different angles.
        double phase = slot * Math.PI / 2.0;
        Vec3 aim = target.m_82549_(targetVelocity.m_82490_(lead))
                .m_82520_(Math.cos(phase) * 2.0 * envelope, 0.5 * envelope, Math.sin(phase) * 2.0 * envelope);

        Vec3 desired = aim.m_82546_(position);
        // An aim point on top of the missile leaves the velocity unchanged rather than normalizing
        // a zero vector.
        if (desired.m_82556_() < 1.0e-8) return velocity;

        // The turn rate ramps in over 14 ticks, and the speed gains 0.045 per call up to 1.25.
        double blend = Math.max(0.0, Math.min(1.0, (age + 1L) / 14.0));
        double speed = Math.min(1.25, velocity.m_82553_() + 0.045);
        // The terminal factor rises from 0 at a distance of 16 to 1 at 4, so the turn limit climbs
        // to 2 + 7 + 14 = 23 degrees per call when the missile is close.
        double terminal = 1.0 - Math.max(0.0, Math.min(1.0, (distance - 4.0) / 12.0));
        double turn = 2.0 + 7.0 * blend + 14.0 * terminal * blend;
        return AxisCombatGeometry.rotateTowards(velocity, desired, Math.toRadians(turn))
                .m_82541_().m_82490_(speed);
    }

    public static void capturePlayerAim(CompoundTag data, Vec3 point) {
        // The aim point is stored as a nested compound under PLAYER_AIM, which guidePlayerAim
        // reads back.
        CompoundTag aim = new CompoundTag();
        aim.m_128347_("X", point.f_82479_);
        aim.m_128347_("Y", point.f_82480_);
        aim.m_128347_("Z", point.f_82481_);
        data.m_128365_(PLAYER_AIM, aim);
    }

    // Steers toward the aim point captured at launch until it is reached.
    public static Vec3 guidePlayerAim(CompoundTag data, Vec3 position, Vec3 velocity, long now) {
        // Returning null tells the caller that no player aim exists, which differs from returning
        // the velocity unchanged after the aim point has been reached.
        if (!data.m_128425_(PLAYER_AIM, 10)) return null;
        CompoundTag aim = data.m_128469_(PLAYER_AIM);
        if (aim.m_128471_("Reached")) return velocity;

        Vec3 point = new Vec3(aim.m_128459_("X"), aim.m_128459_("Y"), aim.m_128459_("Z"));
        if (!aim.m_128425_("X", 99)
                || !aim.m_128425_("Y", 99)
                || !aim.m_128425_("Z", 99)
                || !Double.isFinite(point.m_82556_())
                || position.m_82557_(point) <= 4.0) {
            // A corrupt or already-reached aim point stops steering for good.
            aim.m_128379_("Reached", true);
            return velocity;
        }

        // A fixed point is steered at with zero target velocity, so no lead is applied. The age is
        // counted from AxisTurnAt, and the slot picks the approach offset.
        return steerMissile(velocity, position, point, Vec3.f_82478_,
                now - data.m_128454_("AxisTurnAt"), data.m_128451_("AxisSlot"));
    }

    public static LivingEntity missileTarget(Pyroclast shot, ServerLevel level) {
        CompoundTag data = shot.getPersistentData();
        Entity existing = data.m_128403_("AxisTarget") ? level.m_8791_(data.m_128342_("AxisTarget")) : null;
        // A stored target is reused while it stays valid. Otherwise the UUID is cleared, so a lost
        // target is not looked up again.
        if (existing instanceof LivingEntity living && validMissileTarget(shot, living)) return living;
        data.m_128473_("AxisTarget");
        // Fixed-target shots never search again once their target is gone.
        if (data.m_128471_(FIXED_TARGET)) return null;

        long now = level.m_46467_();
        if (now < data.m_128454_("AxisNextTargetSearch")) return null;
        // Searches are throttled to one every 4 ticks, and the next allowed tick is stored before
        // searching so that a failed search also waits.
        data.m_128356_("AxisNextTargetSearch", now + 4L);

        int searchRange = 24;
        // The box grown by 24 is narrowed to a 24-block sphere and a visibility check from the
        // shot to the candidate's box centre. The nearest remaining candidate wins.
        LivingEntity target = level.m_6443_(LivingEntity.class, shot.m_20191_().m_82400_(searchRange),
                        candidate -> validMissileTarget(shot, candidate)
                                && shot.m_20280_(candidate) <= searchRange * searchRange
                                && AxisCombatGeometry.visible(level, shot, shot.m_20182_(),
                                        candidate.m_20191_().m_82399_()))
                .stream().min(Comparator.comparingDouble(shot::m_20280_)).orElse(null);
        if (target != null) {
            data.m_128362_("AxisTarget", target.m_20148_());
            // AxisTurnAt restarts the steering age, so steerMissile's turn-rate ramp begins again
            // for each new target.
            data.m_128356_("AxisTurnAt", now);
        }
        return target;
    }

    private static boolean validMissileTarget(Pyroclast shot, LivingEntity target) {
        // A target must be alive, not removed and not the owner. Players are excluded when the
        // owner is a SageEntity or the shot carries a turret UUID. Targets must also pass the
        // EntitySelector predicate, must not be the owner's allies and must not be the turret
        // entity itself.
        return target.m_6084_() && !target.m_213877_()
                && target != shot.m_19749_()
                && (!(target instanceof Player) || (!(shot.m_19749_() instanceof SageEntity)
                && !shot.getPersistentData().m_128403_("AxisTurret")))
                && EntitySelector.f_20406_.test(target)
                && (shot.m_19749_() == null || !MobUtil.areAllies(shot.m_19749_(), target))
                && (!shot.getPersistentData().m_128403_("AxisTurret")
                || !target.m_20148_().equals(shot.getPersistentData().m_128342_("AxisTurret")));
    }

    public static void finish(Pyroclast shot) {
        finish(shot, null);
    }

    public static void finish(Pyroclast shot, HitResult hit) {
        AxisCombatData.ProjectileRole role = ((AxisPyroclastCarrier) shot).axis$getRole();
        if (!(shot.m_9236_() instanceof ServerLevel level)) return;
        // Finishing needs a server level, a role that is not VANILLA, a shot that is not yet
        // removed, and a true result from AxisVolcanoCycle.claimTerminal on the shot's data.
        if (terminal(role) == Terminal.VANILLA || shot.m_213877_()
                || !AxisVolcanoCycle.claimTerminal(shot.getPersistentData())) return;
        // A shot counts as expired only when no hit was given. An expired shot neither splits nor
        // explodes and only plays its effect.
        boolean expired = hit == null
                && level.m_46467_() >= shot.getPersistentData().m_128454_("AxisExpires");
        if (!expired) {
            if (terminal(role) == Terminal.SPLIT) {
                // A shell with a stored mother impact damage that actually struck something also
                // explodes at the impact point before releasing its children.
                if (hit != null && hit.m_6662_() != HitResult.Type.MISS
                        && shot.getPersistentData().m_128425_(MOTHER_IMPACT_DAMAGE, 99)) {
                    explode(shot, level, role);
                }
                split(shot, level, hit);
            } else {
                explode(shot, level, role);
            }
        }
        Vec3 normal = hit instanceof BlockHitResult block
                ? Vec3.m_82528_(block.m_82434_().m_122436_()) : Vec3.f_82478_;
        // The effect is sent only after claimTerminal has made this finish authoritative.
        int kind = hit == null ? (level.m_46467_() >= shot.getPersistentData().m_128454_("AxisExpires") ? 4 : 1)
                : hit.m_6662_() == HitResult.Type.BLOCK ? 2 : 3;
        effect(shot, kind, normal);
        // The shot is discarded last, after the split children have copied its position, velocity
        // and data.
        shot.m_146870_();
    }

    private static void split(Pyroclast parent, ServerLevel level, HitResult hit) {
        // One random phase orients the whole cross of children, and each child then gets up to
        // ±0.25 radians of jitter and a spread between 0.12 and 0.30.
        double phase = level.f_46441_.m_188500_() * Math.PI * 2.0;
        for (int childIndex = 0; childIndex < childCount(((AxisPyroclastCarrier) parent).axis$getRole()); childIndex++) {
            Pyroclast child = new Pyroclast(parent.m_20185_(), parent.m_20186_(), parent.m_20189_(), level);
            child.m_5602_(parent.m_19749_());
            child.setPotency(parent.getPotency());
            child.setFlaming(parent.getFlaming());
            child.setExplosionPower(parent.getExplosionPower());
            child.setUpgraded(parent.isUpgraded());
            // Gravity is turned off, so the acceleration helpers alone shape the children's paths.
            child.m_20242_(true);
            ((AxisPyroclastCarrier) child).axis$setRole(AxisCombatData.ProjectileRole.SHELL2);
            CompoundTag data = child.getPersistentData();
            // The inherited data is merged into the child's own persistent tag, and AxisParent is
            // written after it.
            data.m_128391_(childData(parent.getPersistentData(), level.m_46467_()));
            data.m_128362_("AxisParent", parent.m_20148_());
            Vec3 velocity = childVelocity(parent.m_20184_(), childIndex,
                    phase + (level.f_46441_.m_188500_() - 0.5) * 0.5,
                    0.12 + level.f_46441_.m_188500_() * 0.18);
            child.m_20256_(velocity);
            // The velocity is read back after setting it and normalized to a speed of 0.85,
            // keeping the direction from childVelocity.
            velocity = child.m_20184_().m_82541_().m_82490_(0.85);
            if (hit instanceof BlockHitResult block) {
                Vec3 normal = Vec3.m_82528_(block.m_82434_().m_122436_());
                double angle = phase + childIndex * Math.PI / 2.0;
                // On an upward-facing surface the children fan out radially by their own angles.
                // On walls and ceilings they slide along the face in their launch direction.
                Vec3 radial = normal.f_82480_ > 0.5
                        ? new Vec3(Math.cos(angle), 0.0, Math.sin(angle))
                        : velocity;
                velocity = surfaceChildVelocity(radial, normal);
                // Only upward-facing hits set ground scatter, which selects the ground branch of
                // accelerateChild.
                data.m_128379_("AxisGroundScatter", normal.f_82480_ > 0.5);
            }
            child.m_20256_(velocity);
            level.m_7967_(child);
        }
    }

    private static void explode(Pyroclast shot, ServerLevel level, AxisCombatData.ProjectileRole role) {
        CompoundTag data = shot.getPersistentData();
        // A stored radius wins; otherwise the radius is derived from the shot's explosion power,
        // with SHELL2 reduced to 95%.
        float radius = data.m_128441_("AxisExplodeRadius")
                ? data.m_128457_("AxisExplodeRadius")
                : radius(role, shot.getExplosionPower());
        // A shell's stored impact damage applies only to the shell itself.
        float damage = role == AxisCombatData.ProjectileRole.SHELL
                && data.m_128425_(MOTHER_IMPACT_DAMAGE, 99)
                ? data.m_128457_(MOTHER_IMPACT_DAMAGE)
                : data.m_128441_("AxisExplodeDamage")
                ? data.m_128457_("AxisExplodeDamage")
                : damage(role, configured(() -> VolcanoConfig.BASE_DAMAGE)
                * WandUtil.damageMultiply() + shot.getPotency());
        // The multiplier is applied after the base value is chosen, so it also scales stored
        // impact and fragment damage.
        if (data.m_128441_(DAMAGE_MULTIPLIER)) damage *= data.m_128457_(DAMAGE_MULTIPLIER);
        // The query box is grown by the radius, and withinRadius then trims it to a sphere
        // measured to each target's nearest point.
        for (LivingEntity target : level.m_45976_(LivingEntity.class, shot.m_20191_().m_82400_(radius))) {
            if (target == shot.m_19749_() || !target.m_6084_()) continue;
            if (!withinRadius(shot.m_20182_(), target.m_20191_(), radius)) continue;
            if (!EntitySelector.f_20406_.test(target)
                    || (shot.m_19749_() != null && MobUtil.areAllies(shot.m_19749_(), target))) continue;
            // Terrain between the impact and the target blocks the area damage.
            if (level.m_45547_(new ClipContext(shot.m_20182_(), closestPoint(shot.m_20182_(), target.m_20191_()),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shot)).m_6662_() != HitResult.Type.MISS) continue;
            // The caster is null for shots whose owner is not a LivingEntity, and the damage,
            // ignite and stun calls receive it as given.
            LivingEntity caster = shot.m_19749_() instanceof LivingEntity owner ? owner : null;
            GeomancyCastContext cast = GeomancyCastContext.read(data);
            // Health and absorption are captured before the hit so that retaliation can be
            // recorded from the amount actually lost.
            float healthBefore = target.m_21223_();
            float absorptionBefore = target.m_6103_();
            // Shots with a geomancy cast context route damage through GeomancyDamage with the
            // shot's data; others go through AxisVolcanoDamage.
            boolean accepted = cast == null
                    ? AxisVolcanoDamage.hurt(target, level.m_269111_().m_269036_(shot, shot.m_19749_()), damage, caster)
                    : GeomancyDamage.hurt(target, level.m_269111_()
                            .m_269036_(shot, shot.m_19749_()), damage, cast, data);
            if (accepted) {
                AxisEruptionService.recordProjectileRetaliation(shot, target, healthBefore, absorptionBefore);
                AxisEruptionService.refreshFromProjectile(shot);
                // Splash hits also trigger the owner's enchantment effects.
                if (shot.m_19749_() instanceof LivingEntity owner) {
                    EnchantmentHelper.m_44823_(target, owner);
                    EnchantmentHelper.m_44896_(owner, target);
                }
                if (shot.getFlaming() > 0) {
                    // The ignition length is 5 per flaming level. It uses the cast's magic
                    // multiplier and schools when a cast context exists, and NaN with the shot's
                    // own schools when it does not.
                    AxisVolcanoDamage.ignite(target, caster, 5 * shot.getFlaming(),
                            cast == null ? Double.NaN : cast.magicMultiplier(),
                            cast == null ? SpellSchoolCarriers.data(shot) : cast.schools());
                }
                // Upgraded shots stun for 40, unless the cast replaces its own stun or
                // SageStunPolicy forbids projectile stuns for this caster and cast.
                if (shot.isUpgraded()
                        && (cast == null || !cast.replacesOwnStun())
                        && SageStunPolicy.allowsProjectileStun(caster instanceof SageEntity, cast)) {
                    SageStunPolicy.apply(caster, target, 40);
                }
            }
        }
    }

    public static void effect(Pyroclast shot, int kind, Vec3 normal) {
        if (!(shot.m_9236_() instanceof ServerLevel level)) return;
        // The ground-shell flag and the shot's current position and velocity are sent with the
        // packet.
        effect(level, shot.m_20148_(), ((AxisPyroclastCarrier) shot).axis$getRole(), kind,
                shot.getPersistentData().m_128471_("AxisGroundShell"), shot.m_20182_(), normal, shot.m_20184_());
    }

    // Sends the volcano effect packet to players near the position.
    public static void effect(ServerLevel level, UUID id, AxisCombatData.ProjectileRole role,
                              int kind, boolean groundShell, Vec3 position, Vec3 normal, Vec3 velocity) {
        // The packet carries the dimension, the projectile's UUID, the current game time and the
        // role id, along with the kind and the vectors.
        PacketVolcanoEffect packet = new PacketVolcanoEffect(
                level.m_46472_().m_135782_(), id, level.m_46467_(), role.id(), kind,
                groundShell, position, normal, velocity);
        // Only players within 96 blocks in the same dimension receive the effect.
        ModNetwork.INSTANCE.send(PacketDistributor.NEAR.with(
                        () -> new PacketDistributor.TargetPoint(
                                position.f_82479_, position.f_82480_, position.f_82481_,
                                96.0, level.m_46472_())), packet);
    }

    public static void fragments(ServerLevel level, Vec3 position, int count) {
        // Three block-particle bursts of different block states are spawned at the position. The
        // second and third use half the count with integer division, so a count of 5 gives 2 each.
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_152490_.m_49966_()), position.f_82479_, position.f_82480_, position.f_82481_,
                count, 0.18, 0.18, 0.18, 0.12);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_152497_.m_49966_()), position.f_82479_, position.f_82480_, position.f_82481_,
                count / 2, 0.12, 0.12, 0.12, 0.08);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_152550_.m_49966_()), position.f_82479_, position.f_82480_, position.f_82481_,
                count / 2, 0.12, 0.12, 0.12, 0.08);
    }
}
