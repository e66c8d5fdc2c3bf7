/*
 * Gives the player a passive armor and toughness boost while this core is equipped, plus an
 * emergency energy shield when Enigmatic Addons is loaded. Registration hands the shared instance
 * to NightCubeContentHandler, which matches stacks against ITEM_ID. It also calls tick,
 * applyAttributes and appendTooltip. tick and appendTooltip both branch on the same addon check,
 * so the shield line in the tooltip shows exactly when the shield logic can run.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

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
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 【以太核心】
 * - 统计：装备时增幅护甲与韧性；低血量触发能量护盾
 * - 类：NightCube 被动
 */
public class EtheriumCoreContent implements INightCubeContent {
    /**
     * Single shared instance; it is what register() hands to the handler, and it holds no
     * per-player state.
     */
    public static final EtheriumCoreContent INSTANCE = new EtheriumCoreContent();
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "etherium_core");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // Looks up the stack item's registry key; an unregistered item yields null and is rejected
        // rather than compared.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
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
        // Without the addon the shield capability is never touched, so this core then gives only
        // the attribute bonuses.
        if (EnigmaticAddonsHelper.isLoaded()) {
            LazyOptional<IEtheriumShieldData> shieldData = NightCubeAddonsCompat.getEtheriumShieldData(player);
            shieldData.ifPresent(cap -> {
                // A tick of zero or less means no shield is running; checking it first keeps an
                // active shield from being restarted every tick.
                if (cap.getTick() <= 0) {
                    // 使用放大后的护盾阈值百分比触发
                    double threshold = NightCubeAddonsCompat.getShieldThreshold(player);
                    double hpRatio = player.m_21223_() / player.m_21233_();
                    // The addon's own threshold is scaled by the config multiplier, e.g. threshold
                    // 0.3 × multiplier 1.5 triggers once hpRatio falls to 0.45 or lower.
                    if (hpRatio <= threshold * Config.ETHERIUM_CORE.shieldThresholdMultiplier.get().floatValue()) {
                        cap.setTick(Config.ETHERIUM_CORE.shieldDuration.get());
                    }
                }
            });
        }
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // MULTIPLY_BASE scales the attribute's base value, so a config bonus of 0.2 adds 20% of
        // base armor; toughness works the same way.
        bundle.add(Attributes.f_22284_, Config.ETHERIUM_CORE.armorBonus.get(), AttributeModifier.Operation.MULTIPLY_BASE);
        bundle.add(Attributes.f_22285_, Config.ETHERIUM_CORE.toughnessBonus.get(), AttributeModifier.Operation.MULTIPLY_BASE);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The cast truncates toward zero, e.g. a bonus of 0.155 gives 15.5 and shows as "+15%".
        int armorPct = (int) (Config.ETHERIUM_CORE.armorBonus.get() * 100);
        int toughPct = (int) (Config.ETHERIUM_CORE.toughnessBonus.get() * 100);
        // 检查是否有 enigmaticaddons，决定是否显示护盾提示
        if (EnigmaticAddonsHelper.isLoaded()) {
            // Shows only the multiplier's excess over 1, e.g. 1.5 gives 0.5 × 100 = "+50%".
            int shieldPct = (int) ((Config.ETHERIUM_CORE.shieldThresholdMultiplier.get() - 1.0) * 100);
            tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                    Component.m_237115_("nightcube.spellstone.etherium_core.title"),
                    Component.m_237110_("nightcube.spellstone.etherium_core.line_shield",
                            Component.m_237113_("+" + shieldPct + "%").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.spellstone.etherium_core.line_armor",
                            Component.m_237113_("+" + armorPct + "%").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.spellstone.etherium_core.line_toughness",
                            Component.m_237113_("+" + toughPct + "%").m_130940_(ChatFormatting.GOLD)));
        } else {
            // Same lines minus the shield line, since tick does no shield work without the addon.
            tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                    Component.m_237115_("nightcube.spellstone.etherium_core.title"),
                    Component.m_237110_("nightcube.spellstone.etherium_core.line_armor",
                            Component.m_237113_("+" + armorPct + "%").m_130940_(ChatFormatting.GOLD)),
                    Component.m_237110_("nightcube.spellstone.etherium_core.line_toughness",
                            Component.m_237113_("+" + toughPct + "%").m_130940_(ChatFormatting.GOLD)));
        }
    }
}
