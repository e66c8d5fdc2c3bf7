// Stand-in for Minecraft's net.minecraft.world.entity.monster.Spider (host type; only what the mod uses).
package net.minecraft.world.entity.monster;


import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Spider extends Monster {
    public Spider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }
}
