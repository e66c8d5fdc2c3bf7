/*
 * Adds The Acknowledgment, an item from the enigmaticlegacy namespace, as Night Cube book content
 * whose only active effect is in onTargetHurt. When the owning player is the source of the damage,
 * the hurt entity gets m_20254_ with the configured fireSeconds. tick, applyAttributes and
 * onPlayerAttack are overridden with empty bodies, and the tooltip shows the same fireSeconds
 * value.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Content implementation for The Acknowledgment item: sets targets hurt by the owner on fire.
 */
public class TheAcknowledgmentContent implements INightCubeContent {

    public static final TheAcknowledgmentContent INSTANCE = new TheAcknowledgmentContent();

    /**
     * matches builds its own equal location instead of reading this field, so the namespace and
     * path must change in both places together.
     */
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_acknowledgment");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_acknowledgment"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    /**
     * This override and the next two have empty bodies, so only onTargetHurt and appendTooltip do
     * work for this book.
     */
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
        // This is a reference comparison: damage whose m_7639_ is any other entity, or null,
        // leaves the target unchanged.
        if (event.getSource().m_7639_() != player) return;
        // Set the target on fire
        var target = event.getEntity();
        target.m_20254_(Config.THE_ACKNOWLEDGMENT.fireSeconds.get());
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Reads the same fireSeconds as onTargetHurt, so the tooltip number, for example 5,
        // matches the value passed to m_20254_.
        int fireSec = Config.THE_ACKNOWLEDGMENT.fireSeconds.get();
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.m_237115_("nightcube.book.the_acknowledgment.title"),
                Component.m_237110_("nightcube.book.the_acknowledgment.line1",
                        Component.m_237113_(fireSec + "").m_130940_(ChatFormatting.GOLD)));
    }
}
