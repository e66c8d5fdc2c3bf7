// Stand-in for Forge's net.minecraftforge.client.event.RegisterParticleProvidersEvent (host type; registers particle providers with the client's particle engine).
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
    private final ParticleEngine particleEngine;
    private final Map<ParticleType<?>, Object> providers = new LinkedHashMap<>();

    /** Host: fired at client start with the client's particle engine, which keeps what is registered. */
    public RegisterParticleProvidersEvent(ParticleEngine particleEngine) {
        this.particleEngine = particleEngine;
    }

    /** A provider that needs no sprites. */
    public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
        particleEngine.register(type, provider);
    }

    /** A provider made once the type's sprite set is loaded. */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              ParticleEngine.SpriteParticleRegistration<T> registration) {
        providers.put(type, registration);
        particleEngine.register(type, registration);
    }

    /** Host: by type, the provider or the sprite-set registration given. */
    public Map<ParticleType<?>, Object> getProviders() {
        return Collections.unmodifiableMap(providers);
    }
}
