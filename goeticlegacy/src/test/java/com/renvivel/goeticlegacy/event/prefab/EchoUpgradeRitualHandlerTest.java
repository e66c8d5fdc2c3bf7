/*
 * Drives the echo_upgrade ritual on a DarkAltars test altar. perform puts two echoes on pedestals,
 * starts the ritual with the activation echo, ticks 40 times and takes the result; refunds counts
 * the item entities around the altar. Three COMMON echoes are expected to give one READY UNCOMMON
 * echo with nothing dropped. Mixed tiers, a DEPLOYED echo, and three TRANSCENDENT echoes each give
 * the activation back and drop the two pedestal echoes. Because one test runs three rituals in the
 * same level, its drop count climbs 2, 4, 6.
 */
package com.renvivel.goeticlegacy.event.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The echo upgrade ritual: three pristine echoes of one tier give one of the next tier. A player's
 * right-click on the Dark Altar with an echo, two more on pedestals; the altar events are posted by
 * DarkAltarRitualEventsMixin on the Forge bus, the tests' altar posts them the same way.
 */
class EchoUpgradeRitualHandlerTest {
    private static final String NEXT_TIER = "uncommon/upgrade_test_hall";
    private static final BlockPos ALTAR = new BlockPos(0, 64, 0);
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Ritualist");
    private final DarkAltars.EventAltar altar = DarkAltars.place(level, ALTAR);

    @BeforeAll
    static void catalog() {
        TestGame.level();
        PrefabFixture.template(NEXT_TIER + ".nbt", PrefabFixture.slab(1, 1, 1, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() {
        PrefabFixture.template(NEXT_TIER + ".nbt", null);
    }

    /**
     * Loads mod data on the level's server once per instance, after the level, player and altar
     * fields are set.
     */
    EchoUpgradeRitualHandlerTest() {
        TestGame.loadModData(level.m_7654_());
    }

    /**
     * Every echo uses the common/upgrade_input template and differs only in the rarity set on the
     * stack.
     */
    private static ItemStack echo(PrefabRarity rarity) {
        ItemStack echo = PrefabFixture.echo("common/upgrade_input");
        PrefabBlueprintItem.setPrefabRarity(echo, rarity);
        return echo;
    }

    /**
     * The player's right-click on the altar with the activation echo, two echoes on pedestals; the
     * ritual runs out; the player takes what lies on the altar.
     */
    private ItemStack perform(ItemStack activation, ItemStack first, ItemStack second) {
        // Pedestals stand at 2 and 3 blocks along x from the altar.
        DarkAltars.offer(level, ALTAR.m_7918_(2, 0, 0), player, first);
        DarkAltars.offer(level, ALTAR.m_7918_(3, 0, 0), player, second);
        DarkAltars.starts(level, altar, player, activation, "ritual/echo_upgrade");
        DarkAltars.use(level, ALTAR, player, activation);
        TestGame.tick(level, 40);
        // A second use with an empty hand takes what lies on the altar, which is then read from
        // the player's m_21205_.
        DarkAltars.use(level, ALTAR, player, ItemStack.f_41583_);
        return player.m_21205_();
    }

    private int refunds() {
        return level.m_6443_(ItemEntity.class, new AABB(ALTAR).m_82400_(2), e -> true).size();
    }

    @Test
    void threeCommonEchoesBecomeOneUncommonEcho() {
        ItemStack result = perform(echo(PrefabRarity.COMMON), echo(PrefabRarity.COMMON), echo(PrefabRarity.COMMON));
        assertEquals(PrefabRarity.UNCOMMON, PrefabBlueprintItem.getEffectivePrefabRarity(result));
        assertEquals(PrefabBlueprintItem.BlueprintState.READY, PrefabBlueprintItem.getState(result));
        assertEquals(0, refunds());
    }

    @Test
    void mixedTiersUsedEchoesAndTheTopTierAreRefunded() {
        ItemStack mixed = echo(PrefabRarity.COMMON);
        // The returned stack's tag must equal mixed's tag, so the COMMON activation comes back as
        // it was.
        assertEquals(mixed.m_41783_(), perform(mixed.m_41777_(), echo(PrefabRarity.RARE), echo(PrefabRarity.COMMON)).m_41783_());
        // The RARE and COMMON pedestal echoes are dropped, 2 in all.
        assertEquals(2, refunds());

        ItemStack used = echo(PrefabRarity.COMMON);
        PrefabBlueprintItem.setState(used, PrefabBlueprintItem.BlueprintState.DEPLOYED);
        perform(echo(PrefabRarity.COMMON), used, echo(PrefabRarity.COMMON));
        // The DEPLOYED echo makes the ritual fail and both pedestal echoes drop again, 2 + 2 = 4.
        assertEquals(4, refunds());

        ItemStack top = echo(PrefabRarity.TRANSCENDENT);
        assertEquals(PrefabRarity.TRANSCENDENT, PrefabBlueprintItem.getPrefabRarity(
                perform(top, echo(PrefabRarity.TRANSCENDENT), echo(PrefabRarity.TRANSCENDENT))));
        // TRANSCENDENT stays TRANSCENDENT and its two pedestal echoes drop, 4 + 2 = 6.
        assertEquals(6, refunds());
    }
}
