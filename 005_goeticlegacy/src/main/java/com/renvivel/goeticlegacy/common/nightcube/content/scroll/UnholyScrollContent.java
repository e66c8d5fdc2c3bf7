/*
 * Supplies the Night Cube with its unholy scroll entry. A single shared instance is registered
 * with NightCubeContentHandler and recognises stacks by their registry key. When the player wears
 * an UnholyScrollItem in the goeticlegacy_scroll curio slot, it adds two MULTIPLY_BASE modifiers,
 * one for servant final damage and one for servant invulnerability reduction. Both bonuses rise
 * with the player's spell count along a saturating curve, scaled by configured coefficients.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollPlayerData;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class UnholyScrollContent implements INightCubeContent {
    /**
     * Count at which the damage bonus reaches about 63% of its coefficient; a larger divisor makes
     * the curve climb more slowly.
     */
    public static final double UNHOLY_SERVANT_DAMAGE_DIVISOR = 60.0;
    public static final double UNHOLY_SERVANT_INVUL_DIVISOR = 100.0;

    /**
     * Shared instance handed to the handler by register(); the class holds no per-call state, so
     * one object serves every player.
     */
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
        // Compares the registry key of the stack's item with getItemId(); an item with no key
        // yields null and never matches.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(getItemId());
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // No bonus at all unless some curio in the goeticlegacy_scroll slot holds an
        // UnholyScrollItem; the stack argument plays no part in this check.
        if (ItemEffectQuery.curio(player, "goeticlegacy_scroll",
                carrier -> carrier.m_41720_() instanceof UnholyScrollItem).isEmpty()) return;
        int count = getSpellCount(player);
        // Zero or negative counts add nothing, so the bundle gets no zero-valued modifiers.
        if (count <= 0) return;
        double damageBonus = getDamageBonus(count);
        double invulBonus = getInvulBonus(count);
        bundle.add(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), damageBonus, AttributeModifier.Operation.MULTIPLY_BASE);
        bundle.add(ModAttributes.SERVANT_INVUL_REDUCTION.get(), invulBonus, AttributeModifier.Operation.MULTIPLY_BASE);
    }

    public static double getDamageBonus(int count) {
        double coeff = Config.read(Config.SCROLLS.unholyServantDamageCoefficient);
        double divisor = UNHOLY_SERVANT_DAMAGE_DIVISOR;
        if (divisor <= 0.0) return 0.0;
        // The int -count is divided by a double, so this is floating-point division; with count 60
        // and divisor 60 the result is coeff × (1 − e^−1) ≈ 0.632 × coeff, and it approaches coeff
        // as count grows.
        return coeff * (1.0 - Math.exp(-count / divisor));
    }

    public static double getInvulBonus(int count) {
        double coeff = Config.read(Config.SCROLLS.unholyServantInvulCoefficient);
        double divisor = UNHOLY_SERVANT_INVUL_DIVISOR;
        if (divisor <= 0.0) return 0.0;
        // Same curve with a divisor of 100: count 50 gives 1 − e^−0.5 ≈ 0.393 of the coefficient.
        return coeff * (1.0 - Math.exp(-count / divisor));
    }

    private static int getSpellCount(Player player) {
        // When the level's f_46443_ flag is set, a positive count from UnholyScrollPlayerData
        // wins; a zero or negative value there falls through to the count UnholyScrollItem reads
        // from the player.
        if (player.m_9236_().f_46443_) {
            int count = UnholyScrollPlayerData.getSpellCount();
            if (count > 0) return count;
        }
        return UnholyScrollItem.getSpellCount(player);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        getSpellCount(player);
        // Both lines are translation keys resolved at display time, so the text does not change
        // with the spell count.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.unholy.title"),
                Component.m_237115_("nightcube.scrow.unholy.line1"));
    }
}
