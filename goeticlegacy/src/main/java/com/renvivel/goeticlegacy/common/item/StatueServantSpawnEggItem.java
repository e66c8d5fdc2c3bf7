/*
 * Servant spawn egg that works only on the server: it either retargets a SpawnerBlockEntity at the
 * egg's entity type, or spawns that type at a clicked block or at a liquid block found by a ray
 * trace. Both spawn paths run configure, which changes only StatueEntity results, choosing an
 * owner-bound or unbound profile from the player's m_6144_ state and turning the statue to the
 * player's m_146908_ angle. consume then takes one item unless the player's abilities flag
 * f_35937_ is set.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.ServantSpawnEggItem;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSpawnProfile;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSummonRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.RegistryObject;

public final class StatueServantSpawnEggItem extends ServantSpawnEggItem {
    public StatueServantSpawnEggItem(
            RegistryObject<? extends EntityType<? extends Mob>> type,
            int background,
            int highlight,
            Item.Properties properties) {
        super(type, background, highlight, properties);
    }

    /**
     * A null player gives PASS at once; on a client level nothing is spawned and SUCCESS is
     * returned at the end.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel) {
            ItemStack stack = context.m_43722_();
            BlockPos clickedPos = context.m_8083_();
            BlockState state = level.m_8055_(clickedPos);
            // The spawner branch needs both the block state match and a SpawnerBlockEntity; if
            // either fails, control falls through to a normal spawn at the clicked spot.
            if (state.m_60713_(Blocks.f_50085_)) {
                BlockEntity blockEntity = level.m_7702_(clickedPos);
                if (blockEntity instanceof SpawnerBlockEntity spawner) {
                    // The spawner takes the type that m_43228_ reads from the stack tag, then is
                    // marked changed and its block update sent with flag 3 before one item is
                    // consumed.
                    spawner.m_252803_(m_43228_(stack.m_41783_()), level.m_213780_());
                    blockEntity.m_6596_();
                    level.m_7260_(clickedPos, state, state, 3);
                    level.m_142346_(player, GameEvent.f_157792_, clickedPos);
                    consume(player, stack);
                    return InteractionResult.CONSUME;
                }
            }
            Direction direction = context.m_43719_();
            VoxelShape collisionShape = state.m_60812_(level, clickedPos);
            // When the clicked block's collision shape reports m_83281_, the mob spawns at that
            // block's own position; otherwise it spawns in the neighbour across the clicked face,
            // so clicking the top of a block at y=64 gives y=65.
            BlockPos spawnPos = collisionShape.m_83281_() ? clickedPos : clickedPos.m_121945_(direction);
            EntityType<?> entityType = m_43228_(stack.m_41783_());
            // The last flag is true only when the spawn moved off the clicked block and the face
            // was UP, so side or bottom clicks and in-place spawns pass false.
            Entity entity = entityType.m_20592_(serverLevel, stack, player, spawnPos,
                    MobSpawnType.SPAWN_EGG, true,
                    !spawnPos.equals(clickedPos) && direction == Direction.UP);
            if (entity == null) {
                return InteractionResult.FAIL;
            }
            configure(player, entity, serverLevel, stack);
            consume(player, stack);
            level.m_142346_(player, GameEvent.f_157810_, spawnPos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The ray trace hits only fluid sources, and this branch needs the hit block to be a
        // LiquidBlock; any other result returns m_19098_ with nothing done.
        BlockHitResult hitResult = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hitResult.m_6662_() == HitResult.Type.BLOCK
                && level.m_8055_(hitResult.m_82425_()).m_60734_() instanceof LiquidBlock) {
            if (level instanceof ServerLevel serverLevel) {
                // Both the level's m_7966_ check and player.m_36204_ for the hit face must pass,
                // else m_19100_ is returned with nothing spawned; here both trailing spawn flags
                // are false, unlike the clicked-block path.
                if (level.m_7966_(player, hitResult.m_82425_())
                        && player.m_36204_(hitResult.m_82425_(), hitResult.m_82434_(), stack)) {
                    Entity entity = m_43228_(stack.m_41783_())
                            .m_20592_(serverLevel, stack, player, hitResult.m_82425_(),
                                    MobSpawnType.SPAWN_EGG, false, false);
                    if (entity == null) {
                        return InteractionResultHolder.m_19098_(stack);
                    }
                    configure(player, entity, serverLevel, stack);
                    consume(player, stack);
                    // Only this path awards the Stats.f_12982_ entry for this item, and it places
                    // the game event at the entity's position rather than at a block position.
                    player.m_36246_(Stats.f_12982_.m_12902_(this));
                    level.m_220400_(player, GameEvent.f_157810_, entity.m_20182_());
                    return InteractionResultHolder.m_19096_(stack);
                }
                return InteractionResultHolder.m_19100_(stack);
            }
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Non-statue entities pass through unchanged; owner binding, the phase-two upgrade and the
     * finalize-spawn event run only in the m_6144_ branch, while the else branch leaves the statue
     * unbound with a null owner.
     */
    private static void configure(Player player, Entity entity, ServerLevel level, ItemStack stack) {
        if (entity instanceof StatueEntity statue) {
            if (player.m_6144_()) {
                statue.configureSpawnProfile(StatueSpawnProfile.OWNER_BOUND, player);
                if (StatueSummonRules.hasSageRobe(player)) {
                    statue.upgradePhaseTwo(false);
                }
                ForgeEventFactory.onFinalizeSpawn(statue, level, level.m_6436_(statue.m_20183_()),
                        MobSpawnType.SPAWN_EGG, null, stack.m_41783_());
            } else {
                statue.configureSpawnProfile(StatueSpawnProfile.UNBOUND, null);
            }
            statue.m_146922_(player.m_146908_());
            statue.m_5616_(player.m_146908_());
        }
    }

    private static void consume(Player player, ItemStack stack) {
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
    }
}
