// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb (host type; only what the mod uses).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private static final EntityType<ExperienceOrb> ORB_TYPE = EntityType.Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new,
            MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("minecraft:experience_orb");

    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(ORB_TYPE, level);
        m_6034_(x, y, z);
        this.value = value;
    }

}
