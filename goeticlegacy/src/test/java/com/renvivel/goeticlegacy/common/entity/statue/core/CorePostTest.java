/*
 * Runs a statue core post end to end on a test server. stockedPost lays a floor, sets a core at
 * CORE with a spearman statue on it for an owner, stocks the core from a totem holding 10,000
 * souls, and makes sure the post ends up enabled. The tests then add a monster, toggle, dig or
 * place the post again, and check guards, phases, drops and poses. Guards are found with the
 * CoreGuards::marked filter in a box around the owner. Placing a core item goes through placeCore,
 * which calls the mixin's wrap on ForgeHooks by reflection.
 */
package com.renvivel.goeticlegacy.common.entity.statue.core;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.items.magic.ITotem;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Method;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import org.junit.jupiter.api.Test;

/** A statue core post: the owner builds it, stocks it with souls, and it raises a guard at a monster. */
public class CorePostTest {
    /** Goety's totem of souls, as the core reads it (an ITotem item). */
    static final class Totem extends Item implements ITotem {
        Totem() {
            super(new Item.Properties().m_41487_(1));
        }
    }

    /**
     * One shared instance, registered once in the static block below, so every totem stack the
     * tests make refers to the same registered item.
     */
    static final Totem TOTEM = new Totem();

    static {
        // The game is started before the registry write, and both run once when the class loads,
        // ahead of any test here and ahead of stockedPost when another class calls it (it is
        // public).
        TestGame.start();
        net.minecraft.core.registries.BuiltInRegistries.f_257033_.register(
                new net.minecraft.resources.ResourceLocation("goety", "totem_of_souls"), TOTEM);
    }

    /** A built, stocked and enabled post: a spearman statue on a core at (0, 64, 0), its owner beside it. */
    public static ServerPlayer stockedPost(ServerLevel level) {
        // Lays a 41 by 41 layer at y 63, with x and z from -20 to 20, under the post at y 64, so
        // the core, the owner and the intruder at x 6.5 all stand on it.
        for (int x = -20; x <= 20; x++)
            for (int z = -20; z <= 20; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer owner = TestGame.player(level, "keeper");
        // The owner stands at (2.5, 64, 2.5), close to the core at (0, 64, 0) and clear of the
        // statue column above it.
        owner.m_6034_(2.5, 64, 2.5);
        TestGame.tick(level, 1);

        // Each block is set in the level first, then its m_6402_ hook runs with the owner and an
        // empty stack, so the core and the statue are tied to this player.
        var coreState = ModBlocks.STATUE_CORE.get().m_49966_();
        level.m_7731_(CORE, coreState, 3);
        ModBlocks.STATUE_CORE.get().m_6402_(level, CORE, coreState, owner, ItemStack.f_41583_);
        var stoneState = ModBlocks.STATUE_SPEARMAN.get().m_49966_().m_61124_(StatueBlock.FACING, Direction.NORTH);
        level.m_7731_(CORE.m_7494_(), stoneState, 3);
        ModBlocks.STATUE_SPEARMAN.get().m_6402_(level, CORE.m_7494_(), stoneState, owner, ItemStack.f_41583_);

        ItemStack totem = new ItemStack(TOTEM);
        // The portable-item test later reads back exactly this 10,000 from the core's record.
        ITotem.setSoulsAmount(totem, 10_000);
        owner.m_21008_(InteractionHand.MAIN_HAND, totem);
        // The use with the totem in hand must succeed. The hand is then emptied, because an
        // empty-hand use toggles the post, as disabledPostStaysDormant shows.
        assertTrue(useCore(level, owner).m_19077_(), "souls stocked");
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        StatueCoreBlockEntity core = (StatueCoreBlockEntity) level.m_7702_(CORE);
        // The stocking use may or may not leave the post enabled, so a second empty-hand use
        // toggles it on only when it is still off. The assertion then pins the enabled state
        // either way.
        if (!core.enabled()) useCore(level, owner);
        assertTrue(core.enabled());
        // Forty ticks let the post settle before callers add a monster, dig it or use it again.
        TestGame.tick(level, 40);
        return owner;
    }

    /**
     * The statue stands one block above at (0, 65, 0), and the floor is one block below.
     */
    static final BlockPos CORE = new BlockPos(0, 64, 0);

    static net.minecraft.world.InteractionResult useCore(ServerLevel level, ServerPlayer player) {
        return TestGame.use(player, CORE);
    }

    /** A monster stepping up to the post. */
    public static WitherSkeleton intruder(ServerLevel level) {
        // The monster is put at x 6.5, z 0.5: six blocks from the core column, on the floor and
        // well inside the 20-block search box the tests use.
        WitherSkeleton monster = EntityType.f_20497_.m_20615_(level);
        monster.m_6034_(6.5, 64, 0.5);
        level.m_7967_(monster);
        return monster;
    }

    @Test
    void stockedPostRaisesMarkedGuardAgainstMonster() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = stockedPost(level);
        // Before any monster arrives, no marked guard exists near the owner; the statue stays a
        // block.
        assertTrue(level.m_6443_(StatueEntity.class, owner.m_20191_().m_82400_(20), CoreGuards::marked).isEmpty(),
                "no guard without a monster");

        intruder(level);
        // Sixty ticks give the post time to notice the intruder and raise its guard.
        TestGame.tick(level, 60);

        List<StatueEntity> guards = level.m_6443_(StatueEntity.class, owner.m_20191_().m_82400_(20), CoreGuards::marked);
        assertEquals(1, guards.size(), "the post woke one guard");
        // The guard's true owner is the very player object that built the post, so ownership
        // passes from the core to the guard.
        assertSame(owner, guards.get(0).getTrueOwner());
    }

