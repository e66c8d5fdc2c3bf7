/*
 * Checks kill counting in spider specimen books. A player holds one book and keeps another in
 * inventory slot 9. Four mobs each take 100 damage: a spider hit by the player, a totem-holding
 * spider hit by the player, a spider hit by a source with no player, and a mob of another type hit
 * by the player. Only the first kill counts, so each book reads one kill.
 */
package com.renvivel.goeticlegacy.event.common.spiderspecimen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import com.renvivel.goeticlegacy.utils.spiderspecimen.SpiderKillTracker;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** A spider killed by a player (not one a totem saves) counts once in each spider specimen book that player carries. */
class SpiderKillEventHandlerTest {
    private static final ResourceLocation SPIDER_ID = new ResourceLocation("minecraft", "spider");

    /** Minecraft's spider type, registered as the game registers it. */
    @SuppressWarnings("unchecked")
    private static EntityType<Spider> spider() {
        // Registers minecraft:spider in the Forge entity registry only when it is missing, so
        // later calls reuse the same type. The builder's id string is that same location.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(SPIDER_ID)) {
            ForgeRegistries.ENTITY_TYPES.register(SPIDER_ID,
                    EntityType.Builder.<Spider>m_20704_(Spider::new, MobCategory.MONSTER).m_20712_(SPIDER_ID.toString()));
        }
        return (EntityType<Spider>) ForgeRegistries.ENTITY_TYPES.getValue(SPIDER_ID);
    }

    @Test
    void onlyAPlayersSpiderKillIsCountedInTheCarriedBooksOnce() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Arachnologist");
        ItemStack held = new ItemStack(ModItems.SPIDER_SPECIMEN_BOOK.get());
        ItemStack packed = new ItemStack(ModItems.SPIDER_SPECIMEN_BOOK.get());
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.m_150109_().m_6836_(9, packed);

        // The player's 100-damage hit kills a fresh spider. This is the one kill that counts.
        new Spider(spider(), level).m_6469_(level.m_269111_().m_269075_(player), 100.0F);
        Spider saved = new Spider(spider(), level);
        // The off-hand totem keeps this spider alive, so the player's hit is not a kill.
        saved.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42747_));
        saved.m_6469_(level.m_269111_().m_269075_(player), 100.0F);
        assertTrue(saved.m_6084_(), "a totem of undying saves the spider it is held by");
        // This spider dies to a source with no player attached, so it is not counted.
        new Spider(spider(), level).m_6469_(level.m_269111_().m_269425_(), 100.0F);
        EntityType.f_20497_.m_20615_(level).m_6469_(level.m_269111_().m_269075_(player), 100.0F);

        // Each book, held or packed, counted the single qualifying kill exactly once.
        assertEquals(1, SpiderKillTracker.getTotalKills(held));
        assertEquals(1, SpiderKillTracker.getTotalKills(packed));
    }
}
