// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal (host type; only what the mod uses).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() {
        return tame;
    }

    @Override
    public UUID m_21805_() {
        return ownerUUID;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Minecraft also saves and reads a Sitting flag; this stub keeps only Owner.
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) {
            tag.m_128362_("Owner", ownerUUID);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.m_128403_("Owner")) {
            ownerUUID = tag.m_128342_("Owner");
            tame = true;
        }
    }
}
