// Stand-in for Minecraft's net.minecraft.world.entity.projectile.SpectralArrow (host type; only what the mod uses).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }
}
