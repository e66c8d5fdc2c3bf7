// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame (host type; only what the mod uses).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }
}
