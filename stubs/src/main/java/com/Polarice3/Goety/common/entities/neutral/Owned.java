// Stand-in for the Goety mod's com.Polarice3.Goety.common.entities.neutral.Owned (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.entities.neutral;

import com.Polarice3.Goety.api.entities.IOwned;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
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
    private UUID ownerUniqueId;
    private int ownerClientId = -1;
    private boolean hostile;
    private boolean natural;
    public boolean limitedLifespan;
    public int limitedLifeTicks;

    public Owned(EntityType<? extends Owned> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder setCustomAttributes() {
        return Mob.m_21552_();
    }

    @Override
    public UUID getOwnerId() {
        return this.ownerUniqueId;
    }

    @Override
    public void setOwnerId(UUID ownerId) {
        this.ownerUniqueId = ownerId;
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
        if (this.ownerUniqueId == null) {
            return null;
        }
        Entity owner = null;
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            owner = serverLevel.m_8791_(this.ownerUniqueId);
        } else if (this.ownerClientId >= 0) {
            owner = this.m_9236_().m_6815_(this.ownerClientId);
        }
        return owner instanceof LivingEntity living ? living : null;
    }

    @Override
    public void setTrueOwner(LivingEntity owner) {
        this.setOwnerId(owner == null ? null : owner.m_20148_());
        this.ownerClientId = owner == null ? -1 : owner.m_19879_();
    }

    public void removeTrueOwner() {
        this.setOwnerId(null);
        this.ownerClientId = -1;
    }

    public int getOwnerClientId() {
        return this.ownerClientId;
    }

    public void setOwnerClientId(int id) {
        this.ownerClientId = id;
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
        if (this.ownerUniqueId != null) {
            tag.m_128362_("Owner", this.ownerUniqueId);
        }
        tag.m_128379_("Hostile", this.hostile);
        tag.m_128379_("Natural", this.natural);
        tag.m_128379_("LimitedLifespan", this.limitedLifespan);
        tag.m_128405_("LimitedLifeTicks", this.limitedLifeTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.ownerUniqueId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.hostile = tag.m_128471_("Hostile");
        this.natural = tag.m_128471_("Natural");
        this.limitedLifespan = tag.m_128471_("LimitedLifespan");
        this.limitedLifeTicks = tag.m_128451_("LimitedLifeTicks");
    }
}
