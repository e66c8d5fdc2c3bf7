/*
 * A meteor projectile that flies without gravity, can steer onto a living target, and on its first
 * hit deals direct and splash damage, then tells nearby clients about the impact and removes
 * itself. Callers set it up after construction with configure and configureCombat, and optionally
 * formationLaunch or enableAutoAcquisition. Each server tick first checks the lifetime, then
 * applies the formation speed ramp, then runs guide, which keeps or drops a target lock by UUID
 * and turns the velocity toward that target. An impact runs m_6532_ once, guarded by the impacted
 * flag. Spawn data and NBT carry the tier, birth tick, speed and combat values across the network
 * and across saves.
 */
package com.renvivel.goeticlegacy.common.entity.meteor;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.projectiles.SpellHurtingProjectile;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.spell.MeteorSounds;
import com.renvivel.goeticlegacy.config.MeteorConfig;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.meteor.PacketMeteorImpact;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

/**
 * A gravity-free spell projectile that can home onto a target and detonates on impact,
 * optionally splashing nearby entities.
 */
public final class MeteorEntity extends SpellHurtingProjectile implements IEntityAdditionalSpawnData {
    /**
     * Game time at construction; age is current game time minus this, and it is used both for
     * expiry and for the speed ramp.
     */
    private long born;
    /**
     * Base hit damage; getExtraDamage() is added to it for both direct and splash hits.
     */
    private float damage = 6.0F;
    /**
     * Maximum age in ticks. configureCombat adds to the current value, so calling configure after
     * it would overwrite that bonus.
     */
    private int lifetime = 40;
    private boolean impacted;
    private int tier, burning, stunTicks;
    private double splashRadius, splashRatio;
    private UUID targetId;
    /**
     * Consecutive ticks the locked target has been hidden behind blocks; reset to zero whenever a
     * clear ray reaches it.
     */
    private int targetOcclusionTicks;
    private boolean autoAcquire;
    /**
     * Zero means no formation ramp; any positive value makes each tick rescale the velocity toward
     * this speed.
     */
    private double formationCruiseSpeed;

    private static final int HOMING_OCCLUSION_GRACE_TICKS = 3;
    private static final int MAX_LINE_OF_SIGHT_CANDIDATES = 3;

    /**
     * Clamps a negative speed to 0 and starts at 18% of cruise speed along the current heading, so
     * speed 2.0 gives an initial velocity length of 0.36.
     */
    public void formationLaunch(double speed) {
        formationCruiseSpeed = Math.max(0, speed);
        m_20256_(m_20184_().m_82541_().m_82490_(formationCruiseSpeed * .18));
    }

    public int visualTier() { return tier; }

    public void setStunTicks(int ticks) { stunTicks = Math.max(0, Math.min(200, ticks)); }

    public void configureCombat(int tier, double radius, int burning, int duration,
            LivingEntity target) {
        this.tier = Math.max(0, Math.min(2, tier));
        splashRadius = Math.max(0, Math.min(8.0, radius));
        splashRatio = MeteorConfig.SPLASH_RATIO.get();
        this.burning = Math.min(30, burning);
        lifetime = Math.min(200, lifetime + Math.min(16, duration) * 10);
        targetId = target != null && target.m_6084_() && m_5603_(target)
                ? target.m_20148_() : null;
    }

    /** Overrides the lifetime, clamped to 1..200 ticks. */
    public void configureDebugLifetime(int ticks) { lifetime = Math.max(1, Math.min(200, ticks)); }

    /**
     * Turns on in-flight seeking; an immediate lookup from the caster's eye and look vector runs
     * only when no target was already set.
     */
    public void enableAutoAcquisition(Vec3 eye, Vec3 look, int range) {
        autoAcquire = true;
        if (targetId == null) {
            LivingEntity target = findTarget(eye, look, range,
                    MeteorConfig.AIM_ASSIST_ANGLE.get());
            if (target != null) targetId = target.m_20148_();
        }
    }

