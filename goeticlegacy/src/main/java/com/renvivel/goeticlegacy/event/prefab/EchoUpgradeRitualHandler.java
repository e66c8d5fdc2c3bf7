/*
 * Upgrades three pristine blueprint echoes of one rarity into a blueprint of the next rarity
 * through the altar ritual events. On start it gathers the activation item and the blueprints on
 * pedestals around the altar, validates them, and records their shared rarity for that altar in a
 * static identity map. On finish it takes that entry out, revalidates the activation item together
 * with the altar's consumed ingredients, and rolls an echo of the next rarity; otherwise it hands
 * back the inputs. An interrupt only removes the map entry. Entries stay in the map until a later
 * start, finish or interrupt for the same altar object removes them.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEchoPool;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.event.ritual.RitualFinishedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualInterruptedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualStartedEvent;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds the Echo Dungeon upgrade path to Goety's dark-altar ritual lifecycle.
 * Three same-tier pristine Prefab Echo Blueprints are required; Transcendent
 * echoes cannot be upgraded.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class EchoUpgradeRitualHandler {
    private static final String UPGRADE_RECIPE_PREFIX = "ritual/echo_upgrade";
    /**
     * Validation needs exactly this many stacks; two or four echoes are rejected with the count
     * message.
     */
    private static final int TOTAL_ECHOES = 3;

    /**
     * IdentityHashMap matches altars by object identity, so a different block entity object at the
     * same position will not find the entry.
     */
    private static final Map<DarkAltarBlockEntity, PrefabRarity> STARTING_RARITIES =
            new IdentityHashMap<>();

    private EchoUpgradeRitualHandler() {}

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        if (!isUpgradeRecipe(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        List<ItemStack> echoes = new ArrayList<>(TOTAL_ECHOES);
        Level level = event.getLevel();
        BlockPos altarPos = event.getPos();
        ItemStack activation = event.getActivationItem();
        // The activation item counts as one echo only when it is a blueprint; otherwise all three
        // must come from pedestals.
        if (!activation.isEmpty()
                && activation.is(ModItems.PREFAB_BLUEPRINT.get())) {
            echoes.add(activation);
        }

        // The scan covers every position from -range to +range on each axis around the altar.
        int range = Ritual.PEDESTAL_RANGE;
        for (BlockPos pos : BlockPos.betweenClosed(
                altarPos.offset(-range, -range, -range),
                altarPos.offset(range, range, range))) {
            BlockEntity be = level.getBlockEntity(pos);
            // The altar is skipped in case it is itself a pedestal entity. Only slot 0 of each
            // pedestal is read.
            if (!(be instanceof PedestalBlockEntity pedestal) || be == event.getAltar()) continue;
            // A pedestal without an item handler counts as empty.
            ItemStack stack = pedestal.itemStackHandler
                    .map(handler -> handler.getStackInSlot(0))
                    .orElse(ItemStack.EMPTY);
            if (!stack.isEmpty()
                    && stack.is(ModItems.PREFAB_BLUEPRINT.get())) {
                echoes.add(stack);
            }
        }

        PrefabRarity rarity = validateEchoes(player, echoes);
        // Removing first means a failed validation also clears a rarity left from an earlier start
        // on this altar.
        STARTING_RARITIES.remove(event.getAltar());
        if (rarity != null) STARTING_RARITIES.put(event.getAltar(), rarity);
    }

    private static PrefabRarity validateEchoes(ServerPlayer player,
                                               List<ItemStack> echoes) {
        if (echoes.size() != TOTAL_ECHOES) {
            player.displayClientMessage(Component.translatable(
                    "message.goeticlegacy.echo_upgrade.count",
                    TOTAL_ECHOES), true);
            return null;
        }
        PrefabRarity rarity = null;
        for (ItemStack input : echoes) {
            // A stack of two, a non-blueprint, or a blueprint that is not pristine all report the
            // same previously-deployed message.
            if (input.getCount() != 1
                    || !input.is(ModItems.PREFAB_BLUEPRINT.get())
                    || !isPristineEcho(player, input)) {
                player.displayClientMessage(Component.translatable(
                        "message.goeticlegacy.echo_upgrade.previously_deployed"),
                        true);
                return null;
            }
            PrefabRarity itemRarity =
                    PrefabBlueprintItem.getPrefabRarity(input);
            if (itemRarity == null) {
                player.displayClientMessage(Component.translatable(
                        "message.goeticlegacy.echo_upgrade.invalid"), true);
                return null;
            }
            // The first echo sets the rarity and each later one must match it. For example, two
            // echoes of one rarity and one of another fail when the odd one is reached.
            if (rarity == null) {
                rarity = itemRarity;
            } else if (rarity != itemRarity) {
                player.displayClientMessage(Component.translatable(
                        "message.goeticlegacy.echo_upgrade.mixed"), true);
                return null;
            }
        }
        // This rarity is rejected here, so the ordinal + 1 lookup in onRitualFinished never runs
        // for it.
        if (rarity == PrefabRarity.TRANSCENDENT) {
            player.displayClientMessage(Component.translatable(
                    "message.goeticlegacy.echo_upgrade.max_rarity"), true);
            return null;
        }
        return rarity;
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        if (!isUpgradeRecipe(event.getRecipeId())) return;
        // The entry is removed on every finish, whether or not the upgrade succeeds.
        PrefabRarity startingRarity = STARTING_RARITIES.remove(event.getAltar());
        ItemStack activation = event.getActivationItem();
        List<ItemStack> consumed = event.getAltar().consumedIngredients;

        if (startingRarity != null
                && event.getPlayer() instanceof ServerPlayer player) {
            List<ItemStack> echoes = new ArrayList<>(TOTAL_ECHOES);
            // The activation item plus the consumed ingredients must again make three matching
            // echoes. A null result from revalidation never equals the non-null starting rarity,
            // so it falls through to the refund.
            echoes.add(activation);
            echoes.addAll(consumed);
            if (validateEchoes(player, echoes) == startingRarity) {
                // The next tier is the following enum constant; for example, a starting ordinal of
                // 1 gives values()[2].
                PrefabRarity next = PrefabRarity.values()[
                        startingRarity.ordinal() + 1];
                ItemStack upgraded = PrefabEchoPool.roll(player,
                        player.getRandom(), next);
                // If the pool roll returns nothing, a single copy of the activation item relabeled
                // with the next rarity is used instead.
                if (upgraded.isEmpty()) {
                    upgraded = activation.copyWithCount(1);
                    PrefabBlueprintItem.setPrefabRarity(upgraded, next);
                }
                event.setResult(upgraded);
                player.displayClientMessage(Component.translatable(
                        "message.goeticlegacy.echo_upgrade.success",
                        next.getDisplayName()), true);
                return;
            }
        }

        // Refund path: no valid starting rarity, or the inputs no longer validate.
        event.setResult(activation.copy());
        BlockPos pos = event.getPos();
        for (ItemStack stack : consumed) {
            Containers.dropItemStack(event.getLevel(),
                    pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D,
                    stack.copy());
        }
        if (event.getPlayer() instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable(
                    "message.goeticlegacy.echo_upgrade.refunded"), true);
        }
    }

    @SubscribeEvent
    public static void onRitualInterrupted(RitualInterruptedEvent event) {
        if (isUpgradeRecipe(event.getRecipeId()))
            STARTING_RARITIES.remove(event.getAltar());
    }

    /**
     * Accepts the path "ritual/echo_upgrade" exactly or with an underscore suffix. For example,
     * "ritual/echo_upgrade_rare" matches but "ritual/echo_upgrades" does not, and any namespace
     * other than goeticlegacy fails.
     */
    private static boolean isUpgradeRecipe(ResourceLocation id) {
        return "goeticlegacy".equals(id.getNamespace()) &&
                (id.getPath().equals(UPGRADE_RECIPE_PREFIX)
                        || id.getPath().startsWith(
                                UPGRADE_RECIPE_PREFIX + '_'));
    }

    /**
     * An echo bound to a registry record must match a READY record whose
     * initial deployment is still pending. An unbound echo needs a prefab or
     * starter source, a template name and no capture id.
     */
    private static boolean isPristineEcho(ServerPlayer player,
                                          ItemStack stack) {
        // Both bound and unbound echoes must first be in the READY item state.
        if (PrefabBlueprintItem.getState(stack)
                != PrefabBlueprintItem.BlueprintState.READY) {
            return false;
        }
        UUID id = PrefabBlueprintItem.getStableBlueprintId(stack);
        // A bound echo is judged only by its registry record in the player's level; a missing
        // record counts as not pristine.
        if (id != null) {
            BlueprintRecord record = BlueprintRegistrySavedData
                    .get(player.serverLevel()).get(id);
            return record != null
                    && record.lifecycle() == BlueprintLifecycle.READY
                    && record.traits().isInitialDeploymentPending();
        }
        // An unbound echo must come from a prefab or starter source, have a non-blank template
        // name and a blank capture id.
        String source = PrefabBlueprintItem.getSourceType(stack);
        return ("prefab".equals(source) || "starter".equals(source))
                && !PrefabBlueprintItem.getTemplateName(stack).isBlank()
                && PrefabBlueprintItem.getCaptureId(stack).isBlank();
    }

}
