/*
 * Ocean scroll content that caps each incoming hit for the player and for servants alike. Both
 * hurt hooks delegate to one static cap routine, so the two paths share the same limit. The
 * tooltip quotes that limit as a fixed string.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class OceanScrollContent implements INightCubeContent {
    public static final OceanScrollContent INSTANCE = new OceanScrollContent();
    /**
     * This content id is a different location from the item id returned by getItemId.
     */
    public static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "ocean_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ID;
    }

    @Override
    public ResourceLocation getItemId() {
        // A new location is built on each call; matches compares by value, so a fresh instance is
        // enough.
        return new ResourceLocation("goeticlegacy", "ocean_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Empty stacks are rejected first, and a missing registry key simply fails the equals
        // check.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public boolean requireCursed() {
        return true;
    }

    @Override
    public void onPlayerHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        cap(event);
    }

    @Override
    public void onServantHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        cap(event);
    }

    // Caps a single hit at 49% of the victim's max health; kill and dismissal damage pass through.
    private static void cap(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        if (source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        float amount = event.getAmount();
        // Non-finite or non-positive amounts are left as they are rather than capped.
        if (!Float.isFinite(amount) || amount <= 0) {
            return;
        }
        // With 20 max health the cap is 9.8, so a 15-point hit drops to 9.8 while a 9-point hit
        // passes. A non-finite cap leaves the amount unchanged.
        float cap = event.getEntity().m_21233_() * 0.49f;
        if (Float.isFinite(cap) && amount > cap) {
            event.setAmount(cap);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The 49% shown here is a literal and has to change together with the 0.49f factor in cap.
        tooltip.add(
                NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.ocean_scrow"),
                Component.m_237110_("nightcube.scrow.ocean.line1",
                        Component.m_237113_("49%").m_130940_(ChatFormatting.GOLD))
        );
    }
}
