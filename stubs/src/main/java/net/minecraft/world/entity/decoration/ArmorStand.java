// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand (host type; only what the mod uses).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }

    /**
     * No code here sets marker, so this always gives false.
     */
    public boolean m_31677_() {
        return marker;
    }

}
