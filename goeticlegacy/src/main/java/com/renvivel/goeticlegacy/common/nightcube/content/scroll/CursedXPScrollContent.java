/*
 * Raises the damage dealt by the player and by the player's servants in proportion to an
 * experience level. When the cursed XP scroll item is registered, the level comes from the XP
 * stored on the stack, converted with the vanilla XP curve and divided by the configured upper
 * level. Otherwise it is the player's own level, capped at 400 and divided by 400. That ratio,
 * capped at 1, scales damageBoostLimit read as a percentage. Each damage hook multiplies the
 * result by its own player or servant factor before scaling the event amount, and the tooltip runs
 * the same two branches to show the percentages.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * <h3>Cursed XP Scroll Content (诅咒经验卷轴内容)</h3>
 * <p>
 * 让玩家和使魔根据等级造成额外伤害。</p>
 * <p>
 * 卷轴物品已注册时按卷轴中储存的经验换算等级；否则按持有玩家自身的等级（上限 400）计算。</p>
 */
public class CursedXPScrollContent implements INightCubeContent {

    public static final CursedXPScrollContent INSTANCE = new CursedXPScrollContent();

    /**
     * Serves both as the match key and as the id whose registry presence picks the calculation
     * branch.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "cursed_xp_scroll");
    /**
     * Fallback cap: player levels above it count as the cap, and it is also the divisor for the
     * ratio.
     */
    private static final int PLAYER_LEVEL_CAP = 400;

