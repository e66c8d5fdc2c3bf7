/*
 * Connects a spear item's hooks to SpearCombat, and each subclass supplies only the tuning through
 * spearProfile. Starting use records a fresh charge and plays the use sound. Each held tick passes
 * the remaining ticks to SpearCombat.chargeTick, release drops the charge, and a left click on an
 * entity asks for a jab. Combat work runs only while the level's f_46443_ flag is false, the same
 * case in which the tick hook casts the level to ServerLevel.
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

/**
 * Shared implementation of {@link SpearItem}: holding right click charges, left click on an entity jabs.
 * The item-specific tuning comes from {@link #spearProfile()}; the charge and jab logic live in
 * {@link SpearCombat}.
 */
public abstract class AbstractSpearItem extends SwordItem implements SpearItem {

    protected AbstractSpearItem(Tier pTier, int pAttackDamageModifier, float pAttackSpeedModifier, Item.Properties pProperties) {
        super(pTier, pAttackDamageModifier, pAttackSpeedModifier, pProperties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level pLevel, Player pPlayer, InteractionHand pUsedHand) {
        ItemStack stack = pPlayer.m_21120_(pUsedHand);
        pPlayer.m_6672_(pUsedHand);
        if (!pLevel.f_46443_) {
            SpearCombat.beginCharge(pPlayer, stack);
            pLevel.m_6263_(null, pPlayer.m_20185_(), pPlayer.m_20186_(), pPlayer.m_20189_(), ModSounds.SPEAR_USE.get(),
                    pPlayer.m_5720_(), 1.0F, 1.0F);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack pStack) {
        // Fixed use length; the charge normally stops sooner, when SpearCombatMath.exhausted sees
        // held ticks reach delay plus damage window, e.g. 10 + 20 = 30.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack pStack) {
        return UseAnim.SPEAR;
    }

    @Override
    public void m_5929_(Level pLevel, LivingEntity pUser, ItemStack pStack, int pRemainingTicks) {
        if (pLevel.f_46443_) {
            return;
        }
        SpearCombat.chargeTick((ServerLevel) pLevel, pUser, pStack, spearProfile(), pRemainingTicks);
    }

    @Override
    public void m_5551_(ItemStack pStack, Level pLevel, LivingEntity pUser, int pTimeLeft) {
        // Drop the charge state so the next use starts fresh.
        if (pLevel.f_46443_) {
            return;
        }
        // Removing an absent entry is harmless, so this may overlap with the use-stop handler
        // clearing the same state.
        SpearCombat.endCharge(pUser);
    }

    @Override
    public boolean onLeftClickEntity(ItemStack pStack, Player pPlayer, Entity pEntity) {
        if (!pPlayer.m_9236_().f_46443_ && pPlayer instanceof ServerPlayer serverPlayer) {
            SpearCombat.tryJab(serverPlayer);
        }
        // Returns true even when no jab happened, for example on the client or before the attack
        // has recharged.
        return true;
    }
}
