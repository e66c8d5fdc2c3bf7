/*
 * Registers the transfix scroll as Night Cube scroll-slot content. It matches stacks whose
 * registry key is goeticlegacy:transfix_scrow but reports transfix_scroll as its content ID. Its
 * tooltip entry always has a title and one line, and gains a second line only when the
 * enigmaticaddons mod is loaded.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class TransfixScrollContent implements INightCubeContent {
    public static final TransfixScrollContent INSTANCE = new TransfixScrollContent();
    private static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "transfix_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "transfix_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        // The m_41619_ check runs first, so the registry lookup is skipped for those stacks. A
        // missing key gives null, which makes equals false.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.transfix_scrow"),
                Component.m_237115_("nightcube.copy.transfix.1"));
        // ModList looks at loaded mods, not the item registry, so this line depends only on
        // enigmaticaddons being present. It goes in through a second add call for the same slot.
        if (ModList.get().isLoaded("enigmaticaddons")) {
            tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                    Component.m_237115_("nightcube.copy.transfix.2"));
        }
    }
}
