/*
 * Backs the enigmaticlegacy cosmic scroll with four effects: a flat bonus through the attribute
 * bundle, a configured count of bonus slots, a death cancellation gated by the item cooldown, and,
 * when the addons mod is loaded, an earlier trigger for its etherium shield. tick reads the shield
 * data on each call and starts the shield once the health ratio falls to the boosted threshold.
 * onPlayerDeath heals and buffs the player, then starts the cooldown that blocks the next revive.
 * appendTooltip shows the shield lines only when the addons helper is loaded and a player is
 * present.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import auviotre.enigmatic.addon.contents.objects.etheriumSheild.IEtheriumShieldData;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.NightCubeAddonsCompat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class CosmicScrollContent implements INightCubeContent {

    /**
     * Shared instance that register passes to NightCubeContentHandler.
     */
    public static final CosmicScrollContent INSTANCE = new CosmicScrollContent();
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "cosmic_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Builds a fresh location equal to ITEM_ID on each call; ResourceLocation equality
        // compares namespace and path, so the result is the same as comparing with ITEM_ID.
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "cosmic_scroll"));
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
    public void tick(Player player, ItemStack stack) {
        // Without the addons mod no shield data is read, and the scroll gives only its attribute
        // bonus, revive and slots.
        if (!EnigmaticAddonsHelper.isLoaded()) {
            return;
        }

        LazyOptional<IEtheriumShieldData> shieldData = NightCubeAddonsCompat.getEtheriumShieldData(player);
        shieldData.ifPresent(data -> {
            // 只有在非冷却期且血量低于阈值时才触发
            if (data.getTick() <= 0) {
                double originalThreshold = NightCubeAddonsCompat.getShieldThreshold(player);
                // Example: a base threshold of 0.3 with a multiplier of 1.5 raises the trigger to
                // 0.45, so the shield starts at a ratio of 0.45 or below instead of 0.3.
                double boostedThreshold = originalThreshold * Config.COSMIC_SCROLL.shieldThresholdMultiplier.get();

                // Ratio of m_21223_ to m_21233_, compared directly against the boosted threshold.
                double hpRatio = player.m_21223_() / player.m_21233_();

                if (hpRatio <= boostedThreshold) {
                    // 手动触发护盾：设置 Tick = 40 (2秒)
                    data.setTick(40);
                }
            }
        });
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // The configured luckBonus is added to f_22286_ with ADDITION, so a value of 2 adds
        // exactly 2 rather than a percentage.
        bundle.add(
                Attributes.f_22286_,
                Config.COSMIC_SCROLL.luckBonus.get(),
                AttributeModifier.Operation.ADDITION
        );
    }

    /**
     * Runs only where f_46443_ is false, that is, on the server; both early returns leave the
     * event uncancelled so the death goes ahead.
     */
    @Override
    public void onPlayerDeath(Player player, ItemStack stack, LivingDeathEvent event) {
        // 使用 ItemCooldowns 记录复活冷却
        if (player.m_9236_().f_46443_) return;

        // 如果冷却中，无法触发（事件本身不取消，自然死亡）
        if (player.m_36335_().m_41519_(stack.m_41720_())) {
            return;
        }

        // Once cancelled, the player is healed and receives four effects with amplifiers 2, 1, 0
        // and 1; 1200 ticks is 60 seconds at 20 ticks per second.
        event.setCanceled(true);

        // 回复50%血量
        player.m_21153_(player.m_21233_() / 2.0F);

        // 给予复活效果，持续 60s
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 1200, 2, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, 1, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 1200, 0, false, false, true));
        // The cooldown set next is keyed by the item rather than the stack, so every stack of this
        // scroll shares it; 300 configured seconds become 6000 ticks.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 1, false, false, true));

        // 设置冷却
        player.m_36335_().m_41524_(stack.m_41720_(), Config.COSMIC_SCROLL.reviveCooldownSeconds.get() * 20);
    }

    @Override
    public int getBonusSlots(ItemStack stack) {
        // Extra slots come straight from config, whatever stack is passed in.
        return Config.COSMIC_SCROLL.bonusSlots.get();
    }

    /**
     * Removal does nothing, so a running revive cooldown or shield tick stays as it was.
     */
    @Override
    public void onRemoved(Player player, ItemStack stack) {}

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int luckBonus = Config.COSMIC_SCROLL.luckBonus.get().intValue();
        int cdSec = Config.COSMIC_SCROLL.reviveCooldownSeconds.get();
        int bonusSlots = Config.COSMIC_SCROLL.bonusSlots.get();

        if (EnigmaticAddonsHelper.isLoaded() && player != null) {
            // shieldPct shows the multiplier as a percentage, e.g. 1.5 shows "+150%", and
            // triggerPct shows the resulting threshold, e.g. 0.3 × 1.5 shows "45%"; both int casts
            // truncate rather than round.
            int shieldPct = (int)(Config.COSMIC_SCROLL.shieldThresholdMultiplier.get() * 100);
            double originalThreshold = NightCubeAddonsCompat.getShieldThreshold(player);
            int triggerPct = (int)(originalThreshold * Config.COSMIC_SCROLL.shieldThresholdMultiplier.get() * 100);

            tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                    Component.m_237115_("nightcube.scrow.cosmic.title"),
                    Component.m_237110_("nightcube.scrow.cosmic.line1", Component.m_237113_("" + luckBonus).m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scrow.cosmic.line2", Component.m_237113_("+" + shieldPct + "%").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scrow.cosmic.line2b", Component.m_237113_(triggerPct + "%").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scrow.cosmic.line3", Component.m_237113_("" + cdSec).m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scrow.cosmic.line4", Component.m_237113_("" + bonusSlots).m_130940_(ChatFormatting.GOLD))
            );
        } else {
            // Without the addons mod or without a player, only the bonus, cooldown and slot lines
            // appear, because the threshold needs the player.
            tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                    Component.m_237115_("nightcube.scrow.cosmic.title"),
                    Component.m_237110_("nightcube.scrow.cosmic.line1", Component.m_237113_("" + luckBonus).m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scrow.cosmic.line3", Component.m_237113_("" + cdSec).m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.scrow.cosmic.line4", Component.m_237113_("" + bonusSlots).m_130940_(ChatFormatting.GOLD))
            );
        }
    }
}
