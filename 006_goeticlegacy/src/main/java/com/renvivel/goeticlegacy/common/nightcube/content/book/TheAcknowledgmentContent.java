/*
 * Sets the damaged target on fire for a configured number of seconds whenever the equipped player
 * is the damage source. It is registered as a BOOK-slot night cube content. The tooltip also shows
 * a per-level judgment damage value read from config.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * the_acknowledgment
 * - 点燃目标（秒数可配置）
 */
public class TheAcknowledgmentContent implements INightCubeContent {

    public static final TheAcknowledgmentContent INSTANCE = new TheAcknowledgmentContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_acknowledgment");

	public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
        // Compares the item's registry key with a freshly built location equal to ITEM_ID.
        // Unregistered items give null and fail the check.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_acknowledgment"));
    }
    @Override public ResourceLocation getItemId() { return ITEM_ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.BOOK; }

    /**
     * The tick, attribute and attack hooks are overridden with empty bodies, so the item does
     * nothing at those points.
     */
    @Override
    public void tick(Player player, ItemStack stack) {}

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {}

    @Override
    public void onPlayerAttack(Player player, ItemStack stack, LivingAttackEvent event) {}

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        // getEntity() is the entity responsible for the damage, so damage from any other source is
        // skipped.
        if (event.getSource().getEntity() != player) return;
        LivingEntity target = event.getEntity();
        target.setSecondsOnFire(Config.THE_ACKNOWLEDGMENT.fireSeconds.get());
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int fireSec = Config.THE_ACKNOWLEDGMENT.fireSeconds.get();
        double perLevel = Config.THE_ACKNOWLEDGMENT.judgmentDamagePerLevel.get();
        // The fraction is turned into a whole percent by truncation. For example, 0.15 shows as
        // "+15%" and 0.129 as "+12%".
        int vulnPct = (int) (perLevel * 100);
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
                Component.translatable("nightcube.book.the_acknowledgment.title"),
                Component.translatable("nightcube.book.the_acknowledgment.line1",
                        Component.literal(fireSec + "").withStyle(ChatFormatting.GOLD)),
                Component.translatable("nightcube.book.the_acknowledgment.line3"),
                Component.translatable("nightcube.book.the_acknowledgment.line4",
                        Component.literal("+" + vulnPct + "%").withStyle(ChatFormatting.GOLD)));
    }
}
