/*
 * Defines an armor piece whose armor values come from the NIHIL material and whose attribute
 * modifiers are rebuilt from config each time they are asked for. It persists instead of breaking:
 * damageItem stops at one below maximum durability, and a broken piece then loses its attributes
 * and soul discount until repaired. isBroken, which defers to IPersist, decides all of these
 * broken-state branches. Client-only behaviour (item extensions and extra tooltip lines) is
 * reached by loading a client bridge class by name through reflection. countPieces lets other code
 * count the intact pieces a wearer has on.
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
     * One name-based UUID per ArmorItem.Type, built from a fixed prefix plus the type name, so the
     * same type gets the same id on every run; it is looked up by the type's ordinal when
     * modifiers are built.
     */
    private static final UUID[] ATTRIBUTE_IDS = Arrays.stream(ArmorItem.Type.values())
            .map(slot -> UUID.nameUUIDFromBytes(("goeticlegacy:nihil_armor:" + slot.name()).getBytes(StandardCharsets.UTF_8)))
            .toArray(UUID[]::new);
    /**
     * Immutable snapshot of what the superclass reported for this piece's slot at construction,
     * passed alongside the live superclass result when the configured modifiers are built.
     */
    private final Multimap<Attribute, AttributeModifier> constructorDefaultModifiers;

    @Override
    public int m_40404_() {
        // Read from the NIHIL material on every call, keyed by this piece's type f_265916_.
        return NihilArmorMaterial.NIHIL.m_7366_(f_265916_);
    }

    @Override
    public float m_40405_() {
        return NihilArmorMaterial.NIHIL.m_6651_();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Only the slot that matches this piece's type gets modifiers; every other slot gets an
        // empty immutable multimap.
        if (slot != f_265916_.m_266308_()) {
            return ImmutableMultimap.of();
        }
        // How the live superclass modifiers, the constructor snapshot, the per-type UUID, the
        // three attributes, the two material values and the configured knockback resistance per
        // piece are merged is decided inside NihilArmorAttributeModifiers.configured.
        return NihilArmorAttributeModifiers.configured(super.m_7167_(slot), constructorDefaultModifiers,
                ATTRIBUTE_IDS[f_265916_.ordinal()], Attributes.f_22284_, Attributes.f_22285_,
                Attributes.f_22278_, m_40404_(), m_40405_(),
                Config.read(Config.ITEMS.nihilArmor.knockbackResistancePerPiece));
    }

    public NihilArmorItem(ArmorItem.Type type, Item.Properties properties) {
        super(NihilArmorMaterial.NIHIL, type, properties);
        // Taken after the super constructor has run, so the copy reflects the superclass state for
        // this type's slot; copyOf keeps later changes from reaching the snapshot.
        this.constructorDefaultModifiers = ImmutableMultimap.copyOf(super.m_7167_(type.m_266308_()));
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return isDamaged(stack);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // Broken stacks report fixed values here and in the next method; intact stacks defer to
        // the superclass.
        return isBroken(stack) ? 8388608 : super.m_142159_(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        return isBroken(stack) ? 13 : super.m_142158_(stack);
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        // A hit that would reach or pass maximum durability leaves the stack one below maximum.
        // Example: max 500, damage 495, amount 10 gives 505 >= 500, so damage is set to 499 and 0
        // is returned, so the caller applies nothing more.
        if (stack.m_41773_() + amount >= stack.m_41776_()) {
            // onBroken runs only on the hit that first makes the stack count as broken; later hits
            // on a broken stack just return 0.
            if (!isBroken(stack)) {
                stack.m_41721_(stack.m_41776_() - 1);
                onBroken.accept(entity);
            }
            return 0;
        }
        // Below the limit, the full amount is handed back for the caller to apply.
        return amount;
    }

    @Override
    public boolean isBroken(ItemStack stack) {
        // Uses IPersist's default definition of broken, which every broken-state check in this
        // class ultimately relies on.
        return IPersist.super.isBroken(stack);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Broken pieces grant no attributes until repaired.
        if (isNotBroken(stack)) {
            return super.getAttributeModifiers(slot, stack);
        }
        return ImmutableMultimap.of();
    }

    @Override
    public int getSoulDiscount(EquipmentSlot equipmentSlot, ItemStack itemStack) {
        // Each intact piece contributes the configured percent on its own; a broken piece
        // contributes 0.
        return isNotBroken(itemStack) ? Config.read(Config.ITEMS.nihilArmor.soulDiscountPercentPerPiece) : 0;
    }

    /** Number of equipped, unbroken Nihil armor pieces on an entity. */
    public static int countPieces(LivingEntity entity) {
        int count = 0;
        // Only the four armor slots are checked, so held items never count. Example: an intact
        // helmet and boots with a broken chestplate gives 2.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41720_() instanceof NihilArmorItem armor && armor.isNotBroken(stack)) {
                count++;
            }
        }
        return count;
    }

    public double evasionPercent() {
        // Scales the configured per-piece value by 100, so 0.05 is shown as 5.0.
        return Config.read(Config.ITEMS.nihilArmor.evasionChancePerPiece) * 100.0;
    }

    public double voidResistancePercent() {
        return Config.read(Config.ITEMS.nihilArmor.voidDamageReductionPerPiece) * 100.0;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Every slot and layer uses the same texture, whatever the slot or type arguments.
        return "goeticlegacy:textures/armor/nihil_armor_v4_base.png";
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Off the client distribution nothing is registered, so the bridge class is never loaded
        // there; loading it by name keeps this common class free of a direct reference to it.
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        try {
            Class<?> bridge = Class.forName("com.renvivel.goeticlegacy.client.item.NihilArmorClientBridge");
            consumer.accept((IClientItemExtensions) bridge.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException exception) {
            // Any reflection failure is rethrown unchecked, so a missing or unloadable bridge
            // stops item client setup instead of being ignored.
            throw new IllegalStateException("Unable to initialize Void armor client bridge", exception);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        if (FMLEnvironment.dist.isClient()) {
            try {
                Class<?> bridge = Class.forName("com.renvivel.goeticlegacy.client.item.NihilArmorClientBridge");
                // The bridge must expose a static appendTooltip with exactly this signature, since
                // it is invoked with a null receiver; it receives both percentages, the material
                // value from m_40404_ and the per-type immunity key.
                bridge.getMethod("appendTooltip", List.class, double.class, double.class, int.class, String.class)
                        .invoke(null, tooltip, evasionPercent(), voidResistancePercent(), m_40404_(),
                                immunityTooltipKey());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unable to append Void armor tooltip", exception);
            }
        }
        // Show the Soul Discount line when the configured value is positive.
        int discount = getSoulDiscount(LivingEntity.m_147233_(stack), stack);
        if (discount > 0) {
            tooltip.add(soulDiscountTooltip(stack));
        }
        if (isBroken(stack)) {
            tooltip.add(Component.m_237115_("info.goety.armor.broken").m_130940_(ChatFormatting.DARK_RED));
        }
    }

    private String immunityTooltipKey() {
        // The switch expression covers all four armor types, each mapped to one immunity tooltip
        // key.
        return switch (this.f_265916_) {
            case HELMET -> "tooltip.goeticlegacy.nihil_armor.immunity.levitation";
            case CHESTPLATE -> "tooltip.goeticlegacy.nihil_armor.immunity.void_touched";
            case LEGGINGS -> "tooltip.goeticlegacy.nihil_armor.immunity.ender_flux";
            case BOOTS -> "tooltip.goeticlegacy.nihil_armor.immunity.ender_ground";
        };
    }
}
