/*
 * Makes the player's hits harsher and lengthens invulnerability after the player or a servant is
 * hurt, while the the_bless item is in the night cube's book slot. The target-hurt hook sets the
 * target on fire, may add ichor corrosion, and strips all of the target's beneficial effects. The
 * player-hurt and servant-hurt hooks each add 20 ticks to the hurt entity's invulnerability timer.
 * The class keeps no fields of its own, so one instance serves every player.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import auviotre.enigmatic.addon.registries.EnigmaticAddonEffects;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class TheBlessContent implements INightCubeContent {

    public static final TheBlessContent INSTANCE = new TheBlessContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "the_bless"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // No attacker check is made here; every call the handler routes to this hook affects the
        // target.
        LivingEntity target = event.getEntity();
        // Ten seconds of fire on each call.
        target.m_20254_(10);

        // One in five chance to apply ichor corrosion
        if (player.m_217043_().m_188503_(5) == 0) {
            // Lasts 100 ticks at the default amplifier.
            target.m_7292_(new MobEffectInstance(EnigmaticAddonEffects.ICHOR_CORROSION_EFFECT, 100));
        }

        // Copy first so removing effects does not disturb the iteration
        List<MobEffectInstance> effects = new ArrayList<>(target.m_21220_());
        for (MobEffectInstance effect : effects) {
            // Only effects flagged beneficial are removed; harmful ones, including the corrosion
            // just added, stay.
            if (effect.m_19544_().m_19486_()) {
                target.m_21195_(effect.m_19544_());
            }
        }
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        int extra = 20;
        // Adds 20 ticks on top of the invulnerability window the hit has just started, so it
        // never shortens a window already running.
        player.f_19802_ = player.f_19802_ + extra;
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity servant = event.getEntity();
        int extra = 20;
        // Same 20-tick extension as onPlayerHurt, applied to the hurt servant instead.
        servant.f_19802_ = servant.f_19802_ + extra;
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("恩惠之典").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237113_("• 攻击附加火焰与腐蚀").m_130940_(ChatFormatting.RED),
                Component.m_237113_("• 清除目标增益效果").m_130940_(ChatFormatting.RED),
                Component.m_237113_("• 提高玩家与仆从无敌帧").m_130940_(ChatFormatting.AQUA)
        );
    }
}
