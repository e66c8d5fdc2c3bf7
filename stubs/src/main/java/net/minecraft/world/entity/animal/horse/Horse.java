// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.Horse (host type; only what the mod uses).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends PathfinderMob {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }
}
