// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity (host type; only what the mod uses).
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();

    default LivingEntity m_269323_() {
        UUID owner = m_21805_();
        return owner != null && this instanceof Entity self ? self.m_9236_().m_46003_(owner) : null;
    }
}
