/*
 * A sword-wave projectile launched from a server player's view. Each tick it moves 1.6 blocks and
 * sweeps a blade shape of 49 sample lanes. Each eligible living entity it touches is damaged once,
 * with a multiplier that drops for every further target it pierces. It stops when its lanes meet
 * blocks. launch sets owner, damage, weapon and pose; the server tick checks the owner and the
 * loaded area, fixes the launch-blocked lanes on the first tick, hits contacts nearest first, then
 * advances or records an impact tick that clients read to stop and fade.
 */
package com.renvivel.goeticlegacy.common.entity.nihilsword;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.entity.wind.GalesWakeWindBladeShape;
import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordCombat;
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
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Removed IMPACT_FADE_TICKS after its impact tick, or once its age exceeds MAX_AGE without an
 * impact.
 */
public final class NihilSwordWaveEntity extends Entity {
    /**
     * Blocks travelled per tick along the facing given by the entity's pitch and yaw.
     */
    public static final double SPEED = 1.6;
    /**
     * How far below the eye the wave spawns, measured along the view's up direction.
     */
    public static final double LAUNCH_DROP = 0.35;
    public static final int MAX_AGE = 30;
    public static final int IMPACT_FADE_TICKS = 8;
    private static final float PIERCE_RETENTION = 0.80F;
    private static final float MIN_PIERCE_MULTIPLIER = 0.35F;
    /**
     * Shape variant passed to every blade-shape call; launch and defineSynchedData both set it to
     * 2.
     */
    private static final EntityDataAccessor<Byte> VARIANT = SynchedEntityData.m_135353_(NihilSwordWaveEntity.class,
            EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> ENCHANTED = SynchedEntityData.m_135353_(NihilSwordWaveEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * Age at which the blade stopped, or -1 while it is still in flight; synced so clients stop
     * moving it too.
     */
    private static final EntityDataAccessor<Integer> IMPACT_TICK = SynchedEntityData.m_135353_(NihilSwordWaveEntity.class,
            EntityDataSerializers.f_135028_);

    private UUID ownerId;
    /**
     * Eye position at launch, used once to test whether the path from the eye to the spawn point
     * is blocked.
     */
    private Vec3 launchEye;
    private float damage;
    private ItemStack weapon = ItemStack.f_41583_;
    /**
     * UUIDs already struck, so each entity is damaged at most once; reaching 128 entries removes
     * the wave.
     */
    private final Set<UUID> hit = new HashSet<>();
    private final GalesWakeWindBladeShape.BlockCoverage blocked = new GalesWakeWindBladeShape.BlockCoverage();
    /**
     * One flag per sample lane 0 to 48, set on the first server tick; a flagged lane never makes
     * contact and always counts as blocked.
     */
    private final boolean[] launchBlocked = new boolean[49];
    private boolean launchChecked;

    public NihilSwordWaveEntity(EntityType<? extends NihilSwordWaveEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Builds the wave from a server player. The caller must still add it to the level.
     */
    public static NihilSwordWaveEntity launch(ServerPlayer owner) {
        NihilSwordWaveEntity wave = new NihilSwordWaveEntity(ModEntities.NIHIL_SWORD_WAVE.get(), owner.m_9236_());
        Vec3 direction = owner.m_20154_().m_82541_();
        wave.ownerId = owner.m_20148_();
        double attackDamage = owner.m_21133_(Attributes.f_22281_);
        // Non-finite attack damage becomes 0, and finite values are clamped to 0 to 1,000,000.
        wave.damage = Double.isFinite(attackDamage)
                ? (float) Math.max(0.0D, Math.min(1_000_000.0D, attackDamage))
                : 0.0F;
        wave.weapon = owner.m_21205_().m_41777_();
        wave.f_19804_.m_135381_(VARIANT, (byte) 2);
        wave.f_19804_.m_135381_(ENCHANTED, wave.weapon.m_41790_());
        wave.m_19915_(owner.m_146908_(), owner.m_146909_());
        // Pitch minus 90 gives the view's up vector, so subtracting it scaled by LAUNCH_DROP
        // places the spawn 0.35 below the eye along that axis.
        Vec3 viewUp = Vec3.m_82498_(owner.m_146909_() - 90.0F, owner.m_146908_());
        wave.launchEye = owner.m_146892_();
        wave.m_146884_(wave.launchEye.m_82546_(viewUp.m_82490_(LAUNCH_DROP)));
        wave.m_20256_(direction.m_82490_(SPEED));
        return wave;
    }

    public int variant() {
        return f_19804_.m_135370_(VARIANT);
    }

    public boolean enchanted() {
        return f_19804_.m_135370_(ENCHANTED);
    }

    public int impactTick() {
        return f_19804_.m_135370_(IMPACT_TICK);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(VARIANT, (byte) 2);
        f_19804_.m_135372_(ENCHANTED, false);
        f_19804_.m_135372_(IMPACT_TICK, -1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // After impact the blade only waits out the fade; removal happens on the server alone.
        if (impactTick() >= 0) {
            if (!m_9236_().f_46443_ && f_19797_ - impactTick() >= IMPACT_FADE_TICKS) {
                m_146870_();
            }
            return;
        }
        // The age check comes before any movement and runs on both sides.
        if (f_19797_ > MAX_AGE) {
            m_146870_();
            return;
        }

        Vec3 direction = Vec3.m_82498_(m_146909_(), m_146908_());
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(direction.m_82490_(SPEED));
        // Clients only move the wave forward; all hit and block logic stays on the server.
        if (m_9236_().f_46443_) {
            m_146884_(to);
            return;
        }

        if (!(m_9236_() instanceof ServerLevel level) || ownerId == null) {
            m_146870_();
            return;
        }
        // The wave needs its owner online, alive and in the same level, and the next block loaded
        // and inside the world border, or it is removed.
        ServerPlayer resolvedOwner = level.m_46003_(ownerId) instanceof ServerPlayer player ? player : null;
        BlockPos next = BlockPos.m_274446_(to);
        if (resolvedOwner == null || !resolvedOwner.m_6084_() || resolvedOwner.m_9236_() != m_9236_()
                || !m_9236_().m_46805_(next) || !m_9236_().m_6857_().m_61937_(next)) {
            m_146870_();
            return;
        }
        // Widened by a 2.6 box around the start so every chunk the sweep or its lane origins touch
        // must be loaded.
        AABB chunkBounds = GalesWakeWindBladeShape.sweepBounds(from, to, variant(), m_146908_(), m_146909_())
                .m_82367_(new AABB(from, from).m_82400_(2.6));
        int minX = Mth.m_14107_(chunkBounds.f_82288_);
        int maxX = Mth.m_14107_(chunkBounds.f_82291_);
        int minZ = Mth.m_14107_(chunkBounds.f_82290_);
        int maxZ = Mth.m_14107_(chunkBounds.f_82293_);
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                if (!level.m_7726_().m_5563_(chunkX, chunkZ)) {
                    m_146870_();
                    return;
                }
            }
        }
        if (!m_9236_().m_6857_().m_61937_(new BlockPos(minX, next.m_123342_(), minZ))
                || !m_9236_().m_6857_().m_61937_(new BlockPos(maxX, next.m_123342_(), maxZ))) {
            m_146870_();
            return;
        }
        // Runs only on the first server tick. A lane counts as blocked if the eye-to-spawn path is
        // blocked, or the path from the spawn to the lane origin, or the path from the lane origin
        // to its outer point.
        if (!launchChecked) {
            launchChecked = true;
            boolean originBlocked = launchEye != null && obstructed(launchEye, from);
            for (int sample = 0; sample < launchBlocked.length; sample++) {
                Vec3 lane = GalesWakeWindBladeShape.sampleOrigin(from, sample, variant(), m_146908_(), m_146909_());
                Vec3 edge = GalesWakeWindBladeShape.outerPoint(from, sample, variant(), m_146908_(), m_146909_());
                launchBlocked[sample] = originBlocked || obstructed(from, lane) || obstructed(lane, edge);
            }
        }

        Vec3 end = to;
        AABB sweep = GalesWakeWindBladeShape.sweepBounds(from, end, variant(), m_146908_(), m_146909_());
        record Contact(Entity entity, double distance) {
        }
        // Candidates are filtered in turn. Each must be alive, pickable and not a spectator, and
        // must not share the owner's root vehicle. It must not be allied with the owner either
        // way, nor be a pet or Goety servant of the owner. A player must be one the owner may
        // harm. Entities with no clear lane get infinite distance and are dropped; the rest are
        // hit nearest first.
        m_9236_().m_6249_(this, sweep, entity -> entity instanceof LivingEntity
                && entity != resolvedOwner && entity.m_6084_() && entity.m_6097_() && !entity.m_5833_())
                .stream()
                .filter(entity -> entity.m_20201_() != resolvedOwner.m_20201_())
                .filter(entity -> !resolvedOwner.m_7307_(entity) && !entity.m_7307_(resolvedOwner)
                        && !MobUtil.areAllies(resolvedOwner, entity))
                .filter(entity -> !(entity instanceof OwnableEntity pet) || !ownerId.equals(pet.m_21805_()))
                .filter(entity -> !(entity instanceof IOwned owned)
                        || (owned.getTrueOwner() == null || !ownerId.equals(owned.getTrueOwner().m_20148_())))
                .filter(entity -> !(entity instanceof ServerPlayer other) || resolvedOwner.m_7099_(other))
                .map(entity -> new Contact(entity, visibleContact(from, end, entity)))
                .filter(item -> Double.isFinite(item.distance()))
                .sorted(Comparator.comparingDouble(Contact::distance))
                .forEach(item -> {
                    // return only leaves this lambda; since the set stays at 128 or more, every
                    // later contact also stops here.
                    if (hit.size() >= 128) {
                        m_146870_();
                        return;
                    }
                    // The UUID is recorded before the zero-damage check, so a wave with 0 damage
                    // still marks its targets.
                    if (!hit.add(item.entity().m_20148_()) || !(damage > 0.0F)) {
                        return;
                    }
                    Entity hitEntity = item.entity();
                    if (!(hitEntity instanceof LivingEntity target)) {
                        return;
                    }
                    // The multiplier is 0.75 × 0.8^(n-1) for the n-th target, never below 0.35.
                    // With 10 damage and no enchantment bonus, the first five targets take 7.5, 6,
                    // 4.8, 3.84 and 3.5.
                    float raw = (damage + EnchantmentHelper.m_44833_(weapon, target.m_6336_()))
                            * Math.max(0.35F, 0.75F * (float) Math.pow(PIERCE_RETENTION, hit.size() - 1));
                    DamageSource source = resolvedOwner.m_269291_().m_269075_(resolvedOwner);
                    // The impact point is the spot on the target's box nearest the wave's current
                    // position.
                    Vec3 point = NihilSwordWaveEntity.closestPoint(from, target.m_20191_());
                    NihilSwordCombat.hurt(resolvedOwner, this, target, source, raw, true, point,
                            amount -> target.m_6469_(source, amount));
                });
        // The hit limit may have removed the wave in the loop above.
        if (m_213877_()) {
            return;
        }

        // Each lane casts from its outer point now to its outer point at the end of this step; the
        // coverage tracker decides from these per-lane results whether the blade stops.
        if (blocked.update(sample -> launchBlocked[sample]
                || m_9236_().m_45547_(new ClipContext(GalesWakeWindBladeShape.outerPoint(from, sample, variant(),
                m_146908_(), m_146909_()), GalesWakeWindBladeShape.outerPoint(end, sample, variant(),
                m_146908_(), m_146909_()),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS)) {
            f_19804_.m_135381_(IMPACT_TICK, f_19797_);
            m_20256_(Vec3.f_82478_);
        } else {
            // The wave moves only when the blade does not stop; on impact it keeps its position
            // and its velocity is zeroed.
            m_146884_(end);
        }
    }

    // Distance along the blade's heading to the first unobstructed sample lane touching the target, or infinity.
    private double visibleContact(Vec3 from, Vec3 to, Entity target) {
        for (int sample = 0; sample <= 48; sample++) {
            if (launchBlocked[sample]) {
                continue;
            }
            if (GalesWakeWindBladeShape.contactSample(from, to, variant(), m_146908_(), m_146909_(),
                    target.m_20191_(), sample)) {
                Vec3 lane = GalesWakeWindBladeShape.sampleOrigin(from, sample, variant(), m_146908_(), m_146909_());
                // A lane counts only if the ray from its origin to the nearest point of the
                // target's box reaches it without hitting a block collider.
                if (m_9236_().m_45547_(new ClipContext(lane,
                        NihilSwordWaveEntity.closestPoint(lane, target.m_20191_()),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                        .m_6662_() == HitResult.Type.MISS) {
                    // The target's center projected onto the heading, clamped to zero. A target
                    // centered behind the start gets 0 and is sorted first.
                    return Math.max(0.0D, target.m_20191_().m_82399_().m_82546_(from)
                            .m_82526_(Vec3.m_82498_(m_146909_(), m_146908_())));
                }
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Uses block collision shapes and ignores fluids.
     */
    private boolean obstructed(Vec3 from, Vec3 to) {
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS;
    }

    /**
     * Clamps each coordinate into the box. For example, point x 5 with box x from 1 to 2 gives x
     * 2, and a point inside the box returns itself.
     */
    static Vec3 closestPoint(Vec3 point, AABB box) {
        return new Vec3(Math.max(box.f_82288_, Math.min(point.f_82479_, box.f_82291_)),
                Math.max(box.f_82289_, Math.min(point.f_82480_, box.f_82292_)),
                Math.max(box.f_82290_, Math.min(point.f_82481_, box.f_82293_)));
    }

    @Override
    public boolean m_6087_() {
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
    protected void m_7378_(CompoundTag compound) {
        if (compound.m_128403_("Owner")) {
            ownerId = compound.m_128342_("Owner");
        }
        damage = compound.m_128457_("Damage");
        // A wave read from saved data is removed straight away. The launch-lane flags and the hit
        // set are not saved.
        m_146870_();
        f_19804_.m_135381_(VARIANT, compound.m_128445_("Variant"));
        f_19804_.m_135381_(ENCHANTED, compound.m_128471_("Enchanted"));
        f_19804_.m_135381_(IMPACT_TICK, compound.m_128441_("ImpactTick") ? compound.m_128451_("ImpactTick") : -1);
        f_19797_ = compound.m_128451_("Age");
    }

    /**
     * The weapon and launch eye are not saved, so they cannot be restored on load.
     */
    @Override
    protected void m_7380_(CompoundTag compound) {
        if (ownerId != null) {
            compound.m_128362_("Owner", ownerId);
        }
        compound.m_128350_("Damage", damage);
        compound.m_128344_("Variant", f_19804_.m_135370_(VARIANT));
        compound.m_128379_("Enchanted", f_19804_.m_135370_(ENCHANTED));
        compound.m_128405_("ImpactTick", impactTick());
        compound.m_128405_("Age", f_19797_);
    }
}
