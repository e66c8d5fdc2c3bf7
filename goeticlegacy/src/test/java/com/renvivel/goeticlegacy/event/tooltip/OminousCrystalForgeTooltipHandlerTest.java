package com.renvivel.goeticlegacy.event.tooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;

/** An item forged with an ominous crystal shows its forge level above its attribute lines. */
class OminousCrystalForgeTooltipHandlerTest {
    private static List<Component> tooltip(ServerPlayer player, int forged) {
        ItemStack stack = new ItemStack(Items.f_42451_);
        stack.m_41784_().m_128405_("OminousForgeCount", forged);
        List<Component> lines = new ArrayList<>(List.of(Component.m_237113_("Blade"), Component.m_237119_(),
                Component.m_237113_("+5 Attack Damage")));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines, () -> false));
        return lines;
    }

    @Test
    void theForgeLevelGoesBeforeTheFirstAttributeLineAndANeverForgedItemShowsNone() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Smith");
        assertEquals(3, tooltip(player, 0).size());

        List<Component> lines = tooltip(player, 3);
        assertEquals(4, lines.size());
        String forge = lines.get(2).getString();
        assertTrue(forge.contains("tooltip.goeticlegacy.ominous_forge.prefix") && forge.contains(" III"), forge);
        assertTrue(forge.contains("tooltip.goeticlegacy.ominous_forge.maxed"), "three forges are the most");
        assertEquals("+5 Attack Damage", lines.get(3).getString());
    }
}
