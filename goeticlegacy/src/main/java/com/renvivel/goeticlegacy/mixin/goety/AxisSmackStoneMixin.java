/*
 * Extends the geomancy smack stone so that a stone tagged with AxisSplitRemaining bursts into
 * three child stones when it hits. Each child carries one split fewer, a later generation, its own
 * seed and an expiry tick. The generation is kept both as a synced entity value and in persistent
 * data, and the tick hook copies it back from persistent data. The tick hook also removes stones
 * once their AxisExpires tick is reached. The hit-test override keeps tagged stones off the owner,
 * its allies and the entity the parent stone just struck, and hurt calls on the entity-hit path
 * are rerouted so tagged stones cut the victim's invulnerability time.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.SmackStone;
import com.Polarice3.Goety.common.entities.projectiles.SpellThrowableProjectile;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisEffectEvent;
import com.renvivel.goeticlegacy.common.axis.AxisSmackStoneService;
import com.renvivel.goeticlegacy.common.axis.AxisStoneCarrier;
import com.renvivel.goeticlegacy.common.axis.AxisVolcanoProjectiles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Splits smack stones into child stones, driven by {@code AxisSplitRemaining}
 * persistent data, and shortens the target's invulnerability after a hit.
 */
@Pseudo
@Mixin(targets = "com.Polarice3.Goety.common.entities.projectiles.SmackStone", remap = false)
public abstract class AxisSmackStoneMixin extends SpellThrowableProjectile implements AxisStoneCarrier {
    /**
     * Synced generation value, registered against the smack stone class; -1 means no generation
     * has been assigned yet.
     */
    @Unique
    private static final EntityDataAccessor<Integer> AXIS_GENERATION = SynchedEntityData.m_135353_(SmackStone.class, EntityDataSerializers.f_135028_);
    /**
     * Scales child lifetimes in ticks: 32 becomes 80 for the first split and 24 becomes 60 for the
     * second.
     */
    @Unique
    private static final double AXIS_CHILD_LIFETIME_FACTOR = 2.5;

    protected AxisSmackStoneMixin(EntityType<? extends SpellThrowableProjectile> type, Level level) {
        super((EntityType) type, level);
    }

    @Inject(method = {"defineSynchedData", "m_8097_"}, at = @At("TAIL"), remap = false, require = 0)
    private void axis$defineGeneration(CallbackInfo ci) {
        // Starts at -1, the marker the tick hook checks before restoring the generation from
        // persistent data.
        this.f_19804_.m_135372_(AXIS_GENERATION, -1);
    }

    @Override
    public int axis$getGeneration() {
        return this.f_19804_.m_135370_(AXIS_GENERATION);
    }

    @Override
    public void axis$setGeneration(int generation) {
        // Writes both stores: the synced value and the persistent tag, which the tick hook and the
        // split logic read back.
        this.f_19804_.m_135381_(AXIS_GENERATION, generation);
        this.getPersistentData().m_128405_("AxisGeneration", generation);
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Only stones carrying AxisExpires, which the Axis cast and splits set, skip the owner,
        // its allies and the AxisExcluded entity; other stones keep the parent's rule.
        if (this.getPersistentData().m_128441_("AxisExpires")) {
            if (entity == this.getOwner() || this.getOwner() != null && MobUtil.areAllies(this.getOwner(), entity)) {
                return false;
            }
            // AxisExcluded holds the entity the parent stone struck, so its children do not hit it
            // again straight away.
            if (this.getPersistentData().m_128403_("AxisExcluded") && entity.m_20148_().equals(this.getPersistentData().m_128342_("AxisExcluded"))) {
                return false;
            }
        }
        return super.m_5603_(entity);
    }

    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void axis$expire(CallbackInfo ci) {
        // Server side only: while the synced generation is still the -1 default, the stored one is
        // copied back in.
        if (!this.m_9236_().f_46443_ && this.axis$getGeneration() < 0 && this.getPersistentData().m_128441_("AxisGeneration")) {
            this.axis$setGeneration(this.getPersistentData().m_128451_("AxisGeneration"));
        }
        // Once world time reaches AxisExpires the stone is discarded and the rest of its tick is
        // cancelled, so an expired stone does no further work.
        if (!this.m_9236_().f_46443_ && this.getPersistentData().m_128441_("AxisExpires") && this.m_9236_().m_46467_() >= this.getPersistentData().m_128454_("AxisExpires")) {
            this.m_146870_();
            ci.cancel();
        }
    }

