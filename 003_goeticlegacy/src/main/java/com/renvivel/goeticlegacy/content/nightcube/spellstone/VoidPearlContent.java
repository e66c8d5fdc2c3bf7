/*
 * The void pearl's spellstone behaviour for the night cube, held as the single INSTANCE that
 * register() hands to NightCubeContentHandler. matches picks out the enigmaticlegacy void pearl
 * item. tick raises one player value to another, calls m_20095_ when m_6060_ is true, and strips
 * effects that isBypassEffect does not exempt. onPlayerDamage may cancel damage that would reach
 * m_21223_, and onTargetHurt gives the player's own targets an effect sized by VoidPearl config
 * values. appendTooltip adds fixed description lines to the spellstone section.
 */
package com.renvivel.goeticlegacy.content.nightcube.spellstone;

import com.aizistral.enigmaticlegacy.items.VoidPearl;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class VoidPearlContent implements INightCubeContent {
    /**
     * Looks up the effect's registry id and compares its string form, so an effect with no id is
     * never exempt. Unlike the copy in CommonEventHandler, this list also lets
     * minecraft:night_vision through.
     */
    private static boolean isBypassEffect(MobEffect effect) {
        ResourceLocation key = BuiltInRegistries.f_256974_.m_7981_(effect);
        if (key == null) {
            return false;
        }
        return switch (key.toString()) {
            case "cataclysm:ghost_sickness", "minecraft:night_vision" -> true;
            default -> false;
        };
    }

    public static final VoidPearlContent INSTANCE = new VoidPearlContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // A stack whose item has no registry id returns false rather than comparing against null.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "void_pearl"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Raises the m_20146_ value to m_6062_ only when it is lower, so a value already at or
        // above it is left alone.
        if (player.m_20146_() < player.m_6062_()) {
            player.m_20301_(player.m_6062_());
        }
        if (player.m_6060_()) {
            player.m_20095_();
        }
        // Iterates a copy so that m_21195_ can change the player's effect collection without
        // disturbing the loop. Every effect except the two bypass ids is passed to m_21195_, with
        // no check on its category.
        for (MobEffectInstance instance : new ArrayList<>(player.m_21220_())) {
            if (isBypassEffect(instance.m_19544_())) {
                continue;
            }
            player.m_21195_(instance.m_19544_());
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
    }

    @Override
    public void onPlayerDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        float damage = event.getAmount();
        // Only damage at least equal to m_21223_ qualifies, e.g. 8 damage against 8 triggers the
        // roll but 7.9 does not.
        if (damage >= player.m_21223_()) {
            float chance = VoidPearl.undeadProbability.getValue().asModifier();
            // The random float from m_188501_ is compared with the configured modifier, e.g. with
            // 0.35 a roll of 0.2 saves the player and 0.5 does not.
            if (player.m_217043_().m_188501_() < chance) {
                // After cancelling, m_21153_ is given 1.0 and two effects are added for 200 ticks
                // at amplifier 2, which is level III.
                event.setCanceled(true);
                player.m_21153_(1.0F);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200, 2));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 2));
                player.m_9236_().m_5594_(
                    null,
                    player.m_20183_(),
                    SoundEvents.f_12513_,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
                );
            }
        }
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Reference check: the event continues only when the source's m_7639_ entity is this very
        // player.
        if (event.getSource().m_7639_() != player) {
            return;
        }
        LivingEntity target = event.getEntity();
        target.m_7292_(new MobEffectInstance(
            MobEffects.f_19615_,
            VoidPearl.witheringTime.getValue(),
            VoidPearl.witheringLevel.getValue()
        ));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The lines are literal strings, so they do not read the undeadProbability config that
        // onPlayerDamage uses.
        tooltip.add(
            NightCubeTooltip.SlotType.SPELLSTONE,
            Component.m_237113_("虚空珍珠").m_130944_(ChatFormatting.BLACK, ChatFormatting.BOLD),
            Component.m_237113_("• 不用空气呼吸").m_130940_(ChatFormatting.DARK_PURPLE),
            Component.m_237113_("• 清除所有负面效果").m_130940_(ChatFormatting.DARK_PURPLE),
            Component.m_237113_("• 清除着火").m_130940_(ChatFormatting.DARK_PURPLE),
            Component.m_237113_("• 攻击附带凋零").m_130940_(ChatFormatting.DARK_PURPLE),
            Component.m_237113_("• 有35%概率免死").m_130940_(ChatFormatting.DARK_PURPLE)
        );
    }
}
