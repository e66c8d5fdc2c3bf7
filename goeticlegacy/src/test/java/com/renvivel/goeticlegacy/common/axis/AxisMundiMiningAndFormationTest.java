/*
 * Tests four Axis Mundi upgrades by calling the same service code their mixins call, in the order
 * they call it: the deep pulverize chain, the burrowing miner, the stellar formation meteors and
 * the shared charge orb. Each test first calls field, which builds a floor, places the caster at
 * its centre holding a new staff, and fills the three shared fields. Blocks are then set up, the
 * service is called, and the results are read from the level, from spawned entities, or from the
 * last packet sent on the mod's network channel.
 */
package com.renvivel.goeticlegacy.common.axis;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.common.crafting.PulverizeRecipe;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.BurrowingSpell;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketOrbCast;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * Axis Mundi upgrades joined through mixins on Goety's spells and wand events (mixin/goety/
 * AxisPulverizeSpellMixin, AxisBurrowingSpellMixin, AxisVoidShockSpellMixin, OrbCastingEventMixin);
 * each test calls the code that mixin calls, the way it calls it.
 */
class AxisMundiMiningAndFormationTest {
    /**
     * Set by field; each test calls field first, since these stay null until then.
     */
    ServerLevel level;
    ServerPlayer caster;
    ItemStack staff;

    /**
     * Lays a 25 by 25 floor at y = 63 from -12 to 12 on x and z, puts the caster at its centre
     * holding the staff, and runs one tick.
     */
    void field() {
        level = TestGame.level();
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        caster = TestGame.player(level, "axis miner");
        caster.m_6034_(0.5, 64, 0.5);
        staff = new ItemStack(ModItems.AXIS_MUNDI.get());
        caster.m_21008_(InteractionHand.MAIN_HAND, staff);
        TestGame.tick(level, 1);
    }

