/*
 * Chooses which lantern a player's active-skill request acts on, and runs it. activate walks the
 * activation vessels in order (hands, lantern curio slots, then servant lanterns in the first nine
 * inventory slots). It takes the first stack candidate accepts: a soul lantern of an implemented
 * kind, or a bound servant lantern whose recorded servant is owned by this player. While the skill
 * runs, a thread-local Invocation holds the choice. This blocks nested activation and limits
 * activeSources and isProjectionSource to that one stack; finally always clears it. Soul skills
 * respect and start the item cooldown, while servant lanterns toggle projection instead.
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

public final class LanternSoulActiveDispatcher {
    /**
     * Set only while activate is running; any activation on the same thread during that time is
     * refused.
     */
    private static final ThreadLocal<Invocation> CURRENT = new ThreadLocal<>();
    private LanternSoulActiveDispatcher() {
    }

    /**
     * soul is null for a servant lantern, which means the projection path.
     */
    private record Invocation(ServerPlayer player, ItemStack stack, UUID vesselId,
                              LanternSoulCarrierPolicy.ActiveSoul soul) {
    }

    public static boolean activate(ServerPlayer player) {
        if (!valid(player) || CURRENT.get() != null) return false;
        // The accessible vessel list is built once and passed to every candidate call for its
        // uniqueness check.
        List<ItemStack> vessels = PhylacteryCarrierPolicy.accessibleVessels(player);
        Invocation selected = null;
        // The first accepted stack wins, so the order built by activationVessels decides which
        // lantern fires.
        for (ItemStack stack : activationVessels(player)) {
            selected = candidate(player, stack, vessels);
            if (selected != null) break;
        }
        if (selected == null) {
            return false;
        }
        CURRENT.set(selected);
        try {
            // Servant projection does not go through the item cooldown check below.
            if (selected.soul() == null) {
                return PhylacteryItem.toggleProjection(player, selected.stack());
            }
            // Stack-stored cooldowns are applied first, so a lantern still cooling down is refused
            // here.
            LanternItemCooldowns.restore(player);
            if (player.m_36335_().m_41519_(selected.stack().m_41720_())) {
                return false;
            }
            // These are the same eleven kinds implemented() accepts, so default is reached only
            // for kinds candidate already rejects.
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
            // The cooldown, visuals and advancement only follow a successful activation; a failed
            // one leaves the lantern ready.
            if (success) {
                LanternItemCooldowns.start(player, selected.stack());
                LanternSoulVisualService.activated(player, selected.soul());
                AdvancementUtil.award(player, "lantern_active_skill", "active");
            }
            return success;
        } finally {
            // Cleared even on exceptions; a leftover value would make every later activation on
            // this thread return false.
            CURRENT.remove();
        }
    }

    public static boolean activate(ServerPlayer player,
                                   PacketLanternSoulActive.Action action) {
        if (action == null || !valid(player) || CURRENT.get() != null) {
            return false;
        }
        // A dash goes straight to dragon flight without choosing a lantern; any other action runs
        // the normal activation.
        return action == PacketLanternSoulActive.Action.DRAGON_DASH
                ? LanternSoulDragonFlight.dash(player) : activate(player);
    }

    public static java.util.List<LanternSoulCarrierPolicy.ActiveSoul> activeSources(
            ServerPlayer player) {
        if (!valid(player)) return java.util.List.of();
        Invocation scope = CURRENT.get();
        // Inside an invocation only the chosen soul counts, and only for the same player and while
        // the lantern is still present and unchanged.
        if (scope != null) {
            return scope.player() == player
                    && scope.soul() != null && stillPresent(scope)
                    ? java.util.List.of(scope.soul()) : java.util.List.of();
        }
        List<ItemStack> vessels = PhylacteryCarrierPolicy.accessibleVessels(player);
        java.util.ArrayList<LanternSoulCarrierPolicy.ActiveSoul> souls =
                new java.util.ArrayList<>();
        // Outside an invocation every equipped soul lantern that passes candidate counts; hotbar
        // lanterns are not included here.
        for (ItemStack stack : equipped(player)) {
            Invocation source = candidate(player, stack, vessels);
            if (source != null && source.soul() != null) souls.add(source.soul());
        }
        return java.util.List.copyOf(souls);
    }

    @Nullable
    public static LanternSoulCarrierPolicy.ActiveSoul activeSource(
            ServerPlayer player, UUID vesselId) {
        if (!valid(player) || vesselId == null) return null;
        List<ItemStack> vessels = PhylacteryCarrierPolicy.accessibleVessels(player);
        // The first equipped stack with this vessel id decides the result; if candidate rejects
        // it, null is returned without looking further.
        for (ItemStack stack : equipped(player)) {
            if (!vesselId.equals(LanternSoulData.vesselId(stack.m_41783_()))) continue;
            Invocation source = candidate(player, stack, vessels);
            return source == null ? null : source.soul();
        }
        return null;
    }

    /**
     * True only during a servant-projection invocation for this exact stack object.
     */
    public static boolean isProjectionSource(ServerPlayer player, ItemStack stack) {
        Invocation scope = CURRENT.get();
        return scope != null && scope.player() == player && scope.stack() == stack
                && scope.soul() == null && stillPresent(scope);
    }

    /**
     * Fails if the stack left the activation vessels during the skill, now resolves to another
     * vessel id, or changed between soul and servant or to another soul kind.
     */
    private static boolean stillPresent(Invocation scope) {
        if (!valid(scope.player())
                || activationVessels(scope.player()).stream()
                .noneMatch(existing -> existing == scope.stack())) {
            return false;
        }
        Invocation current = candidate(scope.player(), scope.stack(),
                PhylacteryCarrierPolicy.accessibleVessels(scope.player()));
        return current != null && current.vesselId().equals(scope.vesselId())
                && (scope.soul() == null ? current.soul() == null
                : current.soul() != null
                && current.soul().kind() == scope.soul().kind());
    }

    private static boolean valid(ServerPlayer player) {
        // Among the other checks, the player-list lookup by this player's UUID must return this
        // same object.
        return player != null && player.f_8924_.m_18695_()
                && !player.m_213877_() && player.m_6084_()
                && !player.m_5833_()
                && ItemEffectQuery.available(player)
                && player.f_8924_.m_6846_()
                .m_11259_(player.m_20148_()) == player;
    }

    private static List<ItemStack> activationVessels(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>(equipped(player));
        // Looks at no more than the first nine slots of that list, adding servant-content lanterns
        // that are not already present by identity.
        for (int slot = 0; slot < Math.min(9, player.m_150109_().f_35974_.size()); slot++) {
            ItemStack stack = player.m_150109_().f_35974_.get(slot);
            if (PhylacteryCarrierPolicy.isLantern(stack)
                    && PhylacteryContentPolicy.content(stack.m_41783_(),
                    player.m_9236_().m_46467_())
                    == PhylacteryContentPolicy.Content.SERVANT
                    && stacks.stream().noneMatch(existing -> existing == stack)) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    private static List<ItemStack> equipped(ServerPlayer player) {
        List<ItemStack> result = new ArrayList<>();
        // Main hand first, then the off hand if it is a different object, then each stack in the
        // "lantern" curio slots. Duplicates are skipped by identity, but empty stacks can be
        // included; candidate rejects those.
        result.add(player.m_21205_());
        if (player.m_21206_() != player.m_21205_()) result.add(player.m_21206_());
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            var stacksHandler = inventory.getCurios().get("lantern");
            if (stacksHandler == null) return;
            var stacks = stacksHandler.getStacks();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                ItemStack stack = stacks.getStackInSlot(slot);
                if (result.stream().noneMatch(existing -> existing == stack)) result.add(stack);
            }
        });
        return result;
    }

    private static Invocation candidate(ServerPlayer player, ItemStack stack,
                                        List<ItemStack> vessels) {
        // Only a single, non-empty lantern can act.
        if (stack.m_41619_() || stack.m_41613_() != 1
                || !PhylacteryCarrierPolicy.isLantern(stack)) {
            return null;
        }
        UUID id = LanternSoulData.vesselId(stack.m_41783_());
        // A stack with no vessel id, or one that fails the uniqueness check against the accessible
        // vessels, is rejected.
        if (id == null
                || !LanternSoulCarrierPolicy.unique(vessels, stack, id)) {
            return null;
        }
        if (LanternSoulCarrierPolicy.isSoulCarrier(stack)) {
            LanternSoulKind kind = LanternSoulData.read(
                    stack.m_41783_(), player.m_9236_().m_46467_()).orElse(null);
            // A carrier without a readable soul falls back to the servant checks below.
            if (kind != null) {
                // An unimplemented kind, or an Apostle with no stored identity, is rejected here
                // and does not fall back to the servant checks.
                return !implemented(kind)
                        || (kind == LanternSoulKind.APOSTLE
                        && LanternSoulApostleIdentity.read(stack.m_41783_()).isEmpty())
                        ? null
                        : new Invocation(player, stack, id,
                        new LanternSoulCarrierPolicy.ActiveSoul(
                                kind, id, new ItemEffectContext(player, stack)));
            }
        }
        if (PhylacteryContentPolicy.content(stack.m_41783_(), player.m_9236_()
                .m_46467_()) != PhylacteryContentPolicy.Content.SERVANT) {
            return null;
        }
        PactState state = PactState.load(stack.m_41783_());
        // Only pacts in BOUND or CONFIRMING_RELEASE state can project.
        if (state != PactState.BOUND && state != PactState.CONFIRMING_RELEASE) {
            return null;
        }
        BondedServantRecord record = BondedServantRecord.load(stack.m_41783_());
        // The servant record must exist, its entity type must be registered, and it must have an
        // Owner UUID equal to this player's.
        return record == null
                || !ForgeRegistries.ENTITY_TYPES.containsKey(record.entityType())
                || !record.sourceNBT().m_128403_("Owner")
                || !player.m_20148_().equals(
                record.sourceNBT().m_128342_("Owner"))
                ? null
                : new Invocation(player, stack, id, null);
    }

    private static boolean implemented(LanternSoulKind kind) {
        return switch (kind) {
            case CRONE, WITHER, ENDER_KEEPER, ENDER_DRAGON,
                    VIZIER, APOSTLE, HERESIARCH, BROOD_MOTHER,
                    REDSTONE_GOLEM, REDSTONE_MONSTROSITY, MINISTER -> true;
            default -> false;
        };
    }
}
