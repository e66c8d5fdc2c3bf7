/*
 * Limits how many Hellfire children spawn from Nether-school HellBlast and HellBolt carriers cast
 * by an eligible player, and spreads the children that do spawn. openCast wraps a spell call and
 * puts a 24-instance Budget both in a thread-local and in a per-server, per-player weak map.
 * bindParent charges a new carrier from that budget and stores its allowance in the carrier's
 * persistent data. prepareChild then spends that stored allowance one child at a time, pushing
 * each child outward from the first child's position. tick and clearCast drop a player's budget
 * once they stop using an item or lose eligibility.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.entities.projectiles.HellBlast;
import com.Polarice3.Goety.common.entities.projectiles.HellBolt;
import com.Polarice3.Goety.common.entities.projectiles.Hellfire;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolOrigin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LanternSoulApostleHellfire {
    /**
     * Restores the thread-local and map state that openCast replaced; meant for try-with-resources
     * around one spell call.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * derived only reads this flag from a damage source's direct entity.
     */
    public static final String DERIVED = "goeticlegacy:apostle_soul_hellfire";
    /**
     * Marks a child that has already been moved, so a repeated prepareChild call neither moves it
     * again nor spends more allowance.
     */
    private static final String SPREAD_APPLIED = "goeticlegacy:apostle_native_fire_spread";
    private static final String PARENT = "goeticlegacy:apostle_nether_fire_budget";
    private static final Map<MinecraftServer, Map<UUID, Budget>> CASTS = new WeakHashMap<>();
    private static final ThreadLocal<Budget> CURRENT = new ThreadLocal<>();

    private static final class Budget {
        final UUID player;
        final Class<?> spell;
        /**
         * Shared by every carrier bound during one cast. For example, four blasts (20) and four
         * bolts (4) use up all 24.
         */
        int remaining = 24;

        Budget(UUID player, Class<?> spell) {
            this.player = player;
            this.spell = spell;
        }
    }

    private LanternSoulApostleHellfire() {
    }

    public static Scope openCast(LivingEntity caster, ISpell spell, String method, SpellSchoolOrigin origin) {
        Budget previous = CURRENT.get();
        Budget budget = null;
        // A budget is only set up for a live, non-spectating, eligible player whose spell origin
        // includes the nether school and names this same player as caster.
        if (caster instanceof ServerPlayer player && player.m_6084_() && !player.m_5833_()
            && origin != null && origin.schools().contains("nether") && origin.caster().equals(player.m_20148_())
            && LanternSoulApostleTitles.eligible(player)) {
            Map<UUID, Budget> casts = CASTS.computeIfAbsent(player.f_8924_, ignored -> new HashMap<>());
            budget = casts.get(player.m_20148_());
            // A new budget starts on startSpell, when none is stored, or when the spell class
            // changed. Otherwise repeated calls of the same spell keep drawing from one budget.
            if (method.equals("startSpell") || budget == null || budget.spell != spell.getClass()) {
                budget = new Budget(player.m_20148_(), spell.getClass());
            }
            // The budget is stored only for start or use calls, or while the player is using an
            // item.
            if (method.equals("startSpell") || method.equals("useSpell") || player.m_6117_()) {
                casts.put(player.m_20148_(), budget);
            }
        }
        if (budget == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(budget);
        }
        // stopSpell clears the player's stored budget first. An outer budget belonging to the same
        // player is then put back, so a nested call can't leave its own budget in place of the
        // outer one.
        return () -> {
            if (caster instanceof ServerPlayer player) {
                if (method.equals("stopSpell")) {
                    clearCast(player);
                }
                if (previous != null && previous.player.equals(player.m_20148_())) {
                    CASTS.computeIfAbsent(player.f_8924_, ignored -> new HashMap<>())
                        .put(player.m_20148_(), previous);
                }
            }
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }

    public static void bindParent(Entity carrier, SpellSchoolOrigin origin) {
        Budget budget = CURRENT.get();
        // A carrier that already has PARENT is never charged twice, and carriers without school
        // data are skipped.
        if (budget == null || origin == null || !origin.caster().equals(budget.player)
            || !(carrier instanceof HellBlast || carrier instanceof HellBolt)
            || carrier.getPersistentData().m_128441_(PARENT) || SpellSchoolData.read(carrier.getPersistentData()) == null) {
            return;
        }
        int nativeInstances = carrier instanceof HellBlast ? 5 : 1;
        // For example, with 7 remaining a HellBlast takes 5, leaving 2. The next blast gets only
        // 2, and any later carrier gets 0.
        int allowance = Math.min(nativeInstances, budget.remaining);
        budget.remaining -= allowance;
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128362_("Player", budget.player);
        tag.m_128405_("Remaining", allowance);
        carrier.getPersistentData().m_128365_(PARENT, tag);
    }

    /**
     * Returns false only to reject a child once its parent's allowance is spent; every other case,
     * including unbound parents, lets the child through unchanged.
     */
    public static boolean prepareChild(Entity parent, Entity child) {
        if (!(child instanceof Hellfire fire) || parent.m_9236_().f_46443_
            || !(parent instanceof HellBlast || parent instanceof HellBolt)
            || !parent.getPersistentData().m_128441_(PARENT)) {
            return true;
        }
        CompoundTag budget = parent.getPersistentData().m_128469_(PARENT);
        SpellSchoolData origin = SpellSchoolData.read(parent.getPersistentData());
        // Re-checks the stored owner, school and eligibility, because the carrier's data can
        // outlive the cast that bound it.
        if (budget.m_128451_("Version") != 1 || !budget.m_128403_("Player") || origin == null
            || !origin.origin().schools().contains("nether")
            || !(fire.getOwner() instanceof ServerPlayer player)
            || !budget.m_128342_("Player").equals(player.m_20148_())
            || !origin.origin().caster().equals(player.m_20148_())
            || !LanternSoulApostleTitles.eligible(player)) {
            return true;
        }
        if (child.getPersistentData().m_128471_(SPREAD_APPLIED)) {
            return true;
        }
        // Clamps the stored count to 0..5, so a tag holding more than the largest native allowance
        // grants no extra children.
        int remaining = Math.max(0, Math.min(5, budget.m_128451_("Remaining")));
        if (remaining == 0) {
            return false;
        }
        budget.m_128405_("Remaining", remaining - 1);
        // The first child spent fixes the centre that later children are spread from.
        if (!budget.m_128471_("CenterSet")) {
            budget.m_128379_("CenterSet", true);
            budget.m_128347_("CenterX", child.m_20185_());
            budget.m_128347_("CenterZ", child.m_20189_());
        }
        double x = child.m_20185_() - budget.m_128459_("CenterX");
        double z = child.m_20189_() - budget.m_128459_("CenterZ");
        double oldRadius = Math.sqrt(x * x + z * z);
        // Doubles horizontal distance from the centre, capped at 16. For example, 3 away becomes
        // 6, and 10 away scales by 16/10 to land at 16. A child at the centre stays put, and Y is
        // never changed.
        double scale = oldRadius == 0.0D ? 1.0D : Math.min(oldRadius * 2.0D, 16.0D) / oldRadius;
        child.m_6034_(budget.m_128459_("CenterX") + x * scale, child.m_20186_(),
            budget.m_128459_("CenterZ") + z * scale);
        child.getPersistentData().m_128379_(SPREAD_APPLIED, true);
        return true;
    }

    public static boolean derived(DamageSource source) {
        Entity direct = source.m_7640_();
        return direct != null && direct.getPersistentData().m_128471_(DERIVED);
    }

    /**
     * Clears the cast budget once the player dies, stops using an item, or loses eligibility.
     */
    public static void tick(ServerPlayer player) {
        if (!player.m_6084_() || !player.m_6117_() || !LanternSoulApostleTitles.eligible(player)) {
            clearCast(player);
        }
    }

    public static void clearCast(ServerPlayer player) {
        Map<UUID, Budget> casts = CASTS.get(player.f_8924_);
        if (casts != null) {
            casts.remove(player.m_20148_());
            if (casts.isEmpty()) {
                CASTS.remove(player.f_8924_);
            }
        }
    }

    public static void stop(MinecraftServer server) {
        CASTS.remove(server);
    }
}
