/*
 * Base class for sword-derived spears that replace normal attacks with a server-side charge and
 * jab. Right-click starts a held use: use begins the charge, onUseTick advances it every tick with
 * the spear's profile, and either releaseUsing or onStopUsing ends it. Left-clicking an entity
 * triggers tryJab on the server instead of the vanilla hit.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import com.renvivel.goeticlegacy.registries.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public abstract class AbstractSpearItem extends SwordItem implements SpearItem {
    protected AbstractSpearItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Using starts on both sides so the client plays the animation, while charge logic and
        // sound run only on the server. A null player in playSound lets the user hear the sound
        // too.
        player.startUsingItem(hand);
        if (!level.isClientSide()) {
            SpearCombat.beginCharge(player, stack);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.SPEAR_USE.get(), player.getSoundSource(), 1F, 1F);
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack) {
        // 72000 ticks keeps the use going until the player lets go.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
        if (level.isClientSide()) return;
        // remainingTicks counts down from getUseDuration, so a subclass that changes the duration
        // shifts this value.
        SpearCombat.chargeTick((ServerLevel) level, user, stack, spearProfile(), remainingTicks);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        // Release and stop both end the charge, so the charge ends whether the player lets go or
        // the use is interrupted.
        if (!level.isClientSide()) SpearCombat.endCharge(user);
    }

    @Override
    public void onStopUsing(ItemStack stack, LivingEntity user, int remainingTicks) {
        if (!user.level().isClientSide()) SpearCombat.endCharge(user);
    }

    /** Cancels the vanilla attack; on the server the spear tries its own jab instead. */
    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        if (!player.level().isClientSide() && player instanceof ServerPlayer serverPlayer) {
            SpearCombat.tryJab(serverPlayer);
        }
        return true;
    }
}
