/*
 * Reads one startup-only flag from its own TOML file in the config directory, creating that file
 * with a default of false when it does not exist. The nested Startup holder computes the flag the
 * first time enabled() is called, and JVM class initialization runs loadStartup exactly once, so
 * the value then stays fixed for the process.
 */
package com.renvivel.goeticlegacy.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Startup-only switch kept in its own file. It is read once on first access, so later
 * config reloads cannot change it.
 */
public final class ServantSchoolAttributeConfig {
    public static final String FILE_NAME = "goeticlegacy-servant-school-attributes.toml";

    private static final String DEFAULT_FILE = """
        # Startup-only registry switch. Default: false. Restart Minecraft/server after changing.
        # Keep this file consistent on the dedicated server and every client.
        # true registers ten servant damage multipliers and ten damage reduction ratios.
        # Existing internal accessory effects remain active in either mode; they are not mirrored.
        # Back up worlds using permanent school attributes before disabling this registry feature.
        registerSchoolAttributes = false
        """;

    private ServantSchoolAttributeConfig() {
    }

    /**
     * If loadStartup throws here, the first enabled() call fails with ExceptionInInitializerError
     * and later calls fail with NoClassDefFoundError.
     */
    private static final class Startup {
        private static final boolean ENABLED = loadStartup();
    }

    public static boolean enabled() {
        return Startup.ENABLED;
    }

    private static boolean loadStartup() {
        Path path = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        boolean enabled = read(path);
        LogUtils.getLogger().info("Servant school Attribute registration: {} (startup-only, {})",
            enabled, path);
        return enabled;
    }

    /**
     * Package-private and path-based, so it can run on any file; a missing key yields false, a
     * boolean yields itself, and anything else, such as the string "true", is rejected.
     */
    static boolean read(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
            try {
                // CREATE_NEW writes the default only when no file exists; an existing file raises
                // FileAlreadyExistsException and is left untouched.
                Files.writeString(path, DEFAULT_FILE, StandardOpenOption.CREATE_NEW);
            } catch (FileAlreadyExistsException ignored) {
                // An existing file is kept as it is.
            }
            try (CommentedFileConfig config = CommentedFileConfig.builder(path).sync().build()) {
                config.load();
                Object value = config.get("registerSchoolAttributes");
                if (value == null) {
                    // A missing key falls back to the safe default.
                    return false;
                }
                // Only a TOML boolean is accepted.
                if (value instanceof Boolean enabled) return enabled;
                throw new IllegalArgumentException("registerSchoolAttributes must be a TOML boolean");
            }
        } catch (Exception exception) {
            // The IllegalArgumentException above is caught here too, so every failure reaches
            // callers as an IllegalStateException naming the path.
            throw new IllegalStateException("Cannot read startup registry config " + path, exception);
        }
    }
}
