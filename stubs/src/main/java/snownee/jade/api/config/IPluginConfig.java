// Stand-in for Jade's snownee.jade.api.config.IPluginConfig (other mod's API; only what the mod uses).
package snownee.jade.api.config;

import net.minecraft.resources.ResourceLocation;

/** The player's Jade settings. */
public interface IPluginConfig {
    boolean get(ResourceLocation key);
}
