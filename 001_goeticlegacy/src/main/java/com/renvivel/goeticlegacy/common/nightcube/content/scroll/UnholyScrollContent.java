/*
 * Turns the number of spells on an equipped unholy scroll into two servant attribute bonuses for
 * the Night Cube scroll slot. applyAttributes first requires such a scroll in the
 * goeticlegacy_scroll curio slot. It then reads the spell count through getSpellCount and feeds it
 * to two saturating formulas whose coefficient and divisor come from Config. Both bonuses go into
 * the NightCubeAttributeBundle as MULTIPLY_BASE modifiers. Matching uses the item ID unholy_scrow,
 * while getContentId reports the separate location unholy_scroll.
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
    public static final UnholyScrollContent INSTANCE = new UnholyScrollContent();
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unholy_scroll");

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
        // The registry may give no key for the item, so null is checked before comparing.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(getItemId());
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // The bundle is left untouched unless the curio query for goeticlegacy_scroll finds a
        // stack whose item is an UnholyScrollItem.
        if (ItemEffectQuery.curio(player, "goeticlegacy_scroll", s -> s.m_41720_() instanceof UnholyScrollItem).isEmpty()) return;

        int count = getSpellCount(player);
        // A count of zero or below adds no modifiers, so the formulas only ever see a positive
        // count.
        if (count <= 0) return;

        double damageBonus = getDamageBonus(count);
        double invulBonus = getInvulBonus(count);
        // MULTIPLY_BASE scales the attribute's base value by the amount. A bonus of 0.316
        // therefore adds 31.6% of the base.
        bundle.add(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), damageBonus, AttributeModifier.Operation.MULTIPLY_BASE);
        bundle.add(ModAttributes.SERVANT_INVUL_REDUCTION.get(), invulBonus, AttributeModifier.Operation.MULTIPLY_BASE);
    }

    private static double getDamageBonus(int count) {
        double coeff = Config.UNHOLY_SCROLL_CONTENT.servantDamageCoefficient.get();
        double divisor = Config.UNHOLY_SCROLL_CONTENT.servantDamageDivisor.get();
        // A zero divisor would divide by zero, and a negative one would make the exponent positive
        // and the bonus negative, so either case disables the bonus.
        if (divisor <= 0) return 0.0;
        // Rises toward coeff as the count grows. With coeff 0.5, divisor 10 and count 10, the
        // result is 0.5 * (1 - e^-1) ≈ 0.316, and count 30 gives ≈ 0.475. The divisor is a double,
        // so this is not integer division.
        return coeff * (1.0 - Math.exp(-count / divisor));
    }

    private static double getInvulBonus(int count) {
        double coeff = Config.UNHOLY_SCROLL_CONTENT.servantInvulCoefficient.get();
        double divisor = Config.UNHOLY_SCROLL_CONTENT.servantInvulDivisor.get();
        if (divisor <= 0) return 0.0;
        // Uses the same curve as the damage bonus, with its own Config coefficient and divisor.
        return coeff * (1.0 - Math.exp(-count / divisor));
    }

    private static int getSpellCount(Player player) {
        // When the level's f_46443_ flag is set, a positive count from UnholyScrollPlayerData
        // takes priority. A count of zero or below, or a clear flag, falls back to reading the
        // count from UnholyScrollItem for this player.
        if (player.m_9236_().f_46443_) {
            int count = UnholyScrollPlayerData.getSpellCount();
            if (count > 0) return count;
        }
        return UnholyScrollItem.getSpellCount(player);
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        getSpellCount(player);
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("nightcube.scrow.unholy.title"),
                Component.m_237115_("nightcube.scrow.unholy.line1"));
    }
}
