/*
 * Registers the enigmaticlegacy cube as spellstone content with no tick or attribute effect of its
 * own. Its whole effect is the static applyBonusBoostIfPresent, which scales a total when a cube
 * entry is among the slot contents it is given. The tooltip and the scaling both read
 * Config.THE_CUBE.contentBoostMultiplier, and the tooltip shows it as a percentage above 1.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeAttributeBundle;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * TheCube spellstone.
 * When present, it boosts other NightCube bonuses by a configured multiplier.
 */
public class TheCubeContent implements INightCubeContent {

    public static final TheCubeContent INSTANCE = new TheCubeContent();

    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_cube");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && id.equals(ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_cube"));
    }

    @Override
    public ResourceLocation getItemId() {
        return ITEM_ID;
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SPELLSTONE;
    }

    /**
     * Does nothing per tick; the boost takes effect only when other code calls
     * applyBonusBoostIfPresent.
     */
    @Override
    public void tick(Player player, ItemStack stack) {
    }

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {
        // No flat stats — purely a multiplier applied to other bonuses
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The cast truncates, so a multiplier of 1.5 shows "+50%", 1.0 shows "+0%", and 1.15 gives
        // 14.999999999999991 and shows "+14%".
        int boostPct = (int) ((Config.THE_CUBE.contentBoostMultiplier.get() - 1.0) * 100);
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.the_cube.title"),
                Component.m_237115_("nightcube.spellstone.the_cube.line1"),
                Component.m_237110_("nightcube.spellstone.the_cube.line2",
                        Component.m_237113_("+" + boostPct + "%").m_130940_(ChatFormatting.GOLD)));
    }

    /**
     * Scales a total bonus value by the configured multiplier
     * if TheCube spellstone is present in the contents array.
     */
    public static int applyBonusBoostIfPresent(NightCubeContentHandler.SlotEntry[] contents, int totalBonus) {
        // A null contents array leaves the total unchanged.
        if (contents == null) return totalBonus;
        for (NightCubeContentHandler.SlotEntry e : contents) {
            // Null slots are skipped. The method returns at the first cube found, so a second cube
            // does not multiply again.
            if (e != null && e.content() instanceof TheCubeContent) {
                // The product is floored, e.g. a total of 7 with a multiplier of 1.5 gives 10.5
                // and returns 10; a negative total of -7 would give -11.
                return (int) Math.floor(totalBonus * Config.THE_CUBE.contentBoostMultiplier.get());
            }
        }
        return totalBonus;
    }
}
