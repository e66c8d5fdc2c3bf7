/*
 * Spawn egg that creates a SageCavalryEntity through SageCavalryService instead of the inherited
 * spawn path. Two entry points feed one spawn helper. A block use spawns at the clicked block or
 * its neighbour across the clicked face. An air use traces for a liquid source block and spawns
 * there. When player.m_6144_() is true the cavalry is bound to the player, with a tier from
 * StatueSummonRules.hasSageRobe; otherwise it is unbound. The stack is shrunk, a stat recorded and
 * a game event emitted only when the service returns an entity.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.ServantSpawnEggItem;
import com.renvivel.goeticlegacy.common.entity.cavalry.CavalryTier;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSummonRules;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

public final class StatueCavalrySpawnEggItem extends ServantSpawnEggItem {
    public StatueCavalrySpawnEggItem(RegistryObject<? extends EntityType<? extends Mob>> type,
            int background, int highlight, Properties properties) {
        super(type, background, highlight, properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // Without a player, or on a level that is not a ServerLevel, the result is SUCCESS and
        // nothing spawns.
        if (player == null || !(context.m_43725_() instanceof ServerLevel world)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.m_8083_();
        Direction face = context.m_43719_();
        // If the clicked block's shape passes m_83281_, the entity goes into that block; otherwise
        // it goes into the neighbour across the clicked face. For example, a top-face click on a
        // block at y 64 that fails the test spawns at y 65.
        BlockPos spawnPos = context.m_43725_().m_8055_(clicked).m_60812_(context.m_43725_(), clicked).m_83281_()
                ? clicked
                : clicked.m_121945_(face);
        // CONSUME when the helper reports a spawn, FAIL when the service returned nothing.
        return spawn(world, player, Vec3.m_82539_(spawnPos), context.m_43722_())
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The trace is built with SOURCE_ONLY, so it can end on a liquid source block.
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
        // Anything other than a block hit on a LiquidBlock returns the untouched stack through
        // m_19098_.
        if (hit.m_6662_() != HitResult.Type.BLOCK
                || !(level.m_8055_(hit.m_82425_()).m_60734_() instanceof LiquidBlock)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // Client levels, and positions that fail m_7966_ for this player, return m_19100_ without
        // spawning.
        if (!(level instanceof ServerLevel world) || !level.m_7966_(player, hit.m_82425_())) {
            return InteractionResultHolder.m_19100_(stack);
        }
        return spawn(world, player, Vec3.m_82539_(hit.m_82425_()), stack)
                ? InteractionResultHolder.m_19096_(stack)
                : InteractionResultHolder.m_19100_(stack);
    }

    /**
     * Returns true only when the service produced an entity. Each caller maps that to its own
     * result type.
     */
    private boolean spawn(ServerLevel level, Player player, Vec3 origin, ItemStack stack) {
        Optional<SageCavalryEntity> spawned;
        if (player.m_6144_()) {
            // Players with a sage robe get PHASE_TWO; all others get PHASE_ONE.
            CavalryTier tier = StatueSummonRules.hasSageRobe(player)
                    ? CavalryTier.PHASE_TWO
                    : CavalryTier.PHASE_ONE;
            spawned = SageCavalryService.spawnForPlayer(level, player, origin, player.m_146908_(), tier, 0);
        } else {
            spawned = SageCavalryService.spawnUnbound(level, origin, player.m_146908_(), 0);
        }
        // An empty result leaves the stack, stats and game events untouched.
        if (spawned.isEmpty()) return false;
        // The stack shrinks by one unless the player's f_35937_ ability flag is set.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        // Awards Stats.f_12982_ for this item, then emits GameEvent.f_157810_ at the spawn origin
        // with the player as source.
        player.m_36246_(Stats.f_12982_.m_12902_(this));
        level.m_220400_(player, GameEvent.f_157810_, origin);
        return true;
    }
}
