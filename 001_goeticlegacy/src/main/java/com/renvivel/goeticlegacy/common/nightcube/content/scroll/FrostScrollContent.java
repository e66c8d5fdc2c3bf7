/*
 * Adds cold effects to hits. onTargetHurt rolls for a hard freeze on the hurt entity.
 * onServantTargetHurt first applies Goety's freezing effect and then makes the same roll. A hard
 * freeze stuns the target and zeroes its motion. The chance, durations and amplifier are read from
 * Config.FORGOTTEN_ICE, and requireCursed() returns true.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class FrostScrollContent implements INightCubeContent {
    public static final FrostScrollContent INSTANCE = new FrostScrollContent();

    public static final ResourceLocation ID =
            new ResourceLocation("goeticlegacy", "frost_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    /**
     * The content ID ends in "scroll", but stacks are matched against the "frost_scrow" item ID
     * from getItemId().
     */
    @Override public ResourceLocation getContentId() { return ID; }

    @Override public ResourceLocation getItemId() { return new ResourceLocation("goeticlegacy", "frost_scrow"); }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SCROLL; }

    @Override
    public boolean matches(ItemStack stack) {
        if (stack.m_41619_()) return false;
        return getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public boolean requireCursed() { return true; }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity e = event.getEntity();
        tryHardFreeze(e);
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity e = event.getEntity();
        // Freezing is applied at amplifier 0 for the configured duration before the roll. Every
        // servant hit that reaches this hook therefore freezes the target, even when the stun roll
        // fails.
        e.m_7292_(new MobEffectInstance(GoetyEffects.FREEZING.get(), Config.FORGOTTEN_ICE.freezingDuration.get(), 0));
        tryHardFreeze(e);
    }

    private static void tryHardFreeze(LivingEntity target) {
        // A uniform float in [0, 1) below the chance triggers the freeze. With a chance of 0.25,
        // rolls from 0.0 up to just under 0.25 fire; a chance of 1.0 always fires and 0 never
        // does.
        if (target.m_9236_().f_46441_.m_188501_() < Config.FORGOTTEN_ICE.hardFreezeChance.get().floatValue()) {
            target.m_7292_(new MobEffectInstance(
                    GoetyEffects.STUNNED.get(),
                    Config.FORGOTTEN_ICE.hardFreezeDuration.get(),
                    Config.FORGOTTEN_ICE.hardFreezeAmplifier.get()
            ));
            // Motion is zeroed at once, so knockback or movement already under way stops along
            // with the stun.
            target.m_20334_(0, 0, 0);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.frost_scrow"),
                Component.m_237115_("nightcube.scrow.frost.line1")
        );
    }
}
