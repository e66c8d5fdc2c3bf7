/*
 * A sphere entity with a synced radius, default 5, and a crystal flag. It eases its movement the
 * same way as the gravity core. Once bindBossLifecycle has written its binding into persistent
 * data, each server tick checks the linked core, the owner and the expiry time. When
 * bossSphereShouldDiscard says so, the sphere calls m_146870_. A sphere that was never bound
 * returns early and never removes itself.
 */
package com.renvivel.goeticlegacy.common.entity.axis;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class AxisGravitySphereEntity extends Entity {
	private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(AxisGravitySphereEntity.class,
			EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Boolean> CRYSTAL = SynchedEntityData.m_135353_(AxisGravitySphereEntity.class,
			EntityDataSerializers.f_135035_);
	/**
	 * Per-entity easing state, used only when f_46443_ is set.
	 */
	private final AxisGravityInterpolation interpolation = new AxisGravityInterpolation();

	public AxisGravitySphereEntity(final EntityType<?> type, final Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	public AxisGravitySphereEntity(final Level level) {
		this(ModEntities.AXIS_GRAVITY_SPHERE.get(), level);
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(RADIUS, 5.0F);
		this.f_19804_.m_135372_(CRYSTAL, false);
	}

	public float radius() {
		return this.f_19804_.m_135370_(RADIUS);
	}

	public void radius(final float radius) {
		this.f_19804_.m_135381_(RADIUS, radius);
	}

	public boolean crystal() {
		return this.f_19804_.m_135370_(CRYSTAL);
	}

	public void crystal(final boolean crystal) {
		this.f_19804_.m_135381_(CRYSTAL, crystal);
	}

	@Override
	protected void m_7378_(final CompoundTag tag) {
		this.radius(tag.m_128457_("Radius"));
		this.crystal(tag.m_128471_("SageCrystalSlam"));
	}

	@Override
	protected void m_7380_(final CompoundTag tag) {
		tag.m_128350_("Radius", this.radius());
		tag.m_128379_("SageCrystalSlam", this.crystal());
	}

	public void bindBossLifecycle(final UUID core, final UUID owner, final long expireAt) {
		// Short form that binds the sphere to PHASE_ONE's id.
		bindBossLifecycle(core, owner, expireAt, SagePhase.PHASE_ONE.id());
	}

	public void bindBossLifecycle(final UUID core, final UUID owner, final long expireAt,
			final int phase) {
		final CompoundTag tag = getPersistentData();
		// SageBarrageSphere is the flag that turns on the tick checks. A null owner leaves
		// SageOwner unwritten, so the owner test never applies.
		tag.m_128379_("SageBarrageSphere", true);
		tag.m_128362_("AxisCore", core);
		if (owner != null) tag.m_128362_("SageOwner", owner);
		tag.m_128356_("SageExpire", expireAt);
		tag.m_128405_("SagePhase", phase);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_().f_46443_) this.m_146884_(this.interpolation.advance(this.m_20182_()));
		if (this.m_9236_() instanceof ServerLevel server) {
			CompoundTag tag = getPersistentData();
			if (!tag.m_128471_("SageBarrageSphere")) return;
			// A core that is not loaded gives null, and the discard rule does not count it against
			// the sphere.
			Entity loadedCore = tag.m_128403_("AxisCore")
					? server.m_8791_(tag.m_128342_("AxisCore"))
					: null;
			// The core counts as tracking this sphere only if it is an AxisGravityCoreEntity, not
			// m_213877_, and flagged SageBarrageCore. Its Sphere UUID must also equal this
			// entity's, and its Phase must not be IMPACT or ROLLBACK.
			boolean coreActive = loadedCore instanceof AxisGravityCoreEntity core
					&& !core.m_213877_()
					&& core.getPersistentData().m_128471_("SageBarrageCore")
					&& core.getPersistentData().m_128403_("Sphere")
					&& this.m_20148_().equals(core.getPersistentData().m_128342_("Sphere"))
					&& !core.getPersistentData().m_128461_("Phase").equals("IMPACT")
					&& !core.getPersistentData().m_128461_("Phase").equals("ROLLBACK");
			Entity loadedOwner = tag.m_128403_("SageOwner")
					? server.m_8791_(tag.m_128342_("SageOwner"))
					: null;
			// A null owner counts as active. A loaded owner must pass m_6084_ and not be
			// m_213877_. If it is a SageEntity, its current phase id must also match the bound
			// phase, which is PHASE_ONE when SagePhase is absent, and m_21525_ must be false.
			boolean ownerActive = loadedOwner == null
					|| loadedOwner.m_6084_()
					&& !loadedOwner.m_213877_()
					&& (!(loadedOwner instanceof SageEntity sage)
					|| sage.currentPhase().id() == (tag.m_128441_("SagePhase") ? tag.m_128451_("SagePhase")
					: SagePhase.PHASE_ONE.id())
					&& !sage.m_21525_());
			// Calls m_146870_ on this sphere when the rule is met; any other result leaves it in
			// place.
			if (bossSphereShouldDiscard(server.m_46467_(), tag.m_128454_("SageExpire"),
					loadedCore != null, coreActive, loadedOwner != null, ownerActive)) this.m_146870_();
		}
	}

	@Override
	public void m_6453_(double x, double y, double z, float yaw, float pitch, int interpolationSteps, boolean t) {
		if (!this.m_9236_().f_46443_) {
			super.m_6453_(x, y, z, yaw, pitch, interpolationSteps, t);
			return;
		}
		// Same snapping and easing as the gravity core, including the reset of the
		// previous-coordinate fields on a far jump.
		if (this.interpolation.receive(this.m_20182_(), new Vec3(x, y, z), interpolationSteps)) {
			this.m_6034_(x, y, z);
			this.f_19790_ = x;
			this.f_19854_ = x;
			this.f_19791_ = y;
			this.f_19855_ = y;
			this.f_19792_ = z;
			this.f_19856_ = z;
		}
		this.m_146922_(yaw);
		this.m_146926_(pitch);
	}

	static boolean bossSphereShouldDiscard(final long gameTime, final long expireAt, final boolean coreLoaded,
			final boolean coreTracksSphere, final boolean ownerLoaded, final boolean ownerTracksBoss) {
		// Expiry always discards. A core or owner that is not loaded never does; only a loaded one
		// that fails its check does. For example, time 99 with expireAt 100 and nothing loaded
		// keeps the sphere, while time 100 removes it.
		return gameTime >= expireAt || coreLoaded && !coreTracksSphere || ownerLoaded && !ownerTracksBoss;
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public AABB m_6921_() {
		// Grows the box by the synced radius plus one, so the default radius of 5 adds 6 on every
		// side.
		return m_20191_().m_82400_(radius() + 1.0F);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
