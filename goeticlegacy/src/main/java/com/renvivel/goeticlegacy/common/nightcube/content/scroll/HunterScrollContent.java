/*
 * Raises the damage a player deals to servants, as the enigmaticaddons hunter_scroll content for
 * the night cube. Its only combat hook is onTargetHurt, which leaves the hit untouched unless
 * GoetyServantHelper classifies the target as a servant. appendTooltip shows the same
 * Config.HUNTER_SCROLL value as a percent bonus.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hunter Scroll：
 * 1. 提高对召唤物的伤害
 */
public class HunterScrollContent implements INightCubeContent {

    // 单例实例，用于注册到 NightCubeContentHandler
    public static final HunterScrollContent INSTANCE = new HunterScrollContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "hunter_scroll");

    /**
     * 注册自身到 NightCubeContentHandler
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ITEM_ID);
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
        return false;
    }

    @Override
    public void onTargetHurt(Player player, ItemStack stack, LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // A missing entity or a non-servant target leaves the event amount unchanged.
        if (target == null) return;

        // 检查目标是否为召唤物
        if (!GoetyServantHelper.isAnyServant(target)) return;

        // 按配置倍率提高对召唤物的伤害
        float multiplier = Config.HUNTER_SCROLL.damageMultiplier.get().floatValue();
        // The config value is a bonus added to 1, not a raw factor: 0.25 turns 10 damage into
        // 12.5. Survivor's multiplier, by contrast, is used as is.
        event.setAmount(event.getAmount() * (1.0f + multiplier));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Matches the bonus form above, so 0.25 displays +25%. The int cast drops any fraction.
        int pct = (int) (Config.HUNTER_SCROLL.damageMultiplier.get() * 100);
        tooltip.add(
                NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scroll.hunter.title"),
                Component.m_237110_("nightcube.scroll.hunter.line1",
                        Component.m_237113_("+" + pct + "%").m_130940_(ChatFormatting.GOLD))
        );
    }
}
