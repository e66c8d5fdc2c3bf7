/*
 * Holds a snapshot of a living entity's registry type, UUID, position, angles, size, pose and baby
 * flag, plus an optional ambient sound snapshot. The soul visual service stores this snapshot and
 * sends it in its packets.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public record LanternSoulVfxAppearance(
    ResourceLocation type,
    UUID entity,
    Vec3 position,
    float yaw,
    float bodyYaw,
    float headYaw,
    float pitch,
    float width,
    float height,
    int pose,
    boolean baby,
    @Nullable LanternSoulAmbient ambient) {
  /**
   * Returns null when the entity type has no registry key. The pose is stored as its enum ordinal,
   * so readers depend on that enum's order.
   */
  public static LanternSoulVfxAppearance sample(LivingEntity entity) {
    ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
    if (type == null) return null;
    return new LanternSoulVfxAppearance(
        type,
        entity.m_20148_(),
        entity.m_20182_(),
        entity.m_146908_(),
        entity.f_20883_,
        entity.f_20885_,
        entity.m_146909_(),
        entity.m_20205_(),
        entity.m_20206_(),
        entity.m_20089_().ordinal(),
        entity.m_6162_(),
        // Silent entities carry no ambient sound snapshot
        entity.m_20067_()
            || !(entity instanceof LanternSoulAmbient.Source source)
            ? null
            : source.goeticlegacy$ambientSnapshot());
  }
}
