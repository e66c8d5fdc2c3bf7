/*
 * Coordinates the Eruption missile-turret cast, its result dispatch and its cooldown. A
 * thread-local CastAttempt scopes one cast. While it is open, commitResult runs the turret cast at
 * most once for a call matching the same spell, level, caster and staff by identity; a call that
 * doesn't match runs every time. dispatchResult sends the spell result through an external method
 * found by reflection when that class is loadable, and otherwise calls SpellResult directly. A
 * second thread-local marks the player and focus currently receiving a cooldown, so that
 * clampCooldown floors only that cooldown at 300 ticks. A caster-keyed map records commit ticks,
 * and each entry is consumed once within a 200-tick window.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EruptionSpell;
import com.Polarice3.Goety.init.ModAttributes;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.common.attribute.FocusCooldownRate;
import com.renvivel.goeticlegacy.config.VolcanoConfig;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AxisEruptionCasting {
    /**
     * Base cooldown before the attribute discount; MIN_COOLDOWN_TICKS is the floor used by
     * displayedCooldown and clampCooldown.
     */
    private static final int COOLDOWN_TICKS = 600;
    private static final int MIN_COOLDOWN_TICKS = 300;

    /**
     * Holds the innermost open attempt on this thread; nested attempts chain through their
     * previous field.
     */
    private static final ThreadLocal<CastAttempt> CAST = new ThreadLocal<>();

    private AxisEruptionCasting() {
    }

    /**
     * Registers itself in CAST on construction, so it must be closed, for example with
     * try-with-resources, or a stale attempt stays active on the thread.
     */
    public static final class CastAttempt implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so this captures the outer attempt
         * before CAST.set(this) replaces it.
         */
        private final CastAttempt previous = CAST.get();
        private final ISpell spell;
        private final ServerLevel level;
        private final LivingEntity caster;
        private final ItemStack staff;
        private boolean attempted;
        private boolean successful;

        private CastAttempt(ISpell spell, ServerLevel level, LivingEntity caster, ItemStack staff) {
            this.spell = spell;
            this.level = level;
            this.caster = caster;
            this.staff = staff;
            CAST.set(this);
        }

        public boolean attempted() {
            return attempted;
        }

        public boolean successful() {
            return successful;
        }

        /**
         * The first call runs commit and caches its result. Later calls return the cached value
         * without running it again, even when the first result was false.
         */
        boolean commitOnce(BooleanSupplier commit) {
            if (!attempted) {
                attempted = true;
                successful = commit.getAsBoolean();
            }
            return successful;
        }

        @Override
        public void close() {
            // Removing rather than setting null clears the thread-local entirely when the
            // outermost attempt closes.
            if (previous == null) {
                CAST.remove();
            } else {
                CAST.set(previous);
            }
        }
    }

    /**
     * Scopes one cast on the current thread; closing restores the previously active attempt.
     */
    public static CastAttempt beginCast(ISpell spell, ServerLevel level, LivingEntity caster, ItemStack staff) {
        return new CastAttempt(spell, level, caster, staff);
    }

    static boolean commitResult(
            ISpell spell,
            ServerLevel level,
            LivingEntity caster,
            ItemStack staff,
            BooleanSupplier commit) {
        CastAttempt attempt = CAST.get();
        // Uses identity comparisons, so an equal but distinct staff stack or spell instance counts
        // as a mismatch, and the commit then runs directly every time.
        return attempt == null || attempt.spell != spell || attempt.level != level
                || attempt.caster != caster || attempt.staff != staff
                ? commit.getAsBoolean() : attempt.commitOnce(commit);
    }

    /**
     * Runs the turret cast at most once for a matching active attempt.
     */
    public static boolean commitResult(
            EruptionSpell spell,
            ServerLevel level,
            LivingEntity caster,
            ItemStack staff,
            SpellStat stats) {
        // The lambda is deferred, so AxisEruptionService.cast runs only when commitResult decides
        // to run it.
        return commitResult(spell, level, caster, staff,
                () -> AxisEruptionService.cast(spell, level, caster, stats));
    }

    /**
     * Dispatches the spell result through RevelationFix when it is present, otherwise directly.
     */
    public static void dispatchResult(ISpell spell, ServerLevel level, LivingEntity caster,
            ItemStack staff, SpellStat stats) {
        // METHOD is null only when the external class is absent.
        if (ResultRedirect.METHOD == null) {
            spell.SpellResult(level, caster, staff, stats);
            return;
        }
        try {
            // The target is static, so the receiver is null. A RuntimeException or Error cause is
            // rethrown as is, so callers see the original failure; checked causes are wrapped.
            ResultRedirect.METHOD.invoke(null, spell, level, caster, staff, stats);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("RevelationFix spell result failed", exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot invoke RevelationFix spell result", exception);
        }
    }

    private static final class ResultRedirect {
        /**
         * Resolved once, on first use of ResultRedirect. If the class exists but lacks the method,
         * the IllegalStateException surfaces as an ExceptionInInitializerError on that first
         * access.
         */
        private static final Method METHOD = resolve();

        private static Method resolve() {
            try {
                return Class.forName("com.mega.revelationfix.util.EventUtil")
                        .getMethod("redirectSpellResult", ISpell.class, ServerLevel.class, LivingEntity.class,
                                ItemStack.class, SpellStat.class);
            } catch (ClassNotFoundException absent) {
                return null;
            } catch (NoSuchMethodException exception) {
                throw new IllegalStateException("Unsupported RevelationFix spell result entry", exception);
            }
        }
    }

    /** True for Eruption when the staff's missile turret enhancement is active. */
    public static boolean applies(ISpell spell, LivingEntity caster, ItemStack staff) {
        return spell instanceof EruptionSpell
                && AxisStaffEnhancement.isActive(
                caster, staff, AxisStaffEnhancement.Feature.ERUPTION_MISSILE_TURRET);
    }

    /**
     * Tells the player why an attempted turret cast placed nothing: the limit message once the
     * player's live turret count reaches PLAYER_LIMIT, otherwise a placement problem.
     */
    public static void reportFailure(ServerLevel level, ServerPlayer player) {
        // Reaching the limit counts as full; with a limit of 3, a count of 3 yields the limit
        // message.
        boolean full = AxisTurretLedger.get(level).count(player.m_20148_(), level.m_46467_())
                >= VolcanoConfig.PLAYER_LIMIT.get();
        player.m_5661_(Component.m_237115_(full
                ? "message.goeticlegacy.volcano.limit"
                : "message.goeticlegacy.volcano.placement"), true);
    }

    /**
     * A static map with one entry per caster UUID; a later mark overwrites the earlier tick.
     */
    private static final Map<UUID, Long> COMMITTED = new HashMap<>();
    private static final long COMMIT_WINDOW_TICKS = 200L;

    /** Records the tick at which the caster's cast was committed. */
    public static void markCommitted(UUID caster, long now) {
        if (caster != null) {
            COMMITTED.put(caster, now);
        }
    }

    /** Consumes a commit marker; true only if it was set within the commit window. */
    public static boolean consumeCommitted(UUID caster, long now) {
        // The entry is removed even when the window check fails, so each mark can be consumed at
        // most once. With a mark at 1000, now 1200 gives true, 1201 gives false, and 999 gives
        // false because the difference is negative.
        Long at = caster == null ? null : COMMITTED.remove(caster);
        return at != null && now - at >= 0L && now - at <= COMMIT_WINDOW_TICKS;
    }

    /**
     * Identifies the player and focus whose cooldown is currently being applied, so that
     * {@link #clampCooldown} only floors that cooldown.
     */
    private record CooldownContext(Player player, Item focus) { }

    private static final ThreadLocal<CooldownContext> COOLDOWN
            = new ThreadLocal<>();


    public static void cooldown(Player player, Item focus) {
        // The previous context is restored in finally, so nested calls and exceptions from
        // addCooldown leave the outer context intact.
        CooldownContext previous = COOLDOWN.get();
        COOLDOWN.set(new CooldownContext(player, focus));
        try {
            SEHelper.addCooldown(player, focus, baseCooldown(player));
        } finally {
            if (previous == null) {
                COOLDOWN.remove();
            } else {
                COOLDOWN.set(previous);
            }
        }
    }

    private static int baseCooldown(LivingEntity caster) {
        // A null caster gets no discount, and the result is at least 1 tick; a discount of 0.75
        // gives (int) (600 * 0.75) = 450.
        double discount = caster == null ? 1.0 : ModAttributes.getCooldownDiscount(caster);
        return Math.max(1, (int) (COOLDOWN_TICKS * discount));
    }

    public static int displayedCooldown(LivingEntity caster, Item focus) {
        int base = baseCooldown(caster);
        double rate = caster == null ? 1.0
                : caster.m_21133_(com.renvivel.goeticlegacy.registries.ModAttributes.FOCUS_COOLDOWN_SPEED.get());
        // The displayed value applies the focus cooldown speed attribute to the discounted base,
        // then floors it at 300.
        return Math.max(MIN_COOLDOWN_TICKS, FocusCooldownRate.apply(base, rate));
    }

    public static int clampCooldown(LivingEntity caster, Item focus, int resolved) {
        CooldownContext context = COOLDOWN.get();
        // Floors the cooldown only inside cooldown() for the same player and focus by identity. A
        // resolved value of 120 becomes 300 there and stays 120 anywhere else.
        return context != null && context.player() == caster && context.focus() == focus
                ? Math.max(MIN_COOLDOWN_TICKS, resolved) : resolved;
    }
}
