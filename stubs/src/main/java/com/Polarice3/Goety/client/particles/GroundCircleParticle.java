// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.GroundCircleParticle (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Consumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;
import org.joml.Quaternionf;

/** A flat ring lying on the ground; drawing only. */
public class GroundCircleParticle extends TextureSheetParticle {
    public GroundCircleParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /** Draws the sprite quad turned by the given rotation; drawing does nothing in the stand-in. */
    public void renderRotatedParticle(VertexConsumer consumer, Camera camera, float partialTicks,
                                      Consumer<Quaternionf> rotation) {
    }
}
