// Stand-in for Minecraft's net.minecraft.world.entity.monster.hoglin.Hoglin (host type; only what the mod uses).
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Hoglin extends PathfinderMob implements Enemy {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }
}
