/*
 * Gives the holder a flat +5 luck through the attribute bundle, an earlier trigger for the
 * Etherium shield, and an escape from death that is limited by a cooldown. Each tick the shield
 * check reads the player's shield capability. If the shield is idle, it compares the health ratio
 * against 1.5 times the configured threshold. On the server, death is cancelled unless the item is
 * on the player's cooldown, and the revive then puts the item on a 600-second cooldown, which is
 * the only state carried between calls.
 */
package com.renvivel.goeticlegacy.content.nightcube.scroll;

import auviotre.enigmatic.addon.contents.objects.etheriumSheild.EtheriumShieldCapability;
import auviotre.enigmatic.addon.contents.objects.etheriumSheild.IEtheriumShieldData;
import auviotre.enigmatic.addon.handlers.SuperAddonHandler;

import com.aizistral.enigmaticlegacy.config.EtheriumConfigHandler;
import com.renvivel.goeticlegacy.api.nightcube.INightCubeContent;
import com.renvivel.goeticlegacy.api.nightcube.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeContentHandler;
import com.renvivel.goeticlegacy.utils.nightcube.NightCubeTooltip;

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

/**
 * 宇宙卷轴 (cosmic_scroll)
 * 
 * 效果:
 * - 控制以太护盾（在充能阈值基础上+50%）
 * - 获得5点幸运
 * - 复活冷却(600秒)
 */
public class CosmicScrollContent implements INightCubeContent {
    
    public static final CosmicScrollContent INSTANCE = new CosmicScrollContent();
    /**
     * Converted to ticks at 20 per second when the cooldown is set, giving 12000 ticks.
     */
    private static final int REVIVE_COOLDOWN_SECONDS = 600; // 10分钟
    
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }
    
    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "cosmic_scroll"));
    }
    
    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }
    
    @Override
    public void tick(Player player, ItemStack stack) {
        // 以太护盾在当前阈值基础上+50%
        LazyOptional<IEtheriumShieldData> shieldData = SuperAddonHandler.getCapability(player, EtheriumShieldCapability.ETHERIUM_SHIELD_DATA);
        // Does nothing when the player has no shield capability.
        shieldData.ifPresent(shieldCapability -> {
            // Only acts while the shield tick counter is at or below 0, so an active shield is not
            // restarted each tick.
            if (shieldCapability.getTick() <= 0) {
                double originalThreshold = EtheriumConfigHandler.instance().getShieldThreshold(player).asMultiplier();
                double boostedThreshold = originalThreshold * 1.5; // +50%
                double hpRatio = player.m_21223_() / player.m_21233_();
                // A 0.4 threshold becomes 0.6; a player at 12 of 20 health has ratio 0.6 and
                // triggers, while one at 13 does not.
                if (hpRatio <= boostedThreshold) {
                    shieldCapability.setTick(40); // 2秒开启
                }
            }
        });
    }
    
    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // Flat ADDITION of 5 to the luck attribute.
        bundle.add(Attributes.f_22286_, 5.0, AttributeModifier.Operation.ADDITION);
    }
    
    @Override
    public void onPlayerDeath(Player player, ItemStack stack, LivingDeathEvent event) {
        // Death is only intercepted on the server.
        if (player.m_9236_().f_46443_) return;
        // The cooldown is tracked per item type, so every stack of the same item shares it.
        if (player.m_36335_().m_41519_(stack.m_41720_())) return;
        event.setCanceled(true);
        // Restores half of max health, e.g. 10 of 20.
        player.m_21153_(player.m_21233_() / 2.0f);
        // Each effect runs 1200 ticks (60 seconds), with amplifiers 2, 1, 0 and 1 in order.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 1200, 2));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 1200, 0));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 1));
        // Set after the revive, so a second death within the next 12000 ticks is not prevented.
        player.m_36335_().m_41524_(stack.m_41720_(), REVIVE_COOLDOWN_SECONDS * 20);
    }
    
    /**
     * Does nothing, since the class holds no per-player state to release.
     */
    @Override
    public void onRemoved(Player player, ItemStack stack) {
    }
    
    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The percentage is the configured threshold times 150, truncated: a 0.4 threshold shows
        // 60%.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237113_("建筑师的青睐").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                Component.m_237113_("• §6+5 幸运").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• §6以太护盾阈值提高 50% §7(护盾在生命值低于 §e" + 
                        (int)(EtheriumConfigHandler.instance().getShieldThreshold(player).asMultiplier() * 150) + "%§7 时触发)")
                        .m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("• §6死亡保护 §7(冷却 " + REVIVE_COOLDOWN_SECONDS + " 秒)").m_130940_(ChatFormatting.AQUA)
        );
    }
}
