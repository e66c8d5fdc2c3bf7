// Stand-in for the Goety mod's com.Polarice3.Goety.client.particles.DustCloudParticleOption (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.particles;

public class DustCloudParticleOption {
}
