// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Arrow (host type; the arrow a bow shoots).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, LivingEntity shooter) {
        super(EntityType.f_20548_, shooter, level);
    }
}
