// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.neutral.Owned (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.neutral;

import com.Polarice3.Goety.api.entities.IOwned;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class Owned extends PathfinderMob implements IOwned, OwnableEntity {
    /** The owner, kept in synced data so that a client knows it: its UUID and its network id. */
    protected static final EntityDataAccessor<Optional<UUID>> OWNER_UNIQUE_ID = SynchedEntityData.m_135353_(Owned.class, EntityDataSerializers.f_135041_);
    protected static final EntityDataAccessor<Integer> OWNER_CLIENT_ID = SynchedEntityData.m_135353_(Owned.class, EntityDataSerializers.f_135028_);
    private boolean hostile;
    private boolean natural;
    public boolean limitedLifespan;
    public int limitedLifeTicks;

    public Owned(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(OWNER_UNIQUE_ID, Optional.empty());
        this.f_19804_.m_135372_(OWNER_CLIENT_ID, -1);
    }

    /** A servant's attributes: a mob's, with the melee attack damage of the game's monsters. */
    public static AttributeSupplier.Builder setCustomAttributes() {
        return Mob.m_21552_().m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
    }

    @Override
    public UUID getOwnerId() {
        return this.f_19804_.m_135370_(OWNER_UNIQUE_ID).orElse(null);
    }

    @Override
    public void setOwnerId(UUID ownerId) {
        this.f_19804_.m_135381_(OWNER_UNIQUE_ID, Optional.ofNullable(ownerId));
    }

    @Override
    public UUID m_21805_() {
        return this.getOwnerId();
    }

    @Override
    public LivingEntity m_269323_() {
        return this.getTrueOwner();
    }

    @Override
    public LivingEntity getTrueOwner() {
        if (this.getOwnerId() == null) {
            return null;
        }
        Entity owner = null;
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            owner = serverLevel.m_8791_(this.getOwnerId());
        } else if (this.getOwnerClientId() >= 0) {
            owner = this.m_9236_().m_6815_(this.getOwnerClientId());
        }
        return owner instanceof LivingEntity living ? living : null;
    }

    @Override
    public void setTrueOwner(LivingEntity owner) {
        this.setOwnerId(owner == null ? null : owner.m_20148_());
        this.setOwnerClientId(owner == null ? -1 : owner.m_19879_());
    }

    public void removeTrueOwner() {
        this.setOwnerId(null);
        this.setOwnerClientId(-1);
    }

    public int getOwnerClientId() {
        return this.f_19804_.m_135370_(OWNER_CLIENT_ID);
    }

    public void setOwnerClientId(int id) {
        this.f_19804_.m_135381_(OWNER_CLIENT_ID, id);
    }

    @Override
    public void setHostile(boolean hostile) {
        this.hostile = hostile;
    }

    @Override
    public boolean isHostile() {
        return this.hostile;
    }

    @Override
    public void setNatural(boolean natural) {
        this.natural = natural;
    }

    @Override
    public boolean isNatural() {
        return this.natural;
    }

    @Override
    public void setHasLifespan(boolean lifespan) {
        this.limitedLifespan = lifespan;
    }

    @Override
    public boolean hasLifespan() {
        return this.limitedLifespan;
    }

    @Override
    public void setLifespan(int lifespan) {
        this.limitedLifeTicks = lifespan;
    }

    @Override
    public int getLifespan() {
        return this.limitedLifeTicks;
    }

    @Override
    public void setLimitedLife(int ticks) {
        this.limitedLifespan = true;
        this.limitedLifeTicks = ticks;
    }

    @Override
    public boolean isLimitedLife() {
        return this.limitedLifespan;
    }

    @Override
    public void lifeSpanDamage() {
        this.limitedLifeTicks = 0;
        this.m_146870_();
    }

    /** Goety dismisses a servant by hurting it with its "dismissed" damage type, which kills it. */
    @Override
    public void dismiss() {
        if (!this.m_9236_().f_46443_) {
            this.m_6469_(new net.minecraft.world.damagesource.DamageSource(this.m_9236_().m_9598_()
                    .m_175515_(net.minecraft.core.registries.Registries.f_268580_)
                    .m_246971_(com.Polarice3.Goety.utils.ModDamageSource.DISMISSED)), Float.MAX_VALUE);
        }
    }

    public void ownedTick() {
        if (!this.m_9236_().f_46443_ && this.limitedLifespan && --this.limitedLifeTicks <= 0) {
            this.lifeSpanDamage();
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.ownedTick();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.getOwnerId() != null) {
            tag.m_128362_("Owner", this.getOwnerId());
        }
        tag.m_128379_("Hostile", this.hostile);
        tag.m_128379_("Natural", this.natural);
        tag.m_128379_("LimitedLifespan", this.limitedLifespan);
        tag.m_128405_("LimitedLifeTicks", this.limitedLifeTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(OWNER_UNIQUE_ID, Optional.ofNullable(tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null));
        this.hostile = tag.m_128471_("Hostile");
        this.natural = tag.m_128471_("Natural");
        this.limitedLifespan = tag.m_128471_("LimitedLifespan");
        this.limitedLifeTicks = tag.m_128451_("LimitedLifeTicks");
    }
}
