/*
 * Reads one startup-only boolean, registerSchoolAttributes, from its own TOML file kept apart from
 * the Forge config specs. The value is loaded the first time enabled() is called, through the
 * Startup holder class, and then stays fixed for the life of the JVM. read writes a default file
 * when none exists and then parses it. Any I/O, parse or type failure is rethrown as
 * IllegalStateException, which surfaces while Startup is being initialized.
 */
package com.renvivel.goeticlegacy.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class ServantSchoolAttributeConfig {
    public static final String FILE_NAME = "goeticlegacy-servant-school-attributes.toml";
    private static final String DEFAULT_FILE = """
            # Register servant school attributes at startup; restart and keep both sides consistent.
            # Internal accessory effects remain active. Back up worlds with permanent school attributes before disabling.
            # 启动时注册仆从流派属性；修改须重启，两端一致。
            # 内部饰品效果始终保留；停用前备份使用永久流派属性的世界。
            registerSchoolAttributes = false
            """;

    private ServantSchoolAttributeConfig() {
    }

    /**
     * Holder idiom: the JVM initializes Startup only on first access to ENABLED, so loadStartup
     * runs once and thread-safely.
     */
    private static final class Startup {
        private static final boolean ENABLED = loadStartup();
    }

    public static boolean enabled() {
        return Startup.ENABLED;
    }

    private static boolean loadStartup() {
        Path path = ConfigFiles.startup();
        boolean enabled = read(path);
        LogUtils.getLogger().info("Servant school Attribute registration: {} (startup-only, {})", enabled, path);
        return enabled;
    }

    static boolean read(Path path) {
        try {
            // Creates the parent directories first so that the CREATE_NEW write below does not
            // fail on a fresh install.
            Files.createDirectories(path.toAbsolutePath().getParent());
            try {
                // CREATE_NEW never overwrites. An existing file, edited or not, raises
                // FileAlreadyExistsException, which is swallowed so the user's settings survive.
                Files.writeString(path, DEFAULT_FILE, StandardOpenOption.CREATE_NEW);
            } catch (FileAlreadyExistsException ignored) {
            }
            try (CommentedFileConfig config = CommentedFileConfig.builder(path).sync().build()) {
                config.load();
                Object value = config.get("registerSchoolAttributes");
                // A file that lacks the key counts as disabled, the same as the default file's
                // value.
                if (value == null) return false;
                // A quoted "true" or a number is rejected rather than coerced, and the outer catch
                // wraps that rejection into IllegalStateException.
                if (!(value instanceof Boolean enabled)) {
                    throw new IllegalArgumentException("registerSchoolAttributes must be a TOML boolean");
                }
                return enabled;
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read startup registry config " + path, exception);
        }
    }
}
