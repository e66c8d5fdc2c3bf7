/*
 * Keeps a timed apostle title window in the player's persistent data, as one compound entry that
 * stores the granted title and the vessel that granted it. activate writes a fresh window once the
 * player, identity and cooldown checks pass. activeTitle checks the stored entry against the live
 * vessel on every read, and title, windowVessel, visualTicks, damageBonus and refreshDefense all
 * depend on it. onlineTick counts the window down, applies the heals and re-syncs the armor and
 * toughness modifiers through refreshDefense. endWindow, clearSource and cloneCooldown also call
 * refreshDefense.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.Config;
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
    /**
     * Persistent-data key of the window compound, whose fields are Version, Title, Vessel,
     * Duration and Elapsed.
     */
    private static final String DATA = "goeticlegacy:apostle_soul_title";
    /**
     * Fixed modifier ids let refreshDefense find, compare and remove the modifier it added, so
     * repeated refreshes never stack copies.
     */
    private static final UUID ARMOR =
            UUID.fromString("a50c3ef5-e858-4e92-8cb8-8785dbec907b");
    private static final UUID TOUGHNESS =
            UUID.fromString("f7c041de-512c-4216-8d25-f9199f2099d9");

    /**
     * Pairs the id of an active apostle soul's vessel with the identity read from that vessel's
     * stack.
     */
    private record Source(UUID vessel, LanternSoulApostleIdentity identity) {
    }

    private LanternSoulApostleTitles() {
    }

    /**
     * Returns false and changes nothing if the player fails the checks, has no apostle identity or
     * cannot start the cooldown. The cooldown is only tried after an identity is found, so a
     * player without one does not spend it. On success the whole entry is replaced, which resets
     * Elapsed to 0 and swaps in the new vessel.
     */
    public static boolean activate(ServerPlayer player) {
        if (!current(player) || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        // A null vessel means the first apostle soul that activeSources yields is used.
        Source source = source(player, null);
        if (source == null) {
            PacketShowPrefabMessage.sendToPlayer(
                    player, Component.m_237115_("message.goeticlegacy.apostle_title.no_identity"), 1, 80);
            return false;
        }
        if (!LanternItemCooldowns.tryStart(player, LanternSoulKind.APOSTLE,
                Config.read(Config.LANTERN_SOULS.apostleCooldownTicks))) {
            return false;
        }
        CompoundTag next = new CompoundTag();
        next.m_128405_("Version", 2);
        next.m_128405_("Title", source.identity().title());
        next.m_128362_("Vessel", source.vessel());
        next.m_128405_("Duration", Config.read(Config.LANTERN_SOULS.apostleTitleDurationTicks));
        next.m_128405_("Elapsed", 0);
        player.getPersistentData().m_128365_(DATA, next);
        // Applies or removes the defense modifiers on the activation tick rather than waiting for
        // the next onlineTick.
        refreshDefense(player);
        return true;
    }

    /**
     * Returns the live title number, or -1. The entry is rejected when Version is not 2, Duration
     * is outside 1..400 or Vessel is missing. For example, a window counted down to Duration 0
     * gives -1.
     */
    static int activeTitle(ServerPlayer player) {
        if (!current(player) || !player.m_6084_() || player.m_5833_()) {
            return -1;
        }
        CompoundTag data = state(player);
        if (data.m_128451_("Version") != 2 || data.m_128451_("Duration") <= 0
                || data.m_128451_("Duration") > 200 * 2 || !data.m_128403_("Vessel")) {
            return -1;
        }
        // The stored title only counts while its vessel still carries the same identity.
        Source source = source(player, data.m_128342_("Vessel"));
        // If the vessel now carries an identity with a different title than the stored one, the
        // window yields -1 even though Duration remains.
        return source != null && source.vessel().equals(data.m_128342_("Vessel"))
                && source.identity().title() == data.m_128451_("Title")
                ? source.identity().title() : -1;
    }

    public static boolean title(ServerPlayer player, int kind) {
        // The kind >= 0 guard keeps the -1 that means no title from matching a query for -1.
        return activeTitle(player) == kind && kind >= 0;
    }

    @Nullable
    public static UUID windowVessel(ServerPlayer player) {
        return activeTitle(player) < 0 ? null : state(player).m_128342_("Vessel");
    }

    /**
     * Gives the remaining Duration, floored at 0, only for the vessel that owns the live window.
     * Any other vessel, or no live window, gives 0.
     */
    public static int visualTicks(ServerPlayer player, UUID vessel) {
        return vessel.equals(windowVessel(player))
                ? Math.max(0, state(player).m_128451_("Duration")) : 0;
    }

    /**
     * Maps the live title to a school and pays a bonus only when the given set contains it. Nether
     * and void use one config value and other schools use another. Example: title 6 gives
     * "nether", and a set {"nether"} yields apostleNetherVoidSchoolDamage. Titles 0, 10 and -1
     * have no school and give 0.0.
     */
    public static double damageBonus(ServerPlayer player, Set<String> schools) {
        String school = school(activeTitle(player));
        return school != null && schools.contains(school)
                ? school.equals("nether") || school.equals("void")
                ? Config.read(Config.LANTERN_SOULS.apostleNetherVoidSchoolDamage)
                : Config.read(Config.LANTERN_SOULS.apostleOtherSchoolDamage) : 0.0;
    }

    @Nullable
    private static String school(int title) {
        // Titles 0 and 10, and any number not listed, map to null. Those two titles act through
        // the heal and defense paths instead.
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
        if (!current(player)) {
            return;
        }
        // The title is read before the countdown, so the tick that takes Duration from 1 to 0
        // still counts as active for Elapsed and the heal.
        int active = activeTitle(player);
        if (player.getPersistentData().m_128425_(DATA, 10)) {
            CompoundTag data = state(player);
            // Duration is clamped to 0..400 before it is decremented, and an entry that no longer
            // validates is forced to 0 so it cannot revive later.
            int duration = Math.max(0, Math.min(200 * 2, data.m_128451_("Duration")));
            data.m_128405_("Duration", active >= 0 ? Math.max(0, duration - 1) : 0);
            if (active >= 0) {
                // Elapsed is 1 on the first tick after activate, so title 0 heals at elapsed 20,
                // 40 and so on, each time for a fraction of max health.
                int elapsed = Math.max(0, Math.min(200 * 2, data.m_128451_("Elapsed"))) + 1;
                data.m_128405_("Elapsed", elapsed);
                if (active == 0 && elapsed % 20 == 0) {
                    healBounded(player, player.m_21233_() * Config.read(Config.LANTERN_SOULS.apostleTitleHealFraction)
                            .floatValue());
                }
            }
        }
        // Runs every tick, even with no entry, so the modifiers fall away as soon as the window
        // expires or stops validating.
        refreshDefense(player);
        // This passive heal runs on every 100th tick of the player's counter for any carrier of an
        // active apostle soul who is below max health, whether or not a window is open.
        if (player.f_19797_ % 100 == 0 && player.m_6084_() && !player.m_5833_()
                && eligible(player) && player.m_21223_() < player.m_21233_()) {
            healBounded(player, player.m_21233_()
                    * Config.read(Config.LANTERN_SOULS.apostlePassiveHealFraction).floatValue());
        }
    }

    /**
     * Caps the heal at the missing health and ignores non-finite or non-positive amounts. Example:
     * max 20, health 18 and amount 5 heals 2.
     */
    static void healBounded(ServerPlayer player, float amount) {
        if (player.m_6084_() && Float.isFinite(amount) && amount > 0.0F) {
            player.m_5634_(Math.min(amount, Math.max(0.0F, player.m_21233_() - player.m_21223_())));
        }
    }

    /**
     * Ends the window only when the given vessel is the one stored in the entry.
     */
    public static void clearSource(ServerPlayer player, UUID vessel) {
        CompoundTag data = state(player);
        if (data.m_128403_("Vessel") && vessel.equals(data.m_128342_("Vessel"))) {
            endWindow(player);
        }
    }

    /**
     * Only Duration is zeroed, and Version, Title and Vessel stay. activeTitle then returns -1
     * because it requires Duration > 0.
     */
    public static void endWindow(ServerPlayer player) {
        if (player.getPersistentData().m_128425_(DATA, 10)) {
            state(player).m_128405_("Duration", 0);
        }
        refreshDefense(player);
    }

    /**
     * When both players share a UUID and the original has an entry, the replacement gets a bare
     * entry with Version 2 and Duration 0, so no live title carries over. The original's window is
     * ended either way.
     */
    public static void cloneCooldown(ServerPlayer original, ServerPlayer replacement) {
        if (original.m_20148_().equals(replacement.m_20148_())
                && original.getPersistentData().m_128425_(DATA, 10)) {
            CompoundTag next = new CompoundTag();
            next.m_128405_("Version", 2);
            next.m_128405_("Duration", 0);
            replacement.getPersistentData().m_128365_(DATA, next);
        }
        endWindow(original);
        refreshDefense(replacement);
    }

    /**
     * Only title 10 grants the modifiers, and both attributes follow the same flag.
     */
    private static void refreshDefense(ServerPlayer player) {
        boolean active = title(player, 10);
        modifier(player, Attributes.f_22284_, ARMOR, active);
        modifier(player, Attributes.f_22285_, TOUGHNESS, active);
    }

    /**
     * Keeps at most one modifier under the id. It leaves an existing one alone when its amount and
     * MULTIPLY_TOTAL operation match the current config, and otherwise removes it and adds it
     * again, so a changed config amount takes effect on the next refresh. An absent attribute
     * instance is skipped.
     */
    private static void modifier(
            ServerPlayer player,
            Attribute attribute,
            UUID id,
            boolean active
    ) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        var old = instance.m_22111_(id);
        double amount = Config.read(attribute == Attributes.f_22284_
                ? Config.LANTERN_SOULS.apostleGloryArmor : Config.LANTERN_SOULS.apostleGloryToughness);
        if (!active) {
            if (old != null) {
                instance.m_22120_(id);
            }
            return;
        }
        if (old != null && old.m_22218_() == amount
                && old.m_22217_()
                == AttributeModifier.Operation.MULTIPLY_TOTAL) {
            return;
        }
        if (old != null) {
            instance.m_22120_(id);
        }
        instance.m_22118_(new AttributeModifier(
                id, "goeticlegacy:apostle_glory", amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    public static boolean eligible(ServerPlayer player) {
        return LanternSoulCarrierPolicy.active(player).stream().anyMatch(s -> s.kind()
                == LanternSoulKind.APOSTLE);
    }

    /**
     * Like eligible, but the apostle soul's context must also have the apostle correction enabled.
     */
    public static boolean corrected(ServerPlayer player) {
        return LanternSoulCarrierPolicy.active(player).stream().anyMatch(s -> s.kind()
                == LanternSoulKind.APOSTLE && s.context().correctionEnabled(LanternSoulKind.APOSTLE.correction()));
    }

    @Nullable
    private static Source source(ServerPlayer player, @Nullable UUID vessel) {
        if (vessel != null) {
            LanternSoulCarrierPolicy.ActiveSoul soul = LanternSoulActiveDispatcher.activeSource(player, vessel);
            return soul == null || soul.kind() != LanternSoulKind.APOSTLE ? null : source(soul);
        }
        for (LanternSoulCarrierPolicy.ActiveSoul soul : LanternSoulActiveDispatcher.activeSources(player)) {
            if (soul.kind() == LanternSoulKind.APOSTLE) {
                return source(soul);
            }
        }
        return null;
    }

    @Nullable
    private static Source source(LanternSoulCarrierPolicy.ActiveSoul soul) {
        return LanternSoulApostleIdentity.read(soul.context().stack().m_41783_())
                .map(identity -> new Source(soul.vesselId(), identity)).orElse(null);
    }

    /**
     * Requires the server check and requires the player list to map this UUID to this exact
     * object, so a stale instance with the same UUID fails.
     */
    private static boolean current(ServerPlayer player) {
        return player.f_8924_.m_18695_() && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    private static CompoundTag state(ServerPlayer player) {
        return player.getPersistentData().m_128469_(DATA);
    }
}