    @Inject(method = {"onHit", "m_6532_"}, at = @At("RETURN"), remap = false, require = 0)
    private void axis$split(HitResult hit, CallbackInfo ci) {
        CompoundTag data = this.getPersistentData();
        // Runs on the server only, for stones tagged with AxisSplitRemaining that still have an
        // owner, since the children are created for that owner.
        if (this.m_9236_().f_46443_ || !data.m_128441_("AxisSplitRemaining") || this.getOwner() == null) {
            return;
        }
        int remaining = data.m_128451_("AxisSplitRemaining");
        int generation = data.m_128451_("AxisGeneration");
        // Unit travel direction; a near-zero velocity (squared length under 1e-6) falls back to +Z
        // so the cone below still has an axis.
        Vec3 impact = this.m_20184_().m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : this.m_20184_().m_82541_();
        Vec3 origin = hit.m_82450_();
        Vec3 normal = Vec3.f_82478_;
        // On a block hit the direction is mirrored off the struck face with v − 2(v·n)n and the
        // spawn point is moved 0.15 blocks out of the face; entity hits keep the raw direction and
        // a zero normal.
        if (hit instanceof BlockHitResult blockHit) {
            normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            impact = impact.m_82546_(normal.m_82490_(2.0 * impact.m_82526_(normal)));
            origin = origin.m_82549_(normal.m_82490_(0.15));
        }
        // Impact effect for every hit; child stones follow below while splits remain.
        if (this.m_9236_() instanceof ServerLevel burstLevel) {
            // Generation 0 stones use the SHELL role and all later ones use SHELL2; block hits
            // pass 2 to the effect and other hits pass 3.
            AxisCombatData.ProjectileRole role = generation == 0
                    ? AxisCombatData.ProjectileRole.SHELL : AxisCombatData.ProjectileRole.SHELL2;
            AxisVolcanoProjectiles.effect(burstLevel, this.m_20148_(), role,
                    hit instanceof BlockHitResult ? 2 : 3, false, origin, normal, this.m_20184_());
        }
        if (remaining <= 0) {
            return;
        }
        // Cleared before any child exists, so a further hit on this stone only plays the impact
        // effect and cannot split again.
        data.m_128405_("AxisSplitRemaining", 0);
        int childGeneration = generation + 1;
        // The two factors multiply to 0.25: a 10-damage mother gives 4.75-damage children and
        // 2.5-damage grandchildren.
        float childDamage = ((SmackStone) (Object) this).getDamage() * (generation == 0 ? 0.475F : 0.5263158F);
        // Seeded from AxisSeed and this stone's UUID, so the split pattern repeats for a given
        // stone; each child draws its own seed from this sequence.
        RandomSource random = RandomSource.m_216335_(data.m_128454_("AxisSeed") ^ this.m_20148_().getLeastSignificantBits());
        List<Vec3> velocities = new ArrayList<>(3);
        List<AxisCombatData.EntityRef> children = new ArrayList<>(3);
        for (int index = 0; index < 3; ++index) {
            SmackStone child = new SmackStone(this.getOwner(), this.m_9236_());
            child.m_146884_(origin);
            child.setDamage(childDamage);
            child.setFiery(((SmackStone) (Object) this).getFiery());
            CompoundTag childData = child.getPersistentData();
            if (data.m_128403_("AxisCastId")) {
                childData.m_128362_("AxisCastId", data.m_128342_("AxisCastId"));
            }
            childData.m_128405_("AxisGeneration", childGeneration);
            ((AxisStoneCarrier) child).axis$setGeneration(childGeneration);
            // Children carry one split fewer: a mother starting at 2 gives children with 1 and
            // grandchildren with 0, and the grandchildren only play the impact effect.
            childData.m_128405_("AxisSplitRemaining", remaining - 1);
            childData.m_128356_("AxisSeed", random.m_188505_());
            // Expiry is counted from the current tick: 80 ticks for first-split children and 60
            // for second-split children.
            childData.m_128356_("AxisExpires", this.m_9236_().m_46467_()
                    + (long) ((childGeneration == 1 ? 32 : 24) * AXIS_CHILD_LIFETIME_FACTOR));
            if (hit instanceof EntityHitResult entityHit) {
                childData.m_128362_("AxisExcluded", entityHit.m_82443_().m_20148_());
            }
            // 28–52° cone around the impact direction for the first split, 38–68° for the second.
            Vec3 velocity = cone(impact, random, childGeneration == 1 ? 28.0 : 38.0, childGeneration == 1 ? 52.0 : 68.0);
            // A direction that points into the struck face, or less than 0.1 out of it, has its
            // normal component raised to exactly 0.1 before it is renormalised, so the child
            // leaves the surface.
            if (normal != Vec3.f_82478_ && velocity.m_82526_(normal) < 0.1) {
                velocity = velocity.m_82549_(normal.m_82490_(0.1 - velocity.m_82526_(normal))).m_82541_();
            }
            // Children get 82% (first split) or 95% (second split) of the parent's speed, never
            // below 0.5; for example 0.4 × 0.82 = 0.33 is raised to 0.5.
            float speed = (float) Math.max(0.5, this.m_20184_().m_82553_() * (childGeneration == 1 ? 0.82 : 0.95));
            child.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, speed, 0.0F);
            // Only children the level accepted are recorded and registered with the service, and
            // the split record is sent only if at least one of them spawned.
            if (this.m_9236_().m_7967_(child)) {
                velocities.add(velocity);
                children.add(AxisSmackStoneService.ref(child));
                AxisSmackStoneService.spawned(child, this.m_20148_());
            }
        }
        if (!children.isEmpty()) {
            AxisSmackStoneService.split((SmackStone) (Object) this, childGeneration, origin, velocities, children);
        }
        // The STONE_SPLIT event is sent even when no child spawned, carrying the spawn point and
        // the direction after reflection.
        if (m_9236_() instanceof ServerLevel serverLevel) {
            AxisEffectEvent.emit(serverLevel, AxisEffectEvent.Kind.STONE_SPLIT, m_20148_(),
                    childGeneration, List.of(origin, impact));
        }
    }

    // Scales down the target's invulnerability time after a successful stone hit.
    @Redirect(method = {"onHitEntity", "m_5790_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"), remap = false, require = 0)
    private boolean axis$shortenInvulnerability(Entity entity, DamageSource source, float amount) {
        return axis$hurtAndShortenInvulnerability(entity, source, amount);
    }

    /**
     * Same redirect for the other name the hurt call may have at this call site; both redirects
     * lead to the shared helper.
     */
    @Redirect(method = {"onHitEntity", "m_5790_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;m_6469_(Lnet/minecraft/world/damagesource/DamageSource;F)Z"), remap = false, require = 0)
    private boolean axis$shortenInvulnerabilitySrg(Entity entity, DamageSource source, float amount) {
        return axis$hurtAndShortenInvulnerability(entity, source, amount);
    }

    /**
     * Makes the real hurt call first. The invulnerability value is scaled and truncated only when
     * that call succeeded on a living entity and this stone has AxisGeneration; with a multiplier
     * of 0.5, 20 becomes 10. The original result is returned unchanged.
     */
    private boolean axis$hurtAndShortenInvulnerability(Entity entity, DamageSource source, float amount) {
        boolean hurt = entity.m_6469_(source, amount);
        if (hurt && this.getPersistentData().m_128441_("AxisGeneration") && entity instanceof LivingEntity living) {
            living.f_19802_ = (int) (living.f_19802_ * Config.AXIS_MUNDI.smackStoneInvulMultiplier.get());
        }
        return hurt;
    }

    /**
     * Returns a random unit vector whose angle to the axis lies between minDegrees and maxDegrees,
     * at a uniform random azimuth. The helper switches to +X when the axis is near vertical, so
     * the two perpendicular vectors stay well defined. With 28 to 52 degrees and a draw of 0.5,
     * the angle is 40 degrees.
     */
    private static Vec3 cone(Vec3 axis, RandomSource random, double minDegrees, double maxDegrees) {
        Vec3 helper = Math.abs(axis.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 tangent = axis.m_82537_(helper).m_82541_();
        Vec3 bitangent = axis.m_82537_(tangent).m_82541_();
        double angle = Math.toRadians(minDegrees + random.m_188500_() * (maxDegrees - minDegrees));
        double azimuth = random.m_188500_() * Math.PI * 2.0;
        return axis.m_82490_(Math.cos(angle))
                .m_82549_(tangent.m_82490_(Math.sin(angle) * Math.cos(azimuth)))
                .m_82549_(bitangent.m_82490_(Math.sin(angle) * Math.sin(azimuth)))
                .m_82541_();
    }
}
