package com.renvivel.goeticlegacy.event.personalcourt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData.ExpansionPhase;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/**
 * Expanding a court plot made by the court's world generation: the paid ritual (the one the altar picks
 * from the mod's shipped recipes, started by the player's right-click on the altar, its events posted on the
 * Forge bus as DarkAltarRitualEventsMixin posts them) raises the plot to the next level.
 */
class PersonalCourtExpansionRitualTest {
    private static final BlockPos ALTAR = new BlockPos(0, 65, 0);

    private static ItemStack echo(PrefabRarity rarity) {
        ItemStack echo = new ItemStack(ModItems.PREFAB_BLUEPRINT.get());
        PrefabBlueprintItem.setState(echo, PrefabBlueprintItem.BlueprintState.READY);
        PrefabBlueprintItem.setPrefabRarity(echo, rarity);
        return echo;
    }

    @Test
    void aPaidRitualRaisesAGeneratedPlotToTheNextLevel() throws Exception {
        ServerLevel overworld = TestGame.level();
        TestGame.loadModData(overworld.m_7654_());
        ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        ServerPlayer owner = TestGame.player(court, "Ascender");
        PersonalCourtSavedData data = PersonalCourtSavedData.get(overworld);
        // The plot as the court's world generation reserves it.
        data.reserveGeneratedPlot(owner.m_20148_(), data.nextCandidateIndex(),
                PersonalCourtSavedData.registryPath(overworld.m_7654_().m_129843_(LevelResource.f_78182_)));

        DarkAltarBlockEntity altar = DarkAltars.place(court, ALTAR);
        for (int i = 0; i < 4; i++) {
            DarkAltars.offer(court, ALTAR.m_7918_(3, 0, i - 2), owner, echo(PrefabRarity.COMMON));
        }
        ItemStack focus = new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get());
        DarkAltars.starts(court, altar, owner, focus, "ritual/personal_court_expand");
        DarkAltars.use(court, ALTAR, owner, focus);
        TestGame.tick(court, 40);

        assertEquals(1, data.get(owner.m_20148_()).level());
        assertEquals(ExpansionPhase.COMPLETED, data.expansion(owner.m_20148_()).phase());
    }
}
