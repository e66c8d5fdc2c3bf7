/*
 * Keeps the carrier of this spellstone from dying. A hurt event whose amount reaches the current
 * `m_21223_()` value is cancelled with its amount zeroed. Every death event is cancelled, and
 * health is set to `m_21233_()` when it is at or below zero. It has no tick or attribute effects
 * and adds a two-line tooltip.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class EnigmaticItemContent implements INightCubeContent {

    public static final EnigmaticItemContent INSTANCE = new EnigmaticItemContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "enigmaticlegacy", "enigmatic_item");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Matches by registry key alone; a stack whose item has no key is never matched.
        return id != null && id.equals(ITEM_ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // No tick behavior needed
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // Only hits at or above current health are blocked: at 6 health, 6 damage is cancelled,
        // but 5.9 passes through normally.
        if (event.getAmount() >= player.m_21223_()) {
            event.setCanceled(true);
            event.setAmount(0.0F);
        }
    }

    @Override
    public void onPlayerDeath(Player player, ItemStack stack, LivingDeathEvent event) {
        // Cancels every death event unconditionally; health is restored only when it has actually
        // dropped to zero or below.
        event.setCanceled(true);
        if (player.m_21223_() <= 0.0F) {
            // Refills health to the full `m_21233_()` value rather than to a fixed amount.
            player.m_21153_(player.m_21233_());
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // No attribute modifiers from this item
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.enigmatic_item.title"),
                Component.m_237115_("nightcube.spellstone.enigmatic_item.line1")
        );
    }
}
