/*
 * Implements a two-high statue block whose lower half holds the StatueBlockEntity and whose upper
 * half resolves every entity lookup to the block below it. Placement writes both halves and
 * records the placing player as owner. The owner can then restyle the statue by interacting with
 * it, and a Forge right-click handler lets that owner's accepted items reach the block even while
 * sneaking. Shapes depend on the role: cavalry statues return oversized horse silhouettes unless
 * the block entity reports a core-marked stone that has lost its horse. Drops, breaking and
 * survival all consult CoreRuntime first, so protected stones go through the core services instead
 * of normal removal.
 */
package com.renvivel.goeticlegacy.common.block;

import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueDecoration;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSkin;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreHandles;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreLedger;
import com.renvivel.goeticlegacy.common.entity.statue.core.CorePostService;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreRuntime;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Two-block statue shared by every role; the role is fixed per registered block. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class StatueBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * DORMANT is registered in the state definition and forced back to false on placement; no
     * other code here reads it.
     */
    public static final BooleanProperty DORMANT = BooleanProperty.m_61465_("dormant");
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    /**
     * Fixed per instance; only CAVALRY changes the shapes, and every other role falls back to the
     * inherited ones.
     */
    private final StatueRole role;

    public StatueBlock(StatueRole role) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50080_)
                .m_60913_(30.0F, 1200.0F)
                .m_60988_()
                .m_60955_()
                .m_60999_()
                .m_222994_()
                .m_278166_(PushReaction.BLOCK));
        this.role = role;
        // The default state is the lower half, facing north, not dormant; placement later writes
        // the upper half as a separate state.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(DORMANT, false)
                .m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    public StatueRole role() {
        return role;
    }

    // Cavalry silhouettes per facing axis; the horse reaches beyond the block bounds.
    private static final VoxelShape CAVALRY_LOWER_Z = Shapes.m_83110_(
            Block.m_49796_(0.0D, 0.0D, -12.0D, 16.0D, 16.0D, 28.0D),
            Block.m_49796_(-4.0D, 0.0D, 0.0D, 20.0D, 16.0D, 16.0D));
    /**
     * Worked span: the lower Z shape runs from -12 to 28 along Z and from -4 to 20 along X, so it
     * pokes past both faces of the 0..16 cell. The upper shape is that same footprint plus a
     * column from 16 to 32 in height.
     */
    private static final VoxelShape CAVALRY_UPPER_Z = Shapes.m_83110_(CAVALRY_LOWER_Z,
            Block.m_49796_(0.0D, 16.0D, 0.0D, 16.0D, 32.0D, 16.0D));
    /**
     * The X variants swap the two horizontal axes of the Z boxes, for facings on the X axis.
     */
    private static final VoxelShape CAVALRY_LOWER_X = Shapes.m_83110_(
            Block.m_49796_(-12.0D, 0.0D, 0.0D, 28.0D, 16.0D, 16.0D),
            Block.m_49796_(0.0D, 0.0D, -4.0D, 16.0D, 16.0D, 20.0D));
    private static final VoxelShape CAVALRY_UPPER_X = Shapes.m_83110_(CAVALRY_LOWER_X,
            Block.m_49796_(0.0D, 16.0D, 0.0D, 16.0D, 32.0D, 16.0D));
    // Wider selection outlines for the upper half, stretched along the facing axis.
    private static final VoxelShape CAVALRY_PICK_UPPER_Z = Shapes.m_83110_(CAVALRY_UPPER_Z,
            Block.m_49796_(0.0D, 0.0D, -16.0D, 16.0D, 20.0D, 32.0D));
    /**
     * The pick boxes add a 20-high slab reaching 16 past each end along the facing axis, so the
     * upper outline covers more than the upper collision shape does.
     */
    private static final VoxelShape CAVALRY_PICK_UPPER_X = Shapes.m_83110_(CAVALRY_UPPER_X,
            Block.m_49796_(-16.0D, 0.0D, 0.0D, 32.0D, 20.0D, 16.0D));

    /**
     * Non-cavalry roles defer to the parent. For cavalry, the upper half gets the widened pick
     * shape, while the lower half reuses its collision silhouette.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (role != StatueRole.CAVALRY) {
            return super.m_5940_(state, level, pos, context);
        }
        // While the cavalry walks, each half reports a plain full block.
        if (walking(state, level, pos)) return Shapes.m_83144_();
        boolean upper = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
        return state.m_61143_(FACING).m_122434_() == Direction.Axis.Z
                ? (upper ? CAVALRY_PICK_UPPER_Z : CAVALRY_LOWER_Z)
                : (upper ? CAVALRY_PICK_UPPER_X : CAVALRY_LOWER_X);
    }

    /**
     * Same dispatch as the method above, including the walking short-circuit, but without the
     * widened pick boxes, so both halves collide with the plain horse silhouette.
     */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (role != StatueRole.CAVALRY) {
            return super.m_5939_(state, level, pos, context);
        }
        if (walking(state, level, pos)) return Shapes.m_83144_();
        boolean upper = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
        return state.m_61143_(FACING).m_122434_() == Direction.Axis.Z
                ? (upper ? CAVALRY_UPPER_Z : CAVALRY_LOWER_Z)
                : (upper ? CAVALRY_UPPER_X : CAVALRY_LOWER_X);
    }

    // The upper half carries no block entity, so the state is read from the lower half.
    private static boolean walking(BlockState state, BlockGetter level, BlockPos pos) {
        // Example: for an upper half at y=65, the block entity is looked up at y=64.
        BlockPos anchor = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        // Both flags must hold. A missing block entity, or a core-marked one whose horse is not
        // lost, keeps the horse silhouette.
        return level.m_7702_(anchor) instanceof StatueBlockEntity statue
                && statue.coreMarked() && statue.horseLost();
    }

    /** The cavalry collision shape for the given half and facing. */
    public VoxelShape mountedCollision(BlockState state) {
        // Unlike the shape overrides, it ignores the role and the walking state, so callers get a
        // horse silhouette even for non-cavalry blocks.
        boolean upper = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
        return state.m_61143_(FACING).m_122434_() == Direction.Axis.Z
                ? (upper ? CAVALRY_UPPER_Z : CAVALRY_LOWER_Z)
                : (upper ? CAVALRY_UPPER_X : CAVALRY_LOWER_X);
    }

    /**
     * Forces block use for the owner holding an accepted item, even while sneaking.
     */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        BlockState state = event.getLevel().m_8055_(event.getPos());
        // The handler runs for right-clicks on any block, so non-statue states exit here before
        // any half or entity lookup.
        if (!(state.m_60734_() instanceof StatueBlock)) return;
        BlockPos anchor =
                state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? event.getPos().m_7495_() : event.getPos();
        if (!(event.getLevel().m_7702_(anchor) instanceof StatueBlockEntity statue)) return;
        // A statue with no recorded owner fails this equals check and keeps default handling.
        if (!event.getEntity().m_20148_().equals(statue.owner())) return;
        if (!StatueDecoration.accepts(event.getEntity(), event.getHand())) return;
        // Only the block-use result is overridden; the item-use result stays as the event had it.
        event.setUseBlock(Event.Result.ALLOW);
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half gets a block entity, which is why every lookup in this class first
        // moves an upper half to the position below.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? new StatueBlockEntity(pos, state) : null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Facing comes from the placement state; DORMANT is reset so a freshly placed statue
        // starts with it false.
        state = state.m_61124_(DORMANT, false);
        // Rewrite the lower half, add the upper half if there is room, then record the owner.
        level.m_7731_(pos, state, 18);
        BlockPos upperPos = pos.m_7494_();
        // If the space above fails this check, the statue stays a lone lower half. The
        // neighbour-update rule below turns that half into air when the block above it changes.
        if (level.m_8055_(upperPos).m_247087_()) {
            level.m_7731_(upperPos, state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        }
        // Non-player placers leave the owner unset, and every owner-only path later returns PASS
        // for such a statue.
        if (placer instanceof Player player && level.m_7702_(pos) instanceof StatueBlockEntity statue) {
            statue.setOwner(player.m_20148_());
            level.m_7260_(pos, state, state, 3);
        }
    }

    // Owner-only appearance editing: sneaking toggles the glow, a skin material changes the
    // skin (consuming one outside creative), anything else cycles the pose.
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Items rejected by StatueDecoration, a missing block entity and any non-owner all return
        // PASS, so normal item use continues.
        if (!StatueDecoration.accepts(player, hand)) return InteractionResult.PASS;
        BlockPos anchor = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        if (!(level.m_7702_(anchor) instanceof StatueBlockEntity statue)) return InteractionResult.PASS;
        if (statue.owner() == null || !statue.owner().equals(player.m_20148_())) return InteractionResult.PASS;
        // Protected stones route appearance changes through the core instead of the tile.
        if (level instanceof ServerLevel serverLevel && CoreRuntime.protectedStone(serverLevel, anchor)) {
            // Only a server level reaches this branch. On the client the method falls through and
            // returns the client-side success at the end without touching the tile.
            return CorePostService.appearance(serverLevel, anchor, player, hand)
                    ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        // Sneaking forces dyed to null, so a sneak always toggles the glow even with a skin
        // material in hand.
        StatueSkin dyed = player.m_6144_() ? null : StatueSkin.fromMaterial(player.m_21120_(hand));
        if (!level.f_46443_) {
            if (player.m_6144_()) {
                statue.toggleGlow();
            } else if (dyed != null) {
                // Applying the skin the statue already wears changes nothing and costs no item,
                // though the block update below is still sent.
                if (statue.skin() != dyed) {
                    statue.setSkin(dyed);
                    if (!player.m_150110_().f_35937_) {
                        player.m_21120_(hand).m_41774_(1);
                    }
                }
            } else {
                statue.cyclePose(4);
            }
            // The update targets the anchor, because only the lower half's block entity changed,
            // even when the upper half was clicked.
            level.m_7260_(anchor, level.m_8055_(anchor), level.m_8055_(anchor), 3);
        }
        // Every state edit above happens on the server; the client only returns its success
        // variant.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Middle-click yields the appearance stack; core-marked or protected stones yield nothing.
     */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target,
                                        BlockGetter level, BlockPos pos, Player player) {
        BlockPos anchor = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        // Core-marked stones return the empty stack on either side. The protected check below
        // needs a ServerLevel, so it applies only when a server level is passed in.
        if (level.m_7702_(anchor) instanceof StatueBlockEntity statue && statue.coreMarked()) {
            return ItemStack.f_41583_;
        }
        if (level instanceof ServerLevel serverLevel
                && CoreRuntime.protectedStone(serverLevel, anchor)) {
            return ItemStack.f_41583_;
        }
        return appearanceStack(level.m_7702_(anchor));
    }

    /**
     * Builds a single item of this block. For a statue block entity, its appearance tag goes under
     * BlockEntityTag, with the core source added under StatueCoreSource if the statue is marked.
     * Any other entity, or null, yields a bare item.
     */
    private ItemStack appearanceStack(@Nullable BlockEntity entity) {
        ItemStack stack = new ItemStack(this);
        if (entity instanceof StatueBlockEntity statue) {
            CompoundTag tag = statue.appearanceTag();
            if (statue.coreMarked()) tag.m_128365_("StatueCoreSource", statue.coreSource());
            stack.m_41784_().m_128365_("BlockEntityTag", tag);
        }
        return stack;
    }

    /**
     * The lower half drops an item carrying its appearance; the upper half drops nothing.
     */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Core-marked stones and protected positions drop nothing.
        if (params.m_287159_(LootContextParams.f_81462_)
                instanceof StatueBlockEntity statue && statue.coreMarked()) {
            return List.of();
        }
        // The protected test uses the loot origin rounded to a block position, so it applies to
        // whichever half was broken.
        Vec3 at = params.m_287159_(LootContextParams.f_81460_);
        if (at != null && CoreRuntime.protectedStone(
                params.m_287258_(), BlockPos.m_274446_(at))) {
            return List.of();
        }
        // Upper halves return nothing here; the upper half's drop is produced in
        // onDestroyedByPlayer instead.
        if (state.m_61143_(HALF) == DoubleBlockHalf.UPPER) return List.of();
        // Without a block-entity parameter, the drop is a bare statue item.
        return List.of(appearanceStack(params.m_287159_(LootContextParams.f_81462_)));
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos anchor = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        // Protected stones return before removeOtherHalf and before the parent call, so both
        // halves stay in place.
        if (level instanceof ServerLevel serverLevel && CoreRuntime.protectedStone(serverLevel, anchor)) {
            return;
        }
        // The partner half is cleared before the parent logic runs.
        removeOtherHalf(level, pos, state);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest,
            FluidState fluid) {
        BlockPos anchor = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        // Protected stones are extracted through the core rather than broken.
        if (level instanceof ServerLevel serverLevel && CoreRuntime.protectedStone(serverLevel, anchor)) {
            return CoreHandles.extract(serverLevel, anchor, player, willHarvest);
        }
        boolean upper = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
        // otherPos is always the partner: below for the upper half, above for the lower half.
        BlockPos otherPos = upper ? pos.m_7495_() : pos.m_7494_();
        // Breaking the upper half still drops the statue carried by the lower half.
        ItemStack drop = ItemStack.f_41583_;
        // The drop is read here, before the parent call, while the lower half and its block entity
        // are still in place. It requires the server, harvesting, and a real lower partner of this
        // block.
        if (!level.f_46443_ && willHarvest && upper && level.m_8055_(otherPos).m_60713_(this)
                && level.m_8055_(otherPos).m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            drop = appearanceStack(level.m_7702_(otherPos));
        }
        boolean removed = super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        if (removed && !level.f_46443_) {
            if (!drop.m_41619_()) {
                // Spawned at the broken upper position, since the upper half's loot list is empty.
                Block.m_49840_(level, pos, drop);
            }
            // The partner position gets its shape update and neighbour notification whether or not
            // a drop was made.
            level.m_8055_(otherPos).m_60701_(level, otherPos, 3);
            level.m_46672_(otherPos, this);
        }
        return removed;
    }

    /**
     * Replaces the partner with air only if it is still this block; a partner that is already gone
     * or has been replaced is left alone.
     */
    private void removeOtherHalf(Level level, BlockPos pos, BlockState state) {
        BlockPos otherPos = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        if (level.m_8055_(otherPos).m_60713_(this)) {
            level.m_7731_(otherPos, Blocks.f_50016_.m_49966_(), 50);
        }
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // An upper half survives whenever this block sits below it, without checking which half
        // that block is.
        if (state.m_61143_(HALF) == DoubleBlockHalf.UPPER) return level.m_8055_(pos.m_7495_()).m_60713_(this);
        if (level.m_7702_(pos) instanceof StatueBlockEntity statue && statue.coreMarked()
                && level instanceof ServerLevel serverLevel) {
            // A core-marked stone whose ledger record is in the UNBOUND_STONE phase survives
            // without support below.
            net.minecraft.server.MinecraftServer server = serverLevel.m_7654_();
            CoreLedger ledger = CoreRuntime.get(server).ledger();
            // The ledger lookup uses the dimension id string and the packed position of the lower
            // half. A null ledger, a missing record or any other phase falls through to the normal
            // support test.
            if (ledger != null && ledger.at(serverLevel.m_46472_().m_135782_().toString(), pos.m_121878_())
                    .filter(record -> record.m_128461_("Phase").equals("UNBOUND_STONE")).isPresent()) {
                return true;
            }
        }
        // Otherwise the block below must pass the face check for its upward face.
        return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.m_61143_(HALF);
        // The equality picks the partner direction: for a lower half it holds only for UP, for an
        // upper half only for DOWN. For example, a lower half told of DOWN gives true == false, so
        // it skips to the survival test.
        if (direction.m_122434_() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP)) {
            // A matching partner copies its facing onto this half, keeping both halves aligned.
            // Anything else, including a statue of the same half, turns this half into air.
            return neighborState.m_60713_(this) && neighborState.m_61143_(HALF) != half
                    ? state.m_61124_(FACING, neighborState.m_61143_(FACING))
                    : Blocks.f_50016_.m_49966_();
        }
        // Only the lower half re-checks survival when the block beneath it changes; the upper half
        // relies on the partner rule above.
        if (half == DoubleBlockHalf.LOWER && direction == Direction.DOWN && !m_7898_(state, level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();
        // Placement needs a free block above. It fails at or above the level's height limit minus
        // one, and when the position above cannot be replaced in this context.
        if (pos.m_123342_() >= level.m_151558_() - 1 || !level.m_8055_(pos.m_7494_()).m_60629_(context)) {
            return null;
        }
        BlockState state = m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
        // Returns null, which cancels placement, when the same survival rule used for neighbour
        // updates fails.
        return state.m_60710_(level, pos) ? state : null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property used in the default state must be registered here.
        builder.m_61104_(FACING, HALF, DORMANT);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING is rotated; HALF and DORMANT carry over unchanged.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Reports false for every path computation type.
        return false;
    }
}
