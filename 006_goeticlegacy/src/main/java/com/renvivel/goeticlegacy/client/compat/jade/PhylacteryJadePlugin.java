package com.renvivel.goeticlegacy.client.compat.jade;

import net.minecraft.world.entity.LivingEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Registers the Phylactery's Jade integrations.
 *
 * <p>The provider is registered against {@link LivingEntity};
 * {@link ProjectionStateProvider} only adds its line for projection entities.
 */
@WailaPlugin("goeticlegacy")
public class PhylacteryJadePlugin implements IWailaPlugin {
    @Override
    public void register(IWailaCommonRegistration registration) {
        // No server-side providers.
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerEntityComponent(ProjectionStateProvider.INSTANCE, LivingEntity.class);
    }
}
