/*
 * Armor item built on NihilArmorMaterial; its defense, toughness, knockback, soul discount and
 * tooltip percentages are read from Config on each call. When a hit would use up the last
 * durability, damageItem clamps the stack instead. From then on the broken state empties
 * getAttributeModifiers, zeroes the soul discount and keeps the piece out of countPieces.
 * Client-only work, meaning the render extensions and the stat tooltip lines, goes through a
 * bridge class reached by reflection behind a distribution check.
 */
package com.renvivel.goeticlegacy.common.item.armor;

import com.Polarice3.Goety.api.items.IPersist;
import com.Polarice3.Goety.api.items.ISoulRepair;
import com.Polarice3.Goety.api.items.armor.ISoulDiscount;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class NihilArmorItem extends ArmorItem implements ISoulRepair, ISoulDiscount, IPersist {
    /**
     * One name-based UUID per armor type, indexed by ordinal, so a piece produces the same
     * modifier id on every run and different types never share one.
     */
    private static final UUID[] ATTRIBUTE_IDS = Arrays.stream(ArmorItem.Type.values())
            .map(t -> UUID.nameUUIDFromBytes(("goeticlegacy:nihil_armor:" + t.name()).getBytes(StandardCharsets.UTF_8)))
            .toArray(UUID[]::new);

    @Override
    public int m_40404_() {
        // Reads through the material on every call rather than caching a value in the item.
        return NihilArmorMaterial.NIHIL.m_7366_(this.f_265916_);
    }

    @Override
    public float m_40405_() {
        return NihilArmorMaterial.NIHIL.m_6651_();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Modifiers apply only in the slot returned for this item's type; any other slot gets an
        // empty multimap.
        if (slot != f_265916_.m_266308_()) {
            return ImmutableMultimap.of();
        }
        UUID id = ATTRIBUTE_IDS[f_265916_.ordinal()];
        ImmutableMultimap.Builder<Attribute, AttributeModifier> values = ImmutableMultimap.builder();
        values.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", m_40404_(), AttributeModifier.Operation.ADDITION));
        values.put(Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", m_40405_(), AttributeModifier.Operation.ADDITION));
        // The knockback modifier is added only for a positive config value: 0.0 leaves just the
        // two entries, while 0.1 adds a third modifier of 0.1 under the same id.
        double knockback = Config.read(Config.ITEMS.nihilArmor.knockbackResistancePerPiece);
        if (knockback > 0.0D) {
            values.put(
                    Attributes.f_22278_,
                    new AttributeModifier(id, "Armor knockback resistance", knockback, AttributeModifier.Operation.ADDITION)
            );
        }
        return values.build();
    }

    public NihilArmorItem(ArmorItem.Type type, Item.Properties properties) {
        super(NihilArmorMaterial.NIHIL, type, properties);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return this.isDamaged(stack);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // While broken, a fixed 8388608 replaces the inherited value; unbroken stacks keep the
        // normal behavior.
        return this.isBroken(stack) ? 8388608 : super.m_142159_(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        return this.isBroken(stack) ? 13 : super.m_142158_(stack);
    }

    // Instead of breaking, the armor stays at one point of durability and counts as broken.
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        // Example: with a maximum of 880, current damage 870 and an incoming 20, the sum 890
        // reaches the limit, so damage is set to 879 and 0 is returned, leaving the caller nothing
        // to apply.
        if (stack.m_41773_() + amount >= stack.m_41776_()) {
            // onBroken fires only while isBroken still reports false, so further hits on a broken
            // piece skip it but still return 0.
            if (!this.isBroken(stack)) {
                stack.m_41721_(stack.m_41776_() - 1);
                onBroken.accept(entity);
            }
            return 0;
        }

        return amount;
    }

    @Override
    public boolean isBroken(ItemStack stack) {
        // Pins isBroken to the IPersist default so every check in this class uses that one
        // implementation.
        return IPersist.super.isBroken(stack);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // A broken piece contributes no attribute modifiers at all, even in its own slot.
        if (this.isNotBroken(stack)) {
            return super.getAttributeModifiers(slot, stack);
        }

        return ImmutableMultimap.of();
    }

    @Override
    public int getSoulDiscount(EquipmentSlot equipmentSlot, ItemStack itemStack) {
        // Per-piece percentage from config; the slot argument is not consulted, only the broken
        // state.
        return this.isNotBroken(itemStack)
                ? Config.read(Config.ITEMS.nihilArmor.soulDiscountPercentPerPiece)
                : 0;
    }

    /**
     * Counts unbroken Nihil pieces across the four armor slots, giving 0 to 4; hand slots are not
     * checked.
     */
    public static int countPieces(LivingEntity entity) {
        int count = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        }) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41720_() instanceof NihilArmorItem armor && armor.isNotBroken(stack)) {
                count++;
            }
        }
        return count;
    }

    public double evasionPercent() {
        // Config holds a fraction, so 0.05 becomes 5.0 for display.
        return Config.read(Config.ITEMS.nihilArmor.evasionChancePerPiece) * 100.0D;
    }

    public double voidResistancePercent() {
        return Config.read(Config.ITEMS.nihilArmor.voidDamageReductionPerPiece) * 100.0D;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String layer) {
        return "goeticlegacy:textures/armor/nihil_armor.png";
    }

    // The client bridge is loaded reflectively so client-only classes are never touched on a server.
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }

        try {
            Class<?> bridge = Class.forName("com.renvivel.goeticlegacy.client.item.NihilArmorClientBridge");
            // The bridge needs an accessible no-argument constructor and must implement
            // IClientItemExtensions; reflection failures are rethrown as IllegalStateException,
            // while a wrong type surfaces as ClassCastException.
            consumer.accept((IClientItemExtensions) bridge.getDeclaredConstructor().newInstance());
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
                Class<?> bridge = Class.forName("com.renvivel.goeticlegacy.client.item.NihilArmorClientBridge");
                // Invoked with a null receiver, so appendTooltip must be a static method taking
                // exactly these five parameter types; its lines follow the inherited ones.
                bridge.getMethod(
                        "appendTooltip",
                        List.class,
                        double.class,
                        double.class,
                        int.class,
                        String.class
                ).invoke(
                        null,
                        tooltip,
                        this.evasionPercent(),
                        this.voidResistancePercent(),
                        this.m_40404_(),
                        this.immunityTooltipKey()
                );
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unable to append Void armor tooltip", exception);
            }
        }

        // Discount and broken lines come after the bridge's lines, and a broken piece gets no
        // discount line because its discount drops to 0.
        if (this.getSoulDiscount(LivingEntity.m_147233_(stack), stack) > 0) {
            tooltip.add(this.soulDiscountTooltip(stack));
        }
        if (this.isBroken(stack)) {
            tooltip.add(Component.m_237115_("info.goety.armor.broken").m_130940_(ChatFormatting.DARK_RED));
        }
    }

    private String immunityTooltipKey() {
        // Exhaustive over the four armor types, giving each piece its own immunity tooltip key.
        return switch (this.f_265916_) {
            case HELMET -> "tooltip.goeticlegacy.nihil_armor.immunity.levitation";
            case CHESTPLATE -> "tooltip.goeticlegacy.nihil_armor.immunity.void_touched";
            case LEGGINGS -> "tooltip.goeticlegacy.nihil_armor.immunity.ender_flux";
            case BOOTS -> "tooltip.goeticlegacy.nihil_armor.immunity.ender_ground";
        };
    }
}
