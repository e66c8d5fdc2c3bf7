/*
 * Gives players carrying an active MINISTER soul a limited number of cancelled melee hits per time
 * window. hurt filters for direct melee damage from another living entity, then finds or opens the
 * player's window in a per-server map and cancels the event while charges remain. Each window
 * records an expiry tick and a charge count, both read from Config when it opens. expire prunes
 * ended windows for one server, and clear drops that server's map entirely.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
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

public final class LanternSoulMinisterGuard {
    private static final int LIMIT = 5;
    private static final long WINDOW_TICKS = 1_200L;
    /**
     * Keyed first by server instance identity, then by player UUID, so a window follows the UUID
     * rather than the player object.
     */
    private static final Map<MinecraftServer, Map<UUID, Window>> WINDOWS = new IdentityHashMap<>();

    private static final class Window {
        final long expiresAt;
        /**
         * Charges and expiry are fixed when the window opens, so config changes take effect from
         * the next window.
         */
        int remaining = Config.read(Config.LANTERN_SOULS.ministerGuardCharges);
        Window(long now) {this.expiresAt = now + Config.read(Config.LANTERN_SOULS.ministerGuardWindowTicks);}
    }

    private LanternSoulMinisterGuard() {}

    public static void hurt(LivingHurtEvent event) {
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) return;
        // Rejects non-players, a failed f_8924_ check, stale instances that differ from the player
        // list entry, non-melee hits and players without an active MINISTER soul.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.f_8924_.m_18695_()
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
                || !melee(event, player)
                || LanternSoulCarrierPolicy.active(player).stream().noneMatch(soul -> soul.kind() == LanternSoulKind.MINISTER)) {
            return;
        }
        // Time comes from m_46467_ on the server's m_129783_ level, so every window on a server is
        // measured against one clock.
        long now = player.f_8924_.m_129783_().m_46467_();
        Map<UUID, Window> windows = WINDOWS.computeIfAbsent(player.f_8924_, ignored -> new HashMap<>());
        Window window = windows.get(player.m_20148_());
        // A window opens on the first qualifying hit and is replaced once now reaches expiresAt;
        // e.g. opened at tick 1000 with 1200 configured window ticks, it expires at 2200, and a
        // hit at tick 2200 starts a fresh one.
        if (window == null || now >= window.expiresAt) {
            window = new Window(now);
            windows.put(player.m_20148_(), window);
        }
        // Each window blocks a limited number of melee hits.
        if (window.remaining <= 0) return;
        // With 3 charges, the first three qualifying hits in a window are cancelled and the fourth
        // goes through; a charge setting of 0 or less never cancels anything.
        event.setCanceled(true);
        window.remaining--;
    }

    public static void expire(MinecraftServer server) {
        Map<UUID, Window> windows = WINDOWS.get(server);
        if (windows == null) return;
        long now = server.m_129783_().m_46467_();
        // Pruning expired windows does not change behaviour, since hurt replaces them anyway; it
        // keeps the map from holding entries for players who no longer get hit.
        windows.values().removeIf(window -> now >= window.expiresAt);
        // The server entry is dropped once empty; hurt recreates it through computeIfAbsent.
        if (windows.isEmpty()) WINDOWS.remove(server);
    }

    public static void clear(MinecraftServer server) {
        WINDOWS.remove(server);
    }

    private static boolean melee(LivingHurtEvent event, ServerPlayer player) {
        DamageSource source = event.getSource();
        // Only three specific damage types count, and the direct entity must be a living entity
        // that is also the causing entity; self-damage, attackers in another level, spell
        // entities, and hits with spell scope or attribution data are rejected as well.
        if ((!source.m_276093_(DamageTypes.f_268464_)
                && !source.m_276093_(DamageTypes.f_268566_)
                && !source.m_276093_(DamageTypes.f_268511_))
                || !(source.m_7640_() instanceof LivingEntity attacker)
                || source.m_7639_() != attacker
                || attacker == player
                || attacker.m_9236_() != player.m_9236_()
                || attacker instanceof ISpellEntity
                || SpellSchoolHitScope.data(event) != null
                || SpellDamageAttribution.resolve(event) != null) return false;
        // Remaining sources are rejected if they carry any of seven tags, match any of seven
        // listed damage types, are true damage or holy-armor settlement on the player, or are
        // thunder-chain damage.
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
                && !TrueDamageUtils.isApplyingTrueDamage(player)
                && !HolyArmorDotDamageSource.isSettlement(player, source)
                && !source.m_276093_(AxisBurrowingConstructs.damageType())
                && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)
                && !ChainDamageSource.isThunderChain(source);
    }
}
