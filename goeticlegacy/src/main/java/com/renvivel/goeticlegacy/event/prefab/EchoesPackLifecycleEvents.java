/*
 * Copies the goeticlegacy_echoes_packs compound from the old player's persistent data onto the new
 * player entity when Forge clones a player, so the packs carry over. Only server players are
 * handled, and nothing is written when the old entity has no such compound.
 */
package com.renvivel.goeticlegacy.event.prefab;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EchoesPackLifecycleEvents {
    private EchoesPackLifecycleEvents() {}

    /**
     * HIGHEST priority runs this copy ahead of normal-priority Clone listeners, so they already
     * see the packs on the new player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag original = event.getOriginal().getPersistentData();
        if (original.contains("goeticlegacy_echoes_packs", Tag.TAG_COMPOUND)) {
            player.getPersistentData().put(
                    "goeticlegacy_echoes_packs", original.getCompound("goeticlegacy_echoes_packs").copy());
        }
    }
}
