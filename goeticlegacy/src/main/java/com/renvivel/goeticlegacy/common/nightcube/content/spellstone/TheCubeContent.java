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
 * Spellstone: <em>The Cube</em> ({@code the_cube} only).
 * <p>
 * Provides no other slot effects. This content exists to <strong>amplify the rune bonus of
 * other NightCube contents</strong> via {@link #applyBonusBoostIfPresent(NightCubeContentHandler.SlotEntry[], int)}.
 */
public class TheCubeContent implements INightCubeContent {

    public static final TheCubeContent INSTANCE = new TheCubeContent();
    private static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath("enigmaticlegacy", "the_cube");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    // =========================================================================
    // INightCubeContent implementation
    // =========================================================================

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

    // The Cube has no passive effect of its own; tick()/applyAttributes() intentionally do nothing.
    @Override
    public void tick(Player player, ItemStack stack) {}

    @Override
    public void applyAttributes(Player player, ItemStack stack, NightCubeAttributeBundle bundle) {}

    // =========================================================================
    // Bonus hook
    // =========================================================================

    /**
     * Returns {@code totalBonus} multiplied by {@code config.the_cube.contentBoostMultiplier}
     * if (and only if) the slots passed in contain The Cube, else returns
     * {@code totalBonus} unchanged.
     *
     * @param contents  slot entries to scan
     * @param totalBonus  incoming (un-multiplied) bonus total
     * @return multiplied (floored) bonus, or {@code totalBonus} unchanged
     */
    public static int applyBonusBoostIfPresent(NightCubeContentHandler.SlotEntry[] contents, int totalBonus) {
        // A null slot array leaves the bonus unchanged.
        if (contents == null) {
            return totalBonus;
        }
        // Null slots are skipped. The first Cube found returns, so several Cubes apply the
        // multiplier only once.
        for (NightCubeContentHandler.SlotEntry e : contents) {
            if (e == null) {
                continue;
            }
            if (e.content() instanceof TheCubeContent) {
                // Multiplied, then floored: 7 × 1.5 = 10.5 becomes 10. A negative total floors
                // away from zero, so -10.5 becomes -11.
                return (int) Math.floor(totalBonus * Config.THE_CUBE.contentBoostMultiplier.get());
            }
        }
        return totalBonus;
    }

    // =========================================================================
    // Tooltip
    // =========================================================================

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The multiplier is shown as a percent above 1: 1.5 shows +50%, and the int cast truncates
        // 1.255 to 25.
        int boostPct = (int) ((Config.THE_CUBE.contentBoostMultiplier.get() - 1.0) * 100);
        tooltip.add(NightCubeTooltip.SlotType.SPELLSTONE,
                Component.m_237115_("nightcube.spellstone.the_cube.title"),
                Component.m_237115_("nightcube.spellstone.the_cube.line1"),
                Component.m_237110_("nightcube.spellstone.the_cube.line2",
                        Component.m_237113_("+" + boostPct + "%").m_130940_(ChatFormatting.GOLD)));
    }
}
