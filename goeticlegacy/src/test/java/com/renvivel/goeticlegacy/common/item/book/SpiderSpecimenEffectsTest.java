package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** What the spider target-goal mixin asks each tick: whether the spider must let go of its target. */
class SpiderSpecimenEffectsTest {
    private static final EntityType<Spider> SPIDER =
            EntityType.Builder.<Spider>m_20704_(Spider::new, MobCategory.MONSTER).m_20712_("minecraft:spider");

    @Test
    void spidersStayNeutralToAHolderOfTheBookUnlessTheyAreMuchStronger() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Spider Keeper");
        Spider spider = SPIDER.m_20615_(level);
        assertFalse(SpiderSpecimenEffects.neutralTo(spider, player));

        player.m_150109_().m_6836_(0, new ItemStack(ModItems.SPIDER_SPECIMEN_BOOK.get()));
        assertTrue(SpiderSpecimenEffects.neutralTo(spider, player));
        // A target that is no player, or a mob that is no spider, keeps the goal as it was.
        assertFalse(SpiderSpecimenEffects.neutralTo(spider, EntityType.f_20497_.m_20615_(level)));
        assertFalse(SpiderSpecimenEffects.neutralTo(EntityType.f_20497_.m_20615_(level), player));

        // Beyond the default 2.5 times the player's max health the spider hunts again.
        spider.m_21051_(Attributes.f_22276_).m_22100_(player.m_21233_() * 2.5 + 1);
        assertFalse(SpiderSpecimenEffects.neutralTo(spider, player));
    }
}
