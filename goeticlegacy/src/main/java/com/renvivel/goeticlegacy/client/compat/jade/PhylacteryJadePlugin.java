/*
 * Connects the mod's statues, cavalry horses, arcane tower nodes and earth spirits to Jade
 * tooltips. The common-side register pairs each class with a server data provider, and
 * registerClient pairs mostly the same providers and classes with the tooltip components that
 * display that data. ProjectionStateProvider and the health component have no server counterpart
 * registered under their own class here. The client side also installs a ray-trace callback, so
 * aiming at a statue's upper half produces the tooltip for its lower half.
 */
package com.renvivel.goeticlegacy.client.compat.jade;

import com.Polarice3.Goety.compat.jade.ServantModeProvider;
import com.Polarice3.Goety.compat.jade.SummonLifespanProvider;
import com.renvivel.goeticlegacy.common.block.StatueBlock;
import com.renvivel.goeticlegacy.common.block.StatueCoreBlock;
import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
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

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin("goeticlegacy")
public class PhylacteryJadePlugin implements IWailaPlugin {
    /**
     * Attaches server-side data providers, keyed by block-entity or entity class, so their data
     * reaches the client for tooltips.
     */
    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerBlockDataProvider(StatueCoreBlockProvider.INSTANCE, StatueCoreBlockEntity.class);
        // The same statue-core provider also serves the plain statue block entity, so both block
        // kinds get the same server data.
        registration.registerBlockDataProvider(StatueCoreBlockProvider.INSTANCE, StatueBlockEntity.class);
        registration.registerEntityDataProvider(StatueCoreStateProvider.INSTANCE, StatueEntity.class);
        registration.registerEntityDataProvider(StatueCoreStateProvider.INSTANCE, SageCavalryHorseEntity.class);
        registration.registerEntityDataProvider(SageTowerBehaviorProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        // Tower nodes get two separate server providers, one for behaviour and one for health;
        // SageTowerHealthProvider reads the health one.
        registration.registerEntityDataProvider(SageTowerHealthDataProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        // The cast registers the shared summon-lifespan instance as a server data provider;
        // registerClient registers the same instance again as a client component for tower nodes
        // and earth spirits.
        registration.registerEntityDataProvider((IServerDataProvider) SummonLifespanProvider.INSTANCE,
                SageArcaneTowerNodeEntity.class);
        registration.registerEntityDataProvider((IServerDataProvider) SummonLifespanProvider.INSTANCE,
                EarthSpiritEntity.class);
        registration.registerEntityDataProvider(StatueServantModeDataProvider.INSTANCE, StatueEntity.class);
        registration.registerEntityDataProvider(StatueServantModeDataProvider.INSTANCE, SageCavalryHorseEntity.class);
    }

    /**
     * Registers the tooltip components and the upper-half redirect; each component applies only to
     * the class it is paired with here.
     */
    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(StatueCoreBlockProvider.INSTANCE, StatueCoreBlock.class);
        registration.registerBlockComponent(StatueCoreBlockProvider.INSTANCE, StatueBlock.class);
        // Looking at the upper half of a statue shows the lower half's block and block entity instead
        registration.addRayTraceCallback((hit, accessor, original) -> {
            // Any accessor that is not a block, not a StatueBlock, or whose HALF value is not
            // UPPER is returned unchanged, so ordinary blocks are unaffected.
            if (!(accessor instanceof BlockAccessor blockAccessor)
                    || !(blockAccessor.getBlock() instanceof StatueBlock)
                    || blockAccessor.getBlockState().m_61143_(StatueBlock.HALF) != DoubleBlockHalf.UPPER) {
                return accessor;
            }

            // If either check on the lowerPos block or its block entity fails, the original
            // upper-half accessor is kept rather than pointing at an unrelated block.
            BlockPos lowerPos = blockAccessor.getPosition().m_7495_();
            BlockState lowerState = blockAccessor.getLevel().m_8055_(lowerPos);
            if (!lowerState.m_60713_(blockAccessor.getBlock())
                    || !(blockAccessor.getLevel().m_7702_(lowerPos) instanceof StatueBlockEntity)) {
                return accessor;
            }
            // The replacement accessor copies the original, moves its hit to lowerPos and supplies
            // the lower state and a lazily fetched block entity; requireVerification is set on
            // this rebuilt accessor.
            return registration.blockAccessor()
                    .from(blockAccessor)
                    .hit(blockAccessor.getHitResult().m_82430_(lowerPos))
                    .blockState(lowerState)
                    .blockEntity(() -> blockAccessor.getLevel().m_7702_(lowerPos))
                    .requireVerification()
                    .build();
        });
        registration.registerEntityComponent(StatueCoreStateProvider.INSTANCE, StatueEntity.class);
        registration.registerEntityComponent(StatueCoreStateProvider.INSTANCE, SageCavalryHorseEntity.class);
        registration.registerEntityComponent(SageTowerBehaviorProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        // Registered against LivingEntity, so the projection component is consulted for every
        // living entity, not just this mod's mobs.
        registration.registerEntityComponent(ProjectionStateProvider.INSTANCE, LivingEntity.class);
        // Reads the compound that SageTowerHealthDataProvider sends for tower nodes.
        registration.registerEntityComponent(SageTowerHealthProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        registration.registerEntityComponent(SummonLifespanProvider.INSTANCE, SageArcaneTowerNodeEntity.class);
        registration.registerEntityComponent(SummonLifespanProvider.INSTANCE, EarthSpiritEntity.class);
        registration.registerEntityComponent(ServantModeProvider.INSTANCE, StatueEntity.class);
        registration.registerEntityComponent(ServantModeProvider.INSTANCE, SageCavalryHorseEntity.class);
    }
}
