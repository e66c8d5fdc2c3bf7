package com.renvivel.goeticlegacy.common.spell;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.EncounterPrefabJournal;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The player's arcane tower: a cast from a wand reserves a site, builds the tower and raises its nodes. */
class ArcaneTowerSpellTest {
    /** The tower blueprint the spell reads (goeticlegacy:encounters/arcane_tower); the mod ships none. */
    private static final String BLUEPRINT = "encounters/arcane_tower.nbt";

    @Test
    void castBuildsAnActiveTowerWithItsNodes() {
        // 7x14x7 frame, a 7x2x7 stone base: the node boxes above it stay free.
        CompoundTag blueprint = PrefabFixture.slab(7, 2, 7, "minecraft:stone");
        ListTag size = new ListTag();
        for (int side : new int[] {7, 14, 7}) size.add(IntTag.m_128679_(side));
        blueprint.m_128365_("size", size);
        PrefabFixture.template(BLUEPRINT, blueprint);
        try {
            ServerLevel level = PrefabFixture.floorLevel(32);
            ServerPlayer player = PrefabFixture.builder(level, "tower_caster");
            player.m_146926_(0.0F);
            ItemStack wand = new ItemStack(com.Polarice3.Goety.common.items.ModItems.DARK_WAND.get());
            SoulUsingItemHandler.get(wand).setStackInSlot(0, new ItemStack(ModItems.ARCANE_TOWER_FOCUS.get()));
            player.m_21008_(InteractionHand.MAIN_HAND, wand);

            // The wand's cast: the spell's conditions, then its result.
            ISpell spell = ((IFocus) ModItems.ARCANE_TOWER_FOCUS.get()).getSpell();
            assertTrue(spell.conditionsMet(level, player));
            ((DarkWand) wand.m_41720_()).MagicResults(wand, level, player, spell);

            // The server ticks until the tower is up or its journal entry has stopped.
            EncounterPrefabService prefabs = PrefabJobRuntime.active().encounters();
            EncounterPrefabService.Snapshot tower = null;
            for (int tick = 0; tick < 1200 && (tower == null || !tower.available()); tick++) {
                TestGame.tick(level, 1);
                List<EncounterPrefabService.Snapshot> towers = prefabs.snapshots();
                tower = !towers.isEmpty() ? towers.get(0) : tower == null ? null : prefabs.snapshot(tower.request().towerId());
                if (tower != null && tower.state() == EncounterPrefabJournal.State.STOPPED) break;
            }
            assertNotNull(tower, "the cast committed a tower");
            assertEquals(EncounterPrefabJournal.State.ACTIVE, tower.state(), tower.reason());
            assertTrue(tower.available());
            assertEquals(player.m_20148_(), tower.request().ownerId());

            // The base cells were air above the floor: the tower's writes filled them.
            BlockPos origin = tower.request().origin();
            for (BlockPos pos : BlockPos.m_121976_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                    origin.m_123341_() + 6, origin.m_123342_() + 1, origin.m_123343_() + 6)) {
                assertSame(Blocks.f_50069_, level.m_8055_(pos).m_60734_(), "tower block at " + pos);
            }
            assertTrue(level.m_8791_(tower.coreEntityId()) instanceof SageArcaneTowerNodeEntity core
                    && core.role() == SageArcaneTowerNodeEntity.Role.CORE && tower.request().towerId().equals(core.towerId()));
            assertTrue(level.m_8791_(tower.orbEntityId()) instanceof SageArcaneTowerNodeEntity orb
                    && orb.role() == SageArcaneTowerNodeEntity.Role.ORB);
            assertEquals(1, PrefabJobRuntime.active().arcaneTowers().players().capacityUsed(player));
        } finally {
            PrefabFixture.template(BLUEPRINT, null);
        }
    }
}
