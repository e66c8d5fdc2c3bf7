/*
 * Covers what a player does with statue servants. A Goety order focus in a dark wand selects a
 * servant by left click, and a block order then sends it walking. An archer servant shoots a foe
 * while the owner's client records sounds. A decorative material restyles a servant, and a
 * crouching owner dismisses it. A player's earth spirit wakes a placed statue block into an owned
 * servant. floorLevel, owner and guard give each test the same floor, an owner at the origin and a
 * spearman servant three blocks east. Orders only take effect as server ticks run.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.common.items.magic.OrderFocus;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.HeardSounds;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Statue servants as their owner handles them: wand orders (carried out under server ticks), skins, dismissal, awakening by a spirit. */
class StatueServantTest {
    /**
     * Lays a 33 by 33 stone floor at y 63, from -16 to 16 on both x and z.
     */
    static ServerLevel floorLevel() {
        ServerLevel level = TestGame.level();
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        return level;
    }

    static ServerPlayer owner(ServerLevel level) {
        ServerPlayer player = TestGame.player(level, "owner");
        player.m_6034_(0.5, 64, 0.5);
        return player;
    }

    static StatueEntity guard(ServerLevel level, ServerPlayer player) {
        return StatueFocusSummoner.statue(level, player, ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                new Vec3(3.5, 64, 0.5), 0.0F).orElseThrow();
    }

