/*
 * Exposes setters for seven private ShulkerBullet fields. A ShulkerBullet cast to this interface
 * can have its target, target UUID, move direction, flight step count and target deltas replaced.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ShulkerBullet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ShulkerBullet.class)
public interface ShulkerSoulDeflectionAccessor {

    /**
     * Only setters are generated, so none of these fields can be read through this interface.
     */
    @Accessor("finalTarget")
    void goeticlegacy$target(Entity target);

    @Accessor("targetId")
    void goeticlegacy$targetId(UUID targetId);

    @Accessor("currentMoveDirection")
    void goeticlegacy$direction(Direction direction);

    @Accessor("flightSteps")
    void goeticlegacy$flightSteps(int flightSteps);

    @Accessor("targetDeltaX")
    void goeticlegacy$deltaX(double deltaX);

    @Accessor("targetDeltaY")
    void goeticlegacy$deltaY(double deltaY);

    @Accessor("targetDeltaZ")
    void goeticlegacy$deltaZ(double deltaZ);
}
