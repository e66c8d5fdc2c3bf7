// Stand-in for net.minecraft.client.particle.ParticleRenderType (host/library type; only what the mod uses).
package net.minecraft.client.particle;

/** How a group of particles is drawn (which sheet, blending); here only the named kinds. */
public interface ParticleRenderType {
    ParticleRenderType f_107429_ = new Named("TERRAIN_SHEET");
    ParticleRenderType f_107431_ = new Named("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType f_107433_ = new Named("CUSTOM");
    ParticleRenderType TERRAIN_SHEET = f_107429_;

    record Named(String name) implements ParticleRenderType {
        @Override
        public String toString() {
            return name;
        }
    }
}