    @Test
    void aGuardThatFoughtOffItsPostWalksBackUpOntoItAndTurnsToStone() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = stockedPost(level);
        WitherSkeleton monster = intruder(level);
        TestGame.tick(level, 60);
        // The guard is captured now, while it is still an entity; after it turns back to stone it
        // no longer turns up in this search.
        StatueEntity guard = level.m_6443_(StatueEntity.class, owner.m_20191_().m_82400_(20), CoreGuards::marked).get(0);

        // Four hundred more ticks cover the fight, the walk back and the return to stone.
        TestGame.tick(level, 400);

        assertFalse(monster.m_6084_(), "the guard left its post and killed the monster");
        // The guard entity being removed is one half of its return; the statue block back above
        // the core is the other half.
        assertTrue(guard.m_213877_(), "the guard got home, a block up on its core");
        assertTrue(level.m_8055_(CORE.m_7494_()).m_60713_(ModBlocks.STATUE_SPEARMAN.get()), "it stands as stone again");
    }

    @Test
    void disabledPostStaysDormant() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = stockedPost(level);
        // stockedPost left the post enabled, so this empty-hand use turns it off.
        useCore(level, owner);
        assertFalse(((StatueCoreBlockEntity) level.m_7702_(CORE)).enabled(), "an empty hand toggles the post off");
        intruder(level);
        TestGame.tick(level, 60);
        assertTrue(level.m_6443_(StatueEntity.class, owner.m_20191_().m_82400_(20), CoreGuards::marked).isEmpty());
    }

    /** A post built on a server with the mod's data (its mineable/pickaxe tag), its owner a survival player holding the stack. */
    static ServerPlayer diggingOwner(ServerLevel level, ItemStack held) {
        // Mod data is loaded before the post is built, so the block tags the Javadoc names apply
        // when the tests dig.
        TestGame.loadModData(level.m_7654_());
        ServerPlayer owner = stockedPost(level);
        owner.m_21008_(InteractionHand.MAIN_HAND, held);
        return owner;
    }

    /** The core item that dropped near the owner. */
    static ItemStack droppedCore(ServerLevel level, ServerPlayer owner) {
        // Takes the first item entity within 8 of the owner whose stack is the core's item, and
        // throws if none dropped.
        return level.m_6443_(net.minecraft.world.entity.item.ItemEntity.class, owner.m_20191_().m_82400_(8),
                e -> e.m_32055_().m_150930_(ModBlocks.STATUE_CORE.get().m_5456_())).get(0).m_32055_();
    }

    /**
     * The owner's right-click on the top of the block at the position with the held core, whose use there goes
     * through StatueCorePlacementMixin's wrap of Forge's placement hook (woven into ForgeHooks by the test build),
     * the hook as the original; then the ticks past the ledger's reconcile.
     */
    @SuppressWarnings("unchecked")
    static InteractionResult placeCore(ServerLevel level, ServerPlayer owner, BlockPos ground) throws ReflectiveOperationException {
        // The wrap is looked up by name on ForgeHooks, where the test build weaves it, and made
        // accessible for the reflective call.
        Method wrap = ForgeHooks.class.getDeclaredMethod("core$afterNativePlacement", UseOnContext.class, Operation.class);
        wrap.setAccessible(true);
        // The click is aimed at the ground block with Direction.UP, so the core goes on top of it,
        // one block higher.
        UseOnContext context = new UseOnContext(owner, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false));
        // The static wrap is invoked with a null receiver. The Operation passed in stands for the
        // wrapped original and calls ForgeHooks.onPlaceItemIntoWorld with the context in args[0],
        // so the real placement still runs inside the wrap.
        InteractionResult result = (InteractionResult) wrap.invoke(null, context,
                (Operation<InteractionResult>) args -> ForgeHooks.onPlaceItemIntoWorld((UseOnContext) args[0]));
        // Forty ticks let the ledger's reconcile run before the caller checks the block.
        TestGame.tick(level, 40);
        return result;
    }

    @Test
    void brokenCoreTravelsAsAPortableItemAndKeepsItsStock() throws ReflectiveOperationException {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = diggingOwner(level, new ItemStack(Items.f_42390_));
        // Digging the core with this stack in hand lifts the statue above it as well.
        TestGame.dig(owner, CORE);
        assertTrue(level.m_8055_(CORE).m_60795_() && level.m_8055_(CORE.m_7494_()).m_60795_(), "core and statue lifted");
        ItemStack portable = droppedCore(level, owner);
        assertTrue(portable.m_41737_("BlockEntityTag").m_128441_("StatueCoreSource"), "the item carries the post");

        // The identity is parsed from the StatueCoreSource tag the dropped item carries;
        // orElseThrow fails the test if it cannot be read.
        CoreIdentity identity = CoreIdentity.read(portable.m_41737_("BlockEntityTag").m_128469_("StatueCoreSource")).orElseThrow();
        // The runtime's current record for that asset holds the phase and the soul source:
        // PORTABLE while the core is an item, DORMANT once it stands again.
        CompoundTag record = CoreRuntime.get(level.m_7654_()).current(identity.asset());
        assertEquals("PORTABLE", record.m_128461_("Phase"));
        assertEquals(10_000, ITotem.currentSouls(CoreSoulSupply.source(record)), "the stocked souls travel with it");

        // (8, 63, 8) is part of the floor, so the core lands at (8, 64, 8).
        BlockPos elsewhere = new BlockPos(8, 63, 8);
        owner.m_21008_(InteractionHand.MAIN_HAND, portable);
        assertTrue(placeCore(level, owner, elsewhere).m_19077_(), "placed again");
        assertTrue(level.m_8055_(elsewhere.m_7494_()).m_60713_(ModBlocks.STATUE_CORE.get()), "it stands after the reconcile");
        assertEquals("DORMANT", CoreRuntime.get(level.m_7654_()).current(identity.asset()).m_128461_("Phase"));

        // A hand is no right tool: the core dug bare-handed goes, and nothing drops.
        owner.m_6034_(8.5, 64, 6.5);
        TestGame.dig(owner, elsewhere.m_7494_());
        assertTrue(level.m_8055_(elsewhere.m_7494_()).m_60795_(), "the core goes");
        // The small radius keeps the check to this dig's area, away from the first dig's drop near
        // the original post.
        assertTrue(level.m_6443_(net.minecraft.world.entity.item.ItemEntity.class, owner.m_20191_().m_82400_(3),
                e -> !e.m_32055_().m_41619_()).isEmpty(), "nothing drops");
    }

    @Test
    void aCoreStockedWithoutAStatueDugAndPlacedAgainStandsAfterTheReconcile() throws ReflectiveOperationException {
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        // Only the one block under CORE is laid, and no statue is ever placed on the core.
        level.m_7731_(CORE.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer owner = TestGame.player(level, "keeper");
        owner.m_6034_(2.5, 64, 2.5);
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.STATUE_CORE.get()));
        // Using the held core item on the block below places the core at CORE.
        TestGame.use(owner, CORE.m_7495_());
        ItemStack totem = new ItemStack(TOTEM);
        ITotem.setSoulsAmount(totem, 10_000);
        owner.m_21008_(InteractionHand.MAIN_HAND, totem);
        assertTrue(useCore(level, owner).m_19077_(), "souls stocked");
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42390_));
        TestGame.dig(owner, CORE);

        // The dropped core goes back into the hand and is placed on the same block below, through
        // the mixin's wrap.
        owner.m_21008_(InteractionHand.MAIN_HAND, droppedCore(level, owner));
        assertTrue(placeCore(level, owner, CORE.m_7495_()).m_19077_(), "placed again");
        assertTrue(level.m_8055_(CORE).m_60713_(ModBlocks.STATUE_CORE.get()), "it stands after the reconcile");
    }

    @Test
    void aLiftedStatueGoesBackOnItsCoreAsDecoration() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = diggingOwner(level, ItemStack.f_41583_);
        BlockPos stone = CORE.m_7494_();
        // The pose is read after one use of the statue, and it must come back unchanged once the
        // statue is dug and set back.
        TestGame.use(owner, stone);
        int pose = ((StatueBlockEntity) level.m_7702_(stone)).pose();
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42390_));
        TestGame.dig(owner, stone);
        // The dug statue drops as the spearman statue block's item, found within 8 of the owner.
        ItemStack decoration = level.m_6443_(net.minecraft.world.entity.item.ItemEntity.class, owner.m_20191_().m_82400_(8),
                e -> e.m_32055_().m_150930_(ModBlocks.STATUE_SPEARMAN.get().m_5456_())).get(0).m_32055_();
        owner.m_21008_(InteractionHand.MAIN_HAND, decoration);

        // The statue item is used on the core itself, not on the air above it, and that use sets
        // it back at CORE's upper neighbour.
        assertTrue(TestGame.use(owner, CORE).m_19077_());
        assertTrue(level.m_8055_(stone).m_60713_(ModBlocks.STATUE_SPEARMAN.get()), "the decoration stands on the core");
        assertEquals(pose, ((StatueBlockEntity) level.m_7702_(stone)).pose(), "it keeps its pose");
    }

    @Test
    void theOwnersClientDigsTheCoreWithTheNihilPickaxeAndTheServerLiftsItInTheSameTick() {
        ServerLevel level = TestGame.level();
        diggingOwner(level, new ItemStack(ModItems.NIHIL_PICKAXE.get()));
        // The client-side player for the same name, whose level must already hold the core from
        // its login.
        var client = TestGame.localPlayer("keeper");
        assertTrue(client.m_9236_().m_8055_(CORE).m_60713_(ModBlocks.STATUE_CORE.get()), "the client was sent the core at its login");
        TestGame.lookAt(net.minecraft.world.phys.Vec3.m_82512_(CORE));
        TestGame.press(TestGame.client().f_91066_.f_92096_, true);
        // Up to 40 rounds run. Each advances the client one tick and then the server one tick
        // inside withClient, and the loop stops as soon as the client sees the core gone.
        for (int tick = 0; tick < 40 && !client.m_9236_().m_8055_(CORE).m_60795_(); tick++) {
            TestGame.clientTick();
            TestGame.withClient(() -> TestGame.tick(level, 1));
        }
        TestGame.press(TestGame.client().f_91066_.f_92096_, false);
        assertTrue(client.m_9236_().m_8055_(CORE).m_60795_(), "dug on the client");
        // The server checked once the loop stops must also show the core gone, so the server
        // lifted it no later than the tick the client's dig ended.
        assertTrue(level.m_8055_(CORE).m_60795_(), "and on the server as the client's dig ends");
    }
}
