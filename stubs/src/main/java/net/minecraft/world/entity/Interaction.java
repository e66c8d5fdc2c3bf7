// Stand-in for Minecraft's net.minecraft.world.entity.Interaction (host type; only what the mod uses).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
    }
}
