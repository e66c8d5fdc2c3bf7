/*
 * Builds the anvil result when an Ominous Crystal is in the right slot and some other non-empty
 * item is in the left. For weapons, it adds the crystal's rolled damage, speed, magic and potency
 * values into running totals on a copy of the left item, adds a durability penalty, and counts the
 * forge, changing stats for at most three crystals. It also drops any stored AttributeModifiers
 * entry carrying OminousCrystalAttributeHandler.DAMAGE_MODIFIER_UUID. A crystal's CrystalConfig
 * compound is copied onto any output. Every output, including a plain copy for non-weapons, costs
 * 5 plus one crystal.
 */
package com.renvivel.goeticlegacy.event.generic;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.event.attribute.OminousCrystalAttributeHandler;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class OminousCrystalAnvilHandler {

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();

        // The left item must not be a crystal itself, so two crystals cannot be combined.
        if (right.m_41619_() || !right.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) return;
        if (left.m_41619_() || left.m_150930_(ModItems.OMINOUS_CRYSTAL.get())) return;

        // A crystal with no tag gives no output. One with a tag but no rolled keys still gives a
        // plain copy.
        CompoundTag crystalTag = right.m_41783_();
        if (crystalTag == null) return;

        // A damage or speed roll counts only when both its op key and its amount key are present.
        boolean hasRolledDamage = crystalTag.m_128441_("OminousDamageOp") && crystalTag.m_128441_("OminousDamageAmount");
        boolean hasRolledSpeed = crystalTag.m_128441_("OminousSpeedOp") && crystalTag.m_128441_("OminousSpeedAmount");
        boolean hasRolledDurability = crystalTag.m_128441_("OminousDurabilityPenaltyPercent");

        ItemStack output = left.m_41777_();
        boolean isWeapon = isWeapon(left);

        if (isWeapon && (hasRolledDamage || hasRolledSpeed)) {
            // crystalOp is used only inside the hasRolledDamage branch below.
            int crystalOp = crystalTag.m_128451_("OminousDamageOp");
            double crystalAmount = crystalTag.m_128459_("OminousDamageAmount");
            // With no rolled percent, the penalty below falls back to its floor of 1.
            double duraPercent = hasRolledDurability ? crystalTag.m_128459_("OminousDurabilityPenaltyPercent") : 0.0;

            CompoundTag outputTag = output.m_41784_();

            // This converts the older single-bonus layout into the split totals. An op of 0 goes
            // to OminousDamageAdd, any other op goes to OminousDamageMultiply, and then both old
            // keys are removed. For example, Bonus 2.0 with Op 1 and an existing Multiply of 0.1
            // becomes Multiply 2.1.
            if (outputTag.m_128441_("OminousDamageBonus")) {
                double oldBonus = outputTag.m_128459_("OminousDamageBonus");
                // A bonus with no stored op is treated as additive.
                int oldOp = outputTag.m_128441_("OminousDamageOp") ? outputTag.m_128451_("OminousDamageOp") : 0;
                
                if (oldOp == 0) {
                    double existing = outputTag.m_128441_("OminousDamageAdd") ? outputTag.m_128459_("OminousDamageAdd") : 0.0;
                    outputTag.m_128347_("OminousDamageAdd", existing + oldBonus);
                } else {
                    double existing = outputTag.m_128441_("OminousDamageMultiply") ? outputTag.m_128459_("OminousDamageMultiply") : 0.0;
                    outputTag.m_128347_("OminousDamageMultiply", existing + oldBonus);
                }
                
                outputTag.m_128473_("OminousDamageBonus");
                outputTag.m_128473_("OminousDamageOp");
            }

            // An item forged for the first time has no count and starts at 0.
            int forgeCount = outputTag.m_128441_("OminousForgeCount") ? outputTag.m_128451_("OminousForgeCount") : 0;

            // A fourth crystal still yields an output and is consumed, but the totals, penalty and
            // count stay as they are.
            if (forgeCount < 3) {
                if (hasRolledDamage) {
                    // Op 0 feeds the additive total; any other op value feeds the multiplier
                    // total.
                    if (crystalOp == 0) {
                        double existing = outputTag.m_128459_("OminousDamageAdd");
                        outputTag.m_128347_("OminousDamageAdd", existing + crystalAmount);
                    } else {
                        double existing = outputTag.m_128459_("OminousDamageMultiply");
                        outputTag.m_128347_("OminousDamageMultiply", existing + crystalAmount);
                    }
                }

                double crystalMagic = crystalTag.m_128441_("OminousMagicDamage") ? crystalTag.m_128459_("OminousMagicDamage") : 0.0;
                // A zero or missing magic roll writes no key.
                if (crystalMagic != 0) {
                    double existingMagic = outputTag.m_128459_("OminousWeaponMagicAdd");
                    outputTag.m_128347_("OminousWeaponMagicAdd", existingMagic + crystalMagic);
                }

                double crystalPotency = crystalTag.m_128441_("OminousPotency") ? crystalTag.m_128459_("OminousPotency") : 0.0;
                if (crystalPotency != 0) {
                    double existingPotency = outputTag.m_128459_("OminousWeaponPotencyAdd");
                    outputTag.m_128347_("OminousWeaponPotencyAdd", existingPotency + crystalPotency);
                }

                // This test needs only OminousSpeedOp, while hasRolledSpeed also needed the
                // amount.
                if (crystalTag.m_128441_("OminousSpeedOp")) {
                    int crystalSpeedOp = crystalTag.m_128451_("OminousSpeedOp");
                    double crystalSpeed = crystalTag.m_128459_("OminousSpeedAmount");

                    if (crystalSpeedOp == 0) {
                        double existing = outputTag.m_128459_("OminousSpeedAdd");
                        outputTag.m_128347_("OminousSpeedAdd", existing + crystalSpeed);
                    } else {
                        double existing = outputTag.m_128459_("OminousSpeedMultiply");
                        outputTag.m_128347_("OminousSpeedMultiply", existing + crystalSpeed);
                    }
                }

                int maxDmg = left.m_41776_();
                int existingPenalty = outputTag.m_128441_("OminousDurabilityPenalty") ? outputTag.m_128451_("OminousDurabilityPenalty") : 0;
                // The penalty is at least 1 per forge. For example, max 250 at 0.02 gives 5, and a
                // percent of 0 still adds 1.
                int additionalPenalty = Math.max(1, (int) (maxDmg * duraPercent));
                outputTag.m_128405_("OminousDurabilityPenalty", existingPenalty + additionalPenalty);

                // The count increases only inside the cap, so it stops at 3.
                outputTag.m_128405_("OminousForgeCount", forgeCount + 1);
            }

            // NBT type 9 is a list and type 10 is a compound. This cleanup runs for every weapon
            // forge, even past the cap. If no entries remain after removal, the AttributeModifiers
            // key is deleted.
            if (output.m_41783_() != null && output.m_41783_().m_128425_("AttributeModifiers", 9)) {
                ListTag oldModifiers = output.m_41783_().m_128437_("AttributeModifiers", 10);
                oldModifiers.removeIf(t -> {
                    if (t instanceof CompoundTag ct && ct.m_128403_("UUID")) {
                        return ct.m_128342_("UUID").equals(OminousCrystalAttributeHandler.DAMAGE_MODIFIER_UUID);
                    }
                    return false;
                });
                if (oldModifiers.isEmpty()) {
                    output.m_41783_().m_128473_("AttributeModifiers");
                }
            }
        }

        // This runs for weapons and non-weapons alike. The copied value comes from m_6426_ on the
        // crystal's compound.
        if (crystalTag.m_128425_("CrystalConfig", 10)) {
            output.m_41784_().m_128365_("CrystalConfig", crystalTag.m_128469_("CrystalConfig").m_6426_());
        }

        event.setOutput(output);
        event.setCost(5);
        event.setMaterialCost(1);
    }

    /**
     * An item counts as a weapon if its main-hand default attributes contain the f_22281_ key, or
     * if it is a sword, axe, trident, pickaxe, shovel, hoe or IWand. So tools also qualify through
     * the class list.
     */
    private static boolean isWeapon(ItemStack stack) {
        Multimap<Attribute, AttributeModifier> defaultAttributes = stack.m_41638_(EquipmentSlot.MAINHAND);
        if (defaultAttributes.containsKey(Attributes.f_22281_)) {
            return true;
        }

        Item item = stack.m_41720_();
        return item instanceof SwordItem ||
               item instanceof AxeItem ||
               item instanceof TridentItem ||
               item instanceof PickaxeItem ||
               item instanceof ShovelItem ||
               item instanceof HoeItem ||
               item instanceof IWand;
    }
}
