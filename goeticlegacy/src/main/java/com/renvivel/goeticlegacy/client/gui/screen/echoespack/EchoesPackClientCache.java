/*
 * Keeps a client-side copy of each echoes pack's contents, keyed by a uuid string, for screens to
 * read. update decodes the slot NBT through a temporary EchoesPackItemHandler and stores both the
 * stack list and how many stacks are filled. All state is static and shared: readers can compare
 * getRevision() with a value they saw earlier to learn that some entry changed. A LoggingOut event
 * on the Forge bus wipes the whole cache.
 */
package com.renvivel.goeticlegacy.client.gui.screen.echoespack;

import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItemHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class EchoesPackClientCache {

    /**
     * Stacks per uuid, in slot order starting from slot 1; the COUNT entry for the same key is
     * written together with this one.
     */
    private static final Map<String, List<ItemStack>> CONTENT = new HashMap<>();
    private static final Map<String, Integer> COUNT = new HashMap<>();
    /**
     * Bumped by update and onLogout so readers can spot a change without comparing lists; clear
     * does not bump it.
     */
    private static int revision = 0;

    private EchoesPackClientCache() {}

    public static int getRevision() {
        return revision;
    }

    public static void update(String uuid, CompoundTag slotsNbt) {
        if (uuid == null || slotsNbt == null) {
            return;
        }
        // A throwaway handler of 21 slots is used only to decode the NBT the same way the real
        // handler reads it.
        EchoesPackItemHandler tmp = new EchoesPackItemHandler(ItemStack.f_41583_, 21);
        tmp.deserializeNBT(slotsNbt);
        List<ItemStack> list = new ArrayList<>();
        int count = 0;
        // Slot 0 is skipped, so the list holds one entry fewer than getSlots() after
        // deserializing, and empty slots stay in it to keep positions.
        for (int i = 1; i < tmp.getSlots(); i++) {
            ItemStack s = tmp.getStackInSlot(i);
            list.add(s);
            // Only stacks for which m_41619_() returns false are counted, so a pack with 3 filled
            // slots out of 20 gets a count of 3.
            if (!s.m_41619_()) {
                count++;
            }
        }
        CONTENT.put(uuid, list);
        COUNT.put(uuid, count);
        revision++;
    }

    public static List<ItemStack> getContent(String uuid) {
        // Unknown or null uuids yield an immutable empty list rather than null, so callers can
        // iterate without checks.
        return uuid == null ? List.of() : CONTENT.getOrDefault(uuid, List.of());
    }

    public static int getCount(String uuid) {
        return uuid == null ? 0 : COUNT.getOrDefault(uuid, 0);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entries belong to one server session, so they are dropped on logout and the revision
        // moves on so open screens reload.
        CONTENT.clear();
        COUNT.clear();
        revision++;
    }

    public static void clear(String uuid) {
        if (uuid == null) {
            return;
        }
        CONTENT.remove(uuid);
        COUNT.remove(uuid);
    }
}
