// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.NumberProvider (host type; only what the mod uses).
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

/** Gives a number for a loot context (how many rolls, for example). */
public interface NumberProvider {
    float m_142688_(LootContext context);

    default int m_142683_(LootContext context) {
        return Math.round(m_142688_(context));
    }
}
