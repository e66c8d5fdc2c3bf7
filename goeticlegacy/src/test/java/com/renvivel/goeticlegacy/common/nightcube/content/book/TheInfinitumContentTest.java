/*
 * Exercises Enigmatic Legacy's The Infinitum when it is loaded into a worn cube. One test wears a
 * Desolation Ring in a curio ring slot and opens the curio menu through the Curios open packet. It
 * then clicks that slot three times: before the cube holds The Infinitum the cursor must stay
 * empty, the next click picks the ring up, and the last puts it back. The other test ticks the
 * player and checks the max health attribute the item keeps.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.common.network.client.CPacketOpenCurios;

/** Enigmatic Legacy's The Infinitum in the worn cube: its wearer can take the Desolation Ring off. */
@Tag("enigmatic")
class TheInfinitumContentTest {
    @Test
    void theDesolationRingComesOffItsCurioSlotOnlyWhileTheInfinitumWorksAndGoesBackOn() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Desolate");
        ItemStack ring = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("enigmaticlegacy", "desolation_ring")));
        NightCubeServer.wear(player, "ring", ring);
        new CPacketOpenCurios().m_5797_(player.connection);
        AbstractContainerMenu menu = player.f_36096_;
        // The menu slot is found by identity with the worn stack, so it must hold that very
        // ItemStack instance; orElseThrow fails the test if no slot does.
        int slot = menu.f_38839_.stream().filter(s -> s.m_7993_() == ring).findFirst().orElseThrow().f_40219_;

        // A PICKUP click before the entry is loaded must leave nothing on the cursor.
        menu.m_150399_(slot, 0, ClickType.PICKUP, player);
        assertTrue(menu.m_142621_().m_41619_(), "the ring stays on");

        ResourceLocation infinitum = new ResourceLocation("enigmaticlegacy", "the_infinitum");
        // The entry is unlocked directly rather than by acquiring the item, then placed in cube
        // slot 0.
        NightCubeEntryService.unlock(player, infinitum);
        NightCubeServer.wearCubeWith(player, 0, infinitum.toString());
        menu.m_150399_(slot, 0, ClickType.PICKUP, player);
        // Items are compared rather than stacks, because the cursor stack need not be the same
        // object as the worn one.
        assertSame(ring.m_41720_(), menu.m_142621_().m_41720_());

        // With the ring on the cursor, the same click on the same slot puts it back.
        menu.m_150399_(slot, 0, ClickType.PICKUP, player);
        assertSame(ring.m_41720_(), menu.m_38853_(slot).m_7993_().m_41720_(), "put back in its ring slot");
    }

    @Test
    void theInfinitumKeepsItsHealthBonusOverTheWearersTicks() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Abyssal");
        NightCubeServer.wear(player, "ring",
                new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("enigmaticlegacy", "desolation_ring"))));
        ResourceLocation infinitum = new ResourceLocation("enigmaticlegacy", "the_infinitum");
        NightCubeEntryService.unlock(player, infinitum);
        NightCubeServer.wearCubeWith(player, 0, infinitum.toString());

        // Several ticks pass, so the bonus is checked after repeated per-tick processing and not
        // only right after loading.
        TestGame.tick(level, 3);
        // Worked number: a player's base 20 max health plus 5% is 20 × 1.05 = 21.0, within a 1e-9
        // tolerance.
        assertEquals(21.0D, player.m_21133_(Attributes.f_22276_), 1.0E-9D, "one abyss item: +5% max health");
    }
}
