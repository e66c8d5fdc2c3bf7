/*
 * Declares where each of the mod's config files lives under the config directory and registers
 * them with Forge, so that old data is migrated before Forge parses each file. The four gameplay
 * specs are registered as common configs and the client spec as a client config. Each goes through
 * a handler whose reader first runs ConfigMigration and then delegates to the default reader. The
 * startup file stays outside Forge registration: startup() migrates it and returns its path, using
 * a spec built on demand.
 */
package com.renvivel.goeticlegacy.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.renvivel.goeticlegacy.Config;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.config.ConfigFileTypeHandler;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ConfigFiles {
    /**
     * Paths are relative to the config directory and all share the goeticlegacy subdirectory.
     */
    public static final String COMMON = "goeticlegacy/common.toml";
    public static final String ITEMS = "goeticlegacy/items.toml";
    public static final String SPELLS = "goeticlegacy/spells.toml";
    public static final String ENTITIES = "goeticlegacy/entities.toml";
    public static final String CLIENT = "goeticlegacy/client.toml";
    public static final String SERVER = "goeticlegacy/server.toml";

    public static final List<ConfigMigration.Legacy> COMMON_LEGACY = List.of(
            new ConfigMigration.Legacy("goeticlegacy-meteor.toml", "meteor"),
            new ConfigMigration.Legacy("goeticlegacy-common.toml", ""));
    public static final List<ConfigMigration.Legacy> CLIENT_LEGACY = List.of(
            new ConfigMigration.Legacy("goeticlegacy-client.toml", ""),
            new ConfigMigration.Legacy("goeticlegacy-spell-visuals.toml", "spell_visuals"));
    public static final List<ConfigMigration.Legacy> SERVER_LEGACY = List.of(
            new ConfigMigration.Legacy("goeticlegacy-statue-core.toml", ""),
            new ConfigMigration.Legacy("goeticlegacy-starfall-boundary.toml", ""),
            new ConfigMigration.Legacy("goeticlegacy-amethyst-brews.toml", ""));

    private ConfigFiles() {
    }

    /** Registers the gameplay files as common configs and the client file with its legacy sources. */
    public static void register(ModContainer container) {
        // Gameplay files get an empty legacy list here; their migration runs through
        // prepareGameplay in the reader instead.
        for (var file : gameplay()) {
            register(container, ModConfig.Type.COMMON, file.spec(), file.path(), List.of());
        }
        register(container, ModConfig.Type.CLIENT, ClientConfig.CLIENT_SPEC, CLIENT, CLIENT_LEGACY);
    }

    public record GameplayFile(String path, ForgeConfigSpec spec) {
    }

    public static List<GameplayFile> gameplay() {
        return List.of(
                new GameplayFile(ITEMS, Config.ITEMS_SPEC),
                new GameplayFile(SPELLS, Config.SPELLS_SPEC),
                new GameplayFile(ENTITIES, Config.ENTITIES_SPEC),
                new GameplayFile(COMMON, Config.COMMON_SPEC));
    }

    private static void register(ModContainer container, ModConfig.Type type, ForgeConfigSpec spec, String path,
            List<ConfigMigration.Legacy> legacy) {
        // The anonymous ModConfig swaps in its own handler, created once per config, so every
        // getHandler call returns the same instance.
        container.addConfig(new ModConfig(type, spec, container, path) {
            private final ConfigFileTypeHandler handler = new ConfigFileTypeHandler() {
                @Override
                public Function<ModConfig, CommentedFileConfig> reader(Path configDirectory) {
                    var target = type == ModConfig.Type.CLIENT ? ConfigKeyMoves.Target.CLIENT : ConfigKeyMoves.Target.COMMON;
                    return config -> {
                        // Migration runs inside the returned function, so it is redone on every
                        // read Forge performs, before the default reader opens the file. For
                        // common reads, prepareGameplay receives only the directory, and each of
                        // the four gameplay files triggers it.
                        if (type == ModConfig.Type.COMMON) {
                            ConfigMigration.prepareGameplay(configDirectory);
                        } else {
                            // The client file is migrated with its legacy list and only the key
                            // moves aimed at the client target.
                            ConfigMigration.prepareToml(configDirectory, path, spec, legacy, null, FMLPaths.CONFIGDIR.get(), ConfigKeyMoves.forTarget(target));
                        }
                        return super.reader(configDirectory).apply(config);
                    };
                }
            };

            @Override
            public ConfigFileTypeHandler getHandler() {
                return handler;
            }
        });
    }

    public static Path local(String path, String legacyChild) {
        return ConfigMigration.localFile(FMLPaths.CONFIGDIR.get(), path, legacyChild);
    }

    /** Migrates the startup file and returns its location. */
    public static Path startup() {
        var root = FMLPaths.CONFIGDIR.get();
        var path = "goeticlegacy/startup.toml";
        // Startup settings have a single legacy source and use the STARTUP key moves; the config
        // root is passed as both directory arguments.
        ConfigMigration.prepareToml(root, path, startupSpec(), List.of(
                new ConfigMigration.Legacy("goeticlegacy-servant-school-attributes.toml", "")),
                null, root, ConfigKeyMoves.forTarget(ConfigKeyMoves.Target.STARTUP));
        return root.resolve(path);
    }

    /**
     * Builds a fresh spec on every call, holding one boolean, registerSchoolAttributes, that
     * defaults to false. ConfigKeyMoves also obtains the startup spec through this method.
     */
    static ForgeConfigSpec startupSpec() {
        var builder = new ForgeConfigSpec.Builder();
        builder.comment(
                "Register servant school attributes at startup; restart and keep both sides consistent.",
                "Internal accessory effects remain active. Back up worlds with permanent school attributes before disabling.",
                "启动时注册仆从流派属性；修改须重启，两端一致。",
                "内部饰品效果始终保留；停用前备份使用永久流派属性的世界。")
                .define("registerSchoolAttributes", false);
        return builder.build();
    }
}
