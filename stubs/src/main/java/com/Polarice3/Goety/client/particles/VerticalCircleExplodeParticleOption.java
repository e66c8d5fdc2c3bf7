// Stand-in for com.Polarice3.Goety.client.particles.VerticalCircleExplodeParticleOption (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.particles;

public class VerticalCircleExplodeParticleOption {
}
