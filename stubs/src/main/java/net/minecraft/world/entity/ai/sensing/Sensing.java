// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.Sensing (host type; only what the mod uses).
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public boolean m_148306_(Entity target) {
        return mob.m_142582_(target);
    }
}