    /**
     * Returns the best-scored living entity in a cone that also has an unblocked ray from origin,
     * or null. The search box spans the ray, padded by range·sin(angle)+1.5; for range 16 and
     * half-angle 30° that is 9.5 blocks, with a minimum alignment cosine of about 0.866. A
     * zero-length direction or non-positive angle returns null.
     */
    private LivingEntity findTarget(Vec3 origin, Vec3 direction, double range,
            double halfAngleDegrees) {
        if (direction.m_82556_() < 1.0E-8 || halfAngleDegrees <= 0) return null;
        Vec3 forward = direction.m_82541_();
        double angle = Math.toRadians(halfAngleDegrees);
        double rayRadius = range * Math.sin(angle) + 1.5;
        double minAlignment = Math.cos(angle);
        AABB search = new AABB(origin, origin.m_82549_(forward.m_82490_(range))).m_82400_(rayRadius);

        // Lower scores rank higher. Slots start at positive infinity, so an entity scoring
        // infinity is never inserted.
        LivingEntity[] candidates = new LivingEntity[MAX_LINE_OF_SIGHT_CANDIDATES];
        double[] scores = new double[MAX_LINE_OF_SIGHT_CANDIDATES];
        Arrays.fill(scores, Double.POSITIVE_INFINITY);
        for (LivingEntity entity : m_9236_().m_6443_(LivingEntity.class, search,
                live -> live.m_6084_() && m_5603_(live))) {
            double score = MeteorGeometry.targetScore(origin, forward,
                    entity.m_20191_().m_82399_(), range, minAlignment);
            // Insertion into a sorted top-three list: the first slot with a worse score is taken,
            // later entries shift down one place, and the last entry drops off.
            for (int index = 0; index < candidates.length; index++) {
                if (score >= scores[index]) continue;
                for (int move = candidates.length - 1; move > index; move--) {
                    candidates[move] = candidates[move - 1];
                    scores[move] = scores[move - 1];
                }
                candidates[index] = entity;
                scores[index] = score;
                break;
            }
        }

        // Only these three best candidates get the costly block ray test; a null slot means fewer
        // were found.
        for (LivingEntity candidate : candidates) {
            if (candidate == null) break;
            if (m_9236_().m_45547_(new ClipContext(origin, candidate.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .m_6662_() == HitResult.Type.MISS) {
                return candidate;
            }
        }

        // If every nearby potential was blocked, never pick something behind cover.
        return null;
    }

    /**
     * Runs on the server only and may change the velocity.
     */
    private void guide() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (targetId == null && autoAcquire) {
            int interval = MeteorConfig.FLIGHT_SEEK_INTERVAL.get();
            // Adding the entity id to game time staggers seeking, so meteors with different ids do
            // not all search on the same tick; a higher tier widens the search cone.
            if (Math.floorMod(level.m_46467_() + m_19879_(), interval) == 0) {
                double angle = switch (tier) { case 1 -> 30.0; case 2 -> 40.0; default -> 20.0; };
                LivingEntity target = findTarget(m_20182_(), m_20184_(),
                        MeteorConfig.FLIGHT_SEEK_RANGE.get(), angle);
                if (target != null) targetId = target.m_20148_();
            }
        }
        if (targetId == null) return;
        Entity raw = level.m_8791_(targetId);
        // The lock is dropped if the entity is gone, dead or fails m_5603_, or if its squared
        // distance exceeds 4096, which is 64 blocks.
        if (!(raw instanceof LivingEntity target) || !target.m_6084_() || !m_5603_(raw)
                || m_20280_(raw) > 4096) {
            targetId = null; return;
        }
        Vec3 aim = target.m_20191_().m_82399_();
        // A dot product of zero or less means the target is level with or behind the current
        // heading.
        if (autoAcquire && m_20184_().m_82526_(aim.m_82546_(m_20182_())) <= 0) {
            // An auto-acquired lock is dropped once the target is no longer ahead.
            targetId = null;
            return;
        }

        // A short grace window keeps the lock while the target is briefly occluded.
        if (level.m_45547_(new ClipContext(m_20182_(), aim, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
            // The lock survives three blocked ticks and is released on the fourth; steering pauses
            // while the target is hidden.
            if (++targetOcclusionTicks > HOMING_OCCLUSION_GRACE_TICKS) targetId = null;
            return;
        }
        targetOcclusionTicks = 0;

        // Maximum turn per tick by tier, which MeteorGeometry.steer receives in radians.
        double turnDegrees = switch (tier) { case 1 -> 8.0; case 2 -> 12.0; default -> 5.0; };
        m_20256_(MeteorGeometry.steer(m_20184_(), aim.m_82546_(m_20182_()),
                Math.toRadians(turnDegrees)));
        f_19812_ = true;
    }

    /**
     * The owner is never damaged. Burning and stun are applied only when the hurt call reports
     * that damage took effect.
     */
    private void damageTarget(Entity target, float amount) {
        if (amount <= 0 || target == m_19749_()) return;
        if (target.m_6469_(ModDamageTypes.meteor(m_9236_().m_9598_(), this, m_19749_()),
                amount)) {
            if (burning > 0) target.m_20254_(burning);
            if (stunTicks > 0 && target instanceof LivingEntity living) living.m_7292_(
                    new MobEffectInstance(GoetyEffects.STUNNED.get(), stunTicks, 0, false, false));
        }
    }

    /**
     * Splash damage falls off linearly from the impact point, measured to the nearest point of
     * each target's box. Radius 4, distance 1, damage 6 with no extra and ratio 0.5 gives 6 × 0.5
     * × 0.75 = 2.25. The directly hit entity is excluded so it is not damaged twice.
     */
    private void splash(Entity direct, Vec3 normal) {
        if (splashRadius <= 0 || splashRatio <= 0) return;
        // The centre is nudged 0.02 along the surface normal, so the ray checks start just off the
        // hit surface.
        Vec3 center = m_20182_().m_82549_(normal.m_82490_(.02));
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(splashRadius),
                t -> t != direct && t.m_6084_() && m_5603_(t))) {
            Vec3 closest = MeteorGeometry.closest(target.m_20191_(), center);
            double distance = closest.m_82554_(center);
            // Targets at or beyond the radius, or behind blocks, are skipped; this also rejects
            // the corners of the square search box.
            if (distance >= splashRadius || m_9236_().m_45547_(new ClipContext(center,
                    target.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            damageTarget(target, (float) ((damage + getExtraDamage()) * splashRatio
                    * (1 - distance / splashRadius)));
        }
    }

    public MeteorEntity(final EntityType<? extends MeteorEntity> type, final Level level) {
        super(type, level);
        // Gravity is turned off.
        born = level.m_46467_();
        m_20242_(true);
    }

    public void configure(final float configuredDamage) {
        damage = configuredDamage;
        lifetime = MeteorConfig.LIFETIME.get();
    }

    public long born() { return born; }

    @Override
    public void m_8119_() {
        f_36815_ = 0; f_36814_ = 0; f_36813_ = 0;
        // Expiry runs only on the server. The client copy disappears when the server removes the
        // entity.
        if (!m_9236_().f_46443_ && m_9236_().m_46467_() - born >= lifetime) {
            m_146870_(); return;
        }
        // Speed ramps quadratically over about six ticks: at age 0, t = 1/6 gives 0.18 + 0.82/36 ≈
        // 20.3% of cruise speed, and from age 5 on it holds at 100%.
        if (formationCruiseSpeed > 0) { double t = Math.min(1, Math.max(0,
                (m_9236_().m_46467_() - born + 1) / 6.0)); m_20256_(m_20184_().m_82541_().m_82490_(
                formationCruiseSpeed * (.18 + .82 * t * t))); }
        if (!m_9236_().f_46443_) guide();
        super.m_8119_();
    }
    /**
     * Hit detection runs only on the server and stops after the first impact.
     */
    @Override public void hitDetection() { if (!m_9236_().f_46443_ && !impacted) super.hitDetection(); }
    @Override public void travel() { if (!m_213877_() && !impacted) super.travel(); }
    @Override public void trailParticle() {}
    @Override protected boolean m_5931_() { return false; }
    @Override protected float m_6884_() { return 1.0F; }
    @Override public boolean m_6087_() { return false; }
    /**
     * The meteor itself cannot be hurt.
     */
    @Override public boolean m_6469_(final DamageSource source, final float amount) { return false; }

    @Override
    protected void m_6532_(final HitResult hit) {
        // The impacted flag makes this run at most once, even if further hits arrive before
        // removal.
        if (m_9236_().f_46443_ || impacted || hit.m_6662_() == HitResult.Type.MISS) return;
        impacted = true;
        Vec3 incoming = m_20184_();
        // For a block hit the normal is the hit face; otherwise it is the reversed flight
        // direction.
        Vec3 surface = hit instanceof BlockHitResult blockHit
                ? Vec3.m_82528_(blockHit.m_82434_().m_122436_()) : incoming.m_82541_().m_82490_(-1);
        Vec3 point = hit instanceof EntityHitResult entityHit
                ? MeteorGeometry.contact(entityHit.m_82443_().m_20191_(), m_20182_(), incoming)
                : hit.m_82450_();
        // The position moves to the contact point before splash runs, so splash is centred on the
        // impact.
        m_146884_(point);
        splash(hit instanceof EntityHitResult entityHit ? entityHit.m_82443_() : null, surface);
        if (hit instanceof EntityHitResult entityHit) damageTarget(entityHit.m_82443_(), damage + getExtraDamage());

        // Players within 128 blocks in the same dimension receive the impact details for client
        // effects.
        ModNetwork.INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                m_20185_(), m_20186_(), m_20189_(), 128.0, m_9236_().m_46472_())),
                new PacketMeteorImpact(m_9236_().m_46472_().m_135782_(), m_20148_(),
                m_9236_().m_46467_(), point, surface, incoming,
                hit instanceof BlockHitResult, tier));
        MeteorSounds.playImpact(m_9236_(), point);
        m_146870_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(final FriendlyByteBuf buffer) {
        // The field order here must match readSpawnData exactly.
        buffer.writeByte(tier);
        buffer.writeLong(born);
        buffer.writeDouble(m_20184_().f_82479_); buffer.writeDouble(m_20184_().f_82480_);
        buffer.writeDouble(m_20184_().f_82481_); buffer.writeDouble(formationCruiseSpeed);
    }

    @Override
    public void readSpawnData(final FriendlyByteBuf buffer) {
        // Values from the buffer are clamped again, matching the server-side ranges.
        tier = Math.max(0, Math.min(2, buffer.readUnsignedByte()));
        born = buffer.readLong();
        m_20334_(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        formationCruiseSpeed = Math.max(0, buffer.readDouble());
    }

    @Override
    public void m_7380_(final CompoundTag compound) {
        compound.m_128347_("FormationCruiseSpeed", formationCruiseSpeed);
        compound.m_128405_("MeteorTier", tier);
        compound.m_128405_("MeteorBurning", burning);
        compound.m_128405_("MeteorStun", stunTicks);
        compound.m_128347_("MeteorRadius", splashRadius);
        compound.m_128347_("MeteorRatio", splashRatio);
        if (targetId != null) compound.m_128362_("MeteorTarget", targetId);
        compound.m_128379_("MeteorAutoAcquire", autoAcquire);
        compound.m_128405_("MeteorTargetOcclusionTicks", targetOcclusionTicks);
        // The meteor's own fields are written both before and after the superclass save.
        super.m_7380_(compound);
        compound.m_128356_("MeteorBorn", born);
        compound.m_128350_("MeteorDamage", damage);
        compound.m_128405_("MeteorLife", lifetime);
    }

    @Override
    public void m_7378_(final CompoundTag compound) {
        super.m_7378_(compound);
        formationCruiseSpeed = Math.max(0, compound.m_128459_("FormationCruiseSpeed"));
        tier = Math.max(0, Math.min(2, compound.m_128451_("MeteorTier")));
        burning = Math.max(0, Math.min(30, compound.m_128451_("MeteorBurning")));
        stunTicks = Math.max(0, Math.min(200, compound.m_128451_("MeteorStun")));
        splashRadius = Math.max(0, Math.min(8.0, compound.m_128459_("MeteorRadius")));
        splashRatio = Math.max(0, Math.min(1.0, compound.m_128459_("MeteorRatio")));
        // Missing keys read as zero or false, so an older save without these fields gives no
        // splash, no stun and no lock.
        targetId = compound.m_128403_("MeteorTarget")
                ? compound.m_128342_("MeteorTarget") : null;
        autoAcquire = compound.m_128471_("MeteorAutoAcquire");
        targetOcclusionTicks = Math.max(0, Math.min(
                HOMING_OCCLUSION_GRACE_TICKS,
                compound.m_128451_("MeteorTargetOcclusionTicks")));
        // Without a stored birth tick, the constructor's current game time is kept, so the
        // lifetime restarts from loading.
        if (compound.m_128441_("MeteorBorn")) born = compound.m_128454_("MeteorBorn");
        damage = Math.max(0.0f, compound.m_128457_("MeteorDamage"));
        // A missing MeteorLife reads as 0 and is raised to 1, so such a meteor expires almost at
        // once.
        lifetime = Math.max(1, Math.min(200, compound.m_128451_("MeteorLife")));
    }
}
