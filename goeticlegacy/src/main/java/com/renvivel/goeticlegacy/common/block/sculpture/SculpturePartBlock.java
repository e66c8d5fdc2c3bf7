/*
 * Fills the cells around a sculpture's anchor block with invisible parts that each encode their
 * offset from the anchor in three state properties, so finding the anchor is pure arithmetic on
 * the part's own position and state. Collision is borrowed from the anchor's SculptureBlock cell
 * map, and a player breaking a part breaks the anchor. Removing a part schedules a tick on the
 * anchor, and a part whose loaded anchor is no longer a sculpture deletes itself on tick.
 */
package com.renvivel.goeticlegacy.common.block.sculpture;

import com.renvivel.goeticlegacy.registries.SculptureBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Invisible occupant of a sculpture's cells around its anchor block. */
public final class SculpturePartBlock extends Block {
  /**
   * X and Z hold the horizontal offset plus 2, mapping -2..2 to 0..4; Y holds the height above the
   * anchor directly.
   */
  public static final IntegerProperty X = IntegerProperty.m_61631_("x", 0, 4);
  public static final IntegerProperty Y = IntegerProperty.m_61631_("y", 0, 15);
  public static final IntegerProperty Z = IntegerProperty.m_61631_("z", 0, 4);

  public SculpturePartBlock() {
    super(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_).m_60913_(3.5F, 9.0F).m_60955_()
        .m_222994_().m_60977_());
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
    b.m_61104_(X, Y, Z);
  }

  /**
   * E.g. offset (-1, 3, 2) gives x=1, y=3, z=4; an offset outside those ranges makes setting the
   * value throw.
   */
  public static BlockState at(BlockPos offset) {
    return SculptureBlocks.PART.get().m_49966_()
        .m_61124_(X, offset.m_123341_() + 2).m_61124_(Y, offset.m_123342_())
        .m_61124_(Z, offset.m_123343_() + 2);
  }

  /**
   * E.g. a part at (10, 65, 7) with x=3, y=1, z=0 has its anchor at (9, 64, 9).
   */
  public static BlockPos anchor(BlockPos pos, BlockState state) {
    return pos.m_7918_(2 - state.m_61143_(X), -state.m_61143_(Y), 2 - state.m_61143_(Z));
  }

  @Override
  public RenderShape m_7514_(BlockState state) {
    return RenderShape.INVISIBLE;
  }

  @Override
  public PushReaction getPistonPushReaction(BlockState state) {
    // Moving a part would leave its stored offset pointing at the wrong anchor.
    return PushReaction.BLOCK;
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
      CollisionContext context) {
    // The cell map is keyed by the raw offset pos minus root, not by the shifted property values;
    // a missing key or a non-sculpture anchor gives an empty shape.
    BlockPos root = anchor(pos, state);
    BlockState anchor = level.m_8055_(root);
    return anchor.m_60734_() instanceof SculptureBlock sculpture
        ? sculpture.cells(anchor).getOrDefault(pos.m_121996_(root), Shapes.m_83040_())
        : Shapes.m_83040_();
  }

  @Override
  public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
    return Shapes.m_83040_();
  }

  @Override
  public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level,
      BlockPos pos, Player player) {
    BlockState anchor = level.m_8055_(anchor(pos, state));
    return anchor.m_60734_() instanceof SculptureBlock ? new ItemStack(anchor.m_60734_())
        : ItemStack.f_41583_;
  }

  @Override
  public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    // Only the server breaks the anchor, dropping items unless the player is in creative mode.
    if (!level.f_46443_) {
      BlockPos root = anchor(pos, state);
      if (level.m_8055_(root).m_60734_() instanceof SculptureBlock)
        level.m_46953_(root, !player.m_7500_(), player);
    }
    super.m_5707_(level, pos, state, player);
  }

  @Override
  public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement,
      boolean moved) {
    // State changes within this same block are ignored; only a real replacement or removal
    // schedules a tick for the anchor's sculpture one tick later.
    if (!state.m_60713_(replacement.m_60734_()) && !level.f_46443_) {
      BlockPos root = anchor(pos, state);
      BlockState anchor = level.m_8055_(root);
      if (anchor.m_60734_() instanceof SculptureBlock sculpture)
        level.m_186460_(root, sculpture, 1);
    }
    super.m_6810_(state, level, pos, replacement, moved);
  }

  @Override
  public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    // Requiring the anchor's chunk to be loaded keeps an unloaded anchor from being taken for a
    // missing one.
    BlockPos root = anchor(pos, state);
    if (level.m_46805_(root) && !(level.m_8055_(root).m_60734_() instanceof SculptureBlock))
      level.m_7471_(pos, false);
  }

  @Override
  public BlockState m_6843_(BlockState state, Rotation rotation) {
    // E.g. x=4, z=2 (offset 2, 0) under clockwise 90 becomes offset (0, 2), stored as x=2, z=4; Y
    // is unchanged.
    BlockPos offset = new BlockPos(state.m_61143_(X) - 2, 0, state.m_61143_(Z) - 2)
        .m_7954_(rotation);
    return state.m_61124_(X, offset.m_123341_() + 2).m_61124_(Z, offset.m_123343_() + 2);
  }

  @Override
  public BlockState m_6943_(BlockState state, Mirror mirror) {
    // E.g. z=1 becomes 3 under LEFT_RIGHT; other mirrors return the state unchanged.
    return mirror == Mirror.LEFT_RIGHT ? state.m_61124_(Z, 4 - state.m_61143_(Z))
        : mirror == Mirror.FRONT_BACK ? state.m_61124_(X, 4 - state.m_61143_(X)) : state;
  }
}
