/*
 * A short-lived projectile launched from a player's eye along their view that moves SPEED blocks
 * per tick, sweeps a crescent-shaped blade over each step and damages each living target at most
 * once with the owner's attack damage. On the server each tick checks the owner and the next
 * chunk, collects candidates inside the shape's sweep bounds, keeps those with a clear line to a
 * blade lane, sorts them by forward distance and hurts them, and then raycasts along the blade's
 * outer edge to feed BlockCoverage. Once every lane is blocked it records IMPACT_TICK and stays in
 * place. Clients only step forward, and the server removes the blade IMPACT_FADE_TICKS after
 * impact. Variant, enchanted flag and impact tick are synced; owner, damage and the hit set stay
 * on the server.
 */
package com.renvivel.goeticlegacy.common.entity.wind;

import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class GalesWakeWindBladeEntity extends Entity {
    /**
     * Blocks per tick; with MAX_AGE 30 the blade moves about thirty times, roughly 48 blocks,
     * unless it is stopped sooner.
     */
    public static final double SPEED = 1.6;
    public static final int MAX_AGE = 30;
    /**
     * Ticks the blade lingers after impact before the server discards it.
     */
    public static final int IMPACT_FADE_TICKS = 8;
    /**
     * Selects the lateral axis in GalesWakeWindBladeShape: stage 3 gives 0 and stage 4 gives 1
     * (opposite tilts), and flat launches give FLAT_VARIANT.
     */
    private static final EntityDataAccessor<Byte> VARIANT = SynchedEntityData.m_135353_(GalesWakeWindBladeEntity.class,
            EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> ENCHANTED = SynchedEntityData.m_135353_(
            GalesWakeWindBladeEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * -1 while flying; otherwise the tick count at impact, which starts the fade.
     */
    private static final EntityDataAccessor<Integer> IMPACT_TICK = SynchedEntityData.m_135353_(
            GalesWakeWindBladeEntity.class,
            EntityDataSerializers.f_135028_);
    private UUID ownerId;
    /**
     * Captured once at launch, so later changes to the owner's attributes do not affect a blade
     * already in flight.
     */
    private float damage;
    /**
     * UUIDs already damaged; each entity is added before any damage check, so one is only ever hit
     * once per blade.
     */
    private final Set<UUID> hit = new HashSet<>();
    private final GalesWakeWindBladeShape.BlockCoverage blocked = new GalesWakeWindBladeShape.BlockCoverage();

    public GalesWakeWindBladeEntity(EntityType<? extends GalesWakeWindBladeEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Builds and aims the blade but does not add it to the level.
     */
    public static GalesWakeWindBladeEntity launch(ServerPlayer owner, int stage) {
        return launch(owner, stage, false);
    }

    public static GalesWakeWindBladeEntity launch(ServerPlayer owner, int stage, boolean flat) {
        GalesWakeWindBladeEntity blade = new GalesWakeWindBladeEntity(
                ModEntities.GALES_WAKE_WIND_BLADE.get(), owner.m_9236_());
        Vec3 direction = owner.m_20154_().m_82541_();
        blade.ownerId = owner.m_20148_();
        double attackDamage = owner.m_21133_(Attributes.f_22281_);
        // NaN or infinite attack damage becomes 0, negatives are raised to 0 and values above the
        // float range are capped at Float.MAX_VALUE.
        blade.damage = Double.isFinite(attackDamage)
                ? (float) Math.max(0.0, Math.min(Float.MAX_VALUE, attackDamage))
                : 0.0F;
        blade.f_19804_.m_135381_(VARIANT, (byte) (flat ? GalesWakeWindBladeShape.FLAT_VARIANT : stage - 3));
        blade.f_19804_.m_135381_(ENCHANTED, owner.m_21205_().m_41790_());
        // The tick rebuilds its direction from this rotation every time, so the flight path
        // follows the owner's yaw and pitch at launch.
        blade.m_19915_(owner.m_146908_(), owner.m_146909_());
        // Starts 0.45 blocks ahead of the eye along the normalised look.
        blade.m_146884_(owner.m_146892_().m_82549_(direction.m_82490_(0.45)));
        blade.m_20256_(direction.m_82490_(SPEED));
        return blade;
    }

    public int variant() {
        return this.f_19804_.m_135370_(VARIANT);
    }

    public boolean enchanted() {
        return this.f_19804_.m_135370_(ENCHANTED);
    }

    public int impactTick() {
        return this.f_19804_.m_135370_(IMPACT_TICK);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(VARIANT, (byte) 0);
        f_19804_.m_135372_(ENCHANTED, false);
        f_19804_.m_135372_(IMPACT_TICK, -1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // After impact the blade neither moves nor hits; only the server counts the fade and
        // discards it, so clients wait for that removal.
        if (impactTick() >= 0) {
            if (!m_9236_().f_46443_ && f_19797_ - impactTick() >= IMPACT_FADE_TICKS)
                m_146870_();
            return;
        }
        if (f_19797_ > MAX_AGE) {
            m_146870_();
            return;
        }
        // Direction comes from the stored pitch and yaw rather than from the delta movement.
        Vec3 direction = Vec3.m_82498_(m_146909_(), m_146908_());
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(direction.m_82490_(SPEED));
        // Clients only advance the position; all hit and block checks run on the server.
        if (m_9236_().f_46443_) {
            m_146884_(to);
            return;
        }
        if (!(m_9236_() instanceof ServerLevel server) || ownerId == null) {
            m_146870_();
            return;
        }
        // The owner must still be online, alive and in this level, and the next block must be
        // loaded and inside the world border, otherwise the blade is discarded.
        ServerPlayer owner = server.m_7654_().m_6846_().m_11259_(ownerId);
        BlockPos nextBlock = BlockPos.m_274446_(to);
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_() || !m_9236_().m_46805_(nextBlock)
                || !m_9236_().m_6857_().m_61937_(nextBlock)) {
            m_146870_();
            return;
        }
        Vec3 end = to;
        // Damages each target at most once, nearest along the flight direction first
        m_9236_()
                .m_6249_(this,
                        GalesWakeWindBladeShape.sweepBounds(from, end, variant(), m_146908_(), m_146909_()),
                        entity -> entity instanceof LivingEntity && entity != owner && entity.m_6084_()
                                && entity.m_6097_() && !entity.m_5833_())
                .stream()
                .filter(entity -> entity.m_20201_() != owner.m_20201_())
                .filter(entity -> !(entity instanceof ServerPlayer other) || owner.m_7099_(other))
                .map(entity -> new Contact(entity, visibleContact(from, end, entity)))
                .filter(contact -> Double.isFinite(contact.distance()))
                .sorted(Comparator.comparingDouble(Contact::distance))
                .forEach(contact -> {
                    // Targets sharing the owner's root vehicle and players the owner may not harm
                    // were filtered out above; zero damage still records the hit but deals none.
                    if (hit.add(contact.entity().m_20148_()) && damage > 0F)
                        contact.entity().m_6469_(owner.m_269291_().m_269075_(owner), damage);
                });
        // Damage is applied before this check, so targets reached during the stopping step are
        // still hit. Each of the 25 lanes raycasts its outer point across the step; only when
        // every lane has touched a block within the last three ticks does the blade record its
        // impact, drop its velocity and stay put.
        if (blocked.update(sample -> m_9236_().m_45547_(new ClipContext(
                GalesWakeWindBladeShape.outerPoint(from, sample, variant(), m_146908_(), m_146909_()),
                GalesWakeWindBladeShape.outerPoint(end, sample, variant(), m_146908_(), m_146909_()),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS)) {
            f_19804_.m_135381_(IMPACT_TICK, f_19797_);
            m_20256_(Vec3.f_82478_);
        } else {
            m_146884_(end);
        }
    }

    /**
     * Pairs a candidate with its forward distance so hits land nearest first.
     */
    private record Contact(
            Entity entity,
            double distance) {
    }

    /**
     * Walks samples 0 to SEGMENTS and takes the first whose swept segment touches the target and
     * whose lane origin at from has a clear ray to the nearest point of the target's box. Returns
     * how far the box centre lies ahead of from along the facing, clamped at 0, or infinity when
     * no sample qualifies, which the caller filters out.
     */
    private double visibleContact(Vec3 from, Vec3 to, Entity target) {
        for (int sample = 0; sample <= GalesWakeWindBladeShape.SEGMENTS; sample++) {
            if (GalesWakeWindBladeShape.contactSample(from, to, variant(), m_146908_(), m_146909_(),
                    target.m_20191_(), sample)) {
                Vec3 lane = GalesWakeWindBladeShape.sampleOrigin(from, sample, variant(), m_146908_(), m_146909_());
                // Only counts when no block stands between the blade lane and the target
                if (m_9236_()
                        .m_45547_(new ClipContext(lane,
                                closestPoint(lane, target.m_20191_()),
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                        .m_6662_() == HitResult.Type.MISS) {
                    return Math.max(0.0, target.m_20191_().m_82399_().m_82546_(from)
                            .m_82526_(Vec3.m_82498_(m_146909_(), m_146908_())));
                }
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Clamps each coordinate into the box, so a point inside returns itself: (5, 0, 0) against a
     * box from 0 to 1 gives (1, 0, 0).
     */
    static Vec3 closestPoint(Vec3 point, AABB box) {
        return new Vec3(
                Math.max(box.f_82288_, Math.min(point.f_82479_, box.f_82291_)),
                Math.max(box.f_82289_, Math.min(point.f_82480_, box.f_82292_)),
                Math.max(box.f_82290_, Math.min(point.f_82481_, box.f_82293_)));
    }

    @Override
    public boolean m_6087_() {
        // Returning false keeps the blade out of pick checks such as crosshair targeting.
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner"))
            ownerId = tag.m_128342_("Owner");
        damage = tag.m_128457_("Damage");
        f_19804_.m_135381_(VARIANT, tag.m_128445_("Variant"));
        f_19804_.m_135381_(ENCHANTED, tag.m_128471_("Enchanted"));
        f_19804_.m_135381_(IMPACT_TICK, tag.m_128441_("ImpactTick") ? tag.m_128451_("ImpactTick") : -1);
        f_19797_ = tag.m_128451_("Age");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerId != null)
            tag.m_128362_("Owner", ownerId);
        tag.m_128350_("Damage", damage);
        tag.m_128344_("Variant", f_19804_.m_135370_(VARIANT));
        tag.m_128379_("Enchanted", f_19804_.m_135370_(ENCHANTED));
        tag.m_128405_("ImpactTick", impactTick());
        tag.m_128405_("Age", f_19797_);
    }

}
