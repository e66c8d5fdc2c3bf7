/*
 * On each player clone, copies three personal court keys from the old player's persistent data to
 * the new player. These are the unlock flag, the void-return choice and the
 * goeticlegacy_personal_court entry.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PersonalCourtCloneHandler {

    private PersonalCourtCloneHandler() {}

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }
        CompoundTag oldTag = event.getOriginal().getPersistentData();
        CompoundTag newTag = newPlayer.getPersistentData();
        copy(oldTag, newTag, PersonalCourtVoidHandler.TAG_UNLOCKED);
        copy(oldTag, newTag, PersonalCourtVoidHandler.TAG_VOID_RETURN_CENTER);
        copy(oldTag, newTag, "goeticlegacy_personal_court");
    }

    private static void copy(CompoundTag oldTag, CompoundTag newTag, String key) {
        // Only keys present on the old tag are written, so an absent key leaves the new tag
        // unchanged.
        if (oldTag.m_128441_(key)) {
            newTag.m_128365_(key, oldTag.m_128423_(key).m_6426_());
        }
    }
}
