// Stand-in for Jade's snownee.jade.api.IBlockComponentProvider (other mod's API; only what the mod uses).
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

/** Adds lines to a block's tooltip. */
public interface IBlockComponentProvider extends IJadeProvider {
    void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config);
}
