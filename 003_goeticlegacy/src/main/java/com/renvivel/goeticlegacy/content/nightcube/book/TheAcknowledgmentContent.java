/*
 * Sets the target on fire for 5 seconds whenever the player's own hit hurts it, while the
 * the_acknowledgment item is in the night cube's book slot. The tick, attribute and attack hooks
 * are overridden with empty bodies, so apart from matching and the tooltip, only the hurt hook has
 * any effect.
 */
package com.renvivel.goeticlegacy.content.nightcube.book;

import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class TheAcknowledgmentContent implements INightCubeContent {

    public static final TheAcknowledgmentContent INSTANCE = new TheAcknowledgmentContent();

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Matched under the enigmaticlegacy namespace, not the addon namespace the other books
        // here use.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_acknowledgment"));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
    }

    @Override
    public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Reference check against the entity the damage is attributed to; hits from anyone else,
        // or with no attributed entity, are ignored.
        if (event.getSource().m_7639_() != player) {
            return;
        }

        LivingEntity target = event.getEntity();
        // The argument is in seconds, so the target burns for 5 seconds.
        target.m_20254_(5);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237113_("启示之证").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                Component.m_237113_("• 攻击使目标着火").m_130940_(ChatFormatting.GRAY),
                Component.m_237113_("  持续5秒").m_130940_(ChatFormatting.GRAY)
        );
    }
}
