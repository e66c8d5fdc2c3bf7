package com.renvivel.goeticlegacy.event.prefab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.event.ritual.RitualFinishedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualStartedEvent;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The echo upgrade ritual: three pristine echoes of one tier give one of the next tier. The altar
 * events are posted by DarkAltarRitualEventsMixin on the Forge bus; the tests post them the same way.
 */
class EchoUpgradeRitualHandlerTest {
    private static final String NEXT_TIER = "uncommon/upgrade_test_hall";
    private static final BlockPos ALTAR = new BlockPos(0, 64, 0);
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer player = TestGame.player(level, "Ritualist");
    private final DarkAltarBlockEntity altar = new DarkAltarBlockEntity(null, ALTAR, Blocks.f_50069_.m_49966_());

    @BeforeAll
    static void catalog() {
        PrefabFixture.template(NEXT_TIER + ".nbt", PrefabFixture.slab(1, 1, 1, PrefabFixture.BLOCK));
    }

    @AfterAll
    static void removeTemplate() {
        PrefabFixture.template(NEXT_TIER + ".nbt", null);
    }

    EchoUpgradeRitualHandlerTest() {
        level.m_46745_(ALTAR).m_142169_(altar);
        TestGame.loadModData(level.m_7654_());
    }

    private static ItemStack echo(PrefabRarity rarity) {
        ItemStack echo = PrefabFixture.echo("common/upgrade_input");
        PrefabBlueprintItem.setPrefabRarity(echo, rarity);
        return echo;
    }

    /**
     * Starts the ritual that the altar picks from the mod's shipped recipes for the activation echo and two
     * pedestal echoes, consumes the pedestal ones and finishes.
     */
    private RitualFinishedEvent perform(ItemStack activation, ItemStack first, ItemStack second) {
        int x = 2;
        for (ItemStack offered : new ItemStack[] {first, second}) {
            PedestalBlockEntity pedestal = new PedestalBlockEntity(null, ALTAR.m_7918_(x++, 0, 0), Blocks.f_50069_.m_49966_());
            pedestal.itemStackHandler.ifPresent(handler -> handler.setStackInSlot(0, offered));
            level.m_46745_(pedestal.m_58899_()).m_142169_(pedestal);
        }
        altar.consumedIngredients.clear();
        RitualRecipe upgrade = DarkAltars.starts(level, altar, player, activation, "ritual/echo_upgrade");
        MinecraftForge.EVENT_BUS.post(new RitualStartedEvent(altar, upgrade, player, activation));
        altar.consumedIngredients.add(first.m_41777_());
        altar.consumedIngredients.add(second.m_41777_());
        RitualFinishedEvent finished = new RitualFinishedEvent(altar, upgrade, player, activation, ItemStack.f_41583_);
        MinecraftForge.EVENT_BUS.post(finished);
        return finished;
    }

    private int refunds() {
        return level.m_6443_(ItemEntity.class, new AABB(ALTAR).m_82400_(2), e -> true).size();
    }

    @Test
    void threeCommonEchoesBecomeOneUncommonEcho() {
        ItemStack result = perform(echo(PrefabRarity.COMMON), echo(PrefabRarity.COMMON), echo(PrefabRarity.COMMON)).getItemStack();
        assertEquals(PrefabRarity.UNCOMMON, PrefabBlueprintItem.getEffectivePrefabRarity(result));
        assertEquals(PrefabBlueprintItem.BlueprintState.READY, PrefabBlueprintItem.getState(result));
        assertEquals(0, refunds());
    }

    @Test
    void mixedTiersUsedEchoesAndTheTopTierAreRefunded() {
        ItemStack mixed = echo(PrefabRarity.COMMON);
        assertEquals(mixed.m_41783_(), perform(mixed, echo(PrefabRarity.RARE), echo(PrefabRarity.COMMON)).getItemStack().m_41783_());
        assertEquals(2, refunds());

        ItemStack used = echo(PrefabRarity.COMMON);
        PrefabBlueprintItem.setState(used, PrefabBlueprintItem.BlueprintState.DEPLOYED);
        perform(echo(PrefabRarity.COMMON), used, echo(PrefabRarity.COMMON));
        assertEquals(4, refunds());

        ItemStack top = echo(PrefabRarity.TRANSCENDENT);
        assertEquals(PrefabRarity.TRANSCENDENT, PrefabBlueprintItem.getPrefabRarity(
                perform(top, echo(PrefabRarity.TRANSCENDENT), echo(PrefabRarity.TRANSCENDENT)).getItemStack()));
        assertEquals(6, refunds());
    }
}
