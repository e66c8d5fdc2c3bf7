// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityManager (host type; one Capability per type name).
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityManager {
    private static final Map<String, Capability<?>> BY_NAME = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return (Capability<T>) get(type.getType());
    }

    static Capability<?> get(String name) {
        return BY_NAME.computeIfAbsent(name, Capability::new);
    }
}
