/*
 * An item that holds one potion, brew or Enigmatic Legacy advanced potion in its NBT under
 * DRINK_TAG, and lets the holder drink it. getDrink and setDrink read and write that tag, always
 * with a count of one, and reject unsupported items. liquidTint colours tint layer 1 after the
 * stored drink. Use starts a drink animation only while a drink is stored, and finishing the use
 * hands control to GobletDrinking.finish.
 */
package com.renvivel.goeticlegacy.common.item.goblet;

import com.Polarice3.Goety.common.items.brew.BrewItem;
import com.Polarice3.Goety.utils.BrewUtils;
import com.aizistral.enigmaticlegacy.api.items.IAdvancedPotionItem;
import com.aizistral.enigmaticlegacy.helpers.PotionHelper;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;

public final class DionysusGobletItem extends Item {
    public static final String DRINK_TAG = "DionysusDrink";

    public DionysusGobletItem() {
        super(new Properties().m_41497_(Rarity.EPIC).m_41487_(1));
    }

    /**
     * The Enigmatic check runs only after isLoaded, so the nested EnigmaticDrinks class, which
     * names that mod's types, is only reached when the mod is present.
     */
    public static boolean isSupportedDrink(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        return stack.m_41720_() instanceof PotionItem
                || stack.m_41720_() instanceof BrewItem
                || EnigmaticLegacyHelper.isLoaded() && EnigmaticDrinks.isPotion(stack);
    }

    public static ItemStack getDrink(ItemStack goblet) {
        CompoundTag tag = goblet.m_41783_();
        // 10 is the compound tag type id
        if (tag == null || !tag.m_128425_(DRINK_TAG, 10)) {
            return ItemStack.f_41583_;
        }
        // Decodes from a copy of the stored tag. A stored item that is no longer supported reads
        // as no drink, and the count is forced to 1 whatever was saved.
        ItemStack drink = ItemStack.m_41712_(tag.m_128469_(DRINK_TAG).m_6426_());
        if (!isSupportedDrink(drink)) {
            return ItemStack.f_41583_;
        }
        drink.m_41764_(1);
        return drink;
    }

    /**
     * An empty drink removes only DRINK_TAG and leaves other goblet tag data in place. A non-empty
     * unsupported drink throws before anything is written.
     */
    public static void setDrink(ItemStack goblet, ItemStack drink) {
        if (!drink.m_41619_() && !isSupportedDrink(drink)) {
            throw new IllegalArgumentException("The goblet only stores brews and potions");
        }
        if (drink.m_41619_()) {
            if (goblet.m_41783_() != null) {
                goblet.m_41783_().m_128473_(DRINK_TAG);
            }
        } else {
            goblet.m_41784_().m_128365_(DRINK_TAG, drink.m_255036_(1).m_41739_(new CompoundTag()));
        }
    }

    /**
     * Any tint index other than 1, or a goblet with no drink, returns -1. The OR forces the alpha
     * byte on, so colour 0x3F76E4 becomes 0xFF3F76E4.
     */
    public static int liquidTint(ItemStack goblet, int tintIndex) {
        if (tintIndex != 1) {
            return -1;
        }
        ItemStack drink = getDrink(goblet);
        if (drink.m_41619_()) {
            return -1;
        }
        int color;
        if (drink.m_41720_() instanceof BrewItem) {
            color = BrewUtils.getColor(drink);
        } else if (EnigmaticLegacyHelper.isLoaded() && EnigmaticDrinks.isPotion(drink)) {
            color = EnigmaticDrinks.color(drink);
        } else {
            color = PotionUtils.m_43575_(drink);
        }
        return color | 0xFF000000;
    }

    /**
     * Enigmatic advanced potions are read through their own helper; every other drink goes through
     * PotionUtils.
     */
    static List<MobEffectInstance> drinkEffects(ItemStack drink) {
        return EnigmaticLegacyHelper.isLoaded() && EnigmaticDrinks.isPotion(drink)
                ? EnigmaticDrinks.effects(drink)
                : PotionUtils.m_43547_(drink);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack goblet = player.m_21120_(hand);
        // Use is refused, with no animation, when no drink is stored, when the player fails either
        // state check, or when f_36096_ is not the same object as f_36095_.
        if (getDrink(goblet).m_41619_() || !player.m_6084_() || player.m_5833_()
                || player.f_36096_ != player.f_36095_) {
            return InteractionResultHolder.m_19100_(goblet);
        }
        return ItemUtils.m_150959_(level, player, hand);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity consumer) {
        return GobletDrinking.finish(stack, level, consumer);
    }

    /**
     * Holds every call into Enigmatic Legacy's classes, so they are only loaded when isPotion is
     * reached behind the isLoaded guard.
     */
    private static final class EnigmaticDrinks {
        private static boolean isPotion(ItemStack stack) {
            return stack.m_41720_() instanceof IAdvancedPotionItem;
        }

        private static int color(ItemStack stack) {
            return PotionHelper.getColor(stack);
        }

        private static List<MobEffectInstance> effects(ItemStack stack) {
            return PotionHelper.getEffects(stack);
        }
    }
}
