/*
 * Tests the ways an entry becomes unlocked for a player and how that progress is stored. Helpers
 * define scroll entries with condition JSON through NightCubeApi, kill a burning hoglin with a
 * player damage source, and report a picked-up Sculk Heart the way the inventory hook does. The
 * tests cover first-holder tagging of an item that is dropped and picked up again, and all and any
 * conditions over kills, signals and advancements. They also cover a cancelled death, progress
 * surviving respawn, and progress stored in a form the service cannot read.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.ModEntityType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivel.goeticlegacy.common.nightcube.api.NightCubeApi;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** How entries unlock: acquiring an item, kills, advancements and script signals. */
class NightCubeEntryServiceTest {
    private static final ResourceLocation SCULK = new ResourceLocation("goeticlegacy", "sculk_heart");

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * The conditions text is spliced into the JSON unchanged, so callers must pass a valid JSON
     * value; the assertion fails the test if the definition is rejected.
     */
    private static ResourceLocation define(ServerLevel level, String path, String conditions) {
        ResourceLocation id = new ResourceLocation("testpack", path);
        assertTrue(NightCubeApi.define(level.m_7654_(), id,
                json("{\"category\":\"scroll\",\"icon\":\"minecraft:paper\",\"conditions\":" + conditions + "}")));
        return id;
    }

    private static void kill(ServerLevel level, ServerPlayer player) {
        // Float.MAX_VALUE damage from a player source kills the hoglin in one hit and credits that
        // player with the kill.
        ModEntityType.BURNING_HOGLIN.get().m_20615_(level).m_6469_(level.m_269111_().m_269075_(player), Float.MAX_VALUE);
    }

    /** The stack a player has just picked up, as the mod's mixin on Inventory.add (mixin/item/NightCubeAcquisitionInventoryMixin) reports it. */
    private static ItemStack pickedUpHeart(ServerPlayer player) {
        // Reading slot 0 is right only while the player's inventory was empty before the pickup.
        ItemStack held = player.m_150109_().m_8020_(0);
        assertTrue(held.m_150930_(ModItems.SCULK_HEART.get()), "picked up into the first free slot");
        NightCubeEntryService.acquired(player, held);
        return held;
    }

    @Test
    void aContentsItemPickedUpUnlocksItsEntryForTheFirstHolderOnly() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer finder = NightCubeServer.join(level, "Finder");
        ServerPlayer buyer = NightCubeServer.join(level, "Buyer");
        // The buyer starts 20 blocks away, so only the finder can pick the heart up on the first
        // tick.
        buyer.m_6034_(20.5, 1, 0.5);
        // A block is set at the origin so the dropped heart has ground to rest on.
        level.m_46597_(new net.minecraft.core.BlockPos(0, 0, 0), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
        level.m_7967_(new ItemEntity(level, 0.5, 1, 0.5, new ItemStack(ModItems.SCULK_HEART.get())));

        TestGame.tick(level, 1);
        ItemStack heart = pickedUpHeart(finder);
        assertTrue(NightCubeEntryService.isUnlocked(finder, SCULK));
        // The stack itself records its first holder under NightCubeFirstHolder.TAG_KEY.
        assertTrue(heart.m_41783_().m_128441_(NightCubeFirstHolder.TAG_KEY));

        // The finder drops it where the buyer then stands; the buyer picks it up once its pickup delay is over.
        finder.m_36176_(finder.m_150109_().m_8016_(0), false);
        finder.m_6034_(-20.5, 1, 0.5);
        buyer.m_6034_(0.5, 1, 0.5);
        // A player-dropped item waits 40 ticks before it can be picked up, so 41 is the fewest
        // ticks that let the buyer take it.
        TestGame.tick(level, 41);
        pickedUpHeart(buyer);
        // The buyer holds the very copy already tagged for the finder, so the buyer's entry stays
        // locked.
        assertFalse(NightCubeEntryService.isUnlocked(buyer, SCULK), "not the first holder of that copy");
    }

