/*
 * Lets an anvil remove all Ominous Crystal NBT from an item when the right slot holds an f_42447_
 * item. hasOminousNbt and stripOminousNbt cover the same eleven keys. An output appears only if
 * one of them is present, and the copy loses all of them. Each cleanse costs 3 plus one right-hand
 * item.
 */
package com.renvivel.goeticlegacy.event.generic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class OminousCrystalCleanseHandler {

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();

        // Any left item qualifies, with no weapon check.
        if (right.m_41619_() || !right.m_150930_(Items.f_42447_)) return;
        if (left.m_41619_()) return;

        CompoundTag tag = left.m_41783_();
        // An item with no tag gives no output.
        if (tag == null) return;

        // Check if it has any Ominous NBT to clear
        if (!hasOminousNbt(tag)) return;

        // Changes are made on a copy, so the left-slot stack keeps its tag until the result is
        // taken.
        ItemStack output = left.m_41777_();
        CompoundTag outputTag = output.m_41784_();

        // Strip out Ominous Crystal properties
        stripOminousNbt(outputTag);

        // If tag is now completely empty, remove it to keep things clean
        if (outputTag.m_128456_()) {
            // An item whose only NBT was Ominous keys ends up with no tag at all.
            output.m_41751_(null);
        }

        event.setOutput(output);
        event.setCost(3);
        event.setMaterialCost(1);
    }

    /**
     * CrystalConfig counts only when it is a compound (type 10); every other key counts at any
     * type.
     */
    private static boolean hasOminousNbt(CompoundTag tag) {
        return tag.m_128441_("OminousDamageBonus") || 
               tag.m_128441_("OminousDamageOp") || 
               tag.m_128441_("OminousDamageAdd") || 
               tag.m_128441_("OminousDamageMultiply") || 
               tag.m_128441_("OminousSpeedAdd") || 
               tag.m_128441_("OminousSpeedMultiply") || 
               tag.m_128441_("OminousWeaponMagicAdd") || 
               tag.m_128441_("OminousWeaponPotencyAdd") || 
               tag.m_128441_("OminousDurabilityPenalty") || 
               tag.m_128441_("OminousForgeCount") || 
               tag.m_128425_("CrystalConfig", 10);
    }

    /**
     * This must remove every key that hasOminousNbt checks and that OminousCrystalAnvilHandler
     * writes. A key added there but missing here would survive a cleanse.
     */
    private static void stripOminousNbt(CompoundTag tag) {
        tag.m_128473_("OminousDamageBonus");
        tag.m_128473_("OminousDamageOp");
        tag.m_128473_("OminousDamageAdd");
        tag.m_128473_("OminousDamageMultiply");
        tag.m_128473_("OminousSpeedAdd");
        tag.m_128473_("OminousSpeedMultiply");
        tag.m_128473_("OminousWeaponMagicAdd");
        tag.m_128473_("OminousWeaponPotencyAdd");
        tag.m_128473_("OminousDurabilityPenalty");
        tag.m_128473_("OminousForgeCount");
        tag.m_128473_("CrystalConfig");
    }
}
