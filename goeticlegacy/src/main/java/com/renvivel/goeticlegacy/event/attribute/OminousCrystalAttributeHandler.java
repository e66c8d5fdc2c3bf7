package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event handler for applying Ominous Crystal custom attribute modifiers to weapons.
 *
 * Uses Forge's ItemAttributeModifierEvent to apply modifiers stored in the item's tag.
 */
@Mod.EventBusSubscriber
public class OminousCrystalAttributeHandler {

    // UUID for the legacy single attack damage modifier format
    public static final UUID DAMAGE_MODIFIER_UUID = UUID.fromString("b1a2c3d4-e5f6-7890-abcd-ef1234567890");

    // Unique UUIDs for each modifier type
    private static final UUID ADD_MODIFIER_UUID = UUID.fromString("b1a2c3d4-e5f6-7890-abcd-ef1234567891");
    /**
     * Fixed UUIDs let each modifier replace itself on recalculation rather than stack; each one
     * must stay distinct from the others.
     */
    private static final UUID MULTIPLY_MODIFIER_UUID = UUID.fromString("b1a2c3d4-e5f6-7890-abcd-ef1234567892");
    private static final UUID MAGIC_MODIFIER_UUID = UUID.fromString("b1a2c3d4-e5f6-7890-abcd-ef1234567893");
    private static final UUID POTENCY_MODIFIER_UUID = UUID.fromString("b1a2c3d4-e5f6-7890-abcd-ef1234567894");
    private static final UUID SPEED_ADD_MODIFIER_UUID = UUID.fromString("b1a2c3d4-e5f6-7890-abcd-ef1234567895");
    private static final UUID SPEED_MULTIPLY_MODIFIER_UUID = UUID.fromString("b1a2c3d4-e5f6-7890-abcd-ef1234567896");

    /**
     * Applies Ominous Crystal attribute modifiers to items via Forge's ItemAttributeModifierEvent.
     *
     * For MAINHAND slot only:
     * - Adds flat and/or multiplied attack damage
     * - Adds flat and/or multiplied attack speed
     *
     * For MAINHAND and OFFHAND slots:
     * - Adds magic damage multiplier and spell potency for Goety wands only
     */
    @SubscribeEvent
    public static void onItemAttributeModifier(ItemAttributeModifierEvent event) {
        var stack = event.getItemStack();
        var tag = stack.m_41783_();
        if (tag == null) return;

        EquipmentSlot slot = event.getSlotType();

        // Apply attack damage modifiers only in MAINHAND slot
        if (slot == EquipmentSlot.MAINHAND) {
            // Every helper reads its own keys, so an item can carry damage, magic and speed data
            // independently.
            applyAttackDamageModifiers(event, tag);
        }

        // Apply magic damage modifier in MAINHAND/OFFHAND slots for Goety wands only
        if ((slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND)
                && stack.m_41720_() instanceof IWand) {
            applyMagicDamageModifier(event, tag);
        }

        // Apply attack speed modifiers only in MAINHAND slot
        if (slot == EquipmentSlot.MAINHAND) {
            applyAttackSpeedModifiers(event, tag);
        }
    }

    /**
     * Applies flat damage and multiplier attack damage modifiers.
     * Only called for MAINHAND slot.
     * Falls back to the legacy single-modifier format when neither new key is present.
     */
    private static void applyAttackDamageModifiers(ItemAttributeModifierEvent event, CompoundTag tag) {
        // Apply NEW f×m format if present
        boolean hasAdd = tag.m_128441_("OminousDamageAdd");
        boolean hasMultiply = tag.m_128441_("OminousDamageMultiply");

        // Either new key suppresses the legacy OminousDamageBonus entirely, even when its value is
        // zero and nothing gets added.
        if (hasAdd || hasMultiply) {
            // New f×m format - flat damage first (ADDITION)
            if (hasAdd) {
                double amount = tag.m_128459_("OminousDamageAdd");
                if (amount != 0) {
                    event.addModifier(Attributes.f_22281_, new AttributeModifier(
                        ADD_MODIFIER_UUID,
                        "OminousCrystalAdd",
                        amount,
                        AttributeModifier.Operation.ADDITION
                    ));
                }
            }
            // Multiplier second (MULTIPLY_TOTAL) - only if non-zero
            if (hasMultiply) {
                double amount = tag.m_128459_("OminousDamageMultiply");
                if (amount != 0) {
                    // MULTIPLY_TOTAL calculates: result = result × (1 + amount)
                    // e.g., 2.25 gives result × 3.25, or +225% damage
                    // Negative values just subtract directly (e.g., -0.3 = -30% total)
                    event.addModifier(Attributes.f_22281_, new AttributeModifier(
                        MULTIPLY_MODIFIER_UUID,
                        "OminousCrystalMultiply",
                        amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL
                    ));
                }
            }
        } else {
            // Backward compatibility with old format
            if (!tag.m_128441_("OminousDamageBonus")) return;

            double amount = tag.m_128459_("OminousDamageBonus");
            // A missing op defaults to 0. The index goes straight to the operation lookup, so a
            // stored value outside the known operations is not checked here.
            int op = tag.m_128441_("OminousDamageOp") ? tag.m_128451_("OminousDamageOp") : 0;

            event.addModifier(Attributes.f_22281_, new AttributeModifier(
                DAMAGE_MODIFIER_UUID,
                "OminousCrystalDamage",
                amount,
                AttributeModifier.Operation.m_22236_(op)
            ));
        }
    }

