// Stand-in for net.minecraftforge.fml.config.ConfigFileTypeHandler (host/library type; only what the mod uses).
package net.minecraftforge.fml.config;

public class ConfigFileTypeHandler {
}
