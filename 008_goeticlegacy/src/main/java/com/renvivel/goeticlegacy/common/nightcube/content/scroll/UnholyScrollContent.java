/*
 * Grants servant damage and invulnerability-reduction modifiers that grow with the wearer's spell
 * count, as a single shared Night Cube content for the unholy scroll item. applyAttributes first
 * requires an UnholyScrollItem in the goeticlegacy_scroll curio slot. It then reads the spell
 * count and turns it into two saturating bonuses from configured coefficients, which go into the
 * bundle with MULTIPLY_BASE. The tooltip is fixed text under SCROLL.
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
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class UnholyScrollContent implements INightCubeContent {
    public static final double UNHOLY_SERVANT_DAMAGE_DIVISOR = 60.0d;
    public static final double UNHOLY_SERVANT_INVUL_DIVISOR = 100.0d;
    public static final UnholyScrollContent INSTANCE = new UnholyScrollContent();
    /**
     * Despite its name, this value is returned as the content id; matching uses the separate key
     * from getItemId.
     */
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "unholy_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    public ResourceLocation getContentId() {
        return ITEM_ID;
    }

    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "unholy_scrow");
    }

    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    public boolean matches(ItemStack itemStack) {
        // Unlike the sibling scrolls, this check has no m_41619_ guard. A null registry key simply
        // yields false.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(itemStack.m_41720_());
        return key != null && key.equals(getItemId());
    }

    public void applyAttributes(Player player, ItemStack itemStack, NightCubeAttributeBundle nightCubeAttributeBundle) {
        // Holding the scroll in the Night Cube is not enough on its own. With no UnholyScrollItem
        // in the goeticlegacy_scroll curio slot, no modifiers are added.
        if (ItemEffectQuery.curio(player, "goeticlegacy_scroll", carrier -> {
            return carrier.m_41720_() instanceof UnholyScrollItem;
        }).isEmpty()) {
            return;
        }
        int spellCount = getSpellCount(player);
        // For zero or negative counts the bundle is left untouched, rather than given zero-valued
        // modifiers.
        if (spellCount <= 0) {
            return;
        }
        double damageBonus = getDamageBonus(spellCount);
        double invulBonus = getInvulBonus(spellCount);
        nightCubeAttributeBundle.add((Attribute) ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(), damageBonus, AttributeModifier.Operation.MULTIPLY_BASE);
        nightCubeAttributeBundle.add((Attribute) ModAttributes.SERVANT_INVUL_REDUCTION.get(), invulBonus, AttributeModifier.Operation.MULTIPLY_BASE);
    }

    private static double getDamageBonus(int count) {
        double doubleValue = ((Double) Config.read(Config.SCROLLS.unholyServantDamageCoefficient)).doubleValue();
        if (60.0d <= 0.0d) {
            return 0.0d;
        }
        // The bonus rises from 0 toward the coefficient and stays below it for positive
        // coefficients. Example: coefficient 1.0 and 60 spells give 1 - e^-1 ≈ 0.632, and 120
        // spells give about 0.865. The int is negated before it is divided by a double, so the
        // division is floating point.
        return doubleValue * (1.0d - Math.exp((-count) / 60.0d));
    }

    private static double getInvulBonus(int count) {
        double doubleValue = ((Double) Config.read(Config.SCROLLS.unholyServantInvulCoefficient)).doubleValue();
        if (100.0d <= 0.0d) {
            return 0.0d;
        }
        // This is the same curve on a slower scale of 100. With coefficient 1.0, 100 spells give
        // about 0.632 and 50 spells about 0.393.
        return doubleValue * (1.0d - Math.exp((-count) / 100.0d));
    }

    // On the client the synced count is preferred when available.
    private static int getSpellCount(Player player) {
        // A synced count of zero or below falls through to UnholyScrollItem.getSpellCount, so a
        // zero synced value is not taken as final.
        if (player.m_9236_().f_46443_) {
            int spellCount = UnholyScrollPlayerData.getSpellCount();
            if (spellCount > 0) {
                return spellCount;
            }
        }
        return UnholyScrollItem.getSpellCount(player);
    }

    public void appendTooltip(Player player, ItemStack itemStack, NightCubeTooltip nightCubeTooltip) {
        getSpellCount(player);
        nightCubeTooltip.add(NightCubeTooltip.SlotType.SCROLL, Component.m_237115_("nightcube.scrow.unholy.title"), Component.m_237115_("nightcube.scrow.unholy.line1"));
    }
}
