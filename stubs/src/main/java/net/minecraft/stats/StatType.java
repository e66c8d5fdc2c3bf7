// Stand-in for net.minecraft.stats.StatType (host/library type; a kind of statistic over values of T).
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    /** The statistic of this type for {@code value} (one per value). */
    public synchronized Stat<T> m_12902_(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public Stat<T> get(T value) {
        return m_12902_(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
