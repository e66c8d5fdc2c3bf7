/*
 * Adds Jade tooltip support for statues, statue cores, cavalry horses and arcane tower nodes under
 * the goeticlegacy plugin id. register binds server-side data providers to block-entity and entity
 * classes, and registerClient binds the display components to block and entity classes. A
 * ray-trace callback redirects looks at a statue's upper half to its lower half. That way the
 * providers keyed on StatueBlockEntity still get a block entity to read.
 */
package com.renvivel.goeticlegacy.client.compat.jade;

import com.Polarice3.Goety.compat.jade.ServantModeProvider;
import com.Polarice3.Goety.compat.jade.SummonLifespanProvider;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.StatueCoreBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.compat.jade.SageTowerBehaviorProvider;
import com.renvivel.goeticlegacy.compat.jade.SageTowerHealthDataProvider;
import com.renvivel.goeticlegacy.compat.jade.StatueCoreBlockProvider;
import com.renvivel.goeticlegacy.compat.jade.StatueCoreStateProvider;
import com.renvivel.goeticlegacy.compat.jade.StatueServantModeDataProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin("goeticlegacy")
public class PhylacteryJadePlugin implements IWailaPlugin {
    /**
     * Server-side data registration: each provider is bound per class, so one INSTANCE appears
     * once for each class it serves, such as the core provider for both statue and core block
     * entities.
     */
    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerBlockDataProvider(StatueCoreBlockProvider.INSTANCE, StatueCoreBlockEntity.class);
        registration.registerBlockDataProvider(StatueCoreBlockProvider.INSTANCE, StatueBlockEntity.class);
        registration.registerEntityDataProvider(StatueCoreStateProvider.INSTANCE, StatueEntity.class);
        registration.registerEntityDataProvider(StatueCoreStateProvider.INSTANCE, SageCavalryHorseEntity.class);
        registration.registerEntityDataProvider(SageTowerBehaviorProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        registration.registerEntityDataProvider(SageTowerHealthDataProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        // The cast to the raw IServerDataProvider type lets the external lifespan provider be
        // passed to registerEntityDataProvider for tower nodes.
        registration.registerEntityDataProvider((IServerDataProvider) SummonLifespanProvider.INSTANCE,
                SageArcaneTowerNodeEntity.class);
        registration.registerEntityDataProvider(StatueServantModeDataProvider.INSTANCE, StatueEntity.class);
        registration.registerEntityDataProvider(StatueServantModeDataProvider.INSTANCE, SageCavalryHorseEntity.class);
    }

    /**
     * Client-side display registration; block components are keyed on block classes here, while
     * data providers above are keyed on block-entity classes.
     */
    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(StatueCoreBlockProvider.INSTANCE, StatueCoreBlock.class);
        registration.registerBlockComponent(StatueCoreBlockProvider.INSTANCE, StatueBlock.class);
        // Targeting the top half of a statue → retarget Jade's accessor to the bottom half, where the
        // block entity lives.
        registration.addRayTraceCallback((hit, accessor, original) -> {
            // Only accessors for a StatueBlock whose HALF property is UPPER are rewritten; every
            // other target falls through to the unchanged accessor.
            if (accessor instanceof BlockAccessor block
                    && block.getBlock() instanceof StatueBlock
                    && block.getBlockState().m_61143_(StatueBlock.HALF) == DoubleBlockHalf.UPPER) {
                BlockPos bottom = block.getPosition().m_7495_();
                BlockState bottomState = block.getLevel().m_8055_(bottom);
                // The lower half must be the same block and hold a StatueBlockEntity; if either
                // check fails, for example with a lone upper half, the original accessor is kept.
                if (bottomState.m_60713_(block.getBlock())
                        && block.getLevel().m_7702_(bottom) instanceof StatueBlockEntity) {
                    // Copies the original accessor, then moves the hit position, block state and
                    // block entity supplier to the lower half and marks the result as needing
                    // verification.
                    return registration.blockAccessor()
                            .from(block)
                            .hit(((BlockHitResult) block.getHitResult()).m_82430_(bottom))
                            .blockState(bottomState)
                            .blockEntity(() -> block.getLevel().m_7702_(bottom))
                            .requireVerification()
                            .build();
                }
            }
            // Returning the incoming accessor leaves Jade's targeting unchanged for anything not
            // redirected above.
            return accessor;
        });
        registration.registerEntityComponent(StatueCoreStateProvider.INSTANCE, StatueEntity.class);
        registration.registerEntityComponent(StatueCoreStateProvider.INSTANCE, SageCavalryHorseEntity.class);
        registration.registerEntityComponent(SageTowerBehaviorProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        // This component is registered for every LivingEntity and has no matching data provider in
        // register.
        registration.registerEntityComponent(ProjectionStateProvider.INSTANCE, LivingEntity.class);
        // Display side of tower health; the server half is the separate
        // SageTowerHealthDataProvider registered in register.
        registration.registerEntityComponent(SageTowerHealthProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        registration.registerEntityComponent(SummonLifespanProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        // The external servant-mode component is registered for the cavalry horse only;
        // StatueEntity gets no servant-mode component here.
        registration.registerEntityComponent(
                ServantModeProvider.INSTANCE, SageCavalryHorseEntity.class);
    }
}
