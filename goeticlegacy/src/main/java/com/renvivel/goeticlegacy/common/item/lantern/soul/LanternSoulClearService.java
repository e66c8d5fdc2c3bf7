/*
 * Clears the soul from a lantern carrier through a two-step sneak-use confirmation kept per
 * player. The first use arms a Confirmation that records the stack, hand, vessel, payload,
 * dimension and a 100-tick window. A second matching use in a later tick of that window removes
 * the soul data and tells each per-vessel feature to drop that vessel. tick discards a
 * confirmation once anything it recorded stops matching, and stop drops the entries of a stopping
 * server.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;
import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class LanternSoulClearService {
    /**
     * originalPayload holds the tag instance for an identity check, and payload holds a copy for a
     * contents check. expires is started plus 100.
     */
    private record Confirmation(WeakReference<ItemStack> stack, InteractionHand hand, UUID vessel, CompoundTag originalPayload, CompoundTag payload, ResourceKey<Level> dimension, long started, long expires) {
    }

    /**
     * Weak keys let an entry vanish once its player object is no longer referenced anywhere else.
     */
    private static final Map<ServerPlayer, Confirmation> CONFIRMATIONS = new WeakHashMap<>();

    private LanternSoulClearService() {
    }

    public static boolean clearable(ItemStack stack, long now) {
        if (!LanternSoulCarrierPolicy.isSoulCarrier(stack)) {
            return false;
        }
        LanternSoulKind kind = LanternSoulData.read(stack.m_41783_(), now).orElse(null);
        // A soul kind must be readable at the given time, and an apostle soul also needs a stored
        // identity.
        return kind != null && (kind != LanternSoulKind.APOSTLE || LanternSoulApostleIdentity.read(stack.m_41783_()).isPresent());
    }

    public static boolean use(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!current(player) || !player.m_6144_() || !qualified(player, stack)) {
            // Any failed precondition also cancels a pending confirmation, so a stray use restarts
            // the sequence.
            CONFIRMATIONS.remove(player);
            return false;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        Confirmation previous = CONFIRMATIONS.get(player);
        // The first sneak-use only arms a confirmation; a later matching use within the window clears the soul.
        if (previous == null || !matches(player, previous, now) || previous.hand() != hand) {
            CONFIRMATIONS.put(player, new Confirmation(new WeakReference<>(stack), hand, LanternSoulData.vesselId(stack.m_41783_()), stack.m_41783_().m_128469_("LanternSoul"), stack.m_41783_().m_128469_("LanternSoul").m_6426_(), player.m_9236_().m_46472_(), now, now + 100L));
            notice(player, "lantern.message.confirm_clear_soul");
            return true;
        }
        // A repeat in the arming tick reports handled but clears nothing, so one tick cannot both
        // arm and confirm. Armed at 1000, clearing works from 1001 through 1099.
        if (now <= previous.started()) {
            return true;
        }
        CONFIRMATIONS.remove(player);
        UUID vessel = previous.vessel();
        LanternSoulCaptureService.clear(player, stack);
        // The two soul keys are removed on a copy, which is then set back on the stack.
        CompoundTag next = stack.m_41783_().m_6426_();
        next.m_128473_("LanternSoul");
        next.m_128473_("LanternContent");
        stack.m_41751_(next);
        // Each per-vessel feature drops what it tied to this vessel, and then the shared soul
        // effects are recomputed.
        LanternSoulWitherShield.clearSource(player, vessel);
        LanternSoulDragonFlight.clearSource(player, vessel);
        LanternSoulWatcherStorm.clearSource(player, vessel);
        LanternSoulApostleTitles.clearSource(player, vessel);
        LanternSoulSupportSummons.clearSource(player, vessel);
        LanternSoulVizierSummons.clearSource(player, vessel);
        LanternSoulGenericEffects.refresh(player);
        LanternSoulMonstrosity.refresh(player);
        player.m_150109_().m_6596_();
        LanternSoulVisualService.soulCleared(player, vessel);
        notice(player, "lantern.message.soul_cleared");
        return true;
    }

    private static boolean qualified(ServerPlayer player, ItemStack stack) {
        UUID vessel = LanternSoulData.vesselId(stack.m_41783_());
        // The stack must be the exact object held in either hand, and its vessel must be unique
        // among the player's accessible vessels.
        return clearable(stack, player.m_9236_().m_46467_()) && vessel != null && (player.m_21205_() == stack || player.m_21206_() == stack) && LanternSoulCarrierPolicy.unique(PhylacteryCarrierPolicy.accessibleVessels(player), stack, vessel);
    }

    private static boolean matches(ServerPlayer player, Confirmation confirmation, long now) {
        // A stack that has been garbage-collected fails at once. The window is half-open, from
        // started up to just before expires.
        ItemStack stack = confirmation.stack().get();
        // The payload must be the same tag instance and still hold equal contents as when the confirmation was armed.
        return stack != null && current(player) && now >= confirmation.started() && now < confirmation.expires() && confirmation.dimension().equals(player.m_9236_().m_46472_()) && player.m_21120_(confirmation.hand()) == stack && qualified(player, stack) && confirmation.vessel().equals(LanternSoulData.vesselId(stack.m_41783_())) && confirmation.originalPayload() == stack.m_41783_().m_128469_("LanternSoul") && confirmation.payload().equals(stack.m_41783_().m_128469_("LanternSoul"));
    }

    private static boolean current(ServerPlayer player) {
        // Both ItemEffectQuery.available and a UUID lookup that returns this exact instance must
        // hold.
        return ItemEffectQuery.available(player) && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    private static void notice(ServerPlayer player, String key) {
        PacketShowPrefabMessage.sendToPlayer(player, Component.m_237115_(key), 1, 80);
    }

    public static void tick(ServerPlayer player) {
        Confirmation confirmation = CONFIRMATIONS.get(player);
        // Checked every tick, so a moved stack, a changed payload, a dimension change or an
        // expired window drops the confirmation straight away.
        if (confirmation != null && !matches(player, confirmation, player.f_8924_.m_129783_().m_46467_())) {
            clear(player);
        }
    }

    public static void clear(ServerPlayer player) {
        CONFIRMATIONS.remove(player);
    }

    public static void stop(MinecraftServer server) {
        // Matches by server instance, so entries of players on other servers stay in place.
        CONFIRMATIONS.keySet().removeIf(player -> player.f_8924_ == server);
    }
}
