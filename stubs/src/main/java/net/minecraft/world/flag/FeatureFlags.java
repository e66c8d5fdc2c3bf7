// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags (host type; only what the mod uses).
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    /** The flags a new world starts with: vanilla only. */
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet(Set.of("minecraft:vanilla"));

    private FeatureFlags() {
    }
}
