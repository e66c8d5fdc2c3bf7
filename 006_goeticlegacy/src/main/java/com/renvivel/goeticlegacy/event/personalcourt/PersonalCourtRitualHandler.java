/*
 * Guards and settles the personal court expansion ritual on a Goety dark altar, tracking each
 * attempt as an expansion record in PersonalCourtSavedData. On start it checks the dimension, the
 * level cap, any pending request and four blueprint echoes on nearby pedestals. It then reserves
 * an expansion tied to the altar's dimension and position, stopping the ritual on any failure. The
 * post-consume hook, finish and interrupt handlers record what the altar actually consumed against
 * that reservation. Finishing validates those items, marks the expansion paid and deploys the next
 * level, while interruption or failed validation cancels it and drops the recorded items at the
 * altar.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabRarity;
import com.renvivel.goeticlegacy.event.ritual.RitualFinishedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualInterruptedEvent;
import com.renvivel.goeticlegacy.event.ritual.RitualStartedEvent;
import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class PersonalCourtRitualHandler {
    /**
     * isExpandRecipe accepts this exact path or the path plus "_" and a suffix. For example,
     * ritual/personal_court_expand_2 matches, but ritual/personal_court_expanded does not.
     */
    private static final String EXPAND_RECIPE_PREFIX = "ritual/personal_court_expand";
    /**
     * Exactly this many blueprint stacks are required, each of count 1.
     */
    private static final int ECHO_COUNT = 4;

    private PersonalCourtRitualHandler() {}

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        if (!isExpandRecipe(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // The ritual may only proceed in the personal court dimension; anywhere else it is stopped
        // with an action-bar message.
        if (!event.getLevel().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            player.m_5661_(Component.m_237113_("§c扩容仪式只能在个人维度中进行"), true);
            event.getAltar().stopRitual(false);
            return;
        }

        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        PersonalCourtSavedData.PlotEntry plot = data.allocate(player.m_20148_());
        // A plot already at MAX_LEVEL cannot expand, so the ritual is refused.
        if (plot.level() >= PersonalCourtSavedData.MAX_LEVEL) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.personal_court.max_level"), true);
            event.getAltar().stopRitual(false);
            return;
        }
        // A requested level that differs from the current level means an earlier expansion is
        // still open. recoverLegacyPending is called for it, and this ritual is refused with both
        // rarities shown.
        if (plot.requestedLevel() != plot.level()) {
            data.recoverLegacyPending(player.m_20148_());
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.personal_court.expansion_pending",
                    PersonalCourtSavedData.rarity(plot.level()).getDisplayName(),
                    PersonalCourtSavedData.rarity(plot.requestedLevel()).getDisplayName()), true);
            event.getAltar().stopRitual(false);
            return;
        }

        // Echoes must match the rarity of the next level. For example, a plot at level 2 needs
        // echoes of rarity(3).
        PrefabRarity required = PersonalCourtSavedData.rarity(plot.level() + 1);
        List<ItemStack> offered = collectOfferedEchoes(event);
        // Checks the pedestal contents as they are at start; consumption is checked again when the
        // ritual finishes.
        if (!validateEchoes(player, offered, required)) {
            event.getAltar().stopRitual(false);
            return;
        }
        // Stores the altar's dimension id and position so matchesAltar can link later events to
        // this reservation. A null result means another expansion transaction is already open, and
        // the ritual is stopped.
        if (data.reserveExpansion(player.m_20148_(), plot.level(), plot.level() + 1,
                event.getLevel().m_46472_().m_135782_(), event.getPos()) == null) {
            player.m_5661_(Component.m_237113_("§c已有扩容事务正在处理，请先恢复或取消"), true);
            event.getAltar().stopRitual(false);
        }
    }

    private static List<ItemStack> collectOfferedEchoes(RitualStartedEvent event) {
        List<ItemStack> result = new ArrayList<>();
        int range = Ritual.PEDESTAL_RANGE;
        // Visits every position in the inclusive cube from pos minus range to pos plus range on
        // each axis.
        for (BlockPos pos : BlockPos.m_121940_(event.getPos().m_7918_(-range, -range, -range),
                event.getPos().m_7918_(range, range, range))) {
            if (event.getLevel().m_7702_(pos) instanceof PedestalBlockEntity pedestal) {
                // Reads pedestal slot 0, falling back to the empty stack when the item handler
                // capability is absent.
                ItemStack stack = pedestal.itemStackHandler.map(h -> h.getStackInSlot(0)).orElse(ItemStack.f_41583_);
                // Only prefab blueprints are collected, as copies, so the checks do not hold the
                // pedestal's live stacks.
                if (!stack.m_41619_() && stack.m_150930_(ModItems.PREFAB_BLUEPRINT.get()))
                    result.add(stack.m_41777_());
            }
        }
        return result;
    }

    private static boolean validateEchoes(ServerPlayer player, List<ItemStack> echoes, PrefabRarity required) {
        // The count is checked first. Three pedestals or one pedestal holding a stack of 2 both
        // fail with the echo_count message.
        if (echoes.size() != ECHO_COUNT || echoes.stream().anyMatch(stack -> stack.m_41613_() != 1)) {
            player.m_5661_(Component.m_237110_("message.goeticlegacy.personal_court.echo_count", ECHO_COUNT), true);
            return false;
        }
        // Each echo must be READY, must have a rarity and must match the required one. The first
        // failure sends its own message and returns false.
        for (ItemStack echo : echoes) {
            if (PrefabBlueprintItem.getState(echo) != PrefabBlueprintItem.BlueprintState.READY) {
                player.m_5661_(Component.m_237115_("message.goeticlegacy.personal_court.echo_invalid"), true);
                return false;
            }
            PrefabRarity rarity = PrefabBlueprintItem.getPrefabRarity(echo);
            if (rarity == null) {
                player.m_5661_(Component.m_237115_("message.goeticlegacy.personal_court.echo_invalid"), true);
                return false;
            }
            if (rarity != required) {
                player.m_5661_(Component.m_237110_("message.goeticlegacy.personal_court.wrong_level", required.getDisplayName()), true);
                return false;
            }
        }
        return true;
    }

    /**
     * Records the altar's consumed blueprints against the open expansion as soon as they are
     * consumed, so the record holds them before the ritual ends.
     */
    public static void onPostConsumeIngredients(DarkAltarBlockEntity altar) {
        // Does nothing on the client, for an altar without a level, or for any other recipe.
        if (altar.m_58904_() == null || altar.m_58904_().f_46443_ || altar.getCurrentRitualRecipe() == null
                || !isExpandRecipe(altar.getCurrentRitualRecipe().m_6423_())) return;
        if (!(altar.castingPlayer instanceof ServerPlayer player)) return;
        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        PersonalCourtSavedData.ExpansionRecord expansion = data.expansion(player.m_20148_());
        if (matchesAltar(expansion, altar))
            data.recordConsumed(player.m_20148_(), expansion.id(), consumedEchoes(altar));
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        if (!isExpandRecipe(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        PersonalCourtSavedData.ExpansionRecord expansion = data.expansion(player.m_20148_());
        List<ItemStack> consumed = consumedEchoes(event.getAltar());
        // With no open expansion at this altar, the consumed items are dropped back directly
        // without touching saved data. The player still gets a fresh focus.
        if (!matchesAltar(expansion, event.getAltar())) {
            refundDirect(event.getAltar(), consumed);
            player.m_5661_(Component.m_237113_("§c扩容事务记录缺失，已返还实际消耗的遗响"), true);
            finishWithFreshFocus(event);
            return;
        }
        // Re-records the final consumed list before validating it, so a later cancel refunds
        // exactly these items.
        data.recordConsumed(player.m_20148_(), expansion.id(), consumed);
        // Validates against the reserved target level, not against the plot's current level.
        PrefabRarity requiredAfterConsume = PersonalCourtSavedData.rarity(expansion.targetLevel());
        // If validation or marking the expansion paid fails, the expansion is cancelled.
        // refundRecorded then drops the record's items only if cancelRitual left it
        // REFUND_PENDING.
        if (!validateEchoes(player, consumed, requiredAfterConsume)
                || !data.markExpansionPaid(player.m_20148_(), expansion.id())) {
            refundRecorded(player, event.getAltar(), data.cancelRitual(player.m_20148_(), expansion.id()));
            finishWithFreshFocus(event);
            PersonalCourtSyncEvents.sync(player);
            return;
        }

        ServerLevel court = player.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        // An unloaded court level is treated like a retryable deploy failure.
        PersonalCourtPlatforms.DeployResult result = court == null
                ? PersonalCourtPlatforms.DeployResult.RETRYABLE_FAILURE
                : PersonalCourtPlatforms.deployLevel(player, court,
                data.get(player.m_20148_()), expansion.targetLevel());
        // Only RETRYABLE_FAILURE marks the expansion for retry; any other result is reported as
        // submitted.
        if (result == PersonalCourtPlatforms.DeployResult.RETRYABLE_FAILURE) {
            data.markExpansionRetryable(player.m_20148_(), "Platform submission unavailable");
            player.m_5661_(Component.m_237113_("§e遗响支付已安全记录，扩容任务将自动重试"), true);
        } else {
            player.m_5661_(Component.m_237113_("§b扩容仪式完成，平台正在提交"), true);
        }
        // The focus is replaced and the client resynced on both branches.
        finishWithFreshFocus(event);
        PersonalCourtSyncEvents.sync(player);
    }

    @SubscribeEvent
    public static void onRitualInterrupted(RitualInterruptedEvent event) {
        if (!isExpandRecipe(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        PersonalCourtSavedData.ExpansionRecord expansion = data.expansion(player.m_20148_());
        // Only an open expansion reserved at this altar is cancelled; an interrupt at any other
        // altar leaves saved data unchanged.
        if (!matchesAltar(expansion, event.getAltar())) return;
        data.recordConsumed(player.m_20148_(), expansion.id(), consumedEchoes(event.getAltar()));
        refundRecorded(player, event.getAltar(), data.cancelRitual(player.m_20148_(), expansion.id()));
    }

    // An expansion belongs to an altar when it is still open and was reserved at that altar's dimension and position
    private static boolean matchesAltar(PersonalCourtSavedData.ExpansionRecord expansion, DarkAltarBlockEntity altar) {
        // A null expansion, a terminal phase or an altar without a level fails before the
        // dimension id is compared as a string.
        return expansion != null && !expansion.phase().terminal() && altar.m_58904_() != null
                && expansion.altarDimension().equals(altar.m_58904_().m_46472_().m_135782_().toString())
                && expansion.altarPos().equals(altar.m_58899_());
    }

    private static boolean isExpandRecipe(ResourceLocation id) {
        // Requires the goeticlegacy namespace as well as the path rule.
        return "goeticlegacy".equals(id.m_135827_())
                && (id.m_135815_().equals(EXPAND_RECIPE_PREFIX)
                || id.m_135815_().startsWith(EXPAND_RECIPE_PREFIX + "_"));
    }

    private static List<ItemStack> consumedEchoes(DarkAltarBlockEntity altar) {
        // Copies are taken, so later changes to the altar's list do not alter the recorded items.
        return altar.consumedIngredients.stream()
                .filter(stack -> !stack.m_41619_() && stack.m_150930_(ModItems.PREFAB_BLUEPRINT.get()))
                .map(ItemStack::m_41777_).toList();
    }

    private static void refundRecorded(ServerPlayer player, DarkAltarBlockEntity altar,
            PersonalCourtSavedData.ExpansionRecord expansion) {
        // Acts only on a REFUND_PENDING record. Afterwards completeRefund is called, so this
        // method does not drop the same record twice.
        if (expansion == null || expansion.phase() != PersonalCourtSavedData.ExpansionPhase.REFUND_PENDING) return;
        refundDirect(altar, expansion.consumed());
        PersonalCourtSavedData.get(player.m_284548_()).completeRefund(player.m_20148_(), expansion.id());
        player.m_5661_(Component.m_237115_("message.goeticlegacy.personal_court.refunded"), true);
    }

    private static void refundDirect(DarkAltarBlockEntity altar, List<ItemStack> items) {
        if (altar.m_58904_() == null) return;
        // Each stack is dropped centred on the altar block, one block above its base.
        for (ItemStack stack : items)
            Containers.m_18992_(altar.m_58904_(), altar.m_58899_().m_123341_() + 0.5,
                    altar.m_58899_().m_123342_() + 1.0, altar.m_58899_().m_123343_() + 0.5, stack.m_41777_());
    }

    /**
     * Sets the ritual result to a new focus that carries the activation item's tag.
     */
    private static void finishWithFreshFocus(RitualFinishedEvent event) {
        ItemStack fresh = new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get());
        fresh.m_41751_(event.getActivationItem().m_41783_());
        event.setResult(fresh);
    }
}
