// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.PiglinBrute (host type; only what the mod uses).
package net.minecraft.world.entity.monster.piglin;


import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PiglinBrute extends AbstractPiglin {
    public PiglinBrute(EntityType<? extends PiglinBrute> type, Level level) {
        super(type, level);
    }
}
