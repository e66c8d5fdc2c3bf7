// Stand-in for com.Polarice3.Goety.client.particles.SphereExplodeParticleOption (host/library type; only what the mod uses).
package com.Polarice3.Goety.client.particles;

public class SphereExplodeParticleOption {
}
