/*
 * Runs the Jade statue providers without a client. The Looked and LookedBlock records act as the
 * entity or block accessor. A provider writes its server tag, and that same tag is then passed
 * back in to build a tooltip. Lines records only translation keys, so the tests assert which lines
 * appear rather than their text. Statues are made with StatueFocusSummoner, and the core post
 * world comes from CorePostTest's helpers.
 */
package com.renvivel.goeticlegacy.compat.jade;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;
import com.renvivel.goeticlegacy.common.entity.statue.core.CorePostTest;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.ITooltip;
import snownee.jade.api.ui.IElement;

/** Jade's round trip for the statue providers: server data gathered, then the client tooltip built from it. */
class StatueJadeProvidersTest {
    /**
     * The tag passed in is both what appendServerData fills and what getServerData later returns,
     * mirroring the server-to-client round trip.
     */
    record Looked(Entity entity, CompoundTag data) implements EntityAccessor {
        public Entity getEntity() { return entity; }
        public Level getLevel() { return entity.m_9236_(); }
        public CompoundTag getServerData() { return data; }
        public EntityHitResult getHitResult() { return new EntityHitResult(entity); }
    }

    /**
     * Block and state are read live from the level at pos each time. The hit result faces UP.
     */
    record LookedBlock(Level level, BlockPos pos, CompoundTag data) implements BlockAccessor {
        public Block getBlock() { return level.m_8055_(pos).m_60734_(); }
        public BlockState getBlockState() { return level.m_8055_(pos); }
        public BlockPos getPosition() { return pos; }
        public Level getLevel() { return level; }
        public CompoundTag getServerData() { return data; }
        public BlockHitResult getHitResult() { return new BlockHitResult(Vec3.m_82512_(pos), net.minecraft.core.Direction.UP, pos, false); }
    }

    /**
     * Keeps only translation keys. A component whose contents are not TranslatableContents throws
     * ClassCastException, which fails the test. Elements and removals are ignored.
     */
    static final class Lines implements ITooltip {
        final List<String> keys = new ArrayList<>();
        public void add(Component component) {
            keys.add(((TranslatableContents) component.m_214077_()).m_237508_());
        }
        public void add(IElement element) { }
        public void remove(ResourceLocation tag) { }
    }

    @Test
    void servantModeFollowsTheOwnersOrders() {
        ServerLevel level = TestGame.level();
        ServerPlayer owner = TestGame.player(level, "jade owner");
        StatueEntity statue = StatueFocusSummoner.prepareStatue(level, owner, ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                owner.m_20182_().m_82520_(2, 0, 0), 0.0F, -1, false);
        // The statue is added to the level before any provider reads it.
        level.m_7967_(statue);
        CompoundTag data = new CompoundTag();
        // A freshly placed servant reports follow.
        StatueServantModeDataProvider.INSTANCE.appendServerData(data, new Looked(statue, data));
        assertEquals("follow", data.m_128461_("Movement"));
        // Commanding the statue to its own position switches Movement to command; the same tag is
        // written over.
        statue.commandPlayer(statue.m_20183_(), owner);
        StatueServantModeDataProvider.INSTANCE.appendServerData(data, new Looked(statue, data));
        assertEquals("command", data.m_128461_("Movement"));
    }

    @Test
    void corePostAndItsGuardShowTheirState() {
        ServerLevel level = TestGame.level();
        // stockedPost builds a post whose core sits at (0, 64, 0), matching core below, and
        // returns the owner.
        ServerPlayer owner = CorePostTest.stockedPost(level);
        BlockPos core = new BlockPos(0, 64, 0);

        CompoundTag blockData = new CompoundTag();
        StatueCoreBlockProvider.INSTANCE.appendServerData(blockData, new LookedBlock(level, core, blockData));
        Lines post = new Lines();
        // The tooltip is built from blockData alone; null is passed for the plugin config.
        StatueCoreBlockProvider.INSTANCE.appendTooltip(post, new LookedBlock(level, core, blockData), null);
        assertTrue(post.keys.contains("jade.goeticlegacy.core_post.state"), "state line: " + post.keys);
        assertTrue(post.keys.contains("jade.goeticlegacy.core_post.enabled"));
        assertTrue(post.keys.contains("jade.goeticlegacy.core_post.role"));

        // An intruder plus 60 ticks gives the post time to mark a guard. The first marked statue
        // within 20 blocks of the owner is taken.
        CorePostTest.intruder(level);
        TestGame.tick(level, 60);
        StatueEntity guard = level.m_6443_(StatueEntity.class, owner.m_20191_().m_82400_(20), CoreGuards::marked).get(0);
        CompoundTag guardData = new CompoundTag();
        StatueCoreStateProvider.INSTANCE.appendServerData(guardData, new Looked(guard, guardData));
        Lines guardLines = new Lines();
        StatueCoreStateProvider.INSTANCE.appendTooltip(guardLines, new Looked(guard, guardData), null);
        // A marked guard shows exactly one line.
        assertEquals(List.of("jade.goeticlegacy.statue_core.guard"), guardLines.keys);

        CompoundTag plain = new CompoundTag();
        // The owner is a player, not a marked statue, so the tag stays empty.
        StatueCoreStateProvider.INSTANCE.appendServerData(plain, new Looked(owner, plain));
        assertTrue(plain.m_128456_(), "nothing for an unmarked entity");
    }
}
