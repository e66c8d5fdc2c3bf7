// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ShulkerBullet (host type; only what the mod uses).
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShulkerBullet extends Projectile {
    private Entity finalTarget;
    private UUID targetId;
    private Direction currentMoveDirection;
    private int flightSteps;
    private double targetDeltaX;
    private double targetDeltaY;
    private double targetDeltaZ;

    /**
     * There is no tick override, so unlike Minecraft's bullet it never homes in on its target.
     */
    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
    }
}