    /** A block of dirt 3 wide, 3 high and 5 deep starting at z = 3, in front of the caster. */
    void dirtWall() {
        for (int x = -1; x <= 1; x++)
            for (int y = 64; y <= 66; y++)
                for (int z = 3; z <= 7; z++)
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50493_.m_49966_(), 3);
    }

    @Test
    void pulverizeDeepChainCrushesThreeLayersOfTheSameRecipeAndSneakingOnlyOne() {
        field();
        var crushable = ModBlocks.CRACKED_NIHIL_BLOCK.get();
        var other = ModBlocks.NIHIL_BLOCK.get();
        for (int x = -1; x <= 1; x++)
            for (int y = 64; y <= 66; y++)
                for (int z = 3; z <= 7; z++)
                    level.m_7731_(new BlockPos(x, y, z), crushable.m_49966_(), 3);
        // One block in the second layer uses the other recipe, to show the chain only crushes
        // blocks of the hit block's recipe.
        level.m_7731_(new BlockPos(1, 66, 4), other.m_49966_(), 3);
        // Two recipes that turn their block into air, loaded into the level's recipe manager so
        // the service can look them up.
        level.m_7465_().m_44024_(List.of(
                new PulverizeRecipe(new ResourceLocation("goety", "pulverize/cracked"), Ingredient.m_43929_(crushable),
                        Blocks.f_50016_, new ItemStack(Items.f_151049_)),
                new PulverizeRecipe(new ResourceLocation("goety", "pulverize/whole"), Ingredient.m_43929_(other),
                        Blocks.f_50016_, new ItemStack(Items.f_151049_))));

        // As AxisPulverizeSpellMixin does for the block the spell hit: the wall's face at z = 3.
        AxisPulverizeService.cast(level, caster, new BlockPos(0, 65, 3), Direction.NORTH);
        // Layers z = 3, 4 and 5 are crushed; checking the corner column shows more than the hit
        // block went.
        for (int z = 3; z <= 5; z++) {
            assertTrue(level.m_8055_(new BlockPos(-1, 64, z)).m_60795_(), "layer " + z + " crushed");
        }
        assertTrue(level.m_8055_(new BlockPos(1, 66, 4)).m_60713_(other), "another recipe's block stays");
        // z = 6 is the fourth layer, so it must still stand.
        assertTrue(level.m_8055_(new BlockPos(0, 65, 6)).m_60713_(crushable), "no deeper than three layers");

        // The pose and the shift-key state are both set, so the service sees the caster as
        // sneaking whichever one it checks.
        caster.m_20124_(Pose.CROUCHING);
        caster.m_20260_(true);
        // Hit at z = 6, the fourth layer that was left standing; sneaking should crush only this
        // one block.
        AxisPulverizeService.cast(level, caster, new BlockPos(0, 65, 6), Direction.NORTH);
        assertTrue(level.m_8055_(new BlockPos(0, 65, 6)).m_60795_());
        assertTrue(level.m_8055_(new BlockPos(0, 64, 6)).m_60713_(crushable), "sneaking crushes the one block");
        assertTrue(level.m_8055_(new BlockPos(0, 65, 7)).m_60713_(crushable));
    }

    @Test
    void burrowingMinerTunnelsTheAimedFaceWhileTheStaffIsHeldInUse() {
        field();
        dirtWall();
        BurrowingSpell spell = new BurrowingSpell();
        SpellStat stats = new SpellStat(0, 1, 16, 0.0, 0, 0.0F);
        // The staff is put in use first, since the miner only tunnels while it is held in use.
        caster.m_6672_(InteractionHand.MAIN_HAND);
        // As AxisBurrowingSpellMixin does: begin after startSpell, one runtime tick per SpellResult.
        AxisBurrowingRuntime.begin(caster);
        // Up to 80 ticks, stopping early once the aimed block at the centre of the face at z = 3
        // is air.
        for (int t = 0; t < 80 && !level.m_8055_(new BlockPos(0, 65, 3)).m_60795_(); t++) {
            AxisBurrowingRuntime.tick(level, spell, caster, staff, stats);
            TestGame.tick(level, 1);
        }
        for (int x = -1; x <= 1; x++)
            for (int y = 64; y <= 66; y++)
                assertTrue(level.m_8055_(new BlockPos(x, y, 3)).m_60795_(), "the whole 3x3 face at " + x + "," + y);
        // z = 7 is the back of the 5-deep wall, so the tunnel must not reach it.
        assertTrue(level.m_8055_(new BlockPos(0, 65, 7)).m_60713_(Blocks.f_50493_), "the far end still stands");
        // end closes what begin opened for this caster.
        AxisBurrowingRuntime.end(level, caster);
    }

    @Test
    void stellarFormationLaunchesOneMeteorPerSlotThatStrikesTheTarget() {
        field();
        LivingEntity foe = EntityType.f_20497_.m_20615_(level);
        foe.m_6034_(0.5, 64, 10.5);
        level.m_7967_(foe);
        int launched = 0;
        // As AxisVoidShockSpellMixin#useSpell does on each tick of a 110-tick formation cast.
        for (int castTime = 1; castTime <= 110; castTime++) {
            int slot = AxisStellarFormation.slotForCastTime(castTime);
            // A negative slot means no meteor is due on this cast tick.
            if (slot < 0) continue;
            Vec3 anchor = AxisStellarFormation.anchor(caster.m_20182_(), caster.m_20206_(), caster.m_146908_(), slot);
            // Aimed from the slot's anchor at the centre of the foe's bounding box.
            Vec3 direction = foe.m_20191_().m_82399_().m_82546_(anchor);
            // A negative return means no meteor was launched, so it is not counted.
            if (AxisMeteorFall.launch(level, caster, anchor, direction, foe, 0, 0.0, 40) >= 0) launched++;
        }
        // Shots at ticks 30, 38, and so on up to 110: (110 - 30) / 8 + 1 = 11.
        assertEquals(11, launched, "first shot at tick 30, then one every 8 ticks");
        assertEquals(11, level.m_6443_(MeteorEntity.class, caster.m_20191_().m_82400_(16), m -> m.m_19749_() == caster).size());
        // 40 ticks give the meteors time to reach the foe and hurt it.
        TestGame.tick(level, 40);
        assertTrue(foe.m_21223_() < foe.m_21233_());
    }

    @Test
    void chargeOrbIsSharedWhileTheStaffChargesAndEndsWhenTheCastStops() {
        field();
        // The meteor focus goes in the staff's slot 0, where the orb's packet takes its focus
        // from.
        SoulUsingItemHandler.get(staff).setStackInSlot(0, new ItemStack(ModItems.METEOR_FOCUS.get()));
        var spell = ((com.Polarice3.Goety.api.items.magic.IFocus) ModItems.METEOR_FOCUS.get()).getSpell();
        // As OrbCastingEventMixin does when Goety's casting event lets the spell through, then when it stops.
        AxisOrbCasting.observe(caster, staff, spell, 0);
        PacketOrbCast charging = TestGame.lastSent(ModNetwork.INSTANCE, PacketOrbCast.class);
        assertNotNull(charging);
        assertEquals(caster.m_20148_(), charging.owner());
        assertEquals(ForgeRegistries.ITEMS.getKey(ModItems.METEOR_FOCUS.get()), charging.focus());
        assertEquals(PacketOrbCast.CHARGE, charging.phase());
        assertTrue(charging.valid());

        AxisOrbCasting.stop(caster);
        PacketOrbCast stopped = TestGame.lastSent(ModNetwork.INSTANCE, PacketOrbCast.class);
        // The stop packet reuses the charge packet's session, so a client can match the drain to
        // the orb it began.
        assertEquals(charging.session(), stopped.session());
        assertEquals(PacketOrbCast.DRAIN, stopped.phase());
    }
}
