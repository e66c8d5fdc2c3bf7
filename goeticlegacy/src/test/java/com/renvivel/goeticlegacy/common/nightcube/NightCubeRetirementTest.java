/*
 * Checks that using a night cube whose tag has the old inventory layout rewrites that tag and
 * resets the player's progress. The test writes version-1 progress with one unlocked entry and
 * gives the cube an Inventory tag holding UnlockedPages 2 and an empty Items list. It then uses
 * the cube in the main hand and checks the stack found in the hand afterwards.
 */
package com.renvivel.goeticlegacy.common.nightcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeProgress;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeStorage;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** Opening a cube of the old container format retires it and the player's old progress. */
class NightCubeRetirementTest {
    @Test
    void openingAnOldCubeKeepsOnlyItsPermanentPagesAndDropsOldProgress() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Heir");
        CompoundTag oldProgress = new CompoundTag();
        // Old progress layout: Version 1 and an Entries compound keyed by entry id, with an
        // Unlocked flag in each entry.
        oldProgress.m_128405_("Version", 1);
        CompoundTag oldEntries = new CompoundTag();
        CompoundTag oldEntry = new CompoundTag();
        oldEntry.m_128379_("Unlocked", true);
        oldEntries.m_128365_("goeticlegacy:briar_scroll", oldEntry);
        oldProgress.m_128365_("Entries", oldEntries);
        player.getPersistentData().m_128365_(NightCubeProgress.TAG_KEY, oldProgress);

        ItemStack cube = new ItemStack(ModItems.NIGHT_CUBE.get());
        CompoundTag inventory = new CompoundTag();
        inventory.m_128405_("UnlockedPages", 2);
        inventory.m_128365_("Items", new ListTag());
        cube.m_41784_().m_128365_("Inventory", inventory);
        player.m_21008_(InteractionHand.MAIN_HAND, cube);
        SimpleChannel.setLoopbackSender(() -> player);

        cube.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);

        // The stack is read back from the hand so the checks cover whatever stack the use leaves
        // there.
        ItemStack held = player.m_21205_();
        assertTrue(NightCubeStorage.isCurrent(held.m_41784_().m_128469_("Inventory")), "the cube's tag is rewritten");
        NightCubeItemHandler handler = NightCubeItem.getHandler(held);
        // The two old pages keep six slots, 0 to 5, which is three per page, and slot 6 stays
        // locked.
        for (int slot = 0; slot < 6; slot++) {
            assertTrue(handler.isSlotUnlocked(slot), "slot " + slot + " of the two old pages");
        }
        assertFalse(handler.isSlotUnlocked(6));
        // Version 2 is written, and the briar scroll entry that was unlocked before now reads as
        // locked.
        assertEquals(2, player.getPersistentData().m_128469_(NightCubeProgress.TAG_KEY).m_128451_("Version"));
        assertFalse(NightCubeProgress.isUnlocked(player.getPersistentData(), "goeticlegacy:briar_scroll"),
                "old entries are dropped, not converted");
    }
}
