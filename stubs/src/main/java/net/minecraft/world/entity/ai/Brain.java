// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain (host type; only what the mod uses).
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

// Keeps memories with their time to live; the stand-in host runs no behaviours, so nothing counts down.
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Memory<?>> memories = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) {
        Memory<?> memory = memories.get(type);
        // An unregistered type gives empty here, where Minecraft throws.
        return memory == null ? Optional.empty() : Optional.of((U) memory.value());
    }

    public <U> long m_147341_(MemoryModuleType<U> type) {
        Memory<?> memory = memories.get(type);
        return memory == null ? 0L : memory.timeToLive();
    }

    public boolean m_21874_(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        return switch (status) {
            case VALUE_PRESENT -> memories.containsKey(type);
            case VALUE_ABSENT -> !memories.containsKey(type);
            // Always true here. Minecraft checks whether the brain registered the type.
            case REGISTERED -> true;
        };
    }

    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        m_21882_(type, value, Long.MAX_VALUE);
    }

    public <U> void m_21882_(MemoryModuleType<U> type, U value, long timeToLive) {
        if (value == null) {
            memories.remove(type);
        } else {
            memories.put(type, new Memory<>(value, timeToLive));
        }
    }

    public <U> void m_21936_(MemoryModuleType<U> type) {
        memories.remove(type);
    }

    private record Memory<U>(U value, long timeToLive) {
    }
}
