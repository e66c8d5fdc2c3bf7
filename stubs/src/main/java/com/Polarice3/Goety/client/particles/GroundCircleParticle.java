// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.GroundCircleParticle (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;

/** A flat ring lying on the ground; drawing only. */
public class GroundCircleParticle extends TextureSheetParticle {
    public GroundCircleParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }
}
