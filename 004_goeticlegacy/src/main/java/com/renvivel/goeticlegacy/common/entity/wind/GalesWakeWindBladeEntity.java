/*
 * Fires a curved wind blade from a player and flies it in a straight line along its yaw and pitch
 * at SPEED blocks per tick. It damages the living entities it sweeps through and stops once its
 * outer edge is blocked. launch sets the owner, damage, variant and pose. Each later tick in a
 * ServerLevel looks up the owner, gathers candidates inside GalesWakeWindBladeShape.sweepBounds,
 * keeps those with an unobstructed lane, and damages them nearest first. It then asks the blade's
 * BlockCoverage whether every lane struck a block. VARIANT and IMPACT_TICK are synced entity data,
 * while hit and blocked live only in this object.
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
         * Blocks moved per tick along the facing; with MAX_AGE the flight is limited to roughly 30
         * × 1.6 = 48 blocks.
         */
        public static final double SPEED = 1.6;
        public static final int MAX_AGE = 30;

        /**
         * Ticks the blade lingers after its impact tick before the server removes it.
         */
        public static final int IMPACT_FADE_TICKS = 8;

	/**
	 * Shape mirror: 0 leans the blade along one diagonal, and any other value leans it along the
	 * opposite one (see GalesWakeWindBladeShape.lateralAxis).
	 */
	private static final EntityDataAccessor<Byte> VARIANT = SynchedEntityData.m_135353_(
			GalesWakeWindBladeEntity.class, EntityDataSerializers.f_135027_);
	/**
	 * Value of f_19797_ when blocks stopped the blade; -1 means it is still flying.
	 */
	private static final EntityDataAccessor<Integer> IMPACT_TICK = SynchedEntityData.m_135353_(
			GalesWakeWindBladeEntity.class, EntityDataSerializers.f_135028_);

	private UUID ownerId;
	private float damage;

	/**
	 * UUIDs already struck, so an entity that stays inside the sweep for several ticks is hurt at
	 * most once per blade.
	 */
	private final Set<UUID> hit = new HashSet<>();

	/**
	 * Per-lane memory of recent block hits along the outer edge, updated once per flying server
	 * tick.
	 */
	private final GalesWakeWindBladeShape.BlockCoverage blocked = new GalesWakeWindBladeShape.BlockCoverage();

	public GalesWakeWindBladeEntity(EntityType<? extends GalesWakeWindBladeEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	public static GalesWakeWindBladeEntity launch(ServerPlayer owner, int stage) {
		GalesWakeWindBladeEntity blade = new GalesWakeWindBladeEntity(
				ModEntities.GALES_WAKE_WIND_BLADE.get(), owner.m_9236_());
                Vec3 direction = owner.m_20154_().m_82541_();
		blade.ownerId = owner.m_20148_();
                // The owner's attribute is clamped into 0..Float.MAX_VALUE so the float cast
                // cannot overflow; NaN or infinite values become 0.
                double attackDamage = owner.m_21133_(Attributes.f_22281_);
                blade.damage = Double.isFinite(attackDamage)
                                ? (float) Math.max(0.0D, Math.min(Float.MAX_VALUE, attackDamage))
                                : 0.0F;
		// Stage 3 gives variant 0 and stage 4 gives 1; other stages give other bytes, which the
		// shape code treats like 1.
		blade.f_19804_.m_135381_(VARIANT, (byte) (stage - 3));
		blade.m_19915_(owner.m_146908_(), owner.m_146909_());
                // Starts 0.45 blocks ahead of the owner along the normalized look vector.
                blade.m_146884_(owner.m_146892_().m_82549_(direction.m_82490_(0.45D)));
                blade.m_20256_(direction.m_82490_(SPEED));
		return blade;
	}

	public int variant() {
		return f_19804_.m_135370_(VARIANT);
	}

        public int impactTick() {
                return f_19804_.m_135370_(IMPACT_TICK);
        }

	@Override
	protected void m_8097_() {
		f_19804_.m_135372_(VARIANT, (byte) 0);
                f_19804_.m_135372_(IMPACT_TICK, -1);
	}

	@Override
	public void m_8119_() {
                super.m_8119_();
                // After impact the blade only counts down: the server removes it once
                // IMPACT_FADE_TICKS have passed, e.g. an impact at tick 12 ends it at tick 20.
                if (impactTick() >= 0) {
                        if (!m_9236_().f_46443_ && f_19797_ - impactTick() >= IMPACT_FADE_TICKS) {
                                m_146870_();
                        }
                        return;
                }
                if (f_19797_ > MAX_AGE) {
                        m_146870_();
			return;
		}
                // The path is built from the stored pitch and yaw, not from the velocity, so
                // zeroing the velocity at impact does not bend it.
                Vec3 direction = Vec3.m_82498_(m_146909_(), m_146908_());
                Vec3 from = m_20182_();
                Vec3 to = from.m_82549_(direction.m_82490_(SPEED));
		// When f_46443_ is set the blade just advances; hits and block checks below run only in a
		// ServerLevel.
		if (m_9236_().f_46443_) {
			m_146884_(to);
			return;
		}
		if (!(m_9236_() instanceof ServerLevel level) || ownerId == null) {
			m_146870_();
			return;
		}
		ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
		BlockPos nextBlock = BlockPos.m_274446_(to);
                // The blade ends if its owner cannot be found, is not alive or is in another
                // level, or if the next block position fails either level check.
                if (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_() || !m_9236_().m_46805_(nextBlock)
                                || !m_9236_().m_6857_().m_61937_(nextBlock)) {
                        m_146870_();
			return;
		}

		Vec3 end = to;
		// Candidates come from the padded sweep box, then exclude the owner, anything sharing the
		// owner's m_20201_, and players the owner's m_7099_ rejects; only entities with a finite
		// visible-contact distance are kept.
		m_9236_().m_6249_(this,
                                GalesWakeWindBladeShape.sweepBounds(from, end, variant(), m_146908_(), m_146909_()),
                                entity -> entity instanceof LivingEntity && entity != owner && entity.m_6084_()
                                                && entity.m_6097_() && !entity.m_5833_())
                                        .stream()
                .filter(entity -> entity.m_20201_() != owner.m_20201_())
                                .filter(entity -> !(entity instanceof ServerPlayer player) || owner.m_7099_(player))
                                .map(entity -> new Contact(entity, visibleContact(from, end, entity)))
				.filter(contact -> Double.isFinite(contact.distance))
				.sorted(Comparator.comparingDouble(Contact::distance))
                                .forEach(contact -> {
					// hit.add runs before the damage test, so an entity is recorded even when
					// damage is 0 and is never retried.
					if (hit.add(contact.entity.m_20148_()) && damage > 0.0F) {
                                                contact.entity.m_6469_(owner.m_269291_().m_269075_(owner), damage);
					}
				});

                // The blade stops once every sampled lane of its outer edge has recently struck a block.
                if (blocked.update(sample -> m_9236_().m_45547_(new ClipContext(
                                GalesWakeWindBladeShape.outerPoint(from, sample, variant(), m_146908_(), m_146909_()),
                                GalesWakeWindBladeShape.outerPoint(end, sample, variant(), m_146908_(), m_146909_()),
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS)) {
                        // Impact freezes the blade: the position is not advanced, and IMPACT_TICK
                        // starts the fade handled at the top of the tick.
                        f_19804_.m_135381_(IMPACT_TICK, f_19797_);
                        m_20256_(Vec3.f_82478_);
                        return;
                }

                m_146884_(end);
	}

	/**
	 * Finds the first sample whose swept segment touches the target and whose line from the lane
	 * start at from to the nearest point of the target's box hits no block collider. It returns
	 * the target center's forward distance from from, floored at 0, or infinity when every lane is
	 * touching-but-blocked or missing.
	 */
	private double visibleContact(Vec3 from, Vec3 to, Entity target) {
                for (int sample = 0; sample <= GalesWakeWindBladeShape.SEGMENTS; sample++) {
                        if (GalesWakeWindBladeShape.contactSample(from, to, variant(), m_146908_(), m_146909_(),
                                        target.m_20191_(), sample)) {
                                Vec3 lane = GalesWakeWindBladeShape.sampleOrigin(from, sample, variant(),
                                                m_146908_(), m_146909_());
                                if (m_9236_().m_45547_(new ClipContext(lane, closestPoint(lane, target.m_20191_()),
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
	 * Clamps each coordinate into the box, so a point inside returns itself; for example, point x
	 * = 5 against box x 0..2 gives x = 2.
	 */
	static Vec3 closestPoint(Vec3 point, AABB box) {
		return new Vec3(
				Math.max(box.f_82288_, Math.min(point.f_82479_, box.f_82291_)),
				Math.max(box.f_82289_, Math.min(point.f_82480_, box.f_82292_)),
				Math.max(box.f_82290_, Math.min(point.f_82481_, box.f_82293_)));
	}

	private record Contact(Entity entity, double distance) {}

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
	protected void m_7378_(CompoundTag tag) {
		// A missing Owner leaves ownerId null, and the next server tick then removes the blade.
		if (tag.m_128403_("Owner")) {
			ownerId = tag.m_128342_("Owner");
		}
		damage = tag.m_128457_("Damage");
                f_19804_.m_135381_(VARIANT, tag.m_128445_("Variant"));
                // A tag without ImpactTick reads as -1, meaning still flying.
                f_19804_.m_135381_(IMPACT_TICK, tag.m_128441_("ImpactTick") ? tag.m_128451_("ImpactTick") : -1);
                // Restoring the age keeps MAX_AGE counted from launch across a save and load.
                f_19797_ = tag.m_128451_("Age");
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		if (ownerId != null) {
			tag.m_128362_("Owner", ownerId);
		}
		tag.m_128350_("Damage", damage);
                tag.m_128344_("Variant", f_19804_.m_135370_(VARIANT));
                tag.m_128405_("ImpactTick", impactTick());
                tag.m_128405_("Age", f_19797_);
	}
}
