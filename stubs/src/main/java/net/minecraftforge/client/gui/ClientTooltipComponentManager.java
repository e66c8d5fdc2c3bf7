// Stand-in for Forge's net.minecraftforge.client.gui.ClientTooltipComponentManager (host type; the client parts of tooltip images).
package net.minecraftforge.client.gui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** The factories that mods register (RegisterClientTooltipComponentFactoriesEvent), by tooltip component type. */
public final class ClientTooltipComponentManager {
    static final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> FACTORIES =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private ClientTooltipComponentManager() {
    }

    /** Host: the map the registration event fills. */
    public static Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories() {
        return FACTORIES;
    }

    /** The client part of the component made by the factory of its type, or null when none is registered. */
    public static ClientTooltipComponent createClientTooltipComponent(TooltipComponent component) {
        Function<TooltipComponent, ClientTooltipComponent> factory = FACTORIES.get(component.getClass());
        return factory == null ? null : factory.apply(component);
    }
}
