/*
 * Checks the soul regeneration bonus from a carried guide book tagged as the Black Book. The
 * attribute is measured before the book is held, after one and after two ticks with the book in
 * hand, and again after the passive toggle packet has been sent. The packet travels through the
 * mod's network channel with a loopback sender, so the server-side handler turns the passive off
 * for that player before the final tick.
 */
package com.renvivel.goeticlegacy.event.passive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketGuideBookPassive;
import com.renvivel.goeticlegacy.registries.ModAttributes;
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

/** The Goety Black Book guide book raises soul regeneration while carried, until its passive is switched off. */
class BlackBookPassiveHandlerTest {
    /**
     * Registry id of Patchouli's guide book item. Which book a stack is comes from the stack's
     * tag, not from the item.
     */
    private static final ResourceLocation GUIDE_BOOK = new ResourceLocation("patchouli", "guide_book");

    /**
     * Ticks first, so whatever the passive handler applies on that tick shows up in the attribute
     * value read back.
     */
    private static double soulRegenAfterTick(ServerPlayer player) {
        TestGame.tick(player.m_284548_(), 1);
        return player.m_21133_(ModAttributes.SOUL_REGEN.get());
    }

    @Test
    void aCarriedBlackBookAddsSoulRegenUntilItsPassiveIsToggledOff() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Necromancer");
        // Patchouli's guide book item, as the installed Patchouli registers it.
        if (!ForgeRegistries.ITEMS.containsKey(GUIDE_BOOK)) {
            ForgeRegistries.ITEMS.register(GUIDE_BOOK, new Item(new Item.Properties()));
        }
        // Measured without the book, so the expected values are relative to whatever regeneration
        // the player already has.
        double base = soulRegenAfterTick(player);
        ItemStack book = new ItemStack(ForgeRegistries.ITEMS.getValue(GUIDE_BOOK));
        CompoundTag tag = new CompoundTag();
        // The tag value names which Patchouli book the stack is, and the handler is expected to
        // match on this id.
        tag.m_128359_("patchouli:book", "goety:black_book");
        book.m_41751_(tag);
        player.m_21008_(InteractionHand.MAIN_HAND, book);

        double bonus = Config.read(Config.BOOKS.blackBookPassiveSoulRegen);
        assertEquals(base + bonus, soulRegenAfterTick(player), 1e-9);
        assertEquals(base + bonus, soulRegenAfterTick(player), 1e-9, "the modifier is not stacked");

        // The loopback sender makes the server-side handling treat this player as the packet's
        // sender.
        SimpleChannel.setLoopbackSender(() -> player);
        ModNetwork.INSTANCE.sendToServer(new PacketGuideBookPassive(InteractionHand.MAIN_HAND, "goety:black_book"));
        assertEquals(base, soulRegenAfterTick(player), 1e-9);
    }
}
