/*
 * Supplies the Knot's Scroll entry for the NightCube scroll slot, covering matching and a tooltip.
 * The content id is shared with KnotScrollItem.CORRECTION, while matching uses the separate item
 * id knot_scrow.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.item.curios.scroll.KnotScrollItem;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NightCube card for Knot's Scroll.
 *
 * <p>Its content id is shared with {@link KnotScrollItem#CORRECTION}.</p>
 */
public final class KnotScrollContent implements INightCubeContent {

    public static final KnotScrollContent INSTANCE = new KnotScrollContent();

    /**
     * Registers the one shared instance, so every registration refers to the same object.
     */
    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        // Reusing the item class's constant keeps both sides keyed by the same location.
        return KnotScrollItem.CORRECTION;
    }

    @Override
    public ResourceLocation getItemId() {
        // Builds a new location on each call, so comparisons must rely on equals rather than
        // identity.
        return new ResourceLocation("goeticlegacy", "knot_scrow");
    }

    @Override
    public boolean matches(ItemStack stack) {
        // A stack for which m_41619_ returns true is rejected first. A null registry key then
        // compares unequal.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // All three lines are argument-free translation keys.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237115_("item.goeticlegacy.knot_scrow"),
            Component.m_237115_("nightcube.copy.knot.1"),
            Component.m_237115_("nightcube.copy.knot.2"));
    }
}
