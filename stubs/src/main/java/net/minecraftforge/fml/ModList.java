// Stand-in for Forge's net.minecraftforge.fml.ModList (host type; answers from the ids the host filled in).
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>(List.of("minecraft", "forge"));
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Host: a mod that is present and has a container. */
    public synchronized void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
        loaded.add(container.getModId());
    }

    /** Host: an id that counts as loaded without a container (another mod that is present). */
    public synchronized void addLoaded(String modId) {
        loaded.add(modId);
    }

    public synchronized boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public synchronized int size() {
        return loaded.size();
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public synchronized ModFileInfo getModFileById(String modId) {
        ModContainer container = containers.get(modId);
        return container == null ? null : container.getModInfo().getOwningFile();
    }

    /** Infos of the mods that have a container. */
    public synchronized List<ModInfo> getMods() {
        return containers.values().stream().map(ModContainer::getModInfo).toList();
    }
}
