/*
 * Installs the XP scroll into the night cube. Every tenth tick it refreshes a hidden Insight
 * effect on the player. It also grants one bonus slot once the XPStored points convert to at least
 * the threshold level. getLevelFromXp walks the vanilla experience curve one level at a time.
 * getBonusSlots and the tooltip both use it, so the level shown and the slot rule always agree.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * XP Scroll — continuously grants the Insight effect while installed.
 *
 * <h3>Bonus slot</h3>
 * <p>At {@value #BONUS_SLOT_LEVEL_THRESHOLD} levels of stored XP the scroll
 * grants one bonus slot.</p>
 *
 * <h3>Storage</h3>
 * <p>XP is read as raw integer points from the {@code XPStored} NBT key.</p>
 */
public class XpScrollContent implements INightCubeContent {

    /**
     * Shared instance that register() hands to the content handler.
     */
    public static final XpScrollContent INSTANCE = new XpScrollContent();

    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "xp_scroll");

    /** Levels needed for the scroll to grant a bonus slot. */
    private static final int BONUS_SLOT_LEVEL_THRESHOLD = 500;

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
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
    public void tick(Player player, ItemStack stack) {
        // Runs on every tenth tick. Each refresh lasts 40 ticks, so a new one lands before the
        // last expires, and the hidden-particle flags keep it quiet.
        if (player.tickCount % 10 != 0) return;
        player.addEffect(new MobEffectInstance(GoetyEffects.INSIGHT.get(), 40,
                Config.XP_SCROLL.insightAmplifier.get(), false, false));
    }

    @Override
    public int getBonusSlots(ItemStack stack) {
        // getOrCreateTag attaches an empty tag to a stack that has none, and a missing XPStored
        // key reads as 0, which gives level 0 and no slot.
        int xpStored = stack.getOrCreateTag().getInt("XPStored");
        int level = getLevelFromXp(xpStored);
        // Under the vanilla curve, level 500 needs about 1,046,000 points in total, well inside
        // the int range.
        return level >= BONUS_SLOT_LEVEL_THRESHOLD ? 1 : 0;
    }

    /**
     * Converts a raw XP total to an integer level using the vanilla XP curve.
     */
    private static int getLevelFromXp(int totalXp) {
        // Each pass subtracts the cost of the next level until the remainder cannot pay for it.
        // Example: 16 points pay 7 for level 0 to 1, then 9 for level 1 to 2, leaving 0 against a
        // cost of 11, so the result is 2. Zero or negative input returns 0 at once.
        int level = 0;
        int xpRemaining = totalXp;
        while (true) {
            int xpToNext;
            // The three branches are the vanilla per-level costs; for example, going from level 30
            // to 31 costs 112.
            if (level >= 30) {
                xpToNext = 112 + (level - 30) * 9;
            } else if (level >= 15) {
                xpToNext = 37 + (level - 15) * 5;
            } else {
                xpToNext = 7 + level * 2;
            }
            if (xpRemaining < xpToNext) break;
            xpRemaining -= xpToNext;
            level++;
        }
        return level;
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The amplifier is shown plus one because amplifier 0 is effect level I.
        int amp = Config.XP_SCROLL.insightAmplifier.get();
        int xpStored = stack.getOrCreateTag().getInt("XPStored");
        int currentLevel = getLevelFromXp(xpStored);

        net.minecraft.world.item.Item elXpScroll = ForgeRegistries.ITEMS.getValue(
                ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "xp_scroll")
        );

        // The lookup decides between the full tooltip, which shows the stored level and the
        // bonus-slot rule, and a single fallback line keyed line1_no_el.
        if (elXpScroll != null) {
            // Both bonus-slot lines turn gold once the threshold is reached and stay gray below
            // it.
            ChatFormatting slotColor = currentLevel >= BONUS_SLOT_LEVEL_THRESHOLD
                    ? ChatFormatting.GOLD : ChatFormatting.GRAY;
            tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                    Component.translatable("nightcube.scroll.xp.title"),
                    Component.translatable("nightcube.scroll.xp.line1",
                            Component.literal("" + (amp + 1)).withStyle(ChatFormatting.GOLD)),
                    Component.translatable("nightcube.scroll.xp.line2",
                            Component.literal("" + currentLevel).withStyle(ChatFormatting.GOLD)),
                    Component.translatable("nightcube.scroll.xp.line3",
                            Component.literal(
                                    "" + BONUS_SLOT_LEVEL_THRESHOLD)
                                    .withStyle(ChatFormatting.GOLD))
                            .withStyle(slotColor),
                    Component.translatable("nightcube.scroll.xp.line4")
                            .withStyle(slotColor));
        } else {
            tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                    Component.translatable("nightcube.scroll.xp.title"),
                    Component.translatable("nightcube.scroll.xp.line1_no_el",
                            Component.literal("" + (amp + 1)).withStyle(ChatFormatting.GOLD)));
        }
    }
}
