/*
 * Adds a level-based damage boost for the enigmaticaddons cursed XP scroll, but only while that
 * item is absent from the item registry; when it is registered, both damage hooks return early and
 * the tooltip shows a pending notice. The boost chain runs getPlayerLevel, capped at 400, into a 0
 * to 1 level ratio, then into a fraction of damageBoostLimit. onTargetDamage and
 * onServantTargetDamage scale that fraction by separate player and servant factors before
 * applyBoost multiplies the event amount.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 诅咒经验卷轴：夜魔内专属版本。
 * 伤害提升与玩家等级挂钩（最高按 400 级计算）。
 *
 * 原物品已注册时不生效。
 */
public class CursedXPScrollContent implements INightCubeContent {

    /**
     * The private constructor keeps this the only instance handed to NightCubeContentHandler.
     */
    public static final CursedXPScrollContent INSTANCE = new CursedXPScrollContent();

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("enigmaticaddons", "cursed_xp_scroll");
    /**
     * Levels above this count no further, and the level ratio reaches exactly 1.0 here.
     */
    private static final int PLAYER_LEVEL_CAP = 400;

    private CursedXPScrollContent() {
    }

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ID);
    }

    @Override
    public ResourceLocation getItemId() {
        return ID;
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
     * The registry must return an item and that item must differ from Items.f_41852_ for the
     * original to count as present.
     */
    private static boolean isOriginalItemPresent() {
        return ForgeRegistries.ITEMS.getValue(ID) != null &&
                ForgeRegistries.ITEMS.getValue(ID) != Items.f_41852_;
    }

    private int getPlayerLevel(Player player) {
        // A null player counts as level 0, which yields no boost and a tooltip level of 0.
        if (player == null) return 0;
        return Math.min(player.f_36078_, PLAYER_LEVEL_CAP);
    }

    private double getLevelModifierFromPlayer(Player player) {
        int level = getPlayerLevel(player);
        // Non-positive levels return 0 so the ratio never goes negative, and the min keeps it at
        // most 1.0.
        if (level <= 0) return 0.0;
        return Math.min(1.0, level / (double) PLAYER_LEVEL_CAP);
    }

    private double getDamageBoostFactorFromPlayer(Player player) {
        double modifier = getLevelModifierFromPlayer(player);
        if (modifier <= 0) return 0.0;
        // damageBoostLimit is a percentage, hence the division by 100. Example: level 200 gives
        // ratio 0.5, and with a limit of 50 this is 0.5 / 100 × 50 = 0.25, a 25% boost before the
        // player or servant factor.
        return (modifier / 100.0) * Config.CURSED_XP_SCROLL.damageBoostLimit.get();
    }

    private void applyBoost(LivingDamageEvent event, double factor) {
        // Non-positive factors leave the event untouched; otherwise the amount is multiplied by 1
        // + factor, e.g. 8 damage with factor 0.25 becomes 10.
        if (factor <= 0) return;
        float original = event.getAmount();
        float boosted = (float) (original * (1.0 + factor));
        event.setAmount(boosted);
    }

    @Override
    public void onTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        // Checked on every damage event, so the boost stops as soon as the original item is
        // registered.
        if (isOriginalItemPresent()) return;

        double factor = getDamageBoostFactorFromPlayer(player);
        if (factor <= 0) return;

        // The level boost is multiplied by playerDamageFactor here and by servantDamageFactor in
        // the servant hook, so the two paths differ only in that config value.
        applyBoost(event, factor * Config.CURSED_XP_SCROLL.playerDamageFactor.get());
    }

    @Override
    public void onServantTargetDamage(Player player, ItemStack stack, LivingDamageEvent event) {
        if (isOriginalItemPresent()) return;

        double factor = getDamageBoostFactorFromPlayer(player);
        if (factor <= 0) return;

        applyBoost(event, factor * Config.CURSED_XP_SCROLL.servantDamageFactor.get());
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        if (isOriginalItemPresent()) {
            tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                    Component.m_237115_("nightcube.scrow.cursed_xp.title"),
                    Component.m_237115_("nightcube.content.effects_pending")
            );
            return;
        }

        int level = getPlayerLevel(player);
        // Multiplied by 100 for display; the player and servant lines apply the same factors the
        // damage hooks use, so level 200 with limit 50 and a factor of 1 shows "25.0%".
        double boostPercent = getDamageBoostFactorFromPlayer(player) * 100;
        double playerBoostPercent = boostPercent * Config.CURSED_XP_SCROLL.playerDamageFactor.get();
        double servantBoostPercent = boostPercent * Config.CURSED_XP_SCROLL.servantDamageFactor.get();
        // intValue drops any fractional part of the limit for the line4 display only; the damage
        // math uses the full value.
        int limit = Config.CURSED_XP_SCROLL.damageBoostLimit.get().intValue();

        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.cursed_xp.title"),
                Component.m_237110_("nightcube.scrow.cursed_xp.line1",
                        Component.m_237113_("" + level).m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_("" + PLAYER_LEVEL_CAP).m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237110_("nightcube.scrow.cursed_xp.line2",
                        Component.m_237113_(String.format("%.1f", playerBoostPercent) + "%").m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237110_("nightcube.scrow.cursed_xp.line3",
                        Component.m_237113_(String.format("%.1f", servantBoostPercent) + "%").m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237110_("nightcube.scrow.cursed_xp.line4",
                        Component.m_237113_(limit + "%").m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_("" + PLAYER_LEVEL_CAP).m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237115_("nightcube.scrow.cursed_xp.line5")
        );
    }
}
