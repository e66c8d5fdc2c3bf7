/*
 * Adds the frost scroll's on-hit effects to Night Cube content. When the player hurts a target,
 * only the chance roll for a stun runs. When a servant hurts a target, a FREEZING effect is always
 * applied first and then the same roll runs. Both paths share tryHardFreeze, whose chance and
 * amplifier are read from Config on every call.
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
    public static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "frost_scroll");
    /**
     * Durations are MobEffectInstance lengths in ticks: 50 ticks is 2.5 seconds at the standard 20
     * ticks per second, and 80 ticks is 4 seconds.
     */
    public static final int FROST_CORRECTION_FREEZING_DURATION = 50;
    public static final int FROST_CORRECTION_HARD_FREEZE_DURATION = 80;

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "frost_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        tryHardFreeze(event.getEntity());
    }

    @Override
    public void onServantTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        var target = event.getEntity();
        // Amplifier 0 is the base effect level. This is applied unconditionally and before the
        // stun roll, so a servant hit freezes the target even when the roll fails.
        target.m_7292_(new MobEffectInstance(GoetyEffects.FREEZING.get(), FROST_CORRECTION_FREEZING_DURATION, 0));
        tryHardFreeze(target);
    }

    // Rolls the configured chance to stun the target and stop its movement
    private static void tryHardFreeze(LivingEntity target) {
        // The draw from the level's random source is compared with the configured chance on each
        // call. For a chance of 0.25, a draw of 0.1 applies the stun and a draw of 0.4 does
        // nothing.
        if (target.m_9236_().f_46441_.m_188501_() < Config.read(Config.SCROLLS.frostCorrectionHardFreezeChance).floatValue()) {
            target.m_7292_(new MobEffectInstance(GoetyEffects.STUNNED.get(), FROST_CORRECTION_HARD_FREEZE_DURATION, Config.read(Config.SCROLLS.frostCorrectionHardFreezeAmplifier)));
            target.m_20334_(0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.frost_scrow"),
                Component.m_237115_("nightcube.scrow.frost.line1"));
    }
}
