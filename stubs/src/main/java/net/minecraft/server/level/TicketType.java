// Stand-in for Minecraft's net.minecraft.server.level.TicketType (host type; only what the mod uses).
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    /**
     * Kept but never read here, unlike Minecraft's getComparator.
     */
    private final Comparator<T> comparator;

    private TicketType(String name, Comparator<T> comparator) {
        this.name = name;
        this.comparator = comparator;
    }

    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator);
    }

    @Override
    public String toString() {
        return name;
    }
}
