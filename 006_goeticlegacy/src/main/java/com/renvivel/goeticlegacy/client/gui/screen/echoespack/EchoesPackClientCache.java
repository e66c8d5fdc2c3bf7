/*
 * Keeps, for each uuid string, the stacks and the non-empty count decoded from an NBT tag, for
 * screens to read later. update decodes the tag through a temporary EchoesPackItemHandler,
 * replaces both map entries and raises a shared revision counter. getContent and getCount read the
 * entries back with empty defaults, and clear drops them.
 */
package com.renvivel.goeticlegacy.client.gui.screen.echoespack;

import com.renvivel.goeticlegacy.common.item.curios.echoespack.EchoesPackItemHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class EchoesPackClientCache {
    private static final Map<String, List<ItemStack>> CONTENT = new HashMap<>();
    private static final Map<String, Integer> COUNT = new HashMap<>();
    /**
     * Goes up by one on each update that gets past the null check and is never changed by clear,
     * so a reader holding an older value can tell that new data has arrived.
     */
    private static int revision = 0;

    private EchoesPackClientCache() {
    }

    public static int getRevision() {
        return revision;
    }

    public static void update(String uuid, CompoundTag slotsNbt) {
        if (uuid == null || slotsNbt == null) return;

        EchoesPackItemHandler tmp = new EchoesPackItemHandler(ItemStack.f_41583_, 21);
        tmp.deserializeNBT(slotsNbt);

        List<ItemStack> list = new ArrayList<>();
        int count = 0;

        // slot 0 is skipped
        for (int i = 1; i < tmp.getSlots(); i++) {
            ItemStack s = tmp.getStackInSlot(i);
            list.add(s);
            // The list holds getSlots() minus one stacks: with 5 slots, indices 1 to 4 give 4
            // entries, and count goes up once for each stack whose m_41619_ returns false.
            if (!s.m_41619_()) count++;
        }

        CONTENT.put(uuid, list);
        COUNT.put(uuid, count);
        revision++;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public static List<ItemStack> getContent(String uuid) {
        if (uuid == null) return List.of();
        return CONTENT.getOrDefault(uuid, List.of());
    }

    public static int getCount(String uuid) {
        if (uuid == null) return 0;
        return COUNT.getOrDefault(uuid, 0);
    }

    public static void clear(String uuid) {
        if (uuid == null) return;
        CONTENT.remove(uuid);
        COUNT.remove(uuid);
    }
}
