/*
 * Drives the ominous crystal dye, extract and cleanse rituals through one helper. The helper swaps
 * the pedestal offering, gets the shipped recipe for the activation stack, posts the started and
 * finished events and returns the finished event's stack. The round-trip test dyes a crystal from
 * a book, extracts the look into a new book, then dyes with that book to show the look survives.
 * Books are built by hand with one JSON text page.
 */
package com.renvivel.goeticlegacy.event.ritual;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.item.OminousCrystalItem;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/**
 * The ominous crystal rituals at a Dark Altar, as the altar picks them from the mod's shipped recipes; their
 * events are posted by DarkAltarRitualEventsMixin on the Forge bus, and the test posts them the same way: a
 * written book dyes a crystal, extraction writes the crystal's look back into a book, and a cleanse takes the
 * rolled attributes off a crystal.
 */
class OminousCrystalRitualHandlerTest {
    /**
     * Fixed altar position; perform places each offering on a pedestal derived from it.
     */
    static final BlockPos ALTAR = new BlockPos(0, 64, 0);
    final ServerLevel level = TestGame.level();
    final ServerPlayer player = TestGame.player(level, "crystal dyer");
    final DarkAltars.EventAltar altar = DarkAltars.place(level, ALTAR);

    OminousCrystalRitualHandlerTest() {
        TestGame.loadModData(level.m_7654_());
    }

    /**
     * The page's text lines carry the look, e.g. a colour list, rotate:ccw and rays:6, each on its
     * own line.
     */
    static ItemStack book(String text) {
        ItemStack book = new ItemStack(Items.f_42614_);
        ListTag pages = new ListTag();
        JsonObject page = new JsonObject();
        page.addProperty("text", text);
        // The page is stored as the JSON string of an object with a text field, so the newlines in
        // text stay within a single page.
        pages.add(StringTag.m_129297_(page.toString()));
        book.m_41784_().m_128365_("pages", pages);
        return book;
    }

    /** The player takes the last offering off the pedestal and puts this one on it, then the ritual's events. */
    ItemStack perform(String path, ItemStack activation, ItemStack offered) {
        DarkAltars.use(level, ALTAR.m_7918_(2, 0, 0), player, ItemStack.f_41583_);
        DarkAltars.offer(level, ALTAR.m_7918_(2, 0, 0), player, offered);
        // The recipe comes from the mod's shipped data, chosen for this activation stack and path.
        RitualRecipe recipe = DarkAltars.starts(level, altar, player, activation, path);
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(altar, recipe, player, activation));
        // The result is built from the activation stack, so a handler that changes nothing hands
        // back the crystal; extraction hands back a book instead.
        RitualFinishedEvent finished = new RitualFinishedEvent(altar, recipe, player, activation, activation.m_41777_());
        MinecraftForge.EVENT_BUS.post(finished);
        return finished.getItemStack();
    }

    @Test
    void dyeingFromABookThenExtractingWritesTheSameLookBack() {
        ItemStack dyed = perform("ritual/ominous_crystal_dye", new ItemStack(ModItems.OMINOUS_CRYSTAL.get()),
                book("#FF4444, #00FF44\nrotate:ccw\nrays:6"));
        CompoundTag config = dyed.m_41737_("CrystalConfig");
        assertNotNull(config, "the crystal takes the book's look");
        assertArrayEquals(new int[] {0xFF4444, 0x00FF44}, config.m_128465_("colors"));
        assertEquals(-1, config.m_128451_("rotationDirection"));
        assertEquals(6, config.m_128451_("rayCount"));

        // The dyed crystal goes on the pedestal and a blank book activates, so the result is a
        // book.
        ItemStack written = perform("ritual/ominous_crystal_extract", new ItemStack(Items.f_42614_), dyed);
        assertTrue(written.m_150930_(Items.f_42614_));
        ItemStack redyed = perform("ritual/ominous_crystal_dye", new ItemStack(ModItems.OMINOUS_CRYSTAL.get()), written);
        // The whole config tag is compared, so any field lost on the way through the book fails.
        assertEquals(config, redyed.m_41737_("CrystalConfig"), "the extracted book dyes the same look");
    }

    @Test
    void aBookWithoutAColourLeavesTheCrystalAsItIs() {
        ItemStack crystal = new ItemStack(ModItems.OMINOUS_CRYSTAL.get());
        // rays:6 with no colour makes the handler write no config at all, not even the ray count.
        ItemStack result = perform("ritual/ominous_crystal_dye", crystal, book("rays:6"));
        assertNull(result.m_41737_("CrystalConfig"));
    }

    @Test
    void aCleanseTakesTheRolledAttributesOffACrystal() {
        ItemStack crystal = new ItemStack(ModItems.OMINOUS_CRYSTAL.get());
        // Sets two rolled values: a damage op of "add" and a durability penalty of 0.1.
        crystal.m_41784_().m_128359_(OminousCrystalItem.TAG_DAMAGE_OP, "add");
        crystal.m_41784_().m_128350_(OminousCrystalItem.TAG_DURABILITY_PENALTY, 0.1F);
        ItemStack cleansed = perform("ritual/ominous_crystal_cleanse", crystal, new ItemStack(Items.f_42516_));
        assertTrue(cleansed.m_150930_(ModItems.OMINOUS_CRYSTAL.get()));
        // The stack must end with no tag at all, not just without these two keys.
        assertNull(cleansed.m_41783_(), "a cleansed crystal is an untouched one");
    }
}
