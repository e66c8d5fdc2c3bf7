// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour (host type; only what the mod uses).
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Default block behaviour, read from the Properties a block is built with; where a default differs
 * from Minecraft's, the line says so.
 */
public abstract class BlockBehaviour {
    private final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected Properties properties() {
        return properties;
    }

    public boolean m_6104_(BlockState state, BlockState neighbour, Direction direction) {
        return false;
    }

    /**
     * Minecraft decides this from whether the block's shape is a full cube and its fluid is empty;
     * this stub uses the occlusion flag in place of the shape test.
     */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return !properties.canOcclude() && state.m_60819_().m_76178_();
    }

    public boolean m_7923_(BlockState state) {
        return false;
    }

    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60838_(level, pos) ? 0.2F : 1.0F;
    }

    public RenderShape m_7514_(BlockState state) {
        return properties.isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** isSignalSource: whether the block gives a redstone signal of its own (a plain block gives none). */
    public boolean m_7899_(BlockState state) {
        return false;
    }

    /** getSignal: the signal the block gives toward the side it is asked from. */
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        if (properties.canOcclude() && state.m_60838_(level, pos)) return 15;
        return m_7420_(state, level, pos) ? 0 : 1;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir() ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision() ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }

    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.canOcclude() ? state.m_60808_(level, pos) : Shapes.m_83040_();
    }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        m_213897_(state, level, pos, random);
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        if (state.m_155947_() && !state.m_60713_(replacement.m_60734_())) level.m_46747_(pos);
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState previous, boolean moved) {
    }

    /** entityInside: what the block does to an entity whose box is inside it; most blocks nothing. */
    public void m_7892_(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
    }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
            BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** getDestroyProgress: the player's dig speed over the hardness, over 30 (100 without the right tool); none for an unbreakable block. */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.m_60800_(level, pos);
        return hardness == -1.0F ? 0.0F : player.getDigSpeed(state, pos) / hardness / (player.m_36298_(state) ? 30 : 100);
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /**
     * getDrops: the block's loot table (&lt;namespace&gt;:blocks/&lt;id&gt;; none for a block without a loot table)
     * rolled with the break's params and the state, as a block's loot.
     */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Minecraft reads the loot table kept in the properties, which dropsLike can point at
        // another block; this stub always derives it from the registry name and gives nothing for
        // an unregistered block.
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey((Block) this);
        if (properties.noLootTable || key == null) return List.of();
        LootParams loot = params.m_287286_(LootContextParams.f_81461_, state).m_287235_(LootContextParamSets.f_81421_);
        return loot.m_287182_().m_7654_().m_278653_()
                .m_278676_(new ResourceLocation(key.m_135827_(), "blocks/" + key.m_135815_())).m_287195_(loot);
    }

    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return switch (type) {
            case LAND, AIR -> !state.m_60838_(level, pos);
            // Minecraft asks the level whether the fluid at the position is water; this stub takes
            // any non-empty fluid of the state itself, so lava counts too.
            case WATER -> !state.m_60819_().m_76178_();
        };
    }

    public boolean m_6724_(BlockState state) {
        return properties.isRandomlyTicking();
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos,
            boolean moved) {
    }

    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    /**
     * Minecraft also refuses when the item being placed is this block's own item; this stub
     * ignores the context.
     */
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        return properties.isReplaceable();
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean m_61030_(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** The settings a block is built with; every setter stores its value and returns this. */
    public static class Properties {
        private float destroyTime;
        private float explosionResistance;
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private boolean isAir;
        private boolean isRandomlyTicking;
        private boolean requiresCorrectToolForDrops;
        private boolean noLootTable;
        private boolean dynamicShape;
        private boolean replaceable;
        private float friction = 0.6F;
        private SoundType soundType = SoundType.f_56742_;
        private ToIntFunction<BlockState> lightEmission = state -> 0;
        private MapColor mapColor = MapColor.f_283869_;
        private PushReaction pushReaction = PushReaction.NORMAL;
        private StateArgumentPredicate<EntityType<?>> isValidSpawn;
        private StatePredicate isRedstoneConductor;

        private Properties() {
        }

        public static Properties m_284310_() {
            return new Properties();
        }

        public static Properties copy(BlockBehaviour block) {
            return m_60926_(block);
        }

        public static Properties m_60926_(BlockBehaviour block) {
            Properties from = block.properties;
            Properties copy = new Properties();
            copy.destroyTime = from.destroyTime;
            copy.explosionResistance = from.explosionResistance;
            copy.hasCollision = from.hasCollision;
            copy.canOcclude = from.canOcclude;
            copy.isAir = from.isAir;
            copy.isRandomlyTicking = from.isRandomlyTicking;
            copy.requiresCorrectToolForDrops = from.requiresCorrectToolForDrops;
            copy.noLootTable = from.noLootTable;
            copy.dynamicShape = from.dynamicShape;
            copy.replaceable = from.replaceable;
            copy.friction = from.friction;
            copy.soundType = from.soundType;
            copy.lightEmission = from.lightEmission;
            copy.mapColor = from.mapColor;
            copy.pushReaction = from.pushReaction;
            copy.isValidSpawn = from.isValidSpawn;
            copy.isRedstoneConductor = from.isRedstoneConductor;
            return copy;
        }

        /** Marks the blocks the host uses as air (no collision, no occlusion, replaceable). */
        public Properties air() {
            // Minecraft's air() only sets the air flag; this stub also turns off collision,
            // occlusion and loot and makes the block replaceable.
            this.isAir = true;
            this.hasCollision = false;
            this.canOcclude = false;
            this.replaceable = true;
            this.noLootTable = true;
            return this;
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties m_60999_() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties m_284180_(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties m_278166_(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties m_278183_() {
            this.replaceable = true;
            return this;
        }

        public Properties m_60977_() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties m_222994_() {
            this.noLootTable = true;
            return this;
        }

        public Properties m_60988_() {
            this.dynamicShape = true;
            return this;
        }

        public Properties m_60922_(StateArgumentPredicate<EntityType<?>> isValidSpawn) {
            this.isValidSpawn = isValidSpawn;
            return this;
        }

        float destroyTime() {
            return destroyTime;
        }

        boolean hasCollision() {
            return hasCollision;
        }

        boolean canOcclude() {
            return canOcclude;
        }

        boolean isAir() {
            return isAir;
        }

        boolean isRandomlyTicking() {
            return isRandomlyTicking;
        }

        boolean requiresCorrectToolForDrops() {
            return requiresCorrectToolForDrops;
        }

        boolean isReplaceable() {
            return replaceable;
        }

        MapColor mapColor() {
            return mapColor;
        }

        boolean isRedstoneConductor(BlockState state, BlockGetter level, BlockPos pos) {
            if (isRedstoneConductor != null) return isRedstoneConductor.m_61035_(state, level, pos);
            return canOcclude && state.m_60838_(level, pos);
        }

        public float friction() {
            return friction;
        }

        public SoundType soundType() {
            return soundType;
        }

        public PushReaction pushReaction() {
            return pushReaction;
        }

        public int lightEmission(BlockState state) {
            return lightEmission.applyAsInt(state);
        }
    }
}
