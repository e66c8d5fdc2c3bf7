/*
 * A projectile that flies for a limited number of ticks, can steer towards a living target, and on
 * its first non-miss hit deals direct and splash damage, sends an impact packet and sounds, then
 * removes itself. Callers set it up through configure, configureCombat, setStunTicks,
 * enableAutoAcquisition and formationLaunch. configure resets lifetime, so it must run before
 * configureCombat, or the duration bonus is lost. Each tick, m_8119_ checks the lifetime, applies
 * the launch ramp, runs guide to pick and follow targetId, then hands over to the parent tick. The
 * spawn-data and tag methods carry the same state to clients and across saves, re-clamping every
 * value on read.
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

public final class MeteorEntity extends SpellHurtingProjectile implements IEntityAdditionalSpawnData {
    private long born;
    private float damage = 6.0F;
    private int lifetime = 40;
    private boolean impacted;
    private int tier;
    private int burning;
    private int stunTicks;
    private double splashRadius;
    private double splashRatio;
    private UUID targetId;
    private int targetOcclusionTicks;
    private boolean autoAcquire;
    private double formationCruiseSpeed;
    private static final int HOMING_OCCLUSION_GRACE_TICKS = 3;
    private static final int MAX_LINE_OF_SIGHT_CANDIDATES = 3;
    /** Starts the flight at a fraction of the cruise speed; each tick ramps it up towards the full cruise speed. */
    public void formationLaunch(double speed) {
        formationCruiseSpeed = Math.max(0.0, speed);
        // The ramp in m_8119_ overwrites this on the next tick, so the launch factor of 0.18
        // applies only to the very first step.
        m_20256_(m_20184_().m_82541_().m_82490_(formationCruiseSpeed * 0.18));
    }
    public int visualTier() { return tier; }
    public void setStunTicks(int ticks) { this.stunTicks = Math.max(0, Math.min(200, ticks)); }

    public void configureCombat(int tier, double radius, int burning, int duration, LivingEntity target) {
        // These bounds match the ones m_7378_ applies on load, so a value set here survives a save
        // unchanged.
        this.tier = Math.max(0, Math.min(2, tier));
        this.splashRadius = Math.max(0, Math.min(8, radius));
        this.splashRatio = MeteorConfig.SPLASH_RATIO.get();
        this.burning = Math.min(30, burning);
        // Adds ten ticks per duration point, taking at most 16 points, capped at 200: from 40, a
        // duration of 5 gives 90, and a duration of 20 gives 40 + 160 = 200.
        this.lifetime = Math.min(200, this.lifetime + Math.min(16, duration) * 10);
        // If the given target fails either check, targetId becomes null, so a later
        // enableAutoAcquisition call can fill it; calling enableAutoAcquisition first would have
        // its pick overwritten here.
        this.targetId = target != null && target.m_6084_() && m_5603_(target) ? target.m_20148_() : null;
    }

    public void enableAutoAcquisition(Vec3 eye, Vec3 look, int range) {
        this.autoAcquire = true;
        if (targetId == null) {
            // The cone is centred on the caster's look vector; a half-angle of zero or less makes
            // findTarget return null, so no target is picked.
            LivingEntity target = findTarget(eye, look, range, MeteorConfig.AIM_ASSIST_ANGLE.get());
            if (target != null) targetId = target.m_20148_();
        }
    }

    private LivingEntity findTarget(Vec3 origin, Vec3 direction, double range, double halfAngleDegrees) {
        // Keeps the best-scoring live candidates inside the cone and returns the first one with no block in the way.
        if (direction.m_82556_() < 1.0E-8 || halfAngleDegrees <= 0) {
            return null;
        }
        Vec3 forward = direction.m_82541_();
        double radians = Math.toRadians(halfAngleDegrees);
        // The search box is expanded beyond the cone's cross-sectional radius so targets near the cone edge are found.
        double width = range * Math.sin(radians) + 1.5;
        double minAlignment = Math.cos(radians);
        AABB search = new AABB(origin, origin.m_82549_(forward.m_82490_(range))).m_82400_(width);
        LivingEntity[] best = new LivingEntity[MAX_LINE_OF_SIGHT_CANDIDATES];
        double[] scores = new double[MAX_LINE_OF_SIGHT_CANDIDATES];
        // Starting every slot at infinity means a candidate outside the cone or out of range,
        // which scores infinity, never enters the list, because infinity is not less than
        // infinity.
        Arrays.fill(scores, Double.POSITIVE_INFINITY);
        for (LivingEntity candidate : m_9236_().m_6443_(LivingEntity.class, search, entity ->
                entity.m_6084_() && m_5603_(entity))) {
            double score = MeteorGeometry.targetScore(origin, forward, candidate.m_20191_().m_82399_(), range, minAlignment);
            for (int index = 0; index < best.length; index++) {
                // Ties go to the candidate found earlier, because a later one with an equal score
                // fails the strict comparison.
                if (score < scores[index]) {
                    // Shifts the lower-ranked entries down one slot, dropping the last one, to
                    // open slot index: an insertion sort capped at three entries.
                    for (int moved = best.length - 1; moved > index; moved--) {
                        best[moved] = best[moved - 1];
                        scores[moved] = scores[moved - 1];
                    }
                    best[index] = candidate;
                    scores[index] = score;
                    break;
                }
            }
        }
        for (LivingEntity candidate : best) {
            // Slots fill in order, so the first empty slot means no further candidates exist.
            if (candidate == null) {
                return null;
            }
            // The ray goes to the centre of the candidate's box, and only block colliders can
            // block it; fluids are ignored.
            if (m_9236_().m_45547_(new ClipContext(origin, candidate.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS) {
                return candidate;
            }
        }
        return null;
    }

    private void guide() {
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Adding m_19879_() staggers the search tick between meteors; floorMod keeps the result
        // non-negative even if the sum is negative.
        if (targetId == null && autoAcquire && Math.floorMod(server.m_46467_() + m_19879_(), MeteorConfig.FLIGHT_SEEK_INTERVAL.get()) == 0) {
            // Higher tiers search a wider cone in flight: 20°, 30° and 40° for tiers 0, 1 and 2.
            double seekDegrees = switch (tier) {
                case 2 -> 40.0;
                case 1 -> 30.0;
                default -> 20.0;
            };
            LivingEntity target = findTarget(m_20182_(), m_20184_(), MeteorConfig.FLIGHT_SEEK_RANGE.get(), seekDegrees);
            if (target != null) {
                targetId = target.m_20148_();
            }
        }
        if (targetId == null) return;
        Entity target = server.m_8791_(targetId);
        // A target that has become invalid or is too far away is dropped, and guide does nothing
        // more this tick.
        if (!(target instanceof LivingEntity living) || !living.m_6084_() || !m_5603_(target) || m_20280_(target) > 4096) {
            targetId = null;
            return;
        }
        Vec3 aim = target.m_20191_().m_82399_();
        // Only auto-acquired homing gives up on a target behind the motion vector (dot product ≤
        // 0); a target set through configureCombat is still followed.
        if (autoAcquire && m_20184_().m_82526_(aim.m_82546_(m_20182_())) <= 0.0) {
            targetId = null;
            return;
        }
        if (m_9236_().m_45547_(new ClipContext(m_20182_(), aim, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
            // While blocks are in the way, the meteor does not steer. Three occluded ticks in a
            // row are tolerated, and the target is dropped on the fourth.
            if (++targetOcclusionTicks > HOMING_OCCLUSION_GRACE_TICKS) targetId = null;
            return;
        }
        targetOcclusionTicks = 0;
        // MeteorGeometry.steer turns by at least 1° per tick and never past the remaining angle,
        // so these per-tier limits only take effect between those bounds.
        double maxTurn = switch (tier) {
            case 2 -> Math.toRadians(12.0);
            case 1 -> Math.toRadians(8.0);
            default -> Math.toRadians(5.0);
        };
        m_20256_(MeteorGeometry.steer(m_20184_(), aim.m_82546_(m_20182_()), maxTurn));
        this.f_19812_ = true;
    }

    private void damageTarget(Entity target, float amount) {
        // m_19749_() is never hurt, whether by a direct hit or by splash.
        if (amount <= 0 || target == m_19749_()) {
            return;
        }
        if (target.m_6469_(ModDamageTypes.meteor(m_9236_().m_9598_(), this, m_19749_()), amount)) {
            // Burning and stun are applied only when m_6469_ reports that the damage took effect.
            if (burning > 0) {
                target.m_20254_(burning);
            }
            if (stunTicks > 0 && target instanceof LivingEntity living) {
                living.m_7292_(new MobEffectInstance(GoetyEffects.STUNNED.get(), stunTicks, 0, false, false));
            }
        }
    }

    private void splash(Entity direct, Vec3 normal) {
        if (splashRadius <= 0 || splashRatio <= 0) {
            return;
        }
        // The origin is nudged 0.02 along the surface normal, so the line-of-sight rays below do
        // not start inside the block that was hit.
        Vec3 origin = m_20182_().m_82549_(normal.m_82490_(0.02));
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(splashRadius), entity -> entity != direct && entity.m_6084_() && m_5603_(entity))) {
            Vec3 nearest = MeteorGeometry.closest(target.m_20191_(), origin);
            // Distance is measured to the nearest point of the target's box, not to its centre, so
            // large mobs are reached sooner.
            double distance = nearest.m_82554_(origin);
            if (distance >= splashRadius) {
                continue;
            }
            BlockHitResult obstruction = m_9236_().m_45547_(new ClipContext(origin, target.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (obstruction.m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            // Damage falls off linearly: with damage 6, no extra damage, ratio 0.5, radius 4 and
            // distance 1, the target takes 6 × 0.5 × 0.75 = 2.25.
            damageTarget(target, (float) ((damage + getExtraDamage()) * splashRatio * (1.0 - distance / splashRadius)));
        }
    }

    public MeteorEntity(EntityType<? extends MeteorEntity> type, Level level) {
        super(type, level);
        this.born = level.m_46467_();
        this.m_20242_(true);
    }

    public void configure(float amount) {
        damage = amount;
        lifetime = MeteorConfig.LIFETIME.get();
    }

    public long born() {
        return born;
    }

    @Override
    public void m_8119_() {
        f_36815_ = 0.0;
        f_36814_ = 0.0;
        f_36813_ = 0.0;
        // The lifetime counts game ticks since born: born at tick 100 with a lifetime of 40, the
        // meteor is removed at tick 140.
        if (!m_9236_().f_46443_ && m_9236_().m_46467_() - born >= lifetime) {
            m_146870_();
            return;
        }
        if (formationCruiseSpeed > 0.0) {
            // At age 0, t is 1/6 and the factor is 0.18 + 0.82/36 ≈ 0.203. At age 5 and later, t
            // is 1, so the meteor moves at full cruise speed.
            double t = Math.min(1.0, Math.max(0.0, (m_9236_().m_46467_() - born + 1L) / 6.0));
            m_20256_(m_20184_().m_82541_().m_82490_(formationCruiseSpeed * (0.18 + 0.82 * t * t)));
        }
        if (!m_9236_().f_46443_) {
            // Homing only runs on the server.
            guide();
        }
        super.m_8119_();
    }

    @Override
    public void hitDetection() {
        // Once impacted is set, hit detection stops, so m_6532_ cannot run a second time before
        // removal.
        if (!m_9236_().f_46443_ && !impacted) {
            super.hitDetection();
        }
    }

    @Override
    public void travel() {
        if (!m_213877_() && !impacted) {
            super.travel();
        }
    }

    @Override
    protected boolean m_5931_() {
        return false;
    }

    @Override
    protected float m_6884_() {
        return 1.0F;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // Setting impacted first makes this block run once per meteor, even if more hits arrive in
        // the same tick.
        if (!m_9236_().f_46443_ && !impacted && hit.m_6662_() != HitResult.Type.MISS) {
            impacted = true;
            Vec3 incoming = m_20184_();
            // For block hits, the normal is the face direction. For entity hits, it is the
            // reversed unit vector of the incoming motion.
            Vec3 normal = hit instanceof BlockHitResult block ? Vec3.m_82528_(block.m_82434_().m_122436_())
                    : incoming.m_82541_().m_82490_(-1.0);
            Vec3 contact = hit instanceof EntityHitResult entityHit
                    ? MeteorGeometry.contact(entityHit.m_82443_().m_20191_(), m_20182_(), incoming) : hit.m_82450_();
            // The contact point is applied before splash, which builds its origin from m_20182_().
            // Splash also runs before the direct damage.
            m_146884_(contact);
            splash(hit instanceof EntityHitResult entityHit ? entityHit.m_82443_() : null, normal);
            if (hit instanceof EntityHitResult entityHit) {
                damageTarget(entityHit.m_82443_(), damage + getExtraDamage());
            }
            // The impact packet goes to players within 128 blocks of the contact point in the same
            // dimension, with tier, motion and a block-or-entity flag for the client effect.
            ModNetwork.INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(m_20185_(),
                    m_20186_(), m_20189_(), 128.0, m_9236_().m_46472_())),
                    new PacketMeteorImpact(m_9236_().m_46472_().m_135782_(), m_20148_(), m_9236_().m_46467_(),
                    contact, normal, incoming, hit instanceof BlockHitResult, tier));
            MeteorSounds.playImpact(m_9236_(), contact);
            m_146870_();
        }
    }

    public void trailParticle() {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // readSpawnData must read these fields in exactly this order and with these widths: a
        // byte, a long, four doubles.
        buffer.writeByte(tier);
        buffer.writeLong(born);
        buffer.writeDouble(m_20184_().f_82479_);
        buffer.writeDouble(m_20184_().f_82480_);
        buffer.writeDouble(m_20184_().f_82481_);
        buffer.writeDouble(formationCruiseSpeed);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        // The tier is clamped again on the receiving side, so an out-of-range byte still maps to
        // 0..2.
        tier = Math.max(0, Math.min(2, buffer.readUnsignedByte()));
        born = buffer.readLong();
        m_20334_(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        formationCruiseSpeed = Math.max(0.0, buffer.readDouble());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128347_("FormationCruiseSpeed", formationCruiseSpeed);
        tag.m_128405_("MeteorTier", tier); tag.m_128405_("MeteorBurning", burning);
        tag.m_128405_("MeteorStun", stunTicks); tag.m_128347_("MeteorRadius", splashRadius);
        tag.m_128347_("MeteorRatio", splashRatio); if (targetId != null) tag.m_128362_("MeteorTarget", targetId); tag.m_128379_("MeteorAutoAcquire", autoAcquire);
        tag.m_128405_("MeteorTargetOcclusionTicks", targetOcclusionTicks);
        // The meteor keys are written both before and after the parent save; m_7378_ reads them
        // only after the parent load.
        super.m_7380_(tag);
        tag.m_128356_("MeteorBorn", born);
        tag.m_128350_("MeteorDamage", damage);
        tag.m_128405_("MeteorLife", lifetime);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        formationCruiseSpeed = Math.max(0.0, tag.m_128459_("FormationCruiseSpeed"));
        tier = Math.max(0, Math.min(2, tag.m_128451_("MeteorTier")));
        burning = Math.max(0, Math.min(30, tag.m_128451_("MeteorBurning")));
        stunTicks = Math.max(0, Math.min(200, tag.m_128451_("MeteorStun")));
        splashRadius = Math.max(0, Math.min(8, tag.m_128459_("MeteorRadius")));
        splashRatio = Math.max(0, Math.min(1, tag.m_128459_("MeteorRatio")));
        targetId = tag.m_128403_("MeteorTarget") ? tag.m_128342_("MeteorTarget") : null; autoAcquire = tag.m_128471_("MeteorAutoAcquire");
        // A saved occlusion count can never exceed the grace limit, so after loading, a blocked
        // target survives at most one further occluded tick before being dropped.
        targetOcclusionTicks = Math.max(0, Math.min(HOMING_OCCLUSION_GRACE_TICKS, tag.m_128451_("MeteorTargetOcclusionTicks")));
        // born is replaced only when the key exists; otherwise the load keeps the tick set in the
        // constructor.
        if (tag.m_128441_("MeteorBorn")) {
            born = tag.m_128454_("MeteorBorn");
        }
        damage = Math.max(0, tag.m_128457_("MeteorDamage"));
        lifetime = Math.max(1, Math.min(200, tag.m_128451_("MeteorLife")));
    }
}
