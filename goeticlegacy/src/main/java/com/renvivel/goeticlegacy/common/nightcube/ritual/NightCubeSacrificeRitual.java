/*
 * Runs a NightCube sacrifice as a Goety altar ritual for recipes built by
 * NightCubeSacrificeRecipes. identify, isValid, finish and interrupt first call
 * NightCubeRetirement.prepare for a server player, and each hook checks through configured that
 * the recipe still matches a live rule. identify and isValid decide whether a sacrifice can begin
 * or, once the altar's persistent data holds the sacrifice key, whether it may continue. start
 * takes one offering from a pedestal and hands the altar to NightCubeSacrificeState, and finish or
 * interrupt then complete or abandon the sacrifice. Only server players can start or complete one.
 */
package com.renvivel.goeticlegacy.common.nightcube.ritual;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.renvivel.goeticlegacy.common.nightcube.NightCubeRetirement;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class NightCubeSacrificeRitual extends Ritual {
    public NightCubeSacrificeRitual(RitualRecipe recipe) {
        super(recipe);
    }

    /** Checks that the recipe still has the exact shape generated for its live sacrifice rule. */
    private boolean configured(Level world) {
        // The rule is null when the registry has no live definition for this recipe id, for
        // example after an overlay removed it, and configured is then false.
        SacrificeRecipeConfig rule =
                NightCubeSacrificeRecipes.rule(world.m_7465_(), recipe.m_6423_());
        return rule != null
                && recipe.getDuration() > 0
                && recipe.getSoulCost() > 0
                && "necroturgy".equals(recipe.getCraftType())
                && "forbidden".equals(recipe.getResearch())
                && !recipe.requiresSacrifice()
                && !recipe.isConversion()
                && !recipe.isSummoning()
                && recipe.getActivationItem().m_43908_().length == 1
                && "goeticlegacy:night_cube".equals(
                ForgeRegistries.ITEMS.getKey(
                        recipe.getActivationItem().m_43908_()[0].m_41720_()
                ).toString()
        )
                && recipe.m_7527_().size() == 1
                && recipe.m_7527_().get(0).m_43908_().length == 1
                && rule.itemId().equals(ForgeRegistries.ITEMS.getKey(
                recipe.m_7527_().get(0).m_43908_()[0].m_41720_()
        ));
    }

    @Override
    public boolean identify(Level world, BlockPos pos, Player player, ItemStack activation) {
        if (player instanceof ServerPlayer serverPlayer) {
            NightCubeRetirement.prepare(serverPlayer, activation);
        }
        // prepare has already run above even when this returns false. super.identify is consulted
        // last, only after the sacrifice's own checks pass.
        return player instanceof ServerPlayer
                && configured(world)
                && NightCubeSacrificeState.canStart(
                activation,
                NightCubeSacrificeRecipes.rule(world.m_7465_(), recipe.m_6423_())
        )
                && super.identify(world, pos, player, activation);
    }

    @Override
    public boolean isValid(
            Level world,
            BlockPos pos,
            DarkAltarBlockEntity altar,
            Player player,
            ItemStack activation,
            List<Ingredient> remaining
    ) {
        if (player instanceof ServerPlayer serverPlayer) {
            NightCubeRetirement.prepare(serverPlayer, activation);
        }
        if (!configured(world)) {
            return false;
        }
        // While this key is present a sacrifice is already running, so validity comes from
        // NightCubeSacrificeState and requires no remaining ingredients, skipping the start checks
        // below.
        if (altar.getPersistentData().m_128441_("GoeticLegacyNightCubeSacrifice")) {
            return NightCubeSacrificeState.isValid(altar, activation, recipe)
                    && remaining.isEmpty();
        }
        // A new sacrifice needs an altar with no current ritual recipe and slot 0 passing the
        // check; an altar without an item handler counts as not ready.
        return altar.getCurrentRitualRecipe() == null
                && player instanceof ServerPlayer
                && altar.itemStackHandler
                .map(handler -> handler.getStackInSlot(0).m_41619_())
                .orElse(false)
                && NightCubeSacrificeState.canStart(
                activation,
                NightCubeSacrificeRecipes.rule(world.m_7465_(), recipe.m_6423_())
        )
                && super.isValid(world, pos, altar, player, activation, remaining);
    }

    @Override
    public void start(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activation) {
        // Leaving early here stops the ritual before any offering has been taken.
        if (!(player instanceof ServerPlayer serverPlayer) || !configured(world)) {
            altar.stopRitual(false);
            return;
        }
        SacrificeRecipeConfig rule =
                NightCubeSacrificeRecipes.rule(world.m_7465_(), recipe.m_6423_());
        // canStart is checked again at start, so no offering is consumed when the cube cannot
        // start.
        if (!NightCubeSacrificeState.canStart(activation, rule)) {
            altar.stopRitual(false);
            return;
        }
        // Take one matching offering from the first pedestal that holds it.
        ItemStack consumed = ItemStack.f_41583_;
        // The snapshot is taken before extraction, so the visual shows the stack as it stood.
        // offeringPos only matters once a pedestal has supplied the offering.
        ItemStack offeringSnapshot = ItemStack.f_41583_;
        BlockPos offeringPos = pos;
        for (PedestalBlockEntity pedestal : getPedestals(world, pos)) {
            ItemStackHandler inventory = pedestal.itemStackHandler.orElse(null);
            if (inventory == null) {
                continue;
            }
            // Only slot 0 of each pedestal is tested against the single ingredient, and one item
            // is extracted for real rather than simulated. Pedestals without an item handler are
            // skipped.
            if (recipe.m_7527_().get(0).test(inventory.getStackInSlot(0))) {
                offeringSnapshot = inventory.getStackInSlot(0).m_41777_();
                offeringPos = pedestal.m_58899_();
                consumed = inventory.extractItem(0, 1, false);
                pedestal.m_6596_();
                pedestal.markNetworkDirty();
                break;
            }
        }
        // No pedestal held a matching item, so the ritual stops with nothing consumed.
        if (consumed.m_41619_()) {
            altar.stopRitual(false);
            return;
        }
        // Record the offering as consumed by the altar before the sacrifice state begins.
        altar.consumedIngredients.add(consumed);
        altar.remainingAdditionalIngredients.clear();
        // The state is begun before the contents are synchronized and before super.start. The
        // visual starts only after super.start, using the pedestal position and snapshot found
        // above.
        NightCubeSacrificeState.begin(altar, serverPlayer, activation, recipe, rule);
        NightCubeContentHandler.synchronizeContents(serverPlayer);
        super.start(world, pos, altar, player, activation);
        NightCubeSacrificeState.startVisual(
                altar,
                activation,
                offeringPos,
                offeringSnapshot
        );
    }

    @Override
    public void finish(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activation) {
        if (player instanceof ServerPlayer serverPlayer) {
            NightCubeRetirement.prepare(serverPlayer, activation);
        }
        // Attempts in the legacy format are retired instead of finished.
        if (NightCubeSacrificeState.retireLegacyAttempt(altar)) {
            return;
        }
        // super.finish runs only when a server player is present, the recipe still matches a live
        // rule and complete succeeds. Any other outcome abandons the sacrifice without calling it.
        if (player instanceof ServerPlayer serverPlayer
                && configured(world)
                && NightCubeSacrificeState.complete(altar, serverPlayer, activation, recipe)) {
            super.finish(world, pos, altar, player, activation);
        } else {
            NightCubeSacrificeState.abandon(altar);
        }
    }

    @Override
    public void interrupt(Level world, BlockPos pos, DarkAltarBlockEntity altar, Player player, ItemStack activation) {
        if (player instanceof ServerPlayer serverPlayer) {
            NightCubeRetirement.prepare(serverPlayer, activation);
        }
        // A retired legacy attempt returns without super.interrupt. Otherwise the sacrifice state
        // is abandoned before the altar's own interrupt handling runs.
        if (NightCubeSacrificeState.retireLegacyAttempt(altar)) {
            return;
        }
        NightCubeSacrificeState.abandon(altar);
        super.interrupt(world, pos, altar, player, activation);
    }
}
