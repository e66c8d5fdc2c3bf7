/*
 * Runs the personal-court expansion ritual as an expansion record kept in PersonalCourtSavedData.
 * At the start it checks the dimension, the plot, the level cap and any unresolved request, and
 * looks for four pedestal blueprints of the next rarity. If all pass, it reserves an expansion
 * tied to the altar's dimension and position. The consumption hook and the finish and interrupt
 * handlers find that record by altar location and copy the blueprints the altar actually consumed
 * into it. On finish the record is validated again, marked paid and the level deployed; a failed
 * check or an interruption cancels it and drops the recorded items at the altar.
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
     * Matches the exact path or the path plus an underscore suffix, so personal_court_expand_2
     * counts but personal_court_expanded does not.
     */
    private static final String EXPAND_RECIPE_PREFIX = "ritual/personal_court_expand";
    /**
     * Exactly this many blueprint stacks are needed, and each stack must have a count of 1.
     */
    private static final int ECHO_COUNT = 4;

    private PersonalCourtRitualHandler() {
    }

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        // Rituals with other recipes pass through every handler here untouched.
        if (!isExpandRecipe(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!event.getLevel().m_46472_().equals(PersonalCourtSavedData.LEVEL_KEY)) {
            player.m_5661_(Component.m_237113_("§c扩容仪式只能在个人维度中进行"), true);
            event.getAltar().stopRitual(false);
            return;
        }
        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        PersonalCourtSavedData.PlotEntry plot = data.get(player.m_20148_());
        if (plot == null) {
            player.m_5661_(
                    Component.m_237115_("message.goeticlegacy.personal_court.no_plot"), true);
            event.getAltar().stopRitual(false);
            return;
        }
        // A plot already at its cap is refused before the offerings are inspected.
        if (plot.level() >= PersonalCourtSavedData.maxLevel(plot)) {
            player.m_5661_(
                    Component.m_237115_("message.goeticlegacy.personal_court.max_level"), true);
            event.getAltar().stopRitual(false);
            return;
        }
        // A requested level that differs from the current level means an earlier expansion is
        // still unresolved. Legacy recovery is started, both rarities are reported and this ritual
        // is stopped, so a second reservation is never attempted.
        if (plot.requestedLevel() != plot.level()) {
            data.recoverLegacyPending(player.m_20148_());
            player.m_5661_(Component.m_237110_("message.goeticlegacy.personal_court.expansion_pending",
                    PersonalCourtSavedData.rarity(plot.level()).getDisplayName(),
                    PersonalCourtSavedData.rarity(plot.requestedLevel()).getDisplayName()), true);
            event.getAltar().stopRitual(false);
            return;
        }
        // The blueprints must match the rarity of the next level; for example, a plot at level 1
        // needs four blueprints of rarity(2).
        PrefabRarity required = PersonalCourtSavedData.rarity(plot.level() + 1);
        // Nothing is consumed at this point, so the check runs on copies of what the pedestals
        // currently hold.
        List<ItemStack> offered = collectOfferedEchoes(event);
        if (!validateEchoes(player, offered, required)) {
            event.getAltar().stopRitual(false);
            return;
        }
        // The dimension id and altar position stored here are what matchesAltar later compares
        // against to find this record.
        var reservation = data.reserveExpansion(player.m_20148_(), plot.level(), plot.level() + 1,
                event.getLevel().m_46472_().m_135782_(), event.getPos());
        // Without a reservation the ritual is stopped, the same as after any failed check.
        if (reservation == null) {
            player.m_5661_(Component.m_237113_("§c已有扩容事务正在处理，请先恢复或取消"), true);
            event.getAltar().stopRitual(false);
        }
    }

    /**
     * Scans a cube around the altar, 2 * PEDESTAL_RANGE + 1 blocks on each side, and reads slot 0
     * of each pedestal. Empty slots and non-blueprint items are skipped, so they never count
     * toward the four. A pedestal without a handler yields an empty stack.
     */
    private static List<ItemStack> collectOfferedEchoes(RitualStartedEvent event) {
        List<ItemStack> result = new ArrayList<>();
        int range = Ritual.PEDESTAL_RANGE;
        for (BlockPos pos : BlockPos.m_121940_(
                event.getPos().m_7918_(-range, -range, -range),
                event.getPos().m_7918_(range, range, range))) {
            if (event.getLevel().m_7702_(pos) instanceof PedestalBlockEntity pedestal) {
                ItemStack stack = pedestal.itemStackHandler
                        .map(handler -> handler.getStackInSlot(0))
                        .orElse(ItemStack.f_41583_);
                if (!stack.m_41619_() && stack.m_150930_(ModItems.PREFAB_BLUEPRINT.get())) {
                    result.add(stack.m_41777_());
                }
            }
        }
        return result;
    }

    /**
     * Shared by the start check, which passes pedestal copies, and the finish check, which passes
     * consumed copies. The count is checked first, so three blueprints, or four with one stack of
     * 2, fail with the count message. An empty list also fails here. Otherwise the first blueprint
     * that is not READY, has no rarity or has the wrong rarity produces its message and returns
     * false.
     */
    private static boolean validateEchoes(ServerPlayer player, List<ItemStack> echoes, PrefabRarity required) {
        if (echoes.size() != ECHO_COUNT || echoes.stream().anyMatch(stack -> stack.m_41613_() != 1)) {
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.personal_court.echo_count", ECHO_COUNT), true);
            return false;
        }
        for (ItemStack echo : echoes) {
            if (PrefabBlueprintItem.getState(echo) != PrefabBlueprintItem.BlueprintState.READY) {
                player.m_5661_(Component.m_237115_(
                        "message.goeticlegacy.personal_court.echo_invalid"), true);
                return false;
            }
            PrefabRarity rarity = PrefabBlueprintItem.getPrefabRarity(echo);
            if (rarity == null) {
                player.m_5661_(Component.m_237115_(
                        "message.goeticlegacy.personal_court.echo_invalid"), true);
                return false;
            }
            if (rarity != required) {
                player.m_5661_(Component.m_237110_(
                        "message.goeticlegacy.personal_court.wrong_level", required.getDisplayName()), true);
                return false;
            }
        }
        return true;
    }

    /**
     * Skips client levels, altars with no recipe, non-expand recipes and casters that are not
     * server players. Recording right after consumption leaves the taken items in saved data,
     * where login recovery can refund them if the finish handler never runs.
     */
    public static void onPostConsumeIngredients(DarkAltarBlockEntity altar) {
        if (altar.m_58904_() == null || altar.m_58904_().f_46443_ || altar.getCurrentRitualRecipe() == null
                || !isExpandRecipe(altar.getCurrentRitualRecipe().m_6423_())
                || !(altar.castingPlayer instanceof ServerPlayer player)) return;
        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        var expansion = data.expansion(player.m_20148_());
        // 祭品消耗后立即记录到对应的扩容事务中
        if (matchesAltar(expansion, altar)) {
            data.recordConsumed(player.m_20148_(), expansion.id(), consumedEchoes(altar));
        }
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        if (!isExpandRecipe(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        var expansion = data.expansion(player.m_20148_());
        // Collected before the match check because both branches need it: a direct refund when no
        // record matches, and the record otherwise.
        List<ItemStack> consumed = consumedEchoes(event.getAltar());
        if (!matchesAltar(expansion, event.getAltar())) {
            // 没有匹配的扩容事务时，直接返还实际消耗的遗响
            refundDirect(event.getAltar(), consumed);
            player.m_5661_(Component.m_237113_("§c扩容事务记录缺失，已返还实际消耗的遗响"), true);
            finishWithFreshFocus(event);
            return;
        }
        // Stores the altar's final consumed list in the record before validating, so the cancel
        // path below has the items it needs to refund.
        data.recordConsumed(player.m_20148_(), expansion.id(), consumed);
        // The consumed items are checked again against the target rarity, because they can differ
        // from what the pedestals held at the start. If markExpansionPaid returns false, the same
        // cancel-and-refund path is taken. refundRecorded only drops items when cancelRitual
        // leaves the record in REFUND_PENDING.
        if (!validateEchoes(player, consumed, PersonalCourtSavedData.rarity(expansion.targetLevel()))
                || !data.markExpansionPaid(player.m_20148_(), expansion.id())) {
            refundRecorded(player, event.getAltar(), data.cancelRitual(player.m_20148_(), expansion.id()));
            finishWithFreshFocus(event);
            PersonalCourtSyncEvents.sync(player);
            return;
        }
        ServerLevel court = player.m_20194_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        PersonalCourtSavedData.PlotEntry currentPlot = data.get(player.m_20148_());
        // A missing court level is treated as a retryable failure, the same as a retryable result
        // from deployLevel.
        PersonalCourtPlatforms.DeployResult result = court == null
                ? PersonalCourtPlatforms.DeployResult.RETRYABLE_FAILURE
                : PersonalCourtPlatforms.deployLevel(player, court, currentPlot, expansion.targetLevel());
        if (result == PersonalCourtPlatforms.DeployResult.RETRYABLE_FAILURE) {
            // 维度或平台暂不可用时，将已支付的事务标记为可重试
            data.markExpansionRetryable(player.m_20148_(), "Platform submission unavailable");
            player.m_5661_(Component.m_237113_("§e遗响支付已安全记录，晋升任务将自动重试"), true);
        } else if (currentPlot != null && currentPlot.layout().chunkGenerated()) {
            // Levels 1 to 3 have fixed messages, and any other level falls back to its rarity's
            // display name.
            String msg = switch (expansion.targetLevel()) {
                case 1 -> "§b心灵之庭已晋升至普通，色彩正在复苏";
                case 2 -> "§b心灵之庭已晋升至精良，昼夜开始流转";
                case 3 -> "§b心灵之庭已晋升至稀有，外界边界已向你敞开";
                default -> "§b心灵之庭已晋升至 " + PersonalCourtSavedData.rarity(expansion.targetLevel()).getDisplayName();
            };
            player.m_5661_(Component.m_237113_(msg), true);
        } else {
            player.m_5661_(Component.m_237113_("§b扩容仪式完成，平台正在提交"), true);
        }
        // The retryable path and both success paths all return the focus and push the new state to
        // the client.
        finishWithFreshFocus(event);
        PersonalCourtSyncEvents.sync(player);
    }

    @SubscribeEvent
    public static void onRitualInterrupted(RitualInterruptedEvent event) {
        if (!isExpandRecipe(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        PersonalCourtSavedData data = PersonalCourtSavedData.get(player.m_284548_());
        var expansion = data.expansion(player.m_20148_());
        if (!matchesAltar(expansion, event.getAltar())) return;
        data.recordConsumed(player.m_20148_(), expansion.id(), consumedEchoes(event.getAltar()));
        refundRecorded(player, event.getAltar(), data.cancelRitual(player.m_20148_(), expansion.id()));
    }

    /**
     * A record matches only if it exists, its phase is not terminal and its stored dimension
     * string and position equal the altar's. Terminal records are therefore never reused for a new
     * ritual.
     */
    private static boolean matchesAltar(PersonalCourtSavedData.ExpansionRecord expansion,
                                        DarkAltarBlockEntity altar) {
        return expansion != null && !expansion.phase().terminal()
                && altar.m_58904_() != null
                && expansion.altarDimension().equals(altar.m_58904_().m_46472_().m_135782_().toString())
                && expansion.altarPos().equals(altar.m_58899_());
    }

    /**
     * The namespace must be goeticlegacy as well as the path matching.
     */
    private static boolean isExpandRecipe(ResourceLocation id) {
        return "goeticlegacy".equals(id.m_135827_())
                && (id.m_135815_().equals(EXPAND_RECIPE_PREFIX)
                || id.m_135815_().startsWith(EXPAND_RECIPE_PREFIX + "_"));
    }

    /**
     * Only non-empty blueprint stacks are kept, as copies, so other ritual ingredients are never
     * recorded or refunded.
     */
    private static List<ItemStack> consumedEchoes(DarkAltarBlockEntity altar) {
        return altar.consumedIngredients.stream()
                .filter(stack -> !stack.m_41619_() && stack.m_150930_(ModItems.PREFAB_BLUEPRINT.get()))
                .map(ItemStack::m_41777_)
                .toList();
    }

    /**
     * Acts only on REFUND_PENDING. completeRefund runs after the drops, so login recovery, which
     * also checks for REFUND_PENDING, does not pay the same record out again.
     */
    private static void refundRecorded(ServerPlayer player, DarkAltarBlockEntity altar,
                                       PersonalCourtSavedData.ExpansionRecord expansion) {
        if (expansion == null || expansion.phase() != PersonalCourtSavedData.ExpansionPhase.REFUND_PENDING) return;
        refundDirect(altar, expansion.consumed());
        PersonalCourtSavedData.get(player.m_284548_()).completeRefund(player.m_20148_(), expansion.id());
        player.m_5661_(
                Component.m_237115_("message.goeticlegacy.personal_court.refunded"), true);
    }

    /**
     * Drops a copy of each stack at the centre of the altar block, one block above its base.
     * Nothing happens if the altar has no level.
     */
    private static void refundDirect(DarkAltarBlockEntity altar, List<ItemStack> items) {
        if (altar.m_58904_() == null) return;
        for (ItemStack stack : items) {
            Containers.m_18992_(altar.m_58904_(), altar.m_58899_().m_123341_() + 0.5D,
                    altar.m_58899_().m_123342_() + 1.0D, altar.m_58899_().m_123343_() + 0.5D, stack.m_41777_());
        }
    }

    /**
     * Replaces the ritual's result with a new focus that carries the activation item's tag.
     */
    private static void finishWithFreshFocus(RitualFinishedEvent event) {
        ItemStack fresh = new ItemStack(ModItems.PERSONAL_COURT_FOCUS.get());
        fresh.m_41751_(event.getActivationItem().m_41783_());
        event.setResult(fresh);
    }
}
