/*
 * Runs the apostle soul's timed title window for a player. All state lives in one compound under
 * DATA in persistent data, with Version, Title, Vessel, Duration, Elapsed and Cooldown entries.
 * activate opens a 400-count window with a 1200-count cooldown. onlineTick counts both down, heals
 * for title 0, and gives a passive heal to eligible players. activeTitle checks on every call that
 * the stored vessel is still an active apostle source with the same title, so removing the lantern
 * stops every title effect. refreshDefense keeps title 10's armour modifiers in line with that
 * result.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class LanternSoulApostleTitles {
    private static final String DATA = "goeticlegacy:apostle_soul_title";
    private static final UUID ARMOR = UUID.fromString("a50c3ef5-e858-4e92-8cb8-8785dbec907b");
    private static final UUID TOUGHNESS = UUID.fromString("f7c041de-512c-4216-8d25-f9199f2099d9");
    private LanternSoulApostleTitles() {}

    public static int itemCooldownRemaining(ServerPlayer player) {
        // Clamps the stored Cooldown into 0..1200, so corrupt or oversized values cannot leak out.
        return Math.max(0, Math.min(1200, player.getPersistentData().m_128469_(DATA).m_128451_("Cooldown")));
    }

    public static boolean activate(ServerPlayer player) {
        // The checks run in order: current and player state, then an identity-bearing apostle
        // source, then the cooldown. The first failure returns false, and only the last two send a
        // message.
        if (!current(player) || !player.m_6084_() || player.m_5833_()) return false;
        var source = source(player, null);
        if (source == null) {
            PacketShowPrefabMessage.sendToPlayer(player, Component.m_237115_("message.goeticlegacy.apostle_title.no_identity"), 1, 80);
            return false;
        }
        int cooldown = Math.max(0, Math.min(1200, state(player).m_128451_("Cooldown")));
        if (cooldown > 0) {
            // (cooldown + 19) / 20 rounds up to whole 20-count units, so a cooldown of 21 shows 2
            // and a cooldown of 20 shows 1.
            PacketShowPrefabMessage.sendToPlayer(player, Component.m_237110_("message.goeticlegacy.apostle_title.cooldown", (cooldown + 19) / 20), 1, 80);
            return false;
        }
        // Replaces the whole compound, so a leftover Elapsed or Vessel from an earlier window is
        // discarded. Version 2 is what activeTitle demands.
        var data = new CompoundTag();
        data.m_128405_("Version", 2);
        data.m_128405_("Title", source.identity().title());
        data.m_128362_("Vessel", source.vessel());
        data.m_128405_("Duration", 400);
        data.m_128405_("Elapsed", 0);
        data.m_128405_("Cooldown", 1200);
        player.getPersistentData().m_128365_(DATA, data);
        // Applied at once so title 10's defence starts in the same call rather than at the next
        // onlineTick.
        refreshDefense(player);
        return true;
    }

    /**
     * Returns -1 when no window is valid. A window needs Version 2, a Duration in 1..400, a stored
     * Vessel, and that vessel still active as an APOSTLE source whose identity title equals the
     * stored Title. For example, if the lantern's title changed from 4 to 8 since activation, the
     * stored 4 no longer matches and the result is -1.
     */
    static int activeTitle(ServerPlayer player) {
        if (!current(player) || !player.m_6084_() || player.m_5833_()) return -1;
        var data = state(player);
        if (data.m_128451_("Version") != 2 || data.m_128451_("Duration") <= 0 || data.m_128451_("Duration") > 400 || !data.m_128403_("Vessel")) return -1;
        var source = source(player, data.m_128342_("Vessel"));
        return source != null && source.vessel().equals(data.m_128342_("Vessel")) && source.identity().title() == data.m_128451_("Title") ? source.identity().title() : -1;
    }

    /**
     * The title >= 0 guard keeps title(player, -1) false even though activeTitle signals "none"
     * with -1.
     */
    public static boolean title(ServerPlayer player, int title) { return activeTitle(player) == title && title >= 0; }

    public static @Nullable UUID windowVessel(ServerPlayer player) {
        return activeTitle(player) < 0 ? null : state(player).m_128342_("Vessel");
    }

    /**
     * Only the vessel that owns the live window reports its remaining Duration, and every other
     * vessel gets 0.
     */
    public static int visualTicks(ServerPlayer player, UUID vessel) {
        return vessel.equals(windowVessel(player)) ? Math.max(0, state(player).m_128451_("Duration")) : 0;
    }

    public static double damageBonus(ServerPlayer player, java.util.Set<String> schools) {
        var school = school(activeTitle(player));
        // Example: title 6 maps to nether, giving 0.5 if schools contains "nether". Title 8 maps
        // to frost, giving 0.75. An unmapped title or an absent school gives 0.
        return school != null && schools.contains(school) ? (school.equals("nether") || school.equals("void")) ? 0.5D : 0.75D : 0D;
    }

    /**
     * Titles 0 and 10 map to no school and so add no damage, while this class gives them a heal
     * and a defence buff instead.
     */
    private static @Nullable String school(int title) {
        return switch (title) {
            case 1, 11 -> "necromancy";
            case 2, 5, 7 -> "wild";
            case 3, 6 -> "nether";
            case 4 -> "void";
            case 8 -> "frost";
            case 9 -> "wind";
            default -> null;
        };
    }

    public static void onlineTick(ServerPlayer player) {
        if (!current(player)) return;
        // activeTitle is read before the decrement, so a window at Duration 1 still counts as
        // active on this call and then drops to 0.
        int active = activeTitle(player);
        if (player.getPersistentData().m_128425_(DATA, 10)) {
            var data = state(player);
            int cooldown = Math.max(0, Math.min(1200, data.m_128451_("Cooldown")));
            if (cooldown > 0) data.m_128405_("Cooldown", cooldown - 1);
            int duration = Math.max(0, Math.min(400, data.m_128451_("Duration")));
            // An inactive window is forced to 0, so a lantern equipped again later cannot resume
            // an old window.
            data.m_128405_("Duration", active >= 0 ? Math.max(0, duration - 1) : 0);
            if (active >= 0) {
                int elapsed = Math.max(0, Math.min(400, data.m_128451_("Elapsed"))) + 1;
                data.m_128405_("Elapsed", elapsed);
                // Elapsed runs 1..400, so title 0 heals at 20, 40 and onward, up to 20 times. Each
                // heal is 3% of m_21233_, for example 0.6 when m_21233_ is 20.
                if (active == 0 && elapsed % 20 == 0)
                    LanternSoulApostleTitles.healBounded(
                        player, player.m_21233_() * 0.03F
                    );
            }
        }
        // Runs even when no compound exists, so the title 10 modifiers are removed once the window
        // lapses.
        refreshDefense(player);
        // This passive 1% heal every 100 f_19797_ counts needs only an active APOSTLE lantern, not
        // an open window.
        if (player.f_19797_ % 100 == 0 && player.m_6084_() && !player.m_5833_()
            && eligible(player) && player.m_21223_() < player.m_21233_())
            healBounded(player, player.m_21233_() * 0.01F);
    }

    static void healBounded(ServerPlayer player, float amount) {
        if (!player.m_6084_() || !Float.isFinite(amount) || amount <= 0F) return;
        // The heal is capped at the gap between m_21233_ and m_21223_, never below 0. Non-finite
        // or non-positive amounts are ignored.
        player.m_5634_(Math.min(amount, Math.max(0F, player.m_21233_() - player.m_21223_())));
    }

    public static void clearSource(ServerPlayer player, UUID vessel) {
        var data = state(player);
        // Only the window owned by the given vessel is ended, and the cooldown is left running.
        if (data.m_128403_("Vessel") && vessel.equals(data.m_128342_("Vessel"))) {
            endWindow(player);
        }
    }

    public static void endWindow(ServerPlayer player) {
        if (player.getPersistentData().m_128425_(DATA, 10)) {
            // Only Duration is zeroed, so ending a window early keeps the full Cooldown.
            state(player).m_128405_("Duration", 0);
        }
        refreshDefense(player);
    }

    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
        // Cooldown carries over only between players with equal m_20148_ values. The new compound
        // has no Vessel, so activeTitle yields -1 until the next activate.
        if (original.m_20148_().equals(replacement.m_20148_()) && original.getPersistentData().m_128425_(DATA, 10)) {
            var data = new CompoundTag();
            data.m_128405_("Version", 2);
            data.m_128405_("Cooldown", Math.max(0, Math.min(1200, state(original).m_128451_("Cooldown"))));
            data.m_128405_("Duration", 0);
            replacement.getPersistentData().m_128365_(DATA, data);
        }
        endWindow(original);
        refreshDefense(replacement);
    }

    private static void refreshDefense(ServerPlayer player) {
        // Only title 10 grants the defence modifiers.
        boolean active = title(player, 10);
        modifier(player, Attributes.f_22284_, ARMOR, active);
        modifier(player, Attributes.f_22285_, TOUGHNESS, active);
    }

    private static void modifier(ServerPlayer player, Attribute attribute, UUID id, boolean active) {
        var instance = player.m_21051_(attribute); if (instance == null) return;
        var old = instance.m_22111_(id);
        if (!active) {
            if (old != null) instance.m_22120_(id);
            return;
        }
        // An existing modifier with 0.5 MULTIPLY_TOTAL is kept as is. Any other modifier under
        // this id is replaced, and inactive windows remove it, so repeated calls never stack.
        if (old != null && old.m_22218_() == 0.5D && old.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) return;
        if (old != null) instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(id, "goeticlegacy:apostle_glory", 0.5D,
            AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    public static boolean eligible(ServerPlayer player) {
        return LanternSoulCarrierPolicy.active(player).stream().anyMatch(source -> source.kind() == LanternSoulKind.APOSTLE);
    }

    /**
     * Unlike eligible, this also requires the lantern context to have the APOSTLE correction
     * enabled.
     */
    public static boolean corrected(ServerPlayer player) {
        return LanternSoulCarrierPolicy.active(player).stream()
            .anyMatch(source -> source.kind() == LanternSoulKind.APOSTLE
                && source.context().correctionEnabled(LanternSoulKind.APOSTLE.correction()));
    }

    private record Source(UUID vessel, LanternSoulApostleIdentity identity) {}

    /**
     * With a vessel given, only that vessel's active source counts. Without one, the first APOSTLE
     * in activeSources order is used.
     */
    private static @Nullable Source source(ServerPlayer player, @Nullable UUID vessel) {
        if (vessel != null) {
            var source = LanternSoulActiveDispatcher.activeSource(player, vessel);
            return source != null && source.kind() == LanternSoulKind.APOSTLE ? source(source) : null;
        }
        for (var source : LanternSoulActiveDispatcher.activeSources(player)) {
            if (source.kind() == LanternSoulKind.APOSTLE) return source(source);
        }
        return null;
    }

    private static @Nullable Source source(LanternSoulCarrierPolicy.ActiveSoul source) {
        // A lantern whose identity cannot be read yields null, which activate reports as no
        // identity.
        return LanternSoulApostleIdentity.read(source.context().stack().m_41783_())
            .map(identity -> new Source(source.vesselId(), identity)).orElse(null);
    }

    private static boolean current(ServerPlayer player) {
        // Requires the f_8924_ m_18695_ check and that this object is the one registered for its
        // m_20148_ value.
        return player.f_8924_.m_18695_() && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    private static CompoundTag state(ServerPlayer player) {
        return player.getPersistentData().m_128469_(DATA);
    }
}
