/*
 * An entity that cannot be damaged or picked, owned through IOwned. Each tick it hands its
 * server-side behaviour to AxisEarthFistService.tickCore. It keeps the owner both as a UUID and as
 * a client entity id, and saves both together with a synced crystal flag. Position updates are
 * eased over one to three ticks through AxisGravityInterpolation when f_46443_ is set. A jump
 * whose m_82557_ exceeds 64 is snapped to instead.
 */
package com.renvivel.goeticlegacy.common.entity.axis;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisEarthFistService;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class AxisGravityCoreEntity extends Entity implements IOwned {
	private static final EntityDataAccessor<Boolean> CRYSTAL = SynchedEntityData.m_135353_(AxisGravityCoreEntity.class,
			EntityDataSerializers.f_135035_);
	/**
	 * Used for the owner lookup on a ServerLevel, and may be null.
	 */
	private UUID ownerId;
	/**
	 * -1 means there is no owner id; getTrueOwner then returns null. The id lookup also runs on a
	 * ServerLevel when ownerId is null.
	 */
	private int ownerClientId = -1;
	/**
	 * Holds the pending target and step count, and is only used when f_46443_ is set.
	 */
	private final AxisGravityInterpolation interpolation = new AxisGravityInterpolation();

	public AxisGravityCoreEntity(final EntityType<?> type, final Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	public AxisGravityCoreEntity(final Level level) {
		this(ModEntities.AXIS_GRAVITY_CORE.get(), level);
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(CRYSTAL, false);
	}

	public boolean crystal() {
		return this.f_19804_.m_135370_(CRYSTAL);
	}

	public void crystal(final boolean crystal) {
		this.f_19804_.m_135381_(CRYSTAL, crystal);
	}

	@Override
	protected void m_7378_(final CompoundTag tag) {
		// Owner is read only when present, so a tag without it leaves ownerId unchanged.
		if (tag.m_128403_("Owner")) this.ownerId = tag.m_128342_("Owner");
		this.ownerClientId = tag.m_128451_("OwnerClient");
		this.crystal(tag.m_128471_("SageCrystalSlam"));
	}

	@Override
	protected void m_7380_(final CompoundTag tag) {
		if (this.ownerId != null) tag.m_128362_("Owner", this.ownerId);
		tag.m_128405_("OwnerClient", this.ownerClientId);
		tag.m_128379_("SageCrystalSlam", this.crystal());
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// When f_46443_ is set, the position moves one eased step toward the last received target
		// each tick. On a ServerLevel the service runs instead.
		if (this.m_9236_().f_46443_) this.m_146884_(this.interpolation.advance(this.m_20182_()));
		if (this.m_9236_() instanceof ServerLevel server) AxisEarthFistService.tickCore(this, server);
	}

	@Override
	public void m_6453_(double x, double y, double z, float yaw, float pitch, int interpolationSteps, boolean t) {
		// Without f_46443_, the update goes to the superclass unchanged.
		if (!this.m_9236_().f_46443_) {
			super.m_6453_(x, y, z, yaw, pitch, interpolationSteps, t);
			return;
		}
		// receive clamps the steps to between 1 and 3. On a far jump it clears them, and the
		// position and all six previous-coordinate fields are set to the target, so nothing is
		// drawn between the two points.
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

	@Override
	public boolean m_6469_(final DamageSource source, final float amount) {
		// Damage is always refused. A DISMISSED source on a ServerLevel also calls
		// AxisEarthFistService.dismiss, and every other source is ignored.
		if (this.m_9236_() instanceof ServerLevel && source.m_276093_(ModDamageSource.DISMISSED))
			AxisEarthFistService.dismiss(this);
		return false;
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_6097_() {
		return false;
	}

	@Nullable
	@Override
	public LivingEntity getTrueOwner() {
		// On a ServerLevel with a UUID the owner is found by UUID, otherwise by the client id. Any
		// result that is not a LivingEntity gives null.
		Entity entity = this.m_9236_() instanceof ServerLevel server && this.ownerId != null
				? server.m_8791_(this.ownerId)
				: this.ownerClientId < 0 ? null : this.m_9236_().m_6815_(this.ownerClientId);
		return entity instanceof LivingEntity owner ? owner : null;
	}

	@Override
	@Nullable
	public UUID getOwnerId() {
		return this.ownerId;
	}

	public void setOwnerId(@Nullable final UUID id) {
		this.ownerId = id;
	}

	public int getOwnerClientId() {
		return this.ownerClientId;
	}

	public void setOwnerClientId(final int id) {
		this.ownerClientId = id;
	}

	@Override
	public void setHostile(final boolean hostile) {
	}

	@Override
	public boolean isHostile() {
		return false;
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
