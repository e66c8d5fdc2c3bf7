// Stand-in for Minecraft's net.minecraft.world.level.block.Block (host type; only what the mod uses).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    private Item item;
    private static final List<BlockState> STATE_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> ID_BY_STATE = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.build(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState m_49966_() {
        return defaultBlockState;
    }

    public final BlockState defaultBlockState() {
        return m_49966_();
    }

    /** This block's default state with every property it shares with the given state copied over. */
    public BlockState m_152465_(BlockState from) {
        BlockState result = m_49966_();
        for (Property<?> property : from.m_60734_().m_49965_().m_61092_()) {
            if (result.m_61138_(property)) result = copyValue(from, result, property);
        }
        return result;
    }

    private static <T extends Comparable<T>> BlockState copyValue(BlockState from, BlockState to, Property<T> property) {
        return to.m_61124_(property, from.m_61143_(property));
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    @Override
    public Item m_5456_() {
        // The registered block item that places this block (as the game's block-to-item map
        // holds it), or air when none is registered.
        if (item == null) {
            for (Item candidate : net.minecraft.core.registries.BuiltInRegistries.f_257033_) {
                if (candidate instanceof net.minecraft.world.item.BlockItem blockItem && blockItem.m_40614_() == this) {
                    item = candidate;
                    break;
                }
            }
        }
        return item != null ? item : Items.f_41852_;
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /**
     * Empty in this stub; the game's version spawns the break particles and sends a block-destroy
     * game event.
     */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return properties().soundType();
    }

    public float getFriction(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return properties().friction();
    }

    public PushReaction getPistonPushReaction(BlockState state) {
        return properties().pushReaction();
    }

    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos pos, Player player) {
        return m_7397_(level, pos, state);
    }

    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest,
            FluidState fluid) {
        m_5707_(level, pos, state, player);
        return level.m_7731_(pos, fluid.m_76188_(), level.f_46443_ ? 11 : 3);
    }

    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** Numeric id of a state; ids are handed out in the order states are first asked for. */
    public static int m_49956_(BlockState state) {
        if (state == null) return 0;
        synchronized (STATE_BY_ID) {
            Integer id = ID_BY_STATE.get(state);
            if (id != null) return id;
            // Ids here follow the order of first requests, with air forced to 0; in the game every
            // state gets a fixed id when blocks are registered.
            if (STATE_BY_ID.isEmpty() && state != Blocks.f_50016_.m_49966_()) m_49956_(Blocks.f_50016_.m_49966_());
            int next = STATE_BY_ID.size();
            STATE_BY_ID.add(state);
            ID_BY_STATE.put(state, next);
            return next;
        }
    }

    public static BlockState m_49803_(int id) {
        synchronized (STATE_BY_ID) {
            BlockState state = id >= 0 && id < STATE_BY_ID.size() ? STATE_BY_ID.get(id) : null;
            return state == null ? Blocks.f_50016_.m_49966_() : state;
        }
    }

    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_() || !level.m_46469_().m_46207_(GameRules.f_46136_)) return;
        // The item spawns at the exact block centre, without the game's small random offset or
        // default pickup delay.
        ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        level.m_7967_(entity);
    }

    /** playerDestroy: a player's harvest of the block it broke: a little exhaustion, then the block's loot for the tool. */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // The game also awards the mined-block statistic before the exhaustion; this stub does
        // not.
        player.m_36399_(0.005F);
        m_49881_(state, level, pos, blockEntity, player, tool);
    }

    /** dropResources: on a server, the block's loot (rolled with the breaker and the tool) dropped at pos. */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        if (level instanceof net.minecraft.server.level.ServerLevel server) {
            var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                    .m_287286_(LootContextParams.f_81460_, net.minecraft.world.phys.Vec3.m_82512_(pos))
                    .m_287286_(LootContextParams.f_81463_, tool)
                    .m_287289_(LootContextParams.f_81462_, blockEntity)
                    .m_287289_(LootContextParams.f_81455_, breaker);
            // The game's version then runs the state's after-break hook with the tool; this stub
            // only drops the items.
            for (ItemStack drop : state.m_60734_().m_49635_(state, params)) m_49840_(level, pos, drop);
        }
    }

    public static boolean m_49916_(VoxelShape shape) {
        List<AABB> boxes = shape.m_83299_();
        // A shape made of several boxes that fill the cube gives false here, and one box larger
        // than the cube gives true; the game compares the whole shape with the full cube.
        if (boxes.size() != 1) return false;
        AABB box = boxes.get(0);
        return box.f_82288_ <= 0.0 && box.f_82289_ <= 0.0 && box.f_82290_ <= 0.0
                && box.f_82291_ >= 1.0 && box.f_82292_ >= 1.0 && box.f_82293_ >= 1.0;
    }

    public static boolean m_49863_(LevelReader level, BlockPos pos, Direction face) {
        return level.m_8055_(pos).m_60783_(level, pos, face);
    }

    public static BlockState m_49931_(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState result = state;
        // Directions run in enum order here, not in the game's west, east, north, south, down, up
        // update order.
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.m_121945_(direction);
            result = result.m_60728_(direction, level.m_8055_(neighbourPos), level, pos, neighbourPos);
        }
        return result;
    }

    public static boolean m_152444_(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighbourPos) {
        BlockState neighbour = level.m_8055_(neighbourPos);
        if (state.m_60719_(neighbour, face)) return false;
        // Here only a neighbour that is one full-cube box hides the face; the game compares the
        // two faces' occlusion shapes, so partial blocks can hide it too.
        return !neighbour.m_60815_() || !m_49916_(neighbour.m_60768_(level, neighbourPos));
    }
}