    @Test
    void orderFocusSelectsStatueThenWandSendsItToBlock() {
        ServerLevel level = floorLevel();
        ServerPlayer player = owner(level);
        StatueEntity statue = guard(level, player);
        ItemStack wand = new ItemStack(ModItems.DARK_WAND.get());
        // The order focus goes into the wand's first slot, where IWand.getFocus reads it back
        // after the left click.
        SoulUsingItemHandler.get(wand).setStackInSlot(0, new ItemStack(new OrderFocus(null)));
        player.m_21008_(InteractionHand.MAIN_HAND, wand);

        StatueWandControl.left(wand, player, statue, false);
        // The focus must list exactly the one clicked statue.
        assertEquals(List.of(statue), OrderFocus.getServants(IWand.getFocus(wand)));

        BlockPos target = new BlockPos(6, 63, 6);
        // The click hits the centre of the target block's top face, like a click on the floor.
        boolean ordered = StatueWandControl.blockOrder(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(target), Direction.UP, target, false)), false);
        assertTrue(ordered);
        // The recorded command position is the block above the clicked one: (6, 64, 6) for a click
        // on (6, 63, 6).
        assertEquals(target.m_7494_(), statue.getCommandPos(), "sent to the free block above the clicked floor");
        TestGame.tick(level, 150);
        // 2.25 is a squared distance, so after 150 ticks the statue must be within 1.5 blocks of
        // that block's centre.
        assertTrue(statue.m_20182_().m_82557_(Vec3.m_82539_(target.m_7494_())) < 2.25, "it walks there: " + statue.m_20182_());
    }

    /** The archer shoots a foe; its owner's client beside it hears the shot. */
    @Test
    void archerServantShootsAFoeWithItsGeomancyArrows() {
        ServerLevel level = floorLevel();
        ServerPlayer player = owner(level);
        // The owner is made the client's local player before the archer is summoned and the sounds
        // are recorded.
        TestGame.localPlayer("owner");
        StatueFocusSummoner.statue(level, player, ModEntities.STATUE_ARCHER_SERVANT.get(), new Vec3(3.5, 64, 0.5), 0.0F).orElseThrow();
        LivingEntity foe = EntityType.f_20497_.m_20615_(level);
        // The foe stands 12 blocks along z from the archer.
        foe.m_6034_(3.5, 64, 12.5);
        level.m_7967_(foe);
        try (HeardSounds heard = HeardSounds.listen()) {
            TestGame.withClient(() -> {
                // The loop stops as soon as the foe has lost any health, or after 300 ticks.
                for (int t = 0; t < 300 && foe.m_21223_() >= foe.m_21233_(); t++) TestGame.tick(level, 1);
            });
            assertTrue(foe.m_21223_() < foe.m_21233_());
            assertTrue(heard.ids().contains(net.minecraft.sounds.SoundEvents.f_12382_.m_11660_()), "the shot is heard on his client");
        }
    }

    @Test
    void ownerRestylesStatueWithMaterialOnce() {
        ServerLevel level = floorLevel();
        ServerPlayer player = owner(level);
        StatueEntity statue = guard(level, player);
        // Mod data is loaded before the material item is looked up and used.
        TestGame.loadModData(level.m_7654_());
        Item material = ForgeRegistries.ITEMS.getValue(new ResourceLocation("goeticlegacy", "amethyst_infused_crypt_tuff_bricks"));
        // Two items let a spent one be told from an unspent one. The count goes from 2 to 1 on the
        // restyle and must stay at 1 when the same skin is applied again.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(material, 2));

        assertTrue(statue.m_6096_(player, InteractionHand.MAIN_HAND).m_19077_());
        assertEquals(StatueSkin.CRYPT, statue.skin());
        assertEquals(1, player.m_21205_().m_41613_());
        statue.m_6096_(player, InteractionHand.MAIN_HAND);
        assertEquals(1, player.m_21205_().m_41613_(), "the same skin again costs nothing");

        ServerPlayer stranger = TestGame.player(level, "stranger");
        stranger.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(material));
        // The stranger goes straight through StatueSkinInteraction.use and must be refused.
        assertFalse(StatueSkinInteraction.use(statue, stranger, InteractionHand.MAIN_HAND).m_19077_());
    }

    @Test
    void sneakingOwnerDismissesStatueStrangerCannot() {
        ServerLevel level = floorLevel();
        ServerPlayer player = owner(level);
        StatueEntity statue = guard(level, player);
        ServerPlayer stranger = TestGame.player(level, "stranger");
        // The stranger's click is tried first, so the servant cannot already be dismissing when
        // his click is refused.
        stranger.m_20124_(net.minecraft.world.entity.Pose.CROUCHING);
        assertFalse(StatueWandControl.click(stranger, statue, 0));
        player.m_20124_(net.minecraft.world.entity.Pose.CROUCHING);
        assertTrue(StatueWandControl.click(player, statue, 0));
        assertTrue(statue.isDismissing());
    }

    @Test
    void playerSpiritTouchingPlacedStatueAwakensOwnedServant() {
        ServerLevel level = floorLevel();
        ServerPlayer player = owner(level);
        BlockPos base = new BlockPos(4, 64, 0);
        // A spearman statue block facing north is placed at (4, 64, 0). Its placement hook is then
        // called with the owner as placer, after which the block above must also be a statue
        // block.
        var state = ModBlocks.STATUE_SPEARMAN.get().m_49966_().m_61124_(StatueBlock.FACING, Direction.NORTH);
        level.m_7731_(base, state, 3);
        ModBlocks.STATUE_SPEARMAN.get().m_6402_(level, base, state, player, ItemStack.f_41583_);
        assertTrue(level.m_8055_(base.m_7494_()).m_60734_() instanceof StatueBlock);

        // The spirit spawns at x 3.2 and y 64.6, beside the placed statue at x 4, with the 0 and
        // false arguments as given.
        EarthSpiritEntity spirit = EarthSpiritEntity.spawnForPlayer(level, player, new Vec3(3.2, 64.6, 0.5), 0, false);
        assertNotNull(spirit);
        TestGame.tick(level, 60);

        // After 60 ticks the lower block must no longer be a statue block. Exactly one spearman
        // servant, owned by the player, must be found within 16 blocks.
        assertFalse(level.m_8055_(base).m_60734_() instanceof StatueBlock, "the statue block came to life");
        List<StatueSpearmanServantEntity> awake = level.m_6443_(StatueSpearmanServantEntity.class,
                player.m_20191_().m_82400_(16), s -> true);
        assertEquals(1, awake.size());
        assertSame(player, awake.get(0).getTrueOwner());
    }
}
