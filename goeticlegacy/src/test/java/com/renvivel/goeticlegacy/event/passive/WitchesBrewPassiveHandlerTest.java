/*
 * Checks that a carried guide book tagged as Witches' Brew gives the Insight effect once a tick
 * runs, and that sending the passive toggle packet for that hand and book id stops it. The player
 * starts without Insight, then the book goes into the main hand. After the toggle, the effect
 * already granted is cleared, so the last tick shows only what the handler still applies.
 */
package com.renvivel.goeticlegacy.event.passive;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketGuideBookPassive;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Goety's Witches' Brew guide book gives Insight while carried, unless its passive is switched off. */
class WitchesBrewPassiveHandlerTest {
    private static final ResourceLocation GUIDE_BOOK = new ResourceLocation("patchouli", "guide_book");

    /**
     * Runs one tick and then reports whether the player has Insight, so each check sees only the
     * handler's work for that tick.
     */
    private static boolean insightAfterTick(ServerPlayer player) {
        TestGame.tick(player.m_284548_(), 1);
        return player.m_21023_(GoetyEffects.INSIGHT.get());
    }

    @Test
    void aCarriedWitchesBrewGivesInsightAndItsToggleSwitchesThatOff() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Brewer");
        // Patchouli's guide book item, as the installed Patchouli registers it.
        if (!ForgeRegistries.ITEMS.containsKey(GUIDE_BOOK)) {
            ForgeRegistries.ITEMS.register(GUIDE_BOOK, new Item(new Item.Properties()));
        }
        // Baseline: without the book, a tick gives no Insight.
        assertFalse(insightAfterTick(player));
        ItemStack book = new ItemStack(ForgeRegistries.ITEMS.getValue(GUIDE_BOOK));
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("patchouli:book", "goety:witches_brew");
        book.m_41751_(tag);
        player.m_21008_(InteractionHand.MAIN_HAND, book);
        assertTrue(insightAfterTick(player));

        // Routes the packet back into server handling with this player as its sender.
        SimpleChannel.setLoopbackSender(() -> player);
        ModNetwork.INSTANCE.sendToServer(new PacketGuideBookPassive(InteractionHand.MAIN_HAND, "goety:witches_brew"));
        // Insight from the earlier tick may still be running. Without clearing it, the last check
        // would still find the leftover effect.
        player.m_21195_(GoetyEffects.INSIGHT.get());
        assertFalse(insightAfterTick(player), "a switched-off passive gives nothing");
    }
}
