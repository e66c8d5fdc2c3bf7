/*
 * Defines the nameless scroll as Night Cube content. Besides its id, matching and tooltip answers,
 * it advertises one named feature through getFeatures. The content id nameless_scroll is what the
 * handler knows the entry by, while stacks are matched by the nameless_scrow item id. register()
 * hands the shared INSTANCE to NightCubeContentHandler.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.item.tooltip.BookScrollTooltipText;
import com.renvivel.goeticlegacy.common.nightcube.api.ContentFeature;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class NamelessScrollContent implements INightCubeContent {
    public static final NamelessScrollContent INSTANCE = new NamelessScrollContent();
    private static final ResourceLocation ID = new ResourceLocation("goeticlegacy", "nameless_scroll");

    public static void register() {
        NightCubeContentHandler.register(INSTANCE);
    }

    @Override
    public ResourceLocation getContentId() {
        return ID;
    }

    @Override
    public ResourceLocation getItemId() {
        return new ResourceLocation("goeticlegacy", "nameless_scrow");
    }

    @Override
    public NightCubeTooltip.SlotType getSlotType() {
        return NightCubeTooltip.SlotType.SCROLL;
    }

    @Override
    public boolean matches(ItemStack stack) {
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public List<ContentFeature> getFeatures() {
        // Each call returns a new immutable List.of holding one ContentFeature, keyed issued_armor
        // with its display component. Callers that try to add to or remove from it get an
        // UnsupportedOperationException.
        return List.of(new ContentFeature("issued_armor",
                Component.m_237115_("nightcube.scrow.nameless.feature.issued_armor")));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // Only the first copy line uses BookScrollTooltipText.line; the second and third are built
        // directly with Component.m_237115_.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
                Component.m_237115_("item.goeticlegacy.nameless_scrow"),
                BookScrollTooltipText.line("nightcube.copy.nameless.1"),
                Component.m_237115_("nightcube.copy.nameless.2"),
                Component.m_237115_("nightcube.copy.nameless.3"));
    }
}
