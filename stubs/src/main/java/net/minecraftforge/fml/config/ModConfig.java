// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig (host type; one config file of a mod).
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    /** File name relative to the config directory. */
    public String getFileName() {
        return fileName;
    }

    /** The file reader; a mod may return its own to act before the file is read. */
    public ConfigFileTypeHandler getHandler() {
        return ConfigFileTypeHandler.TOML;
    }

    /** Host: hands the loaded data to the spec. */
    public void setConfigData(CommentedConfig data) {
        spec.acceptConfig(data);
    }

    public void save() {
        spec.save();
    }
}
