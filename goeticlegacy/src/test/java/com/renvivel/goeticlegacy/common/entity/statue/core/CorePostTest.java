package com.renvivel.goeticlegacy.common.entity.statue.core;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.items.magic.ITotem;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A statue core post: the owner builds it, stocks it with souls, and it raises a guard at a monster. */
class CorePostTest {
    /** Goety's totem of souls, as the core reads it (an ITotem item). */
    static final class Totem extends Item implements ITotem {
        Totem() {
            super(new Item.Properties().m_41487_(1));
        }
    }

    static final Totem TOTEM = new Totem();

    static {
        TestGame.start();
        net.minecraft.core.registries.BuiltInRegistries.f_257033_.register(
                new net.minecraft.resources.ResourceLocation("goety", "totem_of_souls"), TOTEM);
    }

    @Test
    void stockedPostRaisesMarkedGuardAgainstMonster() {
        ServerLevel level = TestGame.level();
        for (int x = -20; x <= 20; x++)
            for (int z = -20; z <= 20; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer owner = TestGame.player(level, "keeper");
        owner.m_6034_(2.5, 64, 2.5);
        TestGame.tick(level, 1);

        BlockPos corePos = new BlockPos(0, 64, 0);
        var coreState = ModBlocks.STATUE_CORE.get().m_49966_();
        level.m_7731_(corePos, coreState, 3);
        ModBlocks.STATUE_CORE.get().m_6402_(level, corePos, coreState, owner, ItemStack.f_41583_);
        var stoneState = ModBlocks.STATUE_SPEARMAN.get().m_49966_().m_61124_(StatueBlock.FACING, Direction.NORTH);
        level.m_7731_(corePos.m_7494_(), stoneState, 3);
        ModBlocks.STATUE_SPEARMAN.get().m_6402_(level, corePos.m_7494_(), stoneState, owner, ItemStack.f_41583_);

        ItemStack totem = new ItemStack(TOTEM);
        ITotem.setSoulsAmount(totem, 10_000);
        owner.m_21008_(InteractionHand.MAIN_HAND, totem);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(corePos), Direction.UP, corePos, false);
        assertTrue(ModBlocks.STATUE_CORE.get().m_6227_(coreState, level, corePos, owner, InteractionHand.MAIN_HAND, hit).m_19077_(), "souls stocked");
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        StatueCoreBlockEntity core = (StatueCoreBlockEntity) level.m_7702_(corePos);
        if (!core.enabled()) ModBlocks.STATUE_CORE.get().m_6227_(coreState, level, corePos, owner, InteractionHand.MAIN_HAND, hit);
        assertTrue(core.enabled());
        TestGame.tick(level, 40);
        assertTrue(level.m_6443_(StatueEntity.class, owner.m_20191_().m_82400_(20), CoreGuards::marked).isEmpty(),
                "no guard without a monster");

        WitherSkeleton zombie = EntityType.f_20497_.m_20615_(level);
        zombie.m_6034_(6.5, 64, 0.5);
        level.m_7967_(zombie);
        TestGame.tick(level, 60);

        List<StatueEntity> guards = level.m_6443_(StatueEntity.class, owner.m_20191_().m_82400_(20), CoreGuards::marked);
        assertEquals(1, guards.size(), "the post woke one guard");
        assertSame(owner, guards.get(0).getTrueOwner());
    }
}
