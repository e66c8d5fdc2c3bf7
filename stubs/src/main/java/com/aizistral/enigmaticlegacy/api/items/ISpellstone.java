// Stand-in for com.aizistral.enigmaticlegacy.api.items.ISpellstone (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.api.items;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A spellstone: an equipped curio with an active ability on a cooldown. */
public interface ISpellstone {
    void triggerActiveAbility(Level world, ServerPlayer player, ItemStack stack);

    int getCooldown(@Nullable Player player);
}
