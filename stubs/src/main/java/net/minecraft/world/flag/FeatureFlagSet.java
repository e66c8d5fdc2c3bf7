// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet (host type; a set of enabled feature flags).
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    private final Set<String> flags;

    FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && other.flags.equals(this.flags);
    }

    @Override
    public int hashCode() {
        return this.flags.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + this.flags;
    }
}
