/*
 * Queries an entity's Curios inventory: whether a given item is equipped anywhere, and which robes
 * or magic crowns sit in particular slot groups. Each query first resolves the entity's curios
 * capability and returns false or an empty list when there is none. It then walks each slot
 * identifier and its stack handler slot by slot. Halo and night cube match by registry id, robes
 * by RobeUtils and crowns by class.
 */
package com.renvivel.goeticlegacy.utils;

import com.Polarice3.Goety.common.items.curios.MagicCrownItem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CuriosHelper {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation ASCENSION_HALO_ID =
            ResourceLocation.fromNamespaceAndPath("goety_revelation", "ascension_halo");
    private static final ResourceLocation NIGHT_CUBE_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube");

    /**
     * Matching is by id alone, so a halo in any slot group counts.
     */
    public static boolean hasHalo(LivingEntity entity) {
        return hasCurioItem(entity, ASCENSION_HALO_ID);
    }

    public static boolean hasNightCube(LivingEntity entity) {
        return hasCurioItem(entity, NIGHT_CUBE_ID);
    }

    /**
     * Only the "chest" and "back" groups are searched. The list follows map and slot order and may
     * hold several robes, one per matching slot. RobeUtils.isRobe alone decides what counts,
     * including how it treats stacks for which m_41619_ holds.
     */
    public static List<ItemStack> getEquippedRobes(LivingEntity entity) {
        List<ItemStack> robes = new ArrayList<>();
        var curiosCapability = CuriosApi.getCuriosInventory(entity).resolve();
        if (curiosCapability.isEmpty()) return robes;
        
        var curios = curiosCapability.get();
        
        for (var entry : curios.getCurios().entrySet()) {
            String identifier = entry.getKey();
            if (identifier.equals("chest") || identifier.equals("back")) {
                IDynamicStackHandler stackHandler = entry.getValue().getStacks();
                for (int i = 0; i < stackHandler.getSlots(); i++) {
                    ItemStack stack = stackHandler.getStackInSlot(i);
                    if (RobeUtils.isRobe(stack)) {
                        robes.add(stack);
                    }
                }
            }
        }
        return robes;
    }

    /**
     * Only the "head" group is searched. A stack is kept when m_41619_ is false and its item is a
     * MagicCrownItem, subclasses included.
     */
    public static List<ItemStack> getEquippedCrowns(LivingEntity entity) {
        List<ItemStack> list = new ArrayList<>();
        var curiosCapability = CuriosApi.getCuriosInventory(entity).resolve();
        if (curiosCapability.isEmpty()) return list;
        
        var curios = curiosCapability.get();
        
        for (var entry : curios.getCurios().entrySet()) {
            if (entry.getKey().equals("head")) {
                var stackHandler = entry.getValue().getStacks();
                for (int i = 0; i < stackHandler.getSlots(); i++) {
                    ItemStack stack = stackHandler.getStackInSlot(i);
                    if (!stack.m_41619_() && stack.m_41720_() instanceof MagicCrownItem) {
                        list.add(stack);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns at the first match, so the order of slot groups changes only how early the scan
     * stops, not the result. orElseThrow cannot throw here because emptiness was checked just
     * above.
     */
    private static boolean hasCurioItem(LivingEntity entity, ResourceLocation itemIdToFind) {
        var curiosInventory = CuriosApi.getCuriosInventory(entity).resolve();

        if (curiosInventory.isEmpty()) {
            return false;
        }

        var curios = curiosInventory.orElseThrow();

        for (var curioEntry : curios.getCurios().entrySet()) {
            String slotIdentifier = curioEntry.getKey();
            var slotHandler = curioEntry.getValue();
            IDynamicStackHandler stackHandler = slotHandler.getStacks();

            for (int i = 0; i < stackHandler.getSlots(); i++) {
                ItemStack stack = stackHandler.getStackInSlot(i);

                if (!stack.m_41619_() && isCurioItem(stack, itemIdToFind)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks up the stack's item in the item registry and compares ids using targetId.equals, so a
     * null lookup result gives false rather than an exception.
     */
    private static boolean isCurioItem(ItemStack stack, ResourceLocation targetId) {
        ResourceLocation stackId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return targetId.equals(stackId);
    }
}
