// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.Warden (host type; only what the mod uses).
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    public Warden(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public void m_219459_(LivingEntity target) {
        m_6274_().m_21879_(MemoryModuleType.f_26372_, target);
    }
}
