/*
 * Cancels up to five qualifying melee hits on a player with an active MINISTER soul in each
 * 1,200-tick window. WINDOWS holds the state, keyed first by server object and then by player
 * UUID. hurt creates and uses windows, expire prunes ones that have run out, and clear drops a
 * server's whole map. melee decides which hits qualify, so other damage never uses a charge.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.spell.damage.SpellDamageAttribution;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Five-per-minute melee barrier granted by an active Minister soul. */
public final class LanternSoulMinisterGuard {
    private static final int LIMIT = 5;
    private static final long WINDOW_TICKS = 1_200L;
    /**
     * IdentityHashMap compares server objects by reference, not by equals.
     */
    private static final Map<MinecraftServer, Map<UUID, Window>> WINDOWS = new IdentityHashMap<>();

    private static final class Window {
        /**
         * A window starts at the first qualifying hit after the previous one ran out, not on a
         * fixed clock.
         */
        final long expiresAt;
        int remaining = LIMIT;
        Window(long now) { this.expiresAt = now + WINDOW_TICKS; }
    }

    private LanternSoulMinisterGuard() {}

    public static void hurt(LivingHurtEvent event) {
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
            || !(event.getEntity() instanceof ServerPlayer target)) return;
        // The identity check rejects any player object other than the one the m_20148_ lookup
        // returns.
        if (!target.f_8924_.m_18695_()
            || target.f_8924_.m_6846_().m_11259_(target.m_20148_()) != target) return;
        if (!melee(event, target) || LanternSoulCarrierPolicy.active(target).stream()
            .noneMatch(soul -> soul.kind() == LanternSoulKind.MINISTER)) return;

        long now = target.f_8924_.m_129783_().m_46467_();
        Map<UUID, Window> windows = WINDOWS.computeIfAbsent(target.f_8924_, ignored -> new HashMap<>());
        Window window = windows.get(target.m_20148_());
        // Example: a hit at time 1000 opens a window ending at 2200 and is cancelled with 4
        // charges left. A sixth hit before 2200 finds 0 and goes through. A hit at 2200 or later
        // opens a fresh window.
        if (window == null || now >= window.expiresAt) {
            window = new Window(now);
            windows.put(target.m_20148_(), window);
        }
        // An empty window stays stored, so later hits pass through until it expires.
        if (window.remaining <= 0) return;
        event.setCanceled(true);
        window.remaining--;
    }

    public static void expire(MinecraftServer server) {
        Map<UUID, Window> windows = WINDOWS.get(server);
        if (windows == null) return;
        long now = server.m_129783_().m_46467_();
        // Windows that have run out are dropped; live windows keep their remaining count.
        windows.values().removeIf(window -> now >= window.expiresAt);
        // Removing the empty inner map leaves WINDOWS with no entry for an idle server.
        if (windows.isEmpty()) WINDOWS.remove(server);
    }

    public static void clear(MinecraftServer server) { WINDOWS.remove(server); }

    private static boolean melee(LivingHurtEvent event, ServerPlayer target) {
        DamageSource source = event.getSource();
        // Only these three damage types can qualify at all.
        if (!source.m_276093_(DamageTypes.f_268464_) && !source.m_276093_(DamageTypes.f_268566_)
            && !source.m_276093_(DamageTypes.f_268511_)) return false;
        // The direct entity must be a living attacker that is also the causing entity, so hits
        // delivered through another entity fail. Self hits, hits from another level, spell
        // entities, and hits carrying spell scope or spell attribution data are rejected.
        if (!(source.m_7640_() instanceof LivingEntity attacker) || source.m_7639_() != attacker
            || attacker == target || attacker.m_9236_() != target.m_9236_() || attacker instanceof ISpellEntity
            || SpellSchoolHitScope.data(event) != null || SpellDamageAttribution.resolve(event) != null) return false;
        // The hit counts as non-melee if it has any listed tag or type. The same holds for true
        // damage in progress, holy armor settlement, burrowing construct damage, the three listed
        // mod types, or thunder chain damage.
        return !source.m_269533_(DamageTypeTags.f_268524_)
            && !source.m_269533_(DamageTypeTags.f_268415_)
            && !source.m_269533_(DamageTypeTags.f_268731_)
            && !source.m_269533_(DamageTypeTags.f_268738_)
            && !source.m_269533_(DamageTypeTags.f_268437_)
            && !source.m_269533_(DamageTypeTags.f_268630_)
            && !source.m_269533_(DamageTypeTags.f_268413_)
            && !source.m_276093_(ModDamageSource.DISMISSED)
            && !source.m_276093_(DamageTypes.f_286979_)
            && !source.m_276093_(DamageTypes.f_268724_)
            && !TrueDamageUtils.isApplyingTrueDamage(target)
            && !HolyArmorDotDamageSource.isSettlement(target, source)
            && !source.m_276093_(AxisBurrowingConstructs.damageType())
            && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
            && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
            && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)
            && !ChainDamageSource.isThunderChain(source);
    }
}