    @Test
    void killsAdvancementsAndSignalsCountTowardsTheirEntries() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Hunter");
        ResourceLocation slayer = define(level, "slayer",
                "{\"all\":[{\"type\":\"killed\",\"entity\":\"goety:burning_hoglin\"}]}");
        ResourceLocation pact = define(level, "pact",
                "{\"all\":[{\"type\":\"killed\",\"entity\":\"goety:burning_hoglin\"},{\"type\":\"signal\",\"id\":\"testpack:oath\"}]}");
        ResourceLocation scholar = define(level, "scholar",
                "{\"any\":[{\"type\":\"advancement\",\"id\":\"goeticlegacy:nihil_apple_consumed\"},{\"type\":\"signal\",\"id\":\"testpack:other\"}]}");

        kill(level, player);
        assertTrue(NightCubeEntryService.isUnlocked(player, slayer));
        // pact's all-list needs both the kill and the signal, so the kill alone leaves it locked.
        assertFalse(NightCubeEntryService.isUnlocked(player, pact), "the signal is still missing");
        // Sending an entry a signal id its conditions do not list throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> NightCubeEntryService.signal(player, slayer, new ResourceLocation("testpack", "oath")),
                "a signal the entry does not list");
        // With the kill already counted, this one signal completes pact's all-list, and signal
        // returns true.
        assertTrue(NightCubeEntryService.signal(player, pact, new ResourceLocation("testpack", "oath")));
        assertTrue(NightCubeEntryService.isUnlocked(player, pact));

        // Eating a Nihil Apple earns nihil_apple_consumed.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_APPLE.get()));
        ModItems.NIHIL_APPLE.get().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // Ticks run so the eating that was started can finish and grant the advancement.
        TestGame.tick(level, 32);
        // scholar's any-list is met by the advancement alone; testpack:other was never signalled.
        assertTrue(NightCubeEntryService.isUnlocked(player, scholar), "one of any");
    }

    @Test
    void aCancelledDeathCountsForNothing() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Spared");
        ResourceLocation slayer = define(level, "slayer",
                "{\"all\":[{\"type\":\"killed\",\"entity\":\"goety:burning_hoglin\"}]}");
        LivingEntity hoglin = ModEntityType.BURNING_HOGLIN.get().m_20615_(level);
        // The listener stays on the global bus but matches only this hoglin instance. It cancels
        // the death at HIGH priority, so lower-priority listeners that do not receive cancelled
        // events never see the kill.
        MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.HIGH, false,
                LivingDeathEvent.class, event -> {
                    if (event.getEntity() == hoglin) {
                        event.setCanceled(true);
                    }
                });
        hoglin.m_6469_(level.m_269111_().m_269075_(player), Float.MAX_VALUE);
        assertFalse(NightCubeEntryService.isUnlocked(player, slayer));
    }

    @Test
    void progressGoesWithTheRespawnedPlayer() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer dead = NightCubeServer.join(level, "Phoenix");
        NightCubeEntryService.unlock(dead, SCULK);
        // killAndRespawn returns a different ServerPlayer object, and the progress must carry over
        // to it.
        ServerPlayer respawned = TestGame.killAndRespawn(dead);

        assertTrue(NightCubeEntryService.isUnlocked(respawned, SCULK));
    }

    @Test
    void progressOfAnUnknownFormatIsKeptAndNotRewritten() {
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Veteran");
        NightCubeEntryService.unlock(player, SCULK);
        var progress = player.getPersistentData().m_128469_(NightCubeProgress.TAG_KEY);
        // A string stored under Entries puts the progress into a form the service cannot read.
        progress.m_128469_("Entries").m_128359_("goeticlegacy:briar_scroll", "unlocked");
        String before = player.getPersistentData().toString();

        // The unlock throws IllegalStateException instead of overwriting the tree.
        assertThrows(IllegalStateException.class, () -> NightCubeEntryService.unlock(player, SCULK));
        assertFalse(NightCubeEntryService.isUnlocked(player, SCULK), "an unreadable tree reads as locked");
        // Comparing the whole persistent data as text shows the failed unlock wrote nothing.
        assertTrue(before.equals(player.getPersistentData().toString()));
    }
}
