/*
 * Wraps the first BlockState tag test inside Prisoner.tick. A block that passes that test can
 * still be refused when the servant config option disablePrisonerMiningEtheriumOre is on and the
 * block carries the goeticlegacy:prisoner_deny tag. With the option off, the original result
 * passes through unchanged.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.Polarice3.Goety.common.entities.ally.illager.raider.Prisoner;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.Config;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds the {@code #goeticlegacy:prisoner_deny} blacklist to the first block tag check in
 * {@code Prisoner.tick}, gated by the servant config.
 */
@Mixin(Prisoner.class)
public class PrisonerMiningFilterMixin {
    /**
     * Built once when the class loads; which blocks the tag holds comes from tag data, not from
     * this code.
     */
    @Unique
    private static final TagKey<Block> goeticlegacy$DENY_TAG =
            TagKey.m_203882_(Registries.f_256747_,
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "prisoner_deny"));

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/tags/TagKey;)Z",
                    ordinal = 0),
            remap = true
    )
    private boolean goeticlegacy$filterDeniedBlocks(BlockState state,
                                                    TagKey<Block> tag,
                                                    Operation<Boolean> original) {
        // The original test runs first and its false result is kept, so the deny tag can only
        // narrow the accepted blocks, never widen them.
        if (!original.call(state, tag)) return false;
        // The option is read on every call, and the deny tag is only tested when the option is on.
        if (Config.read(Config.SERVANT_CONFIG.disablePrisonerMiningEtheriumOre)
                && state.m_204336_(goeticlegacy$DENY_TAG)) return false;
        return true;
    }
}
