// Stand-in for Forge's config loading (net.minecraftforge.fml.config.ConfigTracker; host-facing, own small loader).
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class ConfigTracker {
    private ConfigTracker() {
    }

    /**
     * Host: reads every config of the given type that the container registered from its TOML file
     * under configDir (through the config's own handler), corrects and saves it, and posts
     * ModConfigEvent.Loading on the mod's bus. Returns the configs it loaded.
     */
    public static List<ModConfig> loadConfigs(ModContainer container, ModConfig.Type type, Path configDir) {
        List<ModConfig> loaded = new ArrayList<>();
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != type) continue;
            CommentedFileConfig data = config.getHandler().reader(configDir).apply(config);
            config.setConfigData(data);
            container.getEventBus().post(new ModConfigEvent.Loading(config));
            data.save();
            loaded.add(config);
        }
        return loaded;
    }
}
