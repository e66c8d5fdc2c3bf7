// Stand-in for snownee.jade.api.config.IPluginConfig (host/library type; only what the mod uses).
package snownee.jade.api.config;

public class IPluginConfig {
}
