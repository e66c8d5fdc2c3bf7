/*
 * Checks the Nihil Rod field, which marks mobs near a rod on a nihil block and converts void
 * bottles on nearby pedestals. placeRod() sets the base block, right-clicks its top with the rod
 * item and asserts that the rod now stands at ROD. level() loads the mod's data and records the
 * level so that stopServers() stops its server after the test. Because the field acts only on its
 * scans, timings are checked one scan before and after a threshold rather than on the exact tick.
 */
package com.renvivel.goeticlegacy.common.block.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.entities.ModEntityType;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.DarkAltars;
import com.renvivel.goeticlegacy.testsupport.PrefabFixture;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Nihil Rod: placed on a nihil block it marks strangers around it and turns a lone void bottle into nihil breath. */
class NihilRodFieldsTest {
    private static final BlockPos BASE = new BlockPos(0, 63, 0);
    /**
     * The rod sits directly on BASE at y 64, and mobs and pedestals are placed at that same
     * height.
     */
    private static final BlockPos ROD = BASE.m_7494_();

    /** The owner places the rod from its item on top of the base block, as a right-click on the block's top does. */
    private static void placeRod(ServerLevel level, ServerPlayer owner, Block base) {
        level.m_7731_(BASE, base.m_49966_(), 3);
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_ROD.get()));
        TestGame.use(owner, BASE);
        assertTrue(level.m_8055_(ROD).m_60713_(ModBlocks.NIHIL_ROD.get()));
    }

    /**
     * Holds every level a test created, so that each one's server can be stopped after the test.
     */
    private final java.util.List<ServerLevel> ticked = new java.util.ArrayList<>();

    /**
     * A level whose server runs the test with the mod's data loaded (its nihil_blocks block tag); it is
     * stopped again after the test, as the game does on shutdown.
     */
    private ServerLevel level() {
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        ticked.add(level);
        return level;
    }

    @AfterEach
    void stopServers() {
        // Runs after every test, including failing ones, so no test leaves a server running.
        ticked.forEach(PrefabFixture::stop);
    }

    private static LivingEntity mob(ServerLevel level, double x, double z) {
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        mob.m_6034_(x, ROD.m_123342_(), z);
        level.m_7967_(mob);
        return mob;
    }

    @Test
    void aRodOnANihilBlockMarksStrangersWithinEightBlocksButNotItsOwnerOrTheirServants() {
        ServerLevel level = level();
        ServerPlayer owner = TestGame.player(level, "RodOwner");
        // The owner stands about a block from the rod, well inside the field, and must still not
        // be marked.
        owner.m_6034_(1.5, ROD.m_123342_(), 1.5);
        placeRod(level, owner, ModBlocks.PATTERNED_NIHIL_BLOCK.get());
        // The near mob is 5 blocks from the rod along x and the far one is 10, on either side of
        // the eight-block radius.
        LivingEntity near = mob(level, 5.5, 0.5);
        LivingEntity far = mob(level, 10.5, 0.5);
        Summoned servant = new Summoned(ModEntityType.BLASTLING_SERVANT.get(), level);
        servant.m_6034_(-3.5, ROD.m_123342_(), 0.5);
        // The servant is 4 blocks away, inside the radius, but its true owner is the rod's owner,
        // so it must stay unmarked.
        servant.setTrueOwner(owner);
        level.m_7967_(servant);

        // One scan interval is enough for the first scan to have run.
        TestGame.tick(level, NihilRodFields.SCAN_INTERVAL_TICKS);

        assertTrue(NihilMarkHelper.isMarked(near));
        assertFalse(NihilMarkHelper.isMarked(far));
        assertFalse(NihilMarkHelper.isMarked(owner));
        assertFalse(NihilMarkHelper.isMarked(servant));
    }

    @Test
    void aRodOnAnOrdinaryBlockMarksNobody() {
        ServerLevel level = level();
        ServerPlayer owner = TestGame.player(level, "StoneRodOwner");
        // The rod is placed the same way but on an ordinary block, so no field forms and the near
        // mob stays unmarked.
        placeRod(level, owner, Blocks.f_50069_);
        LivingEntity near = mob(level, 2.5, 0.5);

        TestGame.tick(level, NihilRodFields.SCAN_INTERVAL_TICKS);

        assertFalse(NihilMarkHelper.isMarked(near));
    }

    @Test
    void aLoneVoidBottleOnAPedestalInTheFieldBecomesNihilBreathAfterFiveMinutes() {
        ServerLevel level = level();
        ServerPlayer owner = TestGame.player(level, "BottleOwner");
        placeRod(level, owner, ModBlocks.NIHIL_BLOCK.get());
        // The owner is moved far outside the field. The conversion still happens, so it does not
        // need the owner nearby.
        owner.m_6021_(0.5, 200, 100.5);
        Item voidBottle = com.Polarice3.Goety.common.items.ModItems.VOID_BOTTLE.get();
        PedestalBlockEntity pedestal = DarkAltars.offer(level, ROD.m_7918_(3, 0, 0), owner, new ItemStack(voidBottle));

        // With C as the conversion time and S as the scan interval, the bottle must still be there
        // at C − S and must be nihil breath by C + S.
        TestGame.tick(level, NihilRodFields.VOID_BOTTLE_CONVERSION_TICKS - NihilRodFields.SCAN_INTERVAL_TICKS);
        assertSame(voidBottle, pedestal.itemStackHandler.orElseThrow().getStackInSlot(0).m_41720_(), "not yet");

        TestGame.tick(level, 2 * NihilRodFields.SCAN_INTERVAL_TICKS);
        assertSame(ModItems.NIHIL_BREATH.get(), pedestal.itemStackHandler.orElseThrow().getStackInSlot(0).m_41720_());
    }

    @Test
    void aSwappedBottleRestartsTheConversionAndALockedPedestalIsSkipped() {
        ServerLevel level = level();
        ServerPlayer owner = TestGame.player(level, "SwapOwner");
        placeRod(level, owner, ModBlocks.NIHIL_BLOCK.get());
        owner.m_6021_(0.5, 200, 100.5);
        Item voidBottle = com.Polarice3.Goety.common.items.ModItems.VOID_BOTTLE.get();
        PedestalBlockEntity open = DarkAltars.offer(level, ROD.m_7918_(3, 0, 0), owner, new ItemStack(voidBottle));
        PedestalBlockEntity locked = DarkAltars.offer(level, ROD.m_7918_(-3, 0, 0), owner, new ItemStack(voidBottle));
        locked.setLocked(true);

        // At C/2 the open pedestal's bottle is taken off with an empty hand and a new one is
        // offered, which restarts its timer.
        TestGame.tick(level, NihilRodFields.VOID_BOTTLE_CONVERSION_TICKS / 2);
        // Taking the bottle off and putting one back restarts the five minutes.
        DarkAltars.use(level, open.m_58899_(), owner, ItemStack.f_41583_);
        DarkAltars.offer(level, open.m_58899_(), owner, new ItemStack(voidBottle));
        // Counting from the re-offer, only C/2 + 2S has passed, which is still short of C, so the
        // open pedestal keeps its bottle.
        TestGame.tick(level, NihilRodFields.VOID_BOTTLE_CONVERSION_TICKS / 2 + 2 * NihilRodFields.SCAN_INTERVAL_TICKS);
        assertSame(voidBottle, open.itemStackHandler.orElseThrow().getStackInSlot(0).m_41720_());

        // After another C/2, C + 2S has passed since the re-offer, so the bottle is converted. The
        // locked pedestal keeps its bottle the whole time.
        TestGame.tick(level, NihilRodFields.VOID_BOTTLE_CONVERSION_TICKS / 2);
        assertSame(ModItems.NIHIL_BREATH.get(), open.itemStackHandler.orElseThrow().getStackInSlot(0).m_41720_());
        assertSame(voidBottle, locked.itemStackHandler.orElseThrow().getStackInSlot(0).m_41720_());
    }
}
