/*
 * Deprecated shim that forwards to Config. SPEC aliases the entities spec, valuesAvailable and
 * both read overloads delegate to it, and markLoaded and clearClientProjection do nothing.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.Config;

import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

@Deprecated
public final class ServerConfig {
    public static final ForgeConfigSpec SPEC = Config.ENTITIES_SPEC;

    static void markLoaded() {
    }

    public static void clearClientProjection() {
    }

    public static boolean valuesAvailable() {
        // True only once the entities spec has a loaded config behind it.
        return Config.ENTITIES_SPEC.isLoaded();
    }

    public static <T> T read(ForgeConfigSpec.ConfigValue<T> value) {
        return Config.read(value);
    }

    public static <T> T read(Supplier<? extends ForgeConfigSpec.ConfigValue<T>> value) {
        return Config.read(value);
    }

    private ServerConfig() {
    }
}
