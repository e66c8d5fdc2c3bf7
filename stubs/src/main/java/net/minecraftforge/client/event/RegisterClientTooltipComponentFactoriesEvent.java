// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent (host type; records tooltip component factories).
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.client.gui.ClientTooltipComponentManager;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientTooltipComponentFactoriesEvent extends Event {
    /** Forge's ClientTooltipComponentManager's factories, which tooltips make their image parts with. */
    private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories =
            ClientTooltipComponentManager.factories();

    @SuppressWarnings("unchecked")
    public <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        factories.put(type, (Function<TooltipComponent, ClientTooltipComponent>) factory);
    }

    /** Host: the factories registered, by component type. */
    public Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> getFactories() {
        return Collections.unmodifiableMap(factories);
    }
}
