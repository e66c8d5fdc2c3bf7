// Stand-in for net.minecraft.advancements.critereon.ConsumeItemTrigger (host/library type; only what the mod uses).
// Advancement triggers are not evaluated by the stand-in host, so triggering does nothing.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger {
    public void m_23682_(ServerPlayer player, ItemStack stack) {
    }

    public void trigger(ServerPlayer player, ItemStack stack) {
        m_23682_(player, stack);
    }
}
