// Stand-in for Forge's net.minecraftforge.fml.config.ConfigFileTypeHandler (host type; opens a config's TOML file).
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ConfigFileTypeHandler {
    public static final ConfigFileTypeHandler TOML = new ConfigFileTypeHandler();

    static {
        // Tables read from a file keep the file's key order (as the spec order is kept when written).
        Config.setInsertionOrderPreserved(true);
    }

    /** Opens (creating when missing) and reads the config's TOML file under the given directory. */
    public Function<ModConfig, CommentedFileConfig> reader(Path configBasePath) {
        return config -> {
            Path file = configBasePath.resolve(config.getFileName());
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                    .sync()
                    .preserveInsertionOrder()
                    .onFileNotFound(FileNotFoundAction.CREATE_EMPTY)
                    .writingMode(WritingMode.REPLACE)
                    .build();
            data.load();
            return data;
        };
    }
}
