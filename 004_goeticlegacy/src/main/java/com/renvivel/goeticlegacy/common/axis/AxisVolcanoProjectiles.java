/*
 * Drives the server-side life of the volcano projectiles: a shell carries a role in its persistent
 * NBT, and that role selects one of three terminal behaviours (vanilla, split into four children,
 * or area explosion). Per-tick callers use shouldFinish, the accelerate and steer helpers and
 * missileTarget to move shots. Then finish runs the terminal behaviour once, guarded by
 * AxisVolcanoCycle.claimTerminal, and discards the shot. Children inherit owner, stats and
 * selected NBT keys from their parent through childData. Visuals are not spawned here; finish and
 * effect send a PacketVolcanoEffect to nearby players instead.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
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
    public static final String FIXED_TARGET = "AxisFixedTarget";

    public enum Terminal { VANILLA, SPLIT, EXPLODE }
    private AxisVolcanoProjectiles() {}

    /**
     * The switch covers every role, so adding a ProjectileRole constant without a case here fails
     * to compile rather than silently defaulting.
     */
    public static Terminal terminal(AxisCombatData.ProjectileRole role) {
        return switch (role) {
            case NONE -> Terminal.VANILLA;
            case SHELL -> Terminal.SPLIT;
            case SHELL2, MISSILE -> Terminal.EXPLODE;
        };
    }

    /**
     * Takes the current game time and the shot's vertical velocity so callers decide per tick; it
     * relies on AxisExpires and AxisBorn having been written into the shot's NBT when it was
     * armed.
     */
    public static boolean shouldFinish(
            AxisCombatData.ProjectileRole role,
            CompoundTag data,
            long now,
            double verticalVelocity) {
        if (role == AxisCombatData.ProjectileRole.NONE) return false;
        // Finish on expiry; an airborne shell also finishes once it stops rising.
        return now >= data.m_128454_("AxisExpires")
                || (role == AxisCombatData.ProjectileRole.SHELL
                && !data.m_128471_("AxisGroundShell")
                && now > data.m_128454_("AxisBorn") + 2L
                && verticalVelocity <= 0.0);
    }

    /** Impact point, nudged slightly off the struck block face. */
    public static Vec3 impactPosition(HitResult hit) {
        // Adds 0.05 along the struck face's normal, so a hit on a top face at y=64.0 yields
        // y=64.05, keeping spawned children or effects out of the block; entity hits use the raw
        // location.
        return hit instanceof BlockHitResult block
                ? hit.m_82450_().m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_())
                .m_82490_(0.05))
                : hit.m_82450_();
    }

    /**
     * SHELL deals no direct damage because its payload is the split; SHELL2 children scale base by
     * the CHILD_DAMAGE config; NONE and MISSILE pass base through unchanged.
     */
    public static float damage(AxisCombatData.ProjectileRole role, float base) {
        return role == AxisCombatData.ProjectileRole.SHELL ? 0.0F : base
                * (role == AxisCombatData.ProjectileRole.SHELL2
                ? configured(() -> VolcanoConfig.CHILD_DAMAGE) : 1.0F);
    }

    /**
     * Falls back to the spec's default value while the common config is not loaded, so this can be
     * called during early startup without reading an unloaded value.
     */
    private static float configured(Supplier<ForgeConfigSpec.DoubleValue> field) {
        var spec = Config.COMMON_SPEC;
        var value = field.get();
        return (spec.isLoaded() ? value.get() : value.getDefault()).floatValue();
    }

    public static int childCount(AxisCombatData.ProjectileRole role) {
        return terminal(role) == Terminal.SPLIT ? 4 : 0;
    }

    /**
     * Builds only the NBT a child needs: turret and generation UUIDs and the damage multiplier
     * when present, plus a fresh 100-tick lifetime starting at now. Other parent keys, including
     * the parent's own expiry, are deliberately not copied.
     */
    public static CompoundTag childData(CompoundTag parent, long now) {
        var data = new CompoundTag();
        for (var key : new String[]{"AxisTurret", "AxisGeneration"})
            if (parent.m_128403_(key)) data.m_128362_(key, parent.m_128342_(key));

        if (parent.m_128441_(DAMAGE_MULTIPLIER))
            data.m_128350_(DAMAGE_MULTIPLIER, parent.m_128457_(DAMAGE_MULTIPLIER));
        data.m_128356_("AxisBorn", now);
        data.m_128356_("AxisExpires", now + 100L);
        return data;
    }

    public static float radius(AxisCombatData.ProjectileRole role, float base) {
        return base * (role == AxisCombatData.ProjectileRole.SHELL2
                ? configured(() -> VolcanoConfig.CHILD_RADIUS) : 1.0F);
    }

    /**
     * Clamps each coordinate of origin into the box; for origin (0,5,0) and box (1..2, 0..3,
     * -1..1) the result is (1,3,0), the nearest box point.
     */
    public static Vec3 closestPoint(Vec3 origin, AABB bounds) {
        return new Vec3(Math.max(bounds.f_82288_, Math.min(bounds.f_82291_, origin.f_82479_)),
                Math.max(bounds.f_82289_, Math.min(bounds.f_82292_, origin.f_82480_)),
                Math.max(bounds.f_82290_, Math.min(bounds.f_82293_, origin.f_82481_)));
    }

    /**
     * A negative radius always returns false.
     */
    public static boolean withinRadius(Vec3 origin, AABB bounds, double radius) {
        // Sphere-box overlap test; a zero radius still matches a box containing the origin.
        return radius >= 0.0 && origin.m_82557_(closestPoint(origin, bounds)) <= radius * radius;
    }

    /**
     * Spreads the four children 90 degrees apart starting at phase. Example: phase 0, child 1,
     * outward 0.2 adds 0.2 to z only. The vertical component is forced to at most -0.25, so an
     * incoming y of 0.1 becomes -0.25 and children always start downward.
     */
    public static Vec3 childVelocity(Vec3 incoming, int child, double phase, double outward) {
        if (child < 0 || child >= 4) throw new IllegalArgumentException("child outside split");
        double angle = phase + child * Math.PI / 2.0;
        return new Vec3(incoming.f_82479_ + Math.cos(angle) * outward, Math.min(-0.25, incoming.f_82480_ - 0.25),
                incoming.f_82481_ + Math.sin(angle) * outward);
    }

    /**
     * Split children start slow and speed up over their first eight ticks.
     */
    public static Vec3 accelerateChild(Vec3 velocity, long age) {
        return accelerateChild(velocity, age, false);
    }

    /**
     * Ground-scattered children skim nearly horizontally; others bend downward
     * along their heading.
     */
    public static Vec3 accelerateChild(Vec3 velocity, long age, boolean groundShell) {
        // Fraction ramps from 0 at age 1 to 1 at age 9; at age 5 it is 0.5, giving a ground-child
        // planar scale of 1.275 or an airborne speed of 1.4.
        double fraction = Math.max(0.0, Math.min(1.0, (age - 1L) / 8.0));
        if (groundShell) {
            var planar = AxisCombatGeometry.horizontal(velocity)
                    .m_82490_(0.90 + 0.75 * fraction);
            // A brief lift for the first three ticks, then a slight sink.
            return new Vec3(planar.f_82479_, age < 3L ? 0.025 : -0.04, planar.f_82481_);
        }

        // Before normalising, a -0.18 downward bias is added after age 0, so the heading curves
        // down while speed comes only from the fraction (0.85 to 1.95).
        var direction = velocity.m_82520_(0.0, age < 1L ? 0.0 : -0.18, 0.0).m_82541_();
        return direction.m_82490_(0.85 + 1.10 * fraction);
    }

    /**
     * Converts a carrier heading into a child heading that continues along the
     * supporting surface. Headings straight into the surface get a perpendicular fallback.
     */
    public static Vec3 surfaceChildVelocity(Vec3 velocity, Vec3 normal) {
        // Removes the component along the normal (projection onto the surface plane); a heading
        // straight into the surface leaves almost nothing, handled below.
        var planar = velocity.m_82546_(normal.m_82490_(velocity.m_82526_(normal)));
        if (planar.m_82556_() < 1.0E-8) {
            // Pick a basis that is not parallel to the normal.
            var axis = Math.abs(normal.f_82480_) > 0.5
                    ? new Vec3(1.0, 0.0, 0.0)
                    : new Vec3(0.0, 1.0, 0.0);
            // The cross product is perpendicular to the normal, so the fallback still lies in the
            // surface plane.
            planar = normal.m_82537_(axis);
        }
        // Small push away from the surface.
        return planar.m_82541_().m_82490_(0.9).m_82549_(normal.m_82490_(0.025));
    }

    /** Turns a missile toward a lead point on its target, with a limited turn rate. */
    public static Vec3 steerMissile(Vec3 velocity, Vec3 position, Vec3 target, Vec3 targetVelocity,
                                    long age, int slot) {
        // Lead time is scaled down near the target: at distance 20 lead is 6 ticks of target
        // velocity, below distance 1 it is 0.
        double distance = position.m_82554_(target);
        double lead = Math.min(6.0, distance / 1.25)
                * Math.max(0.0, Math.min(1.0, (distance - 1.0) / 5.0));
        // Far from the target, aim at a per-slot offset that fades with age.
        double orbit = Math.max(0.0, Math.min(1.0, (distance - 8.0) / 8.0))
                * Math.max(0.0, 1.0 - age / 55.0);
        // Slot picks one of four quadrants so several missiles fanning toward one target take
        // distinct approach paths; slots beyond 3 wrap around.
        double angle = slot * Math.PI / 2.0;
        // Example: at distance 20 and age 11, orbit is 1 times 0.8, so the aim point sits 1.6
        // blocks sideways and 0.4 up from the lead point; by age 55 or within 8 blocks the offset
        // is gone.
        var aim = target.m_82549_(targetVelocity.m_82490_(lead)).m_82520_(Math.cos(angle) * 2.0 * orbit,
                0.5 * orbit, Math.sin(angle) * 2.0 * orbit);
        var desired = aim.m_82546_(position);
        // With the aim point on top of the missile there is no direction to turn toward, so the
        // current velocity is kept.
        if (desired.m_82556_() < 1.0E-8) return velocity;

        double ramp = Math.max(0.0, Math.min(1.0, (age + 1L) / 14.0));
        // Speed grows by 0.045 per call up to 1.25, so a slow missile accelerates gradually
        // instead of snapping to full speed.
        double speedLimit = Math.min(1.25, velocity.m_82553_() + 0.045);
        double urgency = 1.0 - Math.max(0.0, Math.min(1.0, (distance - 4.0) / 12.0));
        // The turn limit grows over the first 13 ticks and with closeness: far away at full ramp
        // it is 9 degrees per tick, at 4 blocks or closer it reaches 23.
        double maxTurn = 2.0 + 7.0 * ramp + 14.0 * urgency * ramp;
        return AxisCombatGeometry.rotateTowards(velocity, desired, Math.toRadians(maxTurn))
                .m_82541_().m_82490_(speedLimit);
    }

    /**
     * Returns the stored target while it stays valid; otherwise clears it and may search for the
     * nearest valid, visible living entity within RETARGET_RANGE. Returns null when nothing
     * qualifies or a search is not yet due.
     */
    public static LivingEntity missileTarget(Pyroclast shot, ServerLevel level) {
        var data = shot.getPersistentData();
        var current = data.m_128403_("AxisTarget") ? level.m_8791_(data.m_128342_("AxisTarget")) : null;
        if (current instanceof LivingEntity living && validMissileTarget(shot, living)) return living;
        data.m_128473_("AxisTarget");

        // A fixed target is never replaced; otherwise search again at most every 4 ticks.
        if (data.m_128471_(FIXED_TARGET)) return null;
        long now = level.m_46467_();
        if (now < data.m_128454_("AxisNextTargetSearch")) return null;
        // The next search time is written before searching, so even a failed search waits four
        // ticks before retrying.
        data.m_128356_("AxisNextTargetSearch", now + 4L);

        int radius = VolcanoConfig.RETARGET_RANGE.get();
        var found = level.m_6443_(LivingEntity.class, shot.m_20191_().m_82400_(radius),
                candidate -> validMissileTarget(shot, candidate)
                        && shot.m_20280_(candidate) <= radius * radius
                        && AxisCombatGeometry.visible(level, shot, shot.m_20182_(), candidate.m_20191_().m_82399_()))
                .stream().min(Comparator.comparingDouble(shot::m_20280_)).orElse(null);
        if (found != null) {
            data.m_128362_("AxisTarget", found.m_20148_());
            // AxisTurnAt records when the lock changed, for callers that time turning from
            // acquisition.
            data.m_128356_("AxisTurnAt", now);
        }
        return found;
    }

    /**
     * Excludes dead or removed entities, the shot's owner, creative or spectator players, the
     * owner's allies, and the turret UUID the shot came from.
     */
    private static boolean validMissileTarget(Pyroclast shot, LivingEntity target) {
        return target.m_6084_() && !target.m_213877_() && target != shot.m_19749_()
                && EntitySelector.f_20406_.test(target)
                && (shot.m_19749_() == null || !MobUtil.areAllies(shot.m_19749_(), target))
                && !(shot.getPersistentData().m_128403_("AxisTurret")
                && target.m_20148_().equals(shot.getPersistentData().m_128342_("AxisTurret")));
    }

    /** Finishes a shell that ended without a hit. */
    public static void finish(Pyroclast shot) {
        finish(shot, null);
    }

    /** Runs the shell's terminal behaviour at most once, then removes it. */
    public static void finish(Pyroclast shot, HitResult terminalHit) {
        // Assumes every Pyroclast carries the AxisPyroclastCarrier interface; the cast fails
        // otherwise.
        var role = ((AxisPyroclastCarrier) shot).axis$getRole();
        // Client-side calls, vanilla roles, already removed shots, and shots whose terminal was
        // already claimed all return before any effect or removal, so a second call does nothing.
        if (!(shot.m_9236_() instanceof ServerLevel level)
                || terminal(role) == Terminal.VANILLA
                || shot.m_213877_()
                || !AxisVolcanoCycle.claimTerminal(shot.getPersistentData()))
            return;

        // An expired shell without a hit only plays its effect.
        boolean naturalExpiry = terminalHit == null
                && level.m_46467_() >= shot.getPersistentData().m_128454_("AxisExpires");
        if (!naturalExpiry) {
            if (terminal(role) == Terminal.SPLIT) split(shot, level, terminalHit);
            else explode(shot, level, role);
        }
        var face = terminalHit instanceof BlockHitResult b
                ? Vec3.m_82528_(b.m_82434_().m_122436_())
                : Vec3.f_82478_;
        // Kind 4 marks timed expiry, 1 an end without hit before expiry (which still splits or
        // explodes), 2 a block hit and 3 an entity hit; the face is zero except on block hits.
        int kind = terminalHit == null
                ? (level.m_46467_() >= shot.getPersistentData().m_128454_("AxisExpires") ? 4 : 1)
                : (terminalHit.m_6662_() == HitResult.Type.BLOCK ? 2 : 3);
        effect(shot, kind, face);
        shot.m_146870_();
    }

    /**
     * One random phase is shared by all children so they stay 90 degrees apart, with each child
     * jittered by up to a quarter radian and given a random outward speed of 0.12 to 0.30.
     */
    private static void split(Pyroclast parent, ServerLevel level, HitResult hit) {
        double phase = level.f_46441_.m_188500_() * Math.PI * 2.0;
        for (int child = 0; child < childCount(((AxisPyroclastCarrier) parent).axis$getRole()); child++) {
            var branch = new Pyroclast(parent.m_20185_(), parent.m_20186_(), parent.m_20189_(), level);
            branch.m_5602_(parent.m_19749_());
            branch.setPotency(parent.getPotency());
            branch.setFlaming(parent.getFlaming());
            branch.setExplosionPower(parent.getExplosionPower());
            branch.setUpgraded(parent.isUpgraded());
            // Children are not pulled by gravity.
            branch.m_20242_(true);
            ((AxisPyroclastCarrier) branch).axis$setRole(AxisCombatData.ProjectileRole.SHELL2);
            var data = branch.getPersistentData();
            // Merging after the role is set lets the child carry the parent's turret, generation
            // and multiplier keys plus its own 100-tick lifetime.
            data.m_128391_(childData(parent.getPersistentData(), level.m_46467_()));
            // AxisParent links each child back to the shell it came from.
            data.m_128362_("AxisParent", parent.m_20148_());
            branch.m_20256_(childVelocity(parent.m_20184_(),
                    child, phase + (level.f_46441_.m_188500_() - 0.5) * 0.50,
                    0.12 + level.f_46441_.m_188500_() * 0.18));
            // In-air splits keep the childVelocity heading but rescale it to speed 0.85.
            Vec3 direction = branch.m_20184_().m_82541_().m_82490_(0.85);
            if (hit instanceof BlockHitResult block) {
                // On block hits, scatter along the struck face; top faces scatter radially.
                var normal = Vec3.m_82528_(block.m_82434_().m_122436_());
                double angle = phase + child * Math.PI / 2.0;
                // Upward-facing surfaces (normal y above 0.5) seed children in four radial
                // directions around the impact; walls and ceilings reuse the split heading,
                // flattened onto the face.
                var seed = normal.f_82480_ > 0.5
                        ? new Vec3(Math.cos(angle), 0.0, Math.sin(angle))
                        : direction;
                direction = surfaceChildVelocity(seed, normal);
                data.m_128379_("AxisGroundScatter", normal.f_82480_ > 0.5);
            }
            branch.m_20256_(direction);
            level.m_7967_(branch);
        }
    }

    /** Damages non-allied living entities in the blast radius that have a clear line to the shell. */
    private static void explode(Pyroclast shot, ServerLevel level, AxisCombatData.ProjectileRole role) {
        var data = shot.getPersistentData();
        // Explicit AxisExplodeRadius and AxisExplodeDamage entries in NBT override the role-based
        // values, and the damage multiplier then applies to either.
        float radius = data.m_128441_("AxisExplodeRadius")
                ? data.m_128457_("AxisExplodeRadius")
                : radius(role, shot.getExplosionPower());
        float base = data.m_128441_("AxisExplodeDamage")
                ? data.m_128457_("AxisExplodeDamage")
                : damage(role, configured(() -> VolcanoConfig.BASE_DAMAGE) * WandUtil.damageMultiply() + shot.getPotency());
        if (data.m_128441_(DAMAGE_MULTIPLIER)) base *= data.m_128457_(DAMAGE_MULTIPLIER);
        for (var target : level.m_45976_(LivingEntity.class, shot.m_20191_().m_82400_(radius))) {
            // The owner and dead entities are skipped before the more costly checks.
            if (target == shot.m_19749_() || !target.m_6084_()) continue;
            // Line of sight is tested from the shot to the nearest point of the target's box,
            // ignoring fluids; a MISS means no block collider lies between them.
            if (withinRadius(shot.m_20182_(), target.m_20191_(), radius)
                    && EntitySelector.f_20406_.test(target)
                    && (shot.m_19749_() == null || !MobUtil.areAllies(shot.m_19749_(), target))
                    && level.m_45547_(new ClipContext(shot.m_20182_(),
                    closestPoint(shot.m_20182_(), target.m_20191_()),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shot))
                    .m_6662_() == HitResult.Type.MISS) {
                var attacker = shot.m_19749_() instanceof LivingEntity living ? living : null;
                // The follow-up effects below run only when AxisVolcanoDamage.hurt reports the
                // damage landed.
                if (AxisVolcanoDamage.hurt(target, level.m_269111_().m_269036_(shot, shot.m_19749_()), base,
                        attacker)) {
                    AxisEruptionService.refreshFromProjectile(shot);
                    if (shot.m_19749_() instanceof LivingEntity living) {
                        EnchantmentHelper.m_44823_(target, living);
                        EnchantmentHelper.m_44896_(living, target);
                    }
                    // Burn length is five times the flaming level; a flaming level of 2 gives 10.
                    if (shot.getFlaming() > 0) AxisVolcanoDamage.ignite(target, attacker, 5 * shot.getFlaming());
                    // Upgraded shots also stun for 40 ticks at amplifier 0 with no ambient flag or
                    // particles.
                    if (shot.isUpgraded())
                        target.m_7292_(new MobEffectInstance(GoetyEffects.STUNNED.get(), 40, 0, false, false));
                }
            }
        }
    }

    /**
     * Does nothing on the client; on the server it packs the shot's UUID, role, ground flag,
     * position and velocity into the packet.
     */
    public static void effect(Pyroclast shot, int kind, Vec3 face) {
        if (shot.m_9236_() instanceof ServerLevel level)
            effect(level, shot.m_20148_(), ((AxisPyroclastCarrier) shot).axis$getRole(), kind,
                    shot.getPersistentData().m_128471_("AxisGroundShell"), shot.m_20182_(), face,
                    shot.m_20184_());
    }

    /** kind: 1 finished without a hit, 2 block impact, 3 entity impact, 4 timed expiry. */
    public static void effect(ServerLevel level, UUID projectile,
                              AxisCombatData.ProjectileRole role, int kind, boolean ground,
                              Vec3 position, Vec3 face, Vec3 velocity) {
        // The packet carries the dimension id and current game time so receivers can place and
        // order the effect.
        var packet = new PacketVolcanoEffect(level.m_46472_().m_135782_(), projectile,
                level.m_46467_(), role.id(), kind, ground, position, face, velocity);
        // Sent to players within 96 blocks of the position.
        ModNetwork.INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                position.f_82479_, position.f_82480_, position.f_82481_, 96.0, level.m_46472_())), packet);
    }

    /**
     * Spawns block-fragment particles at the given position.
     */
    public static void fragments(ServerLevel level, Vec3 origin, int radiusBlocks) {
        // Particle counts are radiusBlocks for the first block type and half of it, rounded down
        // by integer division, for the other two; radiusBlocks 5 gives 5, 2 and 2.
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152490_.m_49966_()),
                origin.f_82479_, origin.f_82480_, origin.f_82481_,
                radiusBlocks, 0.18, 0.18, 0.18, 0.12);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152497_.m_49966_()),
                origin.f_82479_, origin.f_82480_, origin.f_82481_,
                radiusBlocks / 2, 0.12, 0.12, 0.12, 0.08);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()),
                origin.f_82479_, origin.f_82480_, origin.f_82481_,
                radiusBlocks / 2, 0.12, 0.12, 0.12, 0.08);
    }
}
