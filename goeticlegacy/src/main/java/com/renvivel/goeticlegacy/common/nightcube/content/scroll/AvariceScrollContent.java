/*
 * Ties the cursed avarice scroll to looting and to the holder's prisoner servants. On each
 * looting-level event, the player's Luck divided by a configured divisor and floored is added to
 * the looting level. Every tenth tick of the player, each servant that is a Goety Prisoner
 * receives haste with a configured duration and amplifier. The tooltip shows the current bonus
 * next to those config values.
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

/**
 * 贪婪卷轴
 * enigmaticlegacy:avarice_scroll
 *
 * <p>被诅咒时才生效
 *
 * <h3>① 幸运 → 抢夺</h3>
 * 每 {@code luckToLootingDivisor} 点幸运提供 +1 抢夺等级
 *
 * <h3>② 随从囚徒急迫</h3>
 * 每10 tick:
 * 对玩家随从囚徒施加急迫效果
 */
public class AvariceScrollContent implements INightCubeContent {

    public static final AvariceScrollContent INSTANCE = new AvariceScrollContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "avarice_scroll");

    // ==================== 注册 ====================

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    // ==================== 内容接口 ====================

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Builds the same id as ITEM_ID on every call.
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
        // Returning true is what links this content to the cursed condition described in the class
        // comment.
        return true;
    }

    // ==================== 抢夺 ====================

    private int computeLootingBonus(Player player) {
        double luck = player.m_21133_(Attributes.f_22286_);
        double divisor = Config.AVARICE_SCROLL_CONTENT.luckToLootingDivisor.get();
        // A zero or negative divisor gives no bonus instead of dividing by it.
        if (divisor <= 0) return 0;
        // Luck is not clamped and floor rounds down, so with divisor 4 Luck 10 gives +2 and Luck
        // -1 gives -1.
        return (int) Math.floor(luck / divisor);
    }

    @Override
    public void onLooting(Player player, ItemStack stack, LootingLevelEvent event) {
        int bonus = computeLootingBonus(player);
        // The bonus is added to whatever looting level the event already carries.
        event.setLootingLevel(event.getLootingLevel() + bonus);
    }

    // ==================== 囚徒急迫 ====================

    @Override
    public void tick(Player player, ItemStack stack) {
        // Keyed to the player's own tick counter, so prisoners are reapplied every 10 ticks; a
        // configured duration under 10 ticks leaves gaps between refreshes.
        if (player.f_19797_ % 10 != 0) return;

        List<LivingEntity> servants = GoetyServantHelper.getServants(player);
        for (LivingEntity entity : servants) {
            if (!(entity instanceof IServant servant)) continue;
            // Servants that are not Prisoners are skipped.
            if (!(servant instanceof Prisoner prisoner)) continue;

            // Config is read for each prisoner, so changes apply on the next pass.
            int amplifier = Config.AVARICE_SCROLL_CONTENT.prisonerHasteAmplifier.get();
            int duration = Config.AVARICE_SCROLL_CONTENT.prisonerHasteDuration.get();

            // Not ambient and without particles; the five-argument constructor reuses the visible
            // flag for the icon, so the icon is hidden as well.
            prisoner.m_7292_(new MobEffectInstance(
                    MobEffects.f_19598_,
                    duration,
                    amplifier,
                    false,
                    false
            ));
        }
    }

    // ==================== 提示文本 ====================

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int bonus = 0;
        // With no player the status line shows +0.
        if (player != null) {
            bonus = computeLootingBonus(player);
        }

        // Example: divisor 4 is shown as 4.0, and amplifier 1 is shown as level 2.
        double divisor = Config.AVARICE_SCROLL_CONTENT.luckToLootingDivisor.get();
        int hasteAmp = Config.AVARICE_SCROLL_CONTENT.prisonerHasteAmplifier.get();

        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scroll.avarice.title"),
                Component.m_237110_("nightcube.scroll.avarice.line_status",
                        Component.m_237113_("+" + bonus).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.avarice.line_luck",
                        Component.m_237113_(String.format("%.1f", divisor)).m_130940_(ChatFormatting.GOLD)),
                Component.m_237110_("nightcube.scroll.avarice.line_prisoner",
                        Component.m_237113_("" + (hasteAmp + 1)).m_130940_(ChatFormatting.GOLD))
        );
    }
}
