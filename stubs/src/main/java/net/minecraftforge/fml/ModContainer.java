// Stand-in for Forge's net.minecraftforge.fml.ModContainer (host type; one loaded mod with its bus and configs).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class ModContainer {
    private final ModInfo modInfo;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(ModInfo modInfo) {
        this(modInfo, new EventBus(modInfo.getModId()));
    }

    public ModContainer(ModInfo modInfo, IEventBus eventBus) {
        this.modInfo = modInfo;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    /** The mod's own bus (registry, setup, config and client registration events). */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public void addConfig(ModConfig config) {
        configs.add(config);
    }

    /** Configs the mod registered, in order, for the host to load. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
