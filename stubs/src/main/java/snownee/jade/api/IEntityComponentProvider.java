// Stand-in for Jade's snownee.jade.api.IEntityComponentProvider (other mod's API; only what the mod uses).
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

/** Adds lines to an entity's tooltip. */
public interface IEntityComponentProvider extends IJadeProvider {
    void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config);
}
