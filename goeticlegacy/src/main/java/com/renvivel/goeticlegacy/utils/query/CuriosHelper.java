package com.renvivel.goeticlegacy.utils.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Helper utility for Curios API integration with Goety items.
 * Provides methods to check for specific curio items and retrieve equipped items by slot type.
 */
public class CuriosHelper {
    
    /**
     * Items are matched by registry id rather than by class, so the halo's mod is not needed at
     * compile time.
     */
    private static final ResourceLocation ASCENSION_HALO_ID = ResourceLocation.fromNamespaceAndPath("goety_revelation", "ascension_halo");
    private static final ResourceLocation NIGHT_CUBE_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube");
    
    // Goety tag keys for crowns and witch hats
    public static final TagKey<Item> CROWNS_TAG = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("goety", "crowns"));
    public static final TagKey<Item> WITCH_HAT_TAG = TagKey.m_203882_(Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("goety", "witches_hat"));
    
    /**
     * Checks if the given entity has the ascension halo equipped in any curio slot.
     * 
     * @param entity The entity to check
     * @return true if the entity has the ascension halo equipped, false otherwise
     */
    public static boolean hasHalo(LivingEntity entity) {
        return hasCurioItem(entity, ASCENSION_HALO_ID);
    }
    
    /**
     * Checks if the given entity has the night cube equipped in any slot.
     * 
     * @param entity The entity to check
     * @return true if the entity has the night cube equipped, false otherwise
     */
    public static boolean hasNightCube(LivingEntity entity) {
        return hasCurioItem(entity, NIGHT_CUBE_ID);
    }
    
    /**
     * Gets all equipped robe items from chest and back slots for the given entity.
     * Returns a list of ItemStacks representing all equipped robes.
     * 
     * @param entity The entity to get robes for
     * @return List of equipped robe ItemStacks, empty if none found
     */
    public static List<ItemStack> getEquippedRobes(LivingEntity entity) {
        List<ItemStack> robes = new ArrayList<>();
        
        // When the entity has no Curios inventory, this and every other getter returns an empty
        // list and never null.
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi
                .getCuriosInventory(entity)
                .resolve();
        
        if (curiosOptional.isEmpty()) {
            return robes;
        }
        
        ICuriosItemHandler curios = curiosOptional.get();
        
        // Check all slots (chest, back)
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            String slotIdentifier = entry.getKey();
            
            // We only care about chest and back slots for robes
            if (!slotIdentifier.equals("chest") && !slotIdentifier.equals("back")) {
                continue;
            }
            
            ICurioStacksHandler stacksHandler = entry.getValue();
            IDynamicStackHandler stackHandler = stacksHandler.getStacks();
            
            // Check all slots in this curio type
            for (int i = 0; i < stackHandler.getSlots(); i++) {
                ItemStack stack = stackHandler.getStackInSlot(i);
                // The empty-stack check is left to RobeUtils.isRobe here, unlike the crown, ring,
                // amulet and spellstone getters, which test for empty stacks themselves.
                if (com.renvivel.goeticlegacy.utils.query.RobeUtils.isRobe(stack)) {
                    // The stacks added to the list are the ones returned by the handler.
                    robes.add(stack);
                }
            }
        }
        
        return robes;
    }
    
    /**
     * Gets all equipped crown items from the head slot.
     * Includes items from the Goety crowns and witches_hat tags.
     * 
     * @param entity The entity to check
     * @return List of equipped crown ItemStacks, empty if none found
     */
    public static List<ItemStack> getEquippedCrowns(LivingEntity entity) {
        List<ItemStack> list = new ArrayList<>();
        
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi
                .getCuriosInventory(entity)
                .resolve();
        
        if (curiosOptional.isEmpty()) {
            return list;
        }
        
        ICuriosItemHandler curios = curiosOptional.get();
        
        // Check head slot
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            String slotIdentifier = entry.getKey();
            
            // We only care about head slot for crowns
            if (!slotIdentifier.equals("head")) {
                continue;
            }
            
            ICurioStacksHandler stacksHandler = entry.getValue();
            IDynamicStackHandler stackHandler = stacksHandler.getStacks();
            
            // Check all slots in this curio type
            for (int i = 0; i < stackHandler.getSlots(); i++) {
                ItemStack stack = stackHandler.getStackInSlot(i);
                
                // Check if item is a crown or witch hat using Goety tags
                if (!stack.m_41619_() && (stack.m_204117_(CROWNS_TAG) || stack.m_204117_(WITCH_HAT_TAG))) {
                    list.add(stack);
                }
            }
        }
        
        return list;
    }
    
    /**
     * Gets all equipped ring items from the ring slots.
     * Returns a list of ItemStacks representing all equipped rings.
     * 
     * @param entity The entity to check
     * @return List of equipped ring ItemStacks, empty if none found
     */
    public static List<ItemStack> getEquippedRings(LivingEntity entity) {
        List<ItemStack> rings = new ArrayList<>();
        
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi
                .getCuriosInventory(entity)
                .resolve();
        
        if (curiosOptional.isEmpty()) {
            return rings;
        }
        
        ICuriosItemHandler curios = curiosOptional.get();
        
        // Check ring slots
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            String slotIdentifier = entry.getKey();
            
            // We only care about ring slots
            if (!slotIdentifier.equals("ring")) {
                continue;
            }
            
            ICurioStacksHandler stacksHandler = entry.getValue();
            IDynamicStackHandler stackHandler = stacksHandler.getStacks();
            
            // Check all slots in this curio type
            for (int i = 0; i < stackHandler.getSlots(); i++) {
                ItemStack stack = stackHandler.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    rings.add(stack);
                }
            }
        }
        
        return rings;
    }
    /**
     * Returns every non-empty stack in the "charm" slot identifier, empty when the entity has no
     * Curios inventory.
     */
    public static List<ItemStack> getEquippedAmulets(LivingEntity entity) {
        List<ItemStack> amulets = new ArrayList<>();
        
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi
                .getCuriosInventory(entity)
                .resolve();
        
        if (curiosOptional.isEmpty()) {
            return amulets;
        }
        
        ICuriosItemHandler curios = curiosOptional.get();
        
        // Check amulet (charm) slots
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            String slotIdentifier = entry.getKey();
            
            // We only care about charm slots
            if (!slotIdentifier.equals("charm")) {
                continue;
            }
            
            ICurioStacksHandler stacksHandler = entry.getValue();
            IDynamicStackHandler stackHandler = stacksHandler.getStacks();
            
            // Check all slots in this curio type
            for (int i = 0; i < stackHandler.getSlots(); i++) {
                ItemStack stack = stackHandler.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    amulets.add(stack);
                }
            }
        }
        
        return amulets;
    }
    
    /**
     * Gets all equipped spellstone items from spellstone slots.
     * Returns a list of ItemStacks representing all equipped spellstones.
     * 
     * @param entity The entity to check
     * @return List of equipped spellstone ItemStacks, empty if none found
     */
    public static List<ItemStack> getEquippedSpellstones(LivingEntity entity) {
        List<ItemStack> spellstones = new ArrayList<>();
        
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi
                .getCuriosInventory(entity)
                .resolve();
        
        if (curiosOptional.isEmpty()) {
            return spellstones;
        }
        
        ICuriosItemHandler curios = curiosOptional.get();
        
        // Check spellstone slots
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            String slotIdentifier = entry.getKey();
            
            // We only care about spellstone slots
            if (!slotIdentifier.equals("spellstone")) {
                continue;
            }
            
            ICurioStacksHandler stacksHandler = entry.getValue();
            IDynamicStackHandler stackHandler = stacksHandler.getStacks();
            
            // Check all slots in this curio type
            for (int i = 0; i < stackHandler.getSlots(); i++) {
                ItemStack stack = stackHandler.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    spellstones.add(stack);
                }
            }
        }
        
        return spellstones;
    }
    
    /**
     * Generic method to check if an entity has a specific curio item equipped.
     * 
     * @param entity The entity to check
     * @param itemIdToFind ResourceLocation of the item to find
     * @return true if the entity has the item equipped in any slot, false otherwise
     */
    private static boolean hasCurioItem(LivingEntity entity, ResourceLocation itemIdToFind) {
        Optional<ICuriosItemHandler> curiosInventory = CuriosApi
                .getCuriosInventory(entity)
                .resolve();
        
        if (curiosInventory.isEmpty()) {
            return false;
        }
        
        ICuriosItemHandler inventory = curiosInventory.orElseThrow();
        
        for (Map.Entry<String, ICurioStacksHandler> entry : inventory.getCurios().entrySet()) {
            String slotId = entry.getKey();
            ICurioStacksHandler slotHandler = entry.getValue();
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
     * Generic method to check if an ItemStack matches the target ResourceLocation.
     * 
     * @param stack The ItemStack to check
     * @param targetId The target ResourceLocation to match
     * @return true if the ItemStack is the target curio item, false otherwise
     */
    private static boolean isCurioItem(ItemStack stack, ResourceLocation targetId) {
        // The item is looked up in the item registry and its id compared with the target, so a
        // stack matches on item type alone whatever its count or NBT.
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return targetId.equals(itemId);
    }
}
