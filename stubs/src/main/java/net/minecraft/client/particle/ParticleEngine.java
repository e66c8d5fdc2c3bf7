// Stand-in for net.minecraft.client.particle.ParticleEngine (host/library type; only what the mod uses).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

/**
 * Keeps the particle providers registered at client start (by type) and the live particles of the
 * client's level, which the host sets with the level; creating a particle asks the provider of the
 * options' type; tick advances the particles; render draws them.
 */
public class ParticleEngine {
    /** Makes a provider from the particle type's sprite set. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /**
     * The sprites of a type are those its particle definition lists, loaded onto the particle atlas;
     * neither the definitions nor the textures (art) are in the jar, so the set holds none.
     */
    private static final SpriteSet NO_SPRITES = new SpriteSet() {
        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            return null;
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return null;
        }
    };

    private ClientLevel level;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new ConcurrentHashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    public ParticleEngine(ClientLevel level) {
        this.level = level;
    }

    /** Host: the client's level changed; the particles of the old one go. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        register(type, registration.create(NO_SPRITES));
    }

    /** Host: the live particles. */
    public List<Particle> getParticles() {
        return Collections.unmodifiableList(particles);
    }

    public void m_107344_(Particle particle) {
        particles.add(particle);
    }

    public void add(Particle particle) {
        m_107344_(particle);
    }

    @SuppressWarnings("unchecked")
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed,
                              double zSpeed) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.m_6012_());
        if (provider == null) {
            return null;
        }
        Particle particle = provider.m_6966_(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            m_107344_(particle);
        }
        return particle;
    }

    /**
     * Draws the live particles, one batch per render type in the game's order: the sheet types into
     * the tesselator's builder as quads of the particle vertex format, then drawn; CUSTOM particles
     * draw themselves. A particle that may be culled is skipped when its box is outside the frustum.
     */
    public void render(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, LightTexture lightTexture,
                       Camera camera, float partialTick, Frustum frustum) {
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        for (ParticleRenderType type : List.of(ParticleRenderType.f_107429_, ParticleRenderType.f_107431_,
                ParticleRenderType.f_107433_)) {
            boolean sheet = type != ParticleRenderType.f_107433_;
            if (sheet) {
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }
            for (Particle particle : particles) {
                if (particle.m_7556_() == type && (frustum == null || !particle.shouldCull()
                        || frustum.m_113029_(particle.getBoundingBox()))) {
                    particle.m_5744_(builder, camera, partialTick);
                }
            }
            if (sheet) {
                tesselator.m_85914_();
            }
        }
    }

    public void m_107388_() {
        for (Particle particle : new ArrayList<>(particles)) {
            particle.m_5989_();
            if (!particle.m_107276_()) {
                particles.remove(particle);
            }
        }
    }
}