    /**
     * Applies magic damage multiplier and spell potency modifiers for Goety wands.
     * Called for both MAINHAND and OFFHAND slots.
     */
    private static void applyMagicDamageModifier(ItemAttributeModifierEvent event, CompoundTag tag) {
        // NEW f + m format only (no backward compatibility needed)
        boolean hasMagic = tag.m_128441_("OminousWeaponMagicAdd");
        boolean hasPotency = tag.m_128441_("OminousWeaponPotencyAdd");

        if (!hasMagic && !hasPotency) return;

        if (hasMagic) {
            // Direct addition: adds to the 1.0 base attribute value
            // Positive values increase damage (e.g., 2.25 = +225%), negative decrease it (e.g., -0.3 = -30%)
            double amount = tag.m_128459_("OminousWeaponMagicAdd");
            // ADDITION on the multiplier attribute: 0.5 turns a base 1.0 into 1.5, which
            // MagicDamageHandler then applies to spell damage.
            if (amount != 0) {
                event.addModifier(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), new AttributeModifier(
                    MAGIC_MODIFIER_UUID,
                    "OminousCrystalMagic",
                    amount,
                    AttributeModifier.Operation.ADDITION
                ));
            }
        }

        if (hasPotency) {
            // Direct addition: adds to the base spell potency
            // Positive values increase potency, negative decrease it
            double amount = tag.m_128459_("OminousWeaponPotencyAdd");
            if (amount != 0) {
                // SPELL_POTENCY comes from Goety's own ModAttributes, not this mod's, hence the
                // full name.
                event.addModifier(com.Polarice3.Goety.init.ModAttributes.SPELL_POTENCY.get(), new AttributeModifier(
                    POTENCY_MODIFIER_UUID,
                    "OminousCrystalPotency",
                    amount,
                    AttributeModifier.Operation.ADDITION
                ));
            }
        }
    }

    /**
     * Applies attack speed modifiers.
     * Only called for MAINHAND slot.
     */
    private static void applyAttackSpeedModifiers(ItemAttributeModifierEvent event, CompoundTag tag) {
        boolean hasAdd = tag.m_128441_("OminousSpeedAdd");
        boolean hasMultiply = tag.m_128441_("OminousSpeedMultiply");

        // Apply flat speed bonus (ADDITION)
        if (hasAdd) {
            double amount = tag.m_128459_("OminousSpeedAdd");
            if (amount != 0) {
                // Speed modifiers are added only for the main hand; the same tags on an off-hand
                // item have no effect.
                event.addModifier(Attributes.f_22283_, new AttributeModifier(
                    SPEED_ADD_MODIFIER_UUID,
                    "OminousCrystalSpeedAdd",
                    amount,
                    AttributeModifier.Operation.ADDITION
                ));
            }
        }

        // Apply speed multiplier (MULTIPLY_TOTAL)
        if (hasMultiply) {
            double amount = tag.m_128459_("OminousSpeedMultiply");
            if (amount != 0) {
                event.addModifier(Attributes.f_22283_, new AttributeModifier(
                    SPEED_MULTIPLY_MODIFIER_UUID,
                    "OminousCrystalSpeedMultiply",
                    amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
                ));
            }
        }
    }
}
