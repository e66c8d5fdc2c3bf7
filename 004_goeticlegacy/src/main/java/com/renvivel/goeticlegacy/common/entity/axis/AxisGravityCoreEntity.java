/*
 * An ownable entity whose per-tick work and dismissal are handled by AxisEarthFistService, but
 * only on a ServerLevel. The owner is held two ways: a UUID, saved under Owner and looked up on
 * the server, and a numeric id, saved under OwnerClient and used whenever the UUID lookup does not
 * apply. It refuses all damage. A DISMISSED source on the server only triggers
 * AxisEarthFistService.dismiss, and hostility is fixed at false.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class AxisGravityCoreEntity extends Entity implements IOwned {
    private UUID ownerId;
    /**
     * -1 marks no numeric owner, and getTrueOwner returns null for any negative id when it falls
     * back to this field.
     */
    private int ownerClientId = -1;

    public AxisGravityCoreEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public AxisGravityCoreEntity(Level level) {
        this(ModEntities.AXIS_GRAVITY_CORE.get(), level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Owner is read only when the tag holds a UUID under that key, so an ownerId set earlier
        // survives a tag without one.
        if (tag.m_128403_("Owner")) {
            this.ownerId = tag.m_128342_("Owner");
        }
        this.ownerClientId = tag.m_128451_("OwnerClient");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerId != null) {
            tag.m_128362_("Owner", this.ownerId);
        }
        tag.m_128405_("OwnerClient", this.ownerClientId);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The service tick runs only on a ServerLevel, so clients run just the base update.
        if (this.m_9236_() instanceof ServerLevel server) {
            AxisEarthFistService.tickCore(this, server);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_() instanceof ServerLevel && source.m_276093_(ModDamageSource.DISMISSED)) {
            AxisEarthFistService.dismiss(this);
        }
        // Always false, whatever the source, because dismissal happens as a side effect and not
        // through damage.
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

    @Override
    @Nullable
    public LivingEntity getTrueOwner() {
        // The UUID lookup is used only on a server with ownerId set. In every other case,
        // including a server without a UUID, the numeric id is looked up in the level, and a
        // negative id gives null.
        Entity entity = this.m_9236_() instanceof ServerLevel server && this.ownerId != null ? server.m_8791_(this.ownerId) : this.ownerClientId < 0 ? null : this.m_9236_().m_6815_(this.ownerClientId);
        // A resolved entity that is not a LivingEntity is reported as no owner.
        return entity instanceof LivingEntity living ? living : null;
    }

    @Override
    public UUID getOwnerId() {
        return this.ownerId;
    }

    @Override
    public void setOwnerId(@Nullable UUID id) {
        this.ownerId = id;
    }

    @Override
    public int getOwnerClientId() {
        return this.ownerClientId;
    }

    @Override
    public void setOwnerClientId(int id) {
        this.ownerClientId = id;
    }

    @Override
    public void setHostile(boolean hostile) {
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
