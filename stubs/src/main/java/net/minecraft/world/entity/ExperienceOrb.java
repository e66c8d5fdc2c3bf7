// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb (host type; only what the mod uses).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    // Registered under its id in the entity type registry, as the game registers its types.
    private static final EntityType<ExperienceOrb> ORB_TYPE = Registry.m_122965_(BuiltInRegistries.f_256780_,
            new ResourceLocation("minecraft:experience_orb"), EntityType.Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new,
                    MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("minecraft:experience_orb"));

    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(ORB_TYPE, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    /** award: the amount as orbs at the position, each of the largest value it still holds. */
    public static void m_147082_(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 pos, int amount) {
        while (amount > 0) {
            int value = m_20782_(amount);
            amount -= value;
            level.m_7967_(new ExperienceOrb(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, value));
        }
    }

    /** getExperienceValue: the largest orb value (1, 3, 7, 17, 37, 73, 149, 307, 617, 1237, 2477) up to the amount. */
    public static int m_20782_(int amount) {
        int[] values = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3};
        for (int value : values) {
            if (amount >= value) {
                return value;
            }
        }
        return 1;
    }

}