    private CursedXPScrollContent() {
    }

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
        return id != null && id.equals(ID);
    }

    @Override public ResourceLocation getItemId() { return ID; }
    @Override public NightCubeTooltip.SlotType getSlotType() { return NightCubeTooltip.SlotType.SCROLL; }
    @Override public boolean requireCursed() { return true; }

    // ────────────────────────────────────────────────
    // 卷轴物品存在时：按卷轴储存的经验计算
    // ────────────────────────────────────────────────

    private static boolean isOriginalItemPresent() {
        // A missing key can come back as the item registry's air default rather than null, so both
        // results are ruled out.
        return ForgeRegistries.ITEMS.getValue(ID) != null && ForgeRegistries.ITEMS.getValue(ID) != Items.AIR;
    }

    private int getStoredXP(ItemStack stack) {
        // getOrCreateTag attaches an empty tag to a stack that has none, and a missing XPStored
        // key reads as 0.
        return stack.getOrCreateTag().getInt("XPStored");
    }

    // 按原版经验曲线把经验值换算为等级
    private int getLevelForExperience(int xp) {
        // Peels off each level's cost until the rest can't pay for the next level: 7+2L below 15,
        // 37+5(L-15) from 15, and 112+9(L-30) from 30. For 100 XP, the costs 7, 9, 11, 13, 15, 17
        // and 19 take 91, leaving 9 < 21, so the result is level 7.
        if (xp <= 0) return 0;
        int level = 0;
        while (true) {
            int required;
            if (level >= 30) {
                required = 112 + (level - 30) * 9;
            } else if (level >= 15) {
                required = 37 + (level - 15) * 5;
            } else {
                required = 7 + level * 2;
            }
            if (xp < required) return level;
            xp -= required;
            level++;
        }
    }

    private int getLevelFromStack(ItemStack stack) {
        return getLevelForExperience(getStoredXP(stack));
    }

    private double getLevelModifierFromStack(ItemStack stack) {
        int level = getLevelFromStack(stack);
        // Zero XP, or a level below one, gives no boost.
        if (level <= 0) return 0.0D;
        // The ratio caps at 1, so levels above the configured upper limit add nothing more; with a
        // limit of 100, level 50 gives 0.5.
        return Math.min(1.0D, (double) level / Config.CURSED_XP_SCROLL.xpLevelUpperLimit.get());
    }

    private double getDamageBoostFactorFromStack(ItemStack stack) {
        double modifier = getLevelModifierFromStack(stack);
        if (modifier <= 0.0D) return 0.0D;
        // damageBoostLimit acts as a percentage: a modifier of 0.5 with a limit of 40 gives 0.5 /
        // 100 * 40 = 0.2, i.e. +20% before the player or servant factor is applied.
        return modifier / 100.0D * Config.CURSED_XP_SCROLL.damageBoostLimit.get();
    }

    // ────────────────────────────────────────────────
    // 卷轴物品不存在时：按玩家等级计算
    // ────────────────────────────────────────────────

    private int getPlayerLevel(Player player) {
        // A null player counts as level 0, so the fallback then gives no boost.
        if (player == null) return 0;
        return Math.min(player.experienceLevel, PLAYER_LEVEL_CAP);
    }

    private double getLevelModifierFromPlayer(Player player) {
        int level = getPlayerLevel(player);
        if (level <= 0) return 0.0D;
        // With the level already capped at 400, the min never changes the value; level 100 gives
        // 0.25.
        return Math.min(1.0D, (double) level / PLAYER_LEVEL_CAP);
    }

    private double getDamageBoostFactorFromPlayer(Player player) {
        double modifier = getLevelModifierFromPlayer(player);
        if (modifier <= 0.0D) return 0.0D;
        return modifier / 100.0D * Config.CURSED_XP_SCROLL.damageBoostLimit.get();
    }

    // ────────────────────────────────────────────────
    // 伤害加成应用
    // ────────────────────────────────────────────────

    private void applyBoost(LivingDamageEvent event, double factor) {
        // Non-positive factors, including those produced by a zero or negative config multiplier,
        // leave the amount unchanged.
        if (factor <= 0.0D) return;
        float original = event.getAmount();
        // The boost multiplies rather than adds: 10 damage with a factor of 0.2 becomes 12.
        float boosted = (float) (original * (1.0D + factor));
        event.setAmount(boosted);
    }

    // ────────────────────────────────────────────────
    // INightCubeContent 实现（伤害加成）
    // ────────────────────────────────────────────────

    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        double factor;
        // The branch is chosen on every hit; the stack's stored XP counts only while the scroll
        // item is registered.
        if (isOriginalItemPresent()) {
            factor = getDamageBoostFactorFromStack(stack);
        } else {
            factor = getDamageBoostFactorFromPlayer(player);
        }
        if (factor > 0.0D) {
            // The effective factor is playerDamageFactor times the base factor, e.g. 1.5 * 0.2 =
            // 0.3 gives +30%.
            applyBoost(event, Config.CURSED_XP_SCROLL.playerDamageFactor.get() * factor);
        }
    }

    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        double factor;
        if (isOriginalItemPresent()) {
            factor = getDamageBoostFactorFromStack(stack);
        } else {
            factor = getDamageBoostFactorFromPlayer(player);
        }
        if (factor > 0.0D) {
            // Uses the same base factor as the player hook, scaled by servantDamageFactor instead.
            applyBoost(event, Config.CURSED_XP_SCROLL.servantDamageFactor.get() * factor);
        }
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        if (isOriginalItemPresent()) {
            int xp = getStoredXP(stack);
            int level = getLevelFromStack(stack);
            // The shown percent is the base factor times 100, then times each side's multiplier,
            // matching what the damage hooks apply; %.1f rounds to one decimal.
            double boostPercent = getDamageBoostFactorFromStack(stack) * 100.0D;
            double playerBoostPercent = boostPercent * Config.CURSED_XP_SCROLL.playerDamageFactor.get();
            double servantBoostPercent = boostPercent * Config.CURSED_XP_SCROLL.servantDamageFactor.get();
            // intValue truncates the configured limit for display, e.g. 37.5 shows as 37%.
            int limit = Config.CURSED_XP_SCROLL.damageBoostLimit.get().intValue();
            int upperLevel = Config.CURSED_XP_SCROLL.xpLevelUpperLimit.get();

            tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.translatable("nightcube.scroll.cursed_xp.title"),
                Component.translatable("nightcube.scroll.cursed_xp.line1",
                    Component.literal("" + xp).withStyle(net.minecraft.ChatFormatting.GOLD),
                    Component.literal("" + level).withStyle(net.minecraft.ChatFormatting.GOLD)),
                Component.translatable("nightcube.scroll.cursed_xp.line2",
                    Component.literal(String.format("%.1f", playerBoostPercent) + "%").withStyle(net.minecraft.ChatFormatting.GOLD)),
                Component.translatable("nightcube.scroll.cursed_xp.line3",
                    Component.literal(String.format("%.1f", servantBoostPercent) + "%").withStyle(net.minecraft.ChatFormatting.GOLD)),
                Component.translatable("nightcube.scroll.cursed_xp.line4",
                    Component.literal(limit + "%").withStyle(net.minecraft.ChatFormatting.GOLD),
                    Component.literal("" + upperLevel).withStyle(net.minecraft.ChatFormatting.GOLD)),
                Component.translatable("nightcube.scroll.cursed_xp.line5"));
        } else {
            // In the fallback branch, line1 and line4 get the player level and the fixed 400 cap
            // in place of the stored XP and the configured upper level.
            int level = getPlayerLevel(player);
            double boostPercent = getDamageBoostFactorFromPlayer(player) * 100.0D;
            double playerBoostPercent = boostPercent * Config.CURSED_XP_SCROLL.playerDamageFactor.get();
            double servantBoostPercent = boostPercent * Config.CURSED_XP_SCROLL.servantDamageFactor.get();
            int limit = Config.CURSED_XP_SCROLL.damageBoostLimit.get().intValue();

            tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.translatable("nightcube.scroll.cursed_xp.title"),
                Component.translatable("nightcube.scroll.cursed_xp.line1",
                    Component.literal("" + level).withStyle(net.minecraft.ChatFormatting.GOLD),
                    Component.literal("400").withStyle(net.minecraft.ChatFormatting.GOLD)),
                Component.translatable("nightcube.scroll.cursed_xp.line2",
                    Component.literal(String.format("%.1f", playerBoostPercent) + "%").withStyle(net.minecraft.ChatFormatting.GOLD)),
                Component.translatable("nightcube.scroll.cursed_xp.line3",
                    Component.literal(String.format("%.1f", servantBoostPercent) + "%").withStyle(net.minecraft.ChatFormatting.GOLD)),
                Component.translatable("nightcube.scroll.cursed_xp.line4",
                    Component.literal(limit + "%").withStyle(net.minecraft.ChatFormatting.GOLD),
                    Component.literal("400").withStyle(net.minecraft.ChatFormatting.GOLD)),
                Component.translatable("nightcube.scroll.cursed_xp.line5"));
        }
    }
}
