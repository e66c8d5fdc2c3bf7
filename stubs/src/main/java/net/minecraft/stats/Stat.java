// Stand-in for net.minecraft.stats.Stat (host/library type; one statistic: a stat type and its value).
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Stat{" + type + ":" + value + "}";
    }
}
