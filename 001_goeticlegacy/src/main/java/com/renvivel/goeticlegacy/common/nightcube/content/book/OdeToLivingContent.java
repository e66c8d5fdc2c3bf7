/*
 * Registers the Ode to Living book, an item in the enigmaticaddons namespace, as Night Cube
 * content with a BOOK slot and a one-line tooltip. Matching goes through the Forge item registry
 * key rather than through an item holder from this mod, so it depends only on that registry name.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class OdeToLivingContent implements INightCubeContent {

    public static final OdeToLivingContent INSTANCE = new OdeToLivingContent();

    private static final ResourceLocation ITEM_ID =
            new ResourceLocation("enigmaticaddons", "ode_to_living");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public boolean matches(ItemStack stack) {
        // equals is called on ITEM_ID, so a null registry key gives false instead of being
        // dereferenced.
        return ITEM_ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override public ResourceLocation getItemId() { return ITEM_ID; }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.BOOK;
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.BOOK,
            Component.m_237115_("nightcube.book.ode_to_living.title"));
    }
}
