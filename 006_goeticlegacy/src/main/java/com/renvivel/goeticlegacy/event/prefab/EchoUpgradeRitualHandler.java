/*
 * Handles echo upgrade rituals at Goety dark altars; events whose recipe id is not an echo upgrade
 * are ignored. When a ritual starts, it copies the prefab blueprints from the activation item and
 * nearby pedestals, validates them, and stores the result for that altar instance. When the ritual
 * finishes, it takes that state back and either raises the activation blueprint's rarity by one
 * step or returns it unchanged and drops back pedestal blueprints that were used up. An
 * interrupted ritual only discards the stored state.
 */
package com.renvivel.goeticlegacy.event.prefab;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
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

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class EchoUpgradeRitualHandler {
    private static final String UPGRADE_RECIPE_PREFIX = "ritual/echo_upgrade";
    private static final int TOTAL_ECHOES = 3;
    /**
     * Keyed by object identity, so each altar instance has its own entry. Entries are removed when
     * the ritual finishes or is interrupted.
     */
    private static final Map<DarkAltarBlockEntity, UpgradeState> UPGRADE_STATES = new IdentityHashMap<>();

    private EchoUpgradeRitualHandler() {}

    /**
     * A copy of a stack taken at ritual start, together with where it sat. The activation item is
     * recorded at the altar position.
     */
    private record EchoSnapshot(ItemStack copy, BlockPos pos) {}

    private static final class UpgradeState {
        final List<EchoSnapshot> echoes = new ArrayList<>();
        PrefabRarity rarity;
        boolean valid;
    }

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        if (!isUpgradeRecipe(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        UpgradeState state = new UpgradeState();
        Level level = event.getLevel();
        BlockPos altarPos = event.getPos();
        ItemStack activation = event.getActivationItem();
        if (!activation.m_41619_() && activation.m_150930_(ModItems.PREFAB_BLUEPRINT.get())) {
            state.echoes.add(new EchoSnapshot(activation.m_41777_(), altarPos.m_7949_()));
        }

        final int range = Ritual.PEDESTAL_RANGE;
        // Scans the cube of side 2 × range + 1 around the altar. Each pedestal whose slot 0 holds
        // a prefab blueprint adds one echo.
        for (BlockPos pos : BlockPos.m_121940_(altarPos.m_7918_(-range, -range, -range),
                altarPos.m_7918_(range, range, range))) {
            BlockEntity be = level.m_7702_(pos);
            if (!(be instanceof PedestalBlockEntity pedestal)) continue;
            // A pedestal without an item handler reads as empty and is skipped.
            ItemStack stack = pedestal.itemStackHandler.map(h -> h.getStackInSlot(0)).orElse(ItemStack.f_41583_);
            if (stack.m_41619_() || !stack.m_150930_(ModItems.PREFAB_BLUEPRINT.get())) continue;
            state.echoes.add(new EchoSnapshot(stack.m_41777_(), pos.m_7949_()));
        }

        // Invalid states are stored too, so that onRitualFinished refunds instead of upgrading.
        state.valid = validateEchoes(player, state);
        UPGRADE_STATES.put(event.getAltar(), state);
    }

    private static boolean validateEchoes(ServerPlayer player, UpgradeState state) {
        // Checks stop at the first failure and send one message each: count first, then each
        // echo's pristine state and rarity, then the top rarity. The activation item plus three
        // pedestal blueprints make a count of 4, which fails at once.
        if (state.echoes.size() != TOTAL_ECHOES) {
            player.m_5661_(Component.m_237110_("message.goeticlegacy.echo_upgrade.count", TOTAL_ECHOES), true);
            return false;
        }

        PrefabRarity rarity = null;
        for (EchoSnapshot snap : state.echoes) {
            if (!isPristineEcho(player, snap.copy())) {
                player.m_5661_(Component.m_237115_("message.goeticlegacy.echo_upgrade.previously_deployed"), true);
                return false;
            }

            PrefabRarity r = PrefabBlueprintItem.getPrefabRarity(snap.copy());
            if (r == null) { player.m_5661_(Component.m_237115_("message.goeticlegacy.echo_upgrade.invalid"), true); return false; }
            // The first echo sets the expected rarity, and any later echo with a different rarity
            // fails the whole set.
            if (rarity == null) { rarity = r; }
            else if (rarity != r) { player.m_5661_(Component.m_237115_("message.goeticlegacy.echo_upgrade.mixed"), true); return false; }
        }

        if (rarity == PrefabRarity.TRANSCENDENT) {
            player.m_5661_(Component.m_237115_("message.goeticlegacy.echo_upgrade.max_rarity"), true);
            return false;
        }

        state.rarity = rarity;
        return true;
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        if (!isUpgradeRecipe(event.getRecipeId())) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        UpgradeState state = UPGRADE_STATES.remove(event.getAltar());
        if (state == null) return;

        // A failed set still finishes: the result is an unchanged copy of the activation item, and
        // pedestal blueprints are dropped back.
        if (!state.valid || state.rarity == null) {
            event.setResult(event.getActivationItem().m_41777_());
            refundPedestalEchoes(event, state);
            player.m_5661_(Component.m_237115_("message.goeticlegacy.echo_upgrade.refunded"), true);
            return;
        }

        ItemStack upgraded = event.getActivationItem().m_41777_();
        // Takes the constant declared right after the current rarity, so a set whose rarity has
        // ordinal 1 yields values()[2].
        PrefabRarity next = PrefabRarity.values()[state.rarity.ordinal() + 1];
        PrefabBlueprintItem.setPrefabRarity(upgraded, next);
        event.setResult(upgraded);
        player.m_5661_(Component.m_237110_("message.goeticlegacy.echo_upgrade.success", next.getDisplayName()), true);
    }

    @SubscribeEvent
    public static void onRitualInterrupted(RitualInterruptedEvent event) {
        if (!isUpgradeRecipe(event.getRecipeId())) return;
        // No refund is made here; the state is only forgotten.
        UPGRADE_STATES.remove(event.getAltar());
    }

    private static boolean isUpgradeRecipe(ResourceLocation id) {
        // For example, goeticlegacy:ritual/echo_upgrade and goeticlegacy:ritual/echo_upgrade_rare
        // match, but ritual/echo_upgrades or another namespace does not.
        return "goeticlegacy".equals(id.m_135827_())
                && (id.m_135815_().equals(UPGRADE_RECIPE_PREFIX)
                || id.m_135815_().startsWith(UPGRADE_RECIPE_PREFIX + "_"));
    }

    private static boolean isPristineEcho(ServerPlayer player, ItemStack stack) {
        if (PrefabBlueprintItem.getState(stack) != PrefabBlueprintItem.BlueprintState.READY) return false;
        UUID id = PrefabBlueprintItem.getStableBlueprintId(stack);
        // With a stable id, the registry record decides: it must exist, be READY, and still have
        // its initial deployment pending.
        if (id != null) {
            BlueprintRecord record = BlueprintRegistrySavedData.get(player.m_284548_()).get(id);
            return record != null
                    && record.lifecycle() == BlueprintLifecycle.READY
                    && record.traits().isInitialDeploymentPending();
        }
        // Without a stable id, the item itself must come from a prefab or starter source, name a
        // template, and carry no capture id.
        String source = PrefabBlueprintItem.getSourceType(stack);
        return ("prefab".equals(source) || "starter".equals(source))
                && !PrefabBlueprintItem.getTemplateName(stack).isBlank()
                && PrefabBlueprintItem.getCaptureId(stack).isBlank();
    }

    private static void refundPedestalEchoes(RitualFinishedEvent event, UpgradeState state) {
        Level level = event.getLevel();
        BlockPos altarPos = event.getPos();
        // At most TOTAL_ECHOES - 1 items, here 2, are refunded. The altar-position snapshot is
        // skipped because the activation item comes back as the result.
        int remainingRefunds = TOTAL_ECHOES - 1;
        for (EchoSnapshot snap : state.echoes) {
            if (remainingRefunds <= 0) break;
            if (snap.pos().equals(altarPos)) continue;

            int currentCount = 0;
            BlockEntity be = level.m_7702_(snap.pos());
            if (be instanceof PedestalBlockEntity pedestal) {
                ItemStack current = pedestal.itemStackHandler.map(h -> h.getStackInSlot(0)).orElse(ItemStack.f_41583_);
                // Whatever is still on the pedestal and matches the snapshot under m_150942_
                // counts as not used up.
                if (ItemStack.m_150942_(current, snap.copy())) {
                    currentCount = current.m_41613_();
                }
            }
            // Refunds the part of the snapshot no longer on the pedestal, capped by the refunds
            // left. A snapshot count of 1 with an empty pedestal gives 1; with the item still
            // there it gives 0 and nothing drops.
            int consumed = Math.min(remainingRefunds, Math.max(0, snap.copy().m_41613_() - currentCount));
            if (consumed == 0) continue;
            ItemStack refund = snap.copy().m_41777_();
            refund.m_41764_(consumed);
            // The refund spawns centred on the pedestal's block column, one block above its base.
            Containers.m_18992_(level, snap.pos().m_123341_() + 0.5, snap.pos().m_123342_() + 1.0, snap.pos().m_123343_() + 0.5, refund);
            remainingRefunds -= consumed;
        }
    }
}
