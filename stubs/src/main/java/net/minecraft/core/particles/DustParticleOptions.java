// Stand-in for net.minecraft.core.particles.DustParticleOptions (host/library type; only what the mod uses).
package net.minecraft.core.particles;

import java.util.Locale;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // Scale is kept as given, while the game clamps it to 0.01 to 4, so 10 becomes 4 there.
        this.scale = scale;
    }

    public Vector3f m_252837_() {
        return color;
    }

    public float m_175813_() {
        return scale;
    }

    @Override
    public ParticleType<DustParticleOptions> m_6012_() {
        return ParticleTypes.DUST;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        buffer.writeFloat(color.x());
        buffer.writeFloat(color.y());
        buffer.writeFloat(color.z());
        buffer.writeFloat(scale);
    }

    @Override
    public String m_5942_() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f", BuiltInRegistries.f_257034_.m_7981_(m_6012_()), color.x(), color.y(), color.z(), scale);
    }
}
