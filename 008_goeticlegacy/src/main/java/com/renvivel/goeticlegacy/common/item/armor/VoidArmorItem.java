/*
 * Builds armor that is never destroyed: damage that would reach the stack's limit is capped one
 * short of it and onBroken is called instead. While IPersist's isBroken reports a piece broken, it
 * drops all attribute modifiers and its soul discount. The render extension and the tooltip body
 * are loaded by reflection from VoidArmorClientBridge, so this class never refers to client
 * classes directly. countPieces tallies the unbroken pieces an entity wears, and the material
 * comes from VoidArmorMaterial.VOID.
 */
package com.renvivel.goeticlegacy.common.item.armor;

import com.Polarice3.Goety.api.items.IPersist;
import com.Polarice3.Goety.api.items.ISoulRepair;
import com.Polarice3.Goety.api.items.armor.ISoulDiscount;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class VoidArmorItem extends ArmorItem implements ISoulRepair, ISoulDiscount, IPersist {
    /**
     * Returned by getSoulDiscount for each unbroken piece; broken pieces give 0.
     */
    private static final int SOUL_DISCOUNT_PERCENT = 6;

    public VoidArmorItem(ArmorItem.Type type, Item.Properties properties) {
        super(VoidArmorMaterial.VOID, type, properties);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return isDamaged(stack);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // While broken, the fixed values here and in m_142158_ replace the superclass results;
        // otherwise both defer to the superclass.
        return isBroken(stack) ? 8_388_608 : super.m_142159_(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        return isBroken(stack) ? 13 : super.m_142158_(stack);
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        // Example: with m_41776_() at 880, m_41773_() at 870 and amount 20, 890 >= 880, so
        // m_41721_ sets 879 and 0 is returned.
        if (stack.m_41773_() + amount >= stack.m_41776_()) {
            // onBroken runs only on the first hit that would break the piece; later hits on an
            // already broken piece change nothing.
            if (!isBroken(stack)) {
                stack.m_41721_(stack.m_41776_() - 1);
                onBroken.accept(entity);
            }
            // Returning 0 means the caller applies no damage, so the stack is never destroyed;
            // below the threshold the full amount goes back for the caller to apply.
            return 0;
        }
        return amount;
    }

    @Override
    public boolean isBroken(ItemStack stack) {
        return IPersist.super.isBroken(stack);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // A broken piece contributes no modifiers in any slot, not even the superclass ones.
        return isNotBroken(stack) ? super.getAttributeModifiers(slot, stack) : ImmutableMultimap.of();
    }

    @Override
    public int getSoulDiscount(EquipmentSlot equipmentSlot, ItemStack itemStack) {
        return isNotBroken(itemStack) ? SOUL_DISCOUNT_PERCENT : 0;
    }

    /**
     * Counts unbroken VoidArmorItem pieces in the four armor slots, giving 0 to 4; a broken piece
     * or any other item is not counted.
     */
    public static int countPieces(LivingEntity entity) {
        int count = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        }) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41720_() instanceof VoidArmorItem armor && armor.isNotBroken(stack)) {
                count++;
            }
        }
        return count;
    }

    public int evasionPercent() {
        return 10;
    }

    public int voidResistancePercent() {
        return 25;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String texture) {
        return "goeticlegacy:textures/armor/void_armor.png";
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // On a non-client dist the consumer is never called, so no client extension is registered.
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        // Loaded by name so that client classes stay off the server
        try {
            Class<?> bridgeClass = Class.forName("com.renvivel.goeticlegacy.client.item.VoidArmorClientBridge");
            // The bridge needs a no-argument constructor and must implement IClientItemExtensions;
            // reflection failures are rethrown as IllegalStateException, so a missing bridge stops
            // with an error.
            consumer.accept((IClientItemExtensions) bridgeClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to initialize Void armor client bridge", exception);
        }
    }

    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        super.m_7373_(stack, level, tooltip, flag);
        if (FMLEnvironment.dist.isClient()) {
            try {
                Class<?> bridgeClass = Class.forName("com.renvivel.goeticlegacy.client.item.VoidArmorClientBridge");
                // appendTooltip is looked up on each tooltip build and invoked with a null
                // receiver, so it must be static and take the list, three ints and a String in
                // that order.
                Method method = bridgeClass.getMethod(
                        "appendTooltip",
                        List.class,
                        int.class,
                        int.class,
                        int.class,
                        String.class
                );
                method.invoke(null, tooltip, evasionPercent(), voidResistancePercent(), m_40404_(), immunityTooltipKey());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unable to append Void armor tooltip", exception);
            }
        }

        int discount = this.getSoulDiscount(LivingEntity.m_147233_(stack), stack);
        if (discount > 0) {
            tooltip.add(this.soulDiscountTooltip(stack));
        }

        // The broken notice comes after the soul discount line, which a broken piece never shows
        // because its discount is 0.
        if (isBroken(stack)) {
            tooltip.add(Component.m_237115_("info.goety.armor.broken").m_130940_(ChatFormatting.DARK_RED));
        }
    }

    private String immunityTooltipKey() {
        // Each armor type maps to its own immunity key; the switch has no default and covers all
        // four types.
        return switch (this.f_265916_) {
            case HELMET -> "tooltip.goeticlegacy.void_armor.immunity.levitation";
            case CHESTPLATE -> "tooltip.goeticlegacy.void_armor.immunity.void_touched";
            case LEGGINGS -> "tooltip.goeticlegacy.void_armor.immunity.ender_flux";
            case BOOTS -> "tooltip.goeticlegacy.void_armor.immunity.ender_ground";
        };
    }
}
