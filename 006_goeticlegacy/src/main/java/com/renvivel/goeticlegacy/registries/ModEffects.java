/*
 * Registers the single mod effect, the vulnerability mark, in a deferred register under the
 * goeticlegacy namespace; register(bus) attaches it to the mod bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.effects.VulnerabilityMarkEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "goeticlegacy");

    /**
     * Uses a constructor reference, so the effect is only created when the registry event fires
     * and not while the class loads.
     */
    public static final RegistryObject<MobEffect> VULNERABILITY_MARK =
            MOB_EFFECTS.register("vulnerability_mark", VulnerabilityMarkEffect::new);

    public static void register(IEventBus bus) {
        MOB_EFFECTS.register(bus);
    }
}
