/*
 * Avarice scroll content, matched by registry id and reported as requiring a curse. It raises the
 * looting level by the holder's luck divided by a configured divisor. Every tenth tick, it also
 * gives each Prisoner among the player's Goety servants a configured effect. computeLootingBonus
 * is shared by onLooting and the tooltip, so the bonus shown is the one applied to loot.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.entities.ally.illager.raider.Prisoner;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class AvariceScrollContent implements INightCubeContent {

    public static final AvariceScrollContent INSTANCE = new AvariceScrollContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "avarice_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "avarice_scroll"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean requireCursed() {
        return true;
    }

    /**
     * Rounds luck / divisor down: luck 5 with divisor 2 gives +2. A divisor of zero or less
     * disables the bonus instead of dividing by it. Negative luck floors to a negative value,
     * which lowers the looting level.
     */
    private int computeLootingBonus(Player player) {
        double luck = player.m_21133_(Attributes.f_22286_);
        double divisor = Config.AVARICE_SCROLL_CONTENT.luckToLootingDivisor.get();
        if (divisor <= 0) return 0;
        return (int) Math.floor(luck / divisor);
    }

    @Override
    public void onLooting(Player player, ItemStack stack, LootingLevelEvent event) {
        int bonus = computeLootingBonus(player);
        // The bonus is added to whatever looting level the event already holds, so it stacks with
        // other sources.
        event.setLootingLevel(event.getLootingLevel() + bonus);
    }

    @Override
    public void tick(Player player, ItemStack stack) {
        // Acting only when the player's counter is a multiple of 10 limits the servant scan and
        // effect reapplication to one tick in ten.
        if (player.f_19797_ % 10 != 0) return;

        List<LivingEntity> servants = GoetyServantHelper.getServants(player);
        for (LivingEntity entity : servants) {
            // Servants that are not IServant, or not Prisoner, are skipped; only prisoners get the
            // effect.
            if (!(entity instanceof IServant s)) continue;
            if (!(s instanceof Prisoner prisoner)) continue;

            int amplifier = Config.AVARICE_SCROLL_CONTENT.prisonerHasteAmplifier.get();
            int duration = Config.AVARICE_SCROLL_CONTENT.prisonerHasteDuration.get();
            // Reapplied every ten ticks with the configured duration and amplifier and both
            // display flags false; a duration under ten ticks lets the effect lapse between
            // applications.
            prisoner.m_7292_(new MobEffectInstance(MobEffects.f_19598_, duration, amplifier, false, false));
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int bonus = 0;
        // The tooltip can be built without a player; the live bonus then shows as +0.
        if (player != null) {
            bonus = computeLootingBonus(player);
        }
        double divisor = Config.AVARICE_SCROLL_CONTENT.luckToLootingDivisor.get();
        int hasteAmp = Config.AVARICE_SCROLL_CONTENT.prisonerHasteAmplifier.get();

        // The configured amplifier is zero-based, so hasteAmp + 1 is the level shown; the divisor
        // is printed with one decimal.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scroll.avarice.title"),
                Component.m_237110_("nightcube.scroll.avarice.line_status",
                        Component.m_237113_("+" + bonus).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.avarice.line_luck",
                        Component.m_237113_(String.format("%.1f", divisor)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.avarice.line_prisoner",
                        Component.m_237113_("" + (hasteAmp + 1)).m_130940_(ChatFormatting.GOLD)));
    }
}
