// Stand-in for Forge's net.minecraftforge.client.event.RegisterParticleProvidersEvent (host type; records particle providers by type).
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
    /** Makes a provider from the particle's sprite set (the game's ParticleEngine.SpriteParticleRegistration). */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private final Map<ParticleType<?>, Object> providers = new LinkedHashMap<>();

    /** A provider that needs no sprites. */
    public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** A provider made once the type's sprite set is loaded. */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration);
    }

    /** Host: by type, the provider or the sprite-set registration given. */
    public Map<ParticleType<?>, Object> getProviders() {
        return Collections.unmodifiableMap(providers);
    }
}
