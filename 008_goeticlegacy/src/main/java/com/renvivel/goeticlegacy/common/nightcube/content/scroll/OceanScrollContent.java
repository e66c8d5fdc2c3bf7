/*
 * Registers a single shared Night Cube content for the ocean scroll item, which lowers incoming
 * damage. The player-hurt and servant-hurt callbacks both pass their LivingHurtEvent to one shared
 * cap routine, so the wearer and servants get the same limit. The tooltip adds one localized line
 * under the SCROLL slot.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class OceanScrollContent implements INightCubeContent {
    /**
     * register hands this exact object to NightCubeContentHandler.
     */
    public static final OceanScrollContent INSTANCE = new OceanScrollContent();
    public static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "ocean_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    public ResourceLocation getContentId() {
        return ID;
    }

    public ResourceLocation getItemId() {
        // This key differs from ID. ID names the content, while matches compares item registry
        // keys against this key. A new ResourceLocation is built on each call.
        return new ResourceLocation("goeticlegacy", "ocean_scrow");
    }

    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    public boolean matches(ItemStack itemStack) {
        // The m_41619_ check runs first, so the registry lookup only happens for stacks that pass
        // it. A null registry key compares unequal and yields false.
        return !itemStack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(itemStack.m_41720_()));
    }

    public void onPlayerHurt(Player player, ItemStack itemStack, LivingHurtEvent livingHurtEvent) {
        cap(livingHurtEvent);
    }

    public void onServantHurt(Player player, ItemStack itemStack, LivingHurtEvent livingHurtEvent) {
        cap(livingHurtEvent);
    }

    // Limits a single hit to the configured fraction of the victim's max health.
    private static void cap(LivingHurtEvent livingHurtEvent) {
        DamageSource source = livingHurtEvent.getSource();
        // Damage of the f_286979_ type or from DISMISSED is never capped and keeps its full
        // amount.
        if (source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }
        float amount = livingHurtEvent.getAmount();
        // NaN, infinite, zero and negative amounts pass through unchanged.
        if (Float.isFinite(amount) && amount > 0.0f) {
            // Example: m_21233_ of 40 and a configured fraction of 0.25 give a cap of 10. A
            // 30-point hit is lowered to 10, while an 8-point hit passes unchanged. A non-finite
            // product leaves the amount alone.
            float cap = livingHurtEvent.getEntity().m_21233_() * ((Double) Config.read(Config.SCROLLS.oceanMaxHitHealthFraction)).floatValue();
            if (!Float.isFinite(cap) || amount <= cap) {
                return;
            }
            livingHurtEvent.setAmount(cap);
        }
    }

    public void appendTooltip(Player player, ItemStack itemStack, NightCubeTooltip nightCubeTooltip) {
        nightCubeTooltip.add(NightCubeTooltip.SlotType.SCROLL, Component.m_237115_("item.goeticlegacy.ocean_scrow"), BookScrollTooltipText.line("nightcube.scrow.ocean.line1"));
    }
}
