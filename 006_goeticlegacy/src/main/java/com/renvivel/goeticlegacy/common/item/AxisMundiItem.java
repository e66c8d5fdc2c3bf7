/*
 * Defines a staff item whose attribute bonuses depend on the slot it is held in, plus a lore
 * tooltip line and a custom client renderer. The two attribute maps are built once, on the first
 * request, by a synchronized builder. They are then cached in static fields that every instance
 * shares, so all callers receive the same immutable maps. The renderer is also created lazily and
 * kept in a static field that all instances share.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.api.magic.SpellType;
import com.Polarice3.Goety.common.items.magic.DarkStaff;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.init.ModAttributes;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.client.render.AxisMundiItemRenderer;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Axis Mundi — a Geomancy staff. In the main hand it gives melee damage, attack
 * speed and a Geomancy potency bonus; in the off hand only the potency bonus.
 */
public final class AxisMundiItem extends DarkStaff {

    /** Total melee damage, including the player's base damage of 1. */
    private static final double MELEE_DAMAGE = 8.0;

    /** Added to {@link ModAttributes#GEOMANCY_POTENCY}. */
    private static final double GEOMANCY_POTENCY_BONUS = 2.0;

    /** Fixed UUID of the Geomancy potency modifier. */
    private static final UUID GEOMANCY_POTENCY_UUID = UUID.fromString("e9b9a1d0-3f2c-4a7e-9c31-5a6d0f11b2c4");

    /**
     * Written only inside buildModifiers. The field is volatile so that a thread reading it
     * without the lock sees the map once another thread has published it.
     */
    private static volatile Multimap<Attribute, AttributeModifier> MAINHAND_MODIFIERS;
    /**
     * Assigned after MAINHAND_MODIFIERS, so a non-null value here means both maps are ready. For
     * that reason it serves as the "already built" marker in both null checks.
     */
    private static volatile Multimap<Attribute, AttributeModifier> OFFHAND_MODIFIERS;

    /**
     * Double-checked build: getAttributeModifiers checks for null without the lock, and this
     * second check under the lock stops a thread that lost the race from rebuilding the maps.
     */
    private static synchronized void buildModifiers() {
        if (OFFHAND_MODIFIERS != null) {
            return;
        }
        ImmutableMultimap.Builder<Attribute, AttributeModifier> main = ImmutableMultimap.builder();
        // The stored amount is MELEE_DAMAGE - 1.0 = 7.0, because the javadoc counts the player's
        // base damage of 1 in the total of 8.
        main.put(Attributes.f_22281_, new AttributeModifier(
                f_41374_, "Tool modifier", MELEE_DAMAGE - 1.0D, AttributeModifier.Operation.ADDITION));
        // A flat -2.4 added to the second attribute. It is present only in the main-hand map.
        main.put(Attributes.f_22283_, new AttributeModifier(
                f_41375_, "Tool modifier", -2.4D, AttributeModifier.Operation.ADDITION));
        // Each map receives its own modifier object from geomancyModifier, but both objects carry
        // GEOMANCY_POTENCY_UUID, so the two are identified the same way.
        main.put(ModAttributes.GEOMANCY_POTENCY.get(), geomancyModifier());
        MAINHAND_MODIFIERS = main.build();

        OFFHAND_MODIFIERS = ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(ModAttributes.GEOMANCY_POTENCY.get(), geomancyModifier())
                .build();
    }

    /**
     * Builds a new +2.0 ADDITION modifier on every call, always with the same fixed UUID and name.
     */
    private static AttributeModifier geomancyModifier() {
        return new AttributeModifier(
                GEOMANCY_POTENCY_UUID, "Axis Mundi Geomancy",
                GEOMANCY_POTENCY_BONUS, AttributeModifier.Operation.ADDITION);
    }

    /**
     * Passes the wand properties with EPIC rarity, the melee damage constant and the GEOMANCY
     * spell type to DarkStaff.
     */
    public AxisMundiItem() {
        super(DarkWand.wandProperties().m_41497_(Rarity.EPIC), MELEE_DAMAGE, SpellType.GEOMANCY);
    }

    /**
     * Returns 2 for every stack; nothing here reads the stack or any stored data.
     */
    public int getStaffLevel() {
        return 2;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // The cheap unlocked null check means that only the first calls ever enter the
        // synchronized builder.
        if (OFFHAND_MODIFIERS == null) {
            buildModifiers();
        }
        // The main hand gets damage, speed and potency, and the off hand gets potency only. Every
        // other slot falls through to DarkStaff's own result.
        if (slot == EquipmentSlot.MAINHAND) {
            return MAINHAND_MODIFIERS;
        } else if (slot == EquipmentSlot.OFFHAND) {
            return OFFHAND_MODIFIERS;
        } else {
            return super.getAttributeModifiers(slot, stack);
        }
    }

    /**
     * Appends the parent's lines first, then the component from Component.m_237119_, then the lore
     * translation key styled with ChatFormatting.ITALIC.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.goeticlegacy.axis_mundi.lore").m_130940_(ChatFormatting.ITALIC));
    }

    // =========================================================================
    // Client renderer
    // =========================================================================

    private static Object renderer;

    /**
     * Registers a DarkWandClient subclass that overrides only getCustomRenderer, so the parent
     * client extension's other behaviour is kept.
     */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new DarkWand.DarkWandClient() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created on the first render request, not when the item is
                // registered. It then lives in the static field for all Axis Mundi instances.
                if (AxisMundiItem.renderer == null) {
                    AxisMundiItem.renderer = new AxisMundiItemRenderer();
                }
                // The field is typed Object, so it must be cast back to the renderer type on every
                // return.
                return (BlockEntityWithoutLevelRenderer) AxisMundiItem.renderer;
            }
        });
    }
}
