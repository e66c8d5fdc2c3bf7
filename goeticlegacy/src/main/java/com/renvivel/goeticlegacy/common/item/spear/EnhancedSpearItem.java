/*
 * One class serves two netherite spears, and Kind picks each stat: damage, speed, durability,
 * rarity, enchantability, profile, repair item and release behaviour. Main-hand attribute
 * modifiers are built on first request and cached for that instance. The divine kind takes no
 * durability damage and, on release, passes the number of ticks held to releaseDivine before the
 * shared charge cleanup.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

public final class EnhancedSpearItem extends AbstractSpearItem {
    public enum Kind { WIND, DIVINE }

    /**
     * A fixed UUID lets the reach modifier replace itself on each equip instead of stacking.
     */
    private static final UUID REACH_UUID = UUID.fromString("3f2c8e64-7a1b-4d55-9c30-1b6de9a47f02");

    /**
     * Compared with the divine profile(), wind uses 8 instead of 10 for the first value,
     * thresholds 61 and 131 instead of 60 and 130, and passes its own kinetic, margin, reach and
     * swing values.
     */
    public static final SpearProfile WIND_PROFILE = new SpearProfile(
            8,
            SpearProfile.Condition.ofMinSpeed(61, 0),
            SpearProfile.Condition.ofMinSpeed(131, 0),
            SpearProfile.Condition.ofMinRelativeSpeed(200, 0),
            0.380F, 1.20F, 0.35F, 0.0F, 6.0F, 13, true);

    public static final SpearProfile DIVINE_PROFILE = profile(8.0F, 0.65F, 17, 1.50F);

    private final Kind kind;
    private Multimap<Attribute, AttributeModifier> handModifiers;

    public EnhancedSpearItem(Kind kind) {
        // With the netherite tier bonus of 4, SwordItem's damage becomes 11 or 19, the same values
        // the main-hand override below uses.
        super(Tiers.NETHERITE, kind == Kind.WIND ? 7 : 15, kind == Kind.WIND ? -2.40F : -2.80F,
                new Item.Properties()
                        .durability(kind == Kind.WIND ? 3_000 : 6_000)
                        .rarity(kind == Kind.WIND ? Rarity.UNCOMMON : Rarity.EPIC));
        this.kind = kind;
    }

    private static SpearProfile profile(float reach, float margin, int swing, float kinetic) {
        return new SpearProfile(10, SpearProfile.Condition.ofMinSpeed(60, 0),
                SpearProfile.Condition.ofMinSpeed(130, 0),
                SpearProfile.Condition.ofMinRelativeSpeed(200, 0), 0.380F, kinetic, margin, 0.0F,
                reach, swing, true);
    }

    public Kind kind() { return kind; }

    /**
     * Replaces the parent's 72000, which makes stack.getUseDuration() minus remainingTicks an
     * exact held-tick count.
     */
    @Override public int getUseDuration(ItemStack stack) { return Integer.MAX_VALUE; }
    @Override public SpearProfile spearProfile() { return kind == Kind.WIND ? WIND_PROFILE : DIVINE_PROFILE; }
    @Override public int getEnchantmentValue() { return kind == Kind.WIND ? 18 : 25; }

    @Override public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return super.getDefaultAttributeModifiers(slot);
        // Built once per item instance, since kind never changes after construction.
        if (handModifiers == null) {
            handModifiers = ImmutableMultimap.<Attribute, AttributeModifier>builder()
                    .put(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_UUID,
                            "Weapon modifier", kind == Kind.WIND ? 11 : 19,
                            AttributeModifier.Operation.ADDITION))
                    .put(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_UUID,
                            "Weapon modifier", kind == Kind.WIND ? -2.40 : -2.80,
                            AttributeModifier.Operation.ADDITION))
                    .put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(REACH_UUID,
                            "Spear reach", spearProfile().maxReach() - 3.0F,
                            AttributeModifier.Operation.ADDITION)) .build();
        }
        return handModifiers;
    }

    @Override public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        // Only the wind kind has a repair item; the divine kind returns false for every item.
        return kind == Kind.WIND && repair.is(ModItems.GALE_INGOT.get());
    }

    // The divine spear never loses durability.
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> broken) {
        // The wind kind passes the requested amount through unchanged.
        return kind == Kind.DIVINE ? 0 : amount;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        if (!level.isClientSide() && kind == Kind.DIVINE && user.isAlive()) {
            // Held ticks come from the use duration: with Integer.MAX_VALUE and remainingTicks at
            // MAX_VALUE − 30, releaseDivine gets 30. It runs before super, which ends the charge.
            SpearCombat.releaseDivine(user, stack, stack.getUseDuration() - remainingTicks);
        }
        super.releaseUsing(stack, level, user, remainingTicks);
    }

    @Override
    public void appendHoverText(ItemStack stack, Level level, List<Component> components, TooltipFlag flag) {
        super.appendHoverText(stack, level, components, flag);
        // Only the wind spear adds the three extra tooltip lines.
        if (kind != Kind.WIND) return;
        components.add(Component.translatable("item.goeticlegacy.gales_spear.info"));
        components.add(Component.translatable("item.goeticlegacy.gales_spear.info2"));
        components.add(Component.translatable("item.goeticlegacy.gales_spear.info3"));
    }
}
