/*
 * Ties the unholy scroll's stored spell count to two servant attribute bonuses and a tooltip
 * describing them. applyAttributes and appendTooltip both read the count through getSpellCount,
 * which falls back across three sources, then turn it into bonuses with the same saturating curve
 * in getDamageBonus and getInvulBonus. With a count of zero or less, applyAttributes adds nothing,
 * and the tooltip shows zero bonuses.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

public class UnholyScrollContent implements INightCubeContent {

    public static final UnholyScrollContent INSTANCE = new UnholyScrollContent();
    private static final ResourceLocation ITEM_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unholy_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ITEM_ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "unholy_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(getItemId());
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        int count = getSpellCount(player, stack);
        // With no recorded spells no modifiers are added, so an empty scroll leaves the bundle
        // unchanged.
        if (count <= 0) {
            return;
        }

        double damageBonus = getDamageBonus(count);
        double invulBonus = getInvulBonus(count);

        // Both bonuses use MULTIPLY_BASE, so each value scales the attribute's base as a fraction.
        bundle.add(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
                damageBonus, AttributeModifier.Operation.MULTIPLY_BASE);
        bundle.add(ModAttributes.SERVANT_INVUL_REDUCTION.get(),
                invulBonus, AttributeModifier.Operation.MULTIPLY_BASE);
    }

    public static double getDamageBonus(int count) {
        double coeff = Config.UNHOLY_SCROLL_CONTENT.servantDamageCoefficient.get();
        double divisor = Config.UNHOLY_SCROLL_CONTENT.servantDamageDivisor.get();
        // A zero or negative divisor switches the bonus off instead of dividing by zero or letting
        // the curve grow without bound.
        if (divisor <= 0.0) {
            return 0.0;
        }
        // The bonus rises toward coeff but never exceeds it. With coeff 0.5 and divisor 10, a
        // count of 10 gives 0.5 * (1 - e^-1) ≈ 0.316, and a count of 0 gives 0.
        return coeff * (1.0 - Math.exp(-count / divisor));
    }

    public static double getInvulBonus(int count) {
        double coeff = Config.UNHOLY_SCROLL_CONTENT.servantInvulCoefficient.get();
        double divisor = Config.UNHOLY_SCROLL_CONTENT.servantInvulDivisor.get();
        if (divisor <= 0.0) {
            return 0.0;
        }
        return coeff * (1.0 - Math.exp(-count / divisor));
    }

    private static int getSpellCount(Player player, ItemStack scrollStack) {
        // On the client, the synced player data is tried first; each later source is used only
        // when the earlier one reports zero or less.
        if (FMLEnvironment.dist.isClient()) {
            int count = UnholyScrollPlayerData.getSpellCount();
            if (count > 0) {
                return count;
            }
        }
        int count = UnholyScrollItem.getSpellCount(player);
        if (count > 0) {
            return count;
        }
        return UnholyScrollItem.legacyGetSpellCount(scrollStack);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        int count = getSpellCount(player, stack);
        // Percentages are truncated: a bonus of 0.316 shows as 31%.
        int damageBonusPercent = (int) (getDamageBonus(count) * 100.0);
        int invulBonusPercent = (int) (getInvulBonus(count) * 100.0);

        tooltip.add(
                NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scroll.unholy.title"),
                Component.m_237115_("nightcube.scroll.unholy.line1"),
                Component.m_237110_("nightcube.scroll.unholy.line2",
                        Component.m_237113_("" + count).m_130940_(ChatFormatting.GOLD),
                        Component.m_237113_("" + UnholyScrollItem.getMaxSpells()).m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237115_("tooltips.unholyscroll.servant_bonus_title"),
                Component.m_237110_("tooltips.unholyscroll.servant_damage_bonus",
                        Component.m_237113_("+" + damageBonusPercent + "%").m_130940_(ChatFormatting.GOLD)
                ),
                Component.m_237110_("tooltips.unholyscroll.servant_invul_bonus",
                        Component.m_237113_("+" + invulBonusPercent + "%").m_130940_(ChatFormatting.GOLD)
                )
        );
    }

}
