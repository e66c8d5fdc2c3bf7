/*
 * Chooses the lantern a player may use for an active ability and runs that ability. Candidate
 * stacks come from the main hand, the off hand and the Curios "lantern" slots; activation also
 * adds hotbar lanterns with SERVANT content. candidate() accepts a stack either as a soul carrier
 * of an implemented kind or as a servant contract bound to this player, which leads to a
 * projection toggle. While activate runs, the chosen Invocation is held in a ThreadLocal, so
 * activeSources and isProjectionSource answer only for that lantern. stillPresent re-checks that
 * lantern on each such query.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.BondedServantRecord;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PactState;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContentPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.event.common.AdvancementUtil;
import com.renvivel.goeticlegacy.network.lantern.PacketLanternSoulActive;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class LanternSoulActiveDispatcher {
    // The activation running on this thread; while set, active sources are narrowed to it.
    private static final ThreadLocal<Invocation> CURRENT = new ThreadLocal<>();

    private LanternSoulActiveDispatcher() {
    }

    public static boolean activate(ServerPlayer player) {
        // Refuses nested activation, so a handler that calls back into activate on the same thread
        // gets false.
        if (!valid(player) || CURRENT.get() != null) return false;
        List<ItemStack> accessible = PhylacteryCarrierPolicy.accessibleVessels(player);
        Invocation selected = null;
        // Equipped stacks are listed before hotbar stacks, so the first stack that yields a
        // candidate wins and equipped lanterns take priority.
        for (ItemStack stack : activationVessels(player)) {
            selected = candidate(player, stack, accessible);
            if (selected != null) break;
        }
        if (selected == null) return false;
        // The selection is set before dispatch so that handlers calling activeSources see only
        // this soul. The finally block clears it even when a handler throws.
        CURRENT.set(selected);
        try {
            // A servant contract carries no soul, so it toggles projection and skips the cooldown
            // check below.
            if (selected.soul() == null) {
                return PhylacteryItem.toggleProjection(player, selected.stack());
            }
            // A soul ability is refused while its item is on cooldown; this is the same check as
            // LanternItemCooldowns.blocked.
            if (player.m_36335_().m_41519_(selected.stack().m_41720_())) return false;
            // These cases mirror implemented(). Any other kind yields false.
            boolean success = switch (selected.soul().kind()) {
                case CRONE -> LanternSoulCroneActive.activate(player);
                case WITHER -> LanternSoulWitherShield.tryActivate(player);
                case ENDER_KEEPER -> LanternSoulWatcherStorm.activate(player);
                case ENDER_DRAGON -> LanternSoulDragonFlight.activate(player);
                case VIZIER -> LanternSoulVizierSummons.activate(player);
                case APOSTLE -> LanternSoulApostleTitles.activate(player);
                case HERESIARCH -> LanternSoulSupportSummons.activateHeresiarch(player);
                case BROOD_MOTHER -> LanternSoulSupportSummons.activateBroodMother(player);
                case REDSTONE_GOLEM -> LanternSoulSupportSummons.activateRedstone(player);
                case REDSTONE_MONSTROSITY -> LanternSoulMonstrosity.activate(player);
                case MINISTER -> LanternSoulSupportSummons.activateMinister(player);
                default -> false;
            };
            // Visuals and the advancement are granted only when the ability reports success.
            if (success) {
                LanternSoulVisualService.activated(player, selected.soul());
                AdvancementUtil.award(player, "lantern_active_skill", "active");
            }
            return success;
        } finally {
            CURRENT.remove();
        }
    }

    /**
     * A null action is rejected. DRAGON_DASH goes straight to dash without selecting a vessel;
     * every other action goes through the general activation.
     */
    public static boolean activate(ServerPlayer player, PacketLanternSoulActive.Action action) {
        if (action == null || !valid(player) || CURRENT.get() != null) return false;
        return action == PacketLanternSoulActive.Action.DRAGON_DASH
                ? LanternSoulDragonFlight.dash(player)
                : activate(player);
    }

    public static List<LanternSoulCarrierPolicy.ActiveSoul> activeSources(ServerPlayer player) {
        if (!valid(player)) return List.of();
        Invocation current = CURRENT.get();
        if (current != null) {
            // Inside an activation, the answer is empty when asked for another player, when the
            // activation is a projection toggle, or when the chosen stack no longer checks out.
            if (current.player() != player || current.soul() == null || !stillPresent(current)) return List.of();
            return List.of(current.soul());
        }
        List<ItemStack> accessible = PhylacteryCarrierPolicy.accessibleVessels(player);
        ArrayList<LanternSoulCarrierPolicy.ActiveSoul> result = new ArrayList<>();
        // Outside an activation, the list has one entry per equipped soul lantern; hotbar stacks
        // are not included.
        for (ItemStack stack : equipped(player)) {
            Invocation invocation = candidate(player, stack, accessible);
            if (invocation != null && invocation.soul() != null) result.add(invocation.soul());
        }
        return List.copyOf(result);
    }

    @Nullable
    public static LanternSoulCarrierPolicy.ActiveSoul activeSource(
            ServerPlayer player, UUID vesselId) {
        if (!valid(player) || vesselId == null) return null;
        List<ItemStack> accessible = PhylacteryCarrierPolicy.accessibleVessels(player);
        for (ItemStack stack : equipped(player)) {
            // The first equipped stack with a matching vessel id decides the result; later stacks
            // are not examined.
            if (!vesselId.equals(LanternSoulData.vesselId(stack.m_41783_()))) continue;
            Invocation invocation = candidate(player, stack, accessible);
            return invocation == null ? null : invocation.soul();
        }
        return null;
    }

    /**
     * The match is by object identity, so only the exact stack being used for projection in the
     * current activation qualifies.
     */
    public static boolean isProjectionSource(ServerPlayer player, ItemStack stack) {
        Invocation current = CURRENT.get();
        return current != null && current.player() == player && current.stack() == stack
                && current.soul() == null && stillPresent(current);
    }

    private static boolean stillPresent(Invocation invocation) {
        // The stack must still be the same object among the activation vessels, so a replaced or
        // copied stack counts as gone.
        if (!valid(invocation.player())
                || activationVessels(invocation.player()).stream()
                .noneMatch(stack -> stack == invocation.stack())) {
            return false;
        }
        Invocation current = candidate(invocation.player(), invocation.stack(),
                PhylacteryCarrierPolicy.accessibleVessels(invocation.player()));
        // candidate is recomputed, and the vessel id and the soul kind must match the original
        // selection; for a projection toggle, both souls must be absent.
        return current != null && current.vesselId().equals(invocation.vesselId())
                && (invocation.soul() == null ? current.soul() == null
                : current.soul() != null && current.soul().kind() == invocation.soul().kind());
    }

    private static boolean valid(ServerPlayer player) {
        // The player must pass several player and server checks and ItemEffectQuery.available. The
        // lookup by m_20148_() through f_8924_.m_6846_() must also return this same object, so a
        // stale player instance is rejected.
        return player != null
                && player.f_8924_.m_18695_()
                && !player.m_213877_()
                && player.m_6084_()
                && !player.m_5833_()
                && ItemEffectQuery.available(player)
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    private static List<ItemStack> activationVessels(ServerPlayer player) {
        ArrayList<ItemStack> result = new ArrayList<>(equipped(player));
        // Hotbar slots only.
        for (int slot = 0; slot < Math.min(9, player.m_150109_().f_35974_.size()); slot++) {
            ItemStack stack = player.m_150109_().f_35974_.get(slot);
            if (PhylacteryCarrierPolicy.isLantern(stack)
                    && PhylacteryContentPolicy.content(stack.m_41783_(), player.m_9236_().m_46467_())
                    == PhylacteryContentPolicy.Content.SERVANT
                    && result.stream().noneMatch(existing -> existing == stack)) {
                result.add(stack);
            }
        }
        return result;
    }

    private static List<ItemStack> equipped(ServerPlayer player) {
        ArrayList<ItemStack> result = new ArrayList<>();
        // The main hand is always added, even when empty, because candidate rejects empty stacks
        // later. The off hand is added unless it is the same object.
        result.add(player.m_21205_());
        if (player.m_21206_() != player.m_21205_()) result.add(player.m_21206_());
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            // Without a "lantern" slot type, no curio stacks are added.
            ICurioStacksHandler lanternStacks = inventory.getCurios().get("lantern");
            if (lanternStacks == null) return;
            IDynamicStackHandler stacks = lanternStacks.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (result.stream().noneMatch(existing -> existing == stack)) result.add(stack);
            }
        });
        return result;
    }

    private static Invocation candidate(
            ServerPlayer player, ItemStack stack, List<ItemStack> accessible) {
        // Only a single lantern with a count of exactly 1 qualifies.
        if (stack.m_41619_() || stack.m_41613_() != 1 || !PhylacteryCarrierPolicy.isLantern(stack)) {
            return null;
        }
        UUID vesselId = LanternSoulData.vesselId(stack.m_41783_());
        // The stack needs a vessel id that LanternSoulCarrierPolicy.unique accepts among the
        // accessible vessels.
        if (vesselId == null || !LanternSoulCarrierPolicy.unique(accessible, stack, vesselId)) return null;
        // The soul path is tried first. If no kind can be read, the stack falls through to the
        // servant checks.
        if (LanternSoulCarrierPolicy.isSoulCarrier(stack)) {
            LanternSoulKind kind = LanternSoulData.read(stack.m_41783_(), player.m_9236_().m_46467_()).orElse(null);
            if (kind != null) {
                // An unimplemented kind, or an Apostle without a stored identity, is rejected
                // outright instead of falling back to the servant path.
                if (!implemented(kind)
                        || (kind == LanternSoulKind.APOSTLE
                        && LanternSoulApostleIdentity.read(stack.m_41783_()).isEmpty())) return null;
                return new Invocation(player, stack, vesselId,
                        new LanternSoulCarrierPolicy.ActiveSoul(kind, vesselId, new ItemEffectContext(player, stack)));
            }
        }
        // The servant path needs SERVANT content, a BOUND or CONFIRMING_RELEASE pact, and a record
        // whose entity type is registered and whose Owner equals this player.
        if (PhylacteryContentPolicy.content(stack.m_41783_(), player.m_9236_().m_46467_())
                != PhylacteryContentPolicy.Content.SERVANT) return null;
        PactState state = PactState.load(stack.m_41783_());
        if (state != PactState.BOUND && state != PactState.CONFIRMING_RELEASE) return null;
        BondedServantRecord record = BondedServantRecord.load(stack.m_41783_());
        if (record == null
                || !ForgeRegistries.ENTITY_TYPES.containsKey(record.entityType())
                || !record.sourceNBT().m_128403_("Owner")
                || !player.m_20148_().equals(record.sourceNBT().m_128342_("Owner"))) return null;
        // A null soul marks a projection toggle rather than a soul ability.
        return new Invocation(player, stack, vesselId, null);
    }

    /**
     * This list must stay in step with the switch in activate, or a kind will be selected but then
     * fail with false.
     */
    private static boolean implemented(LanternSoulKind kind) {
        return switch (kind) {
            case CRONE, WITHER, ENDER_KEEPER, ENDER_DRAGON, APOSTLE, VIZIER,
                    REDSTONE_GOLEM, HERESIARCH, REDSTONE_MONSTROSITY,
                    BROOD_MOTHER, MINISTER -> true;
            default -> false;
        };
    }

    /**
     * A null soul means the invocation toggles projection.
     */
    private record Invocation(
            ServerPlayer player, ItemStack stack, UUID vesselId,
            @Nullable LanternSoulCarrierPolicy.ActiveSoul soul) {
    }
}
