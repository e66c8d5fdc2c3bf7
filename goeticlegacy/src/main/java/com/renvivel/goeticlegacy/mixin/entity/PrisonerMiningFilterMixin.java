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

/// Keeps Goety's `Prisoner` from mining blocks in the `goeticlegacy:prisoner_deny`
/// tag while `disablePrisonerMiningEtheriumOre` is enabled.
@Mixin(Prisoner.class)
public class PrisonerMiningFilterMixin {

    /**
     * Resolved by id, so the tag is empty until a data pack fills goeticlegacy:prisoner_deny; an
     * empty tag denies nothing.
     */
    @Unique
    private static final TagKey<Block> goeticlegacy$DENY_TAG = TagKey.m_203882_(
        Registries.f_256747_,
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "prisoner_deny")
    );

    /// Wraps the first tag check in `tick`: the original result must hold, and
    /// with the option on the block must also be outside the deny tag.
    @WrapOperation(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/tags/TagKey;)Z",
            ordinal = 0
        ),
        remap = true
    )
    private boolean goeticlegacy$filterDeniedBlocks(
        BlockState state,
        TagKey<Block> tag,
        Operation<Boolean> original
    ) {
        // The original check always runs first; when it fails, neither the config nor the deny tag
        // is consulted.
        if (!original.call(state, tag)) return false;
        // The config value is read on every call, so toggling it applies to the next check.
        if (!Config.SERVANT_CONFIG.disablePrisonerMiningEtheriumOre.get()) return true;
        return !state.m_204336_(goeticlegacy$DENY_TAG);
    }
}
